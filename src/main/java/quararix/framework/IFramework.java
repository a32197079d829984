package quararix.framework;

import java.util.Map;

public interface IFramework {
	FrameworkConfiguration getFrameworkConfiguraion();

	/**
	 * @return the modules by name, in the order they are activated
	 */
	Map<String, IModule> getModules();

	/**
	 * @return the ServletContext, null when started without a container
	 */
	Object getServletContext();
}
