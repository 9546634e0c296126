/*
 * Eagerly created singleton that builds one NewsManager in its private constructor and hands that
 * same instance to every caller.
 */
package com.minonix.iportal.service.dao;

public class DataManager {
	private static final DataManager INSTANCE = new DataManager();
	public static DataManager getInstance() {
		return INSTANCE;
	}

	private NewsManager newsManager;
	
	private DataManager() {
		this.newsManager = new NewsManager();
	}

	public NewsManager getNewsManager() {
		return newsManager;
	}
	
}
