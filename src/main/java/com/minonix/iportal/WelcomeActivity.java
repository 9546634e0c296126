/*
 * Runs startup work when this full-screen welcome screen opens: it stores an MD5 of the device
 * serial, runs InitUtil, removes duplicate conversation rows and rechecks a cached login. Crash
 * logs found on disk are posted at once and deleted only after the server answers result "1".
 * Visit statistics are posted later, from MyInitTask's onPostExecute, and they read back the
 * hashed serial saved here as mobileId.
 */
package com.minonix.iportal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window settings are made before super.onCreate, since requestWindowFeature is only
		// accepted before content is added to the window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		String mobileId = SeuMobileUtil.getUserSerialNo(this);
		String mobileIdMd5 = MdUtil.MD5_key(mobileId);
		// Must come before MyInitTask runs, because saveUserMobileStatistic reads this hashed
		// value back as its mobileId parameter.
		SeuMobileUtil.setUserSerialNoMd5(this, mobileIdMd5);

		InitUtil initUtil = new InitUtil(this);
		initUtil.init();

		// 启动初始化任务，完成后保存访问统计
		MyInitTask myInitTask = new MyInitTask();
		// The background step does nothing, so the task only defers the statistics post:
		// onPostExecute runs on the main thread and so cannot run until onCreate has returned.
		myInitTask.execute();
		
		//在后台上传错误日志
		this.saveErrorLogs();

		// 删除重复数据
		try {

			// Keeps only the highest id in each (userId, targetId) group, so rows 3 and 7 for the
			// same pair leave only row 7; a failure is logged and startup goes on.
			DBHelper.getInstance(getApplicationContext())
					.getConversationDao()
					.executeRaw(
							"delete from t_m_conversation where id not in (select max(id) from t_m_conversation t group by t.userId,t.targetId);");
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}

		// 验证登录
		User user = SeuMobileUtil.getCurrentUser();
		// The auth check is made only when a user is cached locally.
		if (user != null) {
			LoginService.getInstance().checkAuth(null);
		}

	}

	// 保存访问统计信息
	private void saveUserMobileStatistic() {
		RequestParams params = new RequestParams();
		String postUrl = Urls.Save_Vistit_Statistic_URL;

		long userId = SeuMobileUtil.getLoginUserId(this.getApplicationContext());

		String mobileId = SeuMobileUtil
				.getUserSerialNoMd5(this.getApplicationContext());
		String screenSize = SeuMobileUtil
				.getScreenSize(this.getApplicationContext());

		ConnectivityManager connManager = (ConnectivityManager) this.getApplicationContext()
	            .getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();  
			String netType = "";
			// With no active network, netType is sent as an empty string.
			if(networkInfo != null)
				netType = networkInfo.getTypeName();
		
		params.put("userId", userId);
		params.put("mobileId", mobileId);
		params.put("netType", netType);
		params.put("mobileType", "android");
		params.put("screenSize", screenSize);
		params.put("clientVersion", "1.1.1");
		// Each handler override only passes through to the superclass, so the response is not
		// inspected here.
		SeuHttpClient.getClient().post(postUrl, params,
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

						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	// 初始化任务
	private class MyInitTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected String doInBackground(Object... params) {
			return "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// 保存访问统计
			saveUserMobileStatistic();

			super.onPostExecute(result);
		}

	}
	
	/**
	 * Joins the text of every file in the crash folder into one remark parameter and posts it.
	 * Returns without a request when listFiles yields null, as for a missing folder, or an empty
	 * array.
	 */
	private void saveErrorLogs()
	{
		//读取保存的log并发送到服务器
		File file = new File(FileUtil.PERSONAL_PATH + "/crash/");
		File[] files = file.listFiles();
		String content = "";
		if (files != null && files.length != 0) {
			for (File f : files) {
				content += FileUtil.read(f);
			}
		}
		else
			return;
		RequestParams params = new RequestParams();
		String postUrl = Urls.SaveErrorLog_URL;
		params.put("remark", content);
		SeuHttpClient.getClient().post(postUrl, params,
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
								// Any result other than "1" keeps the crash files for a later
								// upload and logs the server's reason; a missing key goes to the
								// JSONException branch.
								if (response.getString("result").equals("1")) {
									// 清除所有的崩溃文件
									File f = new File(FileUtil.PERSONAL_PATH
											+ "/crash/");
									File[] files = f.listFiles();
									for (File file : files) {
										if (file.exists())
											file.delete();
									}
								} else
									SeuLogUtil.error(WelcomeActivity.this.TAG,
											response.getString("reason"));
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
}
