/*
 * Lets the user reorder their subscribed navigation entries by drag and drop and switch to a
 * second panel that lists subscribable options they have not yet added. Subscribed rows are read
 * from the NavigationRss table by MyReadRssColumnTask, which fills rssColumns for the drag list.
 * The add panel runs MyReadColumnToRssTask. On its first pass with network available, that task
 * calls getDataFromNet, which rebuilds the RssOption table through MyInsertDBTask and then reads
 * it again. Later passes filter the local options against the subscribed rows. On exit, a changed
 * order is posted to the server and saved locally before the activity finishes, and pageState
 * records which panel is showing.
 */
package com.minonix.iportal.news;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToRssEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航管理页面
 */
public class RssColumnEditActivity extends SudyActivity {

	/**
	 * Read only in exitActivity: when true and the order is unchanged, the activity finishes with
	 * RESULT_OK.
	 */
	public static boolean needRefresh = false;
	/**
	 * Created lazily by getHelper so every task shares one DBHelper instance.
	 */
	private DBHelper dbHelper = null;

	private DragSortListView mDragAndDropListView;

	private ScrollView myScrollView;

	private TextView centerView;
	private TextView rightView;

	private Dao<RssOption, String> rssOptionDao = null;
	private Dao<Column, Long> columnDao = null;

	private Dao<NavigationRss, Long> navRssDao;

	/**
	 * Backing list of rAdapter; tasks clear and refill it in place so the adapter keeps the same
	 * list object.
	 */
	private List<NavigationRss> rssColumns = new ArrayList<NavigationRss>();
	/**
	 * Options with columnType 0 that are not yet subscribed, shown by dAdapter.
	 */
	private List<RssOption> dColumnToRsses = new ArrayList<RssOption>();
	/**
	 * Options with any other columnType that are not yet subscribed, shown by hAdapter.
	 */
	private List<RssOption> hColumnToRsses = new ArrayList<RssOption>();

	private ColumnToRssManageAdapter hAdapter;
	private ColumnToRssManageAdapter dAdapter;
	private RssColumnManageAdapter rAdapter;

	private SimpleScrollListView defaultColumnListView;
	private SimpleScrollListView historyColumnListView;

	private TextView defaultView;
	private TextView historyView;

	/**
	 * Parsed from the stored login JSON in onCreate and stays 0 when no user is stored.
	 */
	private long userId = 0;

	private LinearLayout rssColumnManageLayout;

	private LinearLayout columnToRssManageLayout;
	/**
	 * Cleared by getDataFromNet so the server is queried at most once per activity instance and
	 * later reads use the local table.
	 */
	private boolean needQueryOnNet = true;

	private ProgressDialog progressDialog;

	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(this);
		return dbHelper;
	}

	/**
	 * Starts the background read of subscribed rows; the result is applied to rssColumns on the UI
	 * thread.
	 */
	private void initData() {
		try {
			// 读取表中已订阅的导航（id不为0）
			new MyReadRssColumnTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rsscolumn_edit);

		initActionBar();
		// Runs before rAdapter is built, which works because the task's onPostExecute is posted to
		// the main thread and only runs after onCreate returns.
		initData();

		mDragAndDropListView = (DragSortListView) findViewById(R.id.rss_column_edit_list);
		rAdapter = new RssColumnManageAdapter(this, rssColumns);
		mDragAndDropListView.setAdapter(rAdapter);
		mDragAndDropListView.setDropListener(onDrop);
		mDragAndDropListView
				.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		rssColumnManageLayout = (LinearLayout) findViewById(R.id.rsscolumn_manage_layout);
		columnToRssManageLayout = (LinearLayout) findViewById(R.id.column_to_rss_layout);
		// 默认显示
		rssColumnManageLayout.setVisibility(View.VISIBLE);
		columnToRssManageLayout.setVisibility(View.GONE);

		myScrollView = (ScrollView) findViewById(R.id.my_scrollview);

		defaultColumnListView = (SimpleScrollListView) findViewById(R.id.default_rss_column_listview);
		dAdapter = new ColumnToRssManageAdapter(this, dColumnToRsses);
		defaultColumnListView.setAdapter(dAdapter);
		defaultView = (TextView) findViewById(R.id.default_no_data_view);

		historyColumnListView = (SimpleScrollListView) findViewById(R.id.history_rss_column_listview);
		hAdapter = new ColumnToRssManageAdapter(this, hColumnToRsses);
		historyColumnListView.setAdapter(hAdapter);
		historyView = (TextView) findViewById(R.id.history_no_data_view);

		centerView = (TextView) findViewById(R.id.title_actionbar_base);
		rightView = (TextView) findViewById(R.id.right_actionbar_text_base);

		String dataStr = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		// Skips parsing when nothing is stored or the stored value is the string "0".
		if (dataStr != null && dataStr.length() > 0 && !dataStr.equals("0")) {
			try {
				JSONObject jsonObject = new JSONObject(dataStr);
				userId = Long.parseLong(jsonObject.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		}

		// Placeholder strings stay on the two option headers until MyReadColumnToRssTask or a
		// ColumnToRssEvent sets the real empty-state text.
		SeuUtil.setListEmptyView(getApplicationContext(), mDragAndDropListView, R.drawable.no_data);
		defaultView.setText("正在加载中");
		historyView.setText("正在加载中");
	}

	/**
	 * Re-evaluates the two empty-state labels from the current option lists; it is only delivered
	 * while registered on the bus, between onResume and onPause.
	 */
	@Subscribe
	public void onReciveChat(ColumnToRssEvent columnToRssEvent) {
		if (dColumnToRsses.size() == 0) {
			defaultView.setText(getResources().getString(R.string.no_data_string));
			defaultView.setVisibility(View.VISIBLE);
		} else {
			defaultView.setText(getResources().getString(R.string.no_data_string));
			defaultView.setVisibility(View.GONE);
		}
		if (hColumnToRsses.size() == 0) {
			historyView.setText(getResources().getString(R.string.no_data_string_tip));
			historyView.setVisibility(View.VISIBLE);
		} else {
			historyView.setText(getResources().getString(R.string.no_data_string_tip));
			historyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the flag first, so the read that follows success or failure takes the local path
	 * instead of requesting again.
	 */
	private void getDataFromNet() {
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);

		SeuHttpClient.getClient().get(Urls.Query_Column_Rss_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// On failure, falls back to whatever RssOption rows are already stored;
						// because the flag is already cleared, this cannot loop back into another
						// request.
						new MyReadColumnToRssTask().execute();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						// Records the fetch time under a key built from a constant plus the
						// current login state.
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(
								SeuMobileUtil.Rss_Main_Column_Time + MainActivity.isLogin,
								System.currentTimeMillis());

						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject jsonObjAll = response.getJSONObject("data");
									// 刷新数据库中可订阅的栏目
									List<RssOption> rsss = new ArrayList<RssOption>();

									JSONArray jsonAry = jsonObjAll.getJSONArray("subs");
									for (int i = 0; i < jsonAry.length(); i++) {
										RssOption c = new RssOption();
										JSONObject jsonObj = jsonAry.getJSONObject(i);
										if (jsonObj != null && jsonObj.length() != 0) {
											// Builds a composite key of server id and type, e.g.
											// id 12 with type "0" gives "12,0", so the same id
											// with different types stays distinct.
											c.setId(jsonObj.getLong("id") + ","
													+ jsonObj.getString("type"));
											c.setColumnName(jsonObj.getString("columnName"));
											// Type 0 later places the option in the default list,
											// and any other type places it in the history list.
											c.setColumnType(Integer.parseInt(jsonObj.getString("type")));
											c.setColumnId(jsonObj.getLong("columnId"));
											c.setSiteId(jsonObj.getLong("siteId"));
											rsss.add(c);
										}
									}
									// The background task replaces the stored options and then
									// re-runs MyReadColumnToRssTask to show them.
									new MyInsertDBTask().execute(rsss);
								} else {
									SeuLogUtil.error(RssColumnEditActivity.this.TAG, response.getString("reason"));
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
	 * Inserts every option inside one ORMLite batch; rssOptionDao must already be set, which
	 * MyInsertDBTask does before calling.
	 */
	private void insertColumnToRssDB(final List<RssOption> rsss) throws Exception {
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
	 * Switches from the manage panel to the add panel and loads the options; it does nothing while
	 * the add panel is already showing.
	 */
	private View.OnClickListener addNavigationManageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pageState) {
				pageState = false;
				centerView.setText("添加导航");
				rightView.setVisibility(View.INVISIBLE);

				rssColumnManageLayout.setVisibility(View.GONE);
				columnToRssManageLayout.setVisibility(View.VISIBLE);

				// Brings the newly shown panel to its top.
				myScrollView.smoothScrollTo(0, 0);
				new MyReadColumnToRssTask().execute();
			}
		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(
				getApplicationContext());

		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		actionBarBuilder.centerViewOptions(R.drawable.app_bg, null);
		actionBarBuilder.centerTextViewOptions("管理导航", 0);
		actionBarBuilder.rightViewOptions(R.drawable.app_bg, addNavigationManageListener);
		actionBarBuilder.rightTextViewOptions("添加", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);

		SeuActionBarView actionBarView = new SeuActionBarView(getApplicationContext(), null);
		actionBarView.init(actionBarBuilder);

		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	/**
	 * True while the manage panel is shown and false while the add panel is shown; the back and
	 * add listeners toggle it.
	 */
	private boolean pageState = true;

	/**
	 * In the add panel, back returns to the manage panel and reloads subscribed rows through
	 * initData so newly added entries appear.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pageState) {
				exitActivity();
			} else {
				pageState = true;
				rssColumnManageLayout.setVisibility(View.VISIBLE);
				columnToRssManageLayout.setVisibility(View.GONE);

				centerView.setText("管理导航");
				rightView.setText("添加");
				rightView.setVisibility(View.VISIBLE);
				initData();
			}

		}
	};

	/**
	 * With a changed order, finishing is left to the callbacks of sortUserSubscription; otherwise
	 * the activity finishes at once. The exit animation is applied in both cases.
	 */
	public void exitActivity() {
		if (sortHasChange) {
			sortUserSubscription();
		} else {
			if (needRefresh) {
				this.setResult(RESULT_OK);
			}
			finish();
		}
		overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		myScrollView.scrollTo(0, 0);
		ImageLoader.getInstance().resume();
		// Registration here is paired with unregister in onPause, so bus events reach the activity
		// only while it is in the foreground.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Moves the dragged item in the adapter, e.g. from 0 to 2 turns [A, B, C] into [B, C, A], and
	 * moves the checked state with it.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop onto the same position leaves sortHasChange untouched, so no sort request is
			// sent.
			if (from != to) {
				sortHasChange = true;
				NavigationRss item = (NavigationRss) rAdapter.getItem(from);
				rAdapter.remove(item);
				rAdapter.insert(item, to);
				mDragAndDropListView.moveCheckState(from, to);
			}
		}
	};

	/**
	 * Set by onDrop and checked in exitActivity to decide whether the new order must be posted.
	 */
	private boolean sortHasChange = false;

	/**
	 * Posts the order of rssColumns as subId/sort pairs, using each row's list index as its sort
	 * value, e.g. [{"subId":5,"sort":0},{"subId":9,"sort":1}]. The progress dialog is only created
	 * while the activity is not already finishing.
	 */
	private void sortUserSubscription() {
		if (!isFinishing()) {
			// 对话框
			progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog,
					getResources().getString(R.string.tip_navigation_sort_doing));
		}

		JSONArray array = new JSONArray();
		for (int i = 0; i < rssColumns.size(); i++) {
			if (rssColumns.get(i) instanceof NavigationRss) {
				JSONObject obj = new JSONObject();
				NavigationRss rss = (NavigationRss) rssColumns.get(i);
				try {
					obj.put("subId", rss.getId());
					obj.put("sort", i);
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				array.put(obj);
			}
		}
		String columc = array.toString();
		String url = Urls.Sort_Navigation_Rss_URL;
		RequestParams params = new RequestParams();
		// The whole array is sent as one JSON string under this parameter.
		params.put("subScriptSort", columc);
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// Even on failure the activity finishes with RESULT_OK, so the caller is told to
				// refresh.
				if (progressDialog != null)
					progressDialog.dismiss();
				setResult(RESULT_OK);
				finish();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (progressDialog != null)
					progressDialog.dismiss();
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {

							try {
								navRssDao = getHelper().getNavRssDao();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}

							// Writes each row's index as its sort value into the local table, so
							// the ascending sort order used by MyReadRssColumnTask shows the same
							// order next time.
							for (int i = 0; i < rssColumns.size(); i++) {
								if (rssColumns.get(i) instanceof NavigationRss) {
									NavigationRss c = (NavigationRss) rssColumns.get(i);
									c.setSort(i);
									try {
										navRssDao.createOrUpdate(c);
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								}
							}

							toast(getResources()
									.getString(R.string.tip_navigation_sort_success));
							setResult(RESULT_OK);
							finish();
						} else {
							SeuLogUtil.error("RssColumnEditActivity", response.getString("reason"));

							setResult(RESULT_OK);
							finish();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);

						setResult(RESULT_OK);
						finish();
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
	 * Loads all stored options in the background, then on the UI thread either shows those not yet
	 * subscribed or starts the server fetch.
	 */
	class MyReadColumnToRssTask extends AsyncTask<Object, Integer, List<RssOption>> {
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

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(List<RssOption> result) {
			dColumnToRsses.clear();
			hColumnToRsses.clear();

			List<NavigationRss> _nas = new ArrayList<NavigationRss>();

			try {
				// The subscribed rows used for filtering are queried here on the UI thread, not in
				// doInBackground.
				navRssDao = getHelper().getNavRssDao();
				_nas = navRssDao.queryForAll();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			// Takes the local path once the server has been queried or when no network is
			// available; otherwise it defers to getDataFromNet.
			if (!needQueryOnNet || !NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
				//添加数据库中存在的数据,先进行一个比较的判断，如果存在的话，就不显示数据
				for (RssOption r : result) {
					boolean appear = false;
					for (NavigationRss n : _nas) {
						// An option counts as subscribed when both siteId and columnId match, e.g.
						// siteId 3 with columnId 7 is hidden if any NavigationRss row has that
						// pair.
						if (r.getSiteId() == n.getSiteId() && r.getColumnId() == n.getColumnId()) {
							appear = true;
							break;
						}
					}

					if (!appear) {
						if (r.getColumnType() == 0) {
							dColumnToRsses.add(r);
						} else {
							hColumnToRsses.add(r);
						}
					}
				}

				if (dColumnToRsses.size() == 0) {
					defaultView.setText(getResources().getString(R.string.no_data_string));
					defaultView.setVisibility(View.VISIBLE);
				} else {
					defaultView.setText(getResources().getString(R.string.no_data_string));
					defaultView.setVisibility(View.GONE);
				}
				if (hColumnToRsses.size() == 0) {
					historyView.setText(getResources().getString(R.string.no_data_string_tip));
					historyView.setVisibility(View.VISIBLE);
				} else {
					historyView.setText(getResources().getString(R.string.no_data_string_tip));
					historyView.setVisibility(View.GONE);
				}
			} else {
				getDataFromNet();
			}
			// Runs on both paths; on the network path the lists were just cleared, so both option
			// lists show empty until the refetch completes.
			dAdapter.notifyDataSetChanged();
			hAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads subscribed rows in ascending sort order, leaving out rows whose queryType is "1" and
	 * the row with id 0.
	 */
	class MyReadRssColumnTask extends AsyncTask<Object, Integer, List<NavigationRss>> {
		protected List<NavigationRss> doInBackground(Object... params) {
			List<NavigationRss> rsss = new ArrayList<NavigationRss>();
			try {
				navRssDao = getHelper().getNavRssDao();
				QueryBuilder<NavigationRss, Long> queryBuilder = navRssDao
						.queryBuilder();
				queryBuilder.orderBy("sort", true);
				queryBuilder.where().ne("queryType", "1").and().ne("id", 0);
				rsss = queryBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return rsss;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(List<NavigationRss> result) {
			// Replaces the contents in place because rAdapter holds this same list.
			rssColumns.clear();
			rssColumns.addAll(result);
			rAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * Replaces the stored options with the list passed as params[0], then starts
	 * MyReadColumnToRssTask again to display them.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<RssOption>> {
		protected List<RssOption> doInBackground(Object... params) {
			List<RssOption> rsss = (List<RssOption>) params[0];
			try {
				// Clearing the table first removes options that the server no longer returns, so
				// the table holds only the latest response.
				TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
				rssOptionDao = getHelper().getRssOptionDao();
				insertColumnToRssDB(rsss);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return rsss;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(List<RssOption> result) {
			// needQueryOnNet is already false at this point, so this read filters locally and does
			// not call the server again.
			new MyReadColumnToRssTask().execute();
			super.onPostExecute(result);
		}
	}
}
