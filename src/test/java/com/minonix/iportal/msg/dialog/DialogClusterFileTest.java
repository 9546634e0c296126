/*
 * Exercises the file tab of a group chat for user 1001. setUp logs in through ClusterTestSupport,
 * opens group 2001, switches to the file tab, waits until its list holds four rows and then calls
 * mobileNetwork; tearDown stops the server. detail() clicks a row and builds the file detail
 * screen from the intent the group window started for a result. One test downloads the .doc file,
 * opens it and forwards it into group b:2002. The other waits for the picture to reach disk and
 * checks that it opens as an image.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.cluster.ClusterTestSupport;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Files of group 2001 (课程大纲.doc and 板书.jpg, both sent by lisi), opened by zhangsan. */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogClusterFileTest {
	private PortalServer server;
	private DialogClusterActivity window;
	/**
	 * Assigned inside setUp's wait condition, so it holds the file tab's list only once that list
	 * exists and shows four rows.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = ClusterTestSupport.startAndLogin("zhangsan", "123456");
		window = ClusterTestSupport.openGroup(1001, "2001", "软件工程课程群");
		((RadioGroup) window.findViewById(R.id.dialog_cluster_tabs)).check(R.id.dialog_cluster_tab_file);
		// The view is looked up again on each poll because the tab switch may not have built the
		// list yet; a null list keeps the wait going.
		AppTestSupport.waitFor(() -> (list = (ListView) window.findViewById(R.id.msg_group_notice_listview)) != null
				&& list.getAdapter().getCount() == 4);
		ClusterTestSupport.mobileNetwork();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DialogFileDetailActivity detail(int position) {
		// Creates the row views so the item click has children to work with, since the list is not
		// laid out by a real screen here.
		Shadows.shadowOf(list).populateItems();
		list.performItemClick(null, position, 0);
		// Takes the intent the group window started for a result; if the click started nothing
		// this is null and the next line fails.
		Intent i = Shadows.shadowOf(window).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(DialogFileDetailActivity.class, i).setup().get();
	}

	@Test
	public void downloadsOpensAndForwardsAFileIntoAGroup() throws Exception {
		// Row 1 is the .doc file whose download path and content are checked below.
		DialogFileDetailActivity d = detail(1);
		TextView button = (TextView) d.findViewById(R.id.msg_file_download_open);
		button.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's label turns into the open label once the download has finished, which is
		// the signal that the file is on disk.
		AppTestSupport.waitFor(() -> button.getText().toString().equals(d.getString(R.string.msg_file_open_bt)));
		File f = new File(FileUtil.getFilePathByFormat(d, "doc") + "课程大纲.doc");
		assertEquals("软件工程课程大纲", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// The same button now opens the file, and the started intent carries the Word MIME type.
		button.performClick();
		assertEquals("application/msword", Shadows.shadowOf(d).getNextStartedActivity().getType());

		d.findViewById(R.id.msg_file_transmit).performClick();
		Intent select = Shadows.shadowOf(d).getNextStartedActivity();
		DialogRefSelectConvActivity s = Robolectric.buildActivity(DialogRefSelectConvActivity.class, select).setup().get();
		s.findViewById(R.id.ref_msg_select_my_clusters_layout).performClick();
		MsgClusterActivity c = Robolectric.buildActivity(MsgClusterActivity.class, Shadows.shadowOf(s).getNextStartedActivity()).setup().get();
		ListView groups = (ListView) c.findViewById(R.id.cluster_listview);
		// The user belongs to two groups; row 1 is the one whose target id is b:2002.
		AppTestSupport.waitFor(() -> groups.getAdapter().getCount() == 2);
		groups.performItemClick(null, 1, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm click, which starts the chat the file is forwarded
		// into.
		ShadowLooper.idleMainLooper();
		Intent into = Shadows.shadowOf(c).getNextStartedActivity();
		assertEquals("b:2002", into.getStringExtra("targetId"));
		assertTrue(((Chat) into.getSerializableExtra("refChat")).getContent().contains("课程大纲.doc"));
	}

	@Test
	public void opensAGroupPictureAsAnImage() throws Exception {
		DialogFileDetailActivity d = detail(2);
		TextView button = (TextView) d.findViewById(R.id.msg_file_download_open);
		// No click is needed here: the picture is fetched on its own, and the wait ends when all 4
		// bytes are saved.
		AppTestSupport.waitFor(() -> new File(FileUtil.getFilePathByFormat(d, "jpg") + "板书.jpg").length() == 4);
		button.performClick();
		assertEquals("image/*", Shadows.shadowOf(d).getNextStartedActivity().getType());
	}
}
