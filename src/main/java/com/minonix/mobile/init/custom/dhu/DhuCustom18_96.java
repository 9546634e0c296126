/*
 * Stores 0L under the persistent system key "getDefaultDiteFromNet" through PreferenceUtil; any
 * exception is caught, logged with SeuLogUtil and not rethrown.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

/**
 * 将持久化的 getDefaultDiteFromNet 值重置为 0
 *	
 */
public class DhuCustom18_96 implements ICustomUpgrader {
	
	@Override
	public void doUpdate(Context context) {
		try {
			PreferenceUtil.getInstance(context).savePersistSys("getDefaultDiteFromNet", 0L);
			Log.e("DhuCustom18_96", "DhuCustom18_96");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("DhuCustom18_96", "DhuCustom18_96" + e.getMessage());
		}
	}
	
}
