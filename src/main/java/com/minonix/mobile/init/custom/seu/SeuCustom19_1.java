package com.minonix.mobile.init.custom.seu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;
import java.util.List;

public class SeuCustom19_1 implements ICustomUpgrader {
	private Dao<MicroApp, Long> microAppDao = null;

	public SeuCustom19_1() {
		super();
	}

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();

			// Each rename catches its own errors, so one failing query does not stop the later
			// renames or the preference write.
			updateMicroApp("东大地图", "校园地图");
			updateMicroApp("校园一卡通", "一卡通");
			updateMicroApp("班车时刻表", "接驳车");
			PreferenceUtil.getInstance(context).savePersistSys(
					"getDefaultDiteFromNet", 0L);
			Log.e("SeuCustom19_1", "SeuCustom19_1");
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			Log.e("SeuCustom19_1", "SeuCustom19_1"+e.getMessage());
		}
	}

	private void updateMicroApp(String key, String name) {
		try {
			QueryBuilder<MicroApp, Long> qb = microAppDao.queryBuilder();
			Where<MicroApp, Long> wq = qb.where();
			// The key is wrapped in % wildcards, so for "东大地图" any name containing it matches, and
			// only the first row the query returns is renamed.
			wq.like("name", "%" + key + "%");
			List<MicroApp> app = qb.query();
			if (app != null && app.size() > 0) {
				MicroApp ma = app.get(0);
				if (ma != null) {
					ma.setName(name);
				}
				microAppDao.update(ma);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			Log.e("SeuCustom19", "SeuCustom19"+e.getMessage());
		}
	}
}
