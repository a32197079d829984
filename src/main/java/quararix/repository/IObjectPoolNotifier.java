package quararix.repository;

/**
 * Marks an object whose changes are told to the IObjectPoolChangeListeners.
 */
public interface IObjectPoolNotifier {
}
