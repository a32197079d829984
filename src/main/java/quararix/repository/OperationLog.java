/*
 * Maps one operation log entry to table t_operationlog, with each property on a c_ column, and
 * names the HQL queries that OperationLogDAO runs on it. The queries select by type, by session or
 * by time period, newest first, except the session query, which sorts oldest first; one query
 * bulk-deletes a period.
 */
package quararix.repository;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import quararix.util.RequestSourceType;

/**
 * 操作日志
 */
@Entity
@Table(name = "t_operationlog")
@NamedQueries({
	// Each ? is bound in order from the values passed, so OperationLog.getByType takes type, start
	// and end; both time bounds are inclusive.
	@NamedQuery(name = "OperationLog.getByType", query = "from OperationLog where type = ? and time >= ? and time <= ? order by time desc"),
	@NamedQuery(name = "OperationLog.getBySessionId", query = "from OperationLog where sessionId = ? order by time"),
	@NamedQuery(name = "OperationLog.getByPeriod", query = "from OperationLog where time >= ? and time <= ? order by time desc"),
	@NamedQuery(name = "OperationLog.getAllByType", query = "from OperationLog where type = ? order by time desc"),
	@NamedQuery(name = "OperationLog.delete", query = "delete from OperationLog where time >= ? and time <= ?")
})
public class OperationLog implements IOperationLog {
	// No generator annotation is on the id, so Hibernate saves whatever id the caller set, and the
	// id must be set before save.
	private String id;
	private String userName;
	private String userAlias;
	private String type;
	private String detail;
	private String sessionId;
	private Date time;
	private RequestSourceType sourceType;
	private int hasMore;

	// The mapping annotations sit on the getters, so Hibernate reads and writes this entity
	// through its getters and setters rather than its fields.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_username")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "c_useralias")
	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_detail")
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@Column(name = "c_sessionid")
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	// TIMESTAMP keeps both the date and the time of day, which the period queries compare against.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "c_time")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	// The enum is stored by name, so renaming a RequestSourceType constant makes rows already
	// saved unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "c_sourcetype")
	public RequestSourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(RequestSourceType sourceType) {
		this.sourceType = sourceType;
	}

	@Column(name = "c_hasmore")
	public int getHasMore() {
		return hasMore;
	}

	public void setHasMore(int hasMore) {
		this.hasMore = hasMore;
	}
}
