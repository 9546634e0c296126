/*
 * Shows the campus network account status after a Wi-Fi login and lets the user log out or switch
 * auto-login on and off. onCreate binds WifiProcess, and the ServiceConnection fills wifiService
 * later, asynchronously. It then shows the locally stored user and asks the server for the live
 * account state, first getting a signed query from SignuatureUtil and then posting it. The logout
 * path and the auto-login toggle both call into wifiService, so they need the binding to have
 * completed. The overridden finish() undoes the bind made in onCreate.
 */
package com.minonix.iportal.wifi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.net.IWifi;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.StringUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 登录成功页面
 ******************************************************************************/
public class WifiLoginSuccessActivity extends SudyActivity {

	private LinearLayout detailOnlineLayout;// 详情记录
	private LinearLayout rechargeSheetLayout;// 充值记录
	private TextView logsucessAccountView;// 校园网账号
	private TextView logsucessUsernameView;// 用户
	private TextView logsucessBalanceView;// 余额
	private TextView logsucessTimeView;// 可上网时长
	private ToggleButton logsucessWayView;// 自动登录与手动登录
	private TextView logsucessStateView;// 在线状态
	private TextView exitView;// 退出按钮
	private TextView logsucessWhenView;// 上线时间
	private TextView logsucessAddressView;// 区域
	private User user;// 当前用户信息

	/**
	 * Null until onServiceConnected runs, and set back to null when the service disconnects.
	 */
	IWifi.Stub wifiService;
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			wifiService = null;
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// Casting to IWifi.Stub relies on the binder being the service's own object, which
			// holds when the service runs in this process.
			wifiService = (IWifi.Stub) arg1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_login_success);
		Intent service = new Intent(this, WifiProcess.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection arrives later, so
		// wifiService is still null while the rest of onCreate runs.
		bindService(service, conn, BIND_AUTO_CREATE); // 绑定服务
		// 初始化actionbar
		initActionBar();
		// 初始化各控件
		initViews();
		// Must come after initViews, because it writes into the views looked up there.
		initDatas();

	}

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

	/**
	 * 初始化下面的各控件
	 */
	private void initViews() {
		exitView = (TextView) findViewById(R.id.exit_wifi_view);// 退出校园网链接
		detailOnlineLayout = (LinearLayout) findViewById(R.id.detail_online_layout);// 详情记录
		rechargeSheetLayout = (LinearLayout) findViewById(R.id.recharge_sheet_layout);// 充值记录
		detailOnlineLayout.setOnClickListener(detailOnlineListener);
		rechargeSheetLayout.setOnClickListener(rechargeSheetListener);
		logsucessAccountView = (TextView) findViewById(R.id.logsucess_account_view);// 账号
		logsucessUsernameView = (TextView) findViewById(R.id.logsucess_username_view);// 用户
		logsucessBalanceView = (TextView) findViewById(R.id.logsucess_balance_view);// 余额
		logsucessTimeView = (TextView) findViewById(R.id.logsucess_time_view);// 可上网时间
		logsucessWayView = (ToggleButton) findViewById(R.id.logsucess_way_view);// 自动登录与手动登录
		logsucessStateView = (TextView) findViewById(R.id.logsucess_state_view);// 在线状态
		logsucessWhenView = (TextView) findViewById(R.id.logsucess_when_view);// 上线时间
		logsucessAddressView = (TextView) findViewById(R.id.logsucess_address_view);// 区域
		exitView.setOnClickListener(exitListener);// 退出按钮
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		user = SeuMobileUtil.getCurrentUser();
		if (user != null) {
			if (user.getLoginName() != null) {
				logsucessAccountView.setText(user.getLoginName());
			}
			if (user.getUserName() != null) {
				logsucessUsernameView.setText(user.getUserName());
			}
		}
		// A missing extra defaults to false, so the toggle starts in the manual-login position.
		if (getIntent().getBooleanExtra("log_way_boolean", false)) {
			// 自动登录
			logsucessWayView.setChecked(true);
		} else {
			logsucessWayView.setChecked(false);
		}
		logsucessStateView.setText("已上网");
		checkUserInfo();
		// The listener is attached only after setChecked above, so the initial state does not
		// start or stop monitoring or rewrite the preference.
		logsucessWayView.setOnCheckedChangeListener(changeListener);
	}

	/**
	 * Fetches the online session from the server and fills the start time, area, balance and
	 * remaining-time views; if the signature step reports a non-zero code, it only logs the error
	 * and the views keep their layout text.
	 */
	private void checkUserInfo() {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {

			@Override
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams params = new RequestParams();
					// The signed parameters are appended as a query string, giving
					// "<Wifi_State>?<signed query>"; the POST body itself is empty.
					String url = String.format("%s?%s", Urls.Wifi_State,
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
											String replyMsg = response
													.getString("reply_msg");
											// "0" marks a successful reply; the server's message
											// is toasted in both branches.
											if (replyCode.equals("0")) {
												JSONObject obj = response
														.getJSONObject("userinfo");
												// acctstarttime is taken as seconds and multiplied
												// by 1000 for milliseconds, e.g. "120" becomes
												// 120000.
												logsucessWhenView
														.setText(DateUtil
																.convertLongToDateString(Long
																		.parseLong(obj
																				.getString("acctstarttime")) * 1000));
												logsucessAddressView
														.setText(obj.getString("area_name"));
												// Balance arrives in hundredths and is divided by
												// 100, e.g. "1250" shows as "12.5元"; 0f is passed to
												// toFloat as the fallback value.
												logsucessBalanceView
														.setText(StringUtil
																.toFloat(
																		obj.getString("balance"),
																		0f)
																/ 100 + "元");
												// Remaining time is shown only when both units are
												// "S" (seconds, case-insensitive); otherwise the
												// time view is left unchanged.
												if (obj.getString("ipv4_units")
														.equalsIgnoreCase("S")
														&& obj.getString(
																"ipv6_units")
																.equalsIgnoreCase(
																		"S")) {
													// The IPv4 and IPv6 seconds are summed and converted
													// to hours with one decimal, e.g. 5400 + 1800 = 7200
													// gives "2.0h".
													logsucessTimeView
															.setText(String
																	.format("%.1f",
																			(Long.parseLong(obj
																					.getString("total_ipv4_volume")) + Long.parseLong(obj
																					.getString("total_ipv6_volume")))
																					/ 3600f)
																	+ "h");
												}
												toast(replyMsg);
											} else {
												toast(replyMsg);
											}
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
								}
							});
				} else {
					SeuLogUtil.error("check-signature", "check signature error"
							+ result.msg);
				}
			}
		});
	}

	/**
	 * 退出校园网链接点击监听事件
	 */
	private View.OnClickListener exitListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Guards against repeated taps sending several logout requests; the flag is cleared on
			// HTTP failure, on any HTTP success and on a signature error.
			if (!isExiting) {
				isExiting = true;
				doExit();
			}
		}
	};

	/**
	 * True from the tap until the logout attempt completes.
	 */
	private boolean isExiting = false;

	/**
	 * Logs out of the campus network with the same signed-query pattern as checkUserInfo, posting
	 * to Urls.Wifi_Logout.
	 */
	private void doExit() {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {

			@Override
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams params = new RequestParams();
					String url = String.format("%s?%s", Urls.Wifi_Logout,
							result.value.toString());
					SeuHttpClient.getClient().post(url, params,
							new SudyJsonHttpResponseHandler() {

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
									isExiting = false;
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									isExiting = false;
									if (response != null) {
										try {
											String replyCode = response
													.getString("reply_code");
											String replyMsg = response
													.getString("reply_msg");
											// Here "101" is the code treated as a completed
											// logout; any other code only shows the server
											// message.
											if (replyCode.equals("101")) {
												// Both persisted flags are cleared, so the login
												// state and the auto-login choice are reset to off
												// together.
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_login_state",
																false);
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_self_login",
																false);
												toast(replyMsg);
												try {
													// Must run before finish(), because finish() unbinds
													// the service.
													wifiService.stopMonitor();
												} catch (RemoteException e) {
													e.printStackTrace();
												}
												// This page is closed first, then the self-login
												// page is opened in its place.
												finish();
												Intent intent = new Intent(
														getApplicationContext(),
														WifiLoginSelfActivity.class);
												startActivity(intent);
											} else {
												toast(replyMsg);
											}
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
								}
							});
				} else {
					// Resetting here lets the button be tapped again when no signed query could be
					// built.
					isExiting = false;
					SeuLogUtil.error("check-signature", "check signature error"
							+ result.msg);
				}
			}
		});
	}

	/**
	 * 详情记录链接点击监听事件
	 */
	private View.OnClickListener detailOnlineListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WifiLoginSuccessActivity.this,
					DetailOnlineActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 充值记录链接点击监听事件
	 */
	private View.OnClickListener rechargeSheetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WifiLoginSuccessActivity.this,
					RechargeSheetActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * actionbar返回点击事件
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};



	/**
	 * Also unbinds the service, through the overridden finish().
	 */
	public void exitActivity() {
		finish();
	}

	private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean checked) {
			// The catch also covers a NullPointerException when the toggle is used before the
			// service has connected, not only RemoteException.
			try {
				if (checked) {
					wifiService.startMonitor();
				} else {
					wifiService.stopMonitor();
				}
				// Saved only after the start or stop call returns normally, so a failed call
				// leaves the stored choice unchanged.
				PreferenceUtil.getInstance(getApplicationContext())
						.savePersistUser("wifi_self_login",
								checked);
			} catch (Exception e) {
				// The message names the direction the user tried to switch.
				toast(checked ? "开启自动登录失败" : "关闭自动登录失败");
				SeuLogUtil.error(e);
			}

		}
	};

	/**
	 * Unbinding is done here, paired with the bindService call in onCreate.
	 */
	@Override
	public void finish() {
		super.finish();
		unbindService(conn);
	}

	@Override
	protected void onDestroy() {
		// Only delegates to the superclass; the service is unbound in finish() instead.
		super.onDestroy();
	}

}
