/*
 * Shows the campus network account screen, where a user either logs into Wi-Fi once by hand or
 * switches to automatic login. onCreate binds the WifiProcess service and fills the views from
 * stored preferences and the current user. The login view then branches on the in-memory autoLogin
 * flag. Auto mode saves the choice, asks the bound service to start monitoring and hands off to
 * WifiLoginErrorActivity. Manual mode signs the request, posts it, and on reply code 1 or 6
 * records the login time and opens WifiLoginSuccessActivity; finish unbinds the connection bound
 * in onCreate.
 */
package com.minonix.iportal.wifi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.net.IWifi;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiLoginSelfActivity extends SudyActivity {

	private long userId;// userid
	boolean autoLogin = false;// true自动登录，false手动登录

	private ImageView selflogSetView;// 自动登录设置
	private TextView selflogAccountView;// 校园网账号
	private TextView selflogUsernameView;// 用户名
	private TextView selflogWayView;// 登录方式
	private TextView selflogStateView;// 在线状态
	private TextView loginView;// 登录
	private User user;// 当前用户

	/**
	 * Set in onServiceConnected, which casts the binder straight to IWifi.Stub, so this works only
	 * when the service runs in the same process; it is null until connection and again after
	 * disconnection.
	 */
	IWifi.Stub wifiService;
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			wifiService = null;
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			wifiService = (IWifi.Stub) arg1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_login_self);
		Intent service = new Intent(this, WifiProcess.class);
		// Binding is asynchronous: wifiService stays null until onServiceConnected runs, so an
		// auto-login click made before then does nothing.
		bindService(service, conn, BIND_AUTO_CREATE); // 绑定服务
		// 初始化actionbar
		initActionBar();
		// 初始化各控件
		initViews();
	}

	/**
	 * 初始化下面的各控件
	 */
	private void initViews() {
		selflogSetView = (ImageView) findViewById(R.id.selflog_set_view);
		// 自动登录设置按钮选择事件
		selflogSetView.setOnClickListener(setListener);
		selflogAccountView = (TextView) findViewById(R.id.selflog_account_view);
		selflogUsernameView = (TextView) findViewById(R.id.selflog_username_view);
		selflogWayView = (TextView) findViewById(R.id.selflog_way_view);
		selflogStateView = (TextView) findViewById(R.id.selflog_state_view);
		loginView = (TextView) findViewById(R.id.login_again_view);
		loginView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (autoLogin) {
					// A click before the service connects is ignored without any message, leaving
					// the user on this screen.
					if (wifiService == null) {
						return;
					}
					// The toggle only flips the in-memory flag, so the auto-login choice is
					// written to preferences here, and only in this branch.
					PreferenceUtil.getInstance(getApplicationContext())
							.savePersistUser("wifi_self_login",
									autoLogin);
					try {
						wifiService.startMonitor();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(WifiLoginSelfActivity.this,
							WifiLoginErrorActivity.class);
					intent.putExtra("log_way_boolean", autoLogin);
					startActivity(intent);
					finish();
				} else {
					// isWifiLogin blocks repeat taps while a request is in flight; it is cleared
					// in onFinish or when the signature check fails.
					if (!isWifiLogin) {
						isWifiLogin = true;
						doWifiLogin();
					}
				}
			}

		});
		/**
		 * 获取userid，当前用户信息
		 */
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		// When the first-time marker reads false, auto login is switched on by default and the
		// marker is set; later launches read whatever value was last saved.
		boolean notFirstTag = PreferenceUtil.getInstance(
				getApplicationContext()).queryPersistUserBoolean(
				"wifi_self_login_firsttime");
		if (!notFirstTag) {
			PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
					"wifi_self_login", true);
			PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
					"wifi_self_login_firsttime", true);
		}
		autoLogin = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserBoolean("wifi_self_login");
		// 根据自动还是手动登录来改变设置按钮选择状态
		if (autoLogin) {
			selflogSetView.setImageResource(R.drawable.wifi_selflog_select);
		} else {
			selflogSetView.setImageResource(R.drawable.wifi_selflog_unselect);
		}
		user = SeuMobileUtil.getCurrentUser();
		if (user != null) {
			if (user.getLoginName() != null) {
				selflogAccountView.setText(user.getLoginName());
			}
			if (user.getUserName() != null) {
				selflogUsernameView.setText(user.getUserName());
			}
		}
		// These labels are fixed text for manual login and offline, whatever autoLogin holds.
		selflogWayView.setText("手动登录");// 显示登录的方式
		selflogStateView.setText("未上网");// 显示未上网
		String tip = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("WIFI_LOGIN_TIP_COUNT");
		// The hint dialog appears while the stored tip count is empty; writing 1 first keeps it
		// from showing on later visits.
		if (tip.length() == 0) {
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
					"WIFI_LOGIN_TIP_COUNT", "1");
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("提示");
			dialog.setMessage("您可在登录下方设置自动登录上网");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	/**
	 * Guard flag for doWifiLogin; true from the click until the HTTP request finishes or the
	 * signature check fails.
	 */
	private boolean isWifiLogin = false;

	/**
	 * Works asynchronously in two stages, the signature callback and then the HTTP callback, so
	 * neither the result nor the guard reset happens before this method returns.
	 */
	private void doWifiLogin() {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {

			@Override
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams params = new RequestParams();
					// The signed query string from result.value is appended to the login URL, for
					// example Wifi_Login?<value>; the POST body params stay empty.
					String url = String.format("%s?%s", Urls.Wifi_Login,
							result.value.toString());
					SeuHttpClient.getClient().post(url, params,
							new SudyJsonHttpResponseHandler() {

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									if (response != null) {
										try {
											String replyCode = response
													.getString("reply_code");
											String replyMsg = null;
											// Codes 1 and 6 both count as logged in; any other
											// code shows the server's reply_msg in a toast.
											// getString throws JSONException when a key is
											// missing, and that exception is only logged.
											if (replyCode.equals("1")
													|| "6".equals(replyCode)) {
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_login_time",
																new Date()
																		.getTime());
												// On success the login time is recorded,
												// wifi_login_state is stored as false, and
												// log_way_boolean false marks the login as manual.
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_login_state",
																false);
												Intent intent = new Intent(
														WifiLoginSelfActivity.this,
														WifiLoginSuccessActivity.class);
												intent.putExtra(
														"log_way_boolean",
														false);
												startActivity(intent);
												finish();
												// Returning here skips super.onSuccess, which the
												// error path still calls.
												return;
											} else {
												replyMsg = response
														.getString("reply_msg");
											}
											toast("登录错误：" + replyMsg);
										} catch (JSONException e) {
											SeuLogUtil.error(e);
										}
									}
									super.onSuccess(statusCode, headers,
											response);
								}

								@Override
								public void onFinish() {
									super.onFinish();
									// Resets the guard after either outcome so the login view can
									// be tapped again.
									isWifiLogin = false;
								}
							});
				} else {
					// No request is sent after a signature error, so the guard is cleared here
					// instead of in onFinish.
					isWifiLogin = false;
					SeuLogUtil.error("check-signature", "check signature error"
							+ result.msg);
				}
			}
		});
	}

	/**
	 * 自动登录设置按钮选择事件
	 */
	private View.OnClickListener setListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Changes only the in-memory flag and the icon; nothing is saved until login is tapped
			// in auto mode.
			autoLogin = !autoLogin;
			if (autoLogin) {
				selflogSetView.setImageResource(R.drawable.wifi_selflog_select);
			} else {
				selflogSetView
						.setImageResource(R.drawable.wifi_selflog_unselect);
			}
		}
	};

	/**
	 * 初始化actionbar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder bar = new SeuActionBarView.ActionBarBuilder(this);
		bar.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		bar.centerViewOptions(0, null);
		bar.centerTextViewOptions("账户状态", 0);
		bar.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(bar);
		CommonActionBar.getInstance().setActionBar(
				this,
				actionBar,
				getResources().getDrawable(
						R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	public void exitActivity() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Pairs with the bindService in onCreate; the back button, auto login and successful
		// manual login all leave through finish.
		unbindService(conn);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
