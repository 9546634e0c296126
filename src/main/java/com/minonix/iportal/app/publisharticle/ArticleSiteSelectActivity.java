/*
 * Shows a list of sites to publish an article to. The list is loaded from the local Site table and
 * refreshed from the server at most once per screen, and only when the last fetch is older than
 * ten minutes. onCreate starts MyReadTask, whose result fills the data list the adapter shows. A
 * server response is parsed, written to the table by MyInsertDBTask, then read back by a second
 * MyReadTask. Tapping a site stores it as the default and either returns it to the caller or opens
 * PublishArticleActivity.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.PublishSiteAdapter;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleSiteSelectActivity extends SudyActivity {

	/**
	 * The adapter is given this same list instance, so it is only cleared and refilled in place,
	 * followed by render().
	 */
	private List<Site> data = new ArrayList<Site>();
	private GifMovieView emptyView;
	private PublishSiteAdapter adapter;
	private DBHelper dbHelper = null;
	private Dao<Site, Long> siteDao = null;
	/**
	 * Loaded in onCreate from the stored default site, with 0 meaning none; MyReadTask moves the
	 * matching site to the top of the list.
	 */
	private long siteId;// 已经选择的站点的id

	// 是否需要在网络上查询数据
	private boolean needQueryOnNet = true;
	/**
	 * Time of the last successful server fetch, read once in onCreate and not updated afterward,
	 * so only needQueryOnNet stops a second fetch.
	 */
	private long refreshTime = 0;

	/**
	 * Taken from the "from" extra, where "1" means return the choice to the caller instead of
	 * opening the publish screen; it is null when the extra is absent.
	 */
	private String from = "";
	private DisplayImageOptions options;

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Site site = data.get(position);
			
			// Saved before branching so the choice becomes the default in both modes; onCreate
			// reads it back on the next visit.
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
					"default_site_Id", site.getId() + "");
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
					"default_site_Name", site.getSiteName());

			siteId = site.getId();
			if(from != null && from.equals("1")){		// 返回所选站点并关闭本页面
				Intent intent = new Intent();
				intent.putExtra("siteId", siteId);
				intent.putExtra("siteName", site.getSiteName());
				setResult(Activity.RESULT_OK, intent);
				exitActivity();
			}else{
				// This screen stays open underneath, so leaving the publish screen returns to the
				// list.
				Intent intent = new Intent(ArticleSiteSelectActivity.this, PublishArticleActivity.class);
				intent.putExtra("siteId", siteId);
				intent.putExtra("siteName", site.getSiteName());
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * Created lazily and reused; onDestroy closes it and sets it back to null.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);

		LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.tabs_news_layout);
		tabsLayout.setVisibility(View.GONE);
		
		Intent intent = getIntent();
		from = intent.getStringExtra("from");

		// 是否在网络获取数据
		refreshTime = PreferenceUtil.getInstance(getApplicationContext())
				.queryCacheUserLong(SeuMobileUtil.Article_Site_Select_Time);
		
		// 重置站点选择的刷新时间
		PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Site_Select_Time, 0L);

		initActionBar();

		// An empty stored id becomes 0, which MyReadTask treats as no selection.
		String siteStr = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("default_site_Id");
		if (siteStr.length() == 0)
			siteStr = "0";
		siteId = Long.parseLong(siteStr);

		try {
			// Only fetches the DAO and starts the read task. Its onPostExecute runs on the main
			// thread after onCreate returns, so adapter and emptyView below already exist when it
			// uses them.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		ListView listview = (ListView) findViewById(R.id.siteListView);

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imgload_news)
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		adapter = new PublishSiteAdapter(this, data, options);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);

		// Shows a loading animation while the list is empty; MyReadTask swaps it for the no_perm
		// image when nothing is cached and no fetch is made.
		emptyView = SeuUtil.setListEmptyView(
				getApplicationContext(), listview, R.drawable.iportal_loading);
	}

	@Override
	public void onResume() {
		super.onResume();
		// ImageLoader is a shared singleton, paused while this screen is not in the foreground and
		// resumed here.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择站点", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	public void exitActivity() {
		finish();
		// Called after finish() so the closing screen slides out toward the bottom.
		overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
	}

	private void initData() throws Exception {
		siteDao = getHelper().getSiteDao();
		new MyReadTask().execute();
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	private void getDataFromNet() {
		// Cleared before the request so the read task started after the insert does not fetch
		// again; nothing sets it back to true.
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(Urls.Article_Site_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The timestamp is stored on every success callback, including a result
						// other than "1", which blocks further fetches for ten minutes.
						PreferenceUtil
								.getInstance(getApplicationContext())
								.saveCacheUser(
										SeuMobileUtil.Article_Site_Select_Time,
										System.currentTimeMillis());
						if (response != null) {
							try {
								// Only "1" is accepted; for example,
								// {"result":"1","data":[{"id":3,"iconUrl":"...","name":"News"}]}
								// yields one Site with id 3.
								if (response.getString("result").equals("1")) {
									JSONArray siteArray = response
											.getJSONArray("data");
									List<Site> sites = new ArrayList<Site>();

									// A JSONException on any element abandons the whole list, so
									// the table is left unchanged.
									for (int i = 0; i < siteArray.length(); i++) {
										Site comCatalog = new Site();
										JSONObject temp = siteArray
												.getJSONObject(i);
										comCatalog.setId(temp.getLong("id"));
										comCatalog.setIconUrl(temp
												.getString("iconUrl"));
										comCatalog.setSiteName(temp
												.getString("name"));

										sites.add(comCatalog);
									}
									new MyInsertDBTask().execute(sites);
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private void insertDB(final List<Site> sites) throws Exception {
		// callBatchTasks runs all the creates as one batch instead of one write per row.
		siteDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Site site : sites) {
					siteDao.create(site);
				}
				return null;
			}
		});
	}

	private void render() {
		adapter.notifyDataSetChanged();
	}

	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Site>> {

		@Override
		protected List<Site> doInBackground(Object... params) {

			List<Site> sites = (List<Site>) params[0];
			try {
				// Emptied first so that sites dropped on the server disappear. Clear and insert
				// share one try block, so a failing clear skips the insert.
				TableUtils.clearTable(getHelper().getConnectionSource(),
						Site.class);
				siteDao = getHelper().getSiteDao();
				insertDB(sites);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return sites;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Site> result) {

			// The returned list is ignored; the table is re-read so the selected site is moved to
			// the front again.
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	class MyReadTask extends AsyncTask<Object, Integer, List<Site>> {

		@Override
		protected List<Site> doInBackground(Object... params) {

			List<Site> sites = new ArrayList<Site>();
			try {
				siteDao = getHelper().getSiteDao();
				sites = siteDao.queryForAll();
				// For example, with rows [A(1), B(5), C(7)] and siteId 5, index becomes 1 and the
				// list becomes [B, A, C]. If siteId is not in the table, index stays -1 and the
				// order is unchanged. On an exception the list built so far, possibly empty, is
				// returned.
				int index = -1;
				if (siteId != 0) {
					Site site = siteDao.queryForId(siteId);
					if (site != null) {
						for (int i = 0; i < sites.size(); i++) {
							Site temp = sites.get(i);
							if (temp.getId() == siteId) {
								index = i;
								break;
							}
						}
					}
					if (index != -1) {
						sites.remove(index);
						sites.add(0, site);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return sites;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			data.clear();
			// When a fetch is needed, the cached rows are shown while the request runs, and the
			// read that follows the insert replaces them.
			if (!DateUtil.isInTenMinutes(refreshTime) && needQueryOnNet) {			// 没有在10分钟内刷新过数据
				getDataFromNet();
				data.addAll(result);
			} else {
				// The no-data image is only set when no fetch is started, so an empty cache before
				// a fetch keeps the loading animation.
				if (result == null || result.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_perm);
				}
				data.addAll(result);
			}
			render();
			super.onPostExecute(result);
		}
	}

}
