package quararix.repository;

/**
 * A module's own part of a restore.
 */
public interface IModuleSpecialHelper {
}
