package quararix;

/**
 * The settings of the "common" element of the framework configuration.
 */
public class CommonConfiguration {
	private static CommonConfiguration instance = new CommonConfiguration();
	private String locale;

	public static CommonConfiguration getInstance() {
		return instance;
	}

	/**
	 * 语言，如 zh_CN；为空时用默认语言包
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
