/*
 * Supplies no custom upgraders, only after confirming that the running app's package name matches
 * the constant.
 */
package com.minonix.mobile.init.custom.nfls;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {
	protected static final String NFLS_TEACHER = "com.minonix.jxt.nfls.teacher";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		// A mismatch throws an unchecked exception instead of returning an empty map, so a wrong
		// build fails loudly.
		if(!ctx.getPackageName().equals(NFLS_TEACHER)){
			throw new RuntimeException("现场版本不是"+NFLS_TEACHER);
		}
		// A fresh mutable map is built on every call, and no entries are ever added to it.
		Map<String, ICustomUpgrader> result = new HashMap<String, ICustomUpgrader>();
		return result;
	}

}
