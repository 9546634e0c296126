package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 推荐微应用
 */
@DatabaseTable(tableName="t_m_recoapp")
public class RecoApp extends CacheApp implements Serializable {
	
}
