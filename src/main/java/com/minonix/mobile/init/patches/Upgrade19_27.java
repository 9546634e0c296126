/*
 * Adds a nullable VARCHAR column dormitoryAddr to the t_m_user table, then reloads the user
 * configuration; any failure is logged and swallowed, so the upgrade never throws.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade19_27 extends AbstractUpgrade implements IUpgrader {

	/**
	 * Set on each doUpdate call and used only within it.
	 */
	private Dao<User, Long> userDao;

	@Override
	protected void doUpdate(Context context) {
		try {
			userDao = DBHelper.getInstance(context).getUserDao();
			userDao.executeRawNoArgs("alter table t_m_user add COLUMN dormitoryAddr VARCHAR");
			// Runs only after the ALTER succeeds, since an exception from the ALTER skips it.
			SeuMobileAppliaction.loadUserConfig(context);
			Log.e("Upgrade19_27", "Upgrade19_27");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade19_27", "Upgrade19_27" + e.getMessage());
		}
	}
}
