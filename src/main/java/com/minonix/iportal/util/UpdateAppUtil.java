/*
 * Keeps a local table of available app updates in step with the server and hands it to a
 * QueryNetListener. query starts MyReadTask, which reads the UpdateApp table off the main thread.
 * It calls getDataFromNet instead of delivering when no fetch has happened on this instance, the
 * network is up, and DateUtil.isInDays does not place the last fetch within one day. A successful
 * fetch refreshes MicroApp test flags and categories, then MyInsertDBTask replaces the UpdateApp
 * table and starts MyReadTask again, which now delivers because categoryFromNet is set.
 */
package com.minonix.iportal.util;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAppUtil {
	private String TAG = "UpdateAppUtil";
	private Dao<MicroApp, Long> appDao = null;
	/**
	 * Set when getDataFromNet starts and never cleared, so each instance asks the server at most
	 * once, and the read after insertion goes to the listener.
	 */
	private boolean categoryFromNet = false;
	private SudyActivity activity;
	/**
	 * May be null, and every delivery checks it first. queryDone(null) means a failure or no
	 * MicroApp with state 1, while a list always comes from the table.
	 */
	private QueryNetListener<UpdateApp> listener;
	private Dao<UpdateApp, Long> updateAppDao=null;
	
	public UpdateAppUtil(SudyActivity activity) {
		this.activity = activity;
		try {
			appDao = DBHelper.getInstance(activity).getMicroAppDao();
			updateAppDao = DBHelper.getInstance(activity).getUpdateAppDao();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	public void setQueryNetListener(QueryNetListener<UpdateApp> listener){
		this.listener=listener;
	}
	
	public void query() {
		MyReadTask rt = new MyReadTask();
		rt.execute();
	}
	
	private void getDataFromNet() {
		categoryFromNet = true;
		List<MicroApp> apps = new ArrayList<MicroApp>();
		try {
			QueryBuilder<MicroApp, Long> queryBuilder = appDao.queryBuilder();
			queryBuilder.orderBy("type", true);// 排序
			queryBuilder.where().eq("state", 1);// 显示正常的
			apps = queryBuilder.query();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// Joins the ids of MicroApps with state 1 into a comma list and cuts the trailing comma;
		// ids 3 and 7 give 3,7.
		String ids="";
		for (MicroApp app : apps) {
			ids += app.getId() + ",";
        }
		if (ids!= null && ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		// With no such apps, the update table is emptied so no old rows remain, and the listener
		// gets null without a request being sent.
		if (ids.equals("")) {
			try {
				TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(), UpdateApp.class);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			if(listener!=null){
				listener.queryDone(null);
			}
		}else {// 将获取更新软件列表请求发给服务器
			RequestParams params = new RequestParams();
			params.put("appIds", ids);
			SeuHttpClient.getClient().post(activity, Urls.QUERY_APP_UPDATE_TEST_URL, params, new SudyJsonHttpResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if(listener!=null){
						listener.queryDone(null);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					// A null response notifies no one.
					if (response != null) {
						try {
							String result = response.getString("result");
							if (result.equals("1")) {
								//记录当前的请求时间
								PreferenceUtil.getInstance(activity).saveCacheSys("Update_App_List", System.currentTimeMillis());
								JSONObject data = response.getJSONObject("data");
								
								//获取更新安装列表
								JSONObject versions = data.getJSONObject("versions");
								JSONArray updates = versions.getJSONArray("updates");
								JSONArray tests = versions.getJSONArray("tests");

								List<UpdateApp> updateApps = new ArrayList<UpdateApp>();
								
								for (int i = 0; i < updates.length(); i++) {
									JSONObject object = updates.getJSONObject(i);
									UpdateApp app = JSONObjectUtil.analysisUpdateApp(object);
									updateApps.add(app);
								}
								// Each tests entry sets the isTest flag on the local MicroApp row
								// with that id.
								for (int i = 0; i < tests.length(); i++) {
									JSONObject appObject = tests.getJSONObject(i);
									long appId = Long.parseLong(appObject.getString("id"));
									MicroApp app = appDao.queryForId(appId);
									app.setTest(appObject.getBoolean("isTest"));
									appDao.update(app);
								}
								
								//更新应用分类
								if (data.has("categorys")) {
									JSONArray categorys = data.getJSONArray("categorys");
									for (int i = 0; i < categorys.length(); i++) {
										JSONObject object = categorys.getJSONObject(i);
										long appId = Long.parseLong(object.getString("id"));
										MicroApp app = appDao.queryForId(appId);
										if (object.has("categoryIds")) {
											String categoryIds = object.getString("categoryIds");
											// Ids are wrapped in commas, so 4,9 becomes ,4,9,
											// while a value that already starts with a comma is
											// kept as is.
											if (!categoryIds.startsWith(",")) {
												categoryIds = "," + categoryIds + ",";
											}
											app.setCategoryIds(categoryIds);
										}
										appDao.update(app);
									}
								}
								
								// The table is replaced on a background task, and the listener
								// hears from the read that follows it.
								MyInsertDBTask insertDBTask = new MyInsertDBTask();
								insertDBTask.execute(updateApps);
							}else {
								SeuLogUtil.error(TAG, response.getString("reason"));
								if(listener!=null){
									listener.queryDone(null);
								}
							}
						} catch (Exception e) {
							// Any exception ends in queryDone(null). MicroApp updates written
							// before the exception stay written.
							SeuLogUtil.error(e);
							if(listener!=null){
								listener.queryDone(null);
							}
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
	}
	
	class MyReadTask extends AsyncTask<Object, Integer, List<UpdateApp>> {
		
		@Override
		protected List<UpdateApp> doInBackground(Object... params) {
			List<UpdateApp> updateApps= null;
			try {
				updateApps = updateAppDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return updateApps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<UpdateApp> result) {
			// result is null when the table read failed, and it is delivered as is.
			long lastRequestTime = PreferenceUtil.getInstance(activity).queryCacheSysLong("Update_App_List");
			if (!categoryFromNet && NetWorkHelper.isNetworkAvailable(activity) && !DateUtil.isInDays(lastRequestTime, 1)) {
				getDataFromNet();
			}else {
				if (listener != null) {
					listener.queryDone(result);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	private class MyInsertDBTask extends AsyncTask<Object, Integer, List<UpdateApp>> {
		
		@Override
		protected List<UpdateApp> doInBackground(Object... params) {
			List<UpdateApp> updateApps= (List<UpdateApp>) params[0];
			try {
				// The table is cleared before inserting, so it holds only the rows from this
				// response. Any exception is logged, and the list is still returned.
				TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(), UpdateApp.class);
				insertDB(updateApps);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return updateApps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<UpdateApp> result) {
			super.onPostExecute(result);
			// Re-reads the table instead of passing result on, so the listener receives what was
			// stored.
			MyReadTask rt = new MyReadTask();
			rt.execute();
		}
	}
	
	private void insertDB(final List<UpdateApp> updateApps) throws Exception {
		// Runs every createOrUpdate call as one ORMLite batch task on the DAO.
		updateAppDao.callBatchTasks(new Callable<Void>() {
	        public Void call() throws Exception {
	        	for (UpdateApp app : updateApps) {
        			updateAppDao.createOrUpdate(app);
	    		}
	            return null;
	        }
		});
	}
	

}
