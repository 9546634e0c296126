/*
 * Checks that the running app's package name equals DHDX and throws a RuntimeException otherwise,
 * then maps five string keys to upgraders, each key matching the number in its class name.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {

	protected static final String DHDX = "cn.edu.dhu.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		String pkn = ctx.getPackageName();
		if(!pkn.equals(DHDX)){
			// 安装包的包名与本现场版本不一致时直接报错
			throw new RuntimeException("现场版本不是"+DHDX);
		}
		Map<String, ICustomUpgrader> result = new HashMap<String, ICustomUpgrader>();
		
		// Keys are plain strings, so "18.94" and "18.95" are separate entries; putting a key twice
		// would replace the earlier upgrader.
		result.put("17.3", new DhuCustom17_3());
		result.put("17.9", new DhuCustom17_9());
		result.put("18.94", new DhuCustom18_94());
		result.put("18.95", new DhuCustom18_95());
		result.put("18.96", new DhuCustom18_96());
		
		return result;
	}

}
