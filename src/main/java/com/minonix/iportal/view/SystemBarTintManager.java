/*
 * Adds a full-width view of status bar height to the top of an activity's decor view, to be
 * coloured behind a translucent status bar. The constructor reads the status bar height and
 * whether the window has FLAG_TRANSLUCENT_STATUS. setStatusBarTintEnabled shows the view only when
 * it is enabled and that flag was set, and setStatusBarTintColor sets its background. The flag is
 * read once, so it must be set on the window before this object is created.
 */
package com.minonix.iportal.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 半透明状态栏下放一块着色的视图，使状态栏与标题栏同色
 */
public class SystemBarTintManager {

	private SystemBarConfig mConfig;
	private View mStatusBarTintView;
	/** 只有状态栏半透明时才需要着色视图 */
	private boolean mStatusBarAvailable;

	public SystemBarTintManager(Activity activity) {
		mConfig = new SystemBarConfig(activity.getResources());
		mStatusBarAvailable = (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();
		mStatusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				mConfig.getStatusBarHeight());
		// Gravity TOP pins the strip to the top of the decor view.
		params.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(params);
		mStatusBarTintView.setVisibility(View.GONE);
		decorViewGroup.addView(mStatusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled && mStatusBarAvailable ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintColor(int color) {
		mStatusBarTintView.setBackgroundColor(color);
	}

	public SystemBarConfig getConfig() {
		return mConfig;
	}

	public static class SystemBarConfig {

		private final int mStatusBarHeight;

		private SystemBarConfig(Resources res) {
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			// When the platform dimension is not found, the height is 0 and the strip has no
			// height.
			mStatusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		public int getStatusBarHeight() {
			return mStatusBarHeight;
		}
	}
}
