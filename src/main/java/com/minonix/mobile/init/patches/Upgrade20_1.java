/*
 * Creates the AppCategoryApp table, writes 0 as the cached App_Category_Time value, and empties
 * the RecoApp, RankApp and RecommendApp tables.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_1 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			// createTable throws if the table already exists, and that skips the time reset and
			// all three clears below, since they share the try block.
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), AppCategoryApp.class);
			// Writes 0L under the App_Category_Time key of the system cache.
			PreferenceUtil.getInstance(context).saveCacheSys("App_Category_Time", 0l);
			// Only rows are removed; the table definitions stay.
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), RecoApp.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), RankApp.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), RecommendApp.class);
			Log.e("Upgrade20_1", "Upgrade20_1");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade20_1", "Upgrade20_1" + e.getMessage());
		}
	}
}
