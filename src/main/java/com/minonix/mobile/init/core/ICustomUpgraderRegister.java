package com.minonix.mobile.init.core;

import android.content.Context;

import java.util.Map;

public interface ICustomUpgraderRegister {
	/**
	 * 
	 * @param context
	 *            android的上下文
	 * @return key: 应用的版本; value: 该版本对应的ICustomUpgrader实现
	 */
	Map<String, ICustomUpgrader> getCustomUpgraders(Context context);
}
