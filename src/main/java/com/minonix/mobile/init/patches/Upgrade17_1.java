/*
 * Points micro app 1 at an activity class name by loading the row, setting mainUrl and writing the
 * whole object back through the DAO.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_1 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;

	@Override
	protected void doUpdate(Context ctx) {

		try {
            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
			MicroApp microApp = microAppDao.queryForId(1L);

            // queryForId returns null when row 1 is absent; in that case nothing is written, but
            // the log line below still runs.
            if(microApp!=null){
                 microApp.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
                 microAppDao.update(microApp);
            }

			Log.e("Upgrade17_1", "Upgrade17_1");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade17_1", "Upgrade17_1" + e.getMessage());
		}
	}
}
