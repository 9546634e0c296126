/*
 * Drives the article page against a local PortalServer. The first test opens an article from the
 * news tab, then shares it, adds it to favourites and posts two comments, checking both the
 * server's stored data and the comment list. The second test checks how the commentState extra
 * changes what sending a comment does: show a refusal toast, open a login screen, or post through
 * the anonymous endpoint. Each test builds the server and database before any activity and stops
 * the server afterwards.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class ArticleDetailTest {
	/**
	 * A new server is started in setUp and stopped in tearDown; tests read both its recorded
	 * requests and its data object.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		MainActivity.isLogin = false; // as in a fresh process: nobody signed in yet
		// The server must be running before applyClientConfig, which takes it as its argument, and
		// both come before any activity is built.
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The popup opened by more_fun_detail is not in the activity's view tree, so its buttons are
	 * found through the list of window views. The test clicks more_fun_detail right before each
	 * call, so the newest window is the popup just opened.
	 */
	private static android.view.View popup() {
		java.util.List<android.view.View> views = android.view.WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1); // the window the more popup opened last
	}

	@Test
	public void readShareFavourAndCommentAnArticleFromTheNewsTab() throws Exception {
		// Signing in first puts the favourite under user 1001's entry in newsFavorites.
		NewsLogin.login("zhangsan", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.news_footer).performClick();
		// The news list is created after the tab switch, so the test waits for it before casting.
		AppTestSupport.waitFor(() -> main.findViewById(R.id.listview_index_news2) != null);
		ListView list = (ListView) main.findViewById(R.id.listview_index_news2);
		// Thirteen rows are one header, the carousel, ten articles and a footer, so position 2 is
		// the first article.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 13);
		list.performItemClick(null, 2, 0); // the newest article, under the headline carousel
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleDetailNoExtraActivity.class.getName(), open.getComponent().getClassName());
		// The detail page is built from the exact intent the list started, so it sees the extras
		// the list passed.
		ArticleDetailNoExtraActivity a = Robolectric.buildActivity(ArticleDetailNoExtraActivity.class, open).setup().get();

		a.findViewById(R.id.more_fun_detail).performClick();
		popup().findViewById(R.id.share_detail).performClick();
		Intent share = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the article's public page URL; id=14 shows that position 2 mapped to
		// article 14.
		assertEquals(server.baseUrl() + "/_pub/page?id=14", share.getStringExtra(Intent.EXTRA_TEXT));

		a.findViewById(R.id.more_fun_detail).performClick();
		popup().findViewById(R.id.fav_detail).performClick();
		// The check is a substring of the serialised array, so it holds wherever the new favourite
		// lands in the list.
		AppTestSupport.waitFor(() -> server.data.getJSONObject("newsFavorites").getJSONArray("1001").toString().contains("\"articleId\":14"));
		JSONArray favs = server.data.getJSONObject("newsFavorites").getJSONArray("1001");
		// The newest favourite is read as the last element.
		JSONObject fav = favs.getJSONObject(favs.size() - 1);
		assertEquals(14, fav.getIntValue("articleId"));
		assertEquals("校园新闻第14期", fav.getString("articleTitle"));

		((EditText) a.findViewById(R.id.comment_detail_content)).setText("写得好");
		a.findViewById(R.id.send_comment_detail).performClick();
		AppTestSupport.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.comment_detail).performClick();
		Intent comments = Shadows.shadowOf(a).getNextStartedActivity();
		ArticleCommentActivity c = Robolectric.buildActivity(ArticleCommentActivity.class, comments).setup().get();
		ListView l = (ListView) c.findViewById(R.id.listview_articlecomment);
		// Three rows here, then four after the second comment, with the newest text at position 1
		// both times, so new comments appear from that position downward.
		AppTestSupport.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 3);
		assertEquals("写得好", ((android.widget.TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.content_ac)).getText().toString());
		((EditText) c.findViewById(R.id.comment_detail_ac)).setText("同意");
		c.findViewById(R.id.send_comment_ac).performClick(); // from the comment list itself, which then reloads
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 4);
		assertEquals("同意", ((android.widget.TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.content_ac)).getText().toString());
	}

	/** The article page as NewsIndexFragment opens it. */
	private ArticleDetailNoExtraActivity open(long id, int commentState) {
		// These are the same extras the news list passes. Only articleId and commentState vary,
		// commentNeedConfirm is 0, and articleUrl points at the test server.
		Intent i = new Intent(AppTestSupport.context(), ArticleDetailNoExtraActivity.class).putExtra("articleId", id).putExtra("siteId", 1L)
				.putExtra("articleUrl", server.baseUrl() + "/_pub/page?id=" + id).putExtra("articleTitle", "t")
				.putExtra("commentNeedConfirm", 0).putExtra("commentState", commentState);
		return Robolectric.buildActivity(ArticleDetailNoExtraActivity.class, i).setup().get();
	}

	/**
	 * Types a fixed comment and presses send; each caller checks what follows.
	 */
	private static void send(ArticleDetailNoExtraActivity a) {
		((EditText) a.findViewById(R.id.comment_detail_content)).setText("路过");
		a.findViewById(R.id.send_comment_detail).performClick();
	}

	@Test
	public void whoMayCommentFollowsTheArticlesCommentState() throws Exception {
		ArticleDetailNoExtraActivity closed = open(15, 0); // no comments at all: no comment count or comment button either
		assertFalse(closed.findViewById(R.id.comment_detail).isShown());
		send(closed);
		// With commentState 0 the send is answered only by a refusal toast.
		assertEquals("该文章不能评论！", ShadowToast.getTextOfLatestToast());
		ArticleDetailNoExtraActivity signedIn = open(16, 1); // signed-in users only: a guest is sent to log in
		send(signedIn);
		// With no user signed in, commentState 1 starts a screen whose class name contains Login
		// instead of posting.
		assertTrue(Shadows.shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName().contains("Login"));
		send(open(1, 2)); // anyone
		// No login happens in this test, so commentState 2 posts once through the anonymous
		// endpoint and never through the signed-in one.
		AppTestSupport.waitFor(() -> server.requests("/_pub/anony/createComment").size() == 1);
		assertEquals(0, server.requests("/_pub/createComment").size());
		AppTestSupport.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
