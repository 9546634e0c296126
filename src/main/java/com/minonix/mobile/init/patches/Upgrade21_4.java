/*
 * Adds a url column to the site table, then clears the image loader's disk and memory caches. If
 * the ALTER throws, the catch logs the error and both cache clears are skipped.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade21_4 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			/**表结构和对象进行修改**/
			Dao<Site,Long> articleDao = DBHelper.getInstance(context).getSiteDao();
			articleDao.executeRaw("alter table t_m_site add COLUMN url VARCHAR");
			ImageLoader.getInstance().clearDiskCache();
    		ImageLoader.getInstance().clearMemoryCache();
			Log.e("Upgrade21_4", "Upgrade21_4");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade21_4", "Upgrade21_4" + e.getMessage());
		}

	}

}
