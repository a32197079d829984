/*
 * Runs OperationLog's named queries through the shared DAO module, as a singleton built when the
 * class loads. Queries by type come in a capped form and an uncapped form, and delete removes a
 * whole period in one statement.
 */
package quararix.repository;

import java.util.Date;
import java.util.List;

/**
 * The DAO of the operation log.
 */
public class OperationLogDAO extends AbstractDAO<OperationLog, String> {
	/**
	 * 按类型查询时最多返回的日志条数
	 */
	private static final int MAX_LOG_COUNT_BY_TYPE = 1000;
	/**
	 * Built at class load, which calls DAOModule.getInstance(); the package-private constructor
	 * stops other packages from making their own instance.
	 */
	private static OperationLogDAO operationLogDAO = new OperationLogDAO();

	OperationLogDAO() {
		super(DAOModule.getInstance());
	}

	public static OperationLogDAO getInstance() {
		return operationLogDAO;
	}

	@SuppressWarnings("unchecked")
	public List<OperationLog> getByType(String type, Date start, Date end) {
		// The query sorts newest first, so if the cap trims the end of the list, the 1000 newest
		// logs of the period are the ones kept.
		return daoModule.findByNamedQueryLimit("OperationLog.getByType", MAX_LOG_COUNT_BY_TYPE, type, start, end);
	}

	public List<OperationLog> getByTypeNoLimit(String type, Date start, Date end) {
		return findByNamedQuery("OperationLog.getByType", type, start, end);
	}

	public List<OperationLog> getBySessionId(String sessionId) {
		return findByNamedQuery("OperationLog.getBySessionId", sessionId);
	}

	public List<OperationLog> getByPeriod(Date start, Date end) {
		return findByNamedQuery("OperationLog.getByPeriod", start, end);
	}

	public List<OperationLog> getAllByType(String type) {
		return findByNamedQuery("OperationLog.getAllByType", type);
	}

	/**
	 * @return the number of logs of the period deleted
	 */
	public int delete(Date start, Date end) {
		// A bulk HQL delete bypasses cascades, so the details of the period must be deleted first,
		// through OperationLogDetailDAO.delete with the same bounds.
		return daoModule.executeNamedQuery("OperationLog.delete", start, end);
	}
}
