/*
 * Adds rowId as BIGINT to t_m_article, then topArticles as VARCHAR to the navigation RSS and
 * column tables, using raw ALTER statements run in that order.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17 extends AbstractUpgrade implements IUpgrader {

	private Dao<Article, Long> articleDao = null;
	private Dao<NavigationRss, Long> rssDao = null;
	private Dao<Column, Long> columnDao = null;

	@Override
	protected void doUpdate(Context ctx) {

		// One try block covers all three statements: if the article column already exists, neither
		// topArticles column is added.
		try {
			articleDao = DBHelper.getInstance(ctx).getArticleDao();
			rssDao = DBHelper.getInstance(ctx).getNavRssDao();
			columnDao = DBHelper.getInstance(ctx).getColumnDao();

			// t_m_article
			// add rowId
			articleDao.executeRaw("alter table t_m_article add COLUMN rowId BIGINT");

			// t_m_navigationrss
			// add topArticles
			rssDao.executeRaw("alter table t_m_navigationrss add COLUMN topArticles VARCHAR");

			// t_m_column
			// add topArticles
			columnDao.executeRaw("alter table t_m_column add COLUMN topArticles VARCHAR");

		} catch (Exception e) {
			SeuLogUtil.error(e);
			// The log line appends the exception message, which shows the error that stopped the
			// remaining steps.
			Log.e("updateTo17", "updateTo17" + e.getMessage());
		}
	}
}
