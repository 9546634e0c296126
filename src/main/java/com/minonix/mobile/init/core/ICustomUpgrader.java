package com.minonix.mobile.init.core;

import android.content.Context;

public interface ICustomUpgrader {
	/**
	 * 在升级到某个版本时, 系统会选择为该版本注册的ICustomUpgrader实现类, 执行该方法
	 * 
	 * @param ctx
	 *            android的上下文
	 */
	void doUpdate(Context ctx);
}
