package quararix.repository;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import quararix.util.DBType;

public class RestoreHelper {
	public RestoreHelper(DBType type, Connection conn, Set<String> indexTables, List<IModuleSpecialHelper> moduleHelpers) {
	}

	public void beginTable(String table, String columnsName, String columnsType, String primaryKeys) {
	}

	public void insertRow(List<String> columns) {
	}

	public void endTable() {
	}

	public void dropAllTable(String denyTables) {
	}

	public void createIndexNeed() {
	}

	public void endDocument() {
	}
}
