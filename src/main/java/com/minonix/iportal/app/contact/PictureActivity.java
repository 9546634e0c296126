/*
 * Shows an image from the "url" intent extra full screen with no title bar, and any tap on it
 * closes the screen.
 */
package com.minonix.iportal.app.contact;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * 全屏显示头像大图，点击图片关闭
 * 
 */
public class PictureActivity extends SudyActivity {
	private String url = "";
	private ImageView headView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are set before setContentView, which
		// requestWindowFeature needs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_head_scan);
		url = getIntent().getStringExtra("url");
		headView = (ImageView) findViewById(R.id.head_img);
		ImageLoader.getInstance().displayImage(url, headView);
		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes image loading paused in onPause, so no images load while the screen is in the
		// background.
		ImageLoader.getInstance().resume();

	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
