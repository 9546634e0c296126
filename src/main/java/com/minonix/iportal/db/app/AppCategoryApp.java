/*
 * ORMLite row in t_m_appcategory_app that links an app id to a category id, with a sort value and
 * a type.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_appcategory_app")
public class AppCategoryApp {

	/**
	 * A string primary key the caller must set to a unique value before the row is created.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int type;

	public void setId(String id) {
		this.id = id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setType(int type) {
		this.type = type;
	}
}
