package quararix.repository;

/**
 * The EhCache provider of Hibernate's second level and query caches.
 */
public class EhCacheProvider extends org.hibernate.cache.EhCacheProvider {
	static {
		// no call from this server to the network
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
	}
}
