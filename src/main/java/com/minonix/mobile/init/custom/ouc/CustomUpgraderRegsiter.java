/*
 * Returns the custom upgraders for the ZGHY package name, which are none, and throws a
 * RuntimeException naming ZGHY if the app runs under another package.
 */
package com.minonix.mobile.init.custom.ouc;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {
	protected static final String ZGHY = "cn.edu.ouc.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		if(!ctx.getPackageName().equals(ZGHY)){
			throw new RuntimeException("现场版本不是"+ZGHY);
		}
		// A new map is made per call, and nothing here keeps a reference to it.
		Map<String, ICustomUpgrader> result = new HashMap<String, ICustomUpgrader>();
		return result;
	}

}
