/*
 * Records user operation log entries and serves queries, deletions and per-type on/off switches
 * for them. A new entry goes either, as a JSON object, to a receiver class named in the
 * operationlog configuration or, when none is named, to the OperationLog table plus one
 * OperationLogDetail row per detail. activate registers the three entity classes and loads the
 * configuration from the framework XML; before it runs, config is null, getLogPreserver finds no
 * receiver and entries go to the database. The set of types not to log is built on first use by
 * isWirteLog and rebuilt after saveOperationLogType changes the flags.
 */
package quararix.repository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.framework.IFramework;
import quararix.framework.rmi.ClientService;
import quararix.framework.rmi.RMIModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.RequestSourceType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class OperationLogModule implements IOperationLogModule {
	private static final Logger log = Logger.getLogger(OperationLogModule.class);
	/**
	 * Single shared instance returned by getInstance; the constructor is protected, not private.
	 */
	private static OperationLogModule operationLogModule = new OperationLogModule();
	
	/**
	 * Static, so every instance shares it; getLogPreserver sets it once, after its config call
	 * has succeeded.
	 */
	private static IOperationLogReceiver logPreserver;
	private OperationLogConfiguration config;
	/**
	 * Ids of types whose write flag is off; volatile so a set swapped in by buildNotWriteSet is
	 * seen by other threads.
	 */
	private volatile Set<String> notWriteSet = null;

	public static OperationLogModule getInstance() {
		return operationLogModule;
	}

	protected OperationLogModule() {
	}

	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId) {
		// An empty list means hasMore is stored as 0 on the database path.
		addOperationLogInternal(userName, userAlias, type, detail, sessionId, new Date(), new ArrayList());
	}

	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId, List<OperationLogDetail> details){
		addOperationLogInternal(userName, userAlias, type, detail, sessionId, new Date(), details);
	}
	
	public void addOperationLogWithDate(String userName, String userAlias, String type, String detail, String sessionId, String date, List<OperationLogDetail> details){
		try {
			// The text must follow yyyy-MM-dd HH:mm:ss, seconds included; a parse failure is
			// rethrown as UNKOWN_ERROR.
			addOperationLogInternal(userName, userAlias, type, detail, sessionId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date), details);
		} catch (ParseException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	/**
	 * 记入操作日志
	 */
	public void addOperationLogInternal(String userName, String userAlias, String type, String detail, String sessionId, Date date, List<OperationLogDetail> details) {
		// getLogPreserver may create the receiver during this call, and throws if that fails.
		if(getLogPreserver() != null){
			JSONObject logInfo = new JSONObject();
			logInfo.put("userName", userName);
			logInfo.put("userAlias", userAlias);
			logInfo.put("type", type);
			logInfo.put("detail", detail);
			logInfo.put("sessionId", sessionId);
			// Same pattern as addOperationLogWithDate parses, so a date given there comes back as
			// the same text.
			logInfo.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
			JSONArray detailItems = new JSONArray();
			if(details != null){
				for(OperationLogDetail d : details){
					JSONObject item = new JSONObject();
					item.put("type", d.getType().name());
					item.put("name", d.getName());
					item.put("value", d.getValue());
					// Order is sent as a string, e.g. order 3 becomes "3".
					item.put("order", d.getOrder() + "");
					detailItems.put(item);
				}
			}
			logInfo.put("moreDetail", detailItems);
			// On the receiver path nothing is written to the database and no source type is
			// detected.
			logPreserver.addOperationLog(logInfo);
			return;
		}
    	OperationLog operation = new OperationLog();
    	// A null or empty detail and an empty user name or alias are stored as a single space.
    	if(StringUtil.isNullOrEmpty(detail)) detail = " ";
    	if(userName.equals("")) userName = " ";

    	if(userAlias.equals("")) userAlias = " ";
    
    	//设置id
    	operation.setId(UUIDGenerator.generate());
    	//设置用户名
		operation.setUserName(userName);
		//设置用户别名
		operation.setUserAlias(userAlias);
		//设置操作类型
		operation.setType(type);
		//操作细节
		operation.setDetail(detail);
		operation.setSessionId(sessionId);
    	operation.setTime(date);
    	// 记录访问方式：PC、phone、plugin
    	ClientService service =  RMIModule.getInstance().getService("StateService");
		// Only types whose text begins with 浏览, and only while a StateService exists, get a source
		// type.
		if(type != null && type.startsWith("浏览") && service != null){
			String userAgent = (String)service.execute("getHeaderAttr", JSONArray.fromArray(new String[]{"user-agent"}));
			String isWebBrowserCrl = (String)service.execute("getRequestParam", JSONArray.fromArray(new String[]{"isWebBrowserCrl"}));
			// The plugin flag is checked first, so a plugin request from a phone counts as PLUGIN;
			// otherwise a user-agent containing iPhone OS, Android or Windows Phone counts as
			// PHONE and anything else, a missing user-agent included, as PC.
			if(StringUtil.equals("true", isWebBrowserCrl)){
				operation.setSourceType(RequestSourceType.PLUGIN);
			}else if(userAgent != null && (userAgent.indexOf("iPhone OS") > -1 || userAgent.indexOf("Android") > -1 || userAgent.indexOf("Windows Phone") > -1)){
				operation.setSourceType(RequestSourceType.PHONE);
			}else{
				operation.setSourceType(RequestSourceType.PC);
			}
		}

    	boolean hasMoreDetail = (details != null && details.size() > 0);
		operation.setHasMore(hasMoreDetail ? 1 : 0);
    	
		// The main row is saved first so its id can be set as the logId of each detail.
		OperationLogDAO.getInstance().save(operation);
    	if(hasMoreDetail){
    		for(OperationLogDetail detailItem :details){
    			// The caller's detail objects are changed in place: each gets a new id and this
    			// entry's id as logId.
    			detailItem.setId(UUIDGenerator.generate());
    	    	detailItem.setLogId(operation.getId());
    			OperationLogDetailDAO.getInstance().save(detailItem);
    		}
    	}
	}

	public int delete(String start, String end) {
		try {
			// Range texts use yyyy-MM-dd HH:mm, without seconds, unlike addOperationLogWithDate.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = null, endDate = null;
			startDate = formatter.parse(start);
			endDate = formatter.parse(end);
			// Details in the range are deleted before the main rows; the returned count comes only
			// from the main-row delete, and -1 means a date failed to parse.
			OperationLogDetailDAO.getInstance().delete(startDate, endDate);
			return OperationLogDAO.getInstance().delete(startDate, endDate);
		} catch (ParseException e) {
			log.error(e.getMessage(),e);
			return -1;
		}
	}

	public List<OperationLog> getAllLogByType(String type) {
		return OperationLogDAO.getInstance().getAllByType(type);
	}
	
	public List<IOperationLog> getByType(String type, String start, String end) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date startDate = null, endDate = null;
		try {
			startDate = formatter.parse(start);
			endDate = formatter.parse(end);
			List<IOperationLog> logList = new ArrayList<IOperationLog>();
			// type may list several ids separated by commas, e.g. "URL,MAP"; each is queried on
			// its own and the results are appended in that order; null is returned on a parse
			// failure.
			String [] logTypes = type.split(",");
			for (String logType : logTypes) {
				List<OperationLog> logs = OperationLogDAO.getInstance().getByType(logType, startDate, endDate);
				logList.addAll(logs);
			}
			return logList;
		} catch (ParseException e) {
			log.error(e.getMessage(),e);
			return null;
		}
		
	}

	public List<IOperationLog>  getByTypeNoLimit(String type, String start, String end) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date startDate = null, endDate = null;
		try {
			startDate = formatter.parse(start);
			endDate = formatter.parse(end);
			// Unlike getByType, type is passed on as one value without splitting on commas.
			List<OperationLog> logList =  OperationLogDAO.getInstance().getByTypeNoLimit(type, startDate, endDate);
			List<IOperationLog> newLogList = new ArrayList<IOperationLog>();
			for (OperationLog operationLog : logList) {
				newLogList.add(operationLog);
			}
			return newLogList;
		} catch (ParseException e) {
			log.error(e.getMessage(),e);
			return null;
		}
	}

	public List<IOperationLog> getAllLogBySessionId(String sessionId) {
		List<OperationLog> logList =  OperationLogDAO.getInstance().getBySessionId(sessionId);
		List<IOperationLog> newLogList = new ArrayList<IOperationLog>();
		for (OperationLog operationLog : logList) {
			newLogList.add(operationLog);
		}
		return newLogList;
	}

	public void activate(){
		// Registers the log, type and detail entities with DAOModule.
		DAOModule.getInstance().addPOJOClass(OperationLog.class);
		DAOModule.getInstance().addPOJOClass(OperationLogType.class);
		DAOModule.getInstance().addPOJOClass(OperationLogDetail.class);
		
		config = OperationLogConfiguration.getInstance();
		IFramework f = DAOModule.getInstance().getFramework();
		Element docElem = f.getFrameworkConfiguraion().getDocument().getDocumentElement();
		Element element = XmlUtility.getChildElementByTagName(docElem, "operationlog");
		// Fills config from the operationlog child of the framework configuration's root element.
		XmlUtility.loadObject(element, config);
	}
	
	public List<OperationLogType> getOperationLogTypeAllRoots(){
		return OperationLogTypeDAO.getInstance().getAllRoots();
	}

	public List<OperationLogType> getOperationLogTypeChildren(String pid){
		return OperationLogTypeDAO.getInstance().getChildren(pid);
	}
	
	@Override
	public List<OperationLogType> getAllOperationLogType() {
		return OperationLogTypeDAO.getInstance().findAll();
	}
	
	@Override
	public boolean saveOperationLogType(List<OperationLogType> operationLogTypes) {
		// A null list changes nothing and still reports success.
		if(null == operationLogTypes){
			return true;
		}
		for (OperationLogType operationLogType : operationLogTypes) {
			// Only the write flag is copied from each given type onto the stored row; its other
			// fields are ignored.
			OperationLogType dbOperationLogType = OperationLogTypeDAO.getInstance().load(operationLogType.getId());
			dbOperationLogType.setWriteLog(operationLogType.isWriteLog());
			OperationLogTypeDAO.getInstance().update(dbOperationLogType);
		}
		// Rebuilt at once so isWirteLog sees the new flags.
		buildNotWriteSet();
		return true;
	}
	
	@Override
	public boolean isWirteLog(String operationType){
		// Built on first use; two threads may both build it, and each publishes a whole set.
		if(null == notWriteSet){
			buildNotWriteSet();
		}
		// An id not in the set, unknown ones included, is logged.
		if(notWriteSet.contains(operationType)){
			return false;
		}else{
			return true;
		}
	}
	
	public void buildNotWriteSet(){
		// Filled before it is published, so a reader sees the old set or the whole new one.
		Set<String> set = new HashSet<String>();
		List<OperationLogType> allTypes = OperationLogTypeDAO.getInstance().findAll();
	
		for (OperationLogType type : allTypes) {
			if(!type.isWriteLog())
				set.add(type.getId());
		}
		notWriteSet = set;
	}
	
	public List<OperationLogDetail> getAllDetail(String logId) {
		// Details are looked up by the id of their parent log entry.
		return OperationLogDetailDAO.getInstance().findByNamedQuery("OperationLogDetail.getAllDetail",logId);
	}
	
	public List<IOperationLog> getByDate(String start, String end) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date startDate = null, endDate = null;
		try {
			startDate = formatter.parse(start);
			endDate = formatter.parse(end);
			List<OperationLog> logList = OperationLogDAO.getInstance().getByPeriod(startDate, endDate);
			List<IOperationLog> newLogList = new ArrayList<IOperationLog>();
			for (OperationLog operationLog : logList) {
				newLogList.add(operationLog);
			}
			return newLogList;
		} catch (ParseException e) {
			log.error(e.getMessage(),e);
			return null;
		}
	}

	public IOperationLogReceiver getLogPreserver(){
		// config stays null until activate, and this method then returns whatever logPreserver
		// already holds.
		if(config != null){
			String clz = config.getPreserverClass();
			// The receiver is created only once; an empty class name leaves it null, so entries go
			// to the database.
			if(logPreserver == null && !StringUtil.isNullOrEmpty(clz)){
				try{
					ClassLoader clzLoader = DAOModule.classLoader;
					// DAOModule.classLoader is used when set, otherwise Class.forName.
					Class clazz = (clzLoader == null ? Class.forName(clz) : clzLoader.loadClass(clz));
					IOperationLogReceiver preserver = (IOperationLogReceiver)clazz.newInstance();
					preserver.config((ServletContext)DAOModule.getInstance().getFramework().getServletContext());
					// Assigned only after config succeeds, so a receiver that fails is tried again
					// on the next call, each failure throwing
					// OPERATION_LOG_PRESERVER_CLASS_INIT_FAIL with the class name as detail.
					logPreserver = preserver;
				}catch(Exception e){
					throw new QuararixException(DAOErrorCode.OPERATION_LOG_PRESERVER_CLASS_INIT_FAIL, e).setDetail(clz);
				}
			}
		}
		return logPreserver;
	}
}
