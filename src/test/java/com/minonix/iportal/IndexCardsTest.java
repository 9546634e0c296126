/*
 * Logs in, runs the DefaultAppInstallActivity that the login starts until four apps are stored,
 * then opens the home and checks its two card web views: one loads a card page from the server
 * that holds an expected text, the other a local card.html whose file holds another.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class IndexCardsTest extends StandInTest {
	/** What the home's card web views were given to load. */
	static List<String> loaded(View v, List<String> l) {
		// loaded walks the view tree depth first and collects the last URL of each SeuWebView that
		// has loaded one.
		if (v instanceof SeuWebView && shadowOf((SeuWebView) v).getLastLoadedUrl() != null) l.add(shadowOf((SeuWebView) v).getLastLoadedUrl());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) loaded(((ViewGroup) v).getChildAt(i), l);
		return l;
	}

	// 首页卡片：网址卡片从服务器加载，本地HTML卡片从安装包解出的页面加载
	@Test
	public void urlAndLocalHtmlCardsLoadTheirPages() throws Exception {
		AppTestSupport.login("zhangsan", "123456");
		Intent next = null;
		// Reads every activity started on the application and keeps the last install screen among
		// them.
		for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(DefaultAppInstallActivity.class.getName())) next = i;
		final DefaultAppInstallActivity d = Robolectric.buildActivity(DefaultAppInstallActivity.class, next).setup().get();
		// Four stored apps and a finishing install screen together mark the default installs as
		// complete.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(d).getMicroAppDao().countOf() == 4 && d.isFinishing());

		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> loaded(a.getWindow().getDecorView(), new ArrayList<String>()).size() == 2);
		String url = null, local = null;
		for (String u : loaded(a.getWindow().getDecorView(), new ArrayList<String>()))
			if (u.startsWith("file:///")) local = u;
			else url = u;
		assertTrue(url, url.startsWith(server.baseUrl() + "/_app/web/102/card?"));
		assertTrue(AppTestSupport.fetch(url, null).contains("成绩速览"));
		assertTrue(local, local.contains("/apps/101/www/card.html?"));
		assertTrue(new String(Files.readAllBytes(new File(local.substring(7, local.indexOf('?'))).toPath()), "UTF-8").contains("今日课程"));
	}
}
