/*
 * Renames micro app 1 and sets the state of component 2 to 0, in each case by loading the row by
 * id, changing one field and updating it.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_3 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
    private Dao<Component, Long> comDao = null;

	@Override
	protected void doUpdate(Context ctx) {

		try {
			microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
            comDao = DBHelper.getInstance(ctx).getComponentDao();

			MicroApp microApp = microAppDao.queryForId(1L);
            if(microApp!=null){
                microApp.setName("\u4fe1\u606f\u53d1\u5e03");
                microAppDao.update(microApp);
            }
            // This lookup does not depend on the one above, so a missing micro app skips only its
            // own update. Id 2 is the id that Upgrade16 assigns to one component by name.
            Component component = comDao.queryForId(2L);
            if(component!=null){
                component.setState(0);
                comDao.update(component);
            }


			Log.e("Upgrade17_3", "Upgrade17_3");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade17_3", "Upgrade17_3" + e.getMessage());
		}
	}
}
