/*
 * Maps one named, typed value of an operation log entry to t_operationlogdetail. logId ties it to
 * its OperationLog by id, and order sorts the details of one log.
 */
package quararix.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import quararix.util.ValueType;

/**
 * 操作日志的一项细节
 */
@Entity
@Table(name = "t_operationlogdetail")
@NamedQueries({
	// OperationLogDetail.delete finds its logs through OperationLog, so it must run before
	// OperationLog.delete on the same period; if it runs after, the subquery finds no logs and the
	// details remain.
	@NamedQuery(name = "OperationLogDetail.getAllDetail", query = "from OperationLogDetail d where d.logId = ? order by d.order"),
	@NamedQuery(name = "OperationLogDetail.delete", query = "delete from OperationLogDetail where logId in (select id from OperationLog where time >= ? and time <= ?)")
})
public class OperationLogDetail {
	private String id;
	// logId is a plain string column, not a mapped association, so Hibernate does not remove
	// details when their log is deleted.
	private String logId;
	private ValueType type;
	private String name;
	private String value;
	private int order;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_logid")
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	// The type is stored by its ValueType name, for example STRING, so renaming a constant breaks
	// rows already saved.
	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
