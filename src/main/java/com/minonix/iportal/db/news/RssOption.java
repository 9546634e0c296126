/*
 * ORMLite entity for table t_m_rssoption, with one row per column option: its name, type, column
 * id, site id and user id, plus an isRss flag. The selected flag is left out of the table and
 * lives only in memory.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_rssoption")
public class RssOption implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * String primary key set by the caller, independent of columnId.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String columnName;
	@DatabaseField
	private int columnType;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private boolean isRss;
	@DatabaseField
	private long userId;
	/**
	 * Not annotated, so it is never stored; rows loaded from the table always start with false.
	 */
	private boolean selected;

	public void setId(String id) {
		this.id = id;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns the same columnId value as getColumnId.
	 */
	public long getCid() {
		return columnId;
	}

	public void setRss(boolean isRss) {
		this.isRss = isRss;
	}
}
