/*
 * Shows the help page from Urls.APP_HELP_URL in a web view that is handed the layout's progress
 * bar. Both the action-bar back arrow and the system back key step back through the page history
 * and close the screen only when none is left. The right-hand "关闭" button, shown only when
 * Urls.IndexCardType is 0, closes the screen at once.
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
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * “我的”中的 使用帮助
 */
public class AppUseHelperActivity extends SudyActivity {

	String appHelperUrl; 
    ProgressBar progressbar;
	private SeuWebView webView;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_app_helper);
		initActionBar();
		
		webView = (SeuWebView) findViewById(R.id.app_helper_webview);
        progressbar = (ProgressBar) findViewById(R.id.app_helper_progressbar);
        // The bar starts at 0 before it is handed to the web view through setProgressBar.
        progressbar.setProgress(0);
        webView.setProgressBar(progressbar);

		webView.loadUrl(Urls.APP_HELP_URL);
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
		builder.centerViewOptions(0,  null);
		builder.centerTextViewOptions("使用帮助 ", 0);
		// Any IndexCardType other than 0 leaves the right side with no drawable and no listener.
		if (Urls.IndexCardType == 0){
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightTextViewOptions("关闭", 0);
		}else{
			builder.rightViewOptions(0, null);
		}
		// actionbar颜色


		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(AppUseHelperActivity.this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
		
	}
	
	
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same rule as onBackPressed, so the arrow and the system back key behave alike.
			if (webView.canGoBack()){
				webView.goBack();
			}else{
				finish();
			}
		}
	};
	
	/**
	 * 关闭页面
	 */
	private OnClickListener rightListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()){
			webView.goBack();
		}else{
			finish();
		}
	}

}
