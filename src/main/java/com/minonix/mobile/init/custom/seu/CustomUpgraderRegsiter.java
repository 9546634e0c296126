package com.minonix.mobile.init.custom.seu;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {
	protected static final String DNDX = "cn.edu.seu.iportal";

	@Override
	public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
		if(!ctx.getPackageName().equals(DNDX)){
			throw new RuntimeException("现场版本不是"+DNDX);
		}
		Map<String, ICustomUpgrader> result = new HashMap<String, ICustomUpgrader>();

		// Each key matches the number in its upgrader's class name, and new instances are created
		// on every call.
		result.put("18.97", new SeuCustom18_97());
		result.put("19.1", new SeuCustom19_1());
		return result;
	}

}
