/*
 * Works through two ORMLite DAOs from the DBHelper singleton: a lookup and update of micro app 3,
 * then a filtered component query whose rows are each updated.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;
import java.util.List;

/**
 * 将id为3的微应用改名为“学校网站”，禁用id为1和3以外的其他组件
 */
public class DhuCustom17_3 implements ICustomUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<Component, Long> comDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			comDao = DBHelper.getInstance(context).getComponentDao();
			MicroApp app3 = microAppDao.queryForId((long) 3);
			if (app3 != null) {
				app3.setName("学校网站");
				microAppDao.update(app3);
			}
			// Builds WHERE id <> 1 AND id <> 3, so with components 1 to 5, rows 2, 4 and 5 get
			// state 0.
			List<Component> coms = comDao.queryBuilder().where().ne("id", 1)
					.and().ne("id", 3).query();
			for (final Component component : coms) {
				if (component != null) {
					component.setState(0);// 不显示
					comDao.update(component);
				}
			}
			Log.e("DhuCustom17_3", "DhuCustom17_3");
		} catch (SQLException e) {

			// A failure ends the run early without undoing earlier updates, and is logged rather
			// than rethrown.
			SeuLogUtil.error(e);
			Log.e("DhuCustom17_3", "DhuCustom17_3" + e.getMessage());
		}
	}
	
}
