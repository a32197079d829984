/*
 * Module interface for operation log types: read them all, save a list, and ask isWirteLog for one
 * type.
 */
package quararix.repository;

import java.util.List;

import quararix.framework.IModule;

public interface IOperationLogModule extends IModule {
	List<OperationLogType> getAllOperationLogType();

	boolean saveOperationLogType(List<OperationLogType> operationLogTypes);

	boolean isWirteLog(String operationType);
}
