package quararix.repository;

/**
 * Told of each commit and rollback of the DAO module.
 */
public interface IDAOListener {
	void doCommit();

	void doRollback();
}
