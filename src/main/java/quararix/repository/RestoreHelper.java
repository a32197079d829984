package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Writes the tables of a backup into the repository for RestoreXmlHandler.
 */
public class RestoreHelper {
	private DBType type;
	private Connection conn;
	/** the tables restored, lower case */
	private Set<String> indexTables;
	/** the create index statements of the restored tables' indexes before the restore */
	private List<String> indexes = new ArrayList<String>();
	private ValueType[] types;
	private PreparedStatement insert;

	public RestoreHelper(DBType type, Connection conn, Set<String> indexTables, List<IModuleSpecialHelper> moduleHelpers) {
		this.type = type;
		this.conn = conn;
		this.indexTables = indexTables;
	}

	/**
	 * Drops the table if it exists, remembering its indexes, and creates it from the backup's columns.
	 */
	public void beginTable(String table, String columnsName, String columnsType, String primaryKeys) throws SAXException {
		try {
			for (String old : BackupResources.getTables(conn)) {
				if (old.equalsIgnoreCase(table)) {
					indexes.addAll(BackupResources.getIndexSQL(conn, old));
					execute("drop table " + old);
				}
			}
			indexTables.add(table.toLowerCase());
			String[] columns = columnsName.split(",");
			String[] typeNames = columnsType.split(",");
			String[] keys = StringUtil.isNullOrEmpty(primaryKeys) ? new String[0] : primaryKeys.split(",");
			Set<String> keySet = BackupResources.toLowerSet(primaryKeys);
			types = new ValueType[columns.length];
			boolean[] nullable = new boolean[columns.length];
			StringBuilder params = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				types[i] = ValueType.valueOf(typeNames[i]);
				nullable[i] = !keySet.contains(columns[i].toLowerCase());
				params.append(i == 0 ? "?" : ", ?");
			}
			execute(UpgradeHelper.getCreateSQL(type, table, columns, types, nullable, keys));
			insert = conn.prepareStatement("insert into " + table + "(" + columnsName + ") values(" + params + ")");
		} catch (SQLException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Inserts a row, its values turned back to the columns' types.
	 */
	public void insertRow(List<String> columns) throws SAXException {
		try {
			for (int i = 0; i < types.length; i++) {
				String value = columns.get(i);
				if (value == null) {
					insert.setNull(i + 1, types[i] == ValueType.INTEGER ? Types.INTEGER
							: types[i] == ValueType.DATETIME ? Types.TIMESTAMP : Types.VARCHAR);
				} else if (types[i] == ValueType.INTEGER) {
					insert.setLong(i + 1, Long.parseLong(value));
				} else if (types[i] == ValueType.DATETIME) {
					insert.setTimestamp(i + 1, Timestamp.valueOf(value));
				} else {
					insert.setString(i + 1, value);
				}
			}
			insert.executeUpdate();
		} catch (SQLException e) {
			throw new SAXException(e);
		}
	}

	public void endTable() throws SAXException {
		try {
			insert.close();
		} catch (SQLException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Drops the repository's tables that the backup did not hold, but the comma-separated denyTables.
	 */
	public void dropAllTable(String denyTables) throws SAXException {
		Set<String> deny = BackupResources.toLowerSet(denyTables);
		try {
			for (String table : BackupResources.getTables(conn)) {
				if (!indexTables.contains(table.toLowerCase()) && !deny.contains(table.toLowerCase())) {
					execute("drop table " + table);
				}
			}
		} catch (SQLException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Creates again the indexes the restored tables had before.
	 */
	public void createIndexNeed() throws SAXException {
		try {
			for (String sql : indexes) {
				execute(sql);
			}
		} catch (SQLException e) {
			throw new SAXException(e);
		}
	}

	public void endDocument() {
	}

	private void execute(String sql) throws SQLException {
		Statement stat = conn.createStatement();
		stat.executeUpdate(sql);
		stat.close();
	}
}
