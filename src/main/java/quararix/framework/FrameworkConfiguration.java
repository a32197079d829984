package quararix.framework;

/*
 * Licence stand-in: the licence server of the product is not part of this module and cannot be
 * had here, so getLicenseMap() and isExistsValidLicense() always refuse (an empty map, false).
 */

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * The server's configuration file.
 */
public class FrameworkConfiguration {
	private static FrameworkConfiguration instance = new FrameworkConfiguration();
	private File configFile;
	private Document document;
	private ServletContext context;

	public static FrameworkConfiguration getInstance() {
		return instance;
	}

	/**
	 * Reads the configuration file.
	 */
	public void load(String fileName) {
		try {
			File file = new File(fileName).getAbsoluteFile();
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			configFile = file;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(fileName);
		}
	}

	public Document getDocument() {
		return document;
	}

	public boolean isConfigDone() {
		return document != null;
	}

	/**
	 * @return the URL of a file beside the configuration file, null when there is none
	 */
	public URL getConfigFileURL(String name) {
		if (configFile == null) {
			return null;
		}
		File file = new File(configFile.getParentFile(), name);
		try {
			return file.isFile() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @return the ServletContext of the container, null when started without one
	 */
	public ServletContext getContext() {
		return context;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}

	/**
	 * Licence stand-in: no licence can be had.
	 */
	public Map<Integer, Integer> getLicenseMap() {
		return new HashMap<Integer, Integer>();
	}

	/**
	 * Licence stand-in: always false.
	 */
	public boolean isExistsValidLicense() {
		return false;
	}
}
