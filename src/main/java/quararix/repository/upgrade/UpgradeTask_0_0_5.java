/*
 * Upgrade step to version 0.0.6 that, on DB2 variants only, changes the c_long column of
 * t_systemconfig to CLOB(1000000000); other database types succeed without changes.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5  extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            if (type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400) {
                changeClobLength(conn, "t_systemconfig", "c_long");
            }
            // Non-DB2 databases also report success here.
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            // A failed ALTER is reported as false rather than thrown.
            return false;
        }
    }
    
    /**
     * Runs one ALTER per column on a single statement with names concatenated into the SQL, and
     * closes it even if an alteration fails, leaving earlier ones applied.
     */
    private void changeClobLength(Connection conn, String tableName, String ... columns) throws SQLException {
        Statement stat = conn.createStatement();
        
        try {
            for (String column : columns) {
                stat.executeUpdate("alter table " + tableName + " alter column " + column + " set data type CLOB(1000000000)");
            }
        } finally {
            stat.close();
        }
    }
    
    @Override
    public String getNewVersion() {
        return "0.0.6";
    }
}
