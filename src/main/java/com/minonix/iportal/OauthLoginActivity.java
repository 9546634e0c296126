/*
 * Drives sign-in through an embedded web page and then finishes the app's post-login setup.
 * onCreate builds a login URL carrying the device serial, model and push id, then either loads an
 * OAuth page whose script calls back into JsInterface.closeWindow, or loads a web page whose close
 * listener receives a JSON result. Both paths install SSO cookies in LoginService, enable auth and
 * end in afterLogin; the OAuth path first fetches the user record in getLoginedUserFromNet.
 * afterLogin starts XMPP, fires config and device requests, and routes onward using the toClazz,
 * isGestureLock, fromOffline and logBeforeUserId fields set in onCreate, while finish broadcasts
 * on every exit.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OauthLoginActivity extends SudyActivity {
	protected SeuWebView webView;
	/**
	 * Activity class to open after login, loaded by name from the "toClass" extra; it stays null
	 * when the extra is absent or the class cannot be loaded, which sends afterLogin down the
	 * default-app branch.
	 */
	private Class<?> toClazz = null;
	/**
	 * Filled in by afterLogin and compared there with logBeforeUserId and with the stored
	 * last-login user id.
	 */
	private long userId = 0L;

	private boolean isGestureLock; // 是否来自手势解锁
	// 是否来自离线模式登录
	private boolean fromOffline;

	/**
	 * User id handed in by the caller, 0 when absent; the gesture-lock reset dialog in afterLogin
	 * appears only when it equals the newly logged-in user's id.
	 */
	private long logBeforeUserId;

	/**
	 * Written by onPageStarted on the UI thread and read by closeWindow on the JavaScript bridge
	 * thread, hence volatile.
	 */
	private volatile String currentPageUrl;

	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getString("toClass") != null) {
			String toClass = bundle.getString("toClass");
			try {
				this.toClazz = Class.forName(toClass);
			} catch (ClassNotFoundException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			}
		}
		isGestureLock = intent.getBooleanExtra("isGestureLock", false);
		fromOffline = intent.getBooleanExtra("fromOffline", false);
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);
		// ActionBar
		initActionBar();
		// Drops any earlier session's cookies before the new login page loads.
		LoginService.getInstance().clearCookie();
		String loginType = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("loginType");
		String pushId = SeuMobileUtil.getJpushId();
		// Without a push id the apnsKey parameter cannot be filled, so the toast asks the user to
		// wait and the activity leaves through exitActivity without ever setting a layout.
		if (pushId == null || pushId.length() == 0) {
			toast("正在注册push服务，请稍后。");
			this.exitActivity();
		} else {
			setContentView(R.layout.activity_login_oauth);
			webView = (SeuWebView) findViewById(R.id.webview);
			// Only the "OAuth" login type gets JavaScript, the bridge and the custom clients from
			// initWebView; the other branch depends on SeuWebView's close listener instead.
			if ("OAuth".equals(loginType)) {
				initWebView();
				// The phone model fills both deviceName and name; with serial S1, model M and push
				// id P the query becomes ?serialNo=S1&os=android&deviceName=M&name=M&apnsKey=P
				// after the login URL.
				String longinUrl = MessageFormat.format(
						"{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}",
						Urls.MI_Login_URL,
						SeuMobileUtil.getUserSerialNo(this),
						SeuMobileUtil.getPhoneModel(),
						SeuMobileUtil.getPhoneModel(), pushId);
				Log.d("logurl", longinUrl);
				webView.loadUrl(longinUrl);
			} else {
				String longinUrl = MessageFormat.format(
						"{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}",
						Urls.MI_LOGIN_URL_WEB,
						SeuMobileUtil.getUserSerialNo(this),
						SeuMobileUtil.getPhoneModel(),
						SeuMobileUtil.getPhoneModel(), pushId);

				// The web login page reports its outcome as a JSON string: result 1 means success
				// and brings an ssoCookie array, a user object with a data member, and userPwd.
				webView.addCloseListener(new SeuWebView.CloseListener() {
					@Override
					public boolean onClose(String result) {
						try {
							JSONObject obj = new JSONObject(result);
							int returnCode = obj.getInt("result");
							if (returnCode == 1) {
								JSONArray ssoCookie = obj
										.getJSONArray("ssoCookie");
								// Cookies are installed before enableAuth so that later
								// authenticated requests carry the new session.
								List<Cookie> cookies = LoginService
										.getInstance().parseCookie(
												ssoCookie.toString(), null);
								LoginService.getInstance().setCookies(cookies);
								JSONObject user = obj.getJSONObject("user")
										.getJSONObject("data");
								String userPwd = obj.getString("userPwd");
								// The previous user is cleared before the new user JSON and
								// password are written, so no earlier user's data survives
								// alongside them.
								SeuMobileUtil.clearCurrentUser();
								PreferenceUtil
										.getInstance(getApplicationContext())
										.savePersistSys(
												"login_user",
												user.toString());
								PreferenceUtil
										.getInstance(getApplicationContext())
										.savePersistSys(
												SeuMobileUtil.USER_PASSWORD,
												userPwd);
								LoginService.getInstance().enableAuth();

								// Only under one specific package name is the user asked about
								// automatic campus network login; both buttons end in afterLogin,
								// and the enable button first saves wifi_self_login and starts the
								// WifiProcess service.
								if (getPackageName().equals(
										"cn.edu.nju.iportal")) {
									AlertDialog alert = new AlertDialog.Builder(
											OauthLoginActivity.this).create();
									alert.setTitle("校园网络认证设置");
									alert.setMessage("是否开启自动登录上网功能"
											+ "\n" + "友情提示:\n"
											+ "开启后,无需手动登陆，自动帮助您连接校园网络");

									alert.setButton(DialogInterface.BUTTON_NEGATIVE,
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													afterLogin();
												}
											});
									alert.setButton(DialogInterface.BUTTON_NEUTRAL,
											"开启",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													PreferenceUtil
															.getInstance(
																	getApplicationContext())
															.savePersistUser(
																	"wifi_self_login",
																	true);
													Intent service = new Intent(
															OauthLoginActivity.this,
															WifiProcess.class);
													startService(service);
													afterLogin();
												}
											});
									alert.show();
								} else {
									// Every other package goes straight on to afterLogin.
									afterLogin();
								}



							} else {
								// Any result other than 1 shows a failure toast and closes the
								// screen.
								toast("登录失败。");
								OauthLoginActivity.this.finish();
							}
						} catch (Exception e) {
							SeuLogUtil.error(e);
							e.printStackTrace();
							OauthLoginActivity.this.finish();
						}
						return true;
					}
				});
				Log.d("logurl", longinUrl);
				webView.loadUrl(longinUrl);
			}
		}

	}

	/**
	 * Enables JavaScript and exposes JsInterface to the page as myLoginJsCall, whose closeWindow
	 * call is the OAuth page's login-complete signal.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsInterface(), "myLoginJsCall");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			// Every navigation is loaded inside this WebView rather than handed to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records the page being loaded so closeWindow can check which host it is being
				// called from.
				currentPageUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so a page with a certificate problem is not
				// shown.
				handler.cancel();
			}
		});
	}

	/**
	 * Shared by the action bar's back arrow; the hardware back key takes the same exitActivity
	 * route.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * Builds the action bar with a back arrow, the login title and the login background, then
	 * hands it to CommonActionBar for this activity.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("登录", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);

		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(OauthLoginActivity.this,
				barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * Object the OAuth page calls through the bridge; its method runs on the WebView's JavaScript
	 * thread rather than the UI thread.
	 */
	class JsInterface {

		@JavascriptInterface
		public void closeWindow(String result, String ssoCookies) {
			// The call is ignored unless the page reports "1" and the page being shown is on the
			// login URL's host, so only the login page can complete login.
			if (!"1".equals(result)) {
				return;
			}
			if (!isLoginPage(currentPageUrl)) {
				return;
			}

			// Copies the WebView's cookies for the login URL into the HTTP client's cookie store,
			// splitting the cookie string on ";" into name/value pairs, so the client's requests
			// share the web session.
			CookieManager cookieManager = SeuMobileUtil.getCookieManager();
			String cookieString = cookieManager.getCookie(Urls.MI_Login_URL);

			ParameterMap dict = new ParameterMap(";");
			dict.parseParameters(cookieString);
			Set<String> names = dict.getAllNames();
			List<Cookie> cookies = new ArrayList<Cookie>();
			CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();

			URL url = null;
			try {
				url = new URL(Urls.MI_Login_URL);
			} catch (MalformedURLException e) {
				SeuLogUtil.error(e);
			}
			for (String name : names) {
				BasicClientCookie cookie = new BasicClientCookie(name,
						dict.getParameterValue(name));
				// Path "/" and the login host make each copied cookie apply to every path on that
				// host.
				cookie.setPath("/");
				cookie.setDomain(url.getHost());
				cookieStore.addCookie(cookie);
			}

			// ssoCookies arrives URL-encoded and is decoded as UTF-8; if decoding fails, cookies
			// stays the empty list created above and that empty list is what setCookies receives.
			try {
				cookies = LoginService.getInstance().parseCookie(
						URLDecoder.decode(ssoCookies, "UTF-8"), url.getHost());
			} catch (UnsupportedEncodingException e) {
				SeuLogUtil.error(e);
			}
			LoginService.getInstance().setCookies(cookies);
			LoginService.getInstance().enableAuth();

			// The server's user record completes the login and leads to afterLogin.
			getLoginedUserFromNet();
		}
	}

	/**
	 * Compares hosts case-insensitively, so scheme, port and path do not matter; a null or
	 * malformed URL counts as not the login page.
	 */
	private boolean isLoginPage(String pageUrl) {
		if (pageUrl == null) {
			return false;
		}
		try {
			String pageHost = new URL(pageUrl).getHost();
			String loginHost = new URL(Urls.MI_Login_URL).getHost();
			return pageHost != null && pageHost.equalsIgnoreCase(loginHost);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Callers from gesture unlock or offline mode are sent back to MainActivity explicitly,
	 * offline mode first setting showType to 2; any other caller simply gets this screen finished.
	 */
	private void exitActivity() {
		if (isGestureLock || fromOffline) {
			if (fromOffline) {
				MainActivity.showType = 2;
			}
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * Posts an empty request that relies on the cookies just installed to identify the user; on
	 * result "1" with a device present it replaces the stored user, flags the index for refresh
	 * and calls afterLogin, while other results are only logged.
	 */
	private void getLoginedUserFromNet() {

		final RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							User user = SeuMobileUtil.parseUser(obj.toString());
							// A user without a device is logged with the response and toasted, and
							// the early return leaves this screen open and skips super.onSuccess.
							if (user.getDevice() == null || user.getDevice().isEmpty()) {
								SeuLogUtil.error("loginuserError", MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", Arrays.toString(headers), Arrays.toString(headers), obj.toString()));
								toast("获取不到用户的设备号");
								return;
							}
							// 清除登录
							SeuMobileUtil.clearCurrentUser();
							PreferenceUtil
									.getInstance(getApplicationContext())
									.savePersistSys("login_user",
											obj.toString());
							PreferenceUtil
									.getInstance(getApplicationContext())
									.savePersistSys(
											"NEED_REFRESH_INDEX",
											true);

							afterLogin();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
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

	/**
	 * Resets the cached navigation and RSS column times to 0, starts XMPP, reads the new user id
	 * and fires the three asynchronous setup requests without waiting for them, then routes to the
	 * next screen.
	 */
	public void afterLogin() {
		PreferenceUtil
				.getInstance(getApplicationContext())
				.saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time,
						0L);
		// 通过登录xmpp
		XMPPManager.getInstance().start();

		// 获取当前用户id
		userId = SeuMobileUtil.getLoginUserId(OauthLoginActivity.this);

		// 每次验证通过后 更新msg和gmsg的信息
		getMsgVoiceConfig();
		getGmsgConfig();
		// 保存用户手机设备的信息
		saveUserMobile();
		PreferenceUtil
				.getInstance(getApplicationContext())
				.saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time,
						0L);
		// 判断上次登录用户id是否相同，以显示新应用提醒
		long lastUserId = PreferenceUtil
				.getInstance(getApplicationContext())
				.queryPersistSysLong("Last_Login_User_Id");
		// A different user from the last recorded login clears the stored new-app names, time and
		// ids, so the previous user's new-app notice is not shown.
		if (lastUserId != userId) {
			PreferenceUtil.getInstance(getApplicationContext())
					.savePersistSys("NEW_APPS_NAMES", "");
			PreferenceUtil.getInstance(getApplicationContext())
					.savePersistSys("NEW_APPS_TIME", 0L);
			PreferenceUtil.getInstance(getApplicationContext())
					.savePersistSys("NEW_APPS_IDS", "");
		}
		// 给外部标记 已经登录过
		MainActivity.isLogin = true;

		// 有跳转的activity类
		if (toClazz != null) {
			// With a target class, a gesture-lock caller whose user is unchanged is asked about
			// re-registering a gesture: re-register opens LockRegisterActivity with request code
			// 3044, cancel opens the target with RESULT_OK.
			if (isGestureLock && logBeforeUserId == userId) {
				// 如果用户和登录之前一致
				AlertDialog dialog = new AlertDialog.Builder(
						OauthLoginActivity.this).create();
				dialog.setTitle("设置手势密码");
				dialog.setMessage("旧的手势密码已被清除。是否重新设置？");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新设置",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								Intent intent = new Intent(
										OauthLoginActivity.this,
										LockRegisterActivity.class);
								intent.putExtra("isGestureLock", isGestureLock);
								startActivityForResult(intent, 3044);
								finish();
							}

						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										OauthLoginActivity.this,
										OauthLoginActivity.this.toClazz);
								startActivity(intent);
								setResult(Activity.RESULT_OK);
								finish();
							}
						});
				dialog.show();
			} else {
				Intent intent = new Intent(OauthLoginActivity.this,
						OauthLoginActivity.this.toClazz);
				startActivity(intent);
				setResult(Activity.RESULT_OK);
				finish();
			}

		} else {
			// 判断默认应用是否已经安装 无则跳转到安装页面
			String hasDefault = PreferenceUtil
					.getInstance(getApplicationContext())
					.queryPersistSysString(
							"Get_Default_App_URL");

			// Without a target class, the Get_Default_App_URL preference decides: null, "" or "0"
			// opens DefaultAppInstallActivity; any other value returns to MainActivity with
			// showType 2 when offline, or otherwise finishes with RESULT_OK.
			if (hasDefault != null && !hasDefault.equals("0")
					&& !hasDefault.equals("")) {
				if (fromOffline) {
					Intent intent = new Intent(getApplicationContext(),
							MainActivity.class);
					MainActivity.showType = 2;
					startActivity(intent);
					finish();
				} else {
					setResult(Activity.RESULT_OK);
					finish();
				}
			} else {
				Intent intent = new Intent(OauthLoginActivity.this,
						DefaultAppInstallActivity.class);
				startActivity(intent);
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Stores data.voiceWarn under the user-scoped msgVoiceConfig key when the result is "1"; JSON
	 * errors are only logged.
	 */
	private void getMsgVoiceConfig() {
		RequestParams requestParams = new RequestParams();
		requestParams.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL, requestParams,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							if (response != null) {
								if (response.getString("result").equals("1")) {
									JSONObject data = response.getJSONObject("data");
									String voiceWarn = data.getString("voiceWarn");
									PreferenceUtil.getInstance(getApplicationContext())
											.savePersistUser(
													"msgVoiceConfig",
													voiceWarn);

								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Sends the logged-in user id and the value of getUserSerialNoMd5 to the server; the response
	 * is not used.
	 */
	private void saveUserMobile() {
		RequestParams requestParams = new RequestParams();
		requestParams.setNeedLogin(true);
		requestParams.put("userId",
				SeuMobileUtil.getLoginUserId(getApplicationContext()));
		requestParams.put("mobileId",
				SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, requestParams,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * For each group in the response, upserts a Cluster whose msgToggle is 1 when
	 * isEnableGroupNotice is "1" and 0 for any other value; a network failure shows a toast.
	 */
	private void getGmsgConfig() {
		RequestParams requestParams = new RequestParams();
		requestParams.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, requestParams,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						toast(getString(R.string.networkerror));
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							if (response != null) {
								if (response.getString("result").equals("1")) {
									JSONArray data = response.getJSONArray("data");
									if (data == null) {
										return;
									}
									for (int i = 0; i < data.length(); i++) {
										JSONObject obj = (JSONObject) data.get(i);
										String clusterId = obj.getString("groupId");
										String isEnableGroupNotice = obj.getJSONObject("config").getString("isEnableGroupNotice");
										Cluster cluster = new Cluster();
										cluster.setBoxId(clusterId);
										cluster.setMsgToggle(isEnableGroupNotice.equals("1") ? 1 : 0);
										// A database error for one group is logged and the loop
										// moves on to the next group, while a JSON error ends the
										// whole loop.
										try {
											DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
										} catch (SQLException e) {
											SeuLogUtil.error(e);
											e.printStackTrace();
										}
									}
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Every exit, failure or success, broadcasts the LoginCast intent before finishing, so
	 * listeners learn that this screen closed whatever the outcome.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent("com.minonix.iportal.LoginCast");
		sendBroadcast(intent);
		super.finish();
	}

}
