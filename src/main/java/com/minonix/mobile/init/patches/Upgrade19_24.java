/*
 * Upgrade step with no data work: doUpdate just logs its own name at error level, and any
 * exception is recorded through SeuLogUtil plus a log line with its message.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade19_24 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			Log.e("Upgrade19_24", "Upgrade19_24");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade19_24", "Upgrade19_24" + e.getMessage());
		}
	}
}
