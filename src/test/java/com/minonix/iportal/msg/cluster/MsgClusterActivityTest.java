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
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, DBHelper.getInstance(a).getClusterDao().countOf());
		Shadows.shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(DialogClusterActivity.class.getName(), next.getComponent().getClassName());
		DialogClusterActivity d = Robolectric.buildActivity(DialogClusterActivity.class, next).setup().get();
		String boxId = next.getStringExtra("targetId").substring(2);
		AppTestSupport.waitFor(() -> ClusterUtil.getClusterMembers(d, boxId) > 0);
		assertEquals("2001".equals(boxId) ? 3 : 2, ClusterUtil.getClusterMembers(d, boxId));
		assertTrue(ClusterUtil.checkClusterManagerOrMaster(d, boxId));
	}
}
