package quararix.framework.rmi;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the server's services.
 */
public class RMIModule {
	private static RMIModule instance = new RMIModule();
	private Map<String, ClientService> services = new HashMap<String, ClientService>();

	public static RMIModule getInstance() {
		return instance;
	}

	public void registerService(String name, Object service) {
		services.put(name, new ClientService(service));
	}

	/**
	 * @return the service registered under that name, or null
	 */
	public ClientService getService(String name) {
		return services.get(name);
	}
}
