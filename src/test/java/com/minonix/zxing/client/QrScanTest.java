package com.minonix.zxing.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.service.js.JSCheckPermission;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ScanServiceCall;
import com.minonix.iportal.util.SeuWebView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class QrScanTest {
	/** The camera is a device: its surface comes up and it delivers one preview frame (NV21) showing a QR code. */
	static void showCode(MipcaActivityCapture a, String text) throws Exception {
		SurfaceHolder holder = ((SurfaceView) a.findViewById(cn.edu.dhu.iportal.R.id.preview_view)).getHolder();
		for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) c.surfaceCreated(holder);
		Field f = MipcaActivityCapture.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(a);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x < 200 && y < 200 && m.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		AppTestSupport.waitFor(() -> a.isFinishing());
	}

	@Test
	public void scannedTextShowsOnTheResultPage() throws Exception {
		MipcaActivityCapture a = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
		showCode(a, "会议室 B-203");
		Intent i = shadowOf(a).getNextStartedActivity();
		CaptureResultActivity r = Robolectric.buildActivity(CaptureResultActivity.class, i).setup().get();
		assertEquals("会议室 B-203", ((EditText) r.findViewById(cn.edu.dhu.iportal.R.id.capture_content)).getText().toString());
	}

	@Test
	public void javaScriptScanGetsTheTextInItsCallback() throws Exception {
		AppTestSupport.initDatabase();
		MicroApp app = new MicroApp();
		app.setId(77);
		app.setJsPermission(JSCheckPermission.PermTake_Photo);
		DBHelper.getInstance(AppTestSupport.context()).getMicroAppDao().createOrUpdate(app);
		SeuWebView web = new SeuWebView(Robolectric.buildActivity(Activity.class).setup().get()); // the page's screen
		web.setCurWindowId("a:77");
		final JsCall.Result[] got = new JsCall.Result[1];
		new ScanServiceCall().call(web, "scan2DBarCode", new HashMap<String, String>(), new JsCall.Callback() {
			@Override
			public void sendResult(JsCall.Result result) {
				got[0] = result;
			}
		});
		AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		showCode(Robolectric.buildActivity(MipcaActivityCapture.class, i).setup().get(), "http://example.edu/sign?id=5");
		JSONObject r = new JSONObject(got[0].toString());
		assertEquals(JsCall.Result.SUCCESS, r.getInt("result"));
		assertEquals("http://example.edu/sign?id=5", r.getJSONObject("data").getString("result"));
	}
}
