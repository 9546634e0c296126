/*
 * ORMLite entity for table t_m_current_user holding just a long primary key.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_current_user")
public class CurrentUser {

	@DatabaseField(id = true)
	private long id;

}
