/*
 * Drives the app detail screen through install, review and rating. The test logs in, opens app
 * 101, installs it, then opens a fresh detail screen to write a five-star review through
 * CreateAppCommentActivity. A third detail screen checks that the rating count went from 1 to 2
 * and that the review tab lists the new review first. Screens load asynchronously, so every check
 * after a click polls with AppTestSupport.waitFor.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class AppDetailActivityTest extends StandInTest {
	/**
	 * Depth-first search of the view tree that returns the first TextView whose text equals text
	 * exactly, or null when none matches. It finds the send action, which is checked by its label
	 * rather than by an id.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/**
	 * Builds an AppDetailActivity and runs it through setup (create, start, resume) from the id
	 * and name extras it reads.
	 */
	static AppDetailActivity detail(long id, String name) {
		Intent i = new Intent().putExtra(AppDetailActivity.AppId, id).putExtra(AppDetailActivity.AppName, name);
		return Robolectric.buildActivity(AppDetailActivity.class, i).setup().get();
	}

	// 应用详情：版本与评分，安装后可写评论（星级），评分计入
	@Test
	public void detailInstallsThenReviewIsWrittenAndRead() throws Exception {
		AppStoreTest.login("zhangsan", "123456");
		final AppDetailActivity a = detail(101, "课程表");
		final TextView button = (TextView) a.findViewById(R.id.app_detail_open_install);
		// The label reads 安装 only once the detail load has finished, so the rating text is checked
		// after that.
		AppTestSupport.waitFor(() -> "安装".equals(button.getText().toString()));
		assertEquals("版本  1.1 的  1 个评分", ((TextView) a.findViewById(R.id.app_rank_des)).getText().toString());
		// The write-review entry stays hidden while the app is not installed.
		assertEquals(View.GONE, a.findViewById(R.id.comment_detail_ac).getVisibility());
		button.performClick();
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getMicroAppDao().queryForId(101L) != null);
		AppTestSupport.waitFor(() -> "打开".equals(button.getText().toString()));

		// A new screen is built because the first one was created before the install. Its review
		// entry becomes visible once it has loaded.
		Activity again = detail(101, "课程表");
		AppTestSupport.waitFor(() -> again.findViewById(R.id.comment_detail_ac).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.comment_detail_ac).performClick();
		// Robolectric records the started intent without launching it, so the intent is replayed
		// into a CreateAppCommentActivity built by hand.
		Intent write = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(CreateAppCommentActivity.class.getName(), write.getComponent().getClassName());
		final CreateAppCommentActivity c = Robolectric.buildActivity(CreateAppCommentActivity.class, write).setup().get();
		((EditText) c.findViewById(R.id.app_comment_title)).setText("很实用");
		((EditText) c.findViewById(R.id.app_comment_content)).setText("周视图清楚");
		((RatingBar) c.findViewById(R.id.ratingbar_coment)).setRating(5);
		assertEquals(View.VISIBLE, withText(c.getWindow().getDecorView(), "发送").getVisibility());
		// The send action sits in the action bar's right slot, so the click goes through that
		// view.
		c.getWindow().getDecorView().findViewById(R.id.right_actionbar_base).performClick();
		AppTestSupport.waitFor(() -> c.isFinishing());
		// Index 1 is read because the server data already holds one comment at index 0, which
		// matches the earlier "1 个评分" count.
		JSONObject stored = (JSONObject) server.data.getJSONArray("appComments").get(1);
		assertEquals(5, stored.getIntValue("rank"));
		assertEquals(1001, stored.getLongValue("userId"));

		final AppDetailActivity third = detail(101, "课程表");
		// The test waits for the substring first, then asserts the full text with its version
		// part.
		AppTestSupport.waitFor(() -> ((TextView) third.findViewById(R.id.app_rank_des)).getText().toString().contains("2 个评分"));
		assertEquals("版本  1.1 的  2 个评分", ((TextView) third.findViewById(R.id.app_rank_des)).getText().toString());
		third.findViewById(R.id.app_comments).performClick(); // 评论 tab: the reviews, newest first
		assertFalse(third.findViewById(R.id.app_detail_detail).isShown()); // the 详情 tab's text is not under the reviews
		// A ListView with headers wraps its adapter in a HeaderViewListAdapter. Unwrapping it
		// means the count covers review rows only.
		final android.widget.ListAdapter reviews = ((android.widget.HeaderViewListAdapter) ((android.widget.ListView) third
				.findViewById(R.id.listview_articlecomment)).getAdapter()).getWrappedAdapter();
		AppTestSupport.waitFor(() -> reviews.getCount() == 2);
		// Item 0 is the review just written, because the list is newest first.
		assertEquals("周视图清楚", ((com.minonix.iportal.db.app.AppComment) reviews.getItem(0)).getContent());
	}
}
