/*
 * Shows a bundled HTML page of version feature notes in a web view under an action bar titled
 * "功能介绍", whose back arrow simply closes the screen; the layout's progress bar is hidden.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 版本功能介绍
 */
public class AppIntroActivity extends SudyActivity{

	private ProgressBar progressbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_html_app);
		initActionBar();
		
		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		progressbar.setVisibility(View.GONE);
		
		SeuWebView webview = (SeuWebView) findViewById(R.id.app_html_webview);
		// Loaded from the app's assets, so the page needs no network access.
		webview.loadUrl("file:///android_asset/www/versionInfo/14.html");

	}
	
	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		//actionbar视图
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		//actionbar标题
		builder.centerViewOptions(R.drawable.app_bg,  null);
		builder.centerTextViewOptions("功能介绍", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		// The bar is installed with actionbar_bg_app, a different drawable from the
		// actionbar_bg_my background given to the builder.
		CommonActionBar.getInstance().setActionBar(AppIntroActivity.this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
	private OnClickListener backListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
