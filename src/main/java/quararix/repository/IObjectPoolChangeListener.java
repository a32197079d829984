package quararix.repository;

/**
 * Told when a pooled object (an IObjectPoolNotifier) is updated or deleted.
 */
public interface IObjectPoolChangeListener {
	void update(Object obj);

	void delete(Object obj);
}
