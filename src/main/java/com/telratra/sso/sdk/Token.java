/*
 * Holds an access token, a client token and an expiry time, persisted field by field in the
 * default SharedPreferences. saveToken and loadToken use the same keys. resumeToken checks the
 * expiry and, once it has passed, refreshes over HTTP on a background thread. The result comes
 * back through a Handler, which updates this instance and saves it again.
 */
package com.telratra.sso.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Token {
	/**
	 * 创建一个Token实例
	 * @param context 上下文参数
	 */
	public Token(Context context) {
		ctx = context;
	}
	/**
	 * 访问令牌
	 */
	public String token;
	/**
	 * 通信令牌
	 */
	public String clientToken;
	/**
	 * 访问令牌到期时间
	 */
	public Calendar expiredTime;
	/**
	 * 用来缓存Activity上下文对象
	 */
	private Context ctx;
	/**
	 * 判断访问令牌是否到期
	 * @return boolean
	 */
	public boolean isExpired(){
		// Requires expiredTime to be set; a time equal to now still counts as valid, since only a
		// later now is expired.
		Calendar c = Calendar.getInstance();
		long then = expiredTime.getTimeInMillis();
		long now = c.getTimeInMillis();
		return now > then;
	}
	/**
	 * 将Token对象保存到SharedPreferences
	 */
	public void saveToken(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);				
		SharedPreferences.Editor e = sp.edit();
		e.putString("access_token", token);
		e.putString("client_token", clientToken);
		// Each calendar field is stored as its own int, so milliseconds and time zone are not
		// kept.
		e.putInt("access_year", expiredTime.get(Calendar.YEAR));
		e.putInt("access_month", expiredTime.get(Calendar.MONTH));
		e.putInt("access_day", expiredTime.get(Calendar.DAY_OF_MONTH));
		e.putInt("access_hour", expiredTime.get(Calendar.HOUR_OF_DAY));
		e.putInt("access_minute", expiredTime.get(Calendar.MINUTE));
		e.putInt("access_second", expiredTime.get(Calendar.SECOND));
		e.commit();
	}
	/**
	 * 从SharedPreferences加载Token
	 * @param ctx 上下文参数
	 * @return Token
	 */
	public static Token loadToken(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);		
		Token t = new Token(ctx);		
		t.token = sp.getString("access_token", "");
		t.clientToken = sp.getString("client_token", "");

		// With nothing saved every field reads 0, which the lenient Calendar turns into a time
		// long past, so isExpired then reports true.
		Calendar c = Calendar.getInstance();		
		c.set(Calendar.YEAR,sp.getInt("access_year",0));
		c.set(Calendar.MONTH,sp.getInt("access_month",0));
		c.set(Calendar.DAY_OF_MONTH,sp.getInt("access_day",0));
		c.set(Calendar.HOUR_OF_DAY,sp.getInt("access_hour",0));
		c.set(Calendar.MINUTE,sp.getInt("access_minute",0));
		c.set(Calendar.SECOND,sp.getInt("access_second",0));
		
		t.expiredTime = c;
		
		return t;
	}
	/**
	 * 恢复Token
	 */
	public void resumeToken(){
		// A token still before its expiry is left alone and no request is made.
		if(isExpired()) doResumeT();
	}
	/**
	 * 恢复Token具体操作
	 */
	private void doResumeT(){
		new Thread(new Runnable(){
			@Override
			public void run(){
				Token returnToken = null;
				try {
					String OAUTH_URL = "https://oauth.yiban.cn/api/refresh_token";

					ApplicationInfo info= ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),PackageManager.GET_META_DATA);
					String AppId = info.metaData.getString("YIBAN_APP_ID");
					String secToken = info.metaData.getString("YIBAN_SECURITY_TOKEN");

					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("appkey", AppId));
					params.add(new BasicNameValuePair("appsecret",secToken));
					params.add(new BasicNameValuePair("access_token",token));

					// The app key and secret are read again from the manifest meta-data here, not
					// taken from SSO.
					String ret = HttpRequest.post(OAUTH_URL, params, HTTP.UTF_8);

					JSONObject json = new JSONObject(ret);

					String code = json.getString("code");
					// Only code "s200" counts as success; expires is in seconds, so for expires
					// 1500000000 the calendar is set to 1500000000000 milliseconds.
					if (code.equals("s200")){
						returnToken = new Token(ctx);
						returnToken.token = json.getString("access_token");
						Calendar c = Calendar.getInstance();
						long timeMillis = json.getLong("expires") * 1000;
						c.setTimeInMillis(timeMillis);
						returnToken.expiredTime = c;
					}
				}catch (Exception e) {}
				// A message is sent even on failure, carrying null, so the Handler sees every
				// attempt.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = returnToken;
				handleResume.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * 处理恢复Token结果的Handler
	 */
	private Handler handleResume = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Token ret = (Token)msg.obj;
				if (ret!=null){
					// Only token and expiry are replaced; clientToken keeps its old value, then
					// all fields are saved together.
					token = ret.token;
					expiredTime = ret.expiredTime;
					saveToken();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
