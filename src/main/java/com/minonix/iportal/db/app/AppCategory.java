/*
 * ORMLite entity for the t_m_appcategory table, holding a category's name, icon URL and type.
 * Instances can also be passed around serialized.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_appcategory")
public class AppCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id = true makes this a primary key the caller supplies, not one that is generated.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private int type;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setType(int type) {
		this.type = type;
	}
}
