package com.minonix.mobile.init.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(IPortalTestRunner.class)
public class UpgraderTest {
	private PortalServer server;
	private PreferenceUtil prefs;
	private Dao<Conversation, Long> conversations;

	/** An installed client: the database as a first start made it, one conversation, the stored version. */
	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		prefs = PreferenceUtil.getInstance(AppTestSupport.context());
		AppTestSupport.initDatabase();
		conversations = DBHelper.getInstance(AppTestSupport.context()).getConversationDao();
		Conversation c = new Conversation();
		c.setUserId("u:1");
		c.setTargetId("u:2");
		conversations.create(c);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// 21.6 安装的客户端：启动时升级链跑到 21.9，原有数据保留，并向服务器登记本机
	@Test
	public void installAt216RunsTheChainTo219AndKeepsRows() throws Exception {
		prefs.savePersistSys("Base_Line", "21.6");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals("21.9", prefs.queryPersistSysString("Base_Line"));
		assertEquals(1, conversations.countOf());
		AppTestSupport.waitFor(() -> server.requests("/_app/install").size() == 1);
		assertEquals("0", server.requests("/_app/install").get(0).p("appId"));
	}

	// 20 安装的客户端：20.1 清空分类应用表，并让分类在下次进入时重新获取
	@Test
	public void installAt20FetchesAppCategoriesAgain() throws Exception {
		prefs.savePersistSys("Base_Line", "20");
		long fetched = System.currentTimeMillis();
		prefs.saveCacheSys("App_Category_Time", fetched);
		TableUtils.dropTable(DBHelper.getInstance(AppTestSupport.context()).getConnectionSource(), AppCategoryApp.class, true); // 20 had no such table
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertTrue(prefs.queryCacheSysLong("App_Category_Time") != fetched);
	}

	// 无法升级的旧版本：提示清理数据，确定后重建数据库
	@Test
	public void unknownOldVersionOffersToClearData() throws Exception {
		prefs.savePersistSys("Base_Line", "9.0");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("版本更新需要清理数据，是否继续？", shadowOf(d).getMessage().toString());
		assertEquals(1, conversations.countOf());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // 3 秒后才退出进程：不推进时钟
		assertEquals(0, conversations.countOf());
		assertEquals("21.9", prefs.queryPersistSysString("Base_Line"));
		assertTrue(DBHelper.getInstance(AppTestSupport.context()).getComponentDao().countOf() > 0);
	}
}
