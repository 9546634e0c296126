/*
 * Shows a web page in a SeuWebView, taking the URL and title from the launching intent. The view's
 * load progress drives a progress bar and its page title drives the action bar title. When the
 * page signals close, its result string is returned as the webViewResult extra with RESULT_OK and
 * the activity finishes. Back walks the web history before leaving.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 首次登录完善信息（或新生查询）的网页，页面关闭时把结果（success / reLogin）返回给登录页
 */
public class EditLoginInfoActivity extends SudyActivity {

	private SeuWebView webView;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String editUrl = getIntent().getStringExtra("editUrl");
		String title = getIntent().getStringExtra("title");
		setContentView(R.layout.activity_edit_login_info);
		// Must run before the web view setup, because it assigns titleView, which is handed to
		// setTitleView below; called later, that call would receive null.
		initActionBar(title);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.edit_login_info_progressbar);
		webView = (SeuWebView) findViewById(R.id.edit_login_info_webview);
		webView.setProgressBar(progressBar);
		webView.setTitleView(titleView);
		webView.setDefaultTitle(title);
		webView.addCloseListener(new SeuWebView.CloseListener() {
			@Override
			public boolean onClose(String result) {
				// The caller reads the page's result from the webViewResult extra of this Intent.
				Intent data = new Intent();
				data.putExtra("webViewResult", result);
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		// With no editUrl the page stays blank, but the activity still opens.
		if (editUrl != null) {
			webView.loadUrl(editUrl);
		}
	}

	private void initActionBar(String title) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(title, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
		// Looked up only after init, once the action bar's title view exists.
		titleView = (TextView) barView.findViewById(R.id.title_actionbar_base);
	}

	@Override
	public void onBackPressed() {
		// Back steps through web history while there is any. From the first page the activity
		// closes with no result set, so the caller receives RESULT_CANCELED.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
