/*
 * Shows an external article in an embedded web page: onCreate sets the layout, builds the action
 * bar, then loads the address passed in the "articleUrl" intent extra into the layout's web view.
 */
package com.minonix.iportal.news;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 外链文章详情：在网页中打开文章地址(articleUrl)
 */
public class OutLilnkArticleDetailActivity extends SudyActivity {
	private SeuWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outlink_article_detail);
		initActionBar();
		webView = (SeuWebView) findViewById(R.id.outlink_article_webview);
		webView.loadUrl(getIntent().getStringExtra("articleUrl"));
	}

	/**
	 * Builds a bar with a back button on the left and a fixed title, configures the builder fully
	 * before init reads it, then hands the bar and its background to the shared CommonActionBar.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("详情", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

}
