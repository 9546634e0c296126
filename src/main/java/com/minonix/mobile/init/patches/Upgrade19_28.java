/*
 * Logs the user out: it wipes persisted and cached preference data, resets the static login flag,
 * empties seven user, contact and RSS tables, then clears cookies. All steps share one try block,
 * so an exception from any step skips every later step and is only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade19_28 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			// 清空PreferenceUtil中的用户持久化数据及缓存
			PreferenceUtil.getInstance(context).clearPersistUser();
			PreferenceUtil.getInstance(context).clearCacheSys();
			PreferenceUtil.getInstance(context).clearCacheUser();
			// The static flag is reset alongside the stored data so the in-memory login state
			// matches the wiped preferences.
			MainActivity.isLogin = false;
			// 清空User、NavigationRss、RssOption、Friend、Group、Department、DepartmentUser
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), Department.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), DepartmentUser.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), User.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), NavigationRss.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), RssOption.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), Friend.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), Group.class);
			// 清空cookie缓存
			LoginService.getInstance().clearCookie();
			Log.e("Upgrade19_28", "Upgrade19_28清理用户登录信息");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade19_28", "Upgrade19_28" + e.getMessage());
		}
	}
}
