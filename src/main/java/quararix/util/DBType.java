/*
 * Repository database kinds, each with a mutable extra-property string.
 */
package quararix.util;

/**
 * The repository database types.
 */
public enum DBType {
	DB2, DB2_V9, DB2_400, INFORMIX, MSSQL, MYSQL, ORACLE, ORACLE_OCI, SHENTONG, SYBASE, HSQL,
	KINGBASE, KINGBASE_V8, DAMENG, DAMENG_V6, H2, GBASE8T, GBASE8S_V84;

	/**
	 * 附加属性，如 "mysqlCluster=true&amp;mysql8=true"
	 */
	private String prop = "";

	public String getProp() {
		return prop;
	}

	/**
	 * Constants are shared, so this changes the value for every user.
	 */
	public void setProp(String prop) {
		this.prop = prop;
	}
}
