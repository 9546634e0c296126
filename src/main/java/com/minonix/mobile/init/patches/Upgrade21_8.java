/*
 * Adds a type INTEGER column to t_m_appcategory and a categoryIds VARCHAR column to five app
 * tables, then stores 0 under the cached system key Update_App_List. Each ALTER runs without first
 * reading the table schema. The statements run in order inside one try block, so the first one
 * that throws skips every later ALTER and the preference write. Exceptions are only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 添加应用分组类型
 * */
public class Upgrade21_8 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<RankApp, Long> rankAppDao = null;
	private Dao<RecoApp, Long> recoAppDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;

	@Override
	protected void doUpdate(Context context) {
		try {
			Dao<AppCategory, Long> cateDao = DBHelper.getInstance(context).getAppCategoryDao();
			String sql = "alter table t_m_appcategory add COLUMN type INTEGER";
			cateDao.executeRaw(sql);
			// The DAOs are stored in fields, but only this call uses them.
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
			rankAppDao = DBHelper.getInstance(context).getRankAppDao();
			recoAppDao = DBHelper.getInstance(context).getRecoAppDao();
			updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
			
			microAppDao.executeRaw("alter table t_m_microapp add COLUMN categoryIds VARCHAR");
			cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN categoryIds VARCHAR");
			rankAppDao.executeRaw("alter table t_m_rankapp add COLUMN categoryIds VARCHAR");
			recoAppDao.executeRaw("alter table t_m_recoapp add COLUMN categoryIds VARCHAR");
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN categoryIds VARCHAR");
			
			// This line is reached only after all six ALTER statements have succeeded.
			PreferenceUtil.getInstance(context).saveCacheSys(
					"Update_App_List", 0L);
			Log.e("Upgrade21_8", "Upgrade21_8");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade21_8", "Upgrade21_8" + e.getMessage());
		}
	}

}
