package quararix.repository;

import java.util.Date;

/**
 * The DAO of the operation log's details.
 */
public class OperationLogDetailDAO extends AbstractDAO<OperationLogDetail, String> {
	private static OperationLogDetailDAO operationLogDetailDAO = new OperationLogDetailDAO();

	OperationLogDetailDAO() {
		super(DAOModule.getInstance());
	}

	public static OperationLogDetailDAO getInstance() {
		return operationLogDetailDAO;
	}

	/**
	 * Deletes the details of the logs of the period.
	 *
	 * @return the number of details deleted
	 */
	public int delete(Date start, Date end) {
		return daoModule.executeNamedQuery("OperationLogDetail.delete", start, end);
	}
}
