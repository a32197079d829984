/*
 * Each round takes a fresh repository connection and closes it in a finally block, trying an
 * update first and inserting the row only when none matched. A database error is logged and the
 * next round still runs after the pause.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.framework.FrameworkConfiguration;
import quararix.util.DbUtil;

/**
 * Keeps this node alive in t_cluster: sets c_time to now for the context's CLUSTER_UUID every 30
 * seconds, until interrupted.
 */
public class UpdateClusterThread extends Thread {
	private static final Logger log = Logger.getLogger(UpdateClusterThread.class);
	private static final long INTERVAL = 30000;

	public UpdateClusterThread() {
		// Daemon, so a running heartbeat does not keep the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		// Read once; every round of the loop reports under this id.
		String uuid = (String) FrameworkConfiguration.getInstance().getContext().getAttribute("CLUSTER_UUID");
		while (!isInterrupted()) {
			try {
				update(uuid);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
			try {
				sleep(INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private void update(String uuid) throws SQLException {
		Connection conn = DbUtil.getRepoConnection();
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			PreparedStatement prep = conn.prepareStatement("update t_cluster set c_time = ? where c_id = ?");
			prep.setTimestamp(1, now);
			prep.setString(2, uuid);
			int count = prep.executeUpdate();
			prep.close();
			// Zero rows means there is no row for this id yet, so the first round inserts it.
			if (count == 0) {
				prep = conn.prepareStatement("insert into t_cluster(c_id, c_time) values(?, ?)");
				prep.setString(1, uuid);
				prep.setTimestamp(2, now);
				prep.executeUpdate();
				prep.close();
			}
		} finally {
			conn.close();
		}
	}
}
