package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.server.PortalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Pictures and files sent by zhangsan to lisi through the "+" panel of the chat. */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogPersonSendFileTest {
	private PortalServer server;
	private XMPPConnection lisi;
	private PacketCollector inbox;
	private org.robolectric.android.controller.ActivityController<DialogPersonActivity> chat;
	private DialogPersonActivity a;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
		lisi = ChatTestSupport.lisi(server);
		inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
		Intent i = new Intent(AppTestSupport.context(), DialogPersonActivity.class);
		i.putExtra("userId", "u:1001");
		i.putExtra("targetId", "u:1002");
		i.putExtra("targetName", "李四");
		a = (chat = Robolectric.buildActivity(DialogPersonActivity.class, i).setup()).get();
	}

	@After
	public void tearDown() {
		chat.pause(); // off the bus, or it would send the next test's uploads too
		lisi.disconnect();
		server.stop();
	}

	/** Opens the "+" panel and clicks the function with this title. */
	private void more(String title) {
		a.findViewById(R.id.dialog_more_icon).performClick();
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		GridView g = grid(a.findViewById(R.id.dialog_view_pager_more));
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View v = g.getAdapter().getView(i, null, g);
			if (((TextView) v.findViewById(R.id.item_title_more)).getText().toString().equals(title)) v.performClick();
		}
	}

	private static GridView grid(View v) {
		if (v instanceof GridView) return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (grid(((ViewGroup) v).getChildAt(i)) != null) return grid(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private String received() throws Exception {
		Message m = (Message) inbox.nextResult(5000);
		return m == null ? "" : m.getBody();
	}

	@Test
	public void pictureIsUploadedAndLisiGetsItsResId() throws Exception {
		more("照片");
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1000, pick.requestCode);
		File jpg = new File(a.getCacheDir(), "pick.jpg");
		Files.write(jpg.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("realUrl", jpg.getPath()));
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		JSONObject got = JSON.parseObject(received());
		assertEquals(10, got.getIntValue("contentType"));
		uploaded(1, JSON.parseObject(got.getString("content")).getJSONObject("pic").getString("resId"));
	}

	/** After n uploads, the resId a message carries is a file in the stand-in's store. */
	private void uploaded(int n, String resId) {
		assertEquals(n, server.requests("/_im/file/upload").size());
		assertTrue(resId, ((java.util.Map<?, ?>) server.data.get("chatFiles")).containsKey(resId));
	}

	@Test
	public void localFileIsUploadedOnceThenSentAgainBySecondUpload() throws Exception {
		File doc = new File(a.getCacheDir(), "作业.doc");
		Files.write(doc.toPath(), "第一次作业".getBytes("UTF-8"));
		for (int n = 1; n <= 2; n++) {
			ChatFile f = new ChatFile();
			f.setPath(doc.getPath());
			f.setName(doc.getName());
			f.setSize(doc.length());
			ArrayList<ChatFile> l = new ArrayList<>();
			l.add(f);
			more("文件");
			ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
			assertEquals(999, pick.requestCode);
			Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("fileItemSelectList", l));
			final int count = n;
			AppTestSupport.waitFor(() -> server.messages.size() == count);
			JSONObject got = JSON.parseObject(received());
			assertEquals(12, got.getIntValue("contentType"));
			uploaded(1, JSON.parseObject(got.getString("content")).getJSONObject("file").getString("resId"));
		}
		assertEquals(1, server.requests("/_im/file/secondUpload").size());
	}

	@Test
	public void copiedLinkIsPreviewedAndSentAsALinkCard() throws Exception {
		String url = server.baseUrl() + "/_client/about.html";
		((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(android.content.ClipData.newPlainText("", url));
		more("链接");
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(5020, pick.requestCode);
		DialogLinkActivity l = Robolectric.buildActivity(DialogLinkActivity.class, pick.intent).setup().get();
		assertEquals(url, ((TextView) l.findViewById(R.id.link_edittext)).getText().toString());
		l.findViewById(R.id.effect_preview).performClick();
		assertEquals("关于我们", ((TextView) l.findViewById(R.id.msg_link_content)).getText().toString());
		l.findViewById(R.id.right_actionbar_base).performClick();
		Shadows.shadowOf(a).receiveResult(pick.intent, Shadows.shadowOf(l).getResultCode(), Shadows.shadowOf(l).getResultIntent());
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		JSONObject got = JSON.parseObject(received());
		assertEquals(14, got.getIntValue("contentType"));
		assertEquals("关于我们", JSON.parseObject(got.getString("content")).getString("title"));
		assertEquals(url, JSON.parseObject(got.getString("content")).getString("href"));
	}
}
