/*
 * Robolectric tests of the group list screen for user lisi. One test checks that the list fills
 * from the server and that tapping a row opens the group chat window with its members loaded. The
 * other checks that the member search finds the groups holding a member. setUp starts a fresh
 * server and logs in for each test, and tearDown stops it.
 */
package com.minonix.iportal.msg.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.ClusterUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MsgClusterActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ClusterTestSupport.startAndLogin("lisi", "654321");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsMyGroupsAndOpensTheGroupWindow() throws Exception {
		MsgClusterActivity a = Robolectric.buildActivity(MsgClusterActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.cluster_listview);
		// The adapter fills asynchronously. Two is the number of lisi's groups, and the local
		// cluster table must hold the same two.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, DBHelper.getInstance(a).getClusterDao().countOf());
		// populateItems lays the rows out so getChildAt(0) is non-null for the click.
		Shadows.shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(DialogClusterActivity.class.getName(), next.getComponent().getClassName());
		DialogClusterActivity d = Robolectric.buildActivity(DialogClusterActivity.class, next).setup().get();
		// Drops the "b:" prefix to get the bare box id.
		String boxId = next.getStringExtra("targetId").substring(2);
		AppTestSupport.waitFor(() -> ClusterUtil.getClusterMembers(d, boxId) > 0);
		// Whichever group the first row opens, the count must match it: 3 for group 2001, 2
		// otherwise.
		assertEquals("2001".equals(boxId) ? 3 : 2, ClusterUtil.getClusterMembers(d, boxId));
		assertTrue(ClusterUtil.checkClusterManagerOrMaster(d, boxId));
	}

	@Test
	public void findsTheGroupsThatHoldAMember() throws Exception {
		MsgClusterActivity a = Robolectric.buildActivity(MsgClusterActivity.class).setup().get();
		AppTestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.cluster_listview)).getAdapter().getCount() == 2);
		// Both groups are opened so their member lists are stored before the search runs.
		ClusterTestSupport.openGroup(1002, "2001", "软件工程课程群");
		ClusterTestSupport.openGroup(1002, "2002", "篮球社");
		Intent i = new Intent(a, MsgCluster2MemberSearchActivity.class).putExtra("searchContent", "王五");
		MsgCluster2MemberSearchActivity s = Robolectric.buildActivity(MsgCluster2MemberSearchActivity.class, i).setup().get();
		ListView hits = (ListView) s.findViewById(R.id.friend_search_listview);
		AppTestSupport.waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() == 1);
		TextView group = (TextView) hits.getAdapter().getView(0, null, hits).findViewById(R.id.group_name);
		// The hit shows the group name with its member count in parentheses, 3 for group 2001.
		assertEquals("软件工程课程群(3)", group.getText().toString());
		((android.widget.EditText) s.findViewById(R.id.search_editText)).setText("zhang");
		// Editing the search field reruns the search; "zhang" matches in both groups.
		AppTestSupport.waitFor(() -> hits.getAdapter().getCount() == 2);
	}
}
