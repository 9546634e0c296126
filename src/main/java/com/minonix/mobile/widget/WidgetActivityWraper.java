/*
 * Hosts a plugin activity. onCreate reads the class name and app id from the launching Intent,
 * builds a WidgetContext and asks WidgetClassLoader for the instance; each later lifecycle and
 * callback method then passes its arguments on to that instance. If loading throws, the host logs
 * the error, finishes and leaves widgetActivity null, so each forwarder checks for null, and
 * back-press falls back to the default behaviour. Start-side callbacks call super before
 * forwarding, while pause, stop and destroy forward first, so the plugin's teardown runs before
 * the host's own.
 */
package com.minonix.mobile.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;

/**
 * 窗口部件活动的宿主：按 Intent 中的类名从应用的 widgets.jar 加载 WidgetActivity，
 * 并把生命周期和回调转发给它
 */
public class WidgetActivityWraper extends Activity {

	/**
	 * Null before onCreate and whenever loading the plugin class failed.
	 */
	private WidgetActivity widgetActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String className = intent.getStringExtra(WidgetContext.COM_MINONIX_ACTIVITY_CLASS_NAME);
		String appId = intent.getStringExtra(WidgetContext.COM_MINONIX_ACTIVITY_APPID);
		try {
			// The host passes itself as the third argument and wraps itself with the app id in a
			// WidgetContext; either extra is null if the Intent lacks it.
			widgetActivity = WidgetClassLoader.newActivity(new WidgetContext(this, appId), className, this);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			// Calling finish() inside onCreate means onStart and onResume are skipped but
			// onDestroy still runs, which is why each forwarder tests widgetActivity for null.
			finish();
			return;
		}
		widgetActivity.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (widgetActivity != null) widgetActivity.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (widgetActivity != null) widgetActivity.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (widgetActivity != null) widgetActivity.onResume();
	}

	@Override
	protected void onPause() {
		if (widgetActivity != null) widgetActivity.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (widgetActivity != null) widgetActivity.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (widgetActivity != null) widgetActivity.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (widgetActivity != null) widgetActivity.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (widgetActivity != null) widgetActivity.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super runs first, so the host's view state is already in outState when the plugin adds
		// its own entries.
		super.onSaveInstanceState(outState);
		if (widgetActivity != null) widgetActivity.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (widgetActivity != null) widgetActivity.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (widgetActivity != null) widgetActivity.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// The host's default handling (finishing) is skipped here, so whether the screen closes
		// depends on the plugin's onBackPressed.
		if (widgetActivity != null) {
			widgetActivity.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
