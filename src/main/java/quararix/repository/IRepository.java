/*
 * Settings of a repository database: type, server, name, encoding, credentials, pool size and
 * validation query with its method.
 */
package quararix.repository;

import quararix.util.DBType;

/**
 * The settings of a repository database.
 */
public interface IRepository {
	DBType getDatabaseType();

	String getServerName();

	String getDatabaseName();

	String getDatabaseEncoding();

	String getUsername();

	String getPass();

	int getMaxCount();

	String getValidationQuery();

	int getValidationQueryMethod();
}
