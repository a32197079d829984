package quararix.util;

import java.util.UUID;

public class UUIDGenerator {
	/**
	 * @return a new unique id of 32 hex digits
	 */
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
