/*
 * Stores one member of a box in the ORMLite table t_m_cluster_member, pairing a boxId with a
 * user's id, name, uxId, level and pinyin. Only the annotated fields are columns. isSelect,
 * boxName and count live only in memory and come back as false, null and 0 after a query.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_cluster_member")
public class ClusterMember implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	private String boxId;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String uxId;
	@DatabaseField
	private int userLevel;
	@DatabaseField
	private String pinyin;

	/**
	 * String primary key that ORMLite does not generate. Nothing here builds it from boxId and
	 * userId, so the caller must set it, and two members saved with the same value collapse into
	 * one row.
	 */
	@DatabaseField(id = true)
	private String boxId_userId;
	private boolean isSelect;
	private String boxName;
	
	private long count;

	public String getBoxId_userId() {
		return boxId_userId;
	}

	public void setBoxId_userId(String boxId_userId) {
		this.boxId_userId = boxId_userId;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUxId() {
		return uxId;
	}

	public void setUxId(String uxId) {
		this.uxId = uxId;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	/**
	 * Reads and writes the same pinyin field as getPinyin and setPinyin.
	 */
	public String getPingyin() {
		return pinyin;
	}

	public void setPingyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getBoxName() {
		return boxName;
	}

	public void setBoxName(String boxName) {
		this.boxName = boxName;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

}
