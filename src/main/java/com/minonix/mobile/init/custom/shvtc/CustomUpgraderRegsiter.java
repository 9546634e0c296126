/*
 * Returns the custom upgraders for the package named by SHJK: one entry, the key "18" mapped to a
 * new ShvtcCustom18, in a fresh map on each call.
 */
package com.minonix.mobile.init.custom.shvtc;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister{

	protected static final String SHJK = "com.shvtc.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		String packageName = ctx.getPackageName();
		// Any other package name throws a RuntimeException naming the expected package, rather
		// than returning an empty map.
		if(!packageName.equals(SHJK)){
			throw new RuntimeException("现场版本不是"+SHJK);
		}
		Map<String,ICustomUpgrader> result = new HashMap<String,ICustomUpgrader>();
		result.put("18", new ShvtcCustom18());
		return result;
	}

}
