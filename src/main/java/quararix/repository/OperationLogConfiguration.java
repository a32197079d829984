/*
 * A single shared instance holds the preserverClass setting of the operationlog element; nothing
 * here reads the configuration, so a caller must set the value.
 */
package quararix.repository;

/**
 * The settings of the "operationlog" element.
 */
public class OperationLogConfiguration {
	private static OperationLogConfiguration instance = new OperationLogConfiguration();
	private String preserverClass;

	public static OperationLogConfiguration getInstance() {
		return instance;
	}

	/**
	 * 外部日志接收类，为空时日志写入资源库
	 */
	public String getPreserverClass() {
		return preserverClass;
	}

	public void setPreserverClass(String preserverClass) {
		this.preserverClass = preserverClass;
	}
}
