package quararix.repository;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import quararix.QuararixException;
import quararix.framework.Framework;
import quararix.repository.upgrade.UpgradeTask_New;
import quararix.util.DBType;

/**
 * Starts the server as its users do, on configurations written under target/.
 */
public class RepositoryTestSupport {

	/**
	 * Writes target/config/NAME/framework.xml: the dao element holds DAO, the rest EXTRA.
	 */
	public static File writeConfig(String name, String dao, String extra) throws Exception {
		File dir = new File("target/config/" + name);
		dir.mkdirs();
		File file = new File(dir, "framework.xml");
		FileOutputStream os = new FileOutputStream(file);
		os.write(("<framework><dao>" + dao + "</dao>" + extra + "</framework>").getBytes("UTF-8"));
		os.close();
		return file;
	}

	public static String h2Dao(String name) {
		return "<databaseType>H2</databaseType><serverName>./target/h2</serverName><databaseName>" + name
				+ "</databaseName><username>sa</username><pass></pass><maxCount>10</maxCount>";
	}

	/**
	 * Starts the framework on the file; the start must stop at the licence check.
	 */
	public static void start(File config) {
		try {
			Framework.main(new String[] { config.getPath() });
			fail("the licence check let the start pass");
		} catch (QuararixException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("LICENSE_ERROR"));
		}
	}

	/**
	 * A new H2 repository target/h2/NAME whose tables UpgradeTask_New made, and the framework
	 * started on it: the session factory is built, and work starts behind the licence check.
	 */
	public static void startH2(String name, String extra) throws Exception {
		new File("target/h2/" + name + ".mv.db").delete();
		Connection conn = DriverManager.getConnection("jdbc:h2:./target/h2/" + name, "sa", "");
		assertTrue(new UpgradeTask_New().doUpgrade(conn, DBType.H2));
		conn.close();
		start(writeConfig(name, h2Dao(name), extra));
	}
}
