/*
 * ORMLite entity for table t_m_group with id, name, sort, ownerId and the isSystem and isBlackList
 * flags. friendItems, selected and friendCount carry no annotation, so they exist only in memory.
 * After a load they hold an empty list, false and 0.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "t_m_group")
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Public and starts as an empty list; setFriendItems swaps the reference, so a caller passing
	 * null leaves it null.
	 */
	public List<Friend> friendItems = new ArrayList<Friend>();

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int sort;
	@DatabaseField
	private long ownerId;
	@DatabaseField(columnName = "isSystem")
	private boolean system;
	@DatabaseField(columnName = "isBlackList")
	private boolean blackList;
	private boolean selected;
	/**
	 * Kept apart from friendItems.size(); the two can disagree unless the caller sets both.
	 */
	private int friendCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setBlackList(boolean blackList) {
		this.blackList = blackList;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getFriendCount() {
		return friendCount;
	}

	public void setFriendCount(int friendCount) {
		this.friendCount = friendCount;
	}

	public void setFriendItems(List<Friend> friendItems) {
		this.friendItems = friendItems;
	}
}
