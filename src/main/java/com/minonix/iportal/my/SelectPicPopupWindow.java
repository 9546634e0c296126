/*
 * Picks a picture with the camera or from the gallery through ImageChooserManager, passes the
 * chosen image's thumbnail to CropImageActivity, and returns the crop activity's result data as
 * its own. The chooser type and the path returned by choose are saved with the instance state. If
 * the activity is recreated while the other app is open, onActivityResult can then rebuild the
 * manager and still deliver the picture.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

/**
 * 选择头像：拍照或从相册选取，裁剪后返回图片路径(photoPath)
 */
public class SelectPicPopupWindow extends SudyActivity implements ImageChooserListener {
	/**
	 * Request code for the crop step; it is distinct from the two chooser type codes, which also
	 * serve as request codes.
	 */
	private static final int CROP_IMAGE = 1001;
	private int chooserType;
	private String filePath;
	private ImageChooserManager imageChooserManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_popup);
		SeuUtil.hideActionBar(this);
		findViewById(R.id.select_pic_take).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(294);
			}
		});
		findViewById(R.id.select_pic_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(291);
			}
		});
		findViewById(R.id.select_pic_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void choose(int type) {
		chooserType = type;
		// Chosen files go to the app's temporary folder; the path returned by choose is kept for
		// the recreation case.
		imageChooserManager = new ImageChooserManager(this, type, SettingManager.FILE_PATH_TEMP, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Any touch that no child view consumes, such as one outside the buttons, closes the window.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294)) {
			// A null manager means the activity was recreated; the manager is rebuilt from the
			// restored type and path before the result is submitted.
			if (imageChooserManager == null) {
				imageChooserManager = new ImageChooserManager(this, chooserType, SettingManager.FILE_PATH_TEMP, true);
				imageChooserManager.setImageChooserListener(this);
				imageChooserManager.reinitialize(filePath);
			}
			// submit processes the picture and reports back through onImageChosen or onError.
			imageChooserManager.submit(requestCode, data);
		} else if (resultCode == RESULT_OK && requestCode == CROP_IMAGE) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		chooserType = savedInstanceState.getInt("chooser_type");
		filePath = savedInstanceState.getString("media_path");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// Posted to the UI thread so the crop activity is started from there, whichever thread
		// delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null) {// 裁剪的是选取图片的副本，原图不变
					Intent intent = new Intent(SelectPicPopupWindow.this, CropImageActivity.class);
					intent.putExtra("photoPath", image.getFileThumbnail());
					startActivityForResult(intent, CROP_IMAGE);
				}
			}
		});
	}

	@Override
	public void onError(String reason) {
		// Errors are only logged; the window stays open for another try.
		Log.e(TAG, "reason:" + reason);
	}
}
