package quararix.repository;

/**
 * Marks a resource of the pool.
 */
public interface IResource {
}
