/*
 * Holds the repository database settings (type, server, database name, encoding, credentials, pool
 * limits and validation query) and turns them into connection details. getRepositoryInfo takes
 * those settings from a given IRepository, or from DAOModule's repository when given null. It adds
 * flags from the framework XML configuration to the shared DBType and returns a seven-slot string
 * array. getConnectionInfo converts that array into a DefaultConnectionInfo and caches it.
 * Passwords may be stored encrypted and are decrypted on every read through getPass, and a server
 * name beginning with "JNDI:" makes both methods carry only the URL.
 */
package quararix.repository;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.connectionpool.DefaultConnectionInfo;
import quararix.connectionpool.IConnectionInfo;
import quararix.framework.FrameworkConfiguration;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.EncryptUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class Repository implements IRepository {
    /**
     * Starting value of initCount; getInitCount still caps it by maxCount.
     */
    private final int DEFAULT_INIT_REPOSITORY_CONNECTION_COUNT = 8;
    private DBType databaseType;
    private String serverName;
    private String databaseName;
    private String databaseEncoding;
    private String username;
    private String pass;
    /**
     * 0 means pass is kept as given; any other value makes getPass decrypt it on each read.
     */
    private int encryptType = 0;
    private int maxCount;
    private int initCount = DEFAULT_INIT_REPOSITORY_CONNECTION_COUNT; 
    private String validationQuery;
    private Map<String, String> hibernate;
    /**
     * Cached result of getConnectionInfo, built on first use and replaced whenever a non-null
     * repository is passed in.
     */
    private IConnectionInfo connectionInfo;
    
    /**
     * The method used of validation query
     */
    private int validationQueryMethod = 0;

    public int getValidationQueryMethod() {
    	return validationQueryMethod;
    }

    /**
     * Copied into slot 6 of getRepositoryInfo and from there into the connection info, where it is
     * parsed back to an int.
     */
    public void setValidationQueryMethod(int validationQueryMethod) {
        this.validationQueryMethod = validationQueryMethod;
    }
     /**
     * 数据库类型
     * @return 数据库类型
     */    
    public DBType getDatabaseType() {
        return databaseType;
    }
    /**
     * 设置数据库类型
     * @param databaseType 数据库类型
     */
    public void setDatabaseType(DBType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * 为了兼容，使用字符串表示数据库类型
     * @param type 数据库类型名称
     */
    public void setDatabaseType_1_4(String type) {
        setDatabaseType(DBType.valueOf(type));
    }

    /**
     * 数据库服务器名
     * @return 数据库服务器名
     */    
    public String getServerName() {
        return serverName;
    }
    /**
     * 设置数据库服务器名
     * @param serverName 数据库服务器名
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    /**
     * 数据库用户名
     * @return 数据库用户名
     */    
    public String getUsername() {
        return username;
    }
    /**
     * 设置数据库用户名
     * @param username 数据库用户名
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * When encryptType is non-zero the stored value is decrypted with EncryptUtil.decryptDES on
     * every call, so setPass must then be given the encrypted text. getRepositoryInfo reads the
     * password through here, so connections receive the decrypted value.
     */
    public String getPass() {
        if (encryptType == 0) {
            return pass;
        } else {
            return EncryptUtil.decryptDES(pass);
        }
    }

    /**
     * 设置数据库密码
     * @param password 数据库密码
     */
    public void setPass(String password) {
        this.pass = password;
    }
    /**
     * 密码是否加密，如果是加密密码，读取时进行解密
     * @return 0：不加密，其他：加密
     */
    public int getEncryptType() {
        return encryptType;
    }
    /**
     * 设置密码是否有加密
     * @param encryptType 0：不加密，其他：加密
     */    
    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }
    /**
     * 获得数据库最大连接数
     * @return 最大连接数
     */    
    public int getMaxCount() {
        return maxCount;
    }
    /**
     * 设置数据库最大连接数
     * @param maxCount 最大连接数
     */    
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
    /**
     * 数据库名
     * @return 数据库名
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * 设置数据库名
     * @param databaseName 数据库名
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * 数据库编码
     * @return 数据库编码
     */
    public String getDatabaseEncoding() {
        return databaseEncoding;
    }

    /**
     * 设置数据库编码
     * @param databaseEncoding 数据库编码
     */
    public void setDatabaseEncoding(String databaseEncoding) {
        this.databaseEncoding = databaseEncoding;
    }

    /**
     * 数据库连接保持有效的验证串
     * @return 返回验证串
     */
    public String getValidationQuery() {
        return validationQuery;
    }

    /**
     * 设置数据库连接的验证串
     * @param validationQuery 验证串
     */
    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    /**
     * Returns the cached info, building it from DAOModule's repository settings if nothing is
     * cached yet.
     */
    public IConnectionInfo getConnectionInfo() {
        return getConnectionInfo(null);
    }

    /**
     * 获得资源库连接信息
     * @param repo 重新设置资源库的信息，如果为空，读取默认的资源库
     * @return 连接信息
     */
    public IConnectionInfo getConnectionInfo(IRepository repo) {
        // Rebuilds when nothing is cached or when another repository is supplied. A supplied
        // repository's info replaces the cache, so later no-argument calls return it too.
        if (connectionInfo == null || repo != null) {
            String[] repositoryInfo = getRepositoryInfo(repo);
            DefaultConnectionInfo info = new DefaultConnectionInfo();
            info.setAlias("Repository");
            info.setDriver(repositoryInfo[0]);
            info.setUrl(repositoryInfo[1]);
            info.setId("res");
            info.setDriverType(getDatabaseType());

            // For a JNDI URL the array holds only the URL (slot 0 is null), so user, password,
            // pool size, validation query and name are left unset here.
            if (!info.getUrl().startsWith("JNDI:")) {
                info.setUser(repositoryInfo[2]);
                info.setPassword(repositoryInfo[3]);
                if (StringUtil.isNullOrEmpty(repositoryInfo[4])) {
                    // Slot 4 is null when no query is configured or the configured one was blank,
                    // so this default takes over.
                    info.setValidationQuery("select count(*) from t_test");
                } else {
                    info.setValidationQuery(repositoryInfo[4]);
                }
                // For non-JNDI URLs, slots 5 and 6 are always built with Integer.toString or the
                // literal "100", so these parses receive numeric strings.
                info.setMaxConnection(Integer.parseInt(repositoryInfo[5]));
                info.setValidationQueryMethod(Integer.parseInt(repositoryInfo[6]));
                info.setName("Repository");
            }

            connectionInfo = info;
        }
        return connectionInfo;
    }
    /**
     * 读取资源库连接信息
     * @return 连接信息
     */
    public String[] getRepositoryInfo() {
        return getRepositoryInfo(null);
    }

    /**
     * 读取资源库连接信息
     * @param repo 以IRepository方式提供存储器信息，为空时读取默认的资源库
     * @return 连接信息
     */
    public String[] getRepositoryInfo(IRepository repo) {
        // Slots: 0 driver class, 1 URL, 2 user, 3 password, 4 validation query or null, 5 maximum
        // connections, 6 validation query method.
        String[] repositoryInfo = new String[7];
        IRepository conf = repo;
        if (conf == null) {
            // With no repository given, the settings come from DAOModule's repository, not
            // necessarily from this object.
            conf = DAOModule.getInstance().getRepository();
        }
        DBType repositoryType = conf.getDatabaseType();
        // Server and database names are trimmed without a null check, so both must be set before
        // this is called.
        String serverName = conf.getServerName().trim();
        String DBName = conf.getDatabaseName().trim();
        String DBEncoding = conf.getDatabaseEncoding();
        if (DBEncoding != null) {
            DBEncoding = DBEncoding.trim();
        }
        Element daoElement = null;
        Element mysqlClusterElement = null;
        Element mysql8Element = null;

        // Any failure while reading the framework configuration is swallowed, leaving the elements
        // null so no extra flags are added.
        try {
            FrameworkConfiguration config = FrameworkConfiguration.getInstance();
            if (config.isConfigDone()) {
                Document doc = config.getDocument();
                daoElement = XmlUtility.getChildElementByTagName(doc.getDocumentElement(), "dao");
                mysqlClusterElement = XmlUtility.getChildElementByTagName(daoElement, "mysql-cluster");
                mysql8Element = XmlUtility.getChildElementByTagName(daoElement, "mysql8");
            }
        } catch (Exception ex) {
        }
        // DBType is shared, so its prop is built anew on each read.
        repositoryType.setProp("");
        // Prop is built as query-style flags, and the element text must be exactly "true". With
        // both flags set it becomes "mysqlCluster=true&mysql8=true"; with only mysql8 it becomes
        // "&mysql8=true".
        if (mysqlClusterElement != null) {
        	String mysqlCluster = XmlUtility.getTextContent(mysqlClusterElement);
        	if ("true".equals(mysqlCluster)) {
        		repositoryType.setProp("mysqlCluster=true");
        	}
        }
        if (mysql8Element != null) {
        	String mysql8 = XmlUtility.getTextContent(mysql8Element);
        	if ("true".equals(mysql8)) {
        		repositoryType.setProp(repositoryType.getProp() + "&mysql8=true");
        	}
        }

        // Returns after the prop update, so the JNDI case still resets the shared DBType flags.
        if (serverName.startsWith("JNDI:")) {
            repositoryInfo[1] = serverName;
            return repositoryInfo;
        }

        // DbUtil.translateDriverInfo derives the driver class (slot 0) and URL (slot 1) from type,
        // server, database and encoding.
        String[] driverInfos = DbUtil.translateDriverInfo(repositoryType, serverName, DBName, DBEncoding);
        repositoryInfo[0] = driverInfos[0];
        repositoryInfo[1] = driverInfos[1];
        repositoryInfo[2] = conf.getUsername().trim();
        repositoryInfo[3] = conf.getPass() == null ? "" : conf.getPass().trim();
        int maxConCount = conf.getMaxCount();
        // A maxCount of 0 or less becomes 100. For example, -1 gives "100" and 20 gives "20".
        repositoryInfo[5] = maxConCount <= 0 ? "100" : Integer.toString(maxConCount);
        repositoryInfo[4] = conf.getValidationQuery();
 
        // A blank query is stored as null so that getConnectionInfo applies its default.
        if (repositoryInfo[4] != null && "".equals(repositoryInfo[4].trim())) {
            repositoryInfo[4] = null;
        }
        repositoryInfo[6] = Integer.toString(conf.getValidationQueryMethod());

        return repositoryInfo;
    }

    public Map<String, String> getHibernate() {
        return hibernate;
    }

    public void setHibernate(Map<String, String> hibernate) {
        this.hibernate = hibernate;
    }

    /**
     * Never exceeds the pool's size, maxCount or 100 when maxCount is 0 or less. With the default
     * 8 and a maxCount of 5, this returns 5.
     */
    public int getInitCount() {
        return Math.min(initCount, maxCount <= 0 ? 100 : maxCount);
    }

    public void setInitCount(int initCount) {
        this.initCount = initCount;
    }

}
