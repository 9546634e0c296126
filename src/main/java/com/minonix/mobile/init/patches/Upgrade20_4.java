/*
 * Adds a nullable VARCHAR column transactionCountUrl to four app tables (t_m_microapp,
 * t_m_cacheapp, t_m_rankapp and t_m_recoapp), fetching each DAO right before its ALTER.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_4 extends AbstractUpgrade implements IUpgrader {

	/**
	 * Each DAO field starts null and is set only inside doUpdate, just before it is used.
	 */
	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<RankApp, Long> rankAppDao = null;
	private Dao<RecoApp, Long> recoAppDao = null;

	@Override
	protected void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			// The four ALTERs run in sequence in one try block; if one throws, for example because
			// the column is already there, the tables after it are not altered and the error is
			// only logged.
			microAppDao.executeRaw("alter table t_m_microapp add COLUMN transactionCountUrl VARCHAR");

			cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
			cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN transactionCountUrl VARCHAR");

			rankAppDao = DBHelper.getInstance(context).getRankAppDao();
			rankAppDao.executeRaw("alter table t_m_rankapp add COLUMN transactionCountUrl VARCHAR");

			recoAppDao = DBHelper.getInstance(context).getRecoAppDao();
			recoAppDao.executeRaw("alter table t_m_recoapp add COLUMN transactionCountUrl VARCHAR");
			// Logged at error level even on success.
			Log.e("Upgrade20_4", "Upgrade20_4");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade20_4", "Upgrade20_4" + e.getMessage());
		}
	}
}
