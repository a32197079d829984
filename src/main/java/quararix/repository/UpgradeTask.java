package quararix.repository;

import java.sql.Connection;

import quararix.util.DBType;

/**
 * A step of a module's repository upgrade, from the version in its class name to getNewVersion().
 */
public abstract class UpgradeTask {
	/**
	 * @return false when the step failed
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();
}
