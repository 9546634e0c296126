/*
 * ORMLite entity for t_m_component, one component with its display height, main URL, owning app,
 * state and sort. Its type is meant to be compared with the static type constants declared here.
 * The class holds values only, with no rules between fields.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_component")
public class Component implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 组件类型, 与应用类型一致 */
	public static int Component_LocalHtmlType = 2;
	public static int Component_nativeType = 3;
	public static int Component_UrlType = 4;

	/**
	 * The primary key is supplied by the caller.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int type;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private int height;
	@DatabaseField
	private String mainUrl;
	/**
	 * Stored as a plain flag; the spelling of the name is also the column name, so renaming it
	 * changes the schema.
	 */
	@DatabaseField
	private boolean verticalToutchEvent;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String appName;
	/**
	 * state and sort are plain ints with no range checked here.
	 */
	@DatabaseField
	private int state;
	@DatabaseField
	private int sort;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public void setVerticalToutchEvent(boolean verticalToutchEvent) {
		this.verticalToutchEvent = verticalToutchEvent;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
