/*
 * Adds an isDisplayTitle smallint column to t_m_hparticle with a single ALTER statement.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_91 extends AbstractUpgrade implements IUpgrader {

    private Dao<HomePageArticle, Long> hpDao = null;

    @Override
    protected void doUpdate(Context ctx) {

        try {
            hpDao = DBHelper.getInstance(ctx).getHomePageArticleDao();
            // Unlike Upgrade17_9, this does not check for the column first. If it already exists
            // the statement throws, the catch only logs it, and doUpdate still returns normally.
            hpDao.executeRaw("alter table t_m_hparticle add COLUMN isDisplayTitle smallint");
            Log.e("Upgrade17_91", "Upgrade17_91");
        } catch (Exception e) {
            SeuLogUtil.error(e);
            Log.e("Upgrade17_91", "Upgrade17_91" + e.getMessage());
        }
    }
}
