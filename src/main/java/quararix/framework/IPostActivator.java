package quararix.framework;

/**
 * A module with work to do after all modules are activated.
 */
public interface IPostActivator {
	void postActivate();
}
