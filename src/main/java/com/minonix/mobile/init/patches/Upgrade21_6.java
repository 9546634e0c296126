/*
 * Adds a certSHA1 VARCHAR column to five app tables wherever it is missing. doUpdate gets each
 * table's ORMLite DAO from the shared DBHelper and passes it, with the table name, to alterTable.
 * alterTable reads the table's column names and runs ALTER TABLE only when certSHA1 is absent, so
 * a second run leaves the tables unchanged. All five tables sit in one try block: the first one
 * that throws stops the rest, and the exception is only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade21_6 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;
	private Dao<RankApp, Long> rankAppDao = null;
	private Dao<RecoApp, Long> recoAppDao = null;

	@Override
	protected void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
			updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
			rankAppDao = DBHelper.getInstance(context).getRankAppDao();
			recoAppDao = DBHelper.getInstance(context).getRecoAppDao();

			alterTable(microAppDao,"t_m_microapp");
			alterTable(cacheAppDao,"t_m_cacheapp");
			alterTable(updateAppDao,"t_m_updateapp");
			alterTable(rankAppDao,"t_m_rankapp");
			alterTable(recoAppDao,"t_m_recoapp");

			Log.e("Upgrade21_6", "Upgrade21_6");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade21_6", "Upgrade21_6" + e.getMessage());
		}
	}

	private void alterTable(Dao<?, Long> dao ,String tableName) throws Exception {
		// The always-false condition 1=2 returns no rows, but the result still carries the column
		// names, so the schema is read without fetching any data.
		String sql = "select * from "+tableName+" where 1=2";
		GenericRawResults<String[]> aaRawResults = dao.queryRaw(sql);
		String[] needs = aaRawResults.getColumnNames();
		boolean isNeedUpgrade = false;
		// The match ignores case, so a column named CERTSHA1 also counts as present. isNeedUpgrade
		// becomes true when the column is found, and the ALTER is then skipped.
		for (String type : needs) {
		    if(type.equalsIgnoreCase("certSHA1"))
		    {
		    	isNeedUpgrade = true;
		    	break;
		    }
		}
		if(!isNeedUpgrade)
		{
			sql = "alter table " + tableName + " add COLUMN certSHA1 VARCHAR";
			dao.executeRaw(sql);
			Log.e("Upgrade21_6", "Upgrade21_6"+tableName);
		}
	}
}
