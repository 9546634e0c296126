package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 排行榜微应用
 */
@DatabaseTable(tableName="t_m_rankapp")
public class RankApp extends CacheApp implements Serializable {
	
}
