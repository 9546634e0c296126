/*
 * Drives the article publishing screens against a PortalServer that each test starts and stops,
 * with the client configured for it, the local database seeded and a user logged in. Every test
 * enters through openFolder, which picks the first site and clicks a folder row. It then works on
 * the list in edit mode and checks both the rendered rows and the server's stored publishArticles
 * data or recorded requests. Robolectric does not launch started screens on its own, so next takes
 * the matching Intent, the test builds that activity itself, and answers travel back through
 * receiveResult.
 */
package com.minonix.iportal.app.publisharticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.news.NewsLogin;
import com.minonix.iportal.server.PortalServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class PublishArticleTest {
	/**
	 * Server for the current test; article and the request assertions read its state, and tearDown
	 * stops it.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		// applyClientConfig takes the started server, so startServer has to run first.
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		NewsLogin.login("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Scans the server's publishArticles array for an exact title and returns the first match, or
	 * null when none has it; the delete test relies on that null to confirm removal.
	 */
	private JSONObject article(String title) {
		for (Object o : server.data.getJSONArray("publishArticles"))
			if (((JSONObject) o).getString("title").equals(title)) return (JSONObject) o;
		return null;
	}

	/**
	 * Builds a fresh row view and reads the article title when that view exists and is visible;
	 * otherwise it reads txt_dept_conncat, which is what folder rows show, so row 1 of an opened
	 * folder yields the sub-folder name.
	 */
	private static String title(ListView l, int position) {
		View row = l.getAdapter().getView(position, null, l);
		TextView t = (TextView) row.findViewById(R.id.publish_article_title);
		return t != null && t.getVisibility() == View.VISIBLE ? t.getText().toString()
				: ((TextView) row.findViewById(R.id.txt_dept_conncat)).getText().toString();
	}

	/** The screen a started: the app also starts others meanwhile (after the login, say). */
	private static Intent next(Activity a, Class<?> screen) {
		// Consumes started intents in order and drops those for other classes, so a skipped intent
		// is gone for later calls; returns null once the queue is empty.
		for (Intent i; (i = Shadows.shadowOf(a).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(screen.getName())) return i;
		return null;
	}

	/** The publish app: the site, then a folder of the CMS with its sub-folder and my articles. */
	private PublishArticleActivity openFolder(int row) throws Exception {
		ArticleSiteSelectActivity s = Robolectric.buildActivity(ArticleSiteSelectActivity.class).setup().get();
		ListView sites = (ListView) s.findViewById(R.id.siteListView);
		// The site list fills asynchronously, and clicking before both sites arrive would hit an
		// empty adapter.
		AppTestSupport.waitFor(() -> sites.getAdapter().getCount() == 2);
		sites.performItemClick(null, 0, 0);
		PublishArticleActivity p = Robolectric.buildActivity(PublishArticleActivity.class, next(s, PublishArticleActivity.class)).setup().get();
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 4); // header, 新闻稿件, 公告稿件, footer
		// Only starts loading the folder; callers wait for the new row count themselves.
		l.performItemClick(null, row, 0);
		return p;
	}

	@Test
	public void browseAFolderAndPublishADraft() throws Exception {
		PublishArticleActivity p = openFolder(1);
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		// Five rows are header, sub-folder, two articles and footer, which puts the articles at
		// positions 2 and 3.
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 5);
		assertEquals("院系稿件", title(l, 1));
		assertEquals("社团招新", title(l, 2));
		assertEquals("运动会报道", title(l, 3));
		// In edit mode a row click selects the article instead of opening it.
		p.findViewById(R.id.right_actionbar_base).performClick(); // 编辑
		assertEquals(View.VISIBLE, p.findViewById(R.id.article_publish).getVisibility());
		l.performItemClick(null, 3, 0);
		p.findViewById(R.id.article_publish).performClick();
		// Publishing is asynchronous, so both the server's state 3 and the row's refreshed state
		// label are polled.
		AppTestSupport.waitFor(() -> article("运动会报道").getIntValue("state") == 3);
		AppTestSupport.waitFor(() -> "已发布".equals(((TextView) l.getAdapter().getView(3, null, l).findViewById(R.id.publish_article_state)).getText().toString()));
	}

	@Test
	public void aFolderWithoutRightsOffersNeitherDeleteNorPublish() throws Exception {
		// Row 2 is the second folder, where only the edit action may be offered.
		PublishArticleActivity p = openFolder(2);
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		// Three rows: header, one entry, footer.
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 3);
		p.findViewById(R.id.right_actionbar_base).performClick();
		assertEquals(View.GONE, p.findViewById(R.id.article_delete).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.article_publish).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.article_edit).getVisibility());
	}

	@Test
	public void createAnArticleWithAPictureAndPublishIt() throws Exception {
		PublishArticleActivity p = openFolder(1);
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 5);
		p.findViewById(R.id.right_actionbar_base).performClick();
		p.findViewById(R.id.article_add).performClick();
		PublishArticleCreateActivity c = Robolectric.buildActivity(PublishArticleCreateActivity.class, next(p, PublishArticleCreateActivity.class)).setup().get();
		((EditText) c.findViewById(R.id.article_title)).setText("迎新晚会");
		((EditText) c.findViewById(R.id.article_content)).setText("迎新晚会周五举行。");
		GridView photos = (GridView) c.findViewById(R.id.article_create_photo);
		// Picking the "+" cell starts the picture picker, whose intent is captured so its result
		// can be delivered back.
		photos.performItemClick(null, 0, 0); // the "+" cell
		Intent pick = next(c, SelectArticlePicWindow.class);
		// A small temp file is written, and its path is passed below as the thumb, real and
		// original URL alike.
		File jpg = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			out.write(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
		}
		Shadows.shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("thumbUrl", jpg.getPath())
				.putExtra("realUrl", jpg.getPath()).putExtra("oriUrl", jpg.getPath()));
		c.findViewById(R.id.right_actionbar_base).performClick(); // 完成
		// The Done button opens SaveArticleMenuWindow. The test builds it, clicks its publish
		// entry and hands that window's result to the create screen, which sends the create
		// request.
		Intent menu = next(c, SaveArticleMenuWindow.class);
		SaveArticleMenuWindow w = Robolectric.buildActivity(SaveArticleMenuWindow.class, menu).setup().get();
		w.findViewById(R.id.publish_pop_pa).performClick();
		Shadows.shadowOf(c).receiveResult(menu, Shadows.shadowOf(w).getResultCode(), Shadows.shadowOf(w).getResultIntent());
		AppTestSupport.waitFor(() -> article("迎新晚会") != null);
		JSONObject a = article("迎新晚会");
		assertEquals(3, a.getIntValue("state"));
		assertEquals(1, a.getJSONArray("images").size());
		// The picture reaches the server as the multipart file zipFile of the first create
		// request.
		assertTrue(server.requests("/_pub/publish/create").get(0).files.containsKey("zipFile"));
	}

	@Test
	public void switchTheSiteByTheTitleAndBrowseItsFolders() throws Exception {
		PublishArticleActivity p = openFolder(1);
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 5);
		// The title bar opens the site picker, and the intent is kept so the picker's result can
		// be returned to p.
		p.findViewById(R.id.center_actionbar_base).performClick(); // the title: 选择站点
		Intent pick = next(p, ArticleSiteSelectActivity.class);
		ArticleSiteSelectActivity s = Robolectric.buildActivity(ArticleSiteSelectActivity.class, pick).setup().get();
		ListView sites = (ListView) s.findViewById(R.id.siteListView);
		AppTestSupport.waitFor(() -> sites.getAdapter().getCount() == 2);
		sites.performItemClick(null, 1, 0);
		// Choosing a site finishes the picker with a result rather than starting a new list
		// screen.
		assertTrue(s.isFinishing());
		Shadows.shadowOf(p).receiveResult(pick, Shadows.shadowOf(s).getResultCode(), Shadows.shadowOf(s).getResultIntent());
		// After the result the list reloads for the second site, with its single folder at row 1,
		// and the title bar takes the site's name.
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 3 && "研招动态".equals(title(l, 1)));
		assertEquals("东方大学研究生院", ((TextView) p.findViewById(R.id.title_actionbar_base)).getText().toString());
		l.performItemClick(null, 1, 0);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 3 && "复试名单公布".equals(title(l, 1)));
	}

	/**
	 * Reads publish_article_state from a freshly built row without a null check, so the position
	 * must be an article row.
	 */
	private static String state(ListView l, int position) {
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(R.id.publish_article_state)).getText().toString();
	}

	@Test
	public void editAnArticleWrittenOnTheWebAndSaveIt() throws Exception {
		PublishArticleActivity p = openFolder(1);
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 5);
		p.findViewById(R.id.right_actionbar_base).performClick();
		l.performItemClick(null, 2, 0); // 社团招新, written on the web
		p.findViewById(R.id.article_edit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] edit = new Intent[1]; // the dialog's button answers through the main looper
		// The one-element array lets the lambda store the intent it polls for, since captured
		// locals must be effectively final.
		AppTestSupport.waitFor(() -> (edit[0] = next(p, PublishArticleCreateActivity.class)) != null);
		PublishArticleCreateActivity c = Robolectric.buildActivity(PublishArticleCreateActivity.class, edit[0]).setup().get();
		EditText content = (EditText) c.findViewById(R.id.article_content);
		// The create screen loads the article's content from the server, so its text appears only
		// after a wait.
		AppTestSupport.waitFor(() -> "社团招新开始。".equals(content.getText().toString()));
		assertEquals("社团招新", ((EditText) c.findViewById(R.id.article_title)).getText().toString());
		content.setText("社团招新开始，周五截止。");
		c.findViewById(R.id.right_actionbar_base).performClick(); // 完成
		Intent menu = next(c, SaveArticleMenuWindow.class);
		SaveArticleMenuWindow w = Robolectric.buildActivity(SaveArticleMenuWindow.class, menu).setup().get();
		// The save entry, unlike publish, stores the article as a draft: the update request names
		// article 802 and the server keeps state 1.
		w.findViewById(R.id.save_pop_pa).performClick();
		Shadows.shadowOf(c).receiveResult(menu, Shadows.shadowOf(w).getResultCode(), Shadows.shadowOf(w).getResultIntent());
		AppTestSupport.waitFor(() -> c.isFinishing());
		assertEquals("802", server.requests("/_pub/publish/update").get(0).p("articleId"));
		assertEquals("社团招新开始，周五截止。", article("社团招新").getString("content"));
		assertEquals(1, article("社团招新").getIntValue("state"));
		// Returning the create screen's result code with no data makes the list reload, and row 2
		// then shows the draft label.
		Shadows.shadowOf(p).receiveResult(edit[0], Shadows.shadowOf(c).getResultCode(), null);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 5 && "草稿".equals(state(l, 2)));
	}

	@Test
	public void cancelThePublicationOfOneArticleAndDeleteAnother() throws Exception {
		PublishArticleActivity p = openFolder(1);
		ListView l = (ListView) p.findViewById(R.id.app_publish_article_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 5);
		p.findViewById(R.id.right_actionbar_base).performClick();
		l.performItemClick(null, 2, 0); // 社团招新, published
		// Cancelling publication sets the server state back to 1 and relabels the row as a draft,
		// both polled.
		p.findViewById(R.id.article_cancel).performClick();
		AppTestSupport.waitFor(() -> article("社团招新").getIntValue("state") == 1);
		AppTestSupport.waitFor(() -> "草稿".equals(state(l, 2)));

		// Selection toggles, so this click deselects row 2 and the delete acts only on row 3.
		l.performItemClick(null, 2, 0); // unselect it
		l.performItemClick(null, 3, 0); // 运动会报道
		p.findViewById(R.id.article_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the confirmed delete the count drops from 5 to 4, the server no longer holds the
		// article, and row 2 keeps the unpublished one.
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 4);
		assertEquals(null, article("运动会报道"));
		assertEquals("社团招新", title(l, 2));
	}
}
