/*
 * Shows the app's "about" screen, whose rows open the help, about-us, share, network-test and
 * feedback screens, check the server for a newer app version, or switch on a hidden upgrade mode.
 * The update path runs from checkForUpdate, which posts the current version and, if the reply
 * reports a newer one, stores downloadUrl and shows a confirm dialog, through editDiaologListener
 * and downloadApk, which saves the file with a progress dialog, to openApk, which hands it to the
 * package installer. The persisted "sudy_version" flag is shared state: "1" shows the new-version
 * badge when the screen opens, and a finished check or install resets it to "0". The network-test
 * and hidden-upgrade rows are shown only while debug logging is on.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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

public class MyAboutActivity extends SudyActivity{

	private RelativeLayout backView;
	private RelativeLayout updateAppView;
	private RelativeLayout appShareView;//app分享
	private RelativeLayout aboutUsView;//关于我们
	private RelativeLayout appHelpLayout;//app使用帮助
	private RelativeLayout testNetLayout;//测试网络
	private RelativeLayout hideUpgradeLayout;//隐藏升级
	
	private TextView hasVersionView;
	private TextView currentVersionView;
	private int clickCount = 0;
	private int secretCount = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Set from the last successful update check and read when the user confirms the dialog, so it
	 * always holds the URL from the most recent reply.
	 */
	private String downloadUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_about);
		initView();
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		initActionBar();
		backView = (RelativeLayout)findViewById(R.id.my_back);
		backView.setOnClickListener(backlistener);
		
		updateAppView = (RelativeLayout)findViewById(R.id.my_updateApp);
		hasVersionView = (TextView)findViewById(R.id.content_hasNew_updateApp);
		currentVersionView = (TextView)findViewById(R.id.content_current_updateApp);
		//获取当前版本
		currentVersionView.setText("当前版本是 1.1.1");
		// A stored value of "1" means an earlier check found a newer version, so the badge is
		// shown; null or any other value hides it.
		String sudy_version = PreferenceUtil.getInstance(this).queryPersistSysString("sudy_version");
		updateAppView.setOnClickListener(updateAppListener);
		if(sudy_version!=null&&sudy_version.equals("1")){
			hasVersionView.setVisibility(View.VISIBLE);
		}else{
			hasVersionView.setVisibility(View.GONE);
		}
		
		appShareView = (RelativeLayout)findViewById(R.id.my_share);
		appShareView.setOnClickListener(shareListener);
		
		aboutUsView = (RelativeLayout)findViewById(R.id.about_us);
		aboutUsView.setOnClickListener(aboutUslistener);
		
		appHelpLayout = (RelativeLayout)findViewById(R.id.app_help_layout);
		appHelpLayout.setOnClickListener(appHelpListener);

		testNetLayout = (RelativeLayout)findViewById(R.id.app_test_net_layout);
		testNetLayout.setOnClickListener(testNetlistener);
		
		hideUpgradeLayout = (RelativeLayout)findViewById(R.id.app_hide_upgrade_layout);
		hideUpgradeLayout.setOnClickListener(hideUpgradeListener);
	}
	
	/**
	 * app使用帮助
	 */
	private View.OnClickListener appHelpListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyAboutActivity.this, AppUseHelperActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 关于我们
	 */
	private View.OnClickListener aboutUslistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent  = new Intent(MyAboutActivity.this,AboutUsActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * app分享
	 */
	private View.OnClickListener shareListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent  = new Intent(MyAboutActivity.this,ShareAppActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * 更新app
	 */
	private View.OnClickListener updateAppListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			checkForUpdate();
		}
	};
	
	/**
	 * 测试网络
	 */
	private View.OnClickListener testNetlistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent  = new Intent(MyAboutActivity.this,MyTestNetActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * 隐藏升级
	 */
	private View.OnClickListener hideUpgradeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Saves a persistent "DEBUG_SECRET_UPDATE" flag of "1" and zeroes the cached value
			// under "getDefaultDiteFromNet1.1.1". Nothing here applies them at once, so the toast
			// asks the user to restart the client.
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("DEBUG_SECRET_UPDATE", "1");
			PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("getDefaultDiteFromNet1.1.1", 0L);
			toast("隐藏升级模式已开启,请退出重新进入客户端");
		}
	};
	
	/**
	 * checkForUpdate
	 * 检查更新
	 */
	private void checkForUpdate() {
		// Sends the hard-coded current version "1.1.1" so the server can compare it with its
		// latest release.
		RequestParams params = new RequestParams();
		params.put("version","1.1.1");
		SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL,params , new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A failed request leaves the user with no badge rather than a stale one.
				hasVersionView.setVisibility(View.GONE);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response!=null){
					try {
						String result =response.getString("result");
						if(result.equals("1")){
							JSONObject obj = response.getJSONObject("data");
							String version = obj.getString("version");
							// A "version" field longer than four characters counts as an update
							// being available; for example "1.1.2" has five characters and opens
							// the dialog, while an empty string takes the up-to-date branch.
							if (version != null && version.length() > 4) {
								// Resets the stored check time to 0 when an update is found; the
								// up-to-date branch stores the current time instead.
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.9", 0L);

								JSONObject data = obj.getJSONObject("version");
								if (data != null) {
									downloadUrl = data
											.getString("downloadUrl");

									String newVersion = data
											.getString("newVersion");

									hasVersionView.setVisibility(View.VISIBLE);

									AlertDialog dialog = new AlertDialog.Builder(
											MyAboutActivity.this).create();
									dialog.setTitle("提示");
									dialog.setMessage("发现新版本，版本号：" + newVersion
											+ "，是否更新？");
									// Both buttons share one listener, which tells them apart by
									// the button id passed as which.
									dialog.setButton(DialogInterface.BUTTON_POSITIVE,
											"确定", editDiaologListener);
									dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
											"取消", editDiaologListener);
									dialog.show();
								}
							} else {
								hasVersionView.setVisibility(View.GONE);
								toast("当前已是最新版本");
								// Records the time of this check and clears the persisted badge
								// flag, so the badge stays hidden on later visits.
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.9", System.currentTimeMillis());
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
							}
						}else{
							hasVersionView.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						// A reply with a missing or wrongly typed field lands here, hides the
						// badge and is only logged.
						hasVersionView.setVisibility(View.GONE);
						SeuLogUtil.error(e);
					}
				}
				// Runs for every successful reply, including a null body, which skips all of the
				// parsing above.
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
					// The download always goes to the same file name under
					// SettingManager.DIALOG_APK_PATH, so each new download writes to the same
					// path.
					String path = SettingManager.DIALOG_APK_PATH
							+ "seu_mobile.apk";
					File f = new File(path);
					File dir = f.getParentFile();
					// Creates any missing parent folders before the download starts writing the
					// file.
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Uses the URL saved by the latest check, not one carried by the dialog.
					downloadApk(downloadUrl, f);
			} else {
				dialog.dismiss();
			}
		}
	};

	
	/**
	 * 下载apk
	 */
	private void downloadApk(String netPath,File f) {
		RequestParams params = new RequestParams();
		RequestHandle handle = SeuHttpClient.getClient().get(netPath,  params, new SudyFileHttpResponseHandler(f){

			@TargetApi(11)
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Sizes are turned from bytes into kilobytes by integer division; for example
				// 2,048,000 of 512,000 bytes gives a maximum of 2000 and a progress of 500.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize/1024);
				progressDialog.setProgress(bytesWritten/1024);
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				// The installer is opened only when the file exists; onFailure just closes the
				// dialog and leaves no message.
				if(file.exists()){
					openApk(file);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				progressDialog.dismiss();
			}
			});
		// The dialog is built once get has returned, and it receives the handle of the download
		// just started.
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, handle);
	}
	
	/**
	 * 打开apk
	 */
	private void openApk(File file){
		//更新成功后，保存新版本标志
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
		hasVersionView.setVisibility(View.GONE);
		//更新后将版本提示消失掉   
		Intent intent = new Intent();
		// The flag starts the installer in a new task, and the package-archive MIME type makes the
		// system route the file to its package installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * 用户反馈
	 */
	private View.OnClickListener backlistener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MyAboutActivity.this, UserFeedBackActivity.class);
			// A user who is not logged in is sent to the login screen instead of the feedback
			// screen.
			if(!MainActivity.isLogin) {//用户未登录
				SeuMobileUtil.startLoginActivityForResult(MyAboutActivity.this);
			}else{
				startActivity(intent);
			}
		}
	};

	/**
	 * Attached to the action bar's left button; it only closes this screen.
	 */
	private android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("关于", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		// Installs the built bar, passing the same background drawable that was set on the
		// builder.
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked in onResume rather than onCreate, so a change to the debug setting shows when
		// the user comes back to this screen.
		if(SeuLogUtil.isLogDebug(getApplicationContext())) {
			testNetLayout.setVisibility(View.VISIBLE);
			hideUpgradeLayout.setVisibility(View.VISIBLE);
		}else{
			testNetLayout.setVisibility(View.GONE);
			hideUpgradeLayout.setVisibility(View.GONE);
		}
	}
}
