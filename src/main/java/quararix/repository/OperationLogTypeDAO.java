/*
 * Data access for operation log types, a single shared instance built on AbstractDAO with
 * DAOModule. getAllRoots and getChildren run named queries and then pass the results through
 * translateContent. For type ids listed in keyValues, that step replaces the stored name, alias
 * and description with language-pack text for the configured locale.
 */
package quararix.repository;

import java.util.List;

import quararix.CommonConfiguration;
import quararix.util.StringUtil;

/**
 * <p>
 * class OperationLogTypeDAO
 * </p>
 *
 */
public class OperationLogTypeDAO extends AbstractDAO<OperationLogType, String> {
    private static OperationLogTypeDAO operationLogTypeDAO = new OperationLogTypeDAO();

    /**
     * Package-private; callers outside use getInstance.
     */
    OperationLogTypeDAO() {
        super(DAOModule.getInstance());
    }

    public static OperationLogTypeDAO getInstance() {
        return operationLogTypeDAO;
    }
    public List<OperationLogType> getAllRoots(){
    	// Root types come from the named query, then get their display text from the language
    	// pack.
    	return translateContent(findByNamedQuery("OperationLogType.getAllRoots"));
    }
    
    public List<OperationLogType> getChildren(String pid){
    	// pid is the query's only parameter; the children are translated like the roots.
    	return translateContent(findByNamedQuery("OperationLogType.getChildren",pid));
    }
    
    //类型id与语言包key的对应关系
    private String[][] keyValues = {
    		{"SIMPLE_REPORT", "Flexibleanalysis" },
    		{"SIMPLE_REPORT_SEARCH", "BrowseQuery" },
    		{"DASHBOARD", "Instrumentanalysis" },
    		{"BROWASHBOARD", "BrowseInstrumentAnalysis" },
    		{"MAP", "Mapanalysis" },
    		{"BROWMAP", "BrowseMapAnalysis" },
    		{"OLAP_REPORT", "Multidimensionalanalysis" },
    		{"OLAP_REPORT_OPEN", "BrowsesMultidimensionAlanalysis" },
    		{"OLAP_REPORT_DISCOVER", "DiscoverMultidimensionAlanalysis" },
    		{"URL", "WebLink" },
    		{"URL_OPEN", "OpenLink" },
    		{"USER", "User" },
    		{"ADDUSER", "AddUser" },
    		{"UPDATEUSER", "UpdateUser" },
    		{"DELETEUSER", "Deleteuser" },
    		{"CHANGEPASSWORD", "ChangePassword" },
    		{"GROUP", "Usergroup" },
    		{"ADDGROUP", "AddUserGroup" },
    		{"UPDATEGROUP", "UpdateUserGroup" },
    		{"DELETEGROUP", "Deleteusergroup" },
    		{"ROLE", "Role" },
    		{"ADDROLE", "AddRole" },
    		{"UPDATEROLE", "UpdateRole" },
    		{"DELETEROLE", "Deletingarole" },
    		{"SETROLERIGHT", "SetRoleFunctions" },
    		{"ASSIGNROLESTOUSER", "UpdateUserRole" },
    		{"DATASOURCES", "Datasourcemanagement" },
    		{"DATASOURCES_SCHEMA_SYNCHRONIZATION", "SynchronizationSchema" },
    		{"DATAOURCES_MANAGER", "Databasemanagement" },
    		{"OLAP_DATASOURCE", "Amultidimensionaldatasource" }, 
    		{"OLAP_CUBE_SYNCHRONIZATION", "SyncCubes" },
    		{"DATASOURCES_TABLE_SYNCHRONIZATION", "Synchronizationtable" },
    		{"RESOURCENODE", "ResourceNode" },
    		{"SETRESOURCERIGHT", "Resourceauthorization" },
    		{"IMPORTANDEXPORT", "ImportExportResources" },
    		{"IMPORT", "Importresources" },
    		{"EXPORT", "Exportresources" },
    		{"FILE_RESOURCE", "Localdocument" },
    		{"FILE_RESOURCE_DOWNLOAD", "DownloadLocalDocuments" },
    		{"FILE_RESOURCE_OPEN", "OpenLocalDocuments" },
    		{"EXECUTE_SQL", "ExecuteSQL" }
    };
    
    //用语言包中的内容替换类型的名称、别名和描述
    private List<OperationLogType> translateContent(List<OperationLogType> types){
    	// Each type's id is matched exactly against the first column of keyValues; the first match
    	// gives the language key, e.g. id URL_OPEN uses key OpenLink, and that one text becomes
    	// name, alias and description.
    	for(OperationLogType type:types){
    		for(String [] keyValue:keyValues){
    			if(type.getId().equals(keyValue[0])){
    				String realValue = StringUtil.getLanguageValue(keyValue[1],  CommonConfiguration.getInstance().getLocale());
    				type.setName(realValue);
    				type.setAlias(realValue);
    				type.setDesc(realValue);
    				break;
    			}
    		}
    	}
    	
    	// The same list is returned with its objects changed in place; types with ids not in
    	// keyValues keep their stored text.
    	return types;
    }
}
