package quararix.repository;

import javax.servlet.ServletContext;

import quararix.net.sf.json.JSONObject;

/**
 * Takes the operation log in place of the repository; its class is named by
 * &lt;operationlog&gt;&lt;preserverClass&gt;.
 */
public interface IOperationLogReceiver {
	void config(ServletContext context);

	void addOperationLog(JSONObject logInfo);
}
