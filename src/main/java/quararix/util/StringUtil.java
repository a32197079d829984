package quararix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import quararix.CommonConfiguration;

public class StringUtil {
	private static final String LANGUAGE_BUNDLE = "quararix/language/language";

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The text of a key in the configured locale's language pack.
	 */
	public static String getLanguageValue(String key) {
		return getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}

	/**
	 * The text of a key in the language pack of a locale such as zh_CN; the default pack for an
	 * empty locale, and the key itself where the pack lacks it.
	 */
	public static String getLanguageValue(String key, String locale) {
		Locale loc = Locale.ROOT;
		if (!isNullOrEmpty(locale)) {
			String[] parts = locale.split("_");
			loc = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
		}
		try {
			return ResourceBundle.getBundle(LANGUAGE_BUNDLE, loc,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
