package quararix.repository;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;

import org.hibernate.Cache;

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
			// The restore went around Hibernate: drop the queries and objects it caches.
			Cache cache = HibernateUtil.getSessionFactory().getCache();
			cache.evictDefaultQueryRegion();
			cache.evictQueryRegions();
			cache.evictEntityRegions();
			cache.evictCollectionRegions();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}
}
