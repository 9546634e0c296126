/*
 * Shows the news sites stored in the local database, with the default site first, and refreshes
 * that table from the server when the last refresh is more than ten minutes old. The list is
 * always drawn from the database first. A network refresh replaces the table and triggers a second
 * read, and needQueryOnNet stops that second read from fetching again. Picking a site stores it as
 * the default, then either returns it to a caller that started this screen for a result or opens
 * the news screen for it.
 */
package com.minonix.iportal.news;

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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻站点选择：选中后打开站点新闻，或返回所选站点(siteId, siteName)
 */
public class NewsSiteSelectActivity extends SudyActivity {

	private List<Site> data = new ArrayList<Site>();
	private GifMovieView emptyView;
	private PublishSiteAdapter adapter;
	/**
	 * Default site id read from persistent preferences; it is 0 when none is stored.
	 */
	private long siteId;
	/**
	 * Time of the last successful server response; it is loaded once in onCreate and not updated
	 * afterwards.
	 */
	private long refreshTime = 0;
	private boolean needQueryOnNet = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);
		((LinearLayout) findViewById(R.id.tabs_news_layout)).setVisibility(View.GONE);
		PreferenceUtil pref = PreferenceUtil.getInstance(getApplicationContext());
		refreshTime = pref.queryCacheUserLong(SeuMobileUtil.Site_Select_Time);
		// 站点表与发布站点共用，重置发布站点的刷新时间
		pref.saveCacheUser(SeuMobileUtil.Article_Site_Select_Time, 0L);
		String siteStr = pref.queryPersistSysString("default_site_Id");
		siteId = siteStr.length() == 0 ? 0 : Long.parseLong(siteStr);
		initActionBar();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imgload_news)
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		ListView listview = (ListView) findViewById(R.id.siteListView);
		adapter = new PublishSiteAdapter(this, data, options);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);
		// The empty view shows a loading animation until a read finishes with nothing to show.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listview, R.drawable.iportal_loading);
		new MyReadTask().execute();
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Site site = data.get(position);
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("default_site_Id", site.getId() + "");
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("default_site_Name", site.getSiteName());
			Intent intent = new Intent();
			intent.putExtra("siteId", site.getId());
			intent.putExtra("siteName", site.getSiteName());
			if (getCallingActivity() != null) {// 由站点切换打开，返回所选站点
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// When not started for a result, this screen stays in the back stack under the
				// news screen.
				intent.setClass(NewsSiteSelectActivity.this, TempNewsMainActivity.class);
				startActivity(intent);
			}
		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择站点", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Image loading is paused while the screen is not in the foreground and resumed on return.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private void getDataFromNet() {
		// Cleared before the request, so the read that follows the insert shows the new data
		// instead of starting another fetch.
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(Urls.Article_Site_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The refresh time is stored for any successful response, even one whose result is
				// not "1", so a later visit within ten minutes does not query again.
				PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Site_Select_Time, System.currentTimeMillis());
				if (response == null) {
					return;
				}
				try {
					if (response.getString("result").equals("1")) {
						JSONArray siteArray = response.getJSONArray("data");
						List<Site> sites = new ArrayList<Site>();
						for (int i = 0; i < siteArray.length(); i++) {
							JSONObject temp = siteArray.getJSONObject(i);
							Site site = new Site();
							site.setId(temp.getLong("id"));
							site.setIconUrl(temp.getString("iconUrl"));
							site.setSiteName(temp.getString("name"));
							sites.add(site);
						}
						// Sites are written on a background task; a JSON error in any entry drops
						// the whole batch.
						new MyInsertDBTask().execute(sites);
					} else {
						SeuLogUtil.error(TAG, response.getString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
			}
		});
	}

	class MyInsertDBTask extends AsyncTask<List<Site>, Integer, Void> {
		@Override
		protected Void doInBackground(List<Site>... params) {
			try {
				DBHelper helper = DBHelper.getInstance(getApplicationContext());
				// The whole Site table is emptied before the new list is inserted, so sites
				// missing from the response disappear.
				TableUtils.clearTable(helper.getConnectionSource(), Site.class);
				Dao<Site, Long> siteDao = helper.getSiteDao();
				for (Site site : params[0]) {
					siteDao.create(site);
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reads the table again so the list shows what was just stored.
			new MyReadTask().execute();
		}
	}

	class MyReadTask extends AsyncTask<Object, Integer, List<Site>> {
		@Override
		protected List<Site> doInBackground(Object... params) {
			List<Site> sites = new ArrayList<Site>();
			try {
				sites = DBHelper.getInstance(getApplicationContext()).getSiteDao().queryForAll();
				// Moves the first site whose id equals siteId to index 0; e.g. ids [3, 7, 9] with
				// siteId 7 become [7, 3, 9].
				for (int i = 0; i < sites.size(); i++) {// 已选站点排在最前
					if (sites.get(i).getId() == siteId) {
						sites.add(0, sites.remove(i));
						break;
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return sites;
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			data.clear();
			// Trace for a stale refresh: the first read starts a fetch and shows the cached rows
			// at once. The read after the insert sees the same old refreshTime, but needQueryOnNet
			// is now false, so it takes the else branch.
			if (!DateUtil.isInTenMinutes(refreshTime) && needQueryOnNet) {// 10分钟内没有刷新过
				getDataFromNet();
				data.addAll(result);
			} else {
				// Only here does an empty table switch the empty view to the no_perm animation; on
				// the fetch path the loading animation stays up.
				if (result.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_perm);
				}
				data.addAll(result);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
