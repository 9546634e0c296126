/*
 * Keeps the app's single sign-on session: an in-memory authenticated flag with an expiry time,
 * plus the SSO cookies the server returns. doLogin posts username and password asynchronously, and
 * checkAuth re-logs in silently through tryLoginWithSerial on a background thread when the flag is
 * unset or expired. Both paths parse the JSON ssoCookie response header into cookies. setCookies
 * then installs them in the shared SeuHttpClient cookie store and in the WebView CookieManager for
 * every URL in the pipe-separated URL_IDS_LOGIN list. A successful login calls enableAuth, which
 * starts a new validity window.
 */
package com.minonix.iportal.service;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginService 登录服务
 */
public class LoginService {
	public static final String LOGIN_ACTION_URL="actionUrl";
	public static final String LOGIN_ERR_TEXT = "loginErrorText";
	public static final String LOGIN_ERR_CODE = "loginErrCode";
	private static final String SSO_COOKIE = "ssoCookie";
	private static final LoginService instance = new LoginService();
	public static final String ACCOUNT_SUCCESS_CODE = "200";// 账户登录成功

	public static final String ACCOUNT_OR_PASSWORD_ERROR = "20001";// 账号不存在或密码错误
	public static final String ACCOUNT_DISABLED = "20002";// 账号已禁用
	public static final String ACCOUNT_FORBIDDEN = "20005";// 账号被禁止访问
	public static final String ACCOUNT_STOP_USING = "20004";// 账号已停用
	public static final String FIRST_LOGIN_AUTH = "20003";// 首次登录认证
	public static final String NO_USER = "20000";// 无此用户
	public static final String ACCOUNT_LOCKED = "20010";// 账号被冻结
	public static final String NETWORK_ERROR = "-1";// 网络错误

	public interface LoginHandler {
		void loginBack(boolean isValid);
	}

	public static LoginService getInstance() {
		return instance;
	}

	/**
	 * Time in milliseconds after which AUTH_STATUS is treated as expired; 0 after clearAuth.
	 */
	private long VALID_TIME;
	private boolean AUTH_STATUS;
	/**
	 * True while a background serial login started by checkAuth is running, so concurrent callers
	 * get false instead of starting a second login.
	 */
	private boolean isAuthing;
	/**
	 * Blocking client used only by tryLoginWithSerial; its cookie store is replaced with the
	 * shared one before each request.
	 */
	private DefaultHttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());

	public void clearAuth() {
		AUTH_STATUS = false;
		VALID_TIME = 0;
	}

	public void enableAuth() {
		AUTH_STATUS = true;
		// Example: enabled at time T, a checkAuth at T plus AUTH_VALID_TIME plus 1 finds the
		// window passed and starts a new login.
		VALID_TIME = System.currentTimeMillis()
				+ SettingManager.AUTH_VALID_TIME;
	}

	public void checkAuth(LoginHandler handler) {
		// A null handler becomes a no-op so the callbacks below need no null checks.
		if (handler == null) {
			handler = new LoginHandler() {
				@Override
				public void loginBack(boolean isValid) {
				}
			};
		}
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			ToastUtil.show("未登录或登录身份失效，请重新登录。");
			handler.loginBack(false);
			return;
		}

		// Expiry is checked lazily here rather than by a timer.
		if (AUTH_STATUS && System.currentTimeMillis() > VALID_TIME) {
			AUTH_STATUS = false;
		}
		if (AUTH_STATUS) {
			handler.loginBack(true);
		} else {
			if (isAuthing) {
				handler.loginBack(false);
			} else {
				isAuthing = true;

				final LoginHandler resultHandler = handler;
				AsyncUtil.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs off the main thread because tryLoginWithSerial blocks on
							// network I/O; silence true keeps it from showing its own toasts,
							// since this method picks the message below.
							final String returnCode = tryLoginWithSerial(true);
							AsyncUtil.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									// The result is read from AUTH_STATUS, which enableAuth sets
									// on success, and returnCode only chooses the failure message.
									if (AUTH_STATUS)
										resultHandler.loginBack(true);
									else {
										if (ACCOUNT_OR_PASSWORD_ERROR
												.equals(returnCode)
												|| ACCOUNT_DISABLED
														.equals(returnCode)
												|| NO_USER.equals(returnCode)) {
											ToastUtil.show("登录身份失效，请重新登录。");
										} else if (NETWORK_ERROR
												.equals(returnCode)) {
											ToastUtil.show("无法连接到服务器");
										} else {
											ToastUtil
													.show("无法登录到统一身份认证，请稍后再试。");
										}
										resultHandler.loginBack(false);
									}
								}

							});

						} finally {
							// Cleared in the background thread right after the result is posted,
							// possibly before the main-thread callback has run.
							isAuthing = false;
						}
					}
				});
			}

		}
	}

	public void doLogin(String username, String password,
			final AsyncHttpResponseHandler handler) {
		CookieStore httpCookie = SeuHttpClient.getClient().cookieStore();
		// Cookies from any earlier session are dropped before the new login request.
		httpCookie.clear();
		final Context ctx = SeuMobileUtil.getContext();
		RequestParams params = new RequestParams();
		params.put("serialNo", this.getSerial());
		params.put("username", username);
		params.put("password", password);
		String jpushId = SeuMobileUtil.getJpushId();
		// Without a push registration id no request is sent; the caller gets onFailure with
		// PUSH_REGISTER_ERROR (-10) and null headers and body.
		if (jpushId == null || jpushId.length() == 0) {
			handler.onFailure(PUSH_REGISTER_ERROR, null, null, null);
			return;
		}
		params.put("apnsKey", jpushId);
		params.put("deviceName", SeuMobileUtil.getPhoneModel());
		params.put("name", SeuMobileUtil.getPhoneModel());
		params.put("code", "2");
		params.put("appName", "teacher");

		SeuHttpClient.getClient().post(Urls.MI_Login_URL, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (statusCode == 200) {
							final String header = getHeader(headers, SSO_COOKIE);
							String pwd = getHeader(headers, "userPwd");

							// A 200 without an ssoCookie header is still reported to the caller as
							// a failure.
							if (header == null) {
								Log.w("doLogin", "statusCode:" + statusCode
										+ "headers:" + Arrays.toString(headers)
										+ "\nbody:"
										+ new String(responseBody, Charset.forName("UTF-8")));
								handler.sendFailureMessage(statusCode, headers,
										responseBody, null);
							} else {
								// The userPwd header value is stored as the password that
								// tryLoginWithSerial later sends for silent re-login.
								PreferenceUtil.getInstance(ctx).savePersistSys(
										SeuMobileUtil.USER_PASSWORD, pwd);
								List<Cookie> loginCookies = parseCookie(header,
										getUrlHost(Urls.MI_Login_URL));
								setCookies(loginCookies);
								enableAuth();
								handler.sendSuccessMessage(statusCode, headers,
										responseBody);
							}
						} else {
							handler.sendFailureMessage(statusCode, headers,
									responseBody, null);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On 401 with the first-login code, any SSO cookies the server sent are
						// still installed before the failure is passed on.
						if (statusCode == 401) {
							String cod = getHeader(headers, LOGIN_ERR_CODE);
							if (FIRST_LOGIN_AUTH.equals(cod)) {
								String ssoCookie = getHeader(headers,
										SSO_COOKIE);
								if (ssoCookie != null) {
									List<Cookie> cookies = parseCookie(
											ssoCookie, null);
									setCookies(cookies);
								}
							}
						}
						handler.sendFailureMessage(statusCode, headers,
								responseBody, error);
					}
					@Override
					public void onFinish() {
						// The caller's finish message is forwarded after every outcome, success or
						// failure.
						super.onFinish();
						handler.sendFinishMessage();
					}
				});

	}
	/**
	 * The header holds a JSON array of objects with cookieName, cookieValue, cookieDomain and
	 * cookiePath. The domain argument is overwritten, so an empty cookieDomain always falls back
	 * to the host of the first URL_IDS_LOGIN entry. If the JSON fails partway, the cookies parsed
	 * so far are returned, and a null header gives an empty list.
	 */
	public List<Cookie> parseCookie(String header, String domain) {
		String idsUrl=Urls.URL_IDS_LOGIN.split("\\|")[0];
		domain=getUrlHost(idsUrl);	
		List<Cookie> cookies = new ArrayList<Cookie>();
		if (header != null) {
			try {
				JSONArray arr = new JSONArray(header);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					BasicClientCookie cookie = new BasicClientCookie(obj
							.getString("cookieName"), obj
							.getString("cookieValue"));
					String dom = obj.getString("cookieDomain");
					if (dom == null || dom.trim().length() == 0)
						dom = domain;
					cookie.setDomain(dom);
					cookie.setPath(obj.getString("cookiePath"));
					cookies.add(cookie);
				}
			} catch (JSONException e) {
				Log.w("doLogin", "bad sso cookie: " + header);
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		} else {
			Log.w("doLogin", "login header is null, no ssoCookie header");
		}
		return cookies;

	}

	/**
	 * Keeps cookies whose domain is a suffix of the URL host, e.g. domain "b.c" matches host
	 * "a.b.c"; a malformed URL gives an empty list.
	 */
	private List<Cookie> findCookie(String miUrl, List<Cookie> cookies) {
		List<Cookie> temp = new ArrayList<Cookie>();
		URL url = null;
		try {
			url = new URL(miUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		if (url != null)
			for (Cookie cookie : cookies) {
				String domain = cookie.getDomain();
				if (url.getHost().endsWith(domain))
					temp.add(cookie);
			}

		return temp;
	}

	/**
	 * Returns the value of the first header whose name matches exactly (case-sensitive), or null
	 * when there is none or the array is null.
	 */
	private String getHeader(Header[] headers, String name) {
		String value = null;
		if (headers != null)
			for (Header header : headers) {
				if (header.getName().equals(name))
					return header.getValue();
			}
		return value;
	}

	/**
	 * Blocks until the server answers. It returns "200" on success, the loginErrCode header on 401
	 * (null if that header is absent), NO_USER when there is no current user, NETWORK_ERROR on any
	 * exception, and "400" for other status codes. A 401 for a bad password or a disabled account
	 * also wipes the stored user.
	 */
	public String tryLoginWithSerial(boolean silence) {
		String res = "400";
		Context context = SeuMobileUtil.getContext();
		User u = SeuMobileUtil.getCurrentUser();
		if (u == null) {
			res = NO_USER;
		} else {
			try {
				// Sharing the cookie store means cookies from the serial login and those in
				// SeuHttpClient stay in one place.
				httpClient.setCookieStore(SeuHttpClient.getClient()
						.cookieStore());
				HttpPost post = new HttpPost(Urls.Serial_Login);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("serialNo", getSerial()));
				nvps.add(new BasicNameValuePair("username", SeuMobileUtil
						.getCurrentUser().getLoginName()));
				nvps.add(new BasicNameValuePair("password", PreferenceUtil
						.getInstance(context).queryPersistSysString(
								SeuMobileUtil.USER_PASSWORD)));
				Log.d("tryLoginWithSerial", Urls.Serial_Login);
				post.setEntity(new UrlEncodedFormEntity(nvps));
				HttpResponse response = httpClient.execute(post);
				String resString = EntityUtils.toString(response.getEntity());
				Log.i("tryLoginWithSerial", resString);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					res = String.valueOf(statusCode);
					Header[] heads = response.getAllHeaders();
					String header = getHeader(heads, SSO_COOKIE);
					List<Cookie> cookies = parseCookie(header,
							getUrlHost(Urls.Serial_Login));
					setCookies(cookies);
					enableAuth();
				} else {
					Log.d("cookie", httpClient.getCookieStore().getCookies()
							.toString());
					Log.d("tryLoginWithSerial", "login failure!");
					SeuLogUtil.error("tryLoginWithSerial", response
							.getStatusLine()
							+ Arrays.toString(response.getAllHeaders()));
				}
				if (statusCode == 401) {
					String code = getHeader(response.getAllHeaders(),
							LOGIN_ERR_CODE);
					res = code;
					if (ACCOUNT_OR_PASSWORD_ERROR.equals(code)) {
						clearUser();
						if (!silence)
							toast(null);
					}

					if (ACCOUNT_DISABLED.equals(code)) {
						clearUser();
						if (!silence)
							toast(null);
					}

				}

			} catch (Exception e) {
				if (!silence) {
					toast("无法连接到服务器");
				}
				res = NETWORK_ERROR;

				SeuLogUtil.error(e);
			}
		}
		return res;
	}

	/**
	 * A null message shows the default "login state expired" text; posting to the main thread lets
	 * this be called from the background login.
	 */
	private void toast(final String msg) {
		AsyncUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				String toast = msg;
				if (msg == null) {
					toast = "登录状态失效，请重新登录";
				}
				ToastUtil.show(toast);
			}
		});
	}

	/**
	 * Removes the login user, cached and persisted user and system preferences, the current user
	 * and the XMPP connection, then marks the app as logged out and kicked.
	 */
	private void clearUser() {
		Context applicationContext = SeuMobileUtil.getContext();
		PreferenceUtil.getInstance(applicationContext).savePersistSys(
				"login_user", "");
		PreferenceUtil.getInstance(applicationContext).clearPersistUser();
		PreferenceUtil.getInstance(applicationContext).clearCacheUser();
		PreferenceUtil.getInstance(applicationContext).clearCacheSys();
		
		SeuMobileUtil.clearCurrentUser();
		XMPPManager.getInstance().disconnect();
		MainActivity.isLogin = false;
		MainActivity.isKick = true;
	}

	/**
	 * Returns "" for a null or malformed URL.
	 */
	private String getUrlHost(String miUrl) {
		String domain = "";
		if (miUrl == null)
			return domain;
		URL url = null;
		try {
			url = new URL(miUrl);
			domain = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return domain;
	}

	public void setCookies(List<Cookie> cookies) {
		CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
		Log.d("allCookies:", cookieStore.getCookies().toString());
		// Clears the secure flag on every cookie already in the store; each one must be a
		// BasicClientCookie or the cast throws.
		copyCookies(cookieStore);
		Log.d("setCookies:", cookies.toString());
		List<Cookie> cookiesCopy = new ArrayList<Cookie>(cookies.size());
		cookiesCopy.addAll(cookies);
		CookieManager cookieManager = SeuMobileUtil.getCookieManager();
		// Every cookie is added once per login URL, and the WebView manager gets it under each
		// URL. A malformed entry is only logged, and its cookies are still set.
		String[] serviceUrls = Urls.URL_IDS_LOGIN.split("\\|");
		String miUrl ;
		for (int i = 0; i < serviceUrls.length; i++) {
			miUrl = serviceUrls[i];
			try {
				new URL(miUrl);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				SeuLogUtil.error(e1);
			}
			for (Cookie cookie : cookiesCopy) {
				cookieStore.addCookie(cookie);
				cookieManager.setCookie(miUrl, buildCookie(cookie));
			}
		}
		// Flushes the WebView cookies so pages loaded next see the new session.
		CookieSyncManager.getInstance().sync();
		Log.d("allCookies:", cookieStore.getCookies().toString());
	}

	private void copyCookies(CookieStore cookieStore) {

		List<Cookie> cookies = cookieStore.getCookies();
		if (cookies == null)
			return;
		for (Cookie cookie : cookies) {
			BasicClientCookie bc = (BasicClientCookie) cookie;
			bc.setSecure(false);
		}

	}

	/**
	 * Example: name "a", value "b", version 0, domain "x", path "/" gives "a=b; Domain=x; Path=/;
	 * Version=0"; version 1 wraps the value in double quotes.
	 */
	private String buildCookie(Cookie cookie) {
		StringBuilder sb = new StringBuilder();
		sb.append(cookie.getName());
		sb.append("=");
		if (cookie.getVersion() == 1) {
			sb.append("\"");
			sb.append(cookie.getValue());
			sb.append("\"");
		} else {
			sb.append(cookie.getValue());
		}

		sb.append("; Domain=");
		sb.append(cookie.getDomain());
		sb.append("; Path=");
		sb.append(cookie.getPath());
		sb.append("; Version=");
		sb.append(cookie.getVersion());
		return sb.toString();
	}

	
	public boolean isLoginUrl(String url) {
		boolean res=false;
		if(url!=null){
			String[] urls=Urls.URL_IDS_LOGIN.split("\\|");
			for(String s:urls){
				if(s.equals(url)||url.startsWith(s+"?")){
					res=true;
					break;
				}
			}
		}
		return res;
	}

	public String getSerial() {
		Context ctx=SeuMobileUtil.getContext();
		String serial = SeuMobileUtil.getUserSerialNo(ctx);
		Log.d("getSerial:", serial);
		return serial;
	}

	/**
	 * Empties both the shared HTTP cookie store and the WebView cookies, so neither client keeps
	 * the session.
	 */
	public void clearCookie() {
		SeuHttpClient.getClient().cookieStore().clear();
		CookieManager cookieManager = SeuMobileUtil.getCookieManager();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	public static final int PUSH_REGISTER_ERROR = -10; // 极光推送手机注册失败

}
