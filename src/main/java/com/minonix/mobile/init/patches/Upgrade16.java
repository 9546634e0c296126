/*
 * Renumbers two rows of t_m_component, chosen by name, so that one ends with id 1 and the other
 * with id 2.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade16 extends AbstractUpgrade implements IUpgrader {

	private Dao<Component, Long> componentDao = null;

	@Override
	protected void doUpdate(Context ctx) {

		try {
			componentDao = DBHelper.getInstance(ctx).getComponentDao();
			// t_m_component
			// reassign ids, moving one row to a temporary id first

			componentDao.executeRaw("update t_m_component set id=999999 where name='\u6d88\u606f\u63d0\u9192'");
			// The row bound for id 2 was first parked at 999999. If it held id 1, that id is now
			// free when the other row takes it here. The next statement then moves the parked row
			// from 999999 to 2.
			componentDao.executeRaw("update t_m_component set id=1 where name='\u65b0\u95fb\u5c55\u793a'");
			componentDao.executeRaw("update t_m_component set id=2 where name='\u6d88\u606f\u63d0\u9192'");

		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("updateTo16", "updateTo16");
		}
	}
}
