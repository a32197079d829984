/*
 * Holds one database connection's settings as plain properties that are set one by one, and serves
 * them through IConnectionInfo. No field is checked or given a default, so an unset string stays
 * null and maxConnection stays 0.
 */
package quararix.connectionpool;

import quararix.util.DBType;

public class DefaultConnectionInfo implements IConnectionInfo {
	/**
	 * id, name and alias have setters but no getters; toString is the only place in this class
	 * that reads them.
	 */
	private String id;
	private String name;
	private String alias;
	private String driver;
	private String url;
	private String user;
	private String password;
	private DBType driverType;
	private String validationQuery;
	private int maxConnection;
	/**
	 * Like id, name and alias, validationQueryMethod is set here but is read only by toString, not
	 * through IConnectionInfo.
	 */
	private int validationQueryMethod;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	/**
	 * "[key]=value;" pairs; the password is followed by others, so it can be masked.
	 */
	@Override
	public String toString() {
		// Null fields print as the word null, for example "[alias]=null;". Every pair ends with a
		// semicolon, the last one too, so a reader can split the text on ";[" boundaries.
		return "[id]=" + id + ";[name]=" + name + ";[alias]=" + alias + ";[driverType]=" + driverType
				+ ";[driver]=" + driver + ";[url]=" + url + ";[user]=" + user + ";[password]=" + password
				+ ";[validationQuery]=" + validationQuery + ";[maxConnection]=" + maxConnection
				+ ";[validationQueryMethod]=" + validationQueryMethod + ";";
	}
}
