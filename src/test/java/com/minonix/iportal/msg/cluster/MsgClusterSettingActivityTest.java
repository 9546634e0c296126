/*
 * Robolectric tests of the group settings screen, run as user zhangsan. They cover the member
 * count, the push toggle, clearing history, adding and removing admins, uploading the group icon,
 * and @-mentions in the chat window. The settings helper opens the group window first, so the
 * member list is stored before the settings screen is built. Assertions check both the server's
 * stored group record and what the app shows.
 */
package com.minonix.iportal.msg.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings of group 2001 (zhangsan owns it, lisi is its admin) and of group 2002 (zhangsan is a plain member). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MsgClusterSettingActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ClusterTestSupport.startAndLogin("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the settings screen for a box after opening its window with user id 1001, the id
	 * these tests use for the logged-in user.
	 */
	private MsgClusterSettingActivity settings(String boxId, String name) throws Exception {
		ClusterTestSupport.openGroup(1001, boxId, name);
		Intent i = new Intent(AppTestSupport.context(), MsgClusterSettingActivity.class);
		i.putExtra("targetId", "b:" + boxId);
		i.putExtra("targetName", name);
		return Robolectric.buildActivity(MsgClusterSettingActivity.class, i).setup().get();
	}

	/**
	 * Presses the positive button of the most recently shown dialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void ownerSeesMembersTurnsPushOffAndClearsHistory() throws Exception {
		MsgClusterSettingActivity a = settings("2001", "软件工程课程群");
		// Group 2001 has three members, shown as "(3)". The owner sees the manager section.
		assertEquals("(3)", ((TextView) a.findViewById(R.id.member_count_textview)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.manager_set_layout).getVisibility());
		ToggleButton push = (ToggleButton) a.findViewById(R.id.gmsg_channel_toggle);
		push.setChecked(!push.isChecked());
		// The expected stored value follows the new toggle state: checked gives "1", unchecked
		// gives "0". Flipping whatever the current state is keeps the test independent of the seed
		// value.
		String want = push.isChecked() ? "1" : "0";
		AppTestSupport.waitFor(() -> want.equals(ClusterTestSupport.group(server, "2001").getString("notice")));
		// Clearing history asks for confirmation. Afterwards exactly one deleteSession request
		// reaches the server, carrying the prefixed id "b:2001".
		a.findViewById(R.id.clear_chat_layout).performClick();
		confirm();
		AppTestSupport.waitFor(() -> server.requests("/_im/deleteSession").size() == 1);
		assertEquals("b:2001", server.requests("/_im/deleteSession").get(0).p("targetId"));
		a.findViewById(R.id.member_layout).performClick();
		// The member row starts the member list screen, which lists all three members.
		Intent members = Shadows.shadowOf(a).getNextStartedActivity();
		MsgClusterMembersActivity m = Robolectric.buildActivity(MsgClusterMembersActivity.class, members).setup().get();
		assertEquals(3, ((ListView) m.findViewById(R.id.cluster_listview)).getAdapter().getCount());
	}

	@Test
	public void ownerRemovesAndAddsAnAdmin() throws Exception {
		// The click opens the admin screen in the app. The test then builds that screen itself
		// from an intent carrying the bare cluster id.
		settings("2001", "软件工程课程群").findViewById(R.id.manager_set_layout).performClick();
		Intent i = new Intent(AppTestSupport.context(), MsgClusterManagerSetActivity.class).putExtra("clusterId", "2001");
		MsgClusterManagerSetActivity a = Robolectric.buildActivity(MsgClusterManagerSetActivity.class, i).setup().get();
		ListView list = (ListView) a.findViewById(R.id.cluster_listview);
		// One admin is listed at first. Long-pressing that row and confirming removes the admin.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		AppTestSupport.waitFor(() -> ClusterTestSupport.group(server, "2001").getJSONArray("admins").isEmpty()
				&& list.getAdapter().getCount() == 0); // the answer has reached the app too
		// Adding an admin starts the member list as a picker of candidates.
		a.findViewById(R.id.add_manager_layout).performClick();
		MsgClusterMembersActivity m = Robolectric.buildActivity(MsgClusterMembersActivity.class,
				Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		ListView members = (ListView) m.findViewById(R.id.cluster_listview);
		assertEquals(2, members.getAdapter().getCount()); // lisi and wangwu, plain members now
		// Tapping the first candidate makes it an admin and finishes the picker, leaving exactly
		// one admin on the server again.
		members.getAdapter().getView(0, null, members).performClick();
		AppTestSupport.waitFor(() -> m.isFinishing());
		assertEquals(1, ClusterTestSupport.group(server, "2001").getJSONArray("admins").size());
	}

	/** Waits until the view shows a loaded square picture of the size wanted (the stand-in's default icon is 48 pixels wide). */
	private static void shows(android.widget.ImageView v, int size) throws Exception {
		// The instanceof check guards the cast while the view still holds some other drawable
		// type.
		AppTestSupport.waitFor(() -> v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == size);
	}

	@Test
	public void plainMemberCannotChangeTheIconTheOwnersUploadShowsInSettingsAndList() throws Exception {
		MsgClusterSettingActivity a = settings("2002", "篮球社");
		// A plain member does not see the manager section.
		assertEquals(View.GONE, a.findViewById(R.id.manager_set_layout).getVisibility());
		while (Shadows.shadowOf(a).getNextStartedActivity() != null) ;
		a.findViewById(R.id.cluster_head_img_layout).performClick();
		// A plain member's tap starts nothing.
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());
		MsgClusterSettingActivity owner = settings("2001", "软件工程课程群");
		shows((android.widget.ImageView) owner.findViewById(R.id.cluster_head_icon), 48); // the default
		owner.findViewById(R.id.cluster_head_img_layout).performClick();
		Intent pick = Shadows.shadowOf(owner).getNextStartedActivity();
		assertEquals(com.minonix.iportal.my.SelectPicPopupWindow.class.getName(), pick.getComponent().getClassName());
		// A 60 by 60 JPEG is written to a temp file, so a loaded upload can be told apart from the
		// 48-pixel default by its width.
		java.io.File head = java.io.File.createTempFile("head", ".jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(head)) {
			android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The exact file bytes are kept to compare with what the server stores.
		byte[] sent = java.nio.file.Files.readAllBytes(head.toPath());
		// Delivering the picker's result with photoPath starts the upload.
		Shadows.shadowOf(owner).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("photoPath", head.getPath()));
		AppTestSupport.waitFor(() -> ClusterTestSupport.group(server, "2001").containsKey("icon"));
		// The server stores the icon as a byte array equal to the file's bytes.
		org.junit.Assert.assertArrayEquals(sent, (byte[]) ClusterTestSupport.group(server, "2001").get("icon"));
		// A fresh settings screen now loads the 60-pixel uploaded icon.
		shows((android.widget.ImageView) settings("2001", "软件工程课程群").findViewById(R.id.cluster_head_icon), 60); // the upload
		// In the group list, only the row for 软件工程课程群 shows the new 60-pixel icon; the other row
		// keeps the 48-pixel default.
		ListView groups = (ListView) Robolectric.buildActivity(MsgClusterActivity.class).setup().get().findViewById(R.id.cluster_listview);
		AppTestSupport.waitFor(() -> groups.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			View row = groups.getAdapter().getView(i, null, groups);
			boolean mine = ((TextView) row.findViewById(R.id.cluster_name)).getText().toString().equals("软件工程课程群");
			shows((android.widget.ImageView) row.findViewById(R.id.cluster_img), mine ? 60 : 48);
		}
	}

	@Test
	public void typingAtInGroupChatPicksMembersToMention() throws Exception {
		com.minonix.iportal.msg.dialog.DialogClusterActivity w = ClusterTestSupport.openGroup(1001, "2001", "软件工程课程群");
		android.widget.EditText input = (android.widget.EditText) w.findViewById(R.id.dialog_content);
		// Inserting "@" makes the window start the member picker for a result.
		input.getText().insert(input.getSelectionStart(), "@"); // typed at the cursor
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(w).getNextStartedActivityForResult();
		MsgClusterMembersActivity m = Robolectric.buildActivity(MsgClusterMembersActivity.class, pick.intent).setup().get();
		ListView members = (ListView) m.findViewById(R.id.cluster_listview);
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			View row = members.getAdapter().getView(i, null, members);
			// Taps every row whose name contains 李四, which selects that member.
			if (((TextView) row.findViewById(R.id.cluster_name)).getText().toString().contains("李四")) row.performClick();
		}
		// Android parcels the result inside finish(), before exitActivity clears the static selection; Robolectric keeps the list itself
		Intent chosen = new Intent().putExtra("dataSelect", new java.util.ArrayList<>(MsgClusterMembersActivity.dataSelect));
		// Confirming finishes the picker with RESULT_OK. The copied selection is then handed to
		// the window as the picker's result.
		m.findViewById(R.id.right_actionbar_base).performClick(); // 确定
		assertTrue(m.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(m).getResultCode());
		Shadows.shadowOf(w).receiveResult(pick.intent, android.app.Activity.RESULT_OK, chosen);
		// The window inserts the chosen name followed by an at tag with uid 1002. The message
		// argument shows the actual text if the check fails.
		assertTrue(input.getText().toString(), input.getText().toString().startsWith("@李四<at uid=\"1002\""));
	}
}
