/*
 * Maps one recommended micro-app to a row of the ORMLite table t_m_recommendapp, with one column
 * per field and plain getters and setters. The id is the primary key and is not generated, so
 * callers must set a unique id before the row is created.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 推荐微应用
 */
@DatabaseTable(tableName="t_m_recommendapp")
public class RecommendApp implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * app的id
	 * @category property
	 */
	@DatabaseField(id = true)
	private long id;
	
	/**
	 * app的name
	 * @category property
	 */
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String pushShowUrl;
	
	/**
	 * This flag and the next two start as false, so a new row stores false for each unless its
	 * setter is called first.
	 */
	@DatabaseField
	private boolean isGlobalTop = false;
	
	@DatabaseField
	private boolean isRecommendTop = false;
	
	@DatabaseField
	private boolean isRankTop = false;
	
	@DatabaseField
	private int state;
	
	/**
	 * Stored as a plain long column rather than an ORMLite foreign object, so reading a row loads
	 * no category data.
	 */
	@DatabaseField
	private long appCategoryId;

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

	public String getPushShowUrl() {
		return pushShowUrl;
	}

	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}

	public boolean isGlobalTop() {
		return isGlobalTop;
	}

	/**
	 * This setter and the other flag accessors drop the "is" prefix of the field name.
	 */
	public void setGlobalTop(boolean isGlobalTop) {
		this.isGlobalTop = isGlobalTop;
	}

	public boolean isRecommendTop() {
		return isRecommendTop;
	}

	public void setRecommendTop(boolean isRecommendTop) {
		this.isRecommendTop = isRecommendTop;
	}

	public boolean isRankTop() {
		return isRankTop;
	}

	public void setRankTop(boolean isRankTop) {
		this.isRankTop = isRankTop;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}
	
	
	
}
