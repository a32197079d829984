/*
 * Read-only view of an operation log entry: user, type, detail, session, time and request source.
 */
package quararix.repository;

import java.util.Date;

import quararix.util.RequestSourceType;

/**
 * An entry of the operation log.
 */
public interface IOperationLog {
	String getId();

	String getUserName();

	String getUserAlias();

	String getType();

	String getDetail();

	String getSessionId();

	Date getTime();

	RequestSourceType getSourceType();

	int getHasMore();
}
