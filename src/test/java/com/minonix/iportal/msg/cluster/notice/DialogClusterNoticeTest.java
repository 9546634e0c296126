/*
 * Robolectric tests of the notice tab in group 2001's chat window. They cover opening and deleting
 * a notice, listing who has and has not read it, and posting a notice with a picture. setUp logs
 * in as zhangsan, opens the window, switches to the notice tab and waits until the list shows the
 * one seeded notice. Detail and add screens are started for a result, and each test hands that
 * result back to the window to check the list update.
 */
package com.minonix.iportal.msg.cluster.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.cluster.ClusterTestSupport;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.server.PortalServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Notices of group 2001 (owner zhangsan; the seed notice is read by zhangsan only). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogClusterNoticeTest {
	private PortalServer server;
	private DialogClusterActivity window;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = ClusterTestSupport.startAndLogin("zhangsan", "123456");
		window = ClusterTestSupport.openGroup(1001, "2001", "软件工程课程群");
		((android.widget.RadioGroup) window.findViewById(R.id.dialog_cluster_tabs)).check(R.id.dialog_cluster_tab_notice);
		// The assignment inside the wait re-reads the view on every poll, because the notice list
		// exists only once the tab's content is inflated.
		AppTestSupport.waitFor(() -> (list = (ListView) window.findViewById(R.id.msg_group_notice_listview)) != null
				&& list.getAdapter().getCount() == 3); // header, notice, footer
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JSONArray notices() {
		return ClusterTestSupport.group(server, "2001").getJSONArray("notices");
	}

	/**
	 * Presses the given button of the latest dialog, then runs the work posted to the main looper.
	 */
	private static void click(Activity a, int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	public void readsANoticeAndDeletesIt() throws Exception {
		// populateItems lays out the rows so the click at position 1, the notice after the header,
		// is handled.
		Shadows.shadowOf(list).populateItems();
		list.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult open = Shadows.shadowOf(window).getNextStartedActivityForResult();
		DialogClusterNoticeDetailActivity d = Robolectric.buildActivity(DialogClusterNoticeDetailActivity.class, open.intent).setup().get();
		// The detail screen shows the poster's name, 张三.
		assertEquals("张三", ((TextView) d.findViewById(R.id.msg_group_notice_name)).getText().toString());
		// The action-bar button deletes the notice; once the screen finishes, the server holds no
		// notices.
		d.findViewById(R.id.right_actionbar_base).performClick();
		AppTestSupport.waitFor(() -> d.isFinishing());
		assertTrue(notices().isEmpty());
		// Handing the detail's result back makes the window drop the notice row, leaving only the
		// header and footer.
		Shadows.shadowOf(window).receiveResult(open.intent, Activity.RESULT_OK, Shadows.shadowOf(d).getResultIntent());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void listsWhoHasNotRead() throws Exception {
		// The unread area in the notice row opens the read-status screen.
		list.getAdapter().getView(1, null, list).findViewById(R.id.msg_group_notice_unread_layout).performClick();
		Intent i = Shadows.shadowOf(window).getNextStartedActivity();
		DialogClusterNoticeReadDetailActivity r = Robolectric.buildActivity(DialogClusterNoticeReadDetailActivity.class, i).setup().get();
		TextView unread = (TextView) r.findViewById(R.id.notice_unread_title);
		// Only the poster has read the notice, so two members are unread and one has read it; the
		// unread list starts with 李四.
		AppTestSupport.waitFor(() -> unread.getText().toString().equals("2人未读"));
		ListView names = (ListView) r.findViewById(R.id.notice_unread_listview);
		assertEquals("李四", names.getAdapter().getItem(0));
		assertEquals("1人已读", ((TextView) r.findViewById(R.id.notice_read_title)).getText().toString());
	}

	@Test
	public void postsANoticeWithAPicture() throws Exception {
		window.findViewById(R.id.msg_group_notice_add).performClick();
		ShadowActivity.IntentForResult add = Shadows.shadowOf(window).getNextStartedActivityForResult();
		DialogClusterNoticeAddActivity a = Robolectric.buildActivity(DialogClusterNoticeAddActivity.class, add.intent).setup().get();
		((EditText) a.findViewById(R.id.msg_notice_subject)).setText("通知");
		a.findViewById(R.id.right_actionbar_base).performClick();
		// A two-character subject is rejected with a toast, and nothing is sent.
		assertEquals("标题字数太少", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.msg_notice_subject)).setText("实验课调整");
		((EditText) a.findViewById(R.id.msg_notice_content)).setText("本周四的实验课调整到周五下午两点，地点不变。");
		File pic = File.createTempFile("notice", ".jpg");
		java.nio.file.Files.write(pic.toPath(), "jpeg".getBytes());
		// The photo picker's result supplies the temp file as both the thumbnail and the full
		// picture.
		a.findViewById(R.id.msg_notice_photo).performClick();
		Shadows.shadowOf(a).receiveResult(Shadows.shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("thumbUrl", pic.getPath()).putExtra("realUrl", pic.getPath()));
		// The mobile connection makes sending ask for confirmation first.
		ClusterTestSupport.mobileNetwork();
		a.findViewById(R.id.right_actionbar_base).performClick();
		AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
		click(a, AlertDialog.BUTTON_NEGATIVE); // not on Wi-Fi: cancelled, the button must work again
		a.findViewById(R.id.right_actionbar_base).performClick();
		// A new dialog shows that the second press started a fresh check rather than being
		// ignored.
		assertNotSame(noWifi, ShadowAlertDialog.getLatestAlertDialog());
		click(a, AlertDialog.BUTTON_POSITIVE);
		AppTestSupport.waitFor(() -> a.isFinishing());
		JSONObject n = notices().getJSONObject(0);
		assertEquals("实验课调整", n.getString("subject"));
		// The stored pic field is itself a JSON string holding resId. Downloading that id returns
		// the file's bytes, "jpeg".
		String resId = JSONObject.parseObject(n.getJSONArray("pictures").getJSONObject(0).getString("pic")).getString("resId");
		assertEquals("jpeg", AppTestSupport.fetch(server.baseUrl() + "/_im/file/download?resId=" + resId, null));
		Shadows.shadowOf(window).receiveResult(add.intent, Activity.RESULT_OK, Shadows.shadowOf(a).getResultIntent());
		// After the add result is handed back, the list holds the header, the new notice, the old
		// notice and the footer.
		assertEquals(4, list.getAdapter().getCount());
	}
}
