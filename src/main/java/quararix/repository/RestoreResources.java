package quararix.repository;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;

import quararix.util.DbUtil;

/**
 * Restores the repository from a backup of BackupResources.
 */
public class RestoreResources {

	/**
	 * Parses the backup with RestoreXmlHandler on one repository connection, committed at the end.
	 */
	public void restore(InputStream is) throws Exception {
		Connection conn = DbUtil.getRepoConnection();
		try {
			conn.setAutoCommit(false);
			SAXParserFactory.newInstance().newSAXParser().parse(is, new RestoreXmlHandler(DAOModule.getInstance().getRepository()
					.getDatabaseType(), conn, new HashSet<String>(), new ArrayList<IModuleSpecialHelper>()));
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}
}
