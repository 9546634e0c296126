/*
 * Loads app categories of one type from a local ORMLite table on a background thread and hands
 * them to a listener, fetching fresh data from the server when the table is empty or the last
 * fetch is 15 or more days old. A fetched list is parsed from JSON, the table is cleared and
 * refilled, and the read task then runs again to deliver what was stored. The listener's queryDone
 * receives null when a fetch fails.
 */
package com.minonix.iportal.util;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCategoryUtil {
	private String TAG = "AppCategoryUtil";

	private SudyActivity activity;
	private int type = 0;
	/**
	 * Stays null if DBHelper throws; a later read then fails inside its try block and returns the
	 * empty list it started with.
	 */
	private Dao<AppCategory, Long> appCategoryDao = null;
	/**
	 * Set to true on the first fetch and never reset, so later reads by this instance deliver
	 * stored rows instead of fetching again.
	 */
	private boolean categoryFromNet = false;
	private QueryNetListener<AppCategory> listener;

	public AppCategoryUtil(SudyActivity activity, int type) {
		this.activity = activity;
		this.type = type;
		try {
			appCategoryDao = DBHelper.getInstance(activity)
					.getAppCategoryDao();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	public void queryCategorys() {
		new MyReadCategoryTask().execute();
	}

	/**
	 * Unlike the read path, this does not look at whether the table is empty, so a recent
	 * timestamp skips the request even if no rows are stored.
	 */
	public void saveCategorys() {
		long lastRequestTime = PreferenceUtil.getInstance(activity)
				.queryCacheSysLong("App_Category_Time");
		if (NetWorkHelper.isNetworkAvailable(activity)
				&& !DateUtil.isInDays(lastRequestTime, 15)) {
			// 网络可用，且距离上次从网络获取信息超过15天，则请求最新数据
			getAppCategoryFromNet();
		}
	}

	private void getAppCategoryFromNet() {
		categoryFromNet = true;
		RequestParams params = new RequestParams();
		// The request always sends category type "0", whatever this.type is; rows keep their own
		// type and reads filter by this.type.
		params.put("categoryType", "0");

		SeuHttpClient.getClient().post(Urls.Query_App_Category_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (listener != null) {
							listener.queryDone(null);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// The fetch time is stored as soon as the server reports
									// result "1", before the data array is parsed.
									PreferenceUtil
											.getInstance(activity)
											.saveCacheSys(
													"App_Category_Time",
													System.currentTimeMillis());
									JSONArray data = response
											.getJSONArray("data");
									List<AppCategory> categroys = new ArrayList<AppCategory>();
									for (int i = 0; i < data.length(); i++) {
										AppCategory category = new AppCategory();
										JSONObject object = data
												.getJSONObject(i);
										// The id arrives as a string and becomes the Long primary
										// key, so createOrUpdate replaces any stored row with the
										// same id.
										category.setId(Long.parseLong(object
												.getString("id")));
										category.setName(object
												.getString("name"));
										category.setIconUrl(object
												.getString("icon"));
										// Type is optional; without it the entity keeps its
										// default type.
										if (object.has("type")) {
											category.setType(object
													.getInt("type"));
										}
										categroys.add(category);
									}
									//使用AsyncTask保存到数据库
									new MyInsertDBTask().execute(categroys);
								} else {
									if (listener != null) {
										listener.queryDone(null);
									}
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						} else if (listener != null) {
							listener.queryDone(null);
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
	 * All createOrUpdate calls run together as one ORMLite batch.
	 */
	private void insertDB(final List<AppCategory> categroys) throws Exception {
		appCategoryDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (AppCategory categroy : categroys) {
					appCategoryDao.createOrUpdate(categroy);
				}
				return null;
			}
		});
	}
	
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppCategory>> {
		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			List<AppCategory> categroys = (List<AppCategory>) params[0];
			//先清空
			try {
				// Clearing first drops categories that are not in the new response. If the clear
				// or the insert throws, the error is only logged, and the stored rows are still
				// reread.
				TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(), AppCategory.class);
				insertDB(categroys);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return categroys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> result) {
			// The reread sees categoryFromNet as true, so it passes the stored rows to the
			// listener rather than starting another fetch.
			if (listener != null) {
				new MyReadCategoryTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	class MyReadCategoryTask extends
			AsyncTask<Object, Integer, List<AppCategory>> {
		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			List<AppCategory> categorys = new ArrayList<AppCategory>();
			try {
				// Only rows whose type column equals this.type are returned; with type 1, rows of
				// type 0 are left out.
				categorys = appCategoryDao.queryForEq("type", type);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return categorys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> result) {
			long lastRequestTime = PreferenceUtil.getInstance(activity)
					.queryCacheSysLong("App_Category_Time");
			// Example: network up, empty table and no earlier fetch leads to a fetch. Rows fetched
			// 3 days ago are delivered as they are. With no network, even an empty list is
			// delivered.
			if (!categoryFromNet && NetWorkHelper.isNetworkAvailable(activity) 
					&& (result.size() == 0 || !DateUtil.isInDays(lastRequestTime, 15))) {
				/**网络可用，且列表为空或距离上次从网络获取信息超过15天，则从网络获取最新应用分类数据**/
				getAppCategoryFromNet();
			} else {
				if (listener != null) {
					listener.queryDone(result);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Set this before queryCategorys, because results reach only a listener that is already set.
	 */
	public void setQueryNetListener(QueryNetListener<AppCategory> listener) {
		this.listener = listener;
	}

}
