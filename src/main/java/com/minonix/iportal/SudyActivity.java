/*
 * Base activity whose onCreate tints the status bar and records screen metrics in the static
 * DeviceInfo fields, unless the window is already fullscreen. Subclasses can pick the tint through
 * setStatusColor and reuse a finishing click listener and toast helpers. Because setStatusBar runs
 * inside onCreate, a fullscreen flag or setStatusColor only takes effect if set before
 * super.onCreate is called.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.SystemBarTintManager;

public class SudyActivity extends SherlockFragmentActivity {
	protected SudyActivity activity;
	public String TAG = this.toString();
	/**
	 * 0 means no colour has been chosen and falls back to actionbar_bg_normal, so a fully
	 * transparent colour of value 0 cannot be selected.
	 */
	private int color = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		
		setStatusBar();
	}
	@SuppressLint("NewApi")
	private void setStatusBar(){
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if((winParams.flags&WindowManager.LayoutParams.FLAG_FULLSCREEN)!=WindowManager.LayoutParams.FLAG_FULLSCREEN){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				setTranslucentStatus(true);
			}
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			if(color==0) color = getResources().getColor(R.color.actionbar_bg_normal);
			tintManager.setStatusBarTintColor(color);
			// DeviceInfo is static, so each activity that reaches here overwrites the values;
			// displayHeight is screen height minus status bar height, for example 1920 - 75 =
			// 1845.
			DeviceInfo.statusHeight = tintManager.getConfig().getStatusBarHeight();
			DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
			DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
			DeviceInfo.displayHeight = DeviceInfo.screenHeight-DeviceInfo.statusHeight;
		}
	}
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
		// The changed flags only reach the window through setAttributes below; editing the params
		// object alone does not update it.
		winParams.flags |= bits;
		} else {
		winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	protected void setStatusColor(int tempColor){
		this.color = tempColor;
	}
	/**
	 * Ready-made listener for back buttons that finishes this activity.
	 */
	protected View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SudyActivity.this.finish();
		}
	};
	protected void toast(String content){
		ToastUtil.show(content);
	}
	protected void toast(int content){
		ToastUtil.show(content);
	}
}
