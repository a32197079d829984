package quararix.framework;

/**
 * A module of the server, activated by the framework at start.
 */
public interface IModule {
	void activate();
}
