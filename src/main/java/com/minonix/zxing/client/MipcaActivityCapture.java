/*
 * Reads a barcode from the camera preview. The camera opens once the preview surface exists, and
 * frames are requested one at a time with a one-shot preview callback. Each frame is decoded with
 * ZXing on the background "decode" HandlerThread, and the outcome is posted back to the main
 * thread, which either handles the text or re-arms the callback for the next frame. onResume
 * creates the decode thread and onPause releases the camera and quits that thread, so scanning
 * runs only while the screen is resumed.
 */
package com.minonix.zxing.client;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.edu.dhu.iportal.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码：摄像头预览，逐帧解码；
 * 由JS调用(extra jsKey)时把结果回调给网页，否则显示扫描结果
 */
public class MipcaActivityCapture extends SudyActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Non-null only between a successful openCamera and onPause; the main-thread result runnable
	 * checks it, so no callback is set on a released camera.
	 */
	private Camera camera;
	private JsCall.Callback callback;
	private HandlerThread decodeThread;
	/**
	 * Recreated in every onResume; its Looper belongs to decodeThread.
	 */
	private Handler decodeHandler;
	private Handler mainHandler = new Handler();
	/**
	 * Only the decode thread uses the reader, and never for two frames at once, because the next
	 * frame is requested only after the previous result comes back.
	 */
	private MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether the surface
	 * survived the pause.
	 */
	private boolean hasSurface = false;
	/**
	 * Makes handleDecode act on the first result only, even if a stale result is still posted
	 * after a pause and resume.
	 */
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// A jsKey extra means the scan was started from a web page; the matching callback is
		// fetched from ParameterPipe by that key.
		String key = getIntent().getStringExtra("jsKey");
		if (key != null) {
			callback = (JsCall.Callback) ParameterPipe.takeParam(key);
		}
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("扫一扫", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// A surface that is still alive won't fire surfaceCreated again, so the camera is opened
		// directly; otherwise opening waits for that callback.
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Clearing the preview callback before stopping keeps any further frame from reaching
			// onPreviewFrame for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Quitting drops a decode still queued on this thread; a result already posted to
		// mainHandler still runs, and its camera null check covers that case.
		decodeThread.quit();
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			// Camera.open() returns null on a device without a back-facing camera, and throws a
			// RuntimeException if the camera is in use; the catch below handles that.
			camera = Camera.open();
			if (camera == null) {
				toast("无法打开摄像头");
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			// Continuous-picture focus is set only when the device lists it; otherwise the
			// camera's default focus mode stays.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Rotating the display shows a portrait preview, but the frame bytes passed to
			// onPreviewFrame keep the sensor orientation, and decode works on those.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// A one-shot callback delivers exactly one frame; it is re-armed only after a failed
			// decode, so at most one frame is in flight.
			camera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			SeuLogUtil.error(e);
		} catch (RuntimeException e) {
			SeuLogUtil.error(e);
			toast("无法打开摄像头");
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera cam) {
		// The preview size is read here on the main thread, before the decode is queued, while the
		// camera is still open.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, size.width, size.height);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							handleDecode(text);
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
						}
					}
				});
			}
		});
	}

	/**
	 * 解码一帧预览图像，失败返回null
	 */
	String decode(byte[] data, int width, int height) {
		try {
			// The luminance source covers the whole frame without cropping or mirroring; in NV21
			// preview data the first width*height bytes are the Y plane it reads.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			// decodeWithState keeps the reader's current setup; no hints were set, so it tries
			// each format it supports.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			// Not-found, checksum and format errors are all ReaderExceptions, and each gives null,
			// which makes the caller request another frame.
			return null;
		} finally {
			// Resetting after every attempt clears per-frame state before the next frame.
			reader.reset();
		}
	}

	void handleDecode(String text) {
		if (finished) {
			return;
		}
		finished = true;
		// The JS callback takes priority, so even a URL goes back to the page instead of being
		// opened.
		if (callback != null) {
			try {
				JSONObject data = new JSONObject();
				data.put("result", text);
				callback.sendResult(new JsCall.Result(JsCall.Result.SUCCESS, null, data));
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
		} else if (SeuUtil.isUrl(text)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
		} else {
			Intent intent = new Intent(this, CaptureResultActivity.class);
			intent.putExtra("result", text);
			startActivity(intent);
		}
		// Reached in every branch, including a failed JSON put, so one decode always closes the
		// scanner.
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
