/*
 * Single sign-on helper that keeps one Activity or Fragment in static state and drives the login
 * flow through it. init must run first: it stores the host and reads the app id, token and
 * callback from manifest meta-data into a static AppInfo. login sends those values in an implicit
 * intent. parserUserData turns the reply intent into a YiBanUser and a Token and saves both to the
 * default SharedPreferences.
 */
package com.telratra.sso.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

public class SSO {
	private static Object ctx = null;//activity或者fragment
	private static AppInfo appInfo = null;	
	/**
	 * 单点登录初始化，适用于Activity，Fragment
	 * @param context activity或者fragment
	 * @throws Exception 当传入context不是activity或者fragment,则会抛出异常，切记！！
	 */
	public static void init(Object context) throws Exception {
		// Activity and Fragment both implement ComponentCallbacks2 and
		// OnCreateContextMenuListener, so requiring both interfaces lets either host type through.
		if (!(context instanceof ComponentCallbacks2) || !(context instanceof View.OnCreateContextMenuListener)) throw new Exception("context must be Activity or Fragment");
		ctx = context;
		try {
			Context c = null;
			if (ctx instanceof Activity) c = (Context) ctx;
			else if (ctx instanceof Fragment) c = ((Fragment)ctx).getActivity();
			// Any failure from here on is swallowed; if getApplicationInfo throws, appInfo keeps
			// its previous value, which is null on first use, and login then returns false.
			ApplicationInfo info= c.getPackageManager().getApplicationInfo(c.getPackageName(),PackageManager.GET_META_DATA);
			appInfo = new AppInfo();
			appInfo.AppId = info.metaData.getString("YIBAN_APP_ID");
			appInfo.secToken = info.metaData.getString("YIBAN_SECURITY_TOKEN");
			appInfo.callbackAction = info.metaData.getString("YIBAN_CALLBACK");
		} catch (Exception e) {}
	}
	/**
	 * 单点登录
	 * @return boolean
	 */
	public static boolean login() {
		boolean ret = false;
		if (appInfo!=null) {
			Intent inLogin =  new Intent("yiban.user.login");
			inLogin.putExtra("appId", appInfo.AppId);
			inLogin.putExtra("securityToken", appInfo.secToken);
			inLogin.putExtra("callbackAction", appInfo.callbackAction);

			try {
				// A marker file holding "1" is written to a cache folder on external storage
				// before the login screen starts; if writing it throws, the launch is skipped too.
				String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yiban/cache/";				
				File fCache= new File(cachePath);	
				if (!fCache.exists()) fCache.mkdirs();
				
				FileWriter myFileWriter= new FileWriter(new File(cachePath+"sso"), false);
			    myFileWriter.write("1");
			    myFileWriter.close();

			    if (ctx instanceof Activity) ((Activity)ctx).startActivity(inLogin);
				else if (ctx instanceof Fragment) ((Fragment)ctx).startActivity(inLogin);
				// Reached only when both the file write and startActivity finish without throwing.
				ret = true;
			} catch (Exception e) {}
		}
		return ret;
	}
	/**
	 * 将官方接口回调过来的Intent数据解析为YiBanUser对象
	 * @param in 包含用户信息的intent对象
	 * @return YiBanUser
	 */
	public static YiBanUser parserUserData(Intent in) {
		YiBanUser user = null;
		// Only a reply whose return flag is 1 is parsed; any other reply yields null and nothing
		// is saved.
		int yibanAndroidReturn = in.getIntExtra("yiban-android-return", 0);
		if(yibanAndroidReturn == 1){
			Context c = null;
			if (ctx instanceof Activity) c = (Context) ctx;
			else if (ctx instanceof Fragment) c = ((Fragment)ctx).getActivity();
			
			user = new YiBanUser(c);
			user.id = in.getIntExtra("userId", 0);
			user.user_name = in.getStringExtra("userName");
			user.nick_name = in.getStringExtra("nickName");
			user.email = in.getStringExtra("email");
			user.small_avatar = in.getStringExtra("smallAvatar");
			user.large_avatar = in.getStringExtra("largeAvatar");
			user.phone = in.getStringExtra("phone");
			user.gender = in.getIntExtra("gender", 0);
			user.college_verify = in.getIntExtra("isCollegeVerify", 0);
			// Missing extras fall back to 0, except schoolId, which falls back to -1; gender 0
			// here differs from the YiBanUser default of 2.
			user.school_id = in.getIntExtra("schoolId", -1);
			user.school_name = in.getStringExtra("schoolName");
			user.saveUser();
			
			Token token = new Token(c);
			token.token = in.getStringExtra("accessToken");
			token.clientToken = in.getStringExtra("client_token");
			// The calendar starts at the current instant and only six fields are overwritten, so
			// its milliseconds stay those of now; MONTH is taken as sent, with Calendar counting
			// January as 0.
			Calendar cExp = Calendar.getInstance();
			cExp.set(Calendar.YEAR, in.getIntExtra("accessYear", 0));
			cExp.set(Calendar.MONTH, in.getIntExtra("accessMonth", 0));
			cExp.set(Calendar.DAY_OF_MONTH, in.getIntExtra("accessDay", 0));
			cExp.set(Calendar.HOUR_OF_DAY, in.getIntExtra("accessHour", 0));
			cExp.set(Calendar.MINUTE, in.getIntExtra("accessMinute", 0));
			cExp.set(Calendar.SECOND, in.getIntExtra("accessSecond", 0));
			token.expiredTime = cExp;
			token.saveToken();
		}
		return user;
	}
}
