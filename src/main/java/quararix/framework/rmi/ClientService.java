/*
 * Wraps one service object so that its public methods can be run by name with a JSON array of
 * arguments; RMIModule keeps one of these for each registered name.
 */
package quararix.framework.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.util.CommonErrorCode;

/**
 * A service of the server whose methods are called by name.
 */
public class ClientService {
	private Object service;

	public ClientService(Object service) {
		this.service = service;
	}

	/**
	 * Runs the service's public method of that name and parameter count.
	 */
	public Object execute(String methodName, JSONArray params) {
		// getMethods includes inherited public methods, such as Object's toString. The first
		// method whose name and parameter count both match is run, and because getMethods has no
		// fixed order, overloads with the same count are not told apart by argument type.
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == params.length()) {
				Object[] args = new Object[params.length()];
				for (int i = 0; i < args.length; i++) {
					// Elements are passed exactly as JSONArray returns them; if they do not fit
					// the parameter types, invoke throws an IllegalArgumentException that is not
					// caught here.
					args[i] = params.get(i);
				}
				try {
					return method.invoke(service, args);
				} catch (InvocationTargetException e) {
					// Unwrapping the InvocationTargetException makes the service method's own
					// exception the cause.
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e.getCause()).setDetail(methodName);
				} catch (IllegalAccessException e) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(methodName);
				}
			}
		}
		// Reached when no method matches both the name and the count.
		throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail(methodName);
	}
}
