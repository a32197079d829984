/*
 * Brings each framework module's tables in the repository database up to the version its code
 * provides. upgradeRepository reorders the module list and opens two repository connections
 * directly, not from a pool. Except on HSQL, it takes a database lock on one of them so that only
 * one process upgrades at a time. Then, for each module, it reads the stored version from
 * t_systemconfig and calls doUpgrade. doUpgrade chains UpgradeTask classes from the module's
 * "<package>.upgrade" package, committing and recording each new version, until no next task class
 * exists. DriverManager connections are wrapped in proxies that refuse commit or close while
 * statements or result sets remain open.
 */
package quararix.repository;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class RepositoryUpgradeHelper {
    private final static Logger log = Logger.getLogger(RepositoryUpgradeHelper.class);
    
    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static RepositoryUpgradeHelper repositoryUpgradeHelper = new RepositoryUpgradeHelper();
    private RepositoryUpgradeHelper() {}
    
    public static RepositoryUpgradeHelper getInstance() {
        return repositoryUpgradeHelper;
    }
    
    /**
     * When the key DATABASE_VERSION is present in t_systemconfig, seeds the catalogtree,
     * repository and usermanager module keys with 0.0.1 where they are absent. doUpgrade then
     * starts those modules at UpgradeTask_0_0_1 instead of UpgradeTask_New. With no
     * DATABASE_VERSION row, or no table, nothing is written.
     */
    private void upgradeFromFreeQueryRepository(Connection conn) {
        //从Smartbi Freequery升级到高级版
        String freequeryDBVersion = getDBVersion(conn, "DATABASE_VERSION");
        if (freequeryDBVersion != null) {
            String catalogtreeDBVersion = getDBVersion(conn, "quararix.catalogtree");
            if (catalogtreeDBVersion == null) {
                setDBVersion(conn, "0.0.1", "quararix.catalogtree");
            }
            
            String repositoryDBVersion = getDBVersion(conn, "quararix.repository");
            if (repositoryDBVersion == null) {
                setDBVersion(conn, "0.0.1", "quararix.repository");
            }

            String usermanagerDBVersion = getDBVersion(conn, "quararix.usermanager");
            if (usermanagerDBVersion == null) {
                setDBVersion(conn, "0.0.1", "quararix.usermanager");
            }
        }
    }

    public void upgradeRepository(List<IModule> list) {
        // Without a valid license nothing is upgraded and the list keeps its original order.
        if (!FrameworkConfiguration.getInstance().isExistsValidLicense()) {
            return;
        }
        
        //调整升级顺序: BeforeStartupModule、DAOModule在前, CompositeModule放在最后升级
        IModule compositeModule = null; 
        IModule beforeStartupModule = null;
        // Reorders the caller's list in place. For example, [A, DAO, Composite, B] becomes [DAO,
        // A, B, Composite], and [A, DAO, BeforeStartup, B] becomes [BeforeStartup, DAO, A, B].
        // DAOModule is inserted even when the list did not contain it.
        for (Iterator it = list.iterator(); it.hasNext();) {
            IModule m = (IModule) it.next();
            if (m == DAOModule.getInstance()) {
                it.remove();
            } else if (m.getClass().getName().equals("quararix.beforestartup.BeforeStartupModule")) {
                beforeStartupModule = m;
                it.remove();
            } else if (m.getClass().getName().equals("quararix.composite.CompositeModule")) {
            	compositeModule = m;
            	it.remove();
            }
        }
        
        if (beforeStartupModule != null) {
            list.add(0, beforeStartupModule);
            list.add(1, DAOModule.getInstance());
        } else {
            list.add(0, DAOModule.getInstance());
        }
        if (compositeModule != null) {
        	list.add(compositeModule);
        }
        
        //不要使用连接池连接数据库
        Repository repository = DAOModule.getInstance().getRepository();
        // Saved here and restored in the finally block, so whatever the upgrade leaves in the
        // repository's validation query does not outlast it.
        String validationQuery = repository.getValidationQuery();

        // lockConn holds the uncommitted lock update for the whole run, while conn commits after
        // each upgrade step. Keeping them apart means those step commits never release the lock.
        Connection conn = null, lockConn = null;
        try {
            IConnectionInfo info = repository.getConnectionInfo();
            
            // JNDI connections come straight from the data source and are not wrapped, so the
            // open-resource checks of getRepoConnection apply only to the DriverManager path.
            if (info.getUrl().startsWith("JNDI:")) {
                InitialContext cxt = new InitialContext();
                DataSource ds = (DataSource) cxt.lookup(info.getUrl().substring("JNDI:".length()));
                
                lockConn = ds.getConnection();
                conn = ds.getConnection();
            } else {
                try {
                    // Loads the driver class so DriverManager can find it; a missing driver is
                    // reported as an upgrade failure.
                    Class.forName(info.getDriver());
                } catch (ClassNotFoundException ex) {
                    throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
                }
                
                //获取升级锁
                lockConn = getRepoConnection(info);
                
                conn = getRepoConnection(info);
            }

            DBType type = repository.getDatabaseType();

            //避免多个客户端同时升级, 试图获取升级锁
            //第二个以后的客户端要等到第一个升级完, 才能继续
            if (type != DBType.HSQL) {
                // With autocommit off, the no-op update below holds a row lock until lockConn is
                // committed at the end. A second process running the same update blocks until
                // then.
                lockConn.setAutoCommit(false);
                Statement lockStat = null;
                try {
                    lockStat = lockConn.createStatement();

                    //执行一个没有语义的UPDATE, 使该句执行时, 要等待前一客户端退出并commit
                    lockStat.executeUpdate("update t_upgradelock set c_id=c_id");
                    lockStat.close();
                } catch (SQLException e) {
                    // A null lockStat means createStatement itself failed, which is rethrown.
                    // Otherwise the failed update is taken to mean the lock table does not exist
                    // yet.
                    if (lockStat == null) {
                        throw e;
                    }

                    //表t_upgradelock可能不存在, 先创建
                    lockConn.setAutoCommit(true);
                    // The table and its single row are created under autocommit so that they are
                    // committed before the locking update is retried inside a transaction.
                    lockStat.executeUpdate(UpgradeHelper.getCreateSQL(type, "t_upgradelock", 
                            new String[]{"c_id"},
                            new ValueType[]{ValueType.INTEGER}, 
                            new boolean[]{false}, 
                            new String[]{"c_id"}));
                    lockStat.executeUpdate("insert into t_upgradelock values(1)");
                    
                    lockConn.setAutoCommit(false);
                    lockStat.executeUpdate("update t_upgradelock set c_id=c_id");
                    lockStat.close();
                }
            }
            // For these types setAutoCommit is not called, so conn keeps the mode the driver
            // opened it with.
            if (type != DBType.SYBASE && type != DBType.KINGBASE && type != DBType.KINGBASE_V8 && type != DBType.SHENTONG) {
                conn.setAutoCommit(false);
            }
            
            //从Smartbi Freequery升级到高级版
            upgradeFromFreeQueryRepository(conn);
            
            for (Iterator it = list.iterator(); it.hasNext();) {
                IModule module = (IModule)it.next();
                //查看数据库中当前的版本
                String packageName = getDBVersionKey(module);
                // A null version (no row, or the query failed) makes doUpgrade start from
                // UpgradeTask_New.
                String version = getDBVersion(conn, packageName);

                // If no task class exists for a stored version, the code's chain must end exactly
                // at that version. The catch walks the chain from UpgradeTask_New: say New reports
                // 0.0.1, UpgradeTask_0_0_1 reports 0.0.2 and UpgradeTask_0_0_2 does not exist, so
                // tmpVersion ends as 0.0.2. A stored 0.0.2 then passes, while a stored 0.0.3 fails
                // with the mismatch error.
                if (version != null) {
                    try {
                        module.getClass().getClassLoader().loadClass(packageName + ".upgrade.UpgradeTask_" + version.replace('.', '_'));
                    } catch (ClassNotFoundException ex) {
                        String tmpVersion = null;
                        UpgradeTask task;
                        try {
                            task = (UpgradeTask) module.getClass().getClassLoader().loadClass(packageName + ".upgrade.UpgradeTask_New").newInstance();
                            tmpVersion = task.getNewVersion();
                            
                            // Leaves only through an exception, normally ClassNotFoundException at
                            // the end of the chain, with tmpVersion holding the last version
                            // reported.
                            for (;;) {
                                task = (UpgradeTask) module.getClass().getClassLoader().loadClass(packageName + ".upgrade.UpgradeTask_" + tmpVersion.replace('.', '_')).newInstance();
                                tmpVersion = task.getNewVersion();
                            }
                        } catch (ClassNotFoundException ex1) {
                        } catch (InstantiationException ex2) {
                        } catch (IllegalAccessException ex3) {
                        }
                        // Also fails when UpgradeTask_New itself is missing, since tmpVersion then
                        // stays null while version is not.
                        if (!StringUtil.equals(version, tmpVersion)) {
                            throw new QuararixException(DAOErrorCode.UPGRADE_FAIL).setDetail(StringUtil.getLanguageValue("Knowledgebaseversiondoesnotmatch") + ",'" + packageName + "' " + StringUtil.getLanguageValue("Codeversion") + ":" + tmpVersion + "," + StringUtil.getLanguageValue("Knowledgebaseversion") + ":" + version);
                        }
                    }
                }

                // Runs for every module, including ones already current; for those the first task
                // lookup finds no class and doUpgrade returns.
                doUpgrade(conn, version, type, packageName, module);
            }

            // conn is committed and closed before lockConn's commit releases the lock, so a
            // waiting process only proceeds once the finished upgrade is committed.
            if (type != DBType.SYBASE && type != DBType.KINGBASE && type != DBType.SHENTONG) {
                conn.commit();
            }
            conn.close();
            // Nulling each connection after closing it tells the finally block it needs no
            // cleanup.
            conn = null;

            //释放升级锁
            lockConn.commit();
            lockConn.close();
            lockConn = null;
        } catch (SQLException ex) {
            throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
        } catch (NamingException ex) {
            throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
        } finally {
            repository.setValidationQuery(validationQuery);

            // On any failure, uncommitted work on either connection is rolled back before closing.
            // Cleanup errors are ignored so the original exception propagates.
            if (conn != null) {
                try {
                    if (!conn.getAutoCommit()) {
                        conn.rollback();
                    }
                } catch (SQLException ex) {
                }
                try {
                    conn.close();
                } catch (IllegalArgumentException ex) {
                    // Refused while a statement is still open: the real connection is closed
                    // all the same.
                    try {
                        conn.unwrap(Connection.class).close();
                    } catch (SQLException ex1) {
                    }
                } catch (SQLException ex) {
                }
            }
            if (lockConn != null) {
                try {
                    if (!lockConn.getAutoCommit()) {
                        lockConn.rollback();
                    }
                } catch (SQLException ex) {
                }
                try {
                    lockConn.close();
                } catch (IllegalArgumentException ex) {
                    // Refused while a statement is still open: the real connection is closed
                    // all the same.
                    try {
                        lockConn.unwrap(Connection.class).close();
                    } catch (SQLException ex1) {
                    }
                } catch (SQLException ex) {
                }
            }
        }
    }

    /**
     * Opens a direct DriverManager connection and wraps it in a proxy that counts the statements
     * and result sets it hands out. While any is open, commit and close are refused with
     * IllegalArgumentException, as is closing a connection whose real connection is already
     * closed. A failed connect becomes a QuararixException carrying the URL.
     */
    private Connection getRepoConnection(IConnectionInfo info) throws SQLException {
        Connection con = null;
        try {
            con = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
        } catch (SQLException ex) {
            throw new QuararixException(DAOErrorCode.CONNECT_TO_REPOSITORY_FAIL, ex).setDetail(info.getUrl());
        }
        final Connection conn = con;
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, new InvocationHandler() {
            // Open statements and open result sets across the whole connection; rsCount below
            // counts per statement.
            private int statCount = 0;
            private int allRsCount = 0;
            
            public Object invoke(Object proxy, final Method method, final Object[] args) throws SQLException, Throwable {
                // Refusing commit here is what lets doUpgrade detect an upgrade step that left a
                // statement or result set open.
                if (method.getName().equals("commit")) {
                    if (allRsCount != 0 || statCount != 0) {
                        throw new IllegalArgumentException(StringUtil.getLanguageValue("Partoftheresourceisnotclosed") + ": Statement - " + statCount + "\tResultSet - " + allRsCount);
                    } else {
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException ex) {
                            // Rethrowing the driver's own exception rather than the reflection
                            // wrapper keeps callers' SQLException handling working; every forward
                            // below does the same.
                            throw ex.getCause();
                        }
                    }
                } else if (method.getName().equals("close")) {
                    if (conn.isClosed()) {
                        throw new IllegalArgumentException(StringUtil.getLanguageValue("Connectionwasclosedtwotimes"));
                    }
                    
                    if (allRsCount != 0 || statCount != 0) {
                        throw new IllegalArgumentException(StringUtil.getLanguageValue("Partoftheresourceisnotclosed") + ": Statement - " + statCount + "\tResultSet - " + allRsCount);
                    } else {
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException ex) {
                            throw ex.getCause();
                        }
                    }
                } else {
                    // Only createStatement and prepareStatement results are wrapped; every other
                    // call, prepareCall included, passes straight through uncounted.
                    if (method.getName().equals("createStatement")) {
                        Statement tmpStat = null;
                        try {
                            tmpStat = (Statement) method.invoke(conn, args);
                        } catch (InvocationTargetException ex) {
                            throw ex.getCause();
                        }
                        final Statement stat = tmpStat;
                        ++statCount;
                        
                        //拦截connection.createStatement()方法
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Statement.class}, new InvocationHandler() {
                            private boolean closed;
                            private int rsCount;
                            
                            public Object invoke(Object proxy1, Method method1, Object[] args1) throws SQLException,
                                    Throwable {
                                // Any call, close included, on a statement already closed through
                                // this proxy is refused.
                                if (closed) {
                                    throw new IllegalArgumentException(StringUtil.getLanguageValue("Statementisclosedtwotimes"));
                                }
                                
                                if (method1.getName().equals("close")) {
                                    // statCount drops as soon as close is attempted, even when the
                                    // close is then refused because a result set is still open.
                                    // The real statement is closed only after closed is set.
                                    --statCount;
                                    if (rsCount != 0) {
                                        throw new IllegalArgumentException(StringUtil.getLanguageValue("Didnotclosetheresultset"));
                                    } else {
                                        closed = true;
                                    }
                                }
                                
                                final Object obj;
                                try {
                                    obj = method1.invoke(stat, args1);
                                } catch (InvocationTargetException ex2) {
                                    throw ex2.getCause();
                                }
                                
                                // Only returned ResultSet objects are wrapped and counted, e.g.
                                // from executeQuery or getResultSet; update counts and other
                                // values pass through.
                                if (obj instanceof ResultSet) {
                                    ++allRsCount;
                                    ++rsCount;
                                    
                                    //拦截statement返回的ResultSet
                                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ResultSet.class}, new InvocationHandler() {
                                        private boolean closed;
                                        
                                        public Object invoke(Object proxy2, Method method2, Object[] args2) throws SQLException,
                                        Throwable {
                                            if (closed) {
                                                throw new IllegalArgumentException(StringUtil.getLanguageValue("Theresultsetisclosedtwotimes"));
                                            }
                                            
                                            // Closing decrements both this statement's and the
                                            // connection's result-set counts, and any later call
                                            // on this result set is refused.
                                            if (method2.getName().equals("close")) {
                                                --allRsCount;
                                                --rsCount;
                                                closed = true;
                                            }
                                
                                            try {
                                                return method2.invoke(obj, args2);
                                            } catch (InvocationTargetException ex3) {
                                                throw ex3.getCause();
                                            }
                                        }
                                    });
                                } else {
                                    return obj;
                                }
                            }
                        
                        });
                    } else if (method.getName().equals("prepareStatement")) {
                        PreparedStatement tmpPrep = null;
                        try {
                            tmpPrep = (PreparedStatement) method.invoke(conn, args);
                        } catch (InvocationTargetException ex) {
                            throw ex.getCause();
                        }
                        final PreparedStatement prep = tmpPrep;
                        ++statCount;
                        
                        //拦截connection.prepareStatement()方法
                        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PreparedStatement.class}, new InvocationHandler() {
                            private boolean closed;
                            private int rsCount;
                            
                            public Object invoke(Object proxy1, Method method1, Object[] args1) throws SQLException,
                                    Throwable {
                                if (closed) {
                                    throw new IllegalArgumentException(StringUtil.getLanguageValue("Statementisclosedtwotimes"));
                                }
                                
                                if (method1.getName().equals("close")) {
                                    --statCount;
                                    if (rsCount != 0) {
                                        throw new IllegalArgumentException(StringUtil.getLanguageValue("Didnotclosetheresultset"));
                                    } else {
                                        closed = true;
                                    }
                                }
                                
                                final Object obj;
                                try {
                                    obj = method1.invoke(prep, args1);
                                } catch (InvocationTargetException ex2) {
                                    throw ex2.getCause();
                                }
                                
                                if (obj instanceof ResultSet) {
                                    ++allRsCount;
                                    ++rsCount;
                                    
                                    //拦截statement返回的ResultSet
                                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ResultSet.class}, new InvocationHandler() {
                                        private boolean closed;
                                        
                                        public Object invoke(Object proxy2, Method method2, Object[] args2) throws SQLException,
                                        Throwable {
                                            if (closed) {
                                                throw new IllegalArgumentException(StringUtil.getLanguageValue("Theresultsetisclosedtwotimes"));
                                            }
                                            
                                            if (method2.getName().equals("close")) {
                                                --allRsCount;
                                                --rsCount;
                                                closed = true;
                                            }
                                
                                            try {
                                                return method2.invoke(obj, args2);
                                            } catch (InvocationTargetException ex3) {
                                                throw ex3.getCause();
                                            }
                                        }
                                    });
                                } else {
                                    return obj;
                                }
                            }
                        
                        });
                    } else {
                        // Calls such as setAutoCommit, rollback, getAutoCommit and unwrap go
                        // straight to the real connection.
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException ex) {
                            throw ex.getCause();
                        }
                    }
                }
            }
        
        });
    }

    /**
     * Applies one module's upgrade chain starting at version. A null version loads
     * UpgradeTask_New; otherwise dots become underscores, so 0.0.2 loads UpgradeTask_0_0_2. After
     * each successful task, its new version is written to t_systemconfig, committed together with
     * the task's changes, and used for the next lookup. The loop ends normally when the next class
     * is missing.
     */
    private void doUpgrade(Connection conn, String version, DBType type, String packageName, IModule module) {
        try {
            for (;;) {
                UpgradeTask task = null;
                if (version == null) {
                    task = (UpgradeTask) module.getClass().getClassLoader().loadClass(packageName + ".upgrade.UpgradeTask_New").newInstance();
                } else {
                    task = (UpgradeTask) module.getClass().getClassLoader().loadClass(packageName + ".upgrade.UpgradeTask_" + version.replace('.', '_')).newInstance();
                }
                
                boolean ok = task.doUpgrade(conn, type);
                // A task reporting failure rolls back its step and stops this module without an
                // exception, so earlier steps stay committed and later modules still run.
                if (!ok) {
                    if (type != DBType.SYBASE) {
                        conn.rollback();
                    }
                    
                    log.fatal("Upgraded module '" + packageName + "' fail" + " from " + version + " to " + task.getNewVersion());
                    break;
                }
                
                String newVersion = task.getNewVersion();
                setDBVersion(conn, newVersion, packageName);
                // On a proxied connection, commit throws IllegalArgumentException if the task left
                // statements or result sets open. That is logged and rethrown, and the outer catch
                // turns it into an upgrade failure.
                try {
                    if (type != DBType.SYBASE) {
                        conn.commit();
                    }
                } catch (IllegalArgumentException ex) {
                    log.fatal("Upgraded module '" + packageName + "' fail" + " from " + version + " to " + task.getNewVersion());
                    throw ex;
                }
                
                log.info("Upgraded module '" + packageName + "' version" + " from " + version + " to " + task.getNewVersion());
                version = newVersion;
            }
        } catch (ClassNotFoundException ex) {
        } catch(Exception ex) {
            // Any other error, including instantiation failures and refused commits, aborts the
            // whole upgrade.
            log.error("Error", ex);
            throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
        }
    }

    /**
     * Returns the c_value stored under the key, or null when there is no row or the query fails,
     * e.g. while t_systemconfig does not exist yet.
     */
    private String getDBVersion(Connection conn, String module) {
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?");
            prep.setString(1, module);
            rs = prep.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (SQLException ex) {
            //不报错, 表示没升级
        } finally {
            closeDBObject(rs, prep);
        }
        return null;
    }

    /**
     * Updates first and inserts only if no row matched, so the key ends with a value whether or
     * not it existed. The first statement is closed before the second is prepared so that the
     * proxied connection's open-statement count returns to zero.
     */
    private void setDBVersion(Connection conn, String version, String module) {
        PreparedStatement prep = null;
        try {
            prep = conn.prepareStatement("update t_systemconfig set c_value = ? where c_key = ?");
            prep.setString(1, version);
            prep.setString(2, module);

            int result = prep.executeUpdate();
            if (result == 0) {
                prep.close();
                prep = conn.prepareStatement("insert into t_systemconfig(c_key, c_value) values(?, ?)");
                prep.setString(1, module);
                prep.setString(2, version);
                prep.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new QuararixException(DAOErrorCode.UPGRADE_FAIL, ex);
        } finally {
            closeDBObject(null, prep);
        }
    }

    /**
     * Closes the result set before its statement, matching the proxy rule that a statement cannot
     * close while its result set is open; close failures are ignored.
     */
    protected void closeDBObject(ResultSet rs, Statement stat) {
        try {
            if (rs != null) rs.close();
        } catch (SQLException ex) {
            //ignore this exception, do nothing
        }

        try {
            if (stat != null) stat.close();
        } catch (SQLException ex) {
            //ignore this exception, do nothing
        }
    }

    /**
     * Key under which a module's version is stored, and the package searched for its tasks. A
     * module class in quararix.repository gives the key quararix.repository and tasks under
     * quararix.repository.upgrade.
     */
    public static String getDBVersionKey(Object module) {
        return module.getClass().getPackage().getName();
    }

}
