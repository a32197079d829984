/*
 * Maps a node of the operation log type tree to t_operationlogtype. A root has a null parentId and
 * a child stores its parent's id, and the two named queries walk the tree one level at a time,
 * sorted by id.
 */
package quararix.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 操作日志的类型；根类型没有父 id。名称、别名和描述按语言包翻译后交给调用者，不写回资源库
 */
@Entity
@Table(name = "t_operationlogtype")
@NamedQueries({
	@NamedQuery(name = "OperationLogType.getAllRoots", query = "from OperationLogType where parentId is null order by id"),
	@NamedQuery(name = "OperationLogType.getChildren", query = "from OperationLogType where parentId = ? order by id")
})
public class OperationLogType {
	private String id;
	private String parentId;
	private String name;
	private String alias;
	private String desc;
	private boolean writeLog;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_pid")
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	// updatable = false keeps name, alias and desc out of Hibernate's UPDATE statements, so values
	// changed on a loaded object, such as translated text, are not written back; parentId and
	// writeLog are still updated.
	@Column(name = "c_name", updatable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias", updatable = false)
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc", updatable = false)
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// numeric_boolean stores the flag as a number, 1 for true and 0 for false.
	@Type(type = "numeric_boolean")
	@Column(name = "c_writelog")
	public boolean isWriteLog() {
		return writeLog;
	}

	public void setWriteLog(boolean writeLog) {
		this.writeLog = writeLog;
	}
}
