/*
 * Writes three exports of the repository database to a caller's stream in UTF-8: a backup XML of
 * the rows of every table, the create index statements of its tables, and the names of its
 * functions. Each method takes its own connection from DbUtil.getRepoConnection and closes it in
 * finally. The shared helpers read JDBC metadata for the connection's current catalog and schema.
 * The writers are flushed but not closed, so the stream stays open for the caller.
 */
package quararix.repository;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quararix.GbkJsp;
import quararix.util.DbUtil;
import quararix.util.ValueType;

/**
 * Writes the repository's backup (the XML RestoreXmlHandler reads) and its exports.
 */
public class BackupResources {

	/**
	 * Every table but the comma-separated denyTables; no whitespace between the elements.
	 */
	public void backup(OutputStream os, String denyTables) throws Exception {
		// The UTF-8 writer matches the encoding declared in the XML header it writes next.
		Writer w = new OutputStreamWriter(os, "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><backup version=\"2.0\" warVersion=\"" + escape(getWarVersion())
				+ "\" denyTables=\"" + escape(denyTables == null ? "" : denyTables) + "\">");
		// Names are lowercased so the deny list matches without regard to case: "T_Log, t_user"
		// gives {t_log, t_user}, and a table named T_LOG is then skipped.
		Set<String> deny = toLowerSet(denyTables);
		// If any table fails, the exception leaves before "</backup>" is written, so a failed
		// backup produces an unclosed document.
		Connection conn = DbUtil.getRepoConnection();
		try {
			for (String table : getTables(conn)) {
				if (deny.contains(table.toLowerCase())) {
					continue;
				}
				Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("select * from " + table);
				ResultSetMetaData rsmd = rs.getMetaData();
				// The type of each column sets both the columnsType header and the way its values
				// are read below.
				ValueType[] types = new ValueType[rsmd.getColumnCount()];
				StringBuilder names = new StringBuilder(), typeNames = new StringBuilder();
				for (int i = 0; i < types.length; i++) {
					types[i] = toValueType(rsmd.getColumnType(i + 1));
					names.append(i == 0 ? "" : ",").append(rsmd.getColumnName(i + 1));
					typeNames.append(i == 0 ? "" : ",").append(types[i].name());
				}
				// The element is named after the table. Its attributes list the columns and their
				// types in result order, plus the primary key columns, for example
				// columnsName="c_id,c_name" columnsType="STRING,STRING" primaryKeys="c_id".
				w.write("<" + table + " columnsName=\"" + escape(names.toString()) + "\" columnsType=\"" + typeNames
						+ "\" primaryKeys=\"" + escape(getPrimaryKeys(conn, table)) + "\">");
				while (rs.next()) {
					w.write("<row>");
					for (int i = 0; i < types.length; i++) {
						// DATETIME columns are read with getTimestamp, so their text follows
						// Timestamp.toString, such as "2020-01-02 03:04:05.0"; every other type is
						// read as a string.
						Object value = types[i] == ValueType.DATETIME ? rs.getTimestamp(i + 1) : rs.getString(i + 1);
						// A null value gets its own marker element, so it stays distinct from an
						// empty string, which is written as <col></col>.
						w.write(value == null ? "<col null=\"true\"/>" : "<col>" + escape(value.toString()) + "</col>");
					}
					w.write("</row>");
				}
				rs.close();
				stat.close();
				w.write("</" + table + ">");
			}
		} finally {
			conn.close();
		}
		w.write("</backup>");
		w.flush();
	}

	/**
	 * A create index statement a line for each index of the repository's tables but primary keys.
	 */
	public void exportManualIndex(OutputStream os) throws Exception {
		Writer w = new OutputStreamWriter(os, "UTF-8");
		Connection conn = DbUtil.getRepoConnection();
		try {
			for (String table : getTables(conn)) {
				// Each statement is followed by a semicolon and a newline, so the output can be
				// run as a script.
				for (String sql : getIndexSQL(conn, table)) {
					w.write(sql + ";\n");
				}
			}
		} finally {
			conn.close();
		}
		w.flush();
	}

	/**
	 * The name of each user-defined function of the repository database, one a line.
	 */
	public void exportDbFunctions(OutputStream os) throws Exception {
		Writer w = new OutputStreamWriter(os, "UTF-8");
		Connection conn = DbUtil.getRepoConnection();
		try {
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs;
			try {
				// Column 3 is FUNCTION_NAME in getFunctions and PROCEDURE_NAME in getProcedures,
				// so the same getString(3) below reads either result.
				rs = meta.getFunctions(conn.getCatalog(), conn.getSchema(), "%");
			} catch (SQLFeatureNotSupportedException e) {
				// H2 1.4 lists its functions (create alias) only as procedures
				rs = meta.getProcedures(conn.getCatalog(), conn.getSchema(), "%");
			}
			while (rs.next()) {
				w.write(rs.getString(3) + "\n");
			}
			rs.close();
		} finally {
			conn.close();
		}
		w.flush();
	}

	static List<String> getTables(Connection conn) throws SQLException {
		List<String> tables = new ArrayList<String>();
		// Only the TABLE type is asked for, so views and system tables are left out of the backup
		// and the index export.
		ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] { "TABLE" });
		while (rs.next()) {
			tables.add(rs.getString("TABLE_NAME"));
		}
		rs.close();
		return tables;
	}

	/**
	 * The primary key's columns in key order, comma-separated.
	 */
	static String getPrimaryKeys(Connection conn, String table) throws SQLException {
		// The TreeMap sorts by KEY_SEQ whatever order the rows come in: KEY_SEQ 2→b and 1→a gives
		// "a,b". A table without a primary key gives "".
		Map<Integer, String> keys = new TreeMap<Integer, String>();
		ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), conn.getSchema(), table);
		while (rs.next()) {
			keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
		}
		rs.close();
		StringBuilder b = new StringBuilder();
		for (String key : keys.values()) {
			b.append(b.length() == 0 ? "" : ",").append(key);
		}
		return b.toString();
	}

	/**
	 * The table's indexes as create index statements, but a unique one on the primary key's columns
	 * (H2 names the key's index apart from the key).
	 */
	static List<String> getIndexSQL(Connection conn, String table) throws SQLException {
		Set<String> pk = toLowerSet(getPrimaryKeys(conn, table));
		Map<String, StringBuilder> indexes = new LinkedHashMap<String, StringBuilder>();
		Set<String> unique = new HashSet<String>();
		// unique=false asks for every index, not just the unique ones.
		ResultSet rs = conn.getMetaData().getIndexInfo(conn.getCatalog(), conn.getSchema(), table, false, false);
		while (rs.next()) {
			String name = rs.getString("INDEX_NAME"), column = rs.getString("COLUMN_NAME");
			// Rows without an index or column name, such as table statistics rows, carry no index
			// column and are skipped.
			if (name == null || column == null) {
				continue;
			}
			// The rows of a multi-column index are joined in the order they arrive into a single
			// column list.
			if (indexes.containsKey(name)) {
				indexes.get(name).append(",").append(column);
			} else {
				indexes.put(name, new StringBuilder(column));
			}
			if (!rs.getBoolean("NON_UNIQUE")) {
				unique.add(name);
			}
		}
		rs.close();
		List<String> sqls = new ArrayList<String>();
		for (Map.Entry<String, StringBuilder> index : indexes.entrySet()) {
			String columns = index.getValue().toString();
			boolean isUnique = unique.contains(index.getKey());
			// Only a unique index whose column set equals the key's is left out; the comparison
			// ignores case and order. A unique index on C_ID with key c_id is skipped, while a
			// non-unique one on c_id is kept.
			if (!isUnique || !toLowerSet(columns).equals(pk)) {
				sqls.add("create " + (isUnique ? "unique " : "") + "index " + index.getKey() + " on " + table + " (" + columns + ")");
			}
		}
		return sqls;
	}

	/**
	 * A null input gives an empty set. Blank entries are dropped and duplicates collapse, so "a,
	 * ,B,a" gives {a, b}.
	 */
	static Set<String> toLowerSet(String names) {
		Set<String> set = new HashSet<String>();
		if (names != null) {
			for (String name : names.split(",")) {
				if (name.trim().length() > 0) {
					set.add(name.trim().toLowerCase());
				}
			}
		}
		return set;
	}

	/**
	 * Maps JDBC types onto four ValueTypes. Every type not listed, including decimal, boolean and
	 * binary, becomes STRING.
	 */
	private static ValueType toValueType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return ValueType.INTEGER;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return ValueType.DATETIME;
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return ValueType.LONG_STRING;
		default:
			return ValueType.STRING;
		}
	}

	/**
	 * Returns the trimmed first line of the resource, or "unknown" when the resource is absent.
	 */
	private static String getWarVersion() throws Exception {
		InputStream is = GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
		if (is == null) {
			return "unknown";
		}
		String version = new BufferedReader(new InputStreamReader(is, "UTF-8")).readLine();
		is.close();
		return version.trim();
	}

	/**
	 * Escapes text for XML; a carriage return too, so that the parser keeps it.
	 */
	private static String escape(String s) {
		// "&" is replaced first; otherwise the "&" inside "&lt;" would be escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
	}
}
