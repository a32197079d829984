package quararix.framework;

/**
 * A module that can read its configuration again.
 */
public interface IReActivator {
	void reactivate();
}
