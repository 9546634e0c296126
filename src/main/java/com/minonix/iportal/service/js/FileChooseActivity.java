/*
 * Opens the system picker for any openable file and passes the chosen Uri, or null on cancel or
 * missing data, to the upload callback handed over through ParameterPipe, then finishes.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.minonix.iportal.SudyActivity;

/**
 * 网页中的文件上传(input type=file)：选择文件后把Uri交回网页，取消时交回null
 */
public class FileChooseActivity extends SudyActivity {
	private static final int FILE_CHOOSE = 1;
	private ValueCallback<Uri> uploadCallback;
	private static ValueCallback<Uri> retainedCallback;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance already launched the picker, so it takes the callback kept in the
		// static field instead of starting a second picker.
		if (savedInstanceState != null) {
			uploadCallback = retainedCallback;
			return;
		}
		String key = getIntent().getStringExtra("UploadCallbackKey");
		if (key != null) {
			uploadCallback = (ValueCallback<Uri>) ParameterPipe.takeParam(key);
		}
		retainedCallback = uploadCallback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_CHOOSE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_CHOOSE) {
			Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(uri);
				uploadCallback = null;
			}
			// The callback is cleared after one delivery and the static copy dropped, so a later
			// instance cannot reuse it.
			retainedCallback = null;
			finish();
		}
	}
}
