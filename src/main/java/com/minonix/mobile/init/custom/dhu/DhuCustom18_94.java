/*
 * Fetches the micro app DAO from DBHelper and deletes by primary key 1; with ORMLite, an absent id
 * just means no rows are removed.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

/**
 * 删除id为1的微应用
 *
 */
public class DhuCustom18_94 implements ICustomUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			if (microAppDao != null) {
				microAppDao.deleteById((long) 1);
			}
			Log.e("DhuCustom18_94", "DhuCustom18_94");
		} catch (Exception e) {
			// Any exception is logged, not rethrown.
			SeuLogUtil.error(e);
			Log.e("DhuCustom18_94", "DhuCustom18_94" + e.getMessage());
		}
	}
}
