/*
 * Singleton DAO module that loads repository connection settings from the framework's XML, builds
 * the Hibernate session factory once all modules are up, and then serves persistence calls through
 * HibernateUtil's current session. The framework must inject itself through setFramework before
 * activate, and activate must run before postActivate, because both read the framework
 * configuration and postActivate uses the repository built by activate. postActivate upgrades the
 * schema, builds the session factory, checks the license and the cluster size (through a t_cluster
 * heartbeat table), logs the startup and warms up repository connections. The save, update and
 * delete methods tell the registered object-pool listeners about objects that implement
 * IObjectPoolNotifier. doCommit and doRollback run the DAO listeners before the session is closed.
 */
package quararix.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Order;
import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.connectionpool.IConnectionInfo;
import quararix.connectionpool.RepositoryConnectionProvider;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IModule;
import quararix.framework.IPostActivator;
import quararix.framework.IReActivator;
import quararix.util.CommonErrorCode;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * The DAO module.
 * 
 */
public class DAOModule implements IDAOModule, IPostActivator, IFrameworkAware, IReActivator {

	private static final Logger log = Logger.getLogger(DAOModule.class);
	/**
	 * Created eagerly when the class loads; getInstance returns this one instance, and the
	 * protected constructor lets only subclasses or same-package code create others.
	 */
	private static DAOModule daoModule = new DAOModule();
	
	/**
	 * 存放所有插件的pojo配置文件的classloader
	 */
	public static ClassLoader classLoader;
	
	/**
	 * Copy-on-write cache: readers use the map without locking, and loadClass publishes a new copy
	 * through this volatile reference, so a reader never sees a HashMap in the middle of a put.
	 */
	private static volatile Map<String, Class<?>> loadedClasses = new HashMap<String, Class<?>>(); 

	/**
	 * 备份的表格的信息
	 */
	private Set<BackupTable> backupTables = new HashSet<BackupTable>();

	/**
	 * Rebuilt by activate and reactivate from the dao element; null until activate has run.
	 */
	private Repository repository;

	/**
	 * Called in registration order by doCommit and doRollback.
	 */
	private List<IDAOListener> daoListeners = new ArrayList<IDAOListener>();

	private IFramework framework;
	
	/**
	 * Null means every module known to the framework; see getModulesToUpgrade.
	 */
	private List<IModule> modulesToUpgrade;
    
    protected DAOModule() {
    }
    
    /**
     * Each notification loop iterates over a copy, so a listener may register another listener
     * during a callback without a ConcurrentModificationException.
     */
    private List<IObjectPoolChangeListener> listeners = new ArrayList<IObjectPoolChangeListener>();

    /**
     * Get the singleton instance of DAOModule.
     * 
     * @return The singleton instance of DAOModule.
     */
    public static DAOModule getInstance() {
        return daoModule;
    }
    
    /**
     * 动态注册POJO类
     */
    public void addPOJOClass(Class clz) {
    	HibernateUtil.addPOJOClass(clz);
    }
    

    /***
     * Start the DAO module. 
     * 
     *
     */
    @SuppressWarnings("unchecked")
	public void activate() {
		// Collects the JVM arguments as quoted tokens followed by a space, e.g. -Xmx512m is logged
		// as "-Xmx512m" with a trailing space; with no runtime bean the debug line is empty.
		StringBuilder str = new StringBuilder();
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		if (runtimeMXBean != null) {
			str.append("InputArguments:");
			List<String> args = runtimeMXBean.getInputArguments();
			if (args == null) {
				str.append("null");
			} else {
				for (String arg : args) {
					str.append('"').append(arg).append("\" ");
				}
			}
		}
		log.debug(str.toString());
		
    	// The common element is optional; when it is absent CommonConfiguration keeps its current
    	// values.
    	Element commonElement = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "common");
    	if( commonElement != null )
    		XmlUtility.loadObject(commonElement, CommonConfiguration.getInstance());
    	
        //To get repository connection information. 
        repository = new Repository();
        Element daoElement = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "dao");
        XmlUtility.loadObject(daoElement, repository);

    	String info = repository.getConnectionInfo().toString();
        // The non-greedy group stops at the next ";[", so "[user]=sa;[password]=secret;[url]=x" is
        // logged as "[user]=sa;[password]=********;[url]=x"; only the first match is replaced.
        Matcher matcher = Pattern.compile("\\[password\\]=(.*?);\\[", Pattern.CASE_INSENSITIVE).matcher(info);
        StringBuffer sb = new StringBuffer();
    	if (matcher.find()) {
    		matcher.appendReplacement(sb, "[password]=********;[");
    	}
        // Copies the rest of the string, or all of it when nothing matched.
        matcher.appendTail(sb);
        log.debug("Repository Info: " + sb.toString());
    }

	/**
	 * Tears down the Hibernate session and factory under the HibernateUtil class lock, and only
	 * logs a failure; the repository settings are then reloaded, but the session factory is built
	 * again only when postActivate runs.
	 */
	public void reactivate() {
		try {
			synchronized (HibernateUtil.class) {
				HibernateUtil.closeSession();
				HibernateUtil.destroy();
			}
		} catch(Exception e) {
			log.warn(e.getMessage());
		}
    	Element el = framework.getFrameworkConfiguraion().getDocument().getDocumentElement();
    	Element daoElement = XmlUtility.getChildElementByTagName(el, "dao");
		repository = new Repository();
		XmlUtility.loadObject(daoElement, repository);

	}

	/**
	 * to do after all modules activated 
	 */
	public void postActivate() {
    	// The schema upgrade runs before the session factory is built, and the license and cluster
    	// checks run after it, so a failed check ends startup before the startup log entry and the
    	// connection warm-up.
    	int count = repository.getInitCount();
    	int opened = 0;
    	log.debug("init " + count + " repository connections...");
    	List<IModule> modules = null;
    	if(null == modulesToUpgrade){
    		modules = new ArrayList<IModule>(framework.getModules().values());
    	}else{
    		modules = modulesToUpgrade;
    	}
    	RepositoryUpgradeHelper.getInstance().upgradeRepository(modules);
    	// Swaps the thread's context class loader while the session factory is built, so classes
    	// are resolved through the plugin classLoader when one is set; the previous loader is put
    	// back afterwards.
    	ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
    	if (classLoader != null) {
    		Thread.currentThread().setContextClassLoader(classLoader);
    	}
		HibernateUtil.buildSessionFactory();
		Thread.currentThread().setContextClassLoader(prevLoader);
		// Anonymous subclass with an instance initializer: constructing it calls
		// assertLicenseValid(true) at once, and the object itself is thrown away.
		new AbstractReportDAO<OperationLog, String>(this) {{
    		assertLicenseValid(true);
    	}};
    	assertClusterValid();
    	OperationLogModule.getInstance().addOperationLog("", "", StringUtil.getLanguageValue("Serverstartup"), StringUtil.getLanguageValue("Serverstartup"), "");
        // Opens up to initCount repository connections and stops at the first failure. opened
        // counts only the successful ones, and only those are closed. For example, with count 5
        // and a failure on the third, opened is 2.
        Connection[] conns = new Connection[count];
        int i = 0;
        while(i < count) {
        	try {
        		// The array index i++ is evaluated before getRepoConnection runs, so i grows even
        		// when the call throws; that is why the close loop is bounded by opened, and why
        		// the log number is 1-based.
        		conns[i++] = DbUtil.getRepoConnection();
        		opened++;
        		log.debug("init NO." + i);
        	} catch(Exception e) {
        		log.error(e.getMessage(), e);
        		break;
        	}
        }
    	// The connections are opened only to warm up and are closed straight away; a failed close
    	// is logged and the loop goes on with the rest.
    	for(i = 0; i < opened; i++) {
    		try {
    			conns[i].close();
        	} catch(Exception e) {
        		log.error(e.getMessage(), e);
        	}
    	}
    	log.debug("init " + opened + " repository connections OK!");
    }
	
	private void assertClusterValid() {
		Connection conn = null;
		PreparedStatement selectPreStatement = null;
		ResultSet rs = null;
		Statement createTableStatement = null;
		try {
			// The configuration class is reached by reflection; getInstance is static, so it is
			// invoked with a null target, and getContext returns the servlet context that holds
			// the node id.
			Class<?> clz = Class.forName("quararix.framework.FrameworkConfiguration");
			Method getInstance = clz.getDeclaredMethod("getInstance");
			Object configuration = getInstance.invoke(null);
			Method getServletContext = clz.getDeclaredMethod("getContext");
			ServletContext context = (ServletContext) getServletContext.invoke(configuration);
			// The node id is kept in the servlet context, so later checks in the same web
			// application reuse it; it is a generated UUID, then "_", the host address, "_" and
			// the host name, or the bare UUID when the host lookup fails.
			String uuid = (String) context.getAttribute("CLUSTER_UUID");
			if (uuid == null) {
				uuid = UUIDGenerator.generate();
				try {
					InetAddress localHost = InetAddress.getLocalHost();
					String addr = localHost.getHostAddress();
					String name = localHost.getHostName();
					uuid = uuid + "_" + addr + "_" + name;
				} catch (UnknownHostException e) {}
				context.setAttribute("CLUSTER_UUID", uuid);
			}
			
			Repository repository = DAOModule.getInstance().getRepository();
			IConnectionInfo info = repository.getConnectionInfo();
			
			// A "JNDI:" prefix means that the rest of the URL is a JNDI name, e.g.
			// "JNDI:java:comp/env/jdbc/repo" looks up "java:comp/env/jdbc/repo"; otherwise the
			// driver class is loaded and DriverManager opens a separate connection outside
			// Hibernate.
			if (info.getUrl().startsWith("JNDI:")) {
				// 如果使用jndi数据源，则从JNDI中去得到连接
				InitialContext cxt = new InitialContext();
				DataSource dataSource = (DataSource)cxt.lookup(info.getUrl().substring("JNDI:".length()));
				conn = dataSource.getConnection();
			} else {
				Class.forName(info.getDriver());
				conn = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
			}
			
			int count = 0;
			try {
				// Counts the other nodes whose c_time lies within the last minute, leaving out
				// this node's id.
				String selectCountSql = "select count(*) from t_cluster where c_time > ? and c_id <> ? ";
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, -1);
				selectPreStatement = conn.prepareStatement(selectCountSql);
				selectPreStatement.setTimestamp(1, new Timestamp(calendar.getTime().getTime()));
				selectPreStatement.setString(2, uuid);
				rs = selectPreStatement.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}
			} catch (SQLException e) {
				// Any SQLException from the count is taken to mean that t_cluster is missing: the
				// table is created with c_id as its key and count stays 0; if the create fails as
				// well, the outer catch wraps the error as UNKOWN_ERROR.
				createTableStatement = conn.createStatement();
				String createTableSql = UpgradeHelper.getCreateSQL(info.getDriverType(), "t_cluster", new String[] {
						"c_id", "c_time" }, new ValueType[] { ValueType.STRING,
						ValueType.DATETIME }, new boolean[] { false, false },
						new String[] { "c_id" });
				createTableStatement.executeUpdate(createTableSql);
			}
			// Adds this node to the count, e.g. two other live nodes give 3.
			count ++;
			Method getLicenseMap = clz.getDeclaredMethod("getLicenseMap");
			Map<Integer, Integer> map = (Map<Integer, Integer>) getLicenseMap.invoke(configuration);
			// The allowed node count is read under a fixed key of the license map; a missing entry
			// means 1, and -1 returns at once without starting the update thread.
			Integer clusterCount = map.get(1715130655);
			if (clusterCount == null) {
				clusterCount = 1;
			}
			
			if (clusterCount == -1) {
				return;
			}
			
			// E.g. an allowance of 2 and a count of 3: the code waits 70 seconds, longer than the
			// one-minute window, then counts again, and fails with LICENSE_ERROR only if the limit
			// is still exceeded.
			if (count > clusterCount) {
				Thread.sleep(70000);
				try {
					String selectCountSql = "select count(*) from t_cluster where c_time > ? and c_id <> ? ";
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MINUTE, -1);
					selectPreStatement = conn.prepareStatement(selectCountSql);
					selectPreStatement.setTimestamp(1, new Timestamp(calendar.getTime().getTime()));
					selectPreStatement.setString(2, uuid);
					rs = selectPreStatement.executeQuery();
					if (rs.next()) {
						count = rs.getInt(1);
					}
				} catch (SQLException e) {
					createTableStatement = conn.createStatement();
					String createTableSql = UpgradeHelper.getCreateSQL(
							info.getDriverType(), "t_cluster", new String[] {
									"c_id", "c_time" }, new ValueType[] {
									ValueType.STRING, ValueType.DATETIME },
							new boolean[] { false, false }, new String[] { "c_id" });
					createTableStatement.executeUpdate(createTableSql);
				}
				count ++;
				if (count > clusterCount) {
					QuararixException e = new QuararixException(CommonErrorCode.LICENSE_ERROR).setDetail("cluster count exceed");
					e.setStackTrace(new StackTraceElement[0]);
					throw e;
				}
			}
			
			// An update thread left by an earlier check in the same context is interrupted and
			// replaced, so this code keeps only one of them per servlet context.
			UpdateClusterThread updateClusterThread = (UpdateClusterThread) context.getAttribute("UPDATE_CLUSTER_THREAD");
			if (updateClusterThread != null) {
				updateClusterThread.interrupt();
			}
			updateClusterThread = new UpdateClusterThread();
			context.setAttribute("UPDATE_CLUSTER_THREAD", updateClusterThread);
			updateClusterThread.start();
			
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		} finally {
			// Each close has its own try, so one failing close does not skip the others.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (selectPreStatement != null) {
					selectPreStatement.close();
				}
			} catch (Exception e) {
			}
			try {
				if (createTableStatement != null) {
					createTableStatement.close();
				}
			} catch (Exception e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public IFramework getFramework() {
		return framework;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	/**
	 * Save the object in the current session's transaction. 
	 * 
	 * @param object The persistence object.
	 * @return The generated identifier.
	 */
    public Serializable save(Object object) {
    	// Returns null instead of an id when no session is available.
    	Session session = HibernateUtil.currentSessionWithTransaction(); // will start a transaction
        return (session == null)? null : session.save(object);
    }

	/**
	 * Two threads that miss the cache at the same time both load the class and both publish a
	 * copy; the last write wins, and the class is the same either way.
	 */
	public Class loadClass(String className) throws ClassNotFoundException {
		Class clz = loadedClasses.get(className);
		if (clz != null) {
			return clz;
		}
		if (classLoader == null) {
			// With no plugin loader set, the class is resolved with Class.forName.
			clz = Class.forName(className);
		} else {
			clz = classLoader.loadClass(className);
		}
		synchronized (this) {
			Map<String, Class<?>> tmpLoadedClasses = new HashMap<String, Class<?>>(loadedClasses);
			tmpLoadedClasses.put(className, clz);
			loadedClasses = tmpLoadedClasses;
		}
		return clz;
	}

	/**
	 * Unlike load and findAllOrderByName, an unknown class is logged here and wrapped in a plain
	 * RuntimeException rather than a QuararixException.
	 */
	public List findAll(String className) {
		Class klass;
		try {
			klass=loadClass(className);
		} catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}

		return HibernateUtil.currentSession().createCriteria(klass).list();
	}

	public Object load(String className, Serializable id) {
		Class klass;
		try {
			klass=loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new QuararixException(DAOErrorCode.POJO_CLASS_ERROR,e);
		}
        // The class is resolved first, so an unknown class is reported before a missing id; an
        // empty-string id counts as missing. Session.get returns null when no row matches.
        if (id==null||"".equals(id))
        {
        	throw new QuararixException(DAOErrorCode.DAO_ID_IS_NULL);
        }
		return HibernateUtil.currentSession().get(klass,id);
	}
    
    /**
     * Delete DAO according to the class name and id. 
     * 
     * @param className DAO class name.
     * @param id DAO id.
     * @return void.
     * @see IDAOModule#deleteById(java.lang.String,java.io.Serializable)
     */
    public void deleteById(String className, Serializable id) {
        // Nothing happens when no row is found; otherwise the listeners are told before the delete
        // is scheduled in the transactional session.
        Object obj = load(className, id);
        if (obj != null)
        {
	        if (obj instanceof IObjectPoolNotifier)
	        {
	        	for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners))
	        	{
	        		listener.delete(obj);
	        	}
	        }
			HibernateUtil.currentSessionWithTransaction().delete(obj);
        }
    }

    /**
     * Delete object. 
     * 
     * @param obj The object to delete.
     * @return void.
     * @see IDAOModule#delete(java.lang.Object)
     */
    public void delete(Object obj) {
        if (obj instanceof IObjectPoolNotifier)
        {
        	for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners))
        	{
        		listener.delete(obj);
        	}
        }
		HibernateUtil.currentSessionWithTransaction().delete(obj);
    }
    
    /**
     * Sends an update callback for a resource without touching the session.
     */
    public void notifyPoolResourceChanged(IResource obj )
    {
    	for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners))
    	{
    		listener.update(obj);
    	}
    }

	public void addDAOListener(IDAOListener listener) {
		daoListeners.add(listener);
	}

	/**
	 * If a listener throws, closeSession(true) is not reached; closeSession(false) in doRollback
	 * is skipped the same way.
	 */
	public void doCommit() {
		for(IDAOListener listener : daoListeners) {
			listener.doCommit();
		}
		HibernateUtil.closeSession(true);
	}

	public void doRollback() {
		for(IDAOListener listener : daoListeners) {
			listener.doRollback();
		}
		HibernateUtil.closeSession(false);
	}
	
	/**
	 * Binds positional parameters from index 0 in argument order; uniqueResult gives null for no
	 * row and fails for more than one.
	 */
	public Object findByNamedQueryUnique(String queryName, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName).setCacheable(true);
		for(int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.uniqueResult();
	}

	/**
	 * 将Object更新至数据库中
	 */
	public void update(Object object) {
		// The session update comes before the listener callbacks, the reverse of the order used by
		// delete.
		HibernateUtil.currentSessionWithTransaction().update(object);
		if (object instanceof IObjectPoolNotifier)
        {
			for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners))
        	{
				listener.update(object);
        	}
        }
	}
	
    /**
     * Uses one transactional session for the whole collection and notifies the listeners for each
     * object right after its update.
     */
    public void updateAll(Collection objList)
    {
    	Session session = HibernateUtil.currentSessionWithTransaction();
    	for(Object obj:objList)
    	{
            session.update(obj);
	        if (obj instanceof IObjectPoolNotifier)
	        {
	        	for(IObjectPoolChangeListener listener : new ArrayList<IObjectPoolChangeListener>(listeners))
	        	{
	        		listener.update(obj);
	        	}
	        }
    	}
    }

	@SuppressWarnings("unchecked")
	public List findByNamedQuery(String queryName, Object... values) {
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName).setCacheable(true);
		for(int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}
	
	@SuppressWarnings("unchecked")
	public List findByNamedQueryLimit(String queryName, int max, Object... values) {
		// Returns at most max rows, e.g. 10 keeps only the first ten.
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName).setCacheable(true).setMaxResults(max);
		for(int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}
	
	public int executeNamedQuery(String queryName, Object... values) {
		// Not cached, and it uses currentSession rather than currentSessionWithTransaction, so no
		// transaction is started here; it returns the number of rows affected.
		Query query = HibernateUtil.currentSession().getNamedQuery(queryName);
		for(int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.executeUpdate();
	}
	
	public List findAllOrderByName(String className) {
		Class klass;
		try {
			klass=loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new QuararixException(DAOErrorCode.POJO_CLASS_ERROR,e);
		}

		// Sorts by alias, then by name, so the mapped class must have both properties.
		return HibernateUtil.currentSession().createCriteria(klass)
				.addOrder(Order.asc("alias"))
				.addOrder(Order.asc("name")).list();
	}

	/**
	 * The argument goes to Session.createQuery as query text; it is not looked up as a named
	 * query.
	 */
	public Query createQuery(String queryName) {
		return HibernateUtil.currentSession().createQuery(queryName);
	}

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public List<IModule> getModulesToUpgrade() {
		// Builds a fresh list of every framework module on each call while no explicit list is
		// set.
		if(null == modulesToUpgrade){
			return new ArrayList<IModule>(framework.getModules().values());
		}
		return modulesToUpgrade;
	}

	public void setModulesToUpgrade(List<IModule> modulesToUpgrade) {
		this.modulesToUpgrade = modulesToUpgrade;
	}
	
	public URL getCacheProviderConfigUrl() {
		if(null == getFramework())
			return null;
		// The config file name carries the quararix.serverName system property, e.g. "node1" gives
		// "ehcachenode1.xml", and unset gives "ehcache.xml". Without a framework this returns
		// null.
		return getFramework().getFrameworkConfiguraion().getConfigFileURL("ehcache" + System.getProperty("quararix.serverName", "") + ".xml");
	}

	public void flush() {
		HibernateUtil.currentSession().flush();
	}

	/**
	 * Only obtains the current session with its transaction, which starts one if needed.
	 */
	public void beginTransaction() {
		HibernateUtil.currentSessionWithTransaction();
	}

	public Serializable getIdentifier(Object obj) {
		return HibernateUtil.currentSession().getIdentifier(obj);
	}

	public void backupRepository(OutputStream os, String denyTables) throws Exception{
	    new BackupResources().backup(os, denyTables);
    }

	public void restoreRepository(InputStream is) throws Exception{
	    new RestoreResources().restore(is);
	    // After a restore, the operation log rebuilds its not-write set from the restored data.
	    OperationLogModule.getInstance().buildNotWriteSet();
    }
	
	public void deleteAll(List objList)
	{
	   // A null list is a no-op; each element goes through delete, so the pool listeners are told.
	   if (objList==null)
		   return;
	   for(Object obj:objList)
	   {
		   delete(obj);
	   }
	}

	/**
	 * Keeps only the t_systemconfig rows whose key is a version key of a module to upgrade; any
	 * error is ignored, so the map may be partial or empty.
	 */
	public Map<String, String> getDBVersion() {
		List<IModule> modules = getModulesToUpgrade();
		
		Set<String> validKeys = new HashSet<String>();
		for(IModule module : modules) {
			validKeys.add(RepositoryUpgradeHelper.getDBVersionKey(module));
		}
		
		Map<String,String> map = new HashMap<String, String>();
		try {
			Connection conn = new RepositoryConnectionProvider().getConnection();
			PreparedStatement prep = null;
			ResultSet rs = null;
			try {
				prep = conn.prepareStatement("select c_key, c_value from t_systemconfig");
				rs = prep.executeQuery();
				while (rs.next()) {
					String key = rs.getString(1);
					String value = rs.getString(2);
					if(validKeys.contains(key)){
						map.put(key,value);
					}
				}
			} catch(SQLException e) {
				// ignore
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				try {
					if (prep != null) {
						prep.close();
					}
				} catch (SQLException e) {
				}
			}
			conn.close();
		} catch(Exception e) {
			// ignore
		}
		return map;
	}

	public void exportManualIndex(OutputStream os) throws Exception {
		new BackupResources().exportManualIndex(os);
		
	}
	
	public void exportDbFunctions(OutputStream os) throws Exception {
		new BackupResources().exportDbFunctions(os);
		
	}

    /**
     * Returns null when no session is available.
     */
    public Connection getConnection() {
    	Session session = HibernateUtil.currentSession();
        return (session == null)? null : session.connection();
    }
	
	public void registerObjectPoolChangeListener(
			IObjectPoolChangeListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * The returned connection is discarded.
	 */
	public void doStart() {
		this.getConnection(); // opens the current session's connection
	}

	public void refresh(Object pojoObject) {
		HibernateUtil.currentSession().refresh(pojoObject);
	}

	public AnnotationConfiguration getHibernateAnnotationConfiguration() {
		return HibernateUtil.getCfg();
	}

	/**
	 * Returns the field itself, so callers change the module's own set.
	 */
	public Set<BackupTable> getBackupTables() {
		return this.backupTables;
	}
	
	/**
	 * Being a Set, it drops duplicates as BackupTable's equals defines them.
	 */
	public void addBackupTables(Collection<BackupTable> tables) {
		this.backupTables.addAll(tables);
	}
	
}
