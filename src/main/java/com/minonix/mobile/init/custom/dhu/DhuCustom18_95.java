/*
 * Fetches the micro app DAO from DBHelper, loads the row with id 3 and, if it exists, sets its
 * name and writes it back, logging any SQLException instead of propagating it.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;

/**
 * 将id为3的微应用改名为“网站群”
 *
 */
public class DhuCustom18_95 implements ICustomUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			if (microAppDao != null) {
				// A missing row 3 is skipped, and a second run just rewrites the same name.
				MicroApp app3 = microAppDao.queryForId((long) 3);
				if (app3 != null) {
					app3.setName("网站群");
					microAppDao.update(app3);
				}
			}
			Log.e("DhuCustom18_95", "DhuCustom18_95");
		} catch (SQLException e) {

			SeuLogUtil.error(e);
			Log.e("DhuCustom18_95", "DhuCustom18_95" + e.getMessage());
		}
	}
}
