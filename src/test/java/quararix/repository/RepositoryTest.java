/*
 * Checks how Repository turns the dao element of framework.xml into connection settings. load
 * parses a dao fragment and fills a new Repository through XmlUtility.loadObject, which matches
 * each child element to a setter and converts the text to that setter's type. The MySQL driver and
 * URL from getRepositoryInfo also depend on flags of the FrameworkConfiguration that was loaded
 * last.
 */
package quararix.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.FrameworkConfiguration;
import quararix.util.DBType;
import quararix.util.EncryptUtil;
import quararix.util.XmlUtility;

public class RepositoryTest {

	private static Repository load(String dao) throws Exception {
		Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(("<dao>" + dao + "</dao>").getBytes("UTF-8"))).getDocumentElement();
		Repository repository = new Repository();
		XmlUtility.loadObject(el, repository);
		return repository;
	}

	@Test
	public void connectionInfoFollowsTheSettings() throws Exception {
		// The padded server name is trimmed, and a maxCount of 0 gives 100 connections and an
		// initial count of 8. The blank validation query becomes the count on t_test, the pass
		// with encryptType 1 is read back decrypted, and the unknown element is skipped.
		Repository r = load("<databaseType>H2</databaseType><serverName> ./data </serverName><databaseName>repo</databaseName>"
				+ "<username>sa</username><pass>61ccc3033b1025a6</pass><encryptType>1</encryptType><maxCount>0</maxCount>"
				+ "<validationQuery> </validationQuery><unknown>skipped</unknown>");
		IConnectionInfo info = r.getConnectionInfo(r);
		assertEquals("org.h2.Driver", info.getDriver());
		assertEquals("jdbc:h2:./data/repo", info.getUrl());
		assertEquals("secret", info.getPassword());
		assertEquals("select count(*) from t_test", info.getValidationQuery());
		assertEquals(100, info.getMaxConnection());
		assertEquals(8, r.getInitCount());
		r.setMaxCount(5);
		// With maxCount set to 5, the initial count follows it down to 5.
		assertEquals(5, r.getInitCount());

		// A server name starting with JNDI: is kept whole as the URL, with no driver and no user.
		r.setServerName("JNDI:java:comp/env/jdbc/repo");
		info = r.getConnectionInfo(r);
		assertEquals("JNDI:java:comp/env/jdbc/repo", info.getUrl());
		assertNull(info.getDriver());
		assertNull(info.getUser());
	}

	@Test
	public void mysqlFlagsOfDaoReachDriverAndUrl() throws Exception {
		String dao = "<databaseType>MYSQL</databaseType><serverName>h1:3306,h2:3306</serverName><databaseName>repo</databaseName>"
				+ "<databaseEncoding>UTF-8</databaseEncoding><username>u</username><pass>p</pass>";
		FrameworkConfiguration.getInstance().load(RepositoryTestSupport.writeConfig("plainMysql", dao, "").getPath());
		Repository r = load(dao);
		assertArrayEquals(new String[] { "com.mysql.jdbc.Driver", "jdbc:mysql://h1:3306,h2:3306/repo?useUnicode=true&characterEncoding=UTF-8" },
				new String[] { r.getRepositoryInfo(r)[0], r.getRepositoryInfo(r)[1] });
		String plain = dao;
		dao += "<mysql-cluster>true</mysql-cluster><mysql8>true</mysql8>";
		FrameworkConfiguration.getInstance().load(RepositoryTestSupport.writeConfig("clusterMysql", dao, "").getPath());
		r = load(dao);
		// The cluster and mysql8 flags switch to the cj driver and add loadbalance to the URL.
		assertEquals("com.mysql.cj.jdbc.Driver", r.getRepositoryInfo(r)[0]);
		assertEquals("jdbc:mysql:loadbalance://h1:3306,h2:3306/repo?useUnicode=true&characterEncoding=UTF-8", r.getRepositoryInfo(r)[1]);
		assertEquals(DBType.MYSQL, r.getConnectionInfo(r).getDriverType());
		// the flags of the configuration before do not stay
		FrameworkConfiguration.getInstance().load(RepositoryTestSupport.writeConfig("plainMysql", plain, "").getPath());
		assertEquals("com.mysql.jdbc.Driver", r.getRepositoryInfo(r)[0]);
	}

	@Test
	public void loadObjectTurnsTextToTheSetterType() throws Exception {
		Repository r = load("<maxCount>12</maxCount><hibernate><a.b>1</a.b><c>x</c></hibernate>");
		assertEquals(12, r.getMaxCount());
		assertEquals("1", r.getHibernate().get("a.b"));
		assertEquals(2, r.getHibernate().size());
		assertEquals(DBType.DB2_400, load("<databaseType>DB2_400</databaseType>").getDatabaseType());
		// A null element leaves the object as it is, without throwing.
		XmlUtility.loadObject(null, r);
		// a value that does not turn to the setter's type names its element
		for (String dao : new String[] { "<maxCount></maxCount>", "<databaseType>POSTGRES</databaseType>" }) {
			try {
				load(dao);
				fail(dao);
			} catch (QuararixException e) {
				// An empty maxCount cannot become a number and POSTGRES is no DBType, so the
				// message ends with the element's name, such as "maxCount".
				assertEquals("UNKOWN_ERROR: " + dao.substring(1, dao.indexOf('>')), e.getMessage());
			}
		}
	}

	@Test
	public void decryptDESRefusesWhatIsNotItsHex() {
		try {
			// Fourteen hex digits make seven bytes, which is not a whole eight-byte DES block.
			EncryptUtil.decryptDES("61ccc3033b1025");
			fail();
		} catch (QuararixException e) {
			assertTrue(e.getMessage().startsWith("UNKOWN_ERROR"));
		}
	}
}
