package quararix.framework;

/**
 * A module that is handed the framework before it is activated.
 */
public interface IFrameworkAware {
	void setFramework(IFramework framework);
}
