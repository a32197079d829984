/*
 * Lets Hibernate take repository connections from DbUtil, one for each getConnection call, and
 * hand each one back by closing it; configure and close do nothing.
 */
package quararix.connectionpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.connection.ConnectionProvider;

import quararix.util.DbUtil;

/**
 * Hands Hibernate the connections of the repository's pool.
 */
public class RepositoryConnectionProvider implements ConnectionProvider {

	public void configure(Properties props) {
	}

	public Connection getConnection() throws SQLException {
		return DbUtil.getRepoConnection();
	}

	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	public void close() {
	}

	/**
	 * Returning false tells Hibernate not to release the connection after each statement.
	 */
	public boolean supportsAggressiveRelease() {
		return false;
	}
}
