/*
 * Upgrade patch whose doUpdate only writes an error-level log line naming itself; an exception
 * there goes to SeuLogUtil and into a second log line.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade18_4 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			Log.e("Upgrade18_4", "Upgrade18_4");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade18_4", "Upgrade18_4" + e.getMessage());
		}
	}
}
