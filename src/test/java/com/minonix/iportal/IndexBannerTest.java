/*
 * Opens the home screen and taps four banner pages by title, checking that each opens its own
 * screen: an article detail for id 1 loading the server's page, an outside-link page loading its
 * address, a news column whose pager fills with five columns, and a chooser wrapping a mail
 * intent. home and tap are reused by other home tests.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.news.OutLilnkArticleDetailActivity;
import com.minonix.iportal.news.TempNewsMainActivity;
import com.minonix.iportal.view.IndexViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class IndexBannerTest extends StandInTest {
	/** The home page once its default apps are in (首页大图, 应用导航 and the apps' cards). */
	static MainActivity home() throws Exception {
		// Three grid children, two default apps plus the add tile, mark the default installs as
		// done before any banner is tapped.
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> a.findViewById(R.id.appInfo_index) != null
				&& ((GridView) a.findViewById(R.id.appInfo_index)).getChildCount() == 3);
		return a;
	}

	/** Taps the banner page with this title; the screen it opens. */
	static Intent tap(MainActivity a, String title) {
		while (shadowOf(a).getNextStartedActivity() != null) ;
		IndexViewPager p = (IndexViewPager) a.findViewById(R.id.imageview_pager_index);
		for (int i = 0; i < p.getAdapter().getCount(); i++) {
			// Each page is selected without animation so its view is a pager child; titles are
			// compared on every child because child order need not follow page order.
			p.setCurrentItem(i, false);
			for (int c = 0; c < p.getChildCount(); c++)
				if (title.equals(((TextView) p.getChildAt(c).findViewById(R.id.index_all_photo_title)).getText().toString())) {
					p.getChildAt(c).performClick();
					return shadowOf(a).getNextStartedActivity();
				}
		}
		// No page carried the title, so the title itself is the failure message.
		throw new AssertionError(title);
	}

	// 首页大图轮播：文章、外部链接、栏目、邮件链接各打开自己的页面
	@Test
	public void bannerOpensArticleLinkColumnAndMail() throws Exception {
		// Registers an activity for the mailto SENDTO intent so the package manager can resolve
		// the intent the mail banner builds.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		Intent write = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:xiaoban@example.edu.cn"));
		shadowOf(AppTestSupport.context().getPackageManager()).addResolveInfoForIntent(write, mail);
		MainActivity a = home();
		Intent i = tap(a, "新学期开学典礼举行");
		assertEquals(ArticleDetailNoExtraActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1L, i.getLongExtra("articleId", 0));
		ArticleDetailNoExtraActivity article = Robolectric.buildActivity(ArticleDetailNoExtraActivity.class, i).setup().get();
		// The article screen loads the server's public page for the id passed in the intent.
		assertEquals(server.baseUrl() + "/_pub/page?id=1",
				shadowOf((android.webkit.WebView) article.findViewById(R.id.detail_webview_article)).getLastLoadedUrl());
		i = tap(a, "校园开放日");
		assertEquals(OutLilnkArticleDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://www.example.edu.cn/open-day", i.getStringExtra("articleUrl"));
		OutLilnkArticleDetailActivity page = Robolectric.buildActivity(OutLilnkArticleDetailActivity.class, i).setup().get();
		assertEquals("http://www.example.edu.cn/open-day",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.outlink_article_webview)).getLastLoadedUrl());
		i = tap(a, "校园新闻");
		assertEquals(TempNewsMainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1L, i.getLongExtra("siteId", 0));
		TempNewsMainActivity column = Robolectric.buildActivity(TempNewsMainActivity.class, i).setup().get();
		ViewPager pager = (ViewPager) column.findViewById(R.id.fragment_view_pager);
		// The columns arrive from the server after the activity starts, so the count is polled.
		AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 5); // the site's first-level columns
		assertEquals("校园新闻", pager.getAdapter().getPageTitle(0));
		i = tap(a, "校长信箱");
		// The mail banner opens a chooser whose wrapped intent keeps the mailto data set up above.
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals(write.getDataString(), ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}
}
