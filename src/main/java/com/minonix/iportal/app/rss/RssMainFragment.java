/*
 * A fragment that lists the user's RSS columns from a local database table and refreshes that
 * table from the server. When the user is logged in locally, MyReadTask loads every stored
 * NavigationRss row into rssColumns, the list the adapter shows. That task may call
 * getDataFromNet, whose JSON reply is parsed and passed to MyInsertDBTask, which replaces the
 * table's rows and then starts MyReadTask again. needQueryOnNet is cleared before the first
 * request, so the second read only displays rows and does not request again.
 */
package com.minonix.iportal.app.rss;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rss主界面
 * 
 * 
 * 
 */
public class RssMainFragment extends SudyFragment {

	/**
	 * Edit-mode flag that the edit button toggles; it is public and static, so it is shared by
	 * every instance of this fragment.
	 */
	public static boolean isShow = false;
	/**
	 * Set in onAttach; getHelper and both tasks depend on it, so they need the fragment to have
	 * been attached first.
	 */
	private static SherlockFragmentActivity mCtx;

	private LinearLayout isLoginLayout;
	private LinearLayout noLoginLayout;
	private ListView rssListView;
	private RssColumnAdapter rssAdapter;
	private TextView rssNologin;
	private TextView rssManageEdit;

	private List<NavigationRss> rssColumns = new ArrayList<NavigationRss>();
	private DBHelper dbHelper;
	private Dao<NavigationRss, Long> navRssDao;

	/**
	 * Becomes false once a network request is sent, which ends the read, fetch, insert, read cycle
	 * after one round.
	 */
	private boolean needQueryOnNet = true;
	private long refreshTime = 0;
	private boolean isLogin = false;

	/**
	 * Creates the helper lazily from the attached activity and reuses it after that.
	 */
	private DBHelper getHelper() {
		if (null == dbHelper) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_rss_manage, null);
		PreferenceUtil.getInstance(mCtx).queryCacheUserLong(
				SeuMobileUtil.Rss_Main_Column_Time);

		isLoginLayout = (LinearLayout) view.findViewById(R.id.isLogin_yes);
		noLoginLayout = (LinearLayout) view.findViewById(R.id.isLogin_no);
		rssListView = (ListView) view.findViewById(R.id.rss_manage_list_view);
		rssNologin = (TextView) view.findViewById(R.id.rss_manage_nologin);
		rssManageEdit = (TextView) view.findViewById(R.id.rss_manage_edit);

		rssManageEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isShow = !isShow;
				if (isShow)
					rssManageEdit.setText(getString(R.string.column_done));
				else
					rssManageEdit.setText(getString(R.string.rss_edit));
				rssAdapter.notifyDataSetChanged();
			}
		});
		// rssColumns is never reassigned; MyReadTask clears and refills this same list before it
		// calls render.
		rssAdapter = new RssColumnAdapter(mCtx, rssColumns);
		rssListView.setAdapter(rssAdapter);
		rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked row's position, so it indexes rssColumns directly; the
				// column's site id, column id and name are passed to the article screen.
				NavigationRss rss = rssColumns.get(arg2);
				Intent intent = new Intent(mCtx, RssArticleManageActivity.class);
				intent.putExtra("siteId", rss.getSiteId());
				intent.putExtra("currentColumnId", rss.getColumnId());
				intent.putExtra("currentColumnName", rss.getName());

				mCtx.startActivity(intent);
			}
		});

		rssNologin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
			}
		});

		return view;
	}

	/**
	 * 初始化数据
	 * 
	 */
	private void initData() {
		// Decides the mode from the local login state only; when logged out, the list is emptied
		// and the login prompt is shown instead.
		isLogin = SeuMobileUtil.isLoginLocal(mCtx);
		if (isLogin) {
			noLoginLayout.setVisibility(View.GONE);
			isLoginLayout.setVisibility(View.VISIBLE);
			new MyReadTask().execute();
		} else {
			rssColumns.clear();
			noLoginLayout.setVisibility(View.VISIBLE);
			isLoginLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 刷新数据
	 * 
	 */
	public void refreshData() {
	}

	/**
	 * 从网络获取Rss
	 * 
	 */
	private void getDataFromNet() {
		// Cleared before the request is sent, so the MyReadTask that follows the insert will not
		// send a second request.
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.put("queryType", "3");
		SeuHttpClient.getClient().get(Urls.GetNavigationRss_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// A "result" of "1" marks success; any other value logs the
								// server's "reason" and leaves the table unchanged.
								if (response.getString("result").equals("1")) {
									JSONArray data = response.getJSONArray("data");
									List<NavigationRss> rsss = new ArrayList<NavigationRss>();
									for (int i = 0; i < data.length(); i++) {
										NavigationRss c = new NavigationRss();
										JSONObject object = data.getJSONObject(i);
										// Empty entries are skipped. A missing field in a later
										// entry throws JSONException, which drops the whole batch,
										// so nothing is inserted.
										if (object == null
												|| object.length() == 0) {
											continue;
										}
										c.setId(object.getLong("id"));
										c.setName(object.getString("name"));
										c.setIconUrl(object.getString("iconUrl"));
										c.setQueryType(Integer
												.parseInt(object
														.getString("type")
														.toString()));
										c.setColumnId(object.getLong("columnId"));
										c.setSiteId(object.getLong("siteId"));
										rsss.add(c);
									}
									// Runs even when the list is empty; in that case the table is
									// cleared and ends up with no rows.
									new MyInsertDBTask().execute(rsss);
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
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 插入RSS
	 * 
	 * @param rsss
	 * @throws Exception
	 */
	private void insertDB(final List<NavigationRss> rsss) throws Exception {
		// Puts all the creates inside one ORMLite batch call instead of issuing them one by one.
		navRssDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (NavigationRss c : rsss) {
					navRssDao.create(c);
				}
				return null;
			}
		});
	}

	/**
	 * 渲染数据
	 * 
	 */
	private void render() {
		rssAdapter.notifyDataSetChanged();
	}

	/**
	 * 插入数据任务
	 * 
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<NavigationRss>> {
		@Override
		protected List<NavigationRss> doInBackground(Object... params) {
			List<NavigationRss> rsss = (List<NavigationRss>) params[0];
			try {
				// Clears the table first so the server list replaces the stored rows instead of
				// adding to them.
				TableUtils.clearTable(getHelper().getConnectionSource(),
						NavigationRss.class);
				// The DAO field has to be set before insertDB runs, because insertDB reads it.
				navRssDao = getHelper().getNavRssDao();
				insertDB(rsss);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// Returns the input list even if the insert failed; onPostExecute ignores it and reads
			// the table again.
			return rsss;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<NavigationRss> result) {
			// Reloading from the database makes the shown list match what was actually stored.
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * 数据库读取Rss任务
	 * 
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<NavigationRss>> {
		@Override
		protected List<NavigationRss> doInBackground(Object... params) {
			List<NavigationRss> rsss = new ArrayList<NavigationRss>();
			try {
				navRssDao = getHelper().getNavRssDao();
				rsss = navRssDao.queryForAll();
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
			rssColumns.clear();
			// A fetch needs all three: refreshTime not within ten minutes, no fetch sent yet, and
			// a working network. On the first read all three can hold; on the read after the
			// insert, needQueryOnNet is false, so only the else branch runs.
			if (DateUtil.isInTenMinutes(refreshTime) == false
					&& needQueryOnNet == true
					&& NetWorkHelper.isNetworkAvailable(mCtx)) {
				getDataFromNet();
				// Cached rows are shown at once while the request is still running.
				rssColumns.addAll(result);
				// Saves the current time under the RSS column time key when a fetch starts.
				PreferenceUtil.getInstance(mCtx).saveCacheUser(
						SeuMobileUtil.Rss_Main_Column_Time,
						System.currentTimeMillis());
			} else {
				rssColumns.addAll(result);
			}
			render();
			super.onPostExecute(result);
		}
	}
}
