/*
 * Renames micro apps with one raw SQL UPDATE on t_m_microapp, changing every row named '资讯头条' to
 * '校园头条'.
 */
package com.minonix.mobile.init.custom.sjtu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

public class SjtuCustom19_25 implements ICustomUpgrader {
	private Dao<MicroApp, Long> microAppDao = null;
	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			// The match is on the exact old name, so rows already renamed are left alone and a
			// rerun changes nothing.
			microAppDao.executeRaw("update t_m_microapp set name='校园头条' where name='资讯头条'");
			Log.e("SjtuCustom19_25","SjtuCustom19_25");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("SjtuCustom19_25","SjtuCustom19_25"+e.getMessage());
		}
	}

}
