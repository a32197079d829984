package quararix.repository;

import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeHelper {

	/**
	 * A create table statement in the column types of the database.
	 *
	 * @param nullable false makes the column not null
	 * @param primaryKeys the primary key's columns, none for a table without one
	 */
	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types, boolean[] nullable, String[] primaryKeys) {
		StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			sql.append(columns[i]).append(' ').append(getColumnType(type, types[i]));
			if (!nullable[i]) {
				sql.append(" not null");
			} else if (type == DBType.SYBASE) {
				// Sybase makes a column not null unless told otherwise
				sql.append(" null");
			}
			sql.append(i < columns.length - 1 || primaryKeys.length > 0 ? ", " : "");
		}
		for (int i = 0; i < primaryKeys.length; i++) {
			sql.append(i == 0 ? "primary key (" : ", ").append(primaryKeys[i]);
		}
		return sql.append(primaryKeys.length > 0 ? "))" : ")").toString();
	}

	private static String getColumnType(DBType type, ValueType valueType) {
		switch (valueType) {
		case INTEGER:
			return "integer";
		case DATETIME:
			switch (type) {
			case MYSQL:
			case MSSQL:
			case SYBASE:
				return "datetime";
			case INFORMIX:
			case GBASE8T:
			case GBASE8S_V84:
				return "datetime year to fraction(3)";
			default:
				return "timestamp";
			}
		case LONG_STRING:
			switch (type) {
			case MYSQL:
				return "longtext";
			case MSSQL:
			case SYBASE:
			case INFORMIX:
			case GBASE8T:
			case GBASE8S_V84:
				return "text";
			case HSQL:
				return "longvarchar";
			default:
				return "clob";
			}
		default:
			switch (type) {
			case ORACLE:
			case ORACLE_OCI:
			case SHENTONG:
				return "varchar2(255)";
			default:
				return "varchar(255)";
			}
		}
	}
}
