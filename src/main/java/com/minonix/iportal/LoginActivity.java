/*
 * Signs the user in, either with the typed username and password or with a token from the SSO SDK,
 * and then opens the next screen. Both paths call loginRequest, which shows the progress dialog
 * and sends the credentials through LoginService. A 401 response is turned into a message, or into
 * an edit-info page whose result can start the login again. A 200 response leads to
 * getLoginedUserFromNet, which stores the user, starts XMPP, fires three follow-up requests and
 * picks the next activity from toClazz, isGestureLock, fromOffline and a stored default-app value.
 * Every exit goes through finish, which sends the LoginCast broadcast.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.telratra.sso.sdk.SSO;
import com.telratra.sso.sdk.Token;
import com.telratra.sso.sdk.YiBanUser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SudyActivity {
	private EditText userNameView;
	private EditText passwordView;
	private TextView freshManTip;
	private TextView loginBtn;
	private TextView loginInfo;
	/**
	 * Rebuilt by CommonProgressDialog on each loginRequest, with the old instance passed in. The
	 * back key, onFailure and onFinish all dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Target activity resolved from the "toClass" extra. It stays null when the extra is missing
	 * or names no loadable class, and login then falls back to the default-app or offline
	 * navigation.
	 */
	private Class<?> toClazz = null;
	
	private String userName;
	private String password;
	private boolean isGestureLock;
	private boolean fromOffline;
	/**
	 * User id from before the gesture lock. After login it is compared with userId to decide
	 * whether to offer resetting the gesture password; it defaults to 0 when the extra is absent.
	 */
	private long logBeforeUserId;
	/**
	 * Set only after a user is parsed and stored. A value still 0 at the end of the user request
	 * triggers an error log there.
	 */
	private long userId = 0;
	//监听弹出框按键事件
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Only the back key's ACTION_DOWN dismisses the dialog. Returning false leaves the key
			// event unconsumed, so the dialog's normal handling still runs.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
			}
			return false;
		}
	};
	//监听输入内容变化
	private TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Both fields are read instead of the Editable passed in, so one watcher serves both
			// EditTexts. Only the button background changes; doLogin still validates the input
			// when the button is clicked.
			String userNameStr = userNameView.getText().toString();
			String passwordStr = passwordView.getText().toString();
			if(userNameStr.length() > 0 && passwordStr.length() > 0){
				loginBtn.setBackgroundResource(R.drawable.login_bg);
			}else{
				loginBtn.setBackgroundResource(R.drawable.corner_view_login_gray);
			}
		}

	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the same exit routing as the hardware back key.
			exitActivity();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getString("toClass") != null) {
			String string = bundle.getString("toClass");
			try {
				// If the class cannot be loaded, the error is only logged and toClazz stays null.
				toClazz = Class.forName(string);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		isGestureLock = intent.getBooleanExtra("isGestureLock", false);
		fromOffline = intent.getBooleanExtra("fromOffline", false);
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);
				
		initActionBar();
		
		userNameView = (EditText) findViewById(R.id.username_login);
		passwordView = (EditText) findViewById(R.id.password_login);
		userNameView.addTextChangedListener(tw);
		passwordView.addTextChangedListener(tw);

		loginInfo = (TextView) findViewById(R.id.login_info);
		loginInfo.setVisibility(View.VISIBLE);
		loginInfo.setText(getResources().getString(R.string.login_info));
		loginBtn = (TextView) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		LinearLayout freshManLayout = (LinearLayout) findViewById(R.id.fresh_man_layout);
		freshManTip = (TextView) findViewById(R.id.fresh_man_tip);
		// An empty URL resource hides the new-student row entirely.
		if(getResources().getString(R.string.fresh_man_tip_url).length() == 0){
			freshManLayout.setVisibility(android.view.View.GONE);
		}else{
			freshManLayout.setVisibility(android.view.View.VISIBLE);
		}
		
		freshManTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
				intent.putExtra("editUrl", getResources().getString(R.string.fresh_man_tip_url));
				intent.putExtra("title", "新生查询");
				// Request code 5003 is not one of the codes onActivityResult acts on.
				startActivityForResult(intent, 5003);
			}
		});

		// The SSO path runs only when Urls.YiBan is 1, and only if the package checked below is
		// installed.
		if(Urls.YiBan == 1){
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(
						"com.telratra.app", 0);
			} catch (PackageManager.NameNotFoundException e) {
				SeuLogUtil.error(e);
			}
			// When the package is missing, a toast is shown and the login form stays usable.
			if(packageInfo == null){
				toast("未安装易班客户端");
			}else{
				((LinearLayout) findViewById(R.id.login_layout)).setVisibility(View.INVISIBLE);
				// A failed SSO.init is logged, but SSO.login is still called afterward.
				try{
					SSO.init(this);
				}catch(Exception e){
					SeuLogUtil.error(e);
					Log.e("SSO init error", e.getMessage());
				}
				SSO.login();
			}
		}
	}

	/**登录*/
	private void doLogin() {
		// Input is trimmed, so a password of "  " becomes empty and is rejected with a toast
		// instead of being sent.
		userName = userNameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		if (userName == null || userName.isEmpty() || password == null
				|| password.isEmpty()) {
			toast("请输入正确的用户名或密码");
		} else {
			loginRequest(userName, password);
		}

	}

	private void loginRequest(String userName, String password) {
		// Shared by the form and by onNewIntent, which sends the fixed name "yiban" with the
		// stored token.
		progressDialog = CommonProgressDialog.createLoginProgressDialog(this, progressDialog);
		progressDialog.setOnKeyListener(onKeyListener); 
		LoginService.getInstance().doLogin(userName,	password,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						progressDialog.dismiss();
						SeuLogUtil.error("doLogin", error + ":"
								+ (headers != null ? Arrays.toString(headers) : headers));
						if (statusCode == 401) {
							// 401 登录失败，按错误码提示
							String errorCode = "";
							String actionUrl = "";
							String errorText = "";
							// Null headers are treated as an empty array, which leaves all three
							// values as "".
							for(Header header : headers != null ? headers : new Header[0]){
								if("loginErrCode".equals(header.getName())){
									errorCode = header.getValue();
								}else if("actionUrl".equals(header.getName())){
									actionUrl = header.getValue();
								}else if("loginErrorText".equals(header.getName())){
									errorText = header.getValue();
								}
							}
							// A 401 with a code not listed here, including "", falls out of this
							// block. With statusCode 401 it then reaches the generic "server
							// response error" toast.
							if("20001".equals(errorCode)){
								toast("用户名或密码错误，请重新输入");
								return;
							}else if("20003".equals(errorCode)){
								// A non-empty actionUrl opens the edit page with request code
								// 5002. onActivityResult can then log in again or clear the
								// password.
								if(actionUrl != null && actionUrl.length() > 0){
									Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
									intent.putExtra("editUrl", actionUrl);
									intent.putExtra("title", "修改信息");
									startActivityForResult(intent, 5002);
								}else{
									AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
									dialog.setTitle("登录提示");
									dialog.setMessage(getResources().getString(R.string.first_login_error));
									dialog.setButton(Dialog.BUTTON_POSITIVE, "确定",
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();

										}
									});
									dialog.show();
								}
								return;
							}else if("20004".equals(errorCode)){
								toast("该学号/工号已不是在校师生了");
								return;
							}else if("20005".equals(errorCode)){
								toast("此账号已禁用");
								return;
							}else if("20010".equals(errorCode)){
								// With no header text, a fixed lock message is used. Otherwise the
								// text is URL-decoded, so "a+b%21" becomes "a b!".
								if(errorText == null || errorText.length() == 0){
									errorText = "登录账号已锁定，请3分钟后再试一次";
								}else{
									try {
										errorText = java.net.URLDecoder.decode(errorText, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										SeuLogUtil.error(e);
										e.printStackTrace();
									}
								}
								toast(errorText);
								return;
							}
						}
						// A status of 0 and the custom code -10 get their own messages. Any other
						// status gets the generic failure toast.
						if (statusCode == 0) {
							toast("无法连接到服务器,请重试");
						} else if(statusCode == -10){
							toast("注册push服务失败,请稍后重试");
						} else{
							toast("服务器响应异常，登录失败");
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Only 200 continues the login. Other success codes do nothing beyond
						// onFinish dismissing the dialog.
						if (statusCode == HttpStatus.SC_OK) {
							// After a kick, six cached tables are cleared in one try block, so a
							// failure leaves the later tables uncleared. The flag is reset whether
							// or not the clearing succeeded.
							if(MainActivity.isKick){
								try {
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), Department.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), DepartmentUser.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), User.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), Friend.class);
									TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), Group.class);
								} catch (SQLException e) {
									SeuLogUtil.error(e);
									e.printStackTrace();
								}
								MainActivity.isKick = false;
							}
							// The login response headers are passed on only so they can be
							// included in error logs.
							getLoginedUserFromNet(headers);
						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Skipped when the activity is already finishing. onFailure has also
						// dismissed the dialog by this point.
						if(!LoginActivity.this.isFinishing()){
							progressDialog.dismiss();
						}
					}
					
				});

	}

	public void onBackPressed() {
		exitActivity();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 5002 with RESULT_OK is handled. "success" calls doLogin, which reads the
		// fields again; "reLogin" clears the password and asks the user to log in again.
		if(resultCode == RESULT_OK && requestCode ==5002){
			String result = data.getStringExtra("webViewResult");
			if(result!=null){
				if(result.equals("success")){
					doLogin();
				}else if(result.equals("reLogin")){
					passwordView.setText("");
					toast("用户信息变更，请重新登录。");
				}
			}
		}
	}
	
	@Override 
	public void finish(){ 
		// Runs on every exit, including back, post-login navigation and gesture-lock setup, so
		// receivers of this action hear about each one.
		Intent intent = new Intent("com.minonix.iportal.LoginCast");
		sendBroadcast(intent); 
		super.finish(); 
	}
	@Override
	protected void onNewIntent(Intent data) {
		super.onNewIntent(data);
		// Work is done only when the SDK returns a user from the incoming intent.
		YiBanUser user = SSO.parserUserData(data);
		if (user != null) {
			try {
				// Only the names of public String and int fields are logged, not their values.
				Field[] fs = user.getClass().getFields();
				for (Field f : fs) {
					if (String.class.getSimpleName().equals(f.getType().getSimpleName()) || "int".equals(f.getType().getSimpleName())) {
						Log.e("field", f.getName());
					}
				}
				// The stored token is sent as the password with the fixed username "yiban". Any
				// exception here is logged and no login request is sent.
				Token token = Token.loadToken(this);
				loginRequest("yiban", token.token);
			} catch (Exception e) {
				SeuLogUtil.error(e);
				Log.e("YIBAN_onNewIntent", "Exception" + e.getMessage());
			}
		}
	}
	
	private void initActionBar() {
		// The left view uses the nav_back_white icon with backListener, so it routes through
		// exitActivity.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("登录", android.graphics.Color.TRANSPARENT);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private void exitActivity() {
		// When the screen was opened from the gesture lock or offline mode, MainActivity is
		// started again before finishing. fromOffline also sets showType to 2 first.
		if(isGestureLock || fromOffline){
			if(fromOffline){
				MainActivity.showType = 2;
			}
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
    public void synCookies(Context context, String url, String cookies) {
    	// createInstance must run before CookieSyncManager.getInstance, and sync pushes the cookie
    	// set for url out to the WebView store.
    	CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.setAcceptCookie(true);
	    cookieManager.setCookie(url, cookies);
	    CookieSyncManager.getInstance().sync();
    }
    
	private void getLoginedUserFromNet(final Header[] loginHeaders) {
		RequestParams params = new RequestParams();
		// Runs after a 200 login response. loginHeaders appear only in the error logs.
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				if (response != null) {
					try {
						// Only result "1" is treated as success. Any other result logs the
						// "reason" field, and a missing key ends in the JSONException handler.
						if (response.getString("result").equals("1")) {
							// 成功
							JSONObject obj = response.getJSONObject("data");
							String userJson = obj.toString();
							User user = SeuMobileUtil.parseUser(userJson);
							// This return, and the one for a missing device below, leaves
							// onSuccess early, so both the userId==0 log and super.onSuccess are
							// skipped.
							if (user == null) {
								return;
							}
							
							if(user.getDevice() == null || user.getDevice().isEmpty()) {
								SeuLogUtil.error("loginuserError", MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", Arrays.toString(loginHeaders), Arrays.toString(headers), userJson));
								toast("获取不到用户的设备号");
								return;
							}
							
							// save user mobile device serial no.
							String device = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
							// The stored serial is written only when empty, so the first login
							// seeds it from the server's device value and later logins keep it.
							if (device.length() == 0) {
								SeuMobileUtil.setUserSerialNoMd5(getApplicationContext(), user.getDevice());
							}
							// clear current user info
							SeuMobileUtil.clearCurrentUser();
							// save current user info
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", userJson);
							// save login flag
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);
							XMPPManager.getInstance().start();
							//清空上次缓存的栏目时间
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0L);
							// 更新user id
							userId = SeuMobileUtil.getLoginUserId(LoginActivity.this);
							//获取消息用户设置
							getMsgConfig();
							getGmsgConfig();
							saveUserMobile();
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, 0L);
							try {
								// The NavigationRss cache is cleared on every successful login,
								// not only after a kick.
								TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
							} catch (SQLException e) {
								SeuLogUtil.error(e);
								e.printStackTrace();
							}
							//获取上次登陆用户ID
					    	long lastUserId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id");
					    	//清空新应用缓存
							if(userId != lastUserId){
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0L);
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
							}
							//设置登陆标识
							MainActivity.isLogin = true;
							// With a target class, it is started; otherwise the stored default-app
							// value decides the next screen.
							if (toClazz != null) {
								// The reset dialog appears only for a gesture-lock login by the
								// same user, for example logBeforeUserId 42 and userId 42. Any
								// other case goes straight to toClazz.
								if (isGestureLock && logBeforeUserId == userId) {
									AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
									dialog.setTitle("设置手势密码");
									dialog.setMessage("旧的手势密码已被清除，是否重新设置？");
									dialog.setButton(Dialog.BUTTON_POSITIVE, "重新设置", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(LoginActivity.this, LockRegisterActivity.class);
											intent.putExtra("isGestureLock", isGestureLock);
											// The activity finishes right after starting
											// LockRegisterActivity, and finish sends the
											// broadcast.
											startActivityForResult(intent, 3044);
											finish();
										}
									});
									dialog.setButton(Dialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent(LoginActivity.this, toClazz);
											startActivity(intent);
											setResult(Activity.RESULT_OK);
											finish();
										}
									});
									dialog.show();
								} else {
									Intent intent = new Intent(LoginActivity.this, toClazz);
									startActivity(intent);
									setResult(Activity.RESULT_OK);
									finish();
								}
							} else {
								String ds = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("Get_Default_App_URL");
								// A null, "0" or "" value counts as no default app, so
								// DefaultAppInstallActivity is opened.
								if (ds == null || ds.equals("0") || ds.equals("")) {
									// 未设置默认应用，显示默认应用页面
									Intent intent = new Intent(LoginActivity.this, DefaultAppInstallActivity.class);
									startActivity(intent);
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									// An offline login reopens MainActivity with showType 2 and
									// sets no result. Otherwise the result is RESULT_OK and
									// control returns to the caller.
									if(fromOffline){
										Intent intent = new Intent(getApplicationContext(), MainActivity.class);
										MainActivity.showType = 2;
										startActivity(intent);
										finish();
									}else{
										setResult(Activity.RESULT_OK);
										finish();
									}
								}
								
							}
						} else {
							// 失败
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				//save error userinfo log
				if(userId == 0){
					SeuLogUtil.error("Login", MessageFormat.format("login header[{0}] \n get user [{1}]", Arrays.toString(loginHeaders), Arrays.toString(headers)));
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}
	
	private void getMsgConfig(){
		RequestParams params = new RequestParams();
		// Unlike the other two follow-up requests, this one is sent with setNeedLogin(false).
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// 成功
									JSONObject obj = response.getJSONObject("data");
									// Both flags are stored as the raw strings from the server
									// under per-user keys. If "isVoiceAlert" is missing, the first
									// flag is already saved before the JSONException.
									String noticeWarn = obj.getString("isReceivePushMsg");
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg", noticeWarn);
									String voiceWarn = obj.getString("isVoiceAlert");
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", voiceWarn);
								} else {
									// 失败
									String info = response.getString("reason");
									SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
		
	}
	
	private void saveUserMobile() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		// Both values come from the stores written in getLoginedUserFromNet, so this must run
		// after those saves. Beyond the superclass, the response is not used.
		params.put("userId", SeuMobileUtil.getLoginUserId(getApplicationContext()));
		params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
		});
	}
	
	private void getGmsgConfig(){
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Unlike the other two follow-up requests, a failure here shows a
						// network-error toast.
						toast(getString(R.string.networkerror));
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// 成功
									JSONArray array = response.getJSONArray("data");
									if(array == null) {
										return;
									}
									// One malformed entry throws a JSONException that stops the
									// whole loop. A database error on one row is logged and the
									// loop continues.
									for(int i = 0; i < array.length(); i++){
										JSONObject obj = (JSONObject)array.get(i);
										String clusterId = obj.getString("groupId");
										String type = obj.getJSONObject("config").getString("isEnableGroupNotice");
										Cluster cluster = new Cluster();
										cluster.setBoxId(clusterId);
										// Only the exact string "1" enables notices. "true" or "0"
										// both give 0.
										int ntype = type.equals("1") ? 1 : 0;
										cluster.setMsgToggle(ntype);
										try {
											DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
										} catch (SQLException e) {
											SeuLogUtil.error(e);
											e.printStackTrace();
										}
									}
								} else {
									// 失败
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
}
