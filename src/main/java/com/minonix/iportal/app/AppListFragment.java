/*
 * Shows a page of apps: a grid of app categories, a paged list of apps below it, and an update
 * count badge in the action bar. After the view is built, initData loads the categories through
 * AppCategoryUtil and then loads the first page. With a network connection, getAppFromNet posts
 * beginIndex and pageSize, turns "tops" into RecommendApp rows and "ranks" into CacheApp rows, and
 * passes them to insertAppToDb. That method merges the kept local state, writes the rows and then
 * calls readAppFromDb. Offline, readAppFromDb reads the cache directly, so the list is always
 * filled from the database. beginIndex and objs are shared by both paths and grow with each page
 * that load-more adds.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.events.AppUpdateEvent;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用列表Fragment
 */
@SuppressLint("InflateParams")
public class AppListFragment extends SudyFragment implements XListView.IXListViewListener {
	/**
	 * Created lazily by getHelper; onDestroy closes it and sets it back to null.
	 */
	private DBHelper dbHelper = null;

	private Dao<CacheApp, Long> appDao;
	private Dao<RecommendApp, Long> rappDao;

	private Dao<UpdateApp, Long> updateAppDao = null;
	private NewsListView listView;// 列表
	private AppListViewAdapter appListViewAdapter;
	private AppListViewHasDeleteAdapter appListViewDelAdapter;
	private BadgeView badgeView;// 更新数
	private FrameLayout rightActionBar;
	private GifMovieView emptyView;// 无数据显示的视图
	private ImageView appUpdateView;// 更新视图

	private List<AppCategory> appCategoryData = new ArrayList<AppCategory>();// 应用所有分类列表
	private GridView gridView;// 应用分类列表
	private AppCategoryAdapter appCategoryAdapter;// 应用分类适配器

	/**
	 * Offset of the next page, used both as the server's beginIndex and as the database offset;
	 * only readAppFromDb advances it, by the number of rows it read.
	 */
	private long beginIndex = 0L;
	/**
	 * newInstance overwrites this each time it is called, so it refers to the most recently
	 * created instance.
	 */
	private static AppListFragment appFragment;
	/**
	 * Loaded from preferences in onCreateView; "scroll" loads global-top recommended apps as one
	 * separate first row, and "list" sorts top apps inside the normal list.
	 */
	public static String appTopDisplayType = "";// 应用置顶的展示方式：scroll/list
	public SherlockFragmentActivity mCtx;
	/**
	 * Stays true until the first successful insertAppToDb, so cached rows with state 0 are deleted
	 * only once per fragment instance.
	 */
	private boolean isFirst = true;

	/**
	 * Backing list shared with whichever adapter is active; it may hold a List<RecommendApp> as
	 * one element, followed by CacheApp entries.
	 */
	private List<Object> objs = new ArrayList<Object>();
	/**
	 * When true, the next readAppFromDb clears objs before adding rows, instead of adding to them.
	 */
	private boolean isActivityResult = false;

	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(mCtx);

		return dbHelper;
	}

	public static AppListFragment newInstance() {
		appFragment = new AppListFragment();
		return appFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity or this cast throws; every later lookup and
		// request goes through mCtx.
		mCtx = (SherlockFragmentActivity) activity;
	}

	public AppListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_app_add, null);
		// The badge, the update icon and the right action bar button are looked up on the activity
		// rather than on the inflated view, after initActionBar has installed the custom action
		// bar layout.
		initActionBar();

		badgeView = (BadgeView) mCtx.findViewById(R.id.app_update_count);
		badgeView.setText("0");
		badgeView.setVisibility(View.INVISIBLE);
		appUpdateView = (ImageView) mCtx.findViewById(R.id.app_footer_update);

		rightActionBar = (FrameLayout) mCtx.findViewById(R.id.right_actionbar_app);
		rightActionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx, AppUpdateActivity.class);
				// Request code 3050 is matched in onActivityResult, which redraws the list when
				// this screen returns.
				startActivityForResult(intent, 3050);
			}
		});
		gridView = (GridView) view.findViewById(R.id.app_categorys_gridview);

		appCategoryAdapter = new AppCategoryAdapter(mCtx, appCategoryData);
		gridView.setAdapter(appCategoryAdapter);

		gridView.setOnItemClickListener(new AppCategoryItemClickListener());

		listView = (NewsListView) view.findViewById(R.id.listview_app_add);

		// Only one of the two adapters is created, so every later refresh repeats this same
		// AppItemHasDelete check to pick the non-null one.
		if (Urls.AppItemHasDelete == 1) {
			appListViewDelAdapter = new AppListViewHasDeleteAdapter(mCtx, objs);
			listView.setAdapter(appListViewDelAdapter);
		} else {
			appListViewAdapter = new AppListViewAdapter(mCtx, objs);
			listView.setAdapter(appListViewAdapter);
		}

		listView.setOnItemClickListener(new AppListViewItemClickListener());
		listView.setXListViewListener(this);
		// Load-more triggers onLoadMore for the next page, while pull-to-refresh stays off because
		// onRefresh does nothing.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		// The empty view shows a loading animation until readAppFromDb switches it to the no_data
		// image when nothing was loaded.
		emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);

		appTopDisplayType = PreferenceUtil.getInstance(mCtx).queryPersistSysString("appTopDisplayType");
		// Clearing NEW_APPS_NAMES here means initUpdateApp shows the update icon only for names
		// saved afterwards or for pending UpdateApp rows.
		PreferenceUtil.getInstance(mCtx).savePersistSys("NEW_APPS_NAMES", "");
		try {
			// Failures are logged and swallowed so the view is still returned.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Requests tied to the activity are cancelled before the helper is closed, so their
		// callbacks do not go on to write to the database.
		SeuHttpClient.getClient().cancelByContext(mCtx);
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		initUpdateApp();
		AppOperationUtil.isOpening = false;
		// Registering here and unregistering in onPause means bus events reach onAppUpdateComplete
		// only while the fragment is resumed.
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		if (AppOperationUtil.appOpenHandler != null) {
			// Cancels any pending app-open request started through AppOperationUtil.
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		BusProvider.getInstance().unregister(this);
		dbHelper.close();
		super.onPause();
	}

	private void initData() throws Exception {
		// Uses the inherited activity field rather than mCtx.
		AppCategoryUtil util = new AppCategoryUtil(activity, 0);
		util.setQueryNetListener(new QueryNetListener<AppCategory>() {
			@Override
			public void queryDone(List<AppCategory> result) {
				// A null or empty result leaves the current categories unchanged.
				if ((result != null) && (result.size() > 0)) {
					appCategoryData.clear();
					// Columns are capped at five: 3 categories give 3 columns in one row, and 8
					// give 5 columns over two rows.
					if (result.size() > 5) {
						gridView.setNumColumns(5);
					} else {
						gridView.setNumColumns(result.size());
					}
					appCategoryData.addAll(result);
					appCategoryAdapter.notifyDataSetChanged();
				}

			}
		});
		util.queryCategorys();

		// Both branches end in readAppFromDb; the network branch first refreshes the cache.
		if (NetWorkHelper.isNetworkAvailable(mCtx)) {
			getAppFromNet();
		} else {
			readAppFromDb();
		}
	}

	// 通知更新成功，查询更新并初始化界面。
	@Subscribe
	public void onAppUpdateComplete(AppUpdateEvent event) {
		// Only the message "y" triggers a recount; other messages are ignored.
		if (event.msg.equals("y")) {
			initUpdateApp();
		}
	}

	private void initUpdateApp() {
		try {
			updateAppDao = getHelper().getUpdateAppDao();
			List<UpdateApp> updateApps = updateAppDao.queryForAll();
			String names = PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_NAMES");
			if (updateApps.size() > 0) {
				badgeView.setVisibility(View.VISIBLE);
				// The badge is hidden for 0, shows the number for 1 to 99 (for example "42"), and
				// shows "99+" from 100 upwards.
				badgeView.setText(updateApps.size() < 100 ? "" + updateApps.size() : "99+");
			} else {
				badgeView.setVisibility(View.GONE);
			}
			// The update icon also appears when no UpdateApp rows exist but NEW_APPS_NAMES is
			// non-empty.
			if (updateApps.size() > 0 || names.length() > 0) {
				appUpdateView.setVisibility(View.VISIBLE);
			} else {
				appUpdateView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// All three handled request codes only redraw the rows already in objs without querying
		// again; 3002 needs RESULT_OK, while 3022 and 3050 do not.
		if (requestCode == 3022) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 3002) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		} else if (3050 == requestCode) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 初始化actionbar
	 */
	private void initActionBar() {
		ActionBar actionBar = mCtx.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);

		Drawable actionBarBackImage = mCtx.getResources().getDrawable(R.drawable.actionbar_bg_app);
		actionBar.setBackgroundDrawable(actionBarBackImage);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * 点击gridview item所处理的操作。
	 */
	private class AppCategoryItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The grid position is used directly as the index into appCategoryData.
			AppCategory appCategory = appCategoryData.get(arg2);
			Intent intent = new Intent(mCtx, AppCategoryActivity.class);

			intent.putExtra(AppCategoryActivity.CategoryId, appCategory.getId());
			intent.putExtra(AppCategoryActivity.CategoryName, appCategory.getName());

			startActivity(intent);
		}

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// 判断当前网络是否可用
		if (NetWorkHelper.isNetworkAvailable(mCtx)) {
			getAppFromNet();
		} else {
			readAppFromDb();
		}
	}

	private void getAppFromNet() {
		RequestParams params = new RequestParams();
		String url;
		// Login state chooses the endpoint and also sets needLogin on the request.
		if (MainActivity.isLogin) {
			url = Urls.Query_Index_App_URL;
		} else {
			url = Urls.Query_Index_App_Anony_URL;
		}
		// The same beginIndex is the local database offset, so the server page and the page read
		// back from the cache line up.
		params.put("beginIndex", beginIndex);
		params.put("pageSize", SettingManager.PageSize);
		params.setNeedLogin(MainActivity.isLogin);

		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						// Only result "1" stores anything; otherwise the reason is logged and the
						// list stays as it was.
						if (response.getString("result").equals("1")) {

							JSONObject data = response.getJSONObject("data");
							JSONArray tops = data.getJSONArray("tops");
							JSONArray ranks = data.getJSONArray("ranks");

							List<RecommendApp> rapps = new ArrayList<RecommendApp>();

							for (int i = 0; i < tops.length(); i++) {
								RecommendApp rapp = new RecommendApp();
								JSONObject object = tops.getJSONObject(i);

								// id and categoryId arrive as strings; a parse failure is caught
								// below and drops the whole page.
								rapp.setId(Long.parseLong(object.getString("id")));
								rapp.setName(object.getString("name"));
								rapp.setPushShowUrl(object.getString("pushShowUrl"));
								// Marked global-top so that the isGlobalTop query in
								// readAppFromDb's scroll mode finds them.
								rapp.setGlobalTop(true);
								rapp.setAppCategoryId(Long.parseLong(object.getString("categoryId")));

								rapps.add(rapp);
							}

							List<CacheApp> apps = new ArrayList<CacheApp>();

							for (int i = 0; i < ranks.length(); i++) {
								JSONObject object = ranks.getJSONObject(i);

								CacheApp app = JSONObjectUtil.analysisCacheApp(object);

								apps.add(app);
							}
							insertAppToDb(rapps, apps);

						} else {
							SeuLogUtil.error(AppListFragment.this.TAG, response.getString("reason"));
						}
						// The parent's onSuccess runs only for a non-null response, after the rows
						// have been processed.
						super.onSuccess(statusCode, headers, response);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}

	// 获取本地缓存应用
	private void readAppFromDb() {
		try {
			List<RecommendApp> rapps = new ArrayList<RecommendApp>();

			// In any mode other than "scroll", rapps stays empty and no recommended row is added.
			if (appTopDisplayType.equals("scroll")) {
				rappDao = getHelper().getRappDao();
				QueryBuilder<RecommendApp, Long> rbuilder = rappDao.queryBuilder();
				rbuilder.where().eq("isGlobalTop", true);
				rapps = rbuilder.query();

			} else if (appTopDisplayType.equals("list")) {
				// 置顶在list展示，不单独处理
			}

			appDao = getHelper().getCacheAppDao();
			QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();
			// Reads one page; in list mode, rows with top set come first, then all rows are
			// ordered by sort ascending.
			abuilder.offset(beginIndex);
			abuilder.limit(Long.valueOf(SettingManager.PageSize));
			if (appTopDisplayType.equals("list")) {
				abuilder.orderBy("top", false);
			}
			abuilder.orderBy("sort", true);

			List<CacheApp> apps = abuilder.query();

			if (isActivityResult) {
				isActivityResult = false;
				objs.clear();
			}

			// The recommended row is added only when the first page is read.
			if (beginIndex == 0) {
				// 置顶
				if (rapps != null && rapps.size() > 0) {
					objs.add(rapps);
				}
			}
			for (CacheApp app : apps) {
				objs.add(app);
			}

			listView.setPullRefreshEnable(false);
			// Example with PageSize 20: 20 rows move beginIndex from 0 to 20 and keep load-more
			// on; a later 7 rows move it to 27 and turn load-more off; 0 rows leave it unchanged
			// and turn it off.
			if (apps == null || apps.isEmpty()) {
				listView.setPullLoadEnable(false);
			} else {
				if ((apps != null) && (apps.size() > 0) && (apps.size() < SettingManager.PageSize)) { // 不足一页
					beginIndex = beginIndex + apps.size();

					listView.setPullLoadEnable(false);
				} else {
					beginIndex = beginIndex + apps.size();

					listView.setPullLoadEnable(true);
				}
			}
			if (objs == null || objs.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}

			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	// 将从网络上获取的应用缓存到本地，保留本地已有应用的状态字段。
	private void insertAppToDb(List<RecommendApp> rapps, List<CacheApp> apps) {

		try {
			rappDao = getHelper().getRappDao();
			appDao = getHelper().getCacheAppDao();

			if (isFirst) {
				// 清除state为0的缓存应用
				rappDao.executeRaw("delete from t_m_recommendapp where state=? and isGlobalTop=1", "0");
				appDao.executeRaw("delete from t_m_cacheapp where state=? ", "0");
			}

			for (RecommendApp app : rapps) {
				rappDao.createOrUpdate(app);
			}

			for (CacheApp app : apps) {

				// When the cached copy has state 1, its state, mainUrl and set flags are copied
				// onto the incoming row; otherwise the server's values replace it.
				CacheApp _app = appDao.queryForId(app.getId());

				if (_app != null) {
					if (_app.getState() == 1) {
						app.setState(1);
						app.setMainUrl(_app.getMainUrl());

						if (_app.getIsIndexApp() == 1) {
							app.setIsIndexApp(1);
						}

						if (_app.isDownload()) {
							app.setDownload(true);
						}
						if (_app.getHideActionbar() == 1) {
							app.setHideActionbar(1);
						}

					}
				}
			}

			// Writes happen in a second loop, after every incoming row has been merged against its
			// cached copy.
			for (CacheApp app : apps) {
				appDao.createOrUpdate(app);
			}
			// Reads back the page at the current beginIndex, which also advances the offset and
			// redraws the list.
			readAppFromDb();
			isFirst = false;
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	// 点击listview item所处理的操作。
	private class AppListViewItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The position is reduced by one, so position 1 maps to objs index 0; only CacheApp
			// entries open details, and the recommended row is ignored.
			if (objs != null && objs.size() > 0 && (objs.get(arg2 - 1) instanceof CacheApp)) {
				CacheApp app = (CacheApp) objs.get(arg2 - 1);
				Intent intent = new Intent(mCtx, AppDetailActivity.class);

				intent.putExtra(AppDetailActivity.AppId, app.getId());
				intent.putExtra(AppDetailActivity.AppName, app.getName());

				// Request code 3022 makes onActivityResult redraw the list when the details screen
				// returns.
				startActivityForResult(intent, 3022);
			}
		}
	}
}
