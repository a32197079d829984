/*
 * Starts the server from the command line. It loads the configuration file named by the first
 * argument, registers DAOModule and OperationLogModule, and then walks them in three ordered
 * passes. The same instance is handed to the modules as IFramework, which gives them the module
 * map and the shared configuration.
 */
package quararix.framework;

import java.util.LinkedHashMap;
import java.util.Map;

import quararix.repository.DAOModule;
import quararix.repository.OperationLogModule;

/**
 * Starts the server's modules on a configuration file: java quararix.framework.Framework
 * config/framework.xml
 */
public class Framework implements IFramework {
	private Map<String, IModule> modules = new LinkedHashMap<String, IModule>();

	public static void main(String[] args) {
		// args[0] is the configuration path; a file that fails to parse stops start-up with a
		// QuararixException before any module is registered.
		FrameworkConfiguration.getInstance().load(args[0]);
		Framework framework = new Framework();
		framework.modules.put("DAOModule", DAOModule.getInstance());
		framework.modules.put("OperationLogModule", OperationLogModule.getInstance());
		// The insertion-ordered map puts DAOModule first in each pass. Every aware module receives
		// the framework before any activate runs, and postActivate runs only after all modules are
		// activated.
		for (IModule module : framework.modules.values()) {
			if (module instanceof IFrameworkAware) {
				((IFrameworkAware) module).setFramework(framework);
			}
		}
		for (IModule module : framework.modules.values()) {
			module.activate();
		}
		for (IModule module : framework.modules.values()) {
			if (module instanceof IPostActivator) {
				((IPostActivator) module).postActivate();
			}
		}
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return FrameworkConfiguration.getInstance();
	}

	public Map<String, IModule> getModules() {
		return modules;
	}

	/**
	 * main never calls setContext, so a command-line start returns null here.
	 */
	public Object getServletContext() {
		return FrameworkConfiguration.getInstance().getContext();
	}
}
