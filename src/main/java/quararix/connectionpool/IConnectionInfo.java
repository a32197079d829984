package quararix.connectionpool;

import quararix.util.DBType;

/**
 * The settings of a database connection.
 */
public interface IConnectionInfo {
	String getDriver();

	String getUrl();

	String getUser();

	String getPassword();

	DBType getDriverType();

	String getValidationQuery();

	int getMaxConnection();
}
