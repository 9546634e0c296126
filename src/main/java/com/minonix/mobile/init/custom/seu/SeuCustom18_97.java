package com.minonix.mobile.init.custom.seu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;

public class SeuCustom18_97 implements ICustomUpgrader{
	private Dao<MicroApp, Long> microAppDao = null;
	public SeuCustom18_97() {
		super();
	}
	
	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			
			// remove the micro app stored with id 1
			MicroApp app = null;
			long id = 1;
			app = microAppDao.queryForId(id);
			// A missing row is simply skipped, so running the update again does nothing further.
			if (app != null)
				microAppDao.delete(app);
			Log.e("SeuCustom18_97", "SeuCustom18_97");
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			Log.e("SeuCustom18_97", "SeuCustom18_97"+e.getMessage());
		}
	}

}
