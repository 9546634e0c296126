/*
 * Checks that the running package is the one named by ZJU, then returns a fresh, empty map, so no
 * custom upgrade is registered for it.
 */
package com.minonix.mobile.init.custom.zju;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister{

	protected static final String ZJU = "cn.edu.zju.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		String packageName = ctx.getPackageName();
		// A different package name throws instead of returning.
		if(!packageName.equals(ZJU)){
			throw new RuntimeException("现场版本不是"+ZJU);
		}
		Map<String,ICustomUpgrader> result = new HashMap<String,ICustomUpgrader>();
		return result;
	}

}
