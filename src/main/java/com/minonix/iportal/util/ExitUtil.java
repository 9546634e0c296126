/*
 * Logs the current user out and wipes that user's local data. exitClear shows a progress dialog
 * and posts the device's hashed serial number to the server. Only on a successful reply does it
 * run ExitTask in the background, and it dismisses the dialog and calls the listener once that
 * task ends or the request fails. offlineRelogExitClear skips the server call and the dialog and
 * runs ExitTask directly. ExitTask uses the outer instance's context.
 */
package com.minonix.iportal.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.File;
import java.sql.SQLException;

import org.apache.http.Header;

public class ExitUtil {

	private Context context;
	private ProgressDialog progressDialog;
	private ExitDoneListener listener;
	private DBHelper dbHelper;
	/**
	 * Text shown in the progress dialog; the one-argument constructor sets a default and the
	 * two-argument one takes it from the caller.
	 */
	private String exitStr="";
	
	public ExitUtil(Context context) {
		super();
		this.context = context;
		this.exitStr="正在退出。。。";
	}
	public ExitUtil(Context context,String exitStr) {
		super();
		this.context = context;
		this.exitStr=exitStr;
	}
	/**
	 * Fetches the shared DBHelper on first call and caches it in dbHelper for later calls.
	 */
	DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(context);
		}
		return dbHelper;
	}
	
	public void setExitDoneListener(ExitDoneListener listener){
		this.listener=listener;
	}
	
	public void exitClear(final long userId){
		progressDialog = CommonProgressDialog.createCommonProgressDialog(
				context, progressDialog, exitStr);	
		RequestParams requestParams = new RequestParams();
		requestParams.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(context));
		SeuHttpClient.getClient().post(Urls.SERIAL_VITIATEDEVICE,requestParams,
				new AsyncHttpResponseHandler() {
					// Set to true only in onSuccess; onFinish and taskDone read it to choose
					// between deferring cleanup, onDone and onFail.
					private boolean result; 
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						result=true;
						// taskDone runs in the task's onPostExecute, so onDone fires only after
						// the local data has been wiped.
						new ExitTask() {
							@Override
							protected void onPostExecute(Object r) {
								super.onPostExecute(r);
								taskDone();
							}
						}
						.execute(userId + "");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						ToastUtil.show("登出失败");
					}

					@Override
					public void onCancel() {
						super.onCancel();
						taskDone();
					}

					@Override
					public void onFinish() {
						// After a success the pending ExitTask will call taskDone itself, so this
						// only handles the failure path, which ends in onFail.
						if(!result){
							taskDone();
						}
					}
				// Dismisses the dialog and drops the reference so the next exitClear builds a new
				// one; the listener is optional.
				private void taskDone(){
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (progressDialog != null) {
						progressDialog = null;
					}
					
					if(listener!=null){
						if(result){
							listener.onDone();
						}else{
							listener.onFail();
						}
					}
				}
		});
	}
	
	public void offlineRelogExitClear(final long userId){
		// No server request and no dialog here; when a listener is set it always gets onDone, even
		// if the wipe hit a SQL error.
		new ExitTask() {
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if(listener!=null){	
						listener.onDone();
				}
			}
		}
		.execute(userId + "");
	}
	
	public static interface ExitDoneListener{
		public void onDone();
		public void onFail();
	}
		
	
	
	class ExitTask extends AsyncTask<Object, Object, Object> {

		
		
		@Override
		protected Object doInBackground(Object... params) {
			// The id arrives as the decimal string built from a long, so it parses back without
			// loss, for example "42" becomes 42L.
			String userId = (String) params[0];
			PreferenceUtil.getInstance(context).savePersistSys("NEED_REFRESH_INDEX", true);
			PreferenceUtil.getInstance(context).savePersistSys("Last_Login_User_Id", 
				Long.valueOf(userId).longValue());
			ContactUtilNew.cancelLoad();
			
			// 断开聊天室和删除图片
			XMPPManager.getInstance().disconnect();
			
			// Both avatar images are evicted from disk and memory so a later user does not see
			// this user's cached pictures.
			String url = Urls.ShowNormalHeader_Url + "?userId=" + userId;
			File cahceFile = ImageLoader.getInstance().getDiskCache().get(url);
			if (cahceFile.exists()) {
				cahceFile.delete();
			}
			MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance()
					.getMemoryCache());
			url = ShowHeadUtil.getMyHeadUrl();
			cahceFile = ImageLoader.getInstance().getDiskCache().get(url);
			if (cahceFile.exists()) {
				cahceFile.delete();
			}
			MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance()
					.getMemoryCache());

			// Clears the stored login and the user and system preference caches, then marks the
			// app as logged out.
			PreferenceUtil.getInstance(context).savePersistSys("login_user", "");
			PreferenceUtil.getInstance(context).clearPersistUser();
			PreferenceUtil.getInstance(context).clearCacheUser();
			PreferenceUtil.getInstance(context).clearCacheSys();
			SeuMobileUtil.clearCurrentUser();
			MainActivity.isLogin = false;

			// A SQLException stops at the failing table and leaves the tables after it uncleared;
			// it is logged and the cookie is still cleared.
			try {
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), Department.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), DepartmentUser.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), User.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), NavigationRss.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), RssOption.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), Friend.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), Group.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), Cluster.class);
				TableUtils.clearTable(DBHelper.getInstance(context)
						.getConnectionSource(), ClusterMember.class);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			LoginService.getInstance().clearCookie();
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}

}
