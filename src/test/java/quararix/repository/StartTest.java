/*
 * Follows the server's start and a reload on H2. The start builds the Hibernate session factory
 * from the dao settings and a node's ehcache file, logs the repository settings with the password
 * masked, and stops at the licence check. reactivate then drops the factory and reads the new
 * configuration, and postActivate builds a fresh factory on it before stopping at the same check.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.junit.Test;

import quararix.QuararixException;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.framework.FrameworkConfiguration;
import quararix.util.DbUtil;

public class StartTest {

	private static String dao(String name) {
		// A non-empty pass gives the log check a value that must be masked. The batch size of 7
		// must reach the factory, while the MySQL dialect given here is not the one used.
		return RepositoryTestSupport.h2Dao(name).replace("<pass></pass>", "<pass>secret</pass>")
				+ "<validationQuery>select 1</validationQuery><hibernate><hibernate.jdbc.batch_size>7</hibernate.jdbc.batch_size>"
				+ "<hibernate.dialect>org.hibernate.dialect.MySQLDialect</hibernate.dialect></hibernate>";
	}

	/**
	 * Start, session factory and reload: the start builds the factory as configured and stops at
	 * the licence check; after a reload postActivate builds a new one on the new settings.
	 */
	@Test
	public void startBuildsTheSessionFactoryThenStopsAtTheLicence() throws Exception {
		StringWriter logged = new StringWriter();
		Logger.getLogger(DAOModule.class).addAppender(new WriterAppender(new SimpleLayout(), logged));
		File config = RepositoryTestSupport.writeConfig("start", dao("start"), "<operationlog/>");
		// The file is named after node1, the server name set in the property below; the probe
		// cache shows after the start that it was read.
		FileOutputStream os = new FileOutputStream(new File(config.getParentFile(), "ehcachenode1.xml"));
		os.write("<ehcache updateCheck=\"false\"><defaultCache maxElementsInMemory=\"10\" eternal=\"false\" overflowToDisk=\"false\"/><cache name=\"probe\" maxElementsInMemory=\"1\" eternal=\"false\" overflowToDisk=\"false\"/></ehcache>".getBytes());
		os.close();
		System.setProperty("quararix.serverName", "node1");

		RepositoryTestSupport.start(config);

		assertTrue(logged.toString(), logged.toString().contains("Repository Info: "));
		assertTrue(logged.toString().contains("[password]=********;[validationQuery]=select 1;"));
		assertFalse(logged.toString().contains("secret"));
		SessionFactoryImplementor factory = (SessionFactoryImplementor) HibernateUtil.getSessionFactory();
		assertTrue(factory.getDialect() instanceof H2Dialect);
		assertEquals(7, factory.getSettings().getJdbcBatchSize());
		assertTrue(factory.getConnectionProvider() instanceof RepositoryConnectionProvider);
		// The operationlog element in the configuration goes with OperationLog being mapped in the
		// factory.
		assertNotNull("OperationLogModule mapped its entities", factory.getClassMetadata(OperationLog.class));
		assertTrue(CacheManager.ALL_CACHE_MANAGERS.get(0).cacheExists("probe"));
		Connection conn = HibernateUtil.currentSession().connection();
		assertTrue(conn.getMetaData().getURL().endsWith("/start"));
		HibernateUtil.closeSession();

		FrameworkConfiguration.getInstance().load(RepositoryTestSupport.writeConfig("reload", dao("reload"), "").getPath());
		DAOModule.getInstance().reactivate();
		// After reactivate, no factory exists until postActivate builds one.
		assertNull(HibernateUtil.getSessionFactory());
		assertEquals("reload", DAOModule.getInstance().getRepository().getDatabaseName());
		try {
			DAOModule.getInstance().postActivate();
			fail("the licence check let postActivate pass");
		} catch (QuararixException e) {
			assertTrue(e.getMessage().startsWith("LICENSE_ERROR"));
		}
		// The factory is new even though postActivate threw, and its connections reach the reload
		// database.
		assertNotSame(factory, HibernateUtil.getSessionFactory());
		conn = DbUtil.getRepoConnection();
		assertTrue(conn.getMetaData().getURL().endsWith("/reload"));
		conn.close();
	}
}
