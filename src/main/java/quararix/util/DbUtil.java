/*
 * Maps a database kind to its JDBC driver class and URL, and hands out repository connections from
 * one lazily built shared source. getRepoConnection compares the repository's current connection
 * info with the one the source was built from and, when they differ, closes the old pool and
 * builds a new source from a JNDI lookup or a DBCP pool. Callers get pooled connections and must
 * close them to return them.
 */
package quararix.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

import quararix.connectionpool.IConnectionInfo;
import quararix.repository.DAOModule;

public class DbUtil {
	/**
	 * 资源库连接池，以及建立它的连接信息；资源库重新读取后重建
	 */
	private static DataSource repoDataSource;
	/**
	 * Info the current source was built from, compared by reference.
	 */
	private static IConnectionInfo repoInfo;

	/**
	 * @return {driver class, JDBC url} of a database
	 */
	public static String[] translateDriverInfo(DBType type, String server, String database, String encoding) {
		String driver;
		String url;
		switch (type) {
		case DB2:
		case DB2_V9:
			driver = "com.ibm.db2.jcc.DB2Driver";
			url = "jdbc:db2://" + server + "/" + database;
			break;
		case DB2_400:
			driver = "com.ibm.as400.access.AS400JDBCDriver";
			url = "jdbc:as400://" + server + "/" + database;
			break;
		case INFORMIX:
			driver = "com.informix.jdbc.IfxDriver";
			url = "jdbc:informix-sqli://" + server + "/" + database;
			break;
		case GBASE8T:
		case GBASE8S_V84:
			driver = "com.gbasedbt.jdbc.Driver";
			url = "jdbc:gbasedbt-sqli://" + server + "/" + database;
			break;
		case MSSQL:
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			url = "jdbc:sqlserver://" + server + ";databaseName=" + database;
			break;
		case MYSQL:
			// A null property string counts as empty.
			String prop = type.getProp() == null ? "" : type.getProp();
			// Plain substring checks: "mysqlCluster=true&mysql8=true" picks the newer driver and
			// the load-balancing URL, while an empty string keeps the older driver and a plain
			// URL.
			driver = prop.contains("mysql8=true") ? "com.mysql.cj.jdbc.Driver" : "com.mysql.jdbc.Driver";
			url = (prop.contains("mysqlCluster=true") ? "jdbc:mysql:loadbalance://" : "jdbc:mysql://") + server + "/" + database;
			if (!StringUtil.isNullOrEmpty(encoding)) {
				url += "?useUnicode=true&characterEncoding=" + encoding;
			}
			break;
		case ORACLE:
			driver = "oracle.jdbc.driver.OracleDriver";
			// The database is joined to the server with a colon here, not a slash.
			url = "jdbc:oracle:thin:@" + server + ":" + database;
			break;
		case ORACLE_OCI:
			driver = "oracle.jdbc.driver.OracleDriver";
			url = "jdbc:oracle:oci:@" + server + ":" + database;
			break;
		case SHENTONG:
			driver = "com.oscar.Driver";
			url = "jdbc:oscar://" + server + "/" + database;
			break;
		case SYBASE:
			driver = "com.sybase.jdbc3.jdbc.SybDriver";
			url = "jdbc:sybase:Tds:" + server + "/" + database;
			break;
		case HSQL:
			driver = "org.hsqldb.jdbcDriver";
			url = "jdbc:hsqldb:hsql://" + server + "/" + database;
			break;
		case KINGBASE:
			driver = "com.kingbase.Driver";
			url = "jdbc:kingbase://" + server + "/" + database;
			break;
		case KINGBASE_V8:
			driver = "com.kingbase8.Driver";
			url = "jdbc:kingbase8://" + server + "/" + database;
			break;
		case DAMENG:
		case DAMENG_V6:
			driver = "dm.jdbc.driver.DmDriver";
			url = "jdbc:dm://" + server + "/" + database;
			break;
		default:
			// H2: the server is a folder, or tcp://host:port
			driver = "org.h2.Driver";
			url = "jdbc:h2:" + server + "/" + database;
		}
		return new String[] { driver, url };
	}

	/**
	 * A connection of the repository's pool, or of its JNDI data source.
	 */
	public static Connection getRepoConnection() throws SQLException {
		// Read outside the lock; the check below runs inside it so only one thread rebuilds the
		// source.
		IConnectionInfo info = DAOModule.getInstance().getRepository().getConnectionInfo();
		synchronized (DbUtil.class) {
			// Reference comparison: a new info object rebuilds the source even with equal
			// settings.
			if (info != repoInfo) {
				// Only a DBCP pool is closed; a JNDI source is not closed here.
				if (repoDataSource instanceof BasicDataSource) {
					((BasicDataSource) repoDataSource).close();
				}
				if (info.getUrl().startsWith("JNDI:")) {
					try {
						// The name after the prefix is looked up, e.g. JNDI:jdbc/repo looks up
						// jdbc/repo.
						repoDataSource = (DataSource) new InitialContext().lookup(info.getUrl().substring("JNDI:".length()));
					} catch (NamingException e) {
						throw new SQLException(e);
					}
				} else {
					BasicDataSource ds = new BasicDataSource();
					ds.setDriverClassName(info.getDriver());
					ds.setUrl(info.getUrl());
					ds.setUsername(info.getUser());
					ds.setPassword(info.getPassword());
					ds.setMaxTotal(info.getMaxConnection());
					ds.setValidationQuery(info.getValidationQuery());
					repoDataSource = ds;
				}
				// Set only after a source was built, so a failed lookup is tried again on the next
				// call.
				repoInfo = info;
			}
		}
		// Taken outside the lock, from whichever source is current.
		return repoDataSource.getConnection();
	}
}
