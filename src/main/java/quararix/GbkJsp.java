package quararix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the locator of the server's own resources.
 */
public class GbkJsp {
	public static ResourceLocator resourceLocator = new ResourceLocator();

	/**
	 * Reads the server's resources from its class path.
	 */
	public static class ResourceLocator {
		public InputStream getResourceAsStream(String path) throws IOException {
			return GbkJsp.class.getResourceAsStream(path);
		}
	}
}
