/*
 * Answers group-membership questions from the local member table, matching rows by boxId and, for
 * the user's own role, by the logged-in user id as a string; lookup failures are logged and
 * treated as not a member.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;

/**
 * 群成员身份查询：userLevel 2群主，1管理员
 */
public class ClusterUtil {
	public static boolean checkClusterManagerOrMaster(Context context, String clusterId) {
		// A missing row or an error yields -1, so both role checks return false.
		return getUserLevel(context, clusterId) >= 1;
	}

	/**
	 * 当前群(界面参数targetId为"b:群号")的群主是否为自己
	 */
	public static boolean checkClusterMaster(Activity activity) {
		String targetId = activity.getIntent().getStringExtra("targetId");
		// "b:123" yields "123"; with no colon indexOf is -1 and the whole id is used.
		return getUserLevel(activity, targetId.substring(targetId.indexOf(':') + 1)) == 2;
	}

	public static int getClusterMembers(Context context, String clusterId) {
		try {
			return (int) DBHelper.getInstance(context).getClusterMemberDao().queryBuilder().where()
					.eq("boxId", clusterId).countOf();
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return 0;
		}
	}

	private static int getUserLevel(Context context, String clusterId) {
		try {
			ClusterMember member = DBHelper.getInstance(context).getClusterMemberDao().queryBuilder().where()
					.eq("boxId", clusterId).and().eq("userId", SeuMobileUtil.getLoginUserId(context) + "")
					.queryForFirst();
			return member == null ? -1 : member.getUserLevel();
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return -1;
		}
	}
}
