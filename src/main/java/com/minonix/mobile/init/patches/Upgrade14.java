/*
 * Migrates the local database one step: it adds columns to the user, friend and department tables,
 * rewrites the stored fields of micro apps 1 to 3, and then wipes the cached login user, user
 * icons and user and department tables. Every step sits in one try block, so the first exception
 * ends the pass and is only logged, leaving all later steps undone. Icons are removed before the
 * user table is cleared because the loop reads their URLs from those rows.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class Upgrade14 extends AbstractUpgrade implements IUpgrader {

	/**
	 * The four DAOs are filled from the shared DBHelper instance on each doUpdate call and are
	 * used only inside that call.
	 */
	private Dao<User, Long> userDao = null;
	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<Friend, Long> friendDao = null;
	private Dao<Department, Long> deptDao = null;

	@Override
	protected void doUpdate(Context ctx) {

		try {
			userDao = DBHelper.getInstance(ctx).getUserDao();
			microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
			friendDao = DBHelper.getInstance(ctx).getFriendDao();
			deptDao = DBHelper.getInstance(ctx).getDeptDao();

			// t_m_user
			// add selefIntroduce, dormitoryTel, isActivated
			userDao.executeRaw("alter table t_m_user add COLUMN selefIntroduce VARCHAR");
			// Each ALTER adds one column with no check for an existing one; if the column is
			// already there the database rejects the statement, and the outer catch skips
			// everything after it.
			userDao.executeRaw("alter table t_m_user add COLUMN dormitoryTel VARCHAR");
			userDao.executeRaw("alter table t_m_user add COLUMN isActivated smallint");

			// t_m_friend
			// add isActivated
			friendDao.executeRaw("alter table t_m_friend add COLUMN isActivated smallint");

			// t_m_department
			// add sort
			deptDao.executeRaw("alter table t_m_department add COLUMN sort INTEGER");

			// t_m_microapp
			microAppDao.executeRaw("update t_m_microapp set orginAppId=1, isDownload=1,  authType = 0, iconUrl='"
					+ "http://mobile.campus.example/"
					+ "_upload/appstore/771af649-f098-4b67-86e7-625b5fd6c0c9/res/icon/icon.png"
					+ "',downloadUrl='" + Urls.URL_APP_STORE + "/_upload/appstore/"
					+ "5b6fede0-74e5-405b-a61c-53a091a05dcf" + "/"
					+ "5b6fede0-74e5-405b-a61c-53a091a05dcf" + ".zip" + "' where id=" + 1 + "");
			// Rows 1 and 2 get the same iconUrl, downloadUrl and authType and differ only in
			// orginAppId. The downloadUrl host comes from Urls.URL_APP_STORE, while the icon host
			// is fixed in the string.
			microAppDao.executeRaw("update t_m_microapp set orginAppId=2, isDownload=1,  authType = 0, iconUrl='"
					+ "http://mobile.campus.example/"
					+ "_upload/appstore/771af649-f098-4b67-86e7-625b5fd6c0c9/res/icon/icon.png"
					+ "',downloadUrl='" + Urls.URL_APP_STORE + "/_upload/appstore/"
					+ "5b6fede0-74e5-405b-a61c-53a091a05dcf" + "/"
					+ "5b6fede0-74e5-405b-a61c-53a091a05dcf" + ".zip" + "' where id=" + 2 + "");
			// Row 3 has its own icon and archive path, and its authType is 2 instead of 0.
			microAppDao.executeRaw("update t_m_microapp set orginAppId=3, isDownload=1,  authType = 2, iconUrl='"
					+ "http://mobile.campus.example/"
					+ "_upload/appstore/335d177d-63e0-43c8-a996-dadccc0b4e63/res/icon/icon.png"
					+ "',downloadUrl='" + Urls.URL_APP_STORE + "/_upload/appstore/"
					+ "335d177d-63e0-43c8-a996-dadccc0b4e63" + "/"
					+ "335d177d-63e0-43c8-a996-dadccc0b4e63" + ".zip" + "' where id=" + 3 + "");

			// clear persistUser;
			PreferenceUtil.getInstance(ctx).clearPersistUser();

			// clear image disk cache
			try {
				// Only an SQLException from reading users is caught here, so the table clears
				// below still run after it. Any other failure inside the loop reaches the outer
				// catch instead and skips those clears.
				List<User> users = userDao.queryForAll();
				if (users != null && users.size() > 0) {
					for (User user : users) {
						// The disk cache entry is keyed by the user's icon URL, and the file is
						// deleted only when it exists on disk.
						File image = ImageLoader.getInstance().getDiskCache().get(user.getIconUrl());
						if (image.exists()) {
							image.delete();
						}
					}
				}
			} catch (SQLException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			}

			// clear department
			TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
			// clear departmentUser
			TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
			// clear user
			TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);

		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("updateTo14", "updateTo14");
		}
	}
}
