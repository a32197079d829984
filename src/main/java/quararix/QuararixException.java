/*
 * Carries an enum error code and an optional detail string. getMessage builds "CODE: detail", so
 * UNKOWN_ERROR with detail config/framework.xml gives "UNKOWN_ERROR: config/framework.xml". Both
 * constructors need a non-null code, because getMessage calls name() on it.
 */
package quararix;

/**
 * The server's runtime exception: an error code and an optional detail.
 */
public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private Enum errorCode;
	private String detail;

	public QuararixException(Enum errorCode) {
		this.errorCode = errorCode;
	}

	public QuararixException(Enum errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String getMessage() {
		return errorCode.name() + (detail == null ? "" : ": " + detail);
	}
}
