/*
 * Saves conversations fetched from the server on a background thread, then posts
 * HttpQueryConvsEvent on the main thread so lists reload.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;

import java.util.List;

/**
 * 服务器取回的会话列表存入本地(按 userId+targetId 覆盖原会话)，完成后通知刷新
 */
class MyInsertConversationDBTask extends AsyncTask<List<Conversation>, Void, Void> {
	private Context context;

	MyInsertConversationDBTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(List<Conversation>... params) {
		try {
			Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
			for (Conversation conv : params[0]) {
				Conversation old = dao.queryBuilder().where().eq("userId", conv.getUserId()).and()
						.eq("targetId", conv.getTargetId()).queryForFirst();
				// Taking the id of the stored conversation with the same userId and targetId makes
				// createOrUpdate overwrite that row instead of inserting a duplicate.
				if (old != null) {
					conv.setId(old.getId());
				}
				dao.createOrUpdate(conv);
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		BusProvider.getInstance().post(new HttpQueryConvsEvent());
	}
}
