/*
 * Lets a page open a news article or a column list: showNewsDetail starts the article screen,
 * showColumnList posts an event on the app bus, and any other action is ignored. No permission
 * check runs and the result is always null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.WidgetGetNewsEvent;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.Map;

public class WidgetGetNewsCall implements JsCall {

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, final Callback callback) {

		if ("showNewsDetail".equals(action)) {
			Intent intent = new Intent(webView.getContext(),
					ArticleDetailNoExtraActivity.class);
			final String siteId = params.get("siteId");
			final String siteName = params.get("siteName");
			final String articleId = params.get("articleId");
			final String articleTitle = params.get("articleTitle");
			final String url = params.get("url");

			// articleId and siteId must parse as long; a missing or malformed value throws
			// NumberFormatException before the screen starts, and exec reports it as an ERROR.
			intent.putExtra("articleId", Long.parseLong(articleId));
			intent.putExtra("siteId", Long.parseLong(siteId));
			intent.putExtra("articleUrl", url);
			intent.putExtra("articleTitle", articleTitle);
			intent.putExtra("siteName", siteName);
			intent.putExtra("commentNeedConfirm", -1);
			intent.putExtra("commentState", -1);
			JSUtil.startActivity(webView.getContext(), intent);
			// Stored only on this path; showColumnList leaves NEED_REFRESH_INDEX untouched.
			PreferenceUtil.getInstance(webView.getContext()).savePersistSys(
					"NEED_REFRESH_INDEX", false);

		} else if ("showColumnList".equals(action)) {

			final String siteId = params.get("siteId");
			final String columnId = params.get("columnId");
			final String columnName = params.get("columnName");

			BusProvider.getInstance().post(
					new WidgetGetNewsEvent(siteId, columnId, columnName));
		}

		return null;
	}

}
