/*
 * Returns the custom upgraders for the package named by SJTU: one entry, the key "19.25" mapped to
 * a new SjtuCustom19_25, in a fresh map on each call.
 */
package com.minonix.mobile.init.custom.sjtu;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister{

	protected static final String SJTU = "cn.edu.sjtu.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		String packageName = ctx.getPackageName();
		// Any other package name throws a RuntimeException naming the expected package, rather
		// than returning an empty map.
		if(!packageName.equals(SJTU)){
			throw new RuntimeException("现场版本不是"+SJTU);
		}
		Map<String,ICustomUpgrader> result = new HashMap<String,ICustomUpgrader>();
		result.put("19.25", new SjtuCustom19_25());
		return result;
	}

}
