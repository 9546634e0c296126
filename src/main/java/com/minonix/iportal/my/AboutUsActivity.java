/*
 * Shows the About Us web page from Urls.APP_ABOUT_US_URL under an action bar whose title doubles
 * as a hidden switch for debug logging. Tapping the title while debug logging is off counts taps
 * and turns it on at the seventh, then rebuilds the bar so a right-hand button appears that turns
 * it off again. An update flow against the secret update URL stores downloadUrl from a reply and
 * offers a confirm dialog whose positive button downloads the APK and opens the installer. Back
 * moves through the web view history before closing.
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
import android.widget.ImageView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统设置中的关于我们
 */
public class AboutUsActivity extends SudyActivity  {
	private SeuWebView webView;
	private ImageView secretView;
	/**
	 * Title taps counted towards enabling debug logging; reset to 0 when it is enabled or
	 * disabled.
	 */
	private int clickCount = 0;
	private int secretCount = 0;
	
	private ProgressDialog progressDialog = null;
	private String downloadUrl = "";

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about_us_new);
		initActionBar();
		
		webView = (SeuWebView) findViewById(R.id.app_about_us_webview);
		webView.loadUrl(Urls.APP_ABOUT_US_URL);

	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		//actionbar视图
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		//actionbar标题
		builder.centerViewOptions(R.drawable.app_bg, centerListener);
		builder.centerTextViewOptions("关于我们 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		// The right-hand button exists only while debug logging is on; both toggles call
		// initActionBar again so the bar matches the new state.
		if (SeuLogUtil.isLogDebug(getApplicationContext())) {
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightTextViewOptions("关闭调试", 0);
		}
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		
		CommonActionBar.getInstance().setActionBar(AboutUsActivity.this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener centerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			  // 隐藏功能 
				if (SeuLogUtil.isLogDebug(getApplicationContext()) == false){
						// The check comes before the increment: taps one to six raise the count
						// from 0 to 6, and the seventh tap finds 6, enables debug mode and resets
						// the count.
						if (clickCount >= 6){
							clickCount = 0;
							SeuLogUtil.setLogDebug(getApplicationContext(), true);
							toast(getResources().getString(R.string.tip_debug_model_opened));
							initActionBar();
						} else{
						    clickCount++;
						}
				}
		}
	};
	
	private OnClickListener rightListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resetting the count means the next enabling again needs seven title taps.
			SeuLogUtil.setLogDebug(getApplicationContext(), false);
			clickCount = 0;
			toast(getResources().getString(R.string.tip_debug_model_closed));
			initActionBar();
		}
	};
	
	private void checkForSecretUpdate() {
		RequestParams params = new RequestParams();
		params.put("version", "1.1.1");
		SeuHttpClient.getClient().post(Urls.Secret_CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						String result = response.getString("result");
						if (result.equals("1")) {
							// The "data" field is first read as text to test for content: "{}" has
							// length 2 and is treated as up to date; longer content is then read
							// as an object holding downloadUrl and newVersion.
							String dataStr = response.getString("data");
							if (dataStr != null && dataStr.length() > 4) {
								JSONObject data = response.getJSONObject("data");
								if (data != null) {
									downloadUrl = data.getString("downloadUrl");
									String newVersion = data.getString("newVersion");
									AlertDialog dialog = new AlertDialog.Builder(AboutUsActivity.this).create();
									dialog.setTitle("提示");
									dialog.setMessage("发现新版本，版本号："+ newVersion+"，是否更新？");
									dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
									dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
									dialog.show();
								}
							} else {
								toast("当前已是最新版本");
							}
						} 
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				// The base handler runs after every branch, including the exception path and a
				// null response.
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
						// Fixed file name under DIALOG_APK_PATH; the parent directory is created
						// so the download has a place to write.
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
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onProgress(int bytesWritten, int totalSize) {
				// Kilobyte display by integer division, so sizes under 1024 bytes show as 0.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize/1024);
				progressDialog.setProgress(bytesWritten/1024);
				super.onProgress(bytesWritten, totalSize);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				if (file.exists()) {
					openApk(file);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                progressDialog.dismiss();
			}
		});
		// The returned dialog is kept in progressDialog, which the callbacks above dismiss on
		// success or failure.
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, handle);
	}
	
	/**
	 * Unlike the settings screen, no stored update flag is changed before the installer opens.
	 */
	private void openApk(File file){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	
	@Override
	public void onBackPressed() {
		// Steps back through pages opened inside the web view and closes the screen only when no
		// history is left.
		if (webView.canGoBack()) {
			webView.goBack();
		}else{
			finish();
		}
	}
}
