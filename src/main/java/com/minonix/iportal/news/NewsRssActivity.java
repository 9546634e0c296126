/*
 * Shows the child columns of one news site under a chosen parent column, and lets the user drill
 * down, pick a column or subscribe and unsubscribe columns. initData starts a chain of AsyncTasks.
 * A logged-in user first gets the subscription list (MyRssColumnReadTask, possibly getDataFromNet
 * or updateDataFromNet, then a DB task). Every path ends in MyReadTask, which reads cached columns
 * for (siteId, currentColumnId), marks the subscribed ones, and either shows them or fetches fresh
 * ones through getColumnByParentIdFromNet and MyInsertDBTask, which reads again. The tasks and the
 * adapter share currentColumnId, the horColumns path and the flags in needNetForColumns, all keyed
 * as "siteId_columnId".
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsRssActivity extends SudyActivity {
	private DBHelper dbHelper;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place, followed by
	 * notifyDataSetChanged, instead of being replaced.
	 */
	private List<Column> childColumns = new ArrayList<Column>();
	/**
	 * Path of columns the user has entered, innermost last; the back button pops it and a
	 * selection returns it to the caller.
	 */
	private ArrayList<Column> horColumns = new ArrayList<Column>();
	private List<RssOption> rssColumns = new ArrayList<RssOption>();
	/**
	 * Zero stands for the site's top level: the request then omits columnId, and back sets it to
	 * zero once the path is empty.
	 */
	private long currentColumnId = 0;
	private Site site = new Site();
	private ListView childColumnListView;
	private Dao<Column, Long> columnDao;
	private Dao<RssOption, String> rssOptionDao;
	private Dao<NavigationRss, Long> navRssDao;
	private ColumnInnerAdapter childAdapter;
	private GifMovieView emptyView;
	/**
	 * Millisecond timestamps compared with DateUtil.isInTwentyMinutes to decide whether cached
	 * rows are still fresh enough to skip the network.
	 */
	private long columnRefreshTime = 0,rssColumnRefreshTime=0;
	/**
	 * Keyed as site id + "_" + column id, for example "5_12"; a missing key counts as true, so the
	 * first visit to a column may go to the network.
	 */
	private Map<String, Boolean> needNetForColumns = new HashMap<String, Boolean>();
	/**
	 * needQueryOnNet is set false as soon as a subscription fetch starts and is never set back, so
	 * later reads in this instance use the database.
	 */
	private boolean isLogin = false,needQueryOnNet=true;
	/**
	 * Subscriptions parsed by getDataFromNet, kept here so updateListener can store them when the
	 * user declines the sync; the local lists named rsss in the tasks are separate objects.
	 */
	List<RssOption> rsss=new ArrayList<RssOption>();
	/**
	 * 数据库帮助类
	 */
	private DBHelper getHelper() {
		// The helper is fetched lazily and then reused by every task.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rss);

		isLogin = SeuMobileUtil.isLoginLocal(getApplicationContext());
		Intent intent = getIntent();
		// Bundle.getLong returns 0 for an absent key, so a missing parent id opens the top level.
		currentColumnId = intent.getExtras().getLong("currentParentColumnId");
		site.setId(intent.getExtras().getLong("siteId"));
		site.setSiteName(intent.getExtras().getString("siteName"));
		if (site.getSiteName() == null || site.getSiteName().isEmpty()) {
			site.setSiteName("新闻");
		}
		// Read once here; a fetch made later in this instance does not update this field, but
		// needQueryOnNet already blocks a second fetch.
		rssColumnRefreshTime=PreferenceUtil.getInstance(NewsRssActivity.this).queryCacheUserLong(SeuMobileUtil.Rss_Main_Column_Time);
		// The last entry of the passed path is dropped, so [A, B, C] becomes [A, B]; if the extra
		// is absent, horColumns becomes null.
		horColumns = (ArrayList<Column>) intent.getSerializableExtra("horArray");
		if (horColumns != null && horColumns.size() > 0) {
			horColumns.remove(horColumns.size() - 1);
		}

		// The tasks started here deliver results on the UI thread only after onCreate returns, so
		// childAdapter and emptyView below are assigned by then.
		initData();

		childColumnListView = (ListView) findViewById(R.id.nav_colomn_popwindow);
		childAdapter = new ColumnInnerAdapter(this, childColumns);
		childColumnListView.setAdapter(childAdapter);
		// Picking a row appends it to the path and returns site, column id, full path and row
		// index with RESULT_OK, closing the screen.
		childColumnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Column c = childColumns.get(position);
				currentColumnId = c.getId();
				horColumns.add(c);
				Intent intent = new Intent();
				intent.putExtra("siteId", site.getId());
				intent.putExtra("siteName", site.getSiteName());
				intent.putExtra("currentColumnId", currentColumnId);
				intent.putExtra("horArray", horColumns);
				intent.putExtra("index", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Starts as a loading animation; MyReadTask swaps in the no-data image when a cached
		// result is empty.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), childColumnListView,R.drawable.iportal_loading);

		initActionBar();

	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("选择栏目", 0);
		builder.rightViewOptions(0, rightListener);
		builder.rightTextViewOptions("关闭", 0);
		builder.actionBarBackgroundOptions(R.drawable.app_bg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, this.getResources().getDrawable(R.drawable.app_bg));
	}

	/**
	 * Goes up one level without closing the screen: [A, B] becomes [A] with A as the current
	 * column, [A] becomes [] with current id 0, and an empty path exits.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (horColumns != null && horColumns.size() > 0) {
				horColumns.remove(horColumns.size() - 1);
				if (horColumns.size() == 0) {
					currentColumnId = 0;
				} else if (horColumns.size() > 0) {
					currentColumnId = horColumns.get(horColumns.size() - 1).getId();
				}
				initData();
			} else {
				exitActivity();
			}
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * Opens site selection under request code 2000.
	 */
	private View.OnClickListener selectSiteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivityForResult();
		}
	};

	/**
	 * The transition must be set right after finish so the screen slides out downward.
	 */
	private void exitActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
	}

	/**
	 * 启动某个Activity
	 */
	public void startActivityForResult() {
		Intent intent = new Intent(NewsRssActivity.this, NewsSiteSelectActivity.class);
		startActivityForResult(intent, 2000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is handled. Code 3002 re-reads the stored login user: a non-empty value
		// means logged in. It then forces a network reload of the current column before calling
		// initData.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2000) {

			} else if (requestCode == 3002) {
				String userJson = PreferenceUtil.getInstance(this).queryPersistSysString("login_user");
				if (userJson != null && userJson.length() > 0) {
					isLogin = true;
				} else {
					isLogin = false;
				}
				needNetForColumns.put(site.getId()+"_"+currentColumnId, true);
				initData();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Clearing here drops the rows of the previous column at once; logged-in users load
	 * subscriptions first so the rows can show their subscription state.
	 */
	private void initData() {
		childColumns.clear();
		if(isLogin){
			new MyRssColumnReadTask().execute();
		}else{
			new MyReadTask().execute();
		}
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * The site id is always sent and the column id only below the top level, so the server returns
	 * either top-level or child columns.
	 */
	private void getColumnByParentIdFromNet() {
		RequestParams params = new RequestParams();
		params.put("sId", site.getId() + "");
		if (currentColumnId != 0) {
			params.put("columnId", currentColumnId + "");
		}
		SeuHttpClient.getClient().post(Urls.ColumnByParentId_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Marking the key false is what stops a loop: without it the MyReadTask below
				// would see stale data and call this method again.
				needNetForColumns.put(site.getId() + "_" + currentColumnId, false);
				new MyReadTask().execute();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The timestamp and flag are saved before the result is checked, so even a
				// rejected reply lets the next read use the cache.
				PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(SeuMobileUtil.Rss_Column_Time + site.getId() + "_" + currentColumnId, System.currentTimeMillis());
				needNetForColumns.put(site.getId() + "_" + currentColumnId, false);
				if (response != null) {
					try {
						// A result of "1" is treated as success; any other value logs the reason
						// and shows the cached rows.
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							List<Column> columns = new ArrayList<Column>();
							for (int i = 0; i < data.length(); i++) {
								Column column = new Column();
								JSONObject object = data.getJSONObject(i);
								column.setId(Long.parseLong(object.getString("id")));
								column.setIconUrl(object.getString("iconUrl"));
								column.setColumnName(object.getString("name"));
								// hasChild is true only for the string "1"; the parent is set to
								// the current column so MyReadTask's query finds these rows.
								column.setHasChild(object.getString("hasChild") != null && object.getString("hasChild").equals("1"));
								column.setSiteId(site.getId());
								column.setParentColumnId(currentColumnId);
								columns.add(column);
							}
							new MyInsertDBTask().execute(columns);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
							new MyReadTask().execute();
						}
					} catch (JSONException je) {
						SeuLogUtil.error(je);
					}
				}

				super.onSuccess(statusCode, headers, response);
			}

			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * All creates run inside one ORMLite batch instead of one commit per row; columnDao must
	 * already be set, which MyInsertDBTask does first.
	 */
	private void insertDB(final List<Column> columns) throws Exception {
		columnDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (Column column : columns) {
					columnDao.create(column);
				}
				return null;
			}
		});
	}
	
	/**
	 * Navigation entries and subscription options are written in two separate batches, navigation
	 * first; both DAOs must be set beforehand.
	 */
	private void updateDB(final List<NavigationRss> navv,final List<RssOption> opp) throws Exception{
		navRssDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (NavigationRss n : navv) {
					navRssDao.create(n);
				}
				return null;
			}
		});
		rssOptionDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (RssOption o : opp) {
					rssOptionDao.create(o);
				}
				return null;
			}
		});
	}
	
	/**
	 * Replaces the cached children of the current parent with the list just fetched, then reads
	 * again. Because the key is now false, that read shows the rows instead of fetching.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Column>> {
		@Override
		protected List<Column> doInBackground(Object... params) {
			List<Column> columns = (List<Column>) params[0];
			try {
				columnDao = getHelper().getColumnDao();
				// Deleting first keeps repeated fetches from piling up duplicate rows for the same
				// parent and site.
				columnDao.executeRaw("delete from t_m_column where parentColumnId=? and siteId=?", currentColumnId + "", site.getId() + "");
				insertDB(columns);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The list is returned even if the write failed; onPostExecute ignores it and reads
			// from the database.
			return columns;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Column> result) {
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	/*
	 * 先读数据库中的数据，检查是否需要刷新，如果需要，将重新获取数据库中的数据
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<Column>> {
		@Override
		protected List<Column> doInBackground(Object... params) {
			List<Column> columnInners = new ArrayList<Column>();
			try {
				columnDao = getHelper().getColumnDao();
				QueryBuilder<Column, Long> builder = columnDao.queryBuilder();
				// Only rows of the current site whose parent is currentColumnId are loaded.
				builder.where().eq("siteId", site.getId()).and().eq("parentColumnId", currentColumnId);
				columnInners = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			// If either query fails, its empty starting list is used, so the merge below still
			// runs.
			List<RssOption> rsss=new ArrayList<RssOption>();
			try {
				rssOptionDao = getHelper().getRssOptionDao();
				rsss = rssOptionDao.queryForAll();
			} catch (Exception e){
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			// A column counts as subscribed when any option has the same site and column id; its
			// type comes from the last such option. Example: column 12 with option (site 5, column
			// 12, type 1) gets rss true and type 1, while a column without a match gets type 3.
			for (Column column : columnInners) {
				boolean isRss=false;
				for (RssOption rss : rsss) {
					if(rss.getSiteId()==site.getId() && rss.getColumnId()==column.getId()){
						isRss=true;
						column.setColumnType(rss.getColumnType());
					}
				}
					column.setRss(isRss);
					if(!isRss){
						column.setColumnType(3);
					}
			}
			
			return columnInners;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Column> result) {
			// The network is used only when the saved time for this key is older than twenty
			// minutes, the key's flag is true or absent, and a network is available. Otherwise the
			// cached rows are shown, and on the network path the list stays empty until the chain
			// returns here.
			childColumns.clear();
			boolean needNet;
			if (!needNetForColumns.containsKey(site.getId() + "_" + currentColumnId)) {
				needNet = true;
			} else {
				needNet = needNetForColumns.get(site.getId() + "_" + currentColumnId);
			}
			// The timestamp key adds the same "siteId_columnId" suffix that
			// getColumnByParentIdFromNet saves under.
			columnRefreshTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong(SeuMobileUtil.Rss_Column_Time + site.getId() + "_" + currentColumnId);
			if (!DateUtil.isInTwentyMinutes(columnRefreshTime) && needNet && NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
				getColumnByParentIdFromNet();
			} else {
				// The result is at worst the empty list from doInBackground, so an empty cache
				// shows the no-data image.
				if (result == null || result.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_data);
				}
				for (Column c : result) {
					childColumns.add(c);
				}
			}
			childAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	/*
	 * 先读数据库中的数据,返回已订阅的栏目，检查是否需要刷新，如果需要，将重新获取数据库中的数据
	 */
	class MyRssColumnReadTask extends AsyncTask<Object, Integer, List<RssOption>> {
		@Override
		protected List<RssOption> doInBackground(Object... params) {
			
			List<RssOption> rsss=new ArrayList<RssOption>();
			try {
				rssOptionDao = getHelper().getRssOptionDao();
				rsss = rssOptionDao.queryForAll();
			} catch (Exception e){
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
			rssColumns.clear();
			// When the network path is taken, MyInsertRssColumnDBTask later runs this task again.
			// By then needQueryOnNet is false, so that run takes the else branch and continues to
			// MyReadTask.
			if (!DateUtil.isInTwentyMinutes(rssColumnRefreshTime) && needQueryOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
				getDataFromNet();
			} else {
				rssColumns.addAll(result);
				new MyReadTask().execute();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Wraps the activity's childColumns list by reference and builds each row's title, drill-down
	 * button and subscribe button.
	 */
	class ColumnInnerAdapter extends BaseAdapter {

		private List<Column> columns = new ArrayList<Column>();
		private Activity mCtx;
		private LayoutInflater inflater;

		public ColumnInnerAdapter(Activity mCtx, List<Column> columns) {
			this.mCtx = mCtx;
			inflater = LayoutInflater.from(mCtx);
			this.columns = columns;
		}

		@Override
		public int getCount() {
			return columns.size();
		}

		@Override
		public Object getItem(int position) {
			return columns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return columns.get(position).getId();
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * The four view types come from hasChild and columnType: a child with type 0 or 1 gives 0,
		 * a child with another type 1, no child with type 0 or 1 gives 2, and otherwise 3.
		 */
		@Override
		public int getItemViewType(int position) {
			Column column = (Column) getItem(position);
			int i = 1;
			if (column.isHasChild()) {
				if (column.getColumnType() == 0 || column.getColumnType() == 1) {
					i = 0;
				}
			} else {
				if (column.getColumnType() == 0 || column.getColumnType() == 1) {
					i = 2;
				} else {
					i = 3;
				}
			}
			return i;
		}

		/*
		 * 用来缓存数据
		 */
		class ColumnHolder {
			TextView titleView;
			TextView childView, rssView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final copies let the click listeners below capture the row position and column.
			final int position_ = position;
			final Column column = columns.get(position);
			ColumnHolder holder;
			// Views are looked up only for a new row; a recycled row gets its holder from the tag
			// set at the end of this method.
			if (convertView == null) {
				holder = new ColumnHolder();
				convertView = inflater.inflate(R.layout.item_nav_column_popwindow, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.name_column_nav_popwindow);
				holder.childView = (TextView) convertView.findViewById(R.id.into_child_column_nav);
				holder.rssView = (TextView) convertView.findViewById(R.id.rss_column_nav);
			} else {
				holder = (ColumnHolder) convertView.getTag();
			}
			holder.titleView.setText(column.getColumnName());
			// Drilling into a child stays on this screen: the column is pushed onto the path and
			// MyReadTask reloads the list for it.
			if (column.isHasChild()) {
				holder.childView.setVisibility(View.VISIBLE);
				holder.childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentColumnId = column.getId();
						horColumns.add(column);
						new MyReadTask().execute();
					}
				});
			} else {
				holder.childView.setVisibility(View.GONE);
			}

			// With Urls.RssShowType equal to 0, the subscribe button is hidden for every row.
			if(Urls.RssShowType==0){
				holder.rssView.setVisibility(View.GONE);
			}else{
				holder.rssView.setVisibility(View.VISIBLE);
				if (column.isRss()) {// 已订阅
					if(isLogin){
						// Subscribed columns of type 0 or 1 only show a toast when tapped; other
						// subscribed columns ask for confirmation before unsubscribing.
						if(column.getColumnType()==0 || column.getColumnType()==1){
							holder.rssView.setText(getString(R.string.unrss_column));
							holder.rssView.setTextColor(getResources().getColor(R.color.dialog_text_bg));
							holder.rssView.setBackgroundResource(R.drawable.corner_view_column_rss_canot);
							holder.rssView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									toast("对不起，这是系统订阅，无法退订哦！");
								}
							});
						}else{
							holder.rssView.setText(getString(R.string.unrss_column));
							holder.rssView.setTextColor(getResources().getColor(R.color.red_tip));
							holder.rssView.setBackgroundResource(R.drawable.corner_view_column_rss_delete);
							holder.rssView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									android.app.AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
									dialog.setTitle("提示");
									dialog.setMessage("您正在退订这个栏目，确认继续？");
									dialog.setCanceledOnTouchOutside(false);
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "退订", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// repeatClickCheck admits one subscription request at
											// a time; userSubscription clears it in onFailure and
											// at the end of onSuccess.
											if(!repeatClickCheck){
												repeatClickCheck=true;
												userSubscription(false, position_);
											}
										}
									});
									dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									dialog.show();
								}
							});
						}
					}else{
						// Without login, tapping starts the login screen; a return under code 3002
						// re-reads the login state in onActivityResult.
						holder.rssView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								android.app.AlertDialog dialog = new AlertDialog.Builder(NewsRssActivity.this).create();
								dialog.setTitle("提示");
								dialog.setMessage("退订需要登录！");
								dialog.setButton(AlertDialog.BUTTON_POSITIVE, "登录", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										SeuMobileUtil.startLoginActivityForResult(mCtx);
									}
								});
								dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								dialog.show();
							}
						});
					}
				} else {// 未订阅
						// Only types 2 and 3 get a subscribe button when logged in. Columns with
						// no matching option were given type 3 in MyReadTask, so they qualify.
						if(isLogin){
							int type=column.getColumnType();
							if(type==3 || type==2){
								holder.rssView.setText(mCtx.getString(R.string.rss_column));
								holder.rssView.setTextColor(getResources().getColor(R.color.concat_name_bg));
								holder.rssView.setBackgroundResource(R.drawable.corner_view_column_child);
								holder.rssView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(!repeatClickCheck){
											repeatClickCheck=true;
											userSubscription(true, position_);
										}
									}
								});
							}else{
								holder.rssView.setVisibility(View.GONE);
							}
						}else{
							holder.rssView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									android.app.AlertDialog dialog = new AlertDialog.Builder(NewsRssActivity.this).create();
									dialog.setTitle("提示");
									dialog.setMessage("订阅需要登录！");
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "登录", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											SeuMobileUtil.startLoginActivityForResult(mCtx);
										}
									});
									dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									dialog.show();
								}
							});
						}
				}
			}

			// The tag is set on both new and recycled rows, so getTag above returns this holder
			// next time.
			convertView.setTag(holder);
			return convertView;
		}


		/*
		 * 添加或者取消订阅
		 */
		private void userSubscription(final boolean isAdd,final int position) {
			String url = null;
			if (isAdd) {
				url = Urls.AddUserSub_URL;
			} else {
				url = Urls.CancelUserSub_URL;
			}
			RequestParams params = new RequestParams();
			// The Column is captured before the request so the reply updates the same object even
			// if the list is reloaded meanwhile.
			final Column target = columns.get(position);
			String columnIds = "[{'siteId':" + site.getId() + ",'columnId':" + columns.get(position).getId() + ",'columnName':'" + columns.get(position).getColumnName() + "'}]";
			params.put("columnIds", columnIds);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					repeatClickCheck=false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							// On success, the in-memory flag is changed and the list redrawn at
							// once, while the database is updated afterwards by MyAddDBTask or
							// MyDeleteDBTask.
							if (response.getString("result").equals("1")) {
								if(isAdd){
									target.setRss(true);
									List<RssOption> rsss=new ArrayList<RssOption>();
									List<NavigationRss> navv=new ArrayList<NavigationRss>();
									JSONObject  data=response.getJSONObject("data");
									JSONArray rsssArray=data.getJSONArray("userSub");
									JSONArray navvArray=data.getJSONArray("navigate");
									for(int i=0;i<rsssArray.length();i++){
										RssOption c=new RssOption();
										JSONObject object=rsssArray.getJSONObject(i);
										if(object==null || object.length()==0)continue;
										// The option id joins server id and type, for example id 7
										// and type 2 give "7,2", so the same id with different
										// types gives separate rows.
										c.setId(object.getLong("id")+","+object.getString("type"));
										c.setColumnName(object.getString("name"));
										c.setColumnType(Integer.parseInt(object.getString("type").toString()));
										c.setColumnId(object.getLong("columnId"));
										c.setSiteId(object.getLong("siteId"));
										c.setRss(true);
										rsss.add(c);
									}
									for(int i=0;i<navvArray.length();i++){
										NavigationRss c=new NavigationRss();
										JSONObject object=navvArray.getJSONObject(i);
										if(object==null || object.length()==0)continue;
										c.setId(object.getLong("id"));
										c.setName(object.getString("name"));
										c.setQueryType(Integer.parseInt(object.getString("type").toString()));
										c.setColumnId(object.getLong("columnId"));
										c.setSiteId(object.getLong("siteId"));
										navv.add(c);
									}
									new MyAddDBTask().execute(rsss,navv);
								}else{
									target.setRss(false);
									new MyDeleteDBTask().execute(target);
								}
								notifyDataSetChanged();
							} else {
								SeuLogUtil.error(TAG, response.getString("reason"));
							}
						} catch (JSONException je) {
							SeuLogUtil.error(je);
						}
					}
					super.onSuccess(statusCode, headers, response);
					repeatClickCheck=false;
				}

				public void onFinish() {
					super.onFinish();
				}
			});
		}
		
		/**
		 * Marks each subscribed column in the cached column table and upserts the option and
		 * navigation rows, so repeated subscriptions replace rows instead of duplicating them;
		 * nothing is redrawn afterwards.
		 */
		class MyAddDBTask extends AsyncTask<Object, Integer, String> {
			@Override
			protected String doInBackground(Object... params) {
				List<RssOption> rsss=(List<RssOption>) params[0];
				List<NavigationRss> navv=(List<NavigationRss>) params[1];
				try {
					columnDao = getHelper().getColumnDao();
					rssOptionDao = getHelper().getRssOptionDao();
					navRssDao =getHelper().getNavRssDao();
					for(RssOption rss:rsss){
						columnDao.executeRaw("update t_m_column set isRss = 1 where id=? and siteId=? ",rss.getColumnId()+"",rss.getSiteId()+"");
						rssOptionDao.createOrUpdate(rss);
					}
					for(NavigationRss nav:navv){
						navRssDao.createOrUpdate(nav);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				return "";
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
			}
		
		/**
		 * Deletes the column's options and navigation entries for the current site and clears its
		 * isRss flag in the cached column table.
		 */
		class MyDeleteDBTask extends AsyncTask<Object, Integer, Column> {
			@Override
			protected Column doInBackground(Object... params) {
				Column column=(Column) params[0];
				try {
					columnDao = getHelper().getColumnDao();
					rssOptionDao = getHelper().getRssOptionDao();
					navRssDao =getHelper().getNavRssDao();
					rssOptionDao.executeRaw("delete from t_m_rssoption where columnId=? and siteId=? ",column.getId()+"",site.getId()+"");
					columnDao.executeRaw("update t_m_column set isRss = 0 where id=? and siteId=? ",column.getId()+"",site.getId()+"");
					navRssDao.executeRaw("delete from t_m_navigationrss  where columnId=? and siteId=? ",column.getId()+"",site.getId()+"");
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				return column;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(Column result) {
				super.onPostExecute(result);
			}
			}
	}
	
	/**
	 * Shared by every row's listeners, so one pending subscribe or unsubscribe blocks taps on all
	 * rows.
	 */
	private boolean repeatClickCheck=false;
	/**
	 * Empties the whole RssOption table, stores the given list in its place, and then runs
	 * MyRssColumnReadTask again, which now reads the database.
	 */
	class MyInsertRssColumnDBTask extends AsyncTask<Object, Integer, List<RssOption>> {
		@Override
		protected List<RssOption> doInBackground(Object... params) {
			List<RssOption> rsss = (List<RssOption>) params[0];
			try {
				// The table is cleared before rssOptionDao is set, so insertRssColumnDB below
				// always has a DAO.
				TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
				rssOptionDao = getHelper().getRssOptionDao();
				insertRssColumnDB(rsss);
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
			new MyRssColumnReadTask().execute();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Shared by both buttons of the sync dialog: confirm loads the server's updated subscriptions,
	 * while cancel stores the list already parsed in rsss.
	 */
	private DialogInterface.OnClickListener updateListener=new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE){
				updateDataFromNet();
			}else{
				new MyInsertRssColumnDBTask().execute(rsss);
				dialog.dismiss();
			}
		}
	};
	
	/**
	 * One batch of creates into RssOption; callers clear the table first, so rows are not
	 * duplicated.
	 */
	private void insertRssColumnDB(final List<RssOption> rsss) throws Exception{
		rssOptionDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (RssOption c : rsss) {
					rssOptionDao.create(c);
				}
				return null;
			}
		});
	}

	/**
	 * Needs login and sets needQueryOnNet false before sending. On success it saves the time under
	 * the user cache key read in onCreate and parses "subs" into the field rsss. If "update" is
	 * "1" it asks the user whether to sync; otherwise it stores the list directly.
	 */
	private void getDataFromNet() {
		String url = Urls.QueryRecAndUserSub_URL;
		needQueryOnNet=false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject jsonData=response.getJSONObject("data");
									String ifSysUpdate=jsonData.getString("update");
									
									rsss.clear();
									JSONArray data=jsonData.getJSONArray("subs");
									for(int i=0;i<data.length();i++){
										RssOption c=new RssOption();
										JSONObject object=data.getJSONObject(i);
										// Empty array entries are skipped rather than stored as
										// blank options.
										if(object==null || object.length()==0)continue;
										c.setId(object.getLong("id")+","+object.getString("type"));
										c.setColumnName(object.getString("columnName"));
										c.setColumnType(Integer.parseInt(object.getString("type").toString()));
										c.setColumnId(object.getLong("columnId"));
										c.setSiteId(object.getLong("siteId"));
										rsss.add(c);
									}
									if(ifSysUpdate.equals("1")){
										android.app.AlertDialog dialog = new AlertDialog.Builder(NewsRssActivity.this).create();
										dialog.setTitle("提示");
										dialog.setMessage("系统订阅有更新，是否立即同步？");
										dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", updateListener);
										dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认", updateListener);
										dialog.show();
									}else{
										new MyInsertRssColumnDBTask().execute(rsss);// 先存数据
									}
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							} catch (JSONException je) {
								SeuLogUtil.error(je);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Fetches navigation entries, including icon and sort order, and subscription options. It then
	 * replaces rssColumns in memory and hands both lists to MyUpdateDBTask for storage.
	 */
	private void updateDataFromNet() {
		String url = Urls.UpdateSysRssColumns_URL;
		needQueryOnNet=false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject  jsonData=response.getJSONObject("data");
									JSONArray dataNav = jsonData.getJSONArray("navigate");
									List<NavigationRss> navv = new ArrayList<NavigationRss>();
									for (int i = 0; i < dataNav.length(); i++) {
										NavigationRss nav = new NavigationRss();
										JSONObject object = dataNav.getJSONObject(i);
										if(object==null || object.length()==0)continue;
										nav.setId(object.getLong("id"));
										nav.setName(object.getString("name"));
										nav.setIconUrl(object.getString("iconUrl"));
										nav.setQueryType(Integer.parseInt(object.getString("type").toString()));
										nav.setColumnId(object.getLong("columnId"));
										nav.setSiteId(object.getLong("siteId"));
										nav.setSort(Integer.parseInt(object.getString("sort").toString()));
										navv.add(nav);
									}
									JSONArray dataopp = jsonData.getJSONArray("subs");
									List<RssOption> opp = new ArrayList<RssOption>();
									for (int i = 0; i < dataopp.length(); i++) {
										RssOption op = new RssOption();
										JSONObject object = dataopp.getJSONObject(i);
										if(object==null || object.length()==0)continue;
										op.setId(object.getLong("id")+","+object.getString("type"));
										op.setColumnName(object.getString("name"));
										op.setColumnType(Integer.parseInt(object.getString("type").toString()));
										op.setColumnId(object.getLong("columnId"));
										op.setSiteId(object.getLong("siteId"));
										opp.add(op);
									}
									rssColumns.clear();
									rssColumns.addAll(opp);
									new MyUpdateDBTask().execute(navv,opp);// 先存数据
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							} catch (JSONException je) {
								SeuLogUtil.error(je);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

			public void onFinish() {
				super.onFinish();
			}
		});
	}

/**
 * Clears both the NavigationRss and RssOption tables, refills them through updateDB, and then runs
 * MyReadTask so the rows show the new subscription state.
 */
class MyUpdateDBTask extends AsyncTask<Object, Integer, String>{
	
		protected String doInBackground(Object... params) {
			List<NavigationRss> navv=(List<NavigationRss>) params[0];
			List<RssOption> opp=(List<RssOption>) params[1];
			try {
				// Each DAO is set after its table is cleared and before updateDB, which writes
				// through both of them.
				TableUtils.clearTable(getHelper().getConnectionSource(), NavigationRss.class);
				navRssDao = getHelper().getNavRssDao();
				TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
				rssOptionDao = getHelper().getRssOptionDao();
				updateDB(navv,opp);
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
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

}
