/*
 * Deletes the component with id 2 and, only in that case, adds a dateFormat VARCHAR column to
 * t_m_article; when no component 2 exists, neither step runs.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_9 extends AbstractUpgrade implements IUpgrader {

	private Dao<Component, Long> componmentDao;
	/**
	 * Set only when component 2 is found; otherwise it stays null.
	 */
	private Dao<Article, Long> articleDao = null;

	@Override
	protected void doUpdate(Context context) {
		try {
			componmentDao = DBHelper.getInstance(context).getComponentDao();

			Component component = componmentDao.queryForId(2L);
			if (component != null) {
				componmentDao.delete(component);

				articleDao = DBHelper.getInstance(context).getArticleDao();
				// Runs after the delete, so if this ALTER throws, the component is already gone
				// and the exception is only logged.
				articleDao.executeRaw("alter table t_m_article add COLUMN dateFormat VARCHAR");
			Log.e("Upgrade20_9", "Upgrade20_9");
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade20_9", "Upgrade20_9" + e.getMessage());
		}
	}
}
