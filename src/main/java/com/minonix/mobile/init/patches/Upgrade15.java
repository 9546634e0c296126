/*
 * Adds seven columns across five tables with plain ALTER statements, fetching each DAO from
 * DBHelper just before its statements run. All steps share one try block, so the first failing
 * ALTER, for example on a column that already exists, stops the remaining additions and is only
 * logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade15 extends AbstractUpgrade implements IUpgrader {

	private Dao<Department, Long> deptDao = null;

	private Dao<HomePageArticle, Long> hpDao = null;

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;

	@Override
	protected void doUpdate(Context ctx) {

		try {
			updateAppDao = DBHelper.getInstance(ctx).getUpdateAppDao();
			// t_m_updateapp
			// add authType
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN authType smallint");

			deptDao = DBHelper.getInstance(ctx).getDeptDao();
			// t_m_department
			// add path
			deptDao.executeRaw("alter table t_m_department add COLUMN path VARCHAR");

			// t_m_microapp
			// add urlextra
			microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
			// Micro app and cache app each get urlExtra as VARCHAR in separate statements, so a
			// failure on the first leaves the cache app table unchanged.
			microAppDao.executeRaw("alter table t_m_microapp add COLUMN urlExtra VARCHAR");
			cacheAppDao = DBHelper.getInstance(ctx).getCacheAppDao();
			cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN urlExtra VARCHAR");

			hpDao = DBHelper.getInstance(ctx).getHomePageArticleDao();
			// t_m_hparticle
			// add columnPath, siteName, linkType
			hpDao.executeRaw("alter table t_m_hparticle add COLUMN columnPath VARCHAR");
			// The three home page columns are added in the order columnPath, siteName, linkType;
			// linkType is smallint and the other two are VARCHAR.
			hpDao.executeRaw("alter table t_m_hparticle add COLUMN siteName VARCHAR");
			hpDao.executeRaw("alter table t_m_hparticle add COLUMN linkType smallint");

		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("updateTo15", "updateTo15");
		}
	}
}
