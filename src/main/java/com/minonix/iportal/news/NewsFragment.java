/*
 * Shows news columns as swipeable tabs: every column in rssColumns gets a NewsIndexFragment page
 * in a ViewPager, titled by a PagerSlidingTabStrip. Column lists always reach the screen through
 * MyReadTask, which reads the local ORMLite table and then either renders those rows or calls the
 * server. A server fetch rewrites the table in MyInsertDBTask or MyUpdateDBTask, and each of these
 * starts another MyReadTask, so every path ends in read-then-render. rssColumns and fragments are
 * kept index-aligned because the adapter takes titles and counts from one and pages from the
 * other. needQueryOnNet decides whether a read may go to the network; it is cleared when a request
 * starts, so the read after the write renders instead of requesting again.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends SudyFragment {
	/* 新闻栏目的Fragment  */
	private static NewsFragment 	newsFragment;
	/**
	 * Set in onAttach by casting the host, so the host activity must be a SherlockFragmentActivity
	 * or the cast throws ClassCastException.
	 */
	private SherlockFragmentActivity 		mCtx;
	private SeuActionBarView		barView;
	private long					userId;
	/**
	 * Page fragments keyed by pager position 0..size-1, rebuilt by renderIndicator to match
	 * rssColumns.
	 */
	private SparseArray<Fragment> 	fragments = new SparseArray<Fragment>();
	/**
	 * Ordered column list; its size is the adapter's page count.
	 */
	private List<NavigationRss>		rssColumns = new ArrayList<NavigationRss>();
	private ViewPager 				pager;
	private PagerSlidingTabStrip 	indicator;
	private ColumnFragmentAdapter	adapter;
	private Dao<NavigationRss, Long> navRssDao;
	private Dao<RssOption, String>	rssOptionDao;
	/**
	 * Column passed in through the "tempRss" intent extra; renderIndicator opens on it and then
	 * removes the extra so it applies only once.
	 */
	private NavigationRss 			tempRss;

	private	DBHelper				dbHelper;

	private LinearLayout		emptyLayout;
	private GifMovieView		emptyView;

	/**
	 * When false, MyReadTask renders the cached rows without asking the server.
	 */
	public  boolean				needQueryOnNet	= true;

	/**
	 * Lazily obtains the helper; onDestroy closes it and nulls the field, so a later call obtains
	 * a new one.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	
	public static NewsFragment newInstance() {
        newsFragment = new NewsFragment();
        return newsFragment;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity)activity;

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Blocks repeated logout taps while ExitUtil is still running; reset in both onDone and
	 * onFail.
	 */
	private boolean isExiting = false;
	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(mCtx);
		// Only bar type 0 gets a login/logout button, labelled from MainActivity.isLogin when
		// built, so initActionBar is rerun after logout to change the label.
		if (Urls.IndexBarType == 0) {
			if (MainActivity.isLogin) {
				builder.LeftViewOptions("登出", R.drawable.app_bg, leftListener);
			} else {
				builder.LeftViewOptions("登录", R.drawable.app_bg, leftListener);
			}
		}
		// 居中的是图像
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(mCtx.getResources().getString(R.string.main_news), 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);

		barView = new SeuActionBarView(mCtx, null);
		barView.init(builder);

		ActionBar actionBar = CommonActionBar.getInstance().setActionBar(mCtx, barView, mCtx.getResources().getDrawable(R.drawable.actionbar_bg_news));
		actionBar.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		view = inflater.inflate(R.layout.main_fragment_news, null);
		/* 这里一定要排除旧的Fragment Tag  */
		fragments.clear();
		// Null when the extra is absent, in which case renderIndicator opens on the first column.
		tempRss = (NavigationRss) mCtx.getIntent().getSerializableExtra("tempRss");
		pager 		= (ViewPager) view.findViewById(R.id.fragment_view_pager);
		indicator 	= (PagerSlidingTabStrip) view.findViewById(R.id.fragment_pager_sliding);
		indicator.setTextSize(UICommonUtil.sp2px(mCtx, 16));
		// Pages are nested in this fragment, so the child fragment manager owns them.
		adapter = new ColumnFragmentAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(pageChangeListener);
		initActionBar();

		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		emptyView 	= (GifMovieView) view.findViewById(R.id.empty_gif_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		// The loading animation stays visible until MyReadTask shows content or the no-data image.
		emptyLayout.setVisibility(View.VISIBLE);

		ImageView iv = (ImageView) view.findViewById(R.id.fragment_select_column);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MainActivity.isLogin) {
					Intent intent = new Intent(mCtx, RssColumnEditActivity.class);
					// Result comes back to onActivityResult under 2002.
					startActivityForResult(intent, 2002);
					mCtx.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
				} else {
					// 跳转到登录窗口, 获取登录接口
					SeuMobileUtil.startLoginActivityForResult(NewsFragment.this);
				}
			}
		});

		// Type 1 shows the column-edit button; any other value hides it.
		if (Urls.NaviShowType == 1) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		// A failure to start loading is only logged; the view is still returned with the loading
		// animation showing.
		try {

			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; canceled screens change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2002) {
				try {
					// After editing, both lists are emptied and the adapter is reattached to the
					// pager so stale pages are discarded, then the list is refetched from the
					// server.
					RssColumnEditActivity.needRefresh = false;
					needQueryOnNet = true;
					fragments.clear();
					rssColumns.clear();
					adapter.notifyDataSetChanged();
					pager.setAdapter(adapter);
					indicator.setViewPager(pager);
					indicator.notifyDataSetChanged();
					initData();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} else if (requestCode == 3002) {
				// After a login the list is refetched, since getDataFromNet picks its URL from the
				// login state.
				needQueryOnNet = true;
				try {
					initData();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


	}

	private void initData() throws Exception {

		// From API 11 AsyncTask.execute runs tasks one at a time on a shared serial executor; on
		// API 16 and up the read is given its own cached thread pool instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {  
			new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			new MyReadTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Finds tempRss by matching columnId and siteId. Example: columns (site 1, col 5), (site 1,
	 * col 7) and tempRss (site 1, col 7) give index 1; with no match tempRss is inserted at the
	 * front and index is 0. Then one page fragment is built per column and the pager moves to
	 * index.
	 */
	private void renderIndicator() {
		int index = 0;
		if (tempRss != null) {
			boolean isInList = false;
			for (NavigationRss rss : rssColumns) {
				if (rss.getColumnId() == tempRss.getColumnId()
						&& rss.getSiteId() == tempRss.getSiteId()) {
					isInList = true;
					break;
				}
				// Only non-matching entries are counted, so after the break index equals the
				// match's position.
				index ++;
			}
			if (!isInList) {
				index = 0;
				rssColumns.add(0, tempRss);
			}
			// Removing the extra stops a later render from reinserting the column.
			mCtx.getIntent().removeExtra("tempRss");
		}
		int ssize = rssColumns.size();
		// Keys run 0..size-1 so fragments.get(position) in the adapter lines up with rssColumns.
		for(int i = 0; i < ssize; i++) {
			NewsIndexFragment fragement = NewsIndexFragment.newInstance(
					rssColumns.get(i).getSiteId(), rssColumns.get(i).getColumnId(), rssColumns.get(i).getLinkUrl());
			fragments.put(i, fragement);
		}

		pager.setCurrentItem(index);
	
		indicator.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
	}

	private void getDataFromNet() {
		String url = null;
		// Logged-in users get their own subscription list; everyone else gets the system list.
		if (MainActivity.isLogin) {
			url = Urls.GetNavigationRss_URL;
		} else {
			url = Urls.GetSysNavigationRss_URL;
		}
		// Cleared before the request so the read that follows a write or failure renders the
		// table.
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(MainActivity.isLogin);
		SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// On failure the cached table is read and rendered instead, since needQueryOnNet
				// is already false.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {  
					new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					new MyReadTask().execute();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				// The fetch time is saved for any successful HTTP response; MyReadTask uses it to
				// skip the network for ten minutes.
				PreferenceUtil.getInstance(mCtx)
				.saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, System.currentTimeMillis());
				if (response != null) {
					try {
						// A result of "1" is success; any other value shows the no-data image and
						// logs the server's reason.
						if (response.getString("result").equals("1")) {
							JSONObject jsonData = response.getJSONObject("data");
							String ifSysUpdate = jsonData.getString("update");
							NavigationRss 			c 		= null;						
							List<NavigationRss> 	rsss 	= new ArrayList<NavigationRss>();
							JSONArray 				data	= jsonData.getJSONArray("subs");
							for (int i = 0; i < data.length(); i++) {

								c = new NavigationRss();
								JSONObject object = data.getJSONObject(i);
								// Empty entries are skipped; a missing key throws JSONException,
								// caught below, so the whole list is dropped and the table keeps
								// its old rows.
								if (object == null || object.length() == 0) {
									continue;
								}
								c.setId(object.getLong("id"));

								c.setName(object.getString("columnName"));
								c.setQueryType(Integer.parseInt(object.getString("type").toString()));
								c.setColumnId(object.getLong("columnId"));
								c.setSiteId(object.getLong("siteId"));
								c.setSort(Integer.parseInt(object.getString("sort").toString()));
								if (object.has("linkUrl")) {
									c.setLinkUrl(object.getString("linkUrl"));
								}
								rsss.add(c);
							}
							// Replaces the table with this list and then starts a read that
							// renders it.
							new MyInsertDBTask().execute(rsss);
							// An update flag of "1" asks whether to sync system subscriptions; the
							// positive button runs updateDataFromNet.
							if (ifSysUpdate.equals("1")) {
								AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
								dialog.setTitle("提示");
								dialog.setMessage("系统订阅有更新，是否立即同步？");
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", updateListener);
								dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", updateListener);
								dialog.show();
							}
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
							emptyView.setMovieResource(R.drawable.no_data);
							pager.setVisibility(View.GONE);
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Always sends the request as logged in and replaces both the column table and the
	 * subscription option table from one response.
	 */
	private void updateDataFromNet() {
		String url = null;
		url = Urls.UpdateSysRssColumns_URL;
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject jsonData = response.getJSONObject("data");
							NavigationRss 			nav 	= null;
							RssOption 				op		= null;
							JSONArray 				dataNav	= jsonData.getJSONArray("navigate");
							List<NavigationRss> 	navv 	= new ArrayList<NavigationRss>();
							for (int i = 0; i < dataNav.length(); i++) {

								nav = new NavigationRss();
								JSONObject object = dataNav.getJSONObject(i);
								if (object == null || object.length() == 0) {
									continue;
								}
								nav.setId(object.getLong("id"));

								nav.setName(object.getString("name"));
								nav.setIconUrl(object.getString("iconUrl"));
								nav.setQueryType(Integer.parseInt(object.getString("type").toString()));
								nav.setColumnId(object.getLong("columnId"));
								nav.setSiteId(object.getLong("siteId"));
								nav.setSort(Integer.parseInt(object.getString("sort").toString()));
								if (object.has("linkUrl")) {
									nav.setLinkUrl(object.getString("linkUrl"));
								}
								navv.add(nav);
							}
							JSONArray 				dataopp	= jsonData.getJSONArray("subs");
							List<RssOption> 		opp 	= new ArrayList<RssOption>();
							for (int i = 0; i < dataopp.length(); i++) {

								op = new RssOption();
								JSONObject object = dataopp.getJSONObject(i);
								if (object == null || object.length() == 0) {
									continue;
								}
								// Key joins id and type, e.g. id 12 and type "2" give "12,2", so
								// one id with two types yields two rows.
								op.setId(object.getLong("id") + "," + object.getString("type"));

								op.setColumnName(object.getString("name"));
								op.setColumnType(Integer.parseInt(object.getString("type").toString()));
								op.setColumnId(object.getLong("columnId"));
								op.setSiteId(object.getLong("siteId"));
								
								
								opp.add(op);
							}
							// Argument order matters: MyUpdateDBTask reads columns from params[0]
							// and options from params[1].
							new MyUpdateDBTask().execute(navv, opp);
						} else {
							SeuLogUtil.error(getActivity().getClass().getName(), 
									response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Reads all columns with id other than 0: rows with queryType "1" first in query order, then
	 * the rest ascending by sort. Example: rows (type 1), (type 2, sort 3), (type 3, sort 1) come
	 * back as type 1, sort 1, sort 3.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<NavigationRss>> {

		@Override
		protected List<NavigationRss> doInBackground(Object... params) {
			List<NavigationRss> rsss = new ArrayList<NavigationRss>();
			
			try {
				navRssDao = getHelper().getNavRssDao();
				QueryBuilder<NavigationRss, Long> qb1 = navRssDao.queryBuilder();
				List<NavigationRss> rss1 = qb1.where().eq("queryType", "1")
						.and().ne("id", 0).query();
				QueryBuilder<NavigationRss, Long> qb2 = navRssDao.queryBuilder();
				qb2.orderBy("sort", true);
				List<NavigationRss> rss2 = qb2.where().ne("queryType", "1")
						.and().ne("id", 0).query();

				// The first result list is reused as the return value; if either query throws, the
				// empty list made above is returned.
				rsss = rss1;
				rsss.addAll(rss2);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return rsss;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<NavigationRss> result) {

			long lastTime = PreferenceUtil.getInstance(mCtx)
					.queryCacheUserLong(SeuMobileUtil.Navigation_Rss_Column_Time);

			// Emptied before deciding so the adapter reports zero pages while a network fetch
			// runs.
			rssColumns.clear();
			adapter.notifyDataSetChanged();
			// Cached rows are rendered when no query is wanted, when offline, or when the last
			// fetch was within ten minutes and the cache has rows. Example: online, needQueryOnNet
			// true, fetched 3 minutes ago with 5 rows renders them; with 0 rows it fetches.
			if (!needQueryOnNet ||
					!NetWorkHelper.isNetworkAvailable(mCtx) ||
					(DateUtil.isInTenMinutes(lastTime) && result.size() != 0)) {
				rssColumns.addAll(result);
				if (rssColumns != null && rssColumns.size() > 0) {
					renderIndicator();
					emptyLayout.setVisibility(View.GONE);
					pager.setVisibility(View.VISIBLE);
				} else {
					// renderIndicator still runs so a pending tempRss extra is consumed, then the
					// pager is hidden behind the no-data image.
					renderIndicator();
					fragments.clear();
					emptyLayout.setVisibility(View.VISIBLE);
					emptyView.setMovieResource(R.drawable.no_data);
					pager.setVisibility(View.GONE);
				}
			} else {
				getDataFromNet();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Clears the column table, inserts the given list in one batch, then starts a read; a write
	 * error is only logged and the read still runs.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<NavigationRss>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<NavigationRss> doInBackground(Object... params) {

			// params[0] must be the List<NavigationRss> passed by getDataFromNet.
			final List<NavigationRss> navv = (List<NavigationRss>) params[0];


			try {
				TableUtils.clearTable(getHelper().getConnectionSource(), NavigationRss.class);
				navRssDao = getHelper().getNavRssDao();
				insertDB(navv);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return navv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<NavigationRss> result) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {  
				new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				new MyReadTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Clears both tables, inserts the new columns and options, then starts a read; errors are only
	 * logged and the read still runs.
	 */
	class MyUpdateDBTask extends AsyncTask<Object, Integer, String> {

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(Object... params) {

			final List<NavigationRss> navv = (List<NavigationRss>) params[0];
			final List<RssOption> opp	= (List<RssOption>) params[1];

			try {
				TableUtils.clearTable(getHelper().getConnectionSource(), NavigationRss.class);
				navRssDao = getHelper().getNavRssDao();
				TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
				rssOptionDao = getHelper().getRssOptionDao();
				updateDB(navv, opp);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {  
				new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				new MyReadTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * navRssDao must be set before this runs; callBatchTasks runs all creates as one batch.
	 */
	private void insertDB(final List<NavigationRss> navv) throws Exception {
		navRssDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (NavigationRss n : navv) {
					navRssDao.create(n);
				}
				return null;
			}
		});

	}

	/**
	 * Needs both DAOs set; the two tables are written in two separate batches, columns first.
	 */
	private void updateDB(final List<NavigationRss> navv, final List<RssOption> opp) throws Exception {
		navRssDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (NavigationRss n : navv) {
					navRssDao.create(n);
				}
				return null;
			}
		});


		rssOptionDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (RssOption o : opp) {
					rssOptionDao.create(o);
				}
				return null;
			}
		});
	}



	/**********************************************************************************************************
	 *                               根据栏目IDFragment 内部类
	 *
	 **********************************************************************************************************/

	private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {

		public ColumnFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns whatever renderIndicator stored for this position, or null if nothing was
			// stored there.
			Fragment fragment = fragments.get(position);
			return fragment;
		}

		@Override
		public int getCount() {
			// Count comes from rssColumns, so fragments must hold an entry for each index below
			// it.
			return rssColumns.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return rssColumns.get(position).getName();

		}

		@Override
		public int getItemPosition(Object object) {
			// Pages no longer in the map report POSITION_NONE, so after a rebuild
			// notifyDataSetChanged makes the pager replace them; pages still present keep their
			// index.
			int index = fragments.indexOfValue((Fragment) object);
			return index == -1 ? POSITION_NONE : index;
		}
	}

	/**
	 * 左侧按钮的监听器
	 * 登出/登录
	 */
	private View.OnClickListener leftListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// Logged in: logs out through ExitUtil, then rebuilds the bar and refetches the system
			// list. Logged out: opens the login screen.
			if (MainActivity.isLogin) {
				// 登出是需要等待的
				if (!isExiting) {
					isExiting = true;
					ExitUtil exitUtil = new ExitUtil(mCtx);
					exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

						@Override
						public void onDone() {
							isExiting = false;
							// 重新初始化ActionBar
							initActionBar();
							needQueryOnNet = true;
							// 需要重新拉取新闻栏目, 已经是在主线程了, 因此可以直接调用initData()
							try {
								initData();
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						}

						@Override
						public void onFail() {
							isExiting = false;
						}
					});
					// Clears the data of the current login user.
					exitUtil.exitClear(SeuMobileUtil.getLoginUserId(mCtx));
				}
			} else {
				Intent intent = new Intent(mCtx, OauthLoginActivity.class);
				// Result comes back to onActivityResult under 3002, which refetches the list.
				startActivityForResult(intent, 3002);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the helper; getHelper would obtain a new one if called again.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Attached to the tab strip; all three callbacks do nothing.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
		}

	};

	private DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {   

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The confirm button starts the system subscription sync; any other button just closes
			// the dialog.
			if(which==AlertDialog.BUTTON_POSITIVE){
				updateDataFromNet();
			} else {
				dialog.dismiss();
			}
		}
	};
}
