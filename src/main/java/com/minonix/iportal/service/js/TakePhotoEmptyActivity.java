/*
 * Takes a photo for a web page: onCreate launches the camera through ImageChooserManager,
 * onActivityResult hands the returned data to the manager, and onImageChosen sends a small
 * compressed copy to the page's JsCall callback as JSON. Every path ends in finish, and a
 * cancelled or failed capture finishes without calling the callback.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页调用拍照(takePhoto)：直接打开相机，把照片以data URI回调给网页
 */
public class TakePhotoEmptyActivity extends SudyActivity implements ImageChooserListener {
	private JsCall.Callback callback;
	private ImageChooserManager imageChooserManager;
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback is looked up on every creation, including after recreation, since this runs
		// before the saved-state check.
		String key = getIntent().getStringExtra("jsKey");
		if (key != null) {
			callback = (JsCall.Callback) ParameterPipe.takeParam(key);
		}
		if (savedInstanceState != null) {
			// After recreation the camera was already started, so only the saved output path is
			// restored and no second capture is launched.
			filePath = savedInstanceState.getString("media_path");
			return;
		}
		imageChooserManager = new ImageChooserManager(this, 294, SettingManager.FILE_PATH_TEMP, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (Exception e) {
			SeuLogUtil.error(e);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("media_path", filePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the activity was recreated the manager is rebuilt with the same settings and reset
		// to the saved path before the result is submitted.
		if (resultCode == RESULT_OK && requestCode == 294) {
			if (imageChooserManager == null) {
				imageChooserManager = new ImageChooserManager(this, 294, SettingManager.FILE_PATH_TEMP, true);
				imageChooserManager.setImageChooserListener(this);
				imageChooserManager.reinitialize(filePath);
			}
			imageChooserManager.submit(requestCode, data);
		} else {
			finish();
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null && callback != null) {
					Bitmap bitmap = null;
					try {
						JSONObject jsonObj = new JSONObject();
						bitmap = ImageUtil.compress(image.getFileThumbnailSmall());
						// The JSON holds the base64 image under "pic" and a name made of the
						// current time in milliseconds plus .jpg; the bitmap is recycled in
						// finally once encoded, and a JSON error sends nothing.
						jsonObj.put("pic", "data:image/gif;base64," + ImageUtil.imgToBase64(bitmap));
						jsonObj.put("fileName", System.currentTimeMillis() + ".jpg");
						callback.sendResult(new JsCall.Result(JsCall.Result.SUCCESS, null, jsonObj));
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					} finally {
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
				finish();
			}
		});
	}

	@Override
	public void onError(String reason) {
		Log.e(TAG, "reason:" + reason);
		finish();
	}
}
