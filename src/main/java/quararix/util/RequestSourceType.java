package quararix.util;

/**
 * Where a request came from.
 */
public enum RequestSourceType {
	PC, PHONE, PLUGIN
}
