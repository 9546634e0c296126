/*
 * Deletes three fixed rows when the update runs: the component with id 2 and the micro apps with
 * ids 1 and 3, each only if it is found.
 */
package com.minonix.mobile.init.custom.shvtc;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;

public class ShvtcCustom18 implements ICustomUpgrader {

	private Dao<Component, Long> comDao = null;
	private Dao<MicroApp, Long> microAppDao = null;
	
	@Override
	public void doUpdate(Context context) {
		try {
			comDao = DBHelper.getInstance(context).getComponentDao();
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			// queryForId returns null for a missing row, so a row that was already removed is
			// skipped and a repeated run changes nothing.
			Component com1 = comDao.queryForId(2L);
			if(com1 != null) {
				comDao.delete(com1);
			}
			MicroApp app1 = microAppDao.queryForId(1L);
			if(app1 != null) {
				microAppDao.delete(app1);
			}
			MicroApp app3 = microAppDao.queryForId(3L);
			if(app3 != null) {
				microAppDao.delete(app3);
			}
			Log.e("ShvtcCustom18","ShvtcCustom18");
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			Log.e("ShvtcCustom18","ShvtcCustom18" + e.getMessage());
		}
		
	}

}
