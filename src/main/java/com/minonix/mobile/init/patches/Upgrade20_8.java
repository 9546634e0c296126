/*
 * Renames the component with id 1 to the fixed name below and writes it back; if no such row
 * exists, nothing changes.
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

public class Upgrade20_8 extends AbstractUpgrade implements IUpgrader {

	private Dao<Component, Long> componmentDao;

	@Override
	protected void doUpdate(Context context) {
		try {
			componmentDao = DBHelper.getInstance(context).getComponentDao();

			// queryForId returns null when id 1 is absent, and the check below turns that into a
			// no-op.
			Component component = componmentDao.queryForId(1L);
			if (component != null) {
				component.setName("首页大图");
				// createOrUpdate updates the row found above, because its id is already in the
				// table.
				componmentDao.createOrUpdate(component);
				Log.e("Upgrade20_8", "Upgrade20_8");
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade20_8", "Upgrade20_8" + e.getMessage());
		}
	}
}
