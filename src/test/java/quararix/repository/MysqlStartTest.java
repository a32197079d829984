/*
 * Starts the framework against the MariaDB server named by the QUARARIX_MYSQL environment variable
 * and expects the MYSQL type to give the InnoDB dialect and connections on the quararix_test
 * catalog. When the variable is unset, assumeNotNull skips the test.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import java.sql.Connection;

import org.hibernate.dialect.MySQLInnoDBDialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.junit.Test;

/**
 * The start on a MYSQL repository: the MariaDB server that QUARARIX_MYSQL names.
 */
public class MysqlStartTest {

	@Test
	public void startOnMysqlStopsAtTheLicence() throws Exception {
		String server = System.getenv("QUARARIX_MYSQL");
		assumeNotNull(server);
		RepositoryTestSupport.start(RepositoryTestSupport.writeConfig("mysql", "<databaseType>MYSQL</databaseType><serverName>" + server
				+ "</serverName><databaseName>quararix_test</databaseName><username>quararix</username><pass>quararix</pass>"
				+ "<validationQuery>select 1</validationQuery>", ""));
		SessionFactoryImplementor factory = (SessionFactoryImplementor) HibernateUtil.getSessionFactory();
		assertEquals(MySQLInnoDBDialect.class, factory.getDialect().getClass());
		Connection conn = HibernateUtil.currentSession().connection();
		assertEquals("quararix_test", conn.getCatalog());
		// The session is closed so that the connection taken from it goes back.
		HibernateUtil.closeSession();
	}
}
