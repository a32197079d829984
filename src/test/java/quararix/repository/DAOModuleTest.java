/*
 * Exercises DAOModule's save, update, delete, query and transaction calls, and the listeners that
 * hear them, on an H2 repository. Pooled maps a second entity, PoolType, over the operation log
 * types' table and is registered before the start. The tests share one DAOModule singleton and one
 * database, so each one ends with doCommit or doRollback and leaves no open session for the next.
 * Classes are named by string (P, T) and resolved by DAOModule, through its static classLoader
 * when a test sets one.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;

public class DAOModuleTest {
	static final DAOModule m = DAOModule.getInstance();
	/**
	 * The string class names handed to load, deleteById and findAllOrderByName.
	 */
	static final String P = Pooled.class.getName(), T = OperationLogType.class.getName();

	/** a pooled object over the operation log types' table */
	@Entity(name = "PoolType")
	@Table(name = "t_operationlogtype")
	public static class Pooled implements IObjectPoolNotifier {
		@Id
		@Column(name = "c_id")
		public String id;
		@Column(name = "c_name")
		public String name;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The class is registered before startH2 builds the session factory, and the tests rely on
		// PoolType being queryable afterwards.
		m.addPOJOClass(Pooled.class);
		RepositoryTestSupport.startH2("dao3", "");
	}

	static Pooled pooled(String id, String name) {
		Pooled p = new Pooled();
		p.id = id;
		p.name = name;
		return p;
	}

	static OperationLogType type(String id, String alias, String name) {
		OperationLogType t = new OperationLogType();
		t.setId(id);
		t.setAlias(alias);
		t.setName(name);
		return t;
	}

	/** the error of loading the id of that class */
	static String loadError(String className, String id) {
		try {
			m.load(className, id);
			return null;
		} catch (QuararixException e) {
			return e.getMessage();
		}
	}

	@Test
	public void objects() {
		final StringBuilder b = new StringBuilder();
		m.registerObjectPoolChangeListener(new IObjectPoolChangeListener() {
			public void update(Object o) {
				note("u", o);
			}

			public void delete(Object o) {
				note("d", o);
			}

			void note(String k, Object o) {
				// The contains flag records whether the object is attached to the current session
				// at the moment the listener is told.
				b.append(" " + k + (o instanceof Pooled ? ((Pooled) o).id + HibernateUtil.currentSession().contains(o) : ""));
			}
		});
		// save returns the identifier of the saved object.
		assertEquals("P1", m.save(pooled("P1", "a")));
		m.save(pooled("P2", "a"));
		m.save(pooled("P3", "a"));
		m.save(type("X1", "x", "x"));
		m.doCommit();
		m.update(pooled("P1", "b"));
		OperationLogType x1 = type("X1", "x", "x");
		x1.setWriteLog(true);
		m.updateAll(Arrays.asList(pooled("P2", "c"), x1));
		m.doCommit();
		assertEquals("b", ((Pooled) m.load(P, "P1")).name);
		assertTrue(OperationLogTypeDAO.getInstance().load("X1").isWriteLog());
		m.delete(m.load(P, "P1"));
		m.deleteById(P, "P2");
		m.deleteAll(Arrays.asList(m.load(P, "P3"), m.load(T, "X1")));
		// A null list must neither throw nor reach the listener.
		m.deleteAll(null);
		// A resource with no members produces the bare " u" at the end of b.
		m.notifyPoolResourceChanged(new IResource() {
		});
		m.doCommit();
		// delete is told before the session deletes, update after the session updates
		assertEquals(" uP1true uP2true dP1true dP2true dP3true u", b.toString());
		// X1 is counted too, since PoolType reads the same table as OperationLogType.
		assertEquals(0L, m.createQuery("select count(*) from PoolType where id in ('P1','P2','P3','X1')").uniqueResult());
		m.doCommit();
	}

	@Test
	public void queries() throws Exception {
		OperationLogTypeDAO d = OperationLogTypeDAO.getInstance();
		// The size is taken first so that the later check counts only the three types saved here.
		int n = d.findAll().size();
		d.save(type("Z1", "!b", "a"));
		d.save(type("Z2", "!a", "y"));
		d.save(type("Z3", "!a", "x"));
		OperationLog log = new OperationLog();
		log.setId("L1");
		log.setTime(new Date());
		OperationLogDAO.getInstance().save(log);
		OperationLogDetail detail = new OperationLogDetail();
		detail.setId("D1");
		detail.setLogId("L1");
		m.save(detail);
		// The flush pushes the pending saves to the connection, so the plain JDBC query below sees
		// the detail row.
		m.flush();
		Connection c = m.getConnection();
		assertTrue(c.createStatement().executeQuery("select * from t_operationlogdetail where c_logid='L1'").next());
		assertEquals(n + 3, d.findAll().size());
		List<?> all = m.findAllOrderByName(T);
		// The expected order is by alias, then by name: !a/x (Z3), !a/y (Z2), !b/a (Z1).
		assertEquals("Z3Z2Z1", ((OperationLogType) all.get(0)).getId() + ((OperationLogType) all.get(1)).getId()
				+ ((OperationLogType) all.get(2)).getId());
		List<?> users = m.findByNamedQuery("OperationLogType.getChildren", "USER");
		assertEquals(4, users.size());
		assertEquals("ADDUSER", m.getIdentifier(users.get(0)));
		assertEquals(2, m.findByNamedQueryLimit("OperationLogType.getChildren", 2, "USER").size());
		OperationLogType dash = (OperationLogType) m.findByNamedQueryUnique("OperationLogType.getChildren", "DASHBOARD");
		dash.setName("changed");
		// refresh rereads the row and drops the name change that was never saved.
		m.refresh(dash);
		assertEquals("BROWASHBOARD", dash.getName());
		Date start = new Date(log.getTime().getTime() - 1000), end = new Date(start.getTime() + 2000);
		// The window reaches one second either side of the log's time. The detail is deleted
		// before its log, and each call returns the number of rows it removed.
		assertEquals(1, m.executeNamedQuery("OperationLogDetail.delete", start, end));
		assertEquals(1, OperationLogDAO.getInstance().delete(start, end));
		assertEquals(0L, m.createQuery("select count(*) from OperationLog").uniqueResult());
		// The rollback undoes this test's saves and deletes, so the other tests see only the
		// seeded data.
		m.doRollback();
		assertEquals("POJO_CLASS_ERROR", loadError("no.Such", null));
		// An empty id gives DAO_ID_IS_NULL, while an unknown class fails with POJO_CLASS_ERROR
		// even when the id is null.
		assertEquals("DAO_ID_IS_NULL", loadError(T, ""));
		try {
			m.findAllOrderByName("no.Such");
			fail();
		} catch (QuararixException e) {
			assertEquals("POJO_CLASS_ERROR", e.getMessage());
		}
	}

	@Test
	public void transactions() throws Exception {
		final StringBuilder b = new StringBuilder();
		m.addDAOListener(new IDAOListener() {
			public void doCommit() {
				b.append("c");
			}

			public void doRollback() {
				b.append("r");
			}
		});
		// b must read "rrc": one entry for each rollback and one for the commit.
		m.beginTransaction();
		m.doStart();
		Connection c = m.getConnection();
		assertSame(HibernateUtil.currentSession().connection(), c);
		assertFalse(c.getAutoCommit());
		// The raw insert runs on the session's connection with auto-commit off, so the next
		// rollback removes it, and only the value 2 is left below.
		c.createStatement().executeUpdate("insert into t_test values(1)");
		m.doRollback();
		m.save(type("R1", "r", "r"));
		m.doRollback();
		m.getConnection().createStatement().executeUpdate("insert into t_test values(2)");
		m.save(type("C1", "c", "c"));
		m.doCommit();
		assertEquals("rrc", b.toString());
		assertNull(m.load(T, "R1"));
		assertNotNull(m.load(T, "C1"));
		ResultSet rs = m.getConnection().createStatement().executeQuery("select c_id from t_test");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
		m.doCommit();
		// a commit that fails still closes the session
		m.save(type("USER", "u", "u"));
		Session s = HibernateUtil.currentSession();
		try {
			m.doCommit();
			fail();
		} catch (QuararixException e) {
			assertEquals("HIBERNATE_EXCEPTION", e.getMessage());
		}
		assertFalse(s.isOpen());
	}

	@Test
	public void stickSessions() {
		// A stick session survives closeSession, rollbackSession and doCommit. Only
		// closeStickSession keeps the save ("Strue") and rollbackStickSession drops it ("Sfalse").
		for (boolean commit : new boolean[] { true, false }) {
			Session s = HibernateUtil.currentStickSession();
			m.save(type("S" + commit, "s", "s"));
			HibernateUtil.closeSession();
			HibernateUtil.rollbackSession();
			m.doCommit();
			assertTrue(s.isOpen());
			if (commit)
				HibernateUtil.closeStickSession();
			else
				HibernateUtil.rollbackStickSession();
			assertFalse(s.isOpen());
			assertEquals(commit, m.load(T, "S" + commit) != null);
			m.doCommit();
		}
	}

	@Test
	public void pluginClasses() {
		final List<String> asked = new ArrayList<String>();
		// The loader maps "plugin.Detail" to OperationLogDetail, records every name it is asked
		// for, and falls back to its parent for all others.
		DAOModule.classLoader = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				asked.add(name);
				return "plugin.Detail".equals(name) ? OperationLogDetail.class : super.loadClass(name, resolve);
			}
		};
		try {
			assertTrue(m.findAll("plugin.Detail").isEmpty());
			assertEquals("POJO_CLASS_ERROR", loadError("plugin.Missing", "1"));
			// Each name is asked for exactly once, including the one that cannot be loaded.
			assertEquals("[plugin.Detail, plugin.Missing]", asked.toString());
		} finally {
			// The static loader is reset in finally so that later tests resolve class names the
			// usual way.
			DAOModule.classLoader = null;
			m.doCommit();
		}
	}
}
