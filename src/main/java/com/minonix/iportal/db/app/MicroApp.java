/*
 * Maps a micro app to table t_m_microapp, taking every stored column from IportalApp and adding an
 * in-memory chat parameter map.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Map;

/**
 * 微应用
 */
@DatabaseTable(tableName="t_m_microapp")
public class MicroApp extends IportalApp implements Serializable{
	/**
	 * app未安装状态常量
	 */
	public static final int MicroApp_State_Uninstall = 0;
	
	/**
	 * app已经安装完成常量
	 */
	public static final int MicroApp_State_Installed = 1;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Not a column; serializing the object also requires the supplied map itself to be
	 * serializable.
	 */
	private Map<String, String> chatParams;

	public Map<String, String> getChatParams() {
		return chatParams;
	}

	public void setChatParams(Map<String, String> chatParams) {
		this.chatParams = chatParams;
	}
	
	
}
