/*
 * Lets the user pick, add, reorder and remove subscribed news columns, switching between three
 * modes held in the static state field. Mode 0 lists locally stored NavigationRss rows in sort
 * order, and tapping one returns its id to the caller. Mode 1 fetches candidate RssOption rows
 * from the server, stores them in a local table, shows them in the swipe list and posts the
 * selected ones as new subscriptions. Mode 2 enables drag sorting; on finish it posts the new
 * order, then deletes unselected removable subscriptions. Both list adapters are built over the
 * same objs list, which each AsyncTask clears and refills on the UI thread before notifying.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssColumnSelectActivity extends SudyActivity {

	private DBHelper dbHelper = null;

	/**
	 * The two header buttons whose labels and meaning change with state; their click handlers
	 * below move between the modes.
	 */
	private TextView firstView, secondView;// 控件 上右边的两个内容
	private TextView titleView;
	private ImageView closeWin;
	/**
	 * 0 = switch column, 1 = add columns (swipe list of RssOption), 2 = drag-sort and delete;
	 * static and public, so it is shared by every instance of this activity and visible to other
	 * classes.
	 */
	public static int state = 0;
	/**
	 * onStop copies state here and resets the static to 0; onRestart copies it back, so while
	 * stopped the shared value reads 0.
	 */
	private int stoppedState = 0;// 停止时的模式
	/**
	 * When true and the network is up, MyReadColumnToRssTask fetches from the server instead of
	 * showing stored rows; getDataFromNet clears it so the reread after insertion shows the
	 * database rows rather than fetching again.
	 */
	private boolean needQueryOnNet = true;// 是否强制查询网络
	private long refreshTime = 0; // 上次刷新时间
	private DisplayImageOptions options;

	private DragSortListView mDragAndDropListView;
	private ListView li;

	/**
	 * Holds NavigationRss rows in modes 0 and 2 and RssOption rows in mode 1; each read task
	 * clears and refills it.
	 */
	private List<Object> objs = new ArrayList<Object>();

	private RssColumnSelectAdapter adapter;

	private Dao<RssOption, String> rssOptionDao = null;
	private Dao<Column, Long> columnDao = null;
	private Dao<NavigationRss, Long> navRssDao;

	/**
	 * Stays 0 when no login is stored or its JSON cannot be parsed; it is copied onto every
	 * RssOption built from the server.
	 */
	private long userId=0;// 用户Id

	private long siteId;// 站点Id

	/**
	 * Set whenever a row's selection is toggled; onBackPressed then returns result code 1 instead
	 * of the default.
	 */
	public static boolean wheatherClick = false;
	private SwipeListView mSwipeListView;
	private SwipeAdapter mAdapter;

	/**
	 * Fetches the helper lazily; onDestroy closes it and sets it back to null, so a later call
	 * fetches a new one.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(this);
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rsscolumn_select);
		refreshTime = PreferenceUtil.getInstance(this).queryCacheSysLong(
				SeuMobileUtil.Rss_Column_Time);
		initActionBar();

		try {
			// Only starts an AsyncTask; its onPostExecute runs on the main thread after onCreate
			// returns, so the adapter created further down exists by then.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		titleView = (TextView) findViewById(R.id.rss_title_view);
		firstView = (TextView) findViewById(R.id.rss_first_view);
		secondView = (TextView) findViewById(R.id.rss_second_view);
		closeWin = (ImageView) findViewById(R.id.fragment_select_column);
		closeWin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				exitActivity();
			}
		});

		firstView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// From mode 0 this button means add: it forces a fresh server fetch of candidate
				// columns and swaps to the swipe list.
				if (state == 0) {
					state = 1;
					firstView.setText("取消");
					secondView.setText("添加");
					titleView.setText("添加栏目");
					needQueryOnNet = true;
					new MyReadColumnToRssTask().execute();
					mDragAndDropListView.setVisibility(View.GONE);
					mSwipeListView.setVisibility(View.VISIBLE);
				} else if (state == 1) {
					state = 0;
					firstView.setText("添加");
					secondView.setText("排序删除");
					titleView.setText("切换栏目");
					new MyReadRssColumnTask().execute();
					mDragAndDropListView.setVisibility(View.VISIBLE);
					mSwipeListView.setVisibility(View.GONE);
				}
				// Runs after either branch, since neither mode 0 nor mode 1 allows dragging.
				mDragAndDropListView.setDragEnabled(false);
			}
		});

		secondView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// From mode 0 this button enters sort mode 2, enables dragging and reloads the
				// subscriptions.
				if (state == 0) {
					state = 2;
					firstView.setText("");
					secondView.setText("完成");
					titleView.setText("拖动排序");
					mDragAndDropListView.setDragEnabled(true);
					new MyReadRssColumnTask().execute();
					mDragAndDropListView.setVisibility(View.VISIBLE);
					mSwipeListView.setVisibility(View.GONE);
				} else if (state == 1) {
					state = 0;
					firstView.setText("添加");
					secondView.setText("排序删除");
					titleView.setText("切换栏目");
					mDragAndDropListView.setDragEnabled(false);
					mDragAndDropListView.setVisibility(View.VISIBLE);
					mSwipeListView.setVisibility(View.GONE);
					userSubscription();
				} else {
					state = 0;
					firstView.setText("添加");
					secondView.setText("排序删除");
					titleView.setText("切换栏目");
					mDragAndDropListView.setDragEnabled(false);
					mDragAndDropListView.setVisibility(View.VISIBLE);
					mSwipeListView.setVisibility(View.GONE);
					sortUserSubscription();
				}
			}
		});

		// Assigned after the click listeners are set, which is fine because they only run on later
		// user clicks.
		mDragAndDropListView = (DragSortListView) findViewById(R.id.rss_column_select_list);

		/**
		 * 设置options
		 */
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imgload_news)
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		/**
		 * 配置DragSortListView
		 */
		adapter = new RssColumnSelectAdapter(this,
				objs);

		mDragAndDropListView.setAdapter(adapter);
		mDragAndDropListView.setOnItemClickListener(itemListener);
		mDragAndDropListView.setDropListener(onDrop);

		mDragAndDropListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The stored login is JSON; an absent, empty or "0" value leaves userId at 0.
		String userData = PreferenceUtil.getInstance(this).queryPersistSysString("login_user");
		if(null!=userData && userData.length()>0 && !userData.equals("0")) {
			try {
				JSONObject json = new JSONObject(userData);
				userId = Long.parseLong(json.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

		mSwipeListView = (SwipeListView) findViewById(R.id.column_to_rss_delete_list);

		mAdapter = new SwipeAdapter(this, objs, mSwipeListView);

		mSwipeListView.setAdapter(mAdapter);

		mSwipeListView.setSwipeListViewListener(new SwipeListListener());

		// Start in mode 0 with the sortable list visible and the swipe list hidden.
		mDragAndDropListView.setVisibility(View.VISIBLE);
		mSwipeListView.setVisibility(View.GONE);

	}
	
	@Override
	protected void onStop() {
		stoppedState = state;
		state = 0;
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		state = stoppedState;
	}


	@Override
	public void onResume(){
		super.onResume();
		// Image loading is resumed and paused in step with the activity's foreground lifecycle.
		ImageLoader.getInstance().resume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				getApplicationContext());
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("新闻", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		SeuActionBarView actionbar = new SeuActionBarView(
				getApplicationContext(), null);
		actionbar.init(builder);

		CommonActionBar.getInstance().setActionBar(this,
				actionbar,
			    this.getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	/**
	 * Behaviour depends on state; the instanceof checks matter because, right after a mode switch,
	 * objs can still hold the other row type until the read task refills it.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			/**
			 * 切换栏目
			 */


			if (state == 0) {
				if(objs.get(position) instanceof NavigationRss) {	
					NavigationRss c = (NavigationRss) objs.get(position);
					Intent reData = new Intent();
					// The chosen subscription's id is returned under "rssColumnId" with RESULT_OK
					// before closing.
					reData.putExtra("rssColumnId", c.getId());
					setResult(RESULT_OK, reData);
					exitActivity();
				}
			} else if (state == 1) {
				if(objs.get(position) instanceof RssOption) {
					RssOption c = (RssOption) objs.get(position);
					c.setSelected(!c.isSelected()?true:false);
					adapter.notifyDataSetChanged();
					wheatherClick = true;
				}
			} else if (state == 2) {
				/**
				 * 拖动排序
				 */

				if(objs.get(position) instanceof NavigationRss) {
					NavigationRss c = (NavigationRss) objs.get(position);
					// In sort mode a selected row is one to keep; deleteUserSubscription removes
					// every unselected row whose queryType is not 1.
					c.setSelected(!c.isSelected() ? true : false);
					adapter.notifyDataSetChanged();
					wheatherClick = true;
				}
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
	 * Closes with the slide-down exit animation; every exit path in this class goes through here.
	 */
	public void exitActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
	}

	private void initData() throws Exception {
		new MyReadRssColumnTask().execute();
	}

	@Override
	public void onBackPressed() {
		// Result code 1 tells the caller something was toggled; otherwise the activity's default
		// result stands.
		if (wheatherClick) {
			setResult(1);
		}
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

	/**
	 * The flag is cleared before the request is sent, so the insert-then-reread chain that follows
	 * shows stored rows instead of fetching again.
	 */
	private void getDataFromNet() {
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(Urls.Query_Column_Rss_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The fetch time is saved on every success callback, before the result field is
				// checked.
				PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, System.currentTimeMillis());
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray infoList = response.getJSONArray("data");
							List<RssOption> rsss = new ArrayList<RssOption>();
							for (int j = 0; j < infoList.length(); j++) {
								RssOption c = new RssOption();
								JSONObject value = infoList.getJSONObject(j);
								// Null or empty entries are skipped instead of creating blank
								// options.
								if (value == null || value.length() == 0)
									continue;

								c.setColumnName(value.getString("columnName"));
								c.setColumnId(value.getLong("columnId"));
								c.setSiteId(value.getLong("siteId"));
								// "type" arrives as a string; a non-numeric value throws
								// NumberFormatException, which the JSONException handler below
								// does not catch.
								c.setColumnType(Integer.parseInt(value.getString("type")));
								c.setUserId(userId);
								// The key combines server id and type; for example id 12 with type
								// "1" gives "12,1".
								c.setId(value.getLong("id")+","+value.getString("type"));
								rsss.add(c);
							}
							// Storage happens off the UI thread; the task's onPostExecute then
							// rereads the table to fill the list.
							new MyInsertDBTask().execute(rsss);
						} else {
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
	 * Replaces the whole RssOption table with the fetched list, then triggers
	 * MyReadColumnToRssTask to show the stored rows.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<RssOption>> {

		@Override
		protected List<RssOption> doInBackground(Object... params) {
			final List<RssOption> rsss = (List<RssOption>) params[0];
			try {
				// Clearing first makes the server list the only content; if insertion fails
				// midway, the table keeps only the rows already inserted, and those are what the
				// reread shows.
				TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
				rssOptionDao = getHelper().getRssOptionDao();
				insertColumnToRssDB(rsss);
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
		protected void onPostExecute(List<RssOption> result) {
			new MyReadColumnToRssTask().execute();
			super.onPostExecute(result);
		}
	}

	private void insertColumnToRssDB(final List<RssOption> rsss) throws Exception {
		// ORMLite's callBatchTasks runs all the creates as a single batch instead of one call per
		// row.
		rssOptionDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (RssOption c : rsss) {
					rssOptionDao.create(c);
				}
				return null;
			}
		});
	}

	/**
	 * Loads every stored RssOption; an error leaves an empty list rather than failing.
	 */
	class MyReadColumnToRssTask extends  AsyncTask<Object, Integer, List<RssOption>>{

		@Override
		protected List<RssOption> doInBackground(Object... params) {
			List<RssOption> rsss = new ArrayList<RssOption>();
			try {
				rssOptionDao = getHelper().getRssOptionDao();
				rsss = rssOptionDao.queryForAll();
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
		protected void onPostExecute(List<RssOption> result) {
			objs.clear();
			// Worked path: entering add mode with the network up sets the flag, this branch
			// fetches, getDataFromNet clears the flag, and MyInsertDBTask reruns this task, which
			// now takes the else branch. With the network down, cached rows show at once.
			if (needQueryOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
				getDataFromNet();
			}else{
				objs.addAll(result);
			}
			// Both adapters are notified because both list views were built over objs.
			render();
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}


	/**
	 * Loads the stored subscriptions ordered by the "sort" column ascending and replaces objs with
	 * them.
	 */
	class MyReadRssColumnTask extends  AsyncTask<Object, Integer, List<NavigationRss>>{

		@Override
		protected List<NavigationRss> doInBackground(Object... params) {
			List<NavigationRss> rsss = new ArrayList<NavigationRss>();

			try {
				navRssDao = getHelper().getNavRssDao();
				QueryBuilder<NavigationRss,Long> qb = navRssDao.queryBuilder() ;
				qb.orderBy("sort",true) ;
				rsss = qb.query() ;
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
			objs.clear();
			objs.addAll(result);
			render();
			super.onPostExecute(result);
		}

	}

	private void render(){
		adapter.notifyDataSetChanged();
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop onto the same position changes nothing; otherwise the item is moved through
			// the adapter and the list's check state is moved with it.
			if (from != to) {
				Object item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				mDragAndDropListView.moveCheckState(from, to);
			}
		}
	};

	/**
	 * 添加订阅
	 */
	private void userSubscription(){
		// Builds one {siteId, columnId} entry for each selected RssOption; with nothing selected
		// the posted value is "[]".
		JSONArray sArray=new JSONArray();
		for(int i=0;i<objs.size();i++){
			if(objs.get(i) instanceof RssOption) {
				JSONObject obj = new JSONObject();
				RssOption c = (RssOption) objs.get(i);

				if(c.isSelected()){
					try {			
						obj.put("siteId", c.getSiteId());
						obj.put("columnId", c.getColumnId());
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					sArray.put(obj);
				}
			}
		}
		String columnIds=sArray.toString();
		String url= Urls.AddNavigationRss_URL;
		RequestParams params = new RequestParams();
		params.put("columnIds", columnIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// On failure the stored subscriptions are reloaded into the list.
				new MyReadRssColumnTask().execute();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						// On result "1" the returned subscriptions are saved with createOrUpdate,
						// keyed by id, so existing rows are overwritten instead of duplicated.
						if (response.getString("result").equals("1")) {
							try {
								rssOptionDao = getHelper().getRssOptionDao();
								navRssDao = getHelper().getNavRssDao();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}


							JSONArray infoList = response.getJSONArray("data");
							List<NavigationRss> rsss = new ArrayList<NavigationRss>();

							for (int j = 0; j < infoList.length(); j++) {
								NavigationRss c = new NavigationRss() ;
								JSONObject value = infoList.getJSONObject(j);
								if (value == null || value.length() == 0)
									continue;
								c.setId(value.getLong("id")) ;
								c.setName(value.getString("name")) ;
								c.setIconUrl(value.getString("iconUrl")) ;
								c.setQueryType(Integer.parseInt(value.getString("type").toString()));
								c.setColumnId(value.getLong("columnId")) ;
								c.setSiteId(value.getLong("siteId")) ;
								// "sort" is parsed from its string form, like "type" above.
								c.setSort(Integer.parseInt(value.getString("sort").toString()));
								rsss.add(c);
							}

							for(NavigationRss nav : rsss){
								try {
									navRssDao.createOrUpdate(nav) ;
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
							}

							// The options just subscribed are deleted from the local candidate
							// table.
							for(int i=0;i<objs.size();i++){
								if(objs.get(i) instanceof RssOption) {
									JSONObject obj = new JSONObject();
									RssOption c = (RssOption) objs.get(i);

									if(c.isSelected()){
										try {			
											rssOptionDao.delete(c) ;
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
									}
								}
							}

							// The activity finishes with result 1, yet the reread on the following
							// lines still runs on both result branches.
							setResult(1);
							finish();
							toast("添加成功");

						} else {
							SeuLogUtil.error("RssColumnSelectActivity", response.getString("reason"));
						}

						new MyReadRssColumnTask().execute();
					} catch (JSONException e) {
						new MyReadRssColumnTask().execute();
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
	 * 重新排序
	 */
	private void sortUserSubscription(){
		// Each subscription's index in objs becomes its sort value; for example objs [A, B, C]
		// posts A=0, B=1, C=2.
		JSONArray sArray = new JSONArray();
		for(int i=0;i<objs.size();i++){
			if (objs.get(i) instanceof NavigationRss) {
				JSONObject obj = new JSONObject();
				NavigationRss c = (NavigationRss) objs.get(i);

				try {
					obj.put("subId", c.getId());
					obj.put("sort",i);
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				sArray.put(obj);
			}
		}
		String columnIds=sArray.toString();
		String url= Urls.Sort_Navigation_Rss_URL;
		RequestParams params = new RequestParams();
		params.put("subScriptSort", columnIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				new MyReadRssColumnTask().execute();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						// On result "1" the same index values are written into the local sort
						// column, so a later ordered read matches the server.
						if (response.getString("result").equals("1")) {
							try {
								navRssDao = getHelper().getNavRssDao();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}

							for(int i=0;i<objs.size();i++){
								if (objs.get(i) instanceof NavigationRss) {
									NavigationRss c = (NavigationRss) objs.get(i);
									c.setSort(i);
									try {			
										navRssDao.createOrUpdate(c) ;
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								}
							}
							toast("排序成功");
						} else {
							SeuLogUtil.error("RssColumnSelectActivity", response.getString("reason"));
						}

						// Deletion runs after any parsed response, whatever its result value, but
						// not after an HTTP failure or a JSON parse error.
						deleteUserSubscription();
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
	 * 删除栏目
	 */
	private void deleteUserSubscription(){
		// Example: A selected, B unselected with type 2, C unselected with type 1; only B is sent,
		// because selected rows and queryType 1 rows are kept.
		JSONArray sArray = new JSONArray();
		for(int i=0;i<objs.size();i++){
			if (objs.get(i) instanceof NavigationRss) {
				JSONObject obj = new JSONObject();
				NavigationRss c = (NavigationRss) objs.get(i);
				/**
				 * 删除未选中的栏目，queryType为1的栏目不能删除
				 */
				if(!c.isSelected() && c.getQueryType()!=1){
					try {			
						obj.put("siteId", c.getSiteId());
						obj.put("columnId", c.getColumnId());
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					sArray.put(obj);
				}

			}	
		}
		// With nothing to delete, the activity returns result 1 and finishes without a request.
		if(sArray==null || sArray.length()==0){
			setResult(1);
			finish();
			return ;
		}


		String columnIds=sArray.toString();
		String url= Urls.DeleteNavigationRss_URL;
		RequestParams params = new RequestParams();
		params.put("columnIds", columnIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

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
						// A non-"1" result reloads the list and returns early, after making the
						// super call that the end of the method would otherwise make.
						if (!response.getString("result").equals("1")) {
							SeuLogUtil.error("RssColumnSelectActivity", response.optString("reason"));
							new MyReadRssColumnTask().execute();
							super.onSuccess(statusCode, headers, response);
							return;
						}
						try {
							columnDao=getHelper().getColumnDao();
							navRssDao=getHelper().getNavRssDao();
							for(int i=0;i<objs.size();i++){

								if (objs.get(i) instanceof NavigationRss) {
									NavigationRss c = (NavigationRss) objs.get(i);
									if(!c.isSelected() && c.getQueryType()!=1){
										// The subscription row is removed and the matching
										// column's isRss flag is cleared by id and siteId, with
										// values bound as string arguments.
										navRssDao.executeRaw("delete from t_m_navigationrss where id=? ", c.getId()+"") ;
										columnDao.executeRaw("update t_m_column set isRss = 0 where id=? and siteId=? ", c.getColumnId()+"", c.getSiteId()+"") ;

									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						// The same rows are removed from objs; i is decremented after each removal
						// so the element that shifts into that slot is checked, e.g. [B, D]
						// removes B, then D at index 0.
						for(int i=0;i<objs.size();i++){

							if (objs.get(i) instanceof NavigationRss) {
								NavigationRss c = (NavigationRss) objs.get(i);
								if(!c.isSelected() && c.getQueryType()!=1){
									objs.remove(i);
									i--;
								}
							}

						}

						adapter.notifyDataSetChanged();

						setResult(1);
						finish();
						// finish has already been requested, but the reread below still runs.
						new MyReadRssColumnTask().execute();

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
	 * 取消订阅历史
	 */
	private void deleteHistorySubscription(final int position){

		// The item is captured as a final variable so the callback removes that same object even
		// if positions shift while the request is pending.
		JSONArray sArray = new JSONArray();
		final Object item = objs.get(position);
		if (objs.get(position) instanceof RssOption) {
			JSONObject obj = new JSONObject();
			RssOption c = (RssOption)objs.get(position);
			
			// Type 0 options cannot be removed; a message is shown and nothing is posted.
			if(c.getColumnType() == 0)
			{
				toast("系统推荐无法删除！");
				return ;
			}
			
			try {			
				obj.put("siteId", c.getSiteId());
				obj.put("columnId", c.getColumnId());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			sArray.put(obj);
		}
		
		String columnIds=sArray.toString();
		String url= Urls.Cancel_UserSubscription_ByColumn;
		RequestParams params = new RequestParams();
		params.put("columnIds", columnIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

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
							// 将该栏目从数据库和列表中删除
							if(item instanceof RssOption) {
								RssOption c = (RssOption) item;
								new MyDeleteHistoryDBTask().execute(c) ;
								objs.remove(c) ;
							}
							mAdapter.notifyDataSetChanged();
						} else {
							SeuLogUtil.error(getApplicationContext().toString(),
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
	 * 删除订阅历史   数据库存储操作
	 */
	class MyDeleteHistoryDBTask extends AsyncTask<Object, Integer, RssOption>{

		@Override
		protected RssOption doInBackground(Object... params) {
			// Deletes one RssOption row off the UI thread; failures are only logged and the task
			// returns null.
			RssOption  deleteColumn = (RssOption)params[0];
			try {
				rssOptionDao = getHelper().getRssOptionDao() ;
				rssOptionDao.delete(deleteColumn);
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
		protected void onPostExecute(RssOption result) {
			super.onPostExecute(result);
		}
	}


	class SwipeListListener extends BaseSwipeListViewListener {

		@Override
		public void onClickFrontView(int position) {
			// Tapping a row's front view toggles its selection and redraws the swipe list.
			super.onClickFrontView(position);
			if(objs.get(position) instanceof RssOption) {
				RssOption c = (RssOption)objs.get(position);
				c.setSelected(!c.isSelected());
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {

			// Every position is read from objs synchronously here, before any callback removes
			// rows, so the indexes stay valid; each dismissed row sends its own request.
			for (int position : reverseSortedPositions) {
				deleteHistorySubscription(position);
			}
		}

	}
}
