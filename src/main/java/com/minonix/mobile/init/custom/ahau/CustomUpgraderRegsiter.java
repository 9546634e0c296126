/*
 * Checks that the running app's package name equals AHAU and throws a RuntimeException otherwise,
 * then returns an empty map, so no site-specific upgrade steps are registered here.
 */
package com.minonix.mobile.init.custom.ahau;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {

	protected static final String AHAU = "cn.edu.ahau.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		String pkn = ctx.getPackageName();
		if(!pkn.equals(AHAU)){
			// 安装包的包名与本现场版本不一致时直接报错
			throw new RuntimeException("现场版本不是"+AHAU);
		}
		// A new map is built on each call.
		Map<String, ICustomUpgrader> result = new HashMap<String, ICustomUpgrader>();
		return result;
	}

}
