/*
 * ORMLite entity for t_m_cluster that stores a group's name, creator, creation time and two int
 * settings. Rows are keyed by the string boxId rather than a number.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_cluster")
public class Cluster implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The string primary key is supplied by the caller.
	 */
	@DatabaseField(id = true)
	private String boxId;
	@DatabaseField
	private String groupName;
	@DatabaseField
	private int type;
	@DatabaseField
	private String createTime;
	@DatabaseField
	private String createrId;
	@DatabaseField
	private String createrName;
	/**
	 * msgToggle and msgTop are ints, so callers compare them with numbers rather than booleans.
	 */
	@DatabaseField
	private int msgToggle;
	@DatabaseField
	private int msgTop;

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public int getMsgToggle() {
		return msgToggle;
	}

	public void setMsgToggle(int msgToggle) {
		this.msgToggle = msgToggle;
	}

	public int getMsgTop() {
		return msgTop;
	}

	public void setMsgTop(int msgTop) {
		this.msgTop = msgTop;
	}
}
