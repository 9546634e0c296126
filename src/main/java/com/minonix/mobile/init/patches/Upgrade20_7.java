/*
 * Adds an INTEGER column sort to t_m_dept_user, where existing rows get NULL; a failure, such as
 * the column already existing, is logged and swallowed.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_7 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			// The DAO is a local variable rather than a field, since it serves only this one
			// statement.
			Dao<DepartmentUser, Long> deptUserDao = DBHelper.getInstance(context).getDepartmentUserDao();
			deptUserDao.executeRaw("alter table t_m_dept_user add COLUMN sort INTEGER");
			Log.e("Upgrade20_7", "Upgrade20_7");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade20_7", "Upgrade20_7" + e.getMessage());
		}
	}
}
