/*
 * Client initialization: init runs the subclass's doInit first and only then persists
 * getNewVersion through saveVersion, so a throwing doInit saves nothing.
 */
package com.minonix.mobile.init.core;

/**
 * 客户端版本初始化基类, 把初始化相关的代码写在doInit方法中 只需要把最终版本写在getNewVersion方法中,
 * getOldVersion的实现不需要输出异常
 * 
 */
public abstract class AbstractInitializer {

	public void init() {
		doInit();
		saveVersion(getNewVersion());
	}

	public abstract String getNewVersion();

	public abstract String getOldVersion();

	public abstract void saveVersion(String ver);

	public abstract void doInit();
}
