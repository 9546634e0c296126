/*
 * Adds preMessageId to t_m_chat and lastMessageId to t_m_conversation with unconditional ALTER
 * TABLE statements.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade19_31 extends AbstractUpgrade implements IUpgrader {

	/**
	 * Both DAOs are set on each doUpdate call and used only within it.
	 */
	private Dao<Chat, String> chatDao;
	private Dao<Conversation, Long> convDao;

	@Override
	protected void doUpdate(Context context) {
		try {
			chatDao = DBHelper.getInstance(context).getChatDao();
			convDao = DBHelper.getInstance(context).getConversationDao();
			// If this ALTER throws, for example because SQLite already has the column, the
			// conversation column below is not attempted and the exception is only logged.
			chatDao.executeRawNoArgs("alter table t_m_chat add COLUMN preMessageId VARCHAR");
			convDao.executeRawNoArgs("alter table t_m_conversation add COLUMN lastMessageId VARCHAR");
			Log.e("Upgrade19_31", "Upgrade19_31");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade19_31", "Upgrade19_31" + e.getMessage());
		}
	}
}
