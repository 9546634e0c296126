/*
 * Exercises the QR-code, profile-editing and about screens against a PortalServer started for each
 * test, signed in through MyPagesTest.login. Each step clicks a view and then builds the next
 * activity from the intent the previous one recorded. Results that a screen would receive are
 * handed back by hand with receiveResult. The pick helper drives the SelectTypeSharePopupWindow
 * list and returns its result to the screen that asked for it. Assertions read the server's stored
 * data or the intents the app launched.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.Urls;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MyEditTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		// applyClientConfig is given the running server, so it has to follow startServer; login
		// runs only after the database is initialised.
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		MyPagesTest.login("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void myQrCodeDecodesToMyCard() throws Exception {
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.right_actionbar_base).performClick();
		MyCodeActivity c = MyPagesTest.next(my, MyCodeActivity.class);
		ImageView qr = (ImageView) c.findViewById(R.id.my_code_qr);
		// Polls for a bitmap wider than one pixel, because the view first holds a blank
		// placeholder until the code is drawn.
		AppTestSupport.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 1); // not the blank placeholder
		Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Copies the pixels as ARGB ints, the form RGBLuminanceSource takes for the decoder.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// read as the pure, upright code the screen draws: the finder-pattern search misses some valid codes, about 1 in 12
		// of these texts (they carry the stand-in's free port)
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		// The expected text is the person QR base URL with userId 1001 and a percent-encoded
		// userName as query parameters.
		assertEquals(Urls.PERSON_QRCODE_CONTENT + "?userId=1001&userName=%E5%BC%A0%E4%B8%89", text);
	}

	/** Picks list rows in the SelectTypeSharePopupWindow the screen opened, confirms, and hands its result back. */
	static void pick(Activity from, int... rows) {
		// Takes the next pending for-result request, so pick has to be called once for each click
		// that opened a popup, right after that click.
		ShadowActivity.IntentForResult req = Shadows.shadowOf(from).getNextStartedActivityForResult();
		SelectTypeSharePopupWindow w = Robolectric.buildActivity(SelectTypeSharePopupWindow.class, req.intent).setup().get();
		ListView list = (ListView) w.findViewById(R.id.types_simplelitview);
		// Each row is clicked by position with a null view, so only the popup's item listener
		// decides what gets chosen.
		for (int row : rows) list.performItemClick(null, row, 0);
		w.findViewById(R.id.types_confirm).performClick();
		// The popup's own result intent goes back to the caller under the request intent, just as
		// the system would deliver it.
		Shadows.shadowOf(from).receiveResult(req.intent, Activity.RESULT_OK, Shadows.shadowOf(w).getResultIntent());
	}

	@Test
	public void phoneAddedWithItsTypeAndVisibility() throws Exception {
		EditUserDetailActivity e = Robolectric.buildActivity(EditUserDetailActivity.class).setup().get();
		e.findViewById(R.id.add_phone_view).performClick();
		UpdateSelfInfoActivity u = MyPagesTest.next(e, UpdateSelfInfoActivity.class);
		TextView type = (TextView) u.findViewById(R.id.phone_type_content_textview);
		// The type label starts with a default value once the screen loads, and the picks below
		// change it.
		AppTestSupport.waitFor(() -> "办公电话".equals(type.getText().toString()));
		u.findViewById(R.id.updateselfino_type_layout).performClick();
		pick(u, 1); // 家庭电话
		u.findViewById(R.id.updateselfino_share_layout).performClick();
		pick(u, 1); // 不公开, 本部门, 所有人
		assertEquals("半公开", ((TextView) u.findViewById(R.id.share_content_textview)).getText().toString());
		((EditText) u.findViewById(R.id.contact_content_edittext)).setText("02587654321");
		u.findViewById(R.id.right_actionbar_base).performClick();
		JSONArray phones = server.data.getJSONObject("myProfiles").getJSONObject("1001").getJSONArray("phone");
		// Polls the server's live array; size 2 means the new phone was appended after the
		// existing one, which is why index 1 is read.
		AppTestSupport.waitFor(() -> phones.size() == 2);
		assertEquals("家庭电话", phones.getJSONObject(1).getString("name"));
		assertEquals("02587654321", phones.getJSONObject(1).getString("value"));
		// ["d"] is the stored form of the partial visibility chosen above.
		assertEquals("[\"d\"]", phones.getJSONObject(1).getJSONArray("shares").toJSONString());
	}

	@Test
	public void avatarChosenIsUploaded() throws Exception {
		EditUserDetailActivity e = Robolectric.buildActivity(EditUserDetailActivity.class).setup().get();
		e.findViewById(R.id.photo_layout).performClick();
		ShadowActivity.IntentForResult req = Shadows.shadowOf(e).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), req.intent.getComponent().getClassName());
		// The screen asks for the picture with request code 1000.
		assertEquals(1000, req.requestCode);
		File f = new File(e.getCacheDir(), "head.jpg");
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The file bytes are read before they are handed over, so the upload can be compared byte
		// for byte with what the server keeps.
		byte[] sent = Files.readAllBytes(f.toPath());
		// The result carries only the photoPath extra pointing at the JPEG written above.
		Shadows.shadowOf(e).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("photoPath", f.getPath()));
		AppTestSupport.waitFor(() -> server.user(1001).containsKey("photo"));
		// The server keeps the photo as Base64, and the decoded bytes must match the file exactly.
		assertArrayEquals(sent, Base64.getDecoder().decode(server.user(1001).getString("photo")));
	}

	@Test
	public void aboutPageFindsTheNewerVersionAndOpensItsInstaller() throws Exception {
		AppTestSupport.onWifiWithStorage();
		// Raises the version the server offers so that the check finds an update; the up-to-date
		// test relies on the unchanged value instead.
		server.data.getJSONObject("client").put("version", "1.2.0");
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.about_us).performClick();
		MyAboutActivity about = MyPagesTest.next(my, MyAboutActivity.class);
		about.findViewById(R.id.my_updateApp).performClick();
		AppTestSupport.waitFor(() -> about.findViewById(R.id.content_hasNew_updateApp).getVisibility() == View.VISIBLE);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本，版本号：1.2.0，是否更新？", Shadows.shadowOf(d).getMessage().toString());
		// Accepting starts the download. The installer intent appears only once it completes,
		// hence the polling below.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the installer on top of what was started before it (the login may open its default-apps screen)
		AppTestSupport.waitFor(() -> Shadows.shadowOf(about).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(Shadows.shadowOf(about).peekNextStartedActivity().getAction()));
		Intent install = Shadows.shadowOf(about).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a local file, and a non-empty length shows the download was
		// actually written.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void aboutPageSaysUpToDateWhenTheVersionIsNotNewer() throws Exception {
		MyAboutActivity about = Robolectric.buildActivity(MyAboutActivity.class).setup().get(); // the stand-in offers 1.1.1, the app's own
		about.findViewById(R.id.my_updateApp).performClick();
		AppTestSupport.waitFor(() -> "当前已是最新版本".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// When the offered version is not newer, the "has new" marker stays GONE.
		assertEquals(View.GONE, about.findViewById(R.id.content_hasNew_updateApp).getVisibility());
	}

	@Test
	public void helpAndSharePagesComeFromTheServer() throws Exception {
		MyAboutActivity about = Robolectric.buildActivity(MyAboutActivity.class).setup().get();
		about.findViewById(R.id.app_help_layout).performClick();
		AppUseHelperActivity help = MyPagesTest.next(about, AppUseHelperActivity.class);
		// The URL given to the WebView is fetched directly from the server to check that it points
		// at the help page.
		String url = Shadows.shadowOf((android.webkit.WebView) help.findViewById(R.id.app_helper_webview)).getLastLoadedUrl();
		assertTrue(AppTestSupport.fetch(url, null).contains("<title>使用帮助</title>"));
		about.findViewById(R.id.my_share).performClick();
		ShareAppActivity share = MyPagesTest.next(about, ShareAppActivity.class);
		url = Shadows.shadowOf((android.webkit.WebView) share.findViewById(R.id.app_share_webview)).getLastLoadedUrl();
		// The share page has to reference the APK download path on the server.
		assertTrue(AppTestSupport.fetch(url, null).contains("/_client/download/iportal-1.1.1.apk"));
		share.findViewById(R.id.right_actionbar_base).performClick();
		Intent send = Shadows.shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the client_url string resource.
		assertEquals(share.getString(R.string.client_url), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
