/*
 * Sends pictures, files, links, voice and video from user 1001 to u:1002 and checks what the lisi
 * Smack client receives. setUp logs in, connects lisi with a collector for every Message packet,
 * turns video on in the client configuration, opens the chat and waits for the input bar; tearDown
 * pauses the chat before disconnecting and stopping the server. more() opens the "+" panel and
 * clicks a function by title. The test then feeds a picker result back with receiveResult, waits
 * for the server to store the message and reads the JSON body lisi got. uploaded(), rows() and
 * tap() check the server's file store and find or click list rows by content type; the last tests
 * also cover the picture viewer, a received location and the video recorder.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.server.PortalServer;
import com.nostra13.universalimageloader.core.ImageLoader;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Pictures and files sent by zhangsan to lisi through the "+" panel of the chat. */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogPersonSendFileTest {
	private PortalServer server;
	private XMPPConnection lisi;
	/**
	 * Created before any test sends, so received() reads lisi's messages in the order they
	 * arrived.
	 */
	private PacketCollector inbox;
	/**
	 * Kept so tearDown can pause the activity; the activity alone would not allow that.
	 */
	private org.robolectric.android.controller.ActivityController<DialogPersonActivity> chat;
	private DialogPersonActivity a;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
		lisi = ChatTestSupport.lisi(server);
		inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
		server.data.getJSONObject("client").put("videoIsOpen", "1"); // the "+" panel's 视频 is turned on by the client configuration
		AppTestSupport.applyClientConfig(server);
		Intent i = new Intent(AppTestSupport.context(), DialogPersonActivity.class);
		i.putExtra("userId", "u:1001");
		i.putExtra("targetId", "u:1002");
		i.putExtra("targetName", "李四");
		a = (chat = Robolectric.buildActivity(DialogPersonActivity.class, i).setup()).get();
		// Until the input bar is visible the "+" panel and voice button cannot be used.
		AppTestSupport.waitFor(() -> a.findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE); // the input bar shows once checkBlack answers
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
		// Moves the main looper 300 ms ahead so the panel's delayed work runs before the grid is
		// read.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		// The grid is the first GridView found depth-first inside the pager.
		GridView g = grid(a.findViewById(R.id.dialog_view_pager_more));
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View v = g.getAdapter().getView(i, null, g);
			// Every item with a matching title is clicked; the loop does not stop at the first.
			if (((TextView) v.findViewById(R.id.item_title_more)).getText().toString().equals(title)) v.performClick();
		}
	}

	private static GridView grid(View v) {
		if (v instanceof GridView) return (GridView) v;
		// Searches children in order and returns the first GridView any of them contains, or null
		// when there is none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (grid(((ViewGroup) v).getChildAt(i)) != null) return grid(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private String received() throws Exception {
		// Waits up to 5000 ms; a timeout yields an empty body, which then fails JSON parsing or
		// the assertions.
		Message m = (Message) inbox.nextResult(5000);
		return m == null ? "" : m.getBody();
	}

	@Test
	public void pictureIsUploadedAndLisiGetsItsResId() throws Exception {
		more("照片");
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
		// The picture picker is started with request code 1000, which receiveResult must answer
		// with the same intent.
		assertEquals(1000, pick.requestCode);
		File jpg = new File(a.getCacheDir(), "pick.jpg");
		// Five bytes, a size the picture viewer test later checks on the saved copy.
		Files.write(jpg.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		// The chat reads the picked file's path from the realUrl extra.
		Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("realUrl", jpg.getPath()));
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		JSONObject got = JSON.parseObject(received());
		assertEquals(10, got.getIntValue("contentType"));
		// The picture's resId sits under "pic" inside the content string, which is JSON itself.
		uploaded(1, JSON.parseObject(got.getString("content")).getJSONObject("pic").getString("resId"));
	}

	/** After n uploads, the resId a message carries is a file in the stand-in's store. */
	private void uploaded(int n, String resId) {
		assertEquals(n, server.requests("/_im/file/upload").size());
		// chatFiles is the server's map of stored files, keyed by resId.
		assertTrue(resId, ((java.util.Map<?, ?>) server.data.get("chatFiles")).containsKey(resId));
	}

	@Test
	public void localFileIsUploadedOnceThenSentAgainBySecondUpload() throws Exception {
		File doc = new File(a.getCacheDir(), "作业.doc");
		Files.write(doc.toPath(), "第一次作业".getBytes("UTF-8"));
		// The same file is sent twice; the upload count must stay at 1 after both rounds.
		for (int n = 1; n <= 2; n++) {
			ChatFile f = new ChatFile();
			f.setPath(doc.getPath());
			f.setName(doc.getName());
			f.setSize(doc.length());
			ArrayList<ChatFile> l = new ArrayList<>();
			l.add(f);
			more("文件");
			ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
			// The file picker answers request code 999 with a list of ChatFile objects.
			assertEquals(999, pick.requestCode);
			Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("fileItemSelectList", l));
			// The lambda needs an effectively final copy of the loop counter.
			final int count = n;
			AppTestSupport.waitFor(() -> server.messages.size() == count);
			JSONObject got = JSON.parseObject(received());
			assertEquals(12, got.getIntValue("contentType"));
			uploaded(1, JSON.parseObject(got.getString("content")).getJSONObject("file").getString("resId"));
		}
		// The second send goes through secondUpload exactly once instead of uploading again.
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
		// The preview loads the page and shows its title.
		assertEquals("关于我们", ((TextView) l.findViewById(R.id.msg_link_content)).getText().toString());
		l.findViewById(R.id.right_actionbar_base).performClick();
		// The link screen's result is handed back to the chat, which then sends the link card.
		Shadows.shadowOf(a).receiveResult(pick.intent, Shadows.shadowOf(l).getResultCode(), Shadows.shadowOf(l).getResultIntent());
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		JSONObject got = JSON.parseObject(received());
		assertEquals(14, got.getIntValue("contentType"));
		assertEquals("关于我们", JSON.parseObject(got.getString("content")).getString("title"));
		assertEquals(url, JSON.parseObject(got.getString("content")).getString("href"));
	}

	/** The rows of the chat list holding messages of this content type. */
	private List<Integer> rows(int contentType) {
		android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.dialogListView);
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Chat && ((Chat) list.getAdapter().getItem(i)).getContentType() == contentType) l.add(i);
		return l;
	}

	private void tap(int row) {
		android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.dialogListView);
		// A fresh row view is built, and its content view is clicked.
		list.getAdapter().getView(row, null, list).findViewById(R.id.dialog_content_view).performClick();
	}

	@Test
	public void heldVoiceIsRecordedEncodedAndSent() throws Exception {
		// With storage reported as mounted, the voice file can be written.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a microphone: 16 kHz in real time, a tone
			@Override
			public int readInShortArray(short[] b, int off, int n, boolean blocking) {
				try {
					// Sleeping n/16000 s makes reads keep pace with a 16 kHz clock; for example n
					// = 1600 samples takes 100 ms.
					Thread.sleep(n * 1000L / 16000);
				} catch (InterruptedException e) {
					return 0;
				}
				// A sine of amplitude 8000 on a 16-bit sample; the phase restarts at each read.
				for (int i = 0; i < n; i++) b[off + i] = (short) (Math.sin(i / 5.0) * 8000);
				return n;
			}
		});
		View hold = a.findViewById(R.id.dialog_voice_btn);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		long t0 = System.currentTimeMillis();
		// Measured on the wall clock because the recorder reads in real time, not on the looper's
		// clock.
		AppTestSupport.waitFor(() -> System.currentTimeMillis() - t0 > 1200); // held past the 1 s minimum
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		JSONObject got = JSON.parseObject(received());
		assertEquals(11, got.getIntValue("contentType"));
		JSONObject audio = JSON.parseObject(got.getString("content")).getJSONObject("audio");
		// The recorded length must reflect the hold of more than a second.
		assertTrue(audio.getIntValue("timeLength") >= 1000);
		uploaded(1, audio.getString("resId"));
		assertEquals("mp3", server.requests("/_im/file/upload").get(0).p("format"));
		// played from the local file, renamed to the server's id
		File mp3 = new File(SettingManager.DIALOG_VOICE_PATH, server.messages.get(0).getString("id") + ".mp3");
		AppTestSupport.waitFor(() -> mp3.exists() && rows(11).size() == 1);
		// Duration 1000 ms and zero preparation delay, so the shadow player can prepare this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		android.media.MediaPlayer[] played = new android.media.MediaPlayer[1];
		// Captures the player the app creates so its state can be polled.
		ShadowMediaPlayer.setCreateListener((p, sp) -> played[0] = p);
		android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.dialogListView);
		list.getAdapter().getView(rows(11).get(0), null, list).findViewById(R.id.msg_dialog_sound_layout).performClick();
		AppTestSupport.waitFor(() -> Shadows.shadowOf(played[0]).getState() == ShadowMediaPlayer.State.STARTED); // prepared off the main thread
	}

	@Test
	public void pictureViewerSwipesSavesAndForwards() throws Exception {
		// Runs the picture test first so the chat holds one sent picture with an uploaded resId.
		pictureIsUploadedAndLisiGetsItsResId();
		for (int i = 0; i < 2; i++) { // lisi sends the picture back twice
			// A JSON round trip copies the stored message, so the original entry is left unchanged
			// when from and to are swapped.
			JSONObject m = JSON.parseObject(server.messages.get(0).toJSONString());
			m.put("from", "u:1002");
			m.put("to", "u:1001");
			// "_owners" was set by store() on the first message and is reused for each copy.
			server.store(m, m.getJSONArray("_owners"));
		}
		// One sent picture plus two received gives three picture rows; the third is tapped.
		AppTestSupport.waitFor(() -> rows(10).size() == 3);
		tap(rows(10).get(2));
		DialogPictureActivity p = Robolectric.buildActivity(DialogPictureActivity.class, Shadows.shadowOf(a).getNextStartedActivityForResult().intent)
				.setup().get();
		// The viewer shows position over total, so opening the last of three reads 3/3.
		assertEquals("3/3", ((TextView) p.findViewById(R.id.text)).getText().toString());
		((ViewPager) p.findViewById(R.id.viewPager)).setCurrentItem(1);
		p.findViewById(R.id.function_bt).performClick();
		Intent save = Shadows.shadowOf(p).getNextStartedActivity();
		// The save screen gets the id of the second picture, as listed in the chat's
		// photoChatList.
		assertEquals(DialogPersonActivity.photoChatList.get(1).getId(), save.getStringExtra("chatId"));
		String url = save.getStringExtra("imgUrl");
		// The save screen works from the image loader's disk cache, so the viewer must have cached
		// the URL first.
		AppTestSupport.waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url) != null); // the viewer loaded it
		DialogSavePicActivity s = Robolectric.buildActivity(DialogSavePicActivity.class, save).setup().get();
		s.findViewById(R.id.btn_save_pic).performClick();
		String tip = ShadowToast.getTextOfLatestToast();
		// The toast ends with the saved path after a full-width colon; its length matches the 5
		// bytes picked earlier.
		assertEquals(5, new File(tip.substring(tip.indexOf('：') + 1)).length());
		// A new save screen is built because the first one was used for saving.
		s = Robolectric.buildActivity(DialogSavePicActivity.class, save).setup().get();
		s.findViewById(R.id.btn_send_pic).performClick();
		Chat ref = (Chat) Shadows.shadowOf(s).getNextStartedActivity().getSerializableExtra("refChat");
		// A forwarded picture refers to the original chat through a resId beginning with "ref:"
		// and its chat id.
		assertTrue(ChatOperationUtil.getResId(ref).startsWith("ref:" + save.getStringExtra("chatId") + ":"));
	}

	@Test
	public void receivedLocationOpensOnTheMap() throws Exception {
		JSONObject m = JSON.parseObject("{\"from\":\"u:1002\",\"fromName\":\"李四\",\"to\":\"u:1001\",\"toName\":\"张三\",\"messageType\":1,"
				+ "\"contentType\":13,\"attributes\":{}}");
		m.put("content", "{\"name\":\"图书馆\",\"address\":\"四牌楼2号\",\"x\":118.82,\"y\":31.88}");
		// Both users own the message, as with a normal two-party chat message.
		server.store(m, new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList((Object) 1001L, 1002L)));
		AppTestSupport.waitFor(() -> rows(13).size() == 1);
		tap(rows(13).get(0));
		// Tapping the location row starts the map screen, which shows the stored name and address.
		DialogMapDetailActivity d = Robolectric.buildActivity(DialogMapDetailActivity.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("图书馆", ((TextView) d.findViewById(R.id.dialog_map_name)).getText().toString());
		assertEquals("四牌楼2号", ((TextView) d.findViewById(R.id.dialog_map_address)).getText().toString());
	}

	/** "+" → 视频, one segment held past the app's 1 s minimum (wall clock); the recorder screen. */
	private DialogVideoActivity recordOneClip(ShadowActivity.IntentForResult[] pick) throws Exception {
		while (Shadows.shadowOf(a).getNextStartedActivityForResult() != null); // the login's own starts
		more("视频");
		// The pick is stored in the caller's array so it can later answer with the recorder's
		// result.
		DialogVideoActivity v = Robolectric.buildActivity(DialogVideoActivity.class, (pick[0] = Shadows.shadowOf(a).getNextStartedActivityForResult()).intent)
				.setup().get();
		android.view.SurfaceView preview = (android.view.SurfaceView) v.findViewById(R.id.surfaceView);
		for (android.view.SurfaceHolder.Callback c : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder()); // the preview surface is up: the camera opens
		View record = v.findViewById(R.id.record);
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		long down = System.currentTimeMillis();
		AppTestSupport.waitFor(() -> System.currentTimeMillis() - down > 1200); // held past the app's 1 s minimum (wall clock)
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		return v;
	}

	/** The segment file the recorder was given (MediaRecorder writes nothing under Robolectric). */
	private static File clip(DialogVideoActivity v) throws Exception {
		java.lang.reflect.Field f = DialogVideoActivity.class.getDeclaredField("paths");
		f.setAccessible(true);
		// Reads the private paths list by reflection; the first entry is the clip recorded above.
		return new File(((List<String>) f.get(v)).get(0));
	}

	@Test
	public void oneRecordedClipIsSentAsTheVideo() throws Exception {
		ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
		DialogVideoActivity v = recordOneClip(pick);
		File clip = clip(v);
		// The file has to exist with some content before the recorder finishes, since nothing
		// writes it here.
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		DataSource src = DataSource.toDataSource(clip.getPath()); // what the thumbnailer reads of the clip: 320x240, 2 s, a middle frame
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(src, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(src, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(src, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is registered at 1,000,000 µs, the middle of the 2000 ms clip.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(src, 1000000, android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888));
		v.findViewById(R.id.finish).performClick();
		assertEquals(clip.getPath(), Shadows.shadowOf(v).getResultIntent().getStringExtra("filePath")); // one segment: sent as it is
		// The recorder answers request code 5023, and its result is handed back to the chat.
		assertEquals(5023, pick[0].requestCode);
		Shadows.shadowOf(a).receiveResult(pick[0].intent, Shadows.shadowOf(v).getResultCode(), Shadows.shadowOf(v).getResultIntent());
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		JSONObject got = JSON.parseObject(received());
		assertEquals(15, got.getIntValue("contentType"));
		uploaded(1, JSON.parseObject(got.getString("content")).getJSONObject("video").getString("resId"));
		// The upload is made with format mp4 and counted as the only upload.
		assertEquals("mp4", server.requests("/_im/file/upload").get(0).p("format"));
		AppTestSupport.waitFor(() -> rows(15).size() == 1);
	}

	@Test
	public void abandoningARecordedVideoAsksThenDeletesTheClips() throws Exception {
		DialogVideoActivity v = recordOneClip(new ShadowActivity.IntentForResult[1]);
		// A second file in the same folder checks that giving up removes only this recording.
		File clip = clip(v), sent = new File(clip.getParent(), "12345.mp4"); // the segment; a sent video
		Files.write(clip.toPath(), new byte[] { 1 });
		Files.write(sent.toPath(), new byte[] { 1 });
		// First round cancels, keeping the clip and the screen; second round gives up, deleting
		// the clip and finishing.
		for (int id : new int[] { R.id.unselect, R.id.give_up }) {
			v.findViewById(R.id.close).performClick(); // ✕ with a clip recorded: confirm first
			// The confirmation is a popup window, found through the application's shadow.
			android.widget.PopupWindow pop = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			pop.getContentView().findViewById(id).performClick();
			// The clip survives only the cancel round, and the screen finishes only after giving
			// up.
			assertTrue(!pop.isShowing() && clip.exists() == (id == R.id.unselect) && v.isFinishing() == (id == R.id.give_up));
		}
		assertTrue(sent.exists()); // 放弃 deletes this recording only
	}
}
