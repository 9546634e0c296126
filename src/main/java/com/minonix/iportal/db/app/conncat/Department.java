/*
 * ORMLite entity for t_m_department, one node in a department tree. Rows point to their parent
 * through parentDeptId and are ordered by sort. Three more fields carry UI state that is never
 * persisted.
 */
package com.minonix.iportal.db.app.conncat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_department")
public class Department implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The primary key is supplied by the caller; parentDeptId refers to another row's id.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long parentDeptId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String path;
	@DatabaseField
	private int sort;
	@DatabaseField
	private String iconUrl;
	private int operator;
	private boolean hasPerm;
	private boolean add;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public boolean isHasPerm() {
		return hasPerm;
	}

	public void setHasPerm(boolean hasPerm) {
		this.hasPerm = hasPerm;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}
}
