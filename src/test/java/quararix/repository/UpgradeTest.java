/*
 * Tests the repository upgrade helper against in-memory H2 databases and, when an environment
 * variable names a host, a MySQL database. Private helper methods are reached by reflection
 * through call. connect returns the helper's wrapped connection, and one reads a single value from
 * a query. The tests cover running DAOModule's chain twice, a failing task leaving no version row,
 * per-dialect create-table SQL, per-module version rows, upgradeRepository leaving an older
 * version and the module list untouched, the cluster heartbeat thread, and the wrapper's checks on
 * open statements.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quararix.util.ValueType.DATETIME;
import static quararix.util.ValueType.INTEGER;
import static quararix.util.ValueType.LONG_STRING;
import static quararix.util.ValueType.STRING;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.connectionpool.DefaultConnectionInfo;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.ValueType;

public class UpgradeTest {
	/**
	 * Module key under which DAOModule's version row is written and read back with getDBVersion.
	 */
	static final String KEY = "quararix.repository";

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared repository once before any test; the tests calling
		// DbUtil.getRepoConnection depend on it.
		RepositoryTestSupport.startH2("upgrade", "");
	}

	/** a private method of RepositoryUpgradeHelper */
	static Object call(String name, Object... a) throws Throwable {
		// Matches only on name and argument count, so the arguments passed must fit the parameter
		// types of the first method found.
		for (Method m : RepositoryUpgradeHelper.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == a.length) {
				// Needed because the helper's methods are private.
				m.setAccessible(true);
				try {
					return m.invoke(RepositoryUpgradeHelper.getInstance(), a);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so tests can catch the method's own
					// exception, such as the QuararixException in upgradeConnection.
					throw e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}

	/** the upgrade's wrapped connection; the password is the user */
	static Connection connect(String url, String user) throws Throwable {
		DefaultConnectionInfo i = new DefaultConnectionInfo();
		i.setUrl(url);
		i.setUser(user);
		i.setPassword(user);
		// The user doubles as the password, as set on the line above.
		return (Connection) call("getRepoConnection", i);
	}

	static Object one(Connection c, String sql) throws SQLException {
		Statement s = c.createStatement();
		ResultSet r = s.executeQuery(sql);
		// Returns null when the query yields no row.
		Object o = r.next() ? r.getObject(1) : null;
		// Both are closed because the wrapped connection refuses to commit or close while a result
		// set or statement is open.
		r.close();
		s.close();
		return o;
	}

	/** DAOModule's chain on a new repository, then again from 0.0.6 */
	static void newRepository(Connection c, DBType t) throws Throwable {
		c.setAutoCommit(false);
		// null stands for a repository with no stored version. The second pass starts from 0.0.6
		// and must leave the version and the 41 log-type rows as they were.
		for (String v : new String[] { null, "0.0.6" }) {
			call("doUpgrade", c, v, t, KEY, DAOModule.getInstance());
			assertEquals("0.0.6", call("getDBVersion", c, KEY));
			assertEquals(41, ((Number) one(c, "select count(*) from t_operationlogtype")).intValue());
			assertEquals("USER", one(c, "select c_pid from t_operationlogtype where c_id = 'ADDUSER'"));
		}
		c.close();
	}

	@Test
	public void newH2Repository() throws Throwable {
		newRepository(connect("jdbc:h2:mem:new", "sa"), DBType.H2);
	}

	@Test
	public void newMysqlRepository() throws Throwable {
		String host = System.getenv("QUARARIX_MYSQL");
		// Skips the test, rather than failing it, when QUARARIX_MYSQL is unset.
		Assume.assumeNotNull(host);
		Connection c = connect("jdbc:mysql://" + host + "/quararix_test", "quararix");
		Statement s = c.createStatement();
		// Clears tables from earlier runs so the chain starts from an empty schema.
		s.executeUpdate("drop table if exists t_systemconfig, t_test, t_operationlog, t_operationlogdetail, t_operationlogtype");
		s.close();
		newRepository(c, DBType.MYSQL);
	}

	/** a task that fails stops its module and leaves no statement open for the next commit */
	@Test
	public void failingTaskStopsItsModule() throws Throwable {
		Connection c = connect("jdbc:h2:mem:fail", "sa");
		c.setAutoCommit(false);
		Statement s = c.createStatement();
		s.executeUpdate("create table t_systemconfig (c_key varchar(255), c_value varchar(255))");
		s.close();
		// Expected to return without throwing even though a task fails.
		call("doUpgrade", c, null, DBType.H2, KEY, DAOModule.getInstance());
		// Passes only if no result set is left open.
		c.commit();
		assertNull(call("getDBVersion", c, KEY));
		c.close();
	}

	@Test
	public void createSQL() {
		String[] c = { "c_id", "c_time", "c_text", "c_n" };
		ValueType[] v = { STRING, DATETIME, LONG_STRING, INTEGER };
		boolean[] n = { false, false, true, false };
		// Each row gives a dialect followed by its expected types for STRING, DATETIME and
		// LONG_STRING. INTEGER maps to integer in every dialect.
		String[][] types = { { "MYSQL", "varchar(255)", "datetime", "longtext" }, { "ORACLE", "varchar2(255)", "timestamp", "clob" },
				{ "INFORMIX", "varchar(255)", "datetime year to fraction(3)", "text" }, { "H2", "varchar(255)", "timestamp", "clob" } };
		for (String[] x : types)
			assertEquals(String.format("create table t (c_id %s not null, c_time %s not null, c_text %s, c_n integer not null, primary key (c_id, c_n))",
					x[1], x[2], x[3]), UpgradeHelper.getCreateSQL(DBType.valueOf(x[0]), "t", c, v, n, new String[] { "c_id", "c_n" }));
		// A nullable column gets no not null, and an empty key array drops the primary key clause.
		assertEquals("create table t (c_n integer)",
				UpgradeHelper.getCreateSQL(DBType.H2, "t", new String[] { "c_n" }, new ValueType[] { INTEGER }, new boolean[] { true }, new String[0]));
	}

	@Test
	public void moduleVersions() throws Throwable {
		Connection c = DbUtil.getRepoConnection();
		call("setDBVersion", c, "0.0.6", KEY);
		// A second module's row must not appear in DAOModule's result.
		call("setDBVersion", c, "1.0", "quararix.other");
		c.close();
		assertEquals(Collections.singletonMap(KEY, "0.0.6"), DAOModule.getInstance().getDBVersion());
	}

	@Test
	public void licenceKeepsUpgradeOff() throws Throwable {
		Connection c = DbUtil.getRepoConnection();
		call("setDBVersion", c, "0.0.5", KEY);
		List<IModule> list = new ArrayList<IModule>();
		list.add(OperationLogModule.getInstance());
		RepositoryUpgradeHelper.getInstance().upgradeRepository(list);
		assertEquals(Arrays.asList(OperationLogModule.getInstance()), list);
		// The version stays at 0.0.5.
		assertEquals("0.0.5", call("getDBVersion", c, KEY));
		c.close();
	}

	@Test
	public void clusterHeartbeat() throws Throwable {
		final Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("CLUSTER_UUID", "n1");
		// The proxy answers getAttribute from the map and returns null for every other method, so
		// the thread sees cluster id n1.
		FrameworkConfiguration.getInstance().setContext((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						return m.getName().equals("getAttribute") ? attrs.get(a[0]) : null;
					}
				}));
		Connection c = DbUtil.getRepoConnection();
		Statement s = c.createStatement();
		s.executeUpdate(UpgradeHelper.getCreateSQL(DBType.H2, "t_cluster", new String[] { "c_id", "c_time" },
				new ValueType[] { STRING, DATETIME }, new boolean[] { false, false }, new String[] { "c_id" }));
		// the first thread inserts the row, the second updates it
		for (int i = 0; i < 2; i++) {
			UpdateClusterThread t = new UpdateClusterThread();
			// One second earlier than the start time, to allow for clock and timestamp precision.
			long t0 = System.currentTimeMillis() - 1000;
			t.start();
			Timestamp ts = null;
			// Polls up to 100 times at 50 ms, about five seconds, until the row's time reaches t0.
			for (int w = 0; w < 100 && (ts == null || ts.getTime() < t0); w++) {
				Thread.sleep(50);
				ts = (Timestamp) one(c, "select c_time from t_cluster where c_id = 'n1'");
			}
			assertTrue(ts != null && ts.getTime() >= t0);
			t.interrupt();
			// The thread must stop within two seconds of being interrupted.
			t.join(2000);
			assertFalse(t.isAlive());
			// Puts the row far in the past, so the second pass passes only if the next thread
			// updates it.
			s.executeUpdate("update t_cluster set c_time = timestamp '2000-01-01 00:00:00'");
		}
		s.close();
		c.close();
	}

	@Test
	public void upgradeConnection() throws Throwable {
		Connection c = connect("jdbc:h2:mem:w", "sa");
		Statement s = c.createStatement();
		ResultSet r = s.executeQuery("select 1");
		try {
			c.commit();
			fail("commit with a result set open");
		} catch (IllegalArgumentException e) {
		}
		r.close();
		try {
			c.close();
			fail("close with a statement open");
		} catch (IllegalArgumentException e) {
		}
		s.close();
		c.commit();
		c.close();
		try {
			// An unknown URL scheme must fail with the code and the URL in the message.
			connect("jdbc:none:x", "sa");
			fail();
		} catch (QuararixException e) {
			assertEquals("CONNECT_TO_REPOSITORY_FAIL: jdbc:none:x", e.getMessage());
		}
	}
}
