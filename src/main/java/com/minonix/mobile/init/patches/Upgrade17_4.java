/*
 * Makes no database change: doUpdate writes one log line and, if that call throws, passes the
 * exception to SeuLogUtil and logs again.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_4 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context ctx) {

		try {
			Log.e("Upgrade17_4", "Upgrade17_4");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade17_4", "Upgrade17_4" + e.getMessage());
		}
	}
}
