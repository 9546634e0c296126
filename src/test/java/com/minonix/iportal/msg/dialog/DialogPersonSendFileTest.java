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
	public void abandoningARecordedVideoAsksThenDeletesTheClips() throws Exception {
		more("视频");
		DialogVideoActivity v = Robolectric.buildActivity(DialogVideoActivity.class,
				Shadows.shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		android.view.SurfaceView preview = (android.view.SurfaceView) v.findViewById(R.id.surfaceView);
		for (android.view.SurfaceHolder.Callback c : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder()); // the preview surface is up: the camera opens
		View record = v.findViewById(R.id.record);
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		long down = System.currentTimeMillis();
		AppTestSupport.waitFor(() -> System.currentTimeMillis() - down > 1200); // held past the app's 1 s minimum (wall clock)
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		File clip = new File(com.minonix.iportal.util.SettingManager.DIALOG_FILE_PATH, "clip.mp4"); // what the recorder wrote
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[] { 1 });
		for (int id : new int[] { R.id.unselect, R.id.give_up }) {
			v.findViewById(R.id.close).performClick(); // ✕ with a clip recorded: confirm first
			android.widget.PopupWindow pop = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			pop.getContentView().findViewById(id).performClick();
			assertTrue(!pop.isShowing() && clip.exists() == (id == R.id.unselect) && v.isFinishing() == (id == R.id.give_up));
		}
	}
}
