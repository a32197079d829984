/*
 * Builds a fresh repository schema: creates five tables through UpgradeHelper.getCreateSQL, each
 * keyed on c_key or c_id, then fills t_operationlogtype from the groups in OPERATION_LOG_TYPES.
 * Any SQLException stops the work at that point, is printed, and makes the task return false;
 * statements already run are not undone here.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Creates the repository's tables on a new repository.
 */
public class UpgradeTask_New extends UpgradeTask {
	/**
	 * Short name for the plain string column type, which most columns below use.
	 */
	private static final ValueType S = ValueType.STRING;

	/**
	 * 操作日志类型：每组第一个是根类型，其后是它的子类型
	 */
	private static final String[][] OPERATION_LOG_TYPES = {
		{ "SIMPLE_REPORT", "SIMPLE_REPORT_SEARCH" },
		{ "DASHBOARD", "BROWASHBOARD" },
		{ "MAP", "BROWMAP" },
		{ "OLAP_REPORT", "OLAP_REPORT_OPEN", "OLAP_REPORT_DISCOVER" },
		{ "URL", "URL_OPEN" },
		{ "USER", "ADDUSER", "UPDATEUSER", "DELETEUSER", "CHANGEPASSWORD" },
		{ "GROUP", "ADDGROUP", "UPDATEGROUP", "DELETEGROUP" },
		{ "ROLE", "ADDROLE", "UPDATEROLE", "DELETEROLE", "SETROLERIGHT", "ASSIGNROLESTOUSER" },
		{ "DATASOURCES", "DATASOURCES_SCHEMA_SYNCHRONIZATION", "DATAOURCES_MANAGER", "OLAP_DATASOURCE",
			"OLAP_CUBE_SYNCHRONIZATION", "DATASOURCES_TABLE_SYNCHRONIZATION" },
		{ "RESOURCENODE", "SETRESOURCERIGHT" },
		{ "IMPORTANDEXPORT", "IMPORT", "EXPORT" },
		{ "FILE_RESOURCE", "FILE_RESOURCE_DOWNLOAD", "FILE_RESOURCE_OPEN" },
		{ "EXECUTE_SQL" }
	};

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		PreparedStatement prep = null;
		try {
			stat = conn.createStatement();
			// c_key is the key and not null; c_value and c_long may be null.
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_systemconfig", new String[] { "c_key", "c_value", "c_long" },
					new ValueType[] { S, S, ValueType.LONG_STRING }, new boolean[] { false, true, true }, new String[] { "c_key" }));
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_test", new String[] { "c_id" },
					new ValueType[] { ValueType.INTEGER }, new boolean[] { false }, new String[] { "c_id" }));
			// c_time is the only datetime column, which getCreateSQL maps to each database's own
			// type.
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_operationlog", new String[] { "c_id", "c_username", "c_useralias",
					"c_type", "c_detail", "c_sessionid", "c_time", "c_sourcetype", "c_hasmore" },
					new ValueType[] { S, S, S, S, ValueType.LONG_STRING, S, ValueType.DATETIME, S, ValueType.INTEGER },
					new boolean[] { false, true, true, true, true, true, true, true, true }, new String[] { "c_id" }));
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_operationlogdetail", new String[] { "c_id", "c_logid", "c_type",
					"c_name", "c_value", "c_order" }, new ValueType[] { S, S, S, S, ValueType.LONG_STRING, ValueType.INTEGER },
					new boolean[] { false, true, true, true, true, true }, new String[] { "c_id" }));
			stat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_operationlogtype", new String[] { "c_id", "c_pid", "c_name",
					"c_alias", "c_desc", "c_writelog" }, new ValueType[] { S, S, S, S, S, ValueType.INTEGER },
					new boolean[] { false, true, true, true, true, true }, new String[] { "c_id" }));

			// c_writelog is fixed at 1 in the statement, so only five values are bound per row.
			prep = conn.prepareStatement(
					"insert into t_operationlogtype(c_id, c_pid, c_name, c_alias, c_desc, c_writelog) values(?, ?, ?, ?, ?, 1)");
			// Row ids come straight from the names, so a name repeated anywhere in the groups
			// would collide on the c_id primary key.
			for (String[] group : OPERATION_LOG_TYPES) {
				for (int i = 0; i < group.length; i++) {
					prep.setString(1, group[i]);
					// The first name of a group has a null parent; e.g. the group {URL, URL_OPEN}
					// yields URL with c_pid null and URL_OPEN with c_pid URL.
					prep.setString(2, i == 0 ? null : group[0]);
					// Name, alias and description all take the type's id.
					prep.setString(3, group[i]);
					prep.setString(4, group[i]);
					prep.setString(5, group[i]);
					prep.executeUpdate();
				}
			}
			// Reached only after every table and row succeeded.
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// Close errors are ignored, as the result is already decided.
			try {
				if (stat != null) {
					stat.close();
				}
				if (prep != null) {
					prep.close();
				}
			} catch (SQLException ex) {
			}
		}
	}

	@Override
	public String getNewVersion() {
		// The schema version a new repository is at after this task.
		return "0.0.5";
	}
}
