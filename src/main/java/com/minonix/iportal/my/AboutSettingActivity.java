/*
 * Shows the About screen of the "my" section, with the current version text, a marker for a
 * pending update, and rows that open feedback, sharing and an update check. Tapping the update row
 * posts the literal version "1.1.1" to the update endpoint. A positive reply stores downloadUrl
 * and shows a confirm dialog; its positive button downloads the APK under a progress dialog and
 * hands the file to the installer. The persisted "sudy_version" flag links these steps: onCreate
 * shows the marker when it is "1", and both an up-to-date reply and a finished download set it to
 * "0".
 */
package com.minonix.iportal.my;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 */
public class AboutSettingActivity extends SudyActivity {
	
	/**
	 * Clickable rows bound in onCreate; appIntroView gets a listener but is hidden at once, so its
	 * handler is not reachable from this layout.
	 */
	private RelativeLayout backView, updateAppView, appShareView, appIntroView;
	
	private TextView currentVersionView,hasVersionView;
	
	/**
	 * Set by the latest update reply that carried a version object, and read by the dialog's
	 * positive button; stays null until such a reply arrives.
	 */
	private String downloadUrl;
	/**
	 * Assigned in downloadApk right after the request starts, then driven by that request's
	 * progress, success and failure callbacks.
	 */
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_setting);
		initActionBar();
		
		backView = (RelativeLayout) findViewById(R.id.my_back);
		// The my_back row uses backlistener, which opens feedback, not backListener, which closes
		// the screen; a user who is not logged in is sent to login instead.
		backView.setOnClickListener(backlistener);
		
		updateAppView = (RelativeLayout) findViewById(R.id.my_updateApp);
		updateAppView.setOnClickListener(updateAppListener);
		
		appIntroView = (RelativeLayout) findViewById(R.id.my_app_intro);
		appIntroView.setOnClickListener(appIntrolistener);
		appIntroView.setVisibility(View.GONE);
		
		hasVersionView = (TextView) findViewById(R.id.content_hasNew_updateApp);
		
		// Only the exact value "1" shows the new-version marker; a missing value (null) or any
		// other string hides it.
		String sudy_version =PreferenceUtil.getInstance(AboutSettingActivity.this).queryPersistSysString("sudy_version");
		if(sudy_version != null && sudy_version.equals("1")){
			hasVersionView.setVisibility(View.VISIBLE);
		}else{
			hasVersionView.setVisibility(View.GONE);
		}

		currentVersionView = (TextView) findViewById(R.id.content_current_updateApp);
		// The version shown here is a literal and is the same string checkForUpdate sends, so the
		// two must change together.
		currentVersionView.setText("当前版本是 1.1.1");
	
		appShareView = (RelativeLayout) findViewById(R.id.my_share);
		appShareView.setOnClickListener(shareListener);
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {

		// Back arrow finishes the screen; the built bar is installed through CommonActionBar with
		// the same background drawable.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		//actionbar视图
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, 
				backListener);
		//actionbar标题
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("关于", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		
		CommonActionBar.getInstance().setActionBar(AboutSettingActivity.this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
		
	}
	
	
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private OnClickListener shareListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutSettingActivity.this,ShareAppActivity.class);
			AboutSettingActivity.this.startActivity(intent);
		}
	};

	private OnClickListener backlistener = new OnClickListener(){
		
		@Override
		public void onClick(View view) {
		
			Intent intent = new Intent(AboutSettingActivity.this,UserFeedBackActivity.class);
			//如果没有登录先去登录页面！
			if (MainActivity.isLogin == false) {
				// The login check reads the shared static MainActivity.isLogin, which
				// onSaveInstanceState and onRestoreInstanceState below carry across recreation.
				SeuMobileUtil.startLoginActivityForResult(AboutSettingActivity.this);
			}else{
				AboutSettingActivity.this.startActivity(intent);
			}
			
		}
	};
	
	private OnClickListener appIntrolistener = new OnClickListener(){
		
		@Override
		public void onClick(View view) {
			
			Intent intent = new Intent(AboutSettingActivity.this,AppIntroActivity.class);
			if (MainActivity.isLogin == false) {
				SeuMobileUtil.startLoginActivityForResult(AboutSettingActivity.this);
			}else{
				AboutSettingActivity.this.startActivity(intent);
			}

		}
	};
	
	private OnClickListener updateAppListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			checkForUpdate();
		}
	};

	private void checkForUpdate() {
		RequestParams params = new RequestParams();
		params.put("version", "1.1.1");
		SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request only hides the marker; the stored "sudy_version" flag is left
				// as it was.
				hasVersionView.setVisibility(View.GONE);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						// getString throws JSONException when a key is missing, which the catch
						// below turns into a hidden marker and a log entry.
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String version = obj.getString("version");
							// The "version" field is read as a string to test for content: a value
							// whose text is "{}" has length 2 and falls to the up-to-date branch,
							// while a populated object is longer than 4 and counts as an update.
							if (version != null && version.length() > 4) {
								//重置上次更新检查时间
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.9", 0L);
								// The same "version" key is then read as an object, which must
								// hold both downloadUrl and newVersion or a JSONException ends the
								// handling.
								JSONObject data = obj.getJSONObject("version");
								if (data != null) {
									downloadUrl = data.getString("downloadUrl");
									String newVersion = data.getString("newVersion");
									// The marker is shown here, but "sudy_version" is not written,
									// so after recreation the marker depends on the value stored
									// earlier.
									hasVersionView.setVisibility(View.VISIBLE);
									AlertDialog dialog = new AlertDialog.Builder(AboutSettingActivity.this).create();
									dialog.setTitle("提示");
									dialog.setMessage("发现新版本，版本号："+ newVersion+"，是否更新？");
									// Both buttons share one listener, which branches on the
									// button id it receives.
									dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
									dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
									dialog.show();
								}
							} else {
								hasVersionView.setVisibility(View.GONE);
								// Writing "0" keeps the marker hidden on the next onCreate; the
								// check-time cache is reset just as in the update branch.
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.9", 0L);
								toast("当前已是最新版本");
							}
						} else {
							// Any result other than "1" is treated as no update, without a toast.
							hasVersionView.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					hasVersionView.setVisibility(View.GONE);
					SeuLogUtil.error(e);
				}
				// The base handler runs after every branch, including the exception path; a null
				// response skips straight to this call.
				super.onSuccess(statusCode, headers, response);
			}

			

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	//取消或确认是否更新
	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The APK always goes to the same file name under DIALOG_APK_PATH; the parent
				// directory is created first so the file handler has somewhere to write.
				String path = SettingManager.DIALOG_APK_PATH + "seu_mobile.apk";
				File f = new File(path);
		        File dir = f.getParentFile(); 
		        if (!dir.exists()) { 
		            dir.mkdirs(); 
		        } 
				downloadApk(downloadUrl, f);
			} else{
				dialog.dismiss();
			}
		}
	};
	
	private void downloadApk(String netPath, File f){
		RequestParams params = new RequestParams();
		RequestHandle handle = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f){
			//android 3.0支持
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onProgress(int bytesWritten, int totalSize) {
				// Sizes are shown in whole kilobytes by integer division: 2,500,000 bytes total
				// and 1,000,000 written give a max of 2441 and progress of 976.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize/1024);
				progressDialog.setProgress(bytesWritten/1024);
				super.onProgress(bytesWritten, totalSize);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				// The installer is opened only when the downloaded file is present.
				if (file.exists()) {
					openApk(file);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                progressDialog.dismiss();
			}
		});
		
		// Hands the request handle and the previous dialog to CommonProgressDialog and keeps the
		// returned dialog, which the callbacks above then use.
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, handle);
	}
	
	private void openApk(File file){
		// Clears the update flag and hides the marker before launching the installer.
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
		hasVersionView.setVisibility(View.GONE);
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK with ACTION_VIEW and the APK MIME type routes the file to the
		// system package installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The login state is a static field, so it is saved with this screen's state to survive
		// process recreation.
		outState.putBoolean("isLogin", MainActivity.isLogin);
		
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Writes the saved flag back into the shared static, so every reader of
		// MainActivity.isLogin sees the restored value.
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}
	
}
