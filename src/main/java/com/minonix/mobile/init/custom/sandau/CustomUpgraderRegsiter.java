package com.minonix.mobile.init.custom.sandau;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {
	protected static final String SDXY = "cn.edu.sandau.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		// The comparison is an exact, case-sensitive string match, and any other package throws.
		if(!ctx.getPackageName().equals(SDXY)){
			throw new RuntimeException("现场版本不是"+SDXY);
		}
		Map<String, ICustomUpgrader> result = new HashMap<String, ICustomUpgrader>();
		return result;
	}

}
