/*
 * Drives the file screen reached through 我的 → 文件传输助手, and its picker variant opened from a chat,
 * against a test server logged in as zhangsan. The phone is put on a mobile network, so every
 * download and local send first asks for confirmation. Helpers open the screen the way the app
 * does and find a file's row by walking the view tree to the visible ExpandableListView. Another
 * helper reads the viewer intent a screen starts. The tests follow a chat file through download,
 * open, forward and server-side delete, and a local office file through pick-and-send, open,
 * forward and on-disk delete. A last test checks the numbered name given when a download target
 * already exists.
 */
package com.minonix.iportal.msg.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.msg.cluster.ClusterTestSupport;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** 文件传输助手 of zhangsan: the files of his chats (最近文件) and of the phone (本机文件). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MsgFileSelectActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ClusterTestSupport.startAndLogin("zhangsan", "123456");
		// Being off Wi-Fi is why confirm() must follow each download and each send below.
		ClusterTestSupport.mobileNetwork();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Clicks the positive button of the newest AlertDialog, then drains the main looper so work
	 * posted by the click runs before the test goes on.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The screen as 我的 → 文件传输助手 opens it. */
	private static MsgFileSelectActivity myFiles() {
		// Opening through MyMainActivity gives the file screen the same intent and extras the app
		// builds.
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.my_file_layout).performClick();
		return Robolectric.buildActivity(MsgFileSelectActivity.class, Shadows.shadowOf(my).getNextStartedActivity()).setup().get();
	}

	/** The row of this file in the first group of the tab on screen, or null while it is not there. */
	private static View row(View v, String name) {
		// Only a shown ExpandableListView counts, so the list of a hidden tab is never matched.
		if (v instanceof ExpandableListView && v.isShown()) {
			ExpandableListView e = (ExpandableListView) v;
			// No groups means the files have not loaded yet; returning null lets waitRow try
			// again.
			if (e.getExpandableListAdapter().getGroupCount() == 0) return null;
			// Group 0's files sit in a ListView inside child 0's view, built fresh through the
			// adapter here, so the rows returned are new views carrying whatever listeners the
			// adapter sets.
			ListView l = (ListView) e.getExpandableListAdapter().getChildView(0, 0, true, null, e).findViewById(R.id.wordfile_listview);
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if (text(l.getAdapter().getView(i, null, l), R.id.file_name).equals(name)) return l.getAdapter().getView(i, null, l);
			return null;
		}
		// For any other view, search its children depth-first; the loop ends at once for a view
		// that is not a ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), name);
			if (r != null) return r;
		}
		return null;
	}

	/**
	 * The one-element array lets the lambda keep the row it found for the caller.
	 */
	private static View waitRow(Activity a, String name) throws Exception {
		View[] r = new View[1];
		AppTestSupport.waitFor(() -> (r[0] = row(a.findViewById(R.id.layout_for_replace), name)) != null);
		return r[0];
	}

	/** The file and type of the viewer the activity has asked for. */
	private static String opened(Activity a) {
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		// Gives the path and MIME type, for example a .doc file yields its path followed by "
		// application/msword".
		return i.getData().getPath() + " " + i.getType();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void recentChatFileIsDownloadedOpenedForwardedAndDeleted() throws Exception {
		// A message from 1002 to 1001 with contentType 12 and empty attributes.
		JSONObject m = JSONObject.parseObject("{'from':'u:1002','fromName':'李四','to':'u:1001','toName':'张三','contentType':'12',"
				+ "'businessType':'0','attributes':{}}"); // lisi sent zhangsan the seeded group file r4001
		m.put("content", "{\"name\":\"课程大纲.doc\",\"file\":{\"format\":\"doc\",\"size\":24,\"resId\":\"r4001\"}}");
		// The stored message's id is kept for the forward reference and the delete request checked
		// later.
		long id = server.store(m, new JSONArray(java.util.Arrays.asList(1001L, 1002L)));
		MsgFileSelectActivity a = myFiles();
		View row = waitRow(a, "课程大纲.doc");
		assertFalse(a.findViewById(R.id.btn_send).isShown()); // my files: no 发送 bar
		row.findViewById(R.id.file_open).performClick(); // 下载
		confirm(); // not on Wi-Fi: continue
		// The download lands in the folder for the doc format under the file's own name; its
		// length must reach the 24 bytes given in the message.
		File local = new File(FileUtil.getFilePathByFormat(a, "doc") + "课程大纲.doc");
		AppTestSupport.waitFor(() -> local.length() == 24);
		assertEquals("软件工程课程大纲", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
		// A plain row click, outside edit mode, opens the detail screen for a network file.
		row.performClick();
		DialogFileNetDetailActivity d = Robolectric.buildActivity(DialogFileNetDetailActivity.class,
				Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		d.findViewById(R.id.msg_file_download_open).performClick(); // 打开
		assertEquals(local.getPath() + " application/msword", opened(d));
		d.findViewById(R.id.msg_file_transmit).performClick(); // 转发
		Intent fwd = Shadows.shadowOf(d).getNextStartedActivity();
		// The forwarded chat points back to the source as ref:<message id>:<resId>.
		assertTrue(((com.minonix.iportal.db.msg.Chat) fwd.getSerializableExtra("refChat")).getContent().contains("ref:" + id + ":r4001"));

		// Edit mode makes a row click select the file instead of opening it.
		a.findViewById(R.id.right_actionbar_base_2).performClick(); // 编辑
		waitRow(a, "课程大纲.doc").performClick();
		a.findViewById(R.id.btn_delete).performClick();
		confirm();
		// Waiting for both the server request and the label going back to 删除(0) ensures the answer
		// has been handled, not just sent.
		AppTestSupport.waitFor(() -> server.requests("/_im/deleteMessage").size() == 1 // and the answer is back: selection emptied
				&& ((TextView) a.findViewById(R.id.btn_delete)).getText().toString().equals("删除(0)"));
		// messageId is sent as a list with a trailing comma, so message id 7 would give "7,".
		assertEquals(id + ",", server.requests("/_im/deleteMessage").get(0).p("messageId"));
	}

	@Test
	public void localFileIsAttachedOpenedForwardedAndDeleted() throws Exception {
		// The file is placed in the office source folder, which the 本机文件 tab is expected to list.
		File dir = new File(FileUtil.OFFICE_FILEPATH_SOURCE);
		dir.mkdirs();
		File doc = new File(dir, "作业.doc");
		Files.write(doc.toPath(), "第一次作业".getBytes("UTF-8"));
		// from a chat's "+" → 文件: pick it and send
		MsgFileSelectActivity pick = Robolectric.buildActivity(MsgFileSelectActivity.class,
				new Intent(AppTestSupport.context(), MsgFileSelectActivity.class).putExtra("fromType", 1)).setup().get();
		// Switches to the 本机文件 tab before looking for the local file.
		pick.findViewById(R.id.title_actionbar_icon_base_2).performClick();
		waitRow(pick, "作业.doc").performClick();
		// The send button shows how many files are selected.
		assertEquals("发送(1)", ((TextView) pick.findViewById(R.id.btn_send)).getText().toString());
		pick.findViewById(R.id.btn_send).performClick();
		confirm(); // a local file, not on Wi-Fi
		// The picked files go back to the caller as a result extra holding a list of ChatFile.
		ArrayList<?> sent = (ArrayList<?>) Shadows.shadowOf(pick).getResultIntent().getSerializableExtra("fileItemSelectList");
		assertEquals(doc.getPath(), ((ChatFile) sent.get(0)).getPath());

		MsgFileSelectActivity a = myFiles();
		a.findViewById(R.id.title_actionbar_icon_base_2).performClick(); // 本机文件
		waitRow(a, "作业.doc").performClick();
		DialogFileNativeDetailActivity d = Robolectric.buildActivity(DialogFileNativeDetailActivity.class,
				Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		d.findViewById(R.id.msg_file_download_open).performClick();
		assertEquals(doc.getPath() + " application/msword", opened(d));
		d.findViewById(R.id.msg_file_transmit).performClick();
		Intent fwd = Shadows.shadowOf(d).getNextStartedActivity();
		// isNative 1 marks the forward as one of a local file.
		assertEquals(1, fwd.getIntExtra("isNative", 0));

		a.findViewById(R.id.right_actionbar_base_2).performClick(); // 编辑
		waitRow(a, "作业.doc").performClick();
		a.findViewById(R.id.btn_delete).performClick();
		confirm();
		// On the local tab, deleting removes the file from disk.
		assertFalse(doc.exists());
	}

	@Test
	public void downloadOverAFileWithoutExtensionGetsANumberedName() throws Exception {
		File taken = new File(FileUtil.OFFICE_FILEPATH_SOURCE, "README"); // the folders above hold dots
		taken.getParentFile().mkdirs();
		taken.createNewFile();
		// Since README has no extension, "(1)" goes after the whole name. With dots in the parent
		// folders, a split on the last dot of the full path would cut inside a folder name
		// instead.
		assertEquals(taken.getPath() + "(1)", com.minonix.iportal.db.msg.FileState.reNameFile(taken.getPath()));
	}
}
