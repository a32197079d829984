/*
 * Keeps one Hibernate Session per thread, backed by a single SessionFactory built from a shared
 * AnnotationConfiguration. buildSessionFactory must run before currentSession can return a
 * session; until then, and after destroy, currentSession returns null. currentSession opens the
 * thread's session and begins its transaction, and closeSession or rollbackSession later commits
 * or rolls it back, closes it and clears the thread slot. A session switched to a StickSession by
 * currentStickSession is skipped by closeSession and rollbackSession, and ends only through
 * closeStickSession or rollbackStickSession, which unwrap it first.
 */
package quararix.repository;

import java.util.Map;

import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TransactionException;
import org.hibernate.cfg.AnnotationConfiguration;

import quararix.QuararixException;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.util.DBType;

public class HibernateUtil {
	private static final Logger log = Logger.getLogger(HibernateUtil.class);
	/**
	 * Shared by addPOJOClass and buildSessionFactory; destroyAndClearCFG replaces it, so classes
	 * and properties added before that call are dropped.
	 */
	private static AnnotationConfiguration cfg = new AnnotationConfiguration();
	private HibernateUtil() {
	}// can't be instantiated
	
	/**
	 * Per-thread slot holding either the plain Session or a StickSession that wraps it.
	 */
	private static ThreadLocal<Session> sessionLocal = new ThreadLocal<Session>();

	/**
	 * Null until buildSessionFactory succeeds, and null again after destroy.
	 */
	private static SessionFactory sessionFactory;

	/**
	 * Returns the Session bound to the current thread, opening one and
	 * beginning its transaction when needed.
	 */
	public static Session currentSession() throws HibernateException {
		Session session = sessionLocal.get();
		// A closed session left in the slot is replaced by a new one instead of being reused.
		if (session == null || !session.isOpen()){
			// With no factory, null is stored in the slot and returned to the caller.
			session = (sessionFactory != null) ? sessionFactory.openSession() : null;
			sessionLocal.set(session);
		}
		if (session != null) {
			Transaction tran = null;
			try{
				tran = session.getTransaction();
			}catch(TransactionException ex){
				// A TransactionException caused by a ConfigurationException that wraps a
				// NameNotFoundException (a failed JNDI lookup) is swallowed, leaving tran null so
				// no transaction is begun; any other cause is rethrown.
				boolean nameNotFound = false;
				if (ex.getCause() instanceof ConfigurationException
						&& ex.getCause().getCause() instanceof NameNotFoundException) {
					nameNotFound = true;
				}
				//如果是JNDI的错误就忽略，其他则抛出
				if(!nameNotFound)
					throw ex;
			}
			// Only an inactive transaction is begun, so repeated calls on one thread share the
			// running transaction.
			if (tran != null && !tran.isActive()) {
				try {
					tran.begin();
				} catch (HibernateException e) {
					// A failure to begin is reported as CONNECTION_POOL_NOT_INITIAL.
					throw new QuararixException(DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
				}
			}
		}
		return session;
	}

	public static Session currentSessionWithTransaction()
			throws HibernateException {
		return currentSession();
	}
	
	/**
	 * 用于获得长连接
	 * 注意如果使用该Session，调用HibernateUtil.closeSession()不能关闭连接，
	 * 用户必须使用rollbackStickSession或closeStickSession。
	 */
	public static Session currentStickSession() throws HibernateException {
		Session session = currentSession();
		if (session instanceof StickSession)
			return session;
		// The wrapper takes the plain session's place in the slot while the caller gets the plain
		// session; a later call that finds the wrapper returns the wrapper itself.
		StickSession stick = new StickSession(session);
		sessionLocal.set(stick);
		return session;
	}

	public static void closeStickSession() {
		Session session = sessionLocal.get();
		if (session instanceof StickSession) {
			// Unwraps first, because closeSession(boolean) returns at once while a StickSession is
			// in the slot.
			sessionLocal.set(((StickSession)session).session);
		}
		closeSession();
	}

	public static void rollbackStickSession() {
		Session session = sessionLocal.get();
		if (session instanceof StickSession) {
			// Same unwrapping as closeStickSession, but the transaction is rolled back rather than
			// committed.
			sessionLocal.set(((StickSession)session).session);
		}
		rollbackSession();
	}
	
	public static void destroy() throws HibernateException {
		if (sessionFactory != null) {
			sessionFactory.close();
			// Clearing the field lets a later buildSessionFactory build a new factory and makes
			// currentSession return null until then.
			sessionFactory = null;
		}
	}

	public static void destroyAndClearCFG() throws HibernateException {
		destroy();
		cfg = new AnnotationConfiguration();
	}

	public static void closeSession() throws HibernateException {
		closeSession(true);
	}
	
	public static void rollbackSession() {
		closeSession(false);
	}

	/**
	 * commit true commits the active transaction, false rolls it back; both paths then close the
	 * session.
	 */
	protected static void closeSession(boolean commit) throws HibernateException {
		Session session = sessionLocal.get();
		// A stick session is left open and in the slot.
		if (session instanceof StickSession)
			return;
		if (session != null && session.isOpen()) {
			try{
				Transaction tran = null;
				try{
					tran = session.getTransaction();
				}catch(TransactionException ex){
					boolean nameNotFound = false;
					if (ex.getCause() instanceof ConfigurationException
							&& ex.getCause().getCause() instanceof NameNotFoundException) {
						nameNotFound = true;
					}
					//如果是JNDI的错误就忽略，其他则抛出
					if(!nameNotFound)
						throw ex;
				}
				if (tran != null && tran.isActive()) {
					try {
						if (commit)
							tran.commit();
						else
							tran.rollback();
					} catch (HibernateException e) {
						throw new QuararixException(DAOErrorCode.HIBERNATE_EXCEPTION, e);
					} finally{
						// If commit or rollback failed with the transaction still active, it is
						// rolled back here before the exception leaves.
						if(tran.isActive())
							tran.rollback();
					}
				}
			}finally{
				// Cleared and closed even when commit or rollback throws, so the thread's next
				// currentSession opens a new session and the connection goes back to the pool.
				sessionLocal.set(null);
				if(session.isOpen())
					session.close();
			}
		}
	}

	public static AnnotationConfiguration getCfg() {
		return cfg;
	}
	
	public static SessionFactory getSessionFactory(){
		return sessionFactory;
	}

	/**
	 * Sets the cache, connection provider and dialect properties, then builds
	 * the SessionFactory if none exists yet.
	 */
	static void buildSessionFactory() {
		// These properties are set on every call, even when a factory already exists; they matter
		// only when cfg builds one.
		cfg.setProperty("hibernate.cache.provider_class", "quararix.repository.EhCacheProvider");
		if (null != DAOModule.getInstance().getCacheProviderConfigUrl())
			cfg.setProperty("hibernate.cache.provider_configuration_file_resource_path", DAOModule.getInstance().getCacheProviderConfigUrl().toString());
		cfg.setProperty("hibernate.connection.provider_class", RepositoryConnectionProvider.class.getName());
		cfg.setProperty("hibernate.cache.use_query_cache", "true");
		// Entries from the repository's hibernate settings are applied after the fixed ones, so a
		// same-named key overrides them, while the dialect set below overrides any
		// hibernate.dialect given there.
		if(DAOModule.getInstance().getRepository().getHibernate() != null){
			//如果xml中指定了hibernate的设置则用其设置
			Map<String, String> props = DAOModule.getInstance().getRepository().getHibernate();
			for(Map.Entry<String, String> entry : props.entrySet()){
				cfg.setProperty(entry.getKey(), entry.getValue());
			}
		}
		
		DBType type = DAOModule.getInstance().getRepository().getDatabaseType();
		// Several types share one dialect, e.g. GBASE8T and GBASE8S_V84 both get InformixDialect;
		// any type not listed throws REPOSITORY_UNSUPPORT_TYPE with the type name as detail.
		switch (type) {
		case DB2:
		case DB2_V9:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DB2Dialect");
			break;
		case DB2_400:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DB2400Dialect");
			break;
		case INFORMIX:
	        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.InformixDialect");
	        break;
		case MSSQL:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
			break;
		case MYSQL:
	        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLInnoDBDialect");
			break;
		case ORACLE:
		case ORACLE_OCI:
		case SHENTONG:
		cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.OracleDialect");
	        break;
		case SYBASE:
		cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SybaseDialect");
			break;
		case HSQL:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
			break;
		case KINGBASE:
		case KINGBASE_V8:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.KingbaseDialect");
			break;
		case DAMENG:
		case DAMENG_V6:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.DmDialect");
			break;
		case H2:
			cfg.setProperty("hibernate.dialect","org.hibernate.dialect.H2Dialect");
			break;
		case GBASE8T:
		case GBASE8S_V84:
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.InformixDialect");
			break;
		default:
			throw new QuararixException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE).setDetail(type.name());
		}
		// An existing factory is kept; call destroy first to rebuild with changed settings or
		// classes.
		if(sessionFactory == null){
			try{
				sessionFactory = cfg.buildSessionFactory();
			}
			catch (QuararixException e) {
				// A QuararixException passes through unchanged; any other failure is reported as
				// CONNECTION_POOL_NOT_INITIAL.
				throw e;
			}
			catch(Exception e){
				throw new QuararixException(DAOErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
			}
		}
	}
	
	/**
	 * Takes effect only for a factory built after this call.
	 */
	public static void addPOJOClass(Class clz){
		cfg.addAnnotatedClass(clz);
	}

}
