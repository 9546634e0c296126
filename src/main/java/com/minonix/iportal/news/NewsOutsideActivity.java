/*
 * Shows an external web page: the address comes from the launching intent's "url" extra, a
 * SeuWebView loads it, and HtmlUtil supplies the page title for a custom action bar with a back
 * button.
 */
package com.minonix.iportal.news;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

public class NewsOutsideActivity extends SudyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById below, or the web view lookup finds nothing.
		setContentView(R.layout.activity_outside_site);
		String url = getIntent().getStringExtra("url");
		HtmlUtil htmlUtil = new HtmlUtil(url);
		SeuWebView webview = (SeuWebView) findViewById(R.id.webview);
		webview.loadUrl(url);
		// The grabbed title may be null or empty; initActionBar substitutes a fixed label in that
		// case.
		initActionBar(htmlUtil.grabTitle());
	}

	private void initActionBar(String title) {
		if(title == null || title.length()==0)
			title = "站点详情";
		
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(title, 0);

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView mSeuActionBarView = new SeuActionBarView(this, null);
		mSeuActionBarView.init(builder);

		// The built bar is installed through the shared CommonActionBar instance, using the same
		// background drawable as the builder.
		CommonActionBar.getInstance().setActionBar(this, mSeuActionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));

	}

}
