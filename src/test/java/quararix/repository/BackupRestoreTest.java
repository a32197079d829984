/*
 * Checks that a backup of the repository to XML, restored later, gives back the same data, schema
 * and caches. Each test changes rows through plain SQL on an H2 repository started once for the
 * class, takes a backup string, changes things again, restores it, and compares a second backup
 * with the first. The helpers commit the DAO session before every backup and restore, so pending
 * Hibernate work is in the database first. The deny list given to backup names tables (T_Keep
 * here) that the restore then leaves as they are.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.util.DbUtil;

public class BackupRestoreTest {
	private static final DAOModule DAO = DAOModule.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		// The database file is deleted and rebuilt for this class, so the seeded tables and types
		// are all the tests start from.
		RepositoryTestSupport.startH2("backup", "");
	}

	/** Runs the statements; returns the values of the last one's rows, joined by "|". */
	private static String sql(String... sqls) throws Exception {
		Connection conn = DbUtil.getRepoConnection();
		StringBuilder b = new StringBuilder();
		for (String sql : sqls) {
			Statement stat = conn.createStatement();
			if (stat.execute(sql)) {
				ResultSet rs = stat.getResultSet();
				while (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						b.append(b.length() == 0 ? "" : "|").append(rs.getString(i));
					}
				}
			}
		}
		conn.close();
		return b.toString();
	}

	private static String backup(String denyTables) throws Exception {
		// Saves made through the DAO, such as those in writeLog, must be committed before the
		// backup reads the tables.
		DAO.doCommit();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DAO.backupRepository(os, denyTables);
		// The XML comes back as a UTF-8 string, so backups can be compared directly and handed
		// back to restore.
		return os.toString("UTF-8");
	}

	private static void restore(String xml) throws Exception {
		DAO.doCommit();
		DAO.restoreRepository(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static void writeLog(String id, boolean on) {
		OperationLogType type = new OperationLogType();
		type.setId(id);
		type.setWriteLog(on);
		// The commit right after the save is what lets the backup, and the check after the
		// restore, see the new flag.
		OperationLogModule.getInstance().saveOperationLogType(Collections.singletonList(type));
		DAO.doCommit();
	}

	@Test
	public void restoreGivesBackTheBackup() throws Exception {
		// The detail holds XML special characters and a CR LF pair, so escaping and reading back
		// must be exact; c_hasmore is left null to check that null comes back as null.
		sql("create table t_keep (c_id integer)", "create index time_index on t_operationlog (c_time)",
				"insert into t_operationlog (c_id, c_detail, c_time) values ('l1', 'a<&>\"\r\nb', '2020-01-02 03:04:05.123')",
				"insert into t_test values (1)");
		writeLog("ADDUSER", false);
		String before = backup("T_Keep");
		// Every change here must be undone by the restore except the row in the denied t_keep,
		// which must survive.
		sql("insert into t_keep values (1)", "create table t_new (c_id integer)", "update t_test set c_id = 2",
				"delete from t_operationlog", "insert into t_systemconfig (c_key) values ('k')");
		writeLog("ADDUSER", true);
		restore(before);

		// An equal second backup shows the restore rewrote every table that the backup holds.
		assertEquals(before, backup("T_Keep"));
		assertEquals("a<&>\"\r\nb|2020-01-02 03:04:05.123|null",
				sql("select c_detail, c_time, c_hasmore from t_operationlog"));
		assertEquals("1|0|1", sql("select count(*) from t_keep",
				"select count(*) from information_schema.tables where table_name = 'T_NEW'",
				"select count(*) from information_schema.indexes where index_name = 'TIME_INDEX'"));
		// The in-memory write-log flag, set to true by the writeLog call above, must also return
		// to the backed-up false.
		assertFalse(OperationLogModule.getInstance().isWirteLog("ADDUSER"));
		// white space between the elements is not part of a value
		restore(before.replace("<col", "\n  <col"));
		assertEquals(before, backup("T_Keep"));
	}

	/** what Hibernate cached before a restore is not read after it */
	@Test
	public void restoreEvictsHibernateCaches() throws Exception {
		// The counts are read before the restore so that their results are already cached. 2 and 5
		// include the log row and the ZUSER type added after the backup, and the restore must drop
		// both.
		OperationLogModule log = OperationLogModule.getInstance();
		String insert = "insert into t_operationlog (c_id, c_sessionid, c_hasmore) values ";
		sql(insert + "('s1a', 's1', 0)");
		String before = backup("");
		sql(insert + "('s1b', 's1', 0)", "insert into t_operationlogtype (c_id, c_pid, c_writelog) values ('ZUSER', 'USER', 1)");
		assertEquals(2, log.getAllLogBySessionId("s1").size());
		assertEquals(5, log.getOperationLogTypeChildren("USER").size());
		restore(before);
		assertEquals(1, log.getAllLogBySessionId("s1").size());
		assertEquals(4, log.getOperationLogTypeChildren("USER").size());
	}

	@Test
	public void exports() throws Exception {
		// A unique index on a non-key column and a Java alias are created so that each export has
		// exactly one item of its own to write.
		sql("create unique index value_index on t_systemconfig (c_value)", "create alias square_root for \"java.lang.Math.sqrt\"");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DAO.exportManualIndex(os);
		String indexes = os.toString("UTF-8");
		assertTrue(indexes, indexes.contains("create unique index VALUE_INDEX on T_SYSTEMCONFIG (C_VALUE);\n"));
		// The key columns C_ID and C_KEY must not show up in the index export.
		assertFalse(indexes, indexes.contains("(C_ID)") || indexes.contains("(C_KEY)"));
		os.reset();
		DAO.exportDbFunctions(os);
		assertEquals("SQUARE_ROOT\n", os.toString("UTF-8"));
	}

	@Test
	public void refusals() throws Exception {
		String before = backup("");
		String refused = "";
		// The inputs are, in order, a root element other than backup, a version that is too old,
		// and a warVersion later than the server's; each must throw IllegalArgumentException, and
		// the check below shows that nothing changed.
		for (String xml : new String[] { "<table version=\"2.0\"/>", "<backup version=\"1.0\"/>",
				"<backup version=\"2.0\" warVersion=\"2999-01-01 00:00:00\"/>" }) {
			try {
				restore(xml);
				fail(xml);
			} catch (IllegalArgumentException e) {
				refused += e.getMessage() + "|";
			}
			assertEquals(xml, before, backup(""));
		}
		assertEquals("Not a valid backup file|The backup file's version is too low|The backup file's version 2999-01-01 00:00:00 "
				+ "is later than the current server's 2026-08-01 00:00:00 |", refused);
	}
}
