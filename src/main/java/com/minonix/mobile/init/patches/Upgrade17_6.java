/*
 * Adds a smallint sort column to the micro app, cache app and update app tables, in that order,
 * each through its own DAO from DBHelper.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_6 extends AbstractUpgrade implements IUpgrader {

    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;
    private Dao<UpdateApp, Long> updateAppDao = null;


    @Override
    protected void doUpdate(Context ctx) {

        try {
            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
            // There is no check for an existing column. If t_m_microapp already has sort, the
            // ALTER throws and the catch also skips the cacheapp and updateapp steps, so the three
            // tables can end up with different columns.
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN sort smallint");

            cacheAppDao = DBHelper.getInstance(ctx).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN sort smallint");

            updateAppDao = DBHelper.getInstance(ctx).getUpdateAppDao();
            updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN sort smallint");

            // This log line is reached only after all three ALTERs have run.
            Log.e("Upgrade17.6", "Upgrade17.6");
        } catch (Exception e) {
            SeuLogUtil.error(e);
            Log.e("Upgrade17.6", "Upgrade17.6" + e.getMessage());
        }
    }
}
