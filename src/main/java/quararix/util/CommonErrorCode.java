/*
 * Error codes wrapped in QuararixException by the utilities here.
 */
package quararix.util;

public enum CommonErrorCode {
	LICENSE_ERROR, UNKOWN_ERROR
}
