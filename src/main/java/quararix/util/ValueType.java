package quararix.util;

/**
 * The types of the repository's column values.
 */
public enum ValueType {
	STRING, INTEGER, LONG_STRING, DATETIME
}
