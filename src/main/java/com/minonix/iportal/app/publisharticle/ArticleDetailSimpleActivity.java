/*
 * Shows one saved article in a web view. The article id comes from the launching intent's extras.
 * MyReadTask looks up the FolderArticle row through the ORMLite DAO on a background thread, then
 * stores it and calls render on the main thread. render loads the article URL and adds a redirect
 * flag for drafts. MyInsertDBTask follows the same path but writes a given article with
 * createOrUpdate before rendering. The database helper is fetched lazily and closed in onDestroy.
 */
package com.minonix.iportal.app.publisharticle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.concurrent.Callable;

public class ArticleDetailSimpleActivity extends SudyActivity {

	private FolderArticle article;
	private Dao<FolderArticle, Long> articleDao;
	private DBHelper dbHelper;
	private String articleId;
	private SeuWebView webView;
	private ProgressBar progressbar;

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setStatusColor(getResources().getColor(R.color.black_bg));
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The long id is kept as a string, for example 42 becomes "42", and MyReadTask parses it
		// back. A missing key gives 0 from getLong.
		articleId = bundle.getLong("articleId") + "";

		setContentView(R.layout.activity_articledetailsimple);
		webView = (SeuWebView) findViewById(R.id.detailsimple_webview_article);
		
		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		progressbar.setProgress(0);
		// The web view is handed the bar so it can report page-load progress on it.
		webView.setProgressBar(progressbar);

		// The read task is started before the action bar is built; rendering happens later on the
		// main thread once the query returns.
		initData();
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.actionBarBackgroundOptions(R.color.white_bg);
		builder.leftViewOptions(R.drawable.nav_back_black, R.drawable.normal_bg,
				backListener);
		builder.rightViewOptions(R.color.white_bg, null);
		builder.centerViewOptions(R.color.white_bg, null);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.selectsite_bg_news));
	}

	private void exitActivity() {
		finish();
	}

	/**
	 * Called from both tasks' background threads; the helper is created once and reused until
	 * onDestroy.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The helper is nulled after closing, so any later getHelper call fetches a new instance
		// instead of the closed one.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

		super.onDestroy();
	};

	private void initData() {
		new MyReadTask().execute();
	}

	/**
	 * Relies on articleDao having been assigned first, which MyInsertDBTask does. createOrUpdate
	 * inserts the row or updates the one with the same id, and callBatchTasks runs that call as a
	 * single batch.
	 */
	private void insertOrUpdateDB(final FolderArticle articleInner) throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {

				articleDao.createOrUpdate(articleInner);
				return null;
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void render() {

		if (article != null) {
			String params = "";
			// A draft gets needRedirect=1 added with the right separator. For example,
			// "a.html?x=1" becomes "a.html?x=1&needRedirect=1", while "a.html" becomes
			// "a.html?needRedirect=1".
			if (article.getStatus() != null
					&& article.getStatus().equals("草稿")) {
				if (article.getArticleUrl().indexOf("?") != -1)
					params = "&needRedirect=1";
				else
					params = "?needRedirect=1";
			}
			webView.loadUrl(article.getArticleUrl() + params);
			webView.getSettings().setBlockNetworkImage(false);
			webView.getSettings().setJavaScriptEnabled(true);// 是否允许在WebView中运行JS脚本(默认false)
		}

	}

	class MyInsertDBTask extends
			AsyncTask<Object, Integer, FolderArticle> {

		@Override
		protected FolderArticle doInBackground(
				Object... params) {

			// The caller must pass a FolderArticle as the first argument. It is returned even if
			// the write failed.
			FolderArticle articleInner = (FolderArticle) params[0];
			try {
				articleDao = getHelper().getFolderArticleDao();
				insertOrUpdateDB(articleInner);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return articleInner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(FolderArticle result) {

			// This renders the activity's article field, not the result just written.
			render();
			super.onPostExecute(result);
		}
	}
	
	class MyReadTask extends
	AsyncTask<Object, Integer, FolderArticle> {

		@Override
		protected FolderArticle doInBackground(
				Object... params) {

			FolderArticle articleInner = null;
			try {
				articleDao = getHelper().getFolderArticleDao();
				// A parse or query failure is logged and leaves the result null. The article is
				// then null and render shows nothing.
				articleInner = articleDao.queryForId(Long.parseLong(articleId));
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return articleInner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(FolderArticle result) {
			// Assigned on the main thread before render, which reads this field.
			article = result;
			render();
			super.onPostExecute(result);
		}
	}

}
