/*
 * Adds lastMessageId to t_m_conversation and preMessageId to t_m_chat only where each is missing.
 * It detects a column by reading the column names of an empty query, so it works whether or not
 * those columns already exist.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_2 extends AbstractUpgrade implements IUpgrader {

	private Dao<Chat, String> chatDao;
	private Dao<Conversation, Long> convDao;

	@Override
	protected void doUpdate(Context context) {
		try {
			chatDao = DBHelper.getInstance(context).getChatDao();
			convDao = DBHelper.getInstance(context).getConversationDao();

			//判断convDao
			boolean isContains = false;
			// The where 1=2 condition returns no rows, but the result still carries the table's
			// column names for the check below.
			GenericRawResults<String[]> rawResults = convDao.queryRaw("select * from t_m_conversation where 1=2");
			String[] names = rawResults.getColumnNames();
			for (String name : names) {
				// The match ignores case, so lastmessageid also counts.
				if (name.equalsIgnoreCase("lastMessageId")) {
					isContains = true;
					break;
				}
			}

			if (!isContains) {
				convDao.executeRaw("alter table t_m_conversation add COLUMN lastMessageId VARCHAR");
				Log.e("Upgrade20_2", "Upgrade20_2convDao");
			}

			//判断chatDao
			isContains = false;
			GenericRawResults<String[]> rawResults2 = chatDao.queryRaw("select * from t_m_chat where 1=2");
			String[] names2 = rawResults2.getColumnNames();
			for (String name : names2) {
				if (name.equalsIgnoreCase("preMessageId")) {
					isContains = true;
					break;
				}
			}

			if (!isContains) {
				chatDao.executeRaw("alter table t_m_chat add COLUMN preMessageId VARCHAR");
				Log.e("Upgrade20_2", "Upgrade20_2chatDao");
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade20_2", "Upgrade20_2" + e.getMessage());
		}
	}
}
