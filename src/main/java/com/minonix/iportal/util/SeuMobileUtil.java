/*
 * Static helper hub for the Android client. It holds a process-wide Context, a cookie manager, a
 * cached User and a fallback push id in static fields, and offers device info, login routing,
 * preference-backed user and chat-draft lookups, and asynchronous server calls for file checks,
 * uploads, albums and app validation codes. setContext must run first, because getProcessName,
 * getCookieManager, getCurrentUser(), preIntent and the upload callbacks all read the stored
 * Context. Picture sharing is a callback chain: checkFileExist(AlbumPicture) sets boxId and checks
 * quota through checkLimitAndSpace, then checkFileExist(id, file) picks uploadToServer or
 * secondUploadToServer from the server's answer. Each of those requests is registered with
 * FileDownMngr under the picture id, and results reach callers through the listener interfaces at
 * the end and through events posted on BusProvider.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.jpush.android.api.JPushInterface;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.IndexAdapter;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.AttributesItem;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeuMobileUtil {

	/**
	 * Broadcast action that the receiver registered in setContext listens for; the intent's
	 * "jpushId" extra becomes the fallback id returned by getJpushId.
	 */
	public static final String ACTION_JPUSHID = "com.minonix.iportal.util.SeuMobileUtil_jpushId";
	public static final String ACTION_LOGIN = "com.minonix.iportal.util.SeuMobileUtil_login";
	public static String Site_Select_Time = "siteSelectTime";
	public static String Article_Site_Select_Time = "articleSiteSelectTime";
	public static String Dept_Select_Time = "deptSelectTime";
	public static String Rss_Column_Time = "rssColumnTime";
	public static String Rss_Main_Column_Time = "rssMainColumnTime";
	public static String Navigation_Rss_Column_Time = "navigationRssTime";
	public static String Column_Time = "columnTime";
	public static String HomePage_Time = "homePageTime";
	public static String USER_PASSWORD = "USER_PASSWORD";
//	boxId是聊天是发送附件或视频时确定发送接收的账号
	public static String boxId = "";

	/**
	 * Finds this process's name by matching the current pid against the running process list, and
	 * returns null when no entry matches. It reads the Context stored by setContext, so it cannot
	 * be called before that.
	 */
	public static String getProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	/**
	 * Stores the Context that every helper without a Context parameter relies on. It drops the
	 * cached CookieManager so getCookieManager rebuilds it for the new context, and it registers a
	 * receiver for ACTION_JPUSHID.
	 */
	public static void setContext(Context cont) {
		SeuMobileUtil.context = cont;
		cookieManager = null;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_JPUSHID);
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ACTION_JPUSHID.equals(action)) {
					String jpushId = intent.getStringExtra("jpushId");
					setJpushId(jpushId);
				}
			}
		};
		// The receiver lives on the stored context and forwards the broadcast id to setJpushId,
		// which fills the fallback used by getJpushId.
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Prefers the push SDK's registration id. When that is null or empty, it returns the id last
	 * delivered by the ACTION_JPUSHID broadcast, which is itself null until such a broadcast
	 * arrives.
	 */
	public static String getJpushId() {
		String id = JPushInterface.getRegistrationID(SeuMobileUtil.getContext());
		if(id == null || id.length() <= 0){
			id = jpushId;
		}
		return id;
	}

	public static void setJpushId(String jpushId) {
		SeuMobileUtil.jpushId = jpushId;
	}

	/**
	 * Returns 1 when the persisted "loginType" is "OAuth" or "WebView", and 0 otherwise, including
	 * when the key is unset. analyzeClientConfig writes this key from the server config, and
	 * preIntent and backToLoginActivity use the value 1 to choose OauthLoginActivity.
	 */
	public static int getLoginType(Context ct) {
		int result = 0;
		String loginType = PreferenceUtil.getInstance(ct).queryPersistSysString(
				"loginType");

		if ("OAuth".equals(loginType) || "WebView".equals(loginType)) {
			return 1;
		}

		return result;
	}

	/**
	 * Cuts the title to length characters and appends "...": length 5 and "Hello world" give
	 * "Hello...". A null title, or one no longer than length, is returned unchanged, and a cut
	 * result is three characters longer than length.
	 */
	public static String handleTitle(int length, String title) {
		if (title != null && title.length() > length) {
			return title.substring(0, length) + "...";
		}
		return title;
	}

	public static String getPhoneModel() {
		return android.os.Build.MODEL;
	}
	/**
	 * Joins the release string to the prefix with no separator, so release "4.4" gives
	 * "android4.4".
	 */
	public static String getPhoneRelease(){
		return "android"+android.os.Build.VERSION.RELEASE;
	}
	/**
	 * Runs the getprop shell command and collects every output line, each followed by "\r\n", so a
	 * one-line value comes back with a trailing CRLF. An IOException returns null, and the reader
	 * is closed in the finally block either way.
	 */
	public static String getSystemProperties(String propName) {
		StringBuilder content = new StringBuilder();
		BufferedReader input = null;
		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()),
					1024);
			String line;
			while ((line = input.readLine()) != null) {
				content.append(line).append("\r\n");
			}
		} catch (IOException e) {
			SeuLogUtil.error(e);
			return null;
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					SeuLogUtil.error(e);
				}
		}
		return content.toString();
	}

	/**
	 * Runs the same command as getSystemProperties but returns only the first output line, without
	 * a terminator. It returns null when the output is empty or the command fails with an
	 * IOException.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()),
					1024);
			line = input.readLine();
			input.close();
		} catch (IOException e) {
			SeuLogUtil.error(e);
			return null;
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					SeuLogUtil.error(e);
				}
		}
		return line;
	}

	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED. Otherwise, including
	 * read-only mounts, it returns null, which callers must handle.
	 */
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		if (sdDir == null) {
			return null;
		}
		return sdDir.toString();
	}

	/**
	 * Reads the device hash saved by setUserSerialNoMd5. A missing value is normalized to an empty
	 * string, so the result is never null; parseUser and getAppValidCode send this value as the
	 * device.
	 */
	public static String getUserSerialNoMd5(Context ctx) {
		String mobileId = PreferenceUtil.getInstance(ctx).queryPersistSysString(
				"USER_SERIAL_NUMBER_MD5");
		if (mobileId == null || mobileId.equals("")) {
			mobileId = "";
		}
		return mobileId;
	}

	/**
	 * Returns a persisted device serial and creates it on first use. The new value is "0" followed
	 * by the telephony device id, or "0" followed by a random UUID when that attempt leaves length
	 * 0 or 1.
	 */
	public static String getUserSerialNo(Context ctx) {
		String mobileId = PreferenceUtil.getInstance(ctx).queryPersistSysString(
				"USER_SERIAL_NUMBER");
		if (mobileId == null || mobileId.length() == 0) {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				mobileId = "0" + tm.getDeviceId();
			}
			// A length of 1 means only the "0" prefix was added, which happens when the device id
			// string was empty.
			if (mobileId.length() == 0 || mobileId.length() == 1) {
				mobileId = "0"
						+ UUID.randomUUID().toString();
			}
			// Saving the value, including a random UUID fallback, keeps the serial the same across
			// calls and launches.
			PreferenceUtil.getInstance(ctx).savePersistSys("USER_SERIAL_NUMBER",
					mobileId);
		}
		return mobileId;
	}
	public static void setUserSerialNoMd5(Context ctx, String mobileId){
		PreferenceUtil.getInstance(ctx).savePersistSys(
				"USER_SERIAL_NUMBER_MD5", mobileId);
	}

	/**
	 * Set only by setContext and read by most helpers that take no Context argument, including the
	 * anonymous HTTP callbacks.
	 */
	private static Context context;
	/**
	 * Created lazily by getCookieManager and reset to null by setContext.
	 */
	private static CookieManager cookieManager;
	/**
	 * Cache of the logged-in user. parseUser fills it, clearCurrentUser empties it, and
	 * getCurrentUser prefers it over re-parsing preferences.
	 */
	private static User user;
	/**
	 * Fallback push id, written by the ACTION_JPUSHID receiver through setJpushId.
	 */
	private static String jpushId;

	/**
	 * Creates the CookieSyncManager for the stored context before fetching the CookieManager
	 * singleton. The result is cached until setContext clears it.
	 */
	public static CookieManager getCookieManager() {
		if (cookieManager == null) {
			CookieSyncManager.createInstance(SeuMobileUtil.context);
			cookieManager = CookieManager.getInstance();
		}
		return cookieManager;
	}

	/**
	 * Counts as logged in when the CurrentUser table has at least one row, and any SQL error
	 * counts as not logged in. This checks a different source than isLoginLocal, which reads the
	 * "login_user" preference.
	 */
	public static boolean hasLogin(Context ct) {
		boolean result = false;
		try {
			Dao<CurrentUser, Long> dao = DBHelper.getInstance(ct)
					.getCurrentUserDao();
			result = dao.countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return result;
	}

	public static void clearCurrentUser() {
		user = null;
	}

	/**
	 * Returns the cached user or, when there is none, parses the "login_user" preference JSON.
	 * parseUser also fills the cache, so later calls skip parsing. The result is null when the
	 * preference is missing, empty or unparsable.
	 */
	public static User getCurrentUser(Context context) {
		User resultUser;
		if (user == null) {
			String json = PreferenceUtil.getInstance(context)
					.queryPersistSysString("login_user");
			resultUser = parseUser(json);
		} else {
			resultUser = user;
		}
		return resultUser;
	}

	/**
	 * Same lookup as the overload, but using the Context stored by setContext.
	 */
	public static User getCurrentUser() {
		User resultUser = null;
		resultUser = getCurrentUser(context);
		return resultUser;
	}

	/**
	 * 把预登陆的 返回json的值，赋值给当前用户
	 */
	public static User parseUser(String json) {
		// Every key read below must be present, or getLong or getString throws JSONException,
		// which is logged and leaves a null result. The new User is written to the static cache as
		// it is built.
		User result = null;
		if (json != null && json.length() != 0) {
			try {
				JSONObject obj = new JSONObject(json);
				user = new User();
				user.setId(obj.getLong("userId"));
				user.setUserName(obj.getString("username"));
				user.setLoginName(obj.getString("loginName"));
				user.setUxid(obj.getString("uxid"));
				// An empty uxid falls back to the numeric id as text, so userId 42 gives uxid
				// "42".
				if (user.getUxid() == null || user.getUxid().equals("")) {
					user.setUxid(user.getId() + "");
				}
				// Only the exact string "1" sets hasPhoto; "0", "true" and anything else give
				// false.
				user.setHasPhoto(obj.getString("hasPhoto").equals("1"));
				user.setActivated(true);
				user.setSex(obj.getString("sex"));
				String device = obj.getString("device");
				user.setDevice(device);
				// When the server sends no device, the locally saved hash is used instead. If that
				// is also empty, the stored login JSON is blanked and the cache is cleared, so
				// isLoginLocal and getCurrentUser then see no user.
				if (StringUtil.isEmpty(device)) {
					String p_device = getUserSerialNoMd5(context);
					if(StringUtil.isEmpty(p_device)){
						PreferenceUtil.getInstance(context)
						.savePersistSys("login_user", "");
						user = null;
						return result;
					}
					user.setDevice(p_device);
				}
				
				result = user;
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
		}
		return result;
	}

	/*
	 * 启动登陆界面，
	 */
	public static void startLoginActivity(Context ctx) {
		// Starts the OAuth or the plain login screen chosen by preIntent, launched through the
		// supplied context.
		Intent intent = preIntent();
		ctx.startActivity(intent);
	}

	/**
	 * Uses request code 3002, which the caller's onActivityResult has to match to recognise the
	 * login result.
	 */
	public static void startLoginActivityForResult(Activity activity) {
		startLoginActivityForResult(activity, 3002);
	}

	public static void startLoginActivityForResult(SherlockFragment fragment) {
		startLoginActivityForResult(fragment, 3002);
	}

	/**
	 * Request code 3045 lets the caller tell this launch apart from the 3002 launches.
	 */
	public static void startLoginActivityForResultToDialog(Activity activity) {
		startLoginActivityForResult(activity, 3045);
	}

	public static void startLoginActivityForResult(Activity activity,
			int requestCode) {
		Intent intent = preIntent();
		activity.startActivityForResult(intent, requestCode);
	}

	private static void startLoginActivityForResult(SherlockFragment fragment,
			int requestCode) {
		Intent intent = preIntent();
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Chooses the login activity class from getLoginType on the stored context. The intent carries
	 * no extras, unlike the intent built in backToLoginActivity.
	 */
	private static Intent preIntent() {
		Intent intent;

		if (getLoginType(context) == 1) {
			intent = new Intent(context, OauthLoginActivity.class);
		} else {
			intent = new Intent(context, LoginActivity.class);
		}
		return intent;
	}

	/**
	 * Returns true when at least one activity resolves the intent, so a caller can test an intent
	 * before starting it instead of handling ActivityNotFoundException.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		return list != null && list.size() > 0;
	}

	/**
	 * Inserts the row through the CurrentUser DAO, after which hasLogin sees a count above zero.
	 * SQL errors are printed and logged.
	 */
	public static boolean insertUserInfo(Context ct, CurrentUser user) {
		try {
			Dao<CurrentUser, Long> dao = DBHelper.getInstance(ct)
					.getCurrentUserDao();
			dao.create(user);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return false;
	}

	/**
	 * Acts only when no login JSON is stored, and does nothing otherwise. It opens the login
	 * screen that getLoginType selects and passes MyMainActivity.class as the "backClass" extra.
	 */
	public static void backToLoginActivity(Context ct) {
		String userJson = PreferenceUtil.getInstance(ct).queryPersistSysString(
				"login_user");
		if (userJson == null || userJson.length() <= 0) {
			if (getLoginType(ct) == 1) {
				Intent intent = new Intent(ct, OauthLoginActivity.class);
				intent.putExtra("backClass", MyMainActivity.class);
				ct.startActivity(intent);
			} else {
				Intent intent = new Intent(ct, LoginActivity.class);
				intent.putExtra("backClass", MyMainActivity.class);
				ct.startActivity(intent);
			}
		}
	}

	/**
	 * 本地判断是否登陆
	 */
	public static boolean isLoginLocal(Context ct) {
		// Stored JSON of length 0 or 1 counts as not logged in. Any longer value counts as logged
		// in only when its "loginName" is non-empty, and a malformed JSON or a missing key is
		// logged and leaves false.
		String userJson = PreferenceUtil.getInstance(ct).queryPersistSysString(
				"login_user");
		boolean isLogin = false;
		if (userJson == null || userJson.length() <= 1) {
			isLogin = false;
		} else {
			try {
				JSONObject json = new JSONObject(userJson);
				String userName = json.get("loginName").toString();
				if (userName == null || userName.isEmpty()) {
					isLogin = false;
				} else {
					isLogin = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		return isLogin;
	}

	/**
	 * 获取设备屏键大小
	 */
	public static String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width comes first, in pixels, e.g. "1080*1920".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 获取每行可定义APP数量
	 */
	public static int getIndexAppCols(Context context) {
		int width = getScreenWidth(context);
		// The pixel width is converted to dp because the cell sizes below are in dp. If the width
		// comes out as 360 dp, (360 - 20) / (55 + 20) = 4 columns; integer division drops any
		// partial cell.
		int widthDp = UICommonUtil.px2dp(context, width);// 获取当前屏幕的DP值
		int maxCol = (widthDp - 20) / (55 + 20);// 屏幕宽度减去两边10的padding
		return maxCol;
	}

	/**
	 * Reads the row count from the "indexAppRows" preference, which analyzeClientConfig seeds, and
	 * defaults to 2 when it is unset or empty. A non-numeric stored value throws
	 * NumberFormatException.
	 */
	public static int getIndexAppRows(Context context) {
		String indexAppRowsStr = PreferenceUtil.getInstance(context)
				.queryPersistSysString("indexAppRows");
		if(indexAppRowsStr != null && !indexAppRowsStr.equals("")){
			 return Integer.parseInt(indexAppRowsStr);
		}
		return 2;
	}

	/**
	 * Total app slots on the index page, e.g. 2 rows times 4 columns gives 8.
	 */
	public static int getIndexAppTotal(Context context) {
		return getIndexAppRows(context) * getIndexAppCols(context);
	}

	/**
	 * Returns 0 when nobody is logged in, so the "u:" ids built from it elsewhere in this class
	 * become "u:0".
	 */
	public static long getLoginUserId(Context ct) {
		long userId = 0L;
		User user = getCurrentUser(ct);
		if (user != null) {
			userId = user.getId();
		}
		return userId;
	}
	/**
	 * Multiplies density by 160 and truncates: density 1.5 gives "240" and 2.75 gives "440".
	 */
	public static String getScreenDpi() {
		float d = context.getResources().getDisplayMetrics().density;
		return String.valueOf((int) (160 * d));
	}

	/**
	 * Upserts the system conversation, with target "b:0" for the current user, and the chat row
	 * with fixed id "-1". Repeated calls therefore overwrite these rows instead of adding new
	 * ones. The welcome text depends on the Urls flags.
	 */
	public static void initChatAndConv(Context ctx) {
		Dao<Chat, String> chatDao = null;
		Dao<Conversation, Long> convDao = null;
		try {
			chatDao = DBHelper.getInstance(ctx).getChatDao();
			convDao = DBHelper.getInstance(ctx).getConversationDao();

			QueryBuilder<Conversation, Long> builder = convDao.queryBuilder();
			Conversation conv = builder.where().eq("targetId", "b:0").and()
					.eq("userId", "u:" + getLoginUserId(ctx)).queryForFirst();
			// A new conversation gets id -1, while an existing one keeps its id so that
			// createOrUpdate updates it.
			if (conv == null) {
				conv = new Conversation();
				conv.setId(-1L);
			}
			// Precedence: IndexCardType 0 picks the first greeting, otherwise NeedMsg chooses
			// between the other two. The NanWaiTeacher check runs afterwards and overrides
			// whichever was chosen.
			if (Urls.IndexCardType == 0) {
				conv.setMsgContent("欢迎使用星河大学官方移动门户！");
			} else {
					if(Urls.NeedMsg == 0){
						conv.setMsgContent("欢迎使用消息通知！");
					}else{
						conv.setMsgContent("欢迎使用即时消息！");
					}
			}
			if (Urls.NanWaiTeacher == 1) {
				conv.setMsgContent("欢迎使用青松学堂移动APP");
			}

			conv.setUserId("u:" + getLoginUserId(ctx));
			conv.setTargetId("b:0");
			conv.setIsTroubleFree(0);
			conv.setTimeStamp(System.currentTimeMillis());
			conv.setMsgTimeStamp(System.currentTimeMillis());
			conv.setTargetName("系统消息");
			// The unread count is set back to 1 on every call, so the welcome conversation shows
			// as unread again.
			conv.setUnReadCount(1);
			convDao.createOrUpdate(conv);
			// The chat id "-1" is not tied to a user, so one row is shared and its myId is
			// rewritten for whoever is logged in now.
			Chat chat = chatDao.queryForId("-1");
			if (chat == null) {
				chat = new Chat();
				chat.setId("-1");
			}
			chat.setMessageType(Chat.MESSAGETYPE_SYSTEM);
			chat.setImReadtype("0");
			chat.setImUnReadStyle("app");
			chat.setInOut(Chat.IN);
			chat.setTimeStamp(System.currentTimeMillis());
			chat.setChatterId("b:0");
			chat.setMyId("u:" + getLoginUserId(ctx));
			chat.setBusinessType(1);
			chat.setContentType(Chat.CONTENT_TYPE_IM_MIX);
			// Content follows the same order as the conversation text, with one more override:
			// TargetType 49 runs last, so it wins even when NanWaiTeacher is also 1.
			if (Urls.IndexCardType == 0) {
				chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用星河大学官方移动门户，在这里您可以使用教务、办公、校园资讯等各类方便快捷的服务，让您的校园生活更简单，更舒心。在使用过程中有任何疑问和建议，欢迎拨打咨询电话000-00000000。</html>");
			} else {
				if (Urls.NeedMsg == 0) {
					chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎登陆手机客户端！您现在可以收到学校重要通知消息啦！</html>");
				} else {
					chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用即时消息！您可以和通讯录中的联系人聊天了！如果对方设置了不接收陌生人消息，您需先申请加为好友，对方同意后就可以开心畅聊了。</html>");
				}
			}

			if (Urls.NanWaiTeacher == 1) {
				chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用青松学堂移动APP，这里有便捷的交流方式、多样的办公应用，我们将为您带来全新高效的办公体验，快来试试吧！</html>");
			}
			if(Urls.TargetType == 49){
				chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用远航集团移动门户，它提供公司内部及相关单位组织架构和人员的通讯录功能，并可实时查看最新的新闻资讯、日常待办、工程待办、及各类管理信息，让工程管理更方便更快捷……</html>");
			}
			// An SQL error here, or at any earlier step, skips the remaining writes, though the
			// conversation may already be saved.
			chatDao.createOrUpdate(chat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * Replaces a fixed set of numeric character references with their characters, then trims; for
	 * example "&#60;b&#62;" becomes "<b>". Because "&#38;" is replaced after "&#60;", the input
	 * "&#38;#60;" ends as "&#60;" and not "<". Unlike the other helpers, this is an instance
	 * method.
	 */
	public String escapeCharacter(String str) {
		str = str.replaceAll("&#8194;", " ").replaceAll("&#8195;", " ")
				.replaceAll("&#160;", " ").replaceAll("&#60;", "<")
				.replaceAll("&#62;", ">").replaceAll("&#38;", "&")
				.replaceAll("&#34;", "\"").replaceAll("&#169;", "©")
				.replaceAll("&#174;", "®").replaceAll("&#8482;", "™")
				.replaceAll("&#215;", "×").replaceAll("&#247;", "÷")
				.replaceAll("&#8226;", "•");
		return str.trim();
	}

	/**
	 * 获取当前前台Activity类名
	 */
	public static String getCurrentActivityClassPath() {
		// Returns the class name of the top activity in the most recent task, or null when any
		// step yields nothing. On recent Android versions getRunningTasks reports only the app's
		// own tasks.
		ActivityManager am = (ActivityManager) SeuMobileUtil.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo cinfo = null;
		if (runningTasks != null && runningTasks.size() > 0)
			cinfo = runningTasks.get(0);
		ComponentName component = null;
		if (cinfo != null)
			component = cinfo.topActivity;
		String componentName = null;
		if (component != null)
			componentName = component.getClassName();
		return componentName;
	}

	/**
	 * 跳转小米自启动管理页面
	 */
	public static void startSecurity(Context context) {
		// Opens a vendor auto-start settings screen, named by a fixed action, package and class,
		// and passes this app's package name. NEW_TASK allows the start from a non-activity
		// context, and when the screen is absent the exception is only logged.
		try {
			Intent localIntent = new Intent(
					"miui.intent.action.OP_AUTO_START");
			localIntent.setClassName("com.miui.securitycenter",
					"com.miui.permcenter.autostart.AutoStartManagementActivity");
			localIntent.putExtra("extra_pkgname", context.getPackageName());
			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(localIntent);
		} catch (ActivityNotFoundException e) {
			SeuLogUtil.error(e);
		}
	}

	// 构建通用参数
	public static Intent buildSignIntent(final Context ctx, MicroApp app) {
		// Builds an Intent carrying a micro app's sign values and user fields; a null app yields
		// an empty Intent. The sign values come from SettingManager.getValidCode, and a null
		// result skips them.
		Intent intent = new Intent();
		if (app != null) {
			User user = SeuMobileUtil.getCurrentUser();
			JSONObject obj = SettingManager.getValidCode(ctx, app);
			if (obj != null) {
				// All eight keys are read in order, so a missing key throws, which keeps the
				// extras already set and drops the rest.
				try {
					intent.putExtra("iportal.timestamp",
							obj.getString("iportal.timestamp"));
					intent.putExtra("iportal.nonce",
							obj.getString("iportal.nonce"));
					intent.putExtra("iportal.signature",
							obj.getString("iportal.signature"));
					intent.putExtra("iportal.signature2",
							obj.getString("iportal.signature2"));
					intent.putExtra("iportal.ip", obj.getString("iportal.ip"));
					intent.putExtra("iportal.signature3",
							obj.getString("iportal.signature3"));
					intent.putExtra("iportal.device",
							obj.getString("iportal.device"));
					intent.putExtra("iportal.group",
							obj.getString("iportal.group"));
				} catch (JSONException e) {
					Log.e("buildSigIntent", "buildSigIntent" + e.getMessage());
					SeuLogUtil.error(e);
				}
			}
			// authType 0 or 1 adds the user id, uxid and name, each an empty string when nobody is
			// logged in. authType 3 adds the same fields plus the app's proxy name and password,
			// and any other value adds no user fields.
			if (app.getAuthType() == 0 || app.getAuthType() == 1) {
				intent.putExtra("iportal.uid", user == null ? "" : user.getId()
						+ "");
				intent.putExtra("iportal.uxid", user == null ? "" : user
						.getUxid());
				intent.putExtra("iportal.uname", user == null ? ""
						: user.getUserName());
			} else if (app.getAuthType() == 3) {
				intent.putExtra("iportal.uid", user == null ? "" : user.getId()
						+ "");
				intent.putExtra("iportal.uxid", user == null ? "" : user
						.getUxid());
				intent.putExtra("iportal.uname", user == null ? ""
						: user.getUserName());
				intent.putExtra("iportal.proxyUid", app.getProxyUserName());
				intent.putExtra("iportal.proxyCredit", app.getProxyPassword());
			}
			// All five keys must be present in the chat map, because each value is converted with
			// toString before being copied as a string extra.
			if (app.getChatParams() != null) {
				Map<String, String> param = app.getChatParams();
				intent.putExtra("iportal.im.imid", param.get("iportal.im.imid")
						.toString());
				intent.putExtra("iportal.im.recvUid", param
						.get("iportal.im.recvUid").toString());
				intent.putExtra("iportal.im.recvUxid", param
						.get("iportal.im.recvUxid").toString());
				intent.putExtra("iportal.im.recvBoxId", param
						.get("iportal.im.recvBoxId").toString());
				intent.putExtra("ucp_sendMsgId", param.get("ucp_sendMsgId")
						.toString());
			}
		}
		return intent;
	}

	/**
	 * URL-parameter counterpart of buildSignIntent, joined with "&" by ParameterMap. It also
	 * records a visit statistic through AppOperationUtil before reading the sign values, which the
	 * Intent version does not.
	 */
	public static ParameterMap buildSignUrlParam(final Context ctx,
			MicroApp app) {
		ParameterMap params = new ParameterMap("&");
		if (app != null) {
			User user = SeuMobileUtil.getCurrentUser();
			AppOperationUtil.saveVisitStatistic(app, ctx);
			JSONObject obj = SettingManager
					.getValidCode(ctx, app);
			if (obj != null) {
				try {
					params.putParameter("iportal.timestamp",
							obj.getString("iportal.timestamp"));
					params.putParameter("iportal.nonce",
							obj.getString("iportal.nonce"));
					params.putParameter("iportal.signature",
							obj.getString("iportal.signature"));
					params.putParameter("iportal.signature2",
							obj.getString("iportal.signature2"));
					params.putParameter("iportal.ip",
							obj.getString("iportal.ip"));
					params.putParameter("iportal.signature3",
							obj.getString("iportal.signature3"));
					params.putParameter("iportal.device",
							obj.getString("iportal.device"));
					params.putParameter("iportal.group",
							obj.getString("iportal.group"));
				} catch (JSONException e) {
					Log.e("buildSignUrlParam",
							"buildSignUrlParam" + e.getMessage());
					SeuLogUtil.error(e);
				}
			}
			// Uses the same authType branching as buildSignIntent; only the parameter order
			// differs.
			if (app.getAuthType() == 0 || app.getAuthType() == 1) {
				params.putParameter("iportal.uid", user == null ? "" : user
						.getId() + "");
				params.putParameter("iportal.uname", user == null ? "" : user
						.getUserName());
				params.putParameter("iportal.uxid", user == null ? "" : user
						.getUxid());
			} else if (app.getAuthType() == 3) {
				params.putParameter("iportal.uid", user == null ? "" : user
						.getId() + "");
				params.putParameter("iportal.uname", user == null ? "" : user
						.getUserName());
				params.putParameter("iportal.uxid", user == null ? "" : user
						.getUxid());
				params.putParameter("iportal.proxyUid", app.getProxyUserName());
				params.putParameter("iportal.proxyCredit", app.getProxyPassword());
			}
			if (app.getChatParams() != null) {
				Map<String, String> param = app.getChatParams();
				params.putParameter("iportal.im.imid", param.get("iportal.im.imid")
						.toString());
				params.putParameter("iportal.im.recvUid", param
						.get("iportal.im.recvUid").toString());
				params.putParameter("iportal.im.recvUxid", param
						.get("iportal.im.recvUxid").toString());
				params.putParameter("iportal.im.recvBoxId", param
						.get("iportal.im.recvBoxId").toString());
				params.putParameter("ucp_sendMsgId", param.get("ucp_sendMsgId").toString());
			}
		}
		return params;
	}

	// 检查文件是否已上传到服务器
	public static void checkFileExist(File file,
			final CheckFileExistListener listener) {
		// Sends the full, head and tail hashes from FileMetaUtil. Result "1" with non-empty data
		// means the server already knows the file, and that data goes to doSecondUpload. Every
		// other outcome calls doUpload: HTTP failure, another result, empty data or a JSON error.
		RequestParams params = new RequestParams();
		String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
		String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
		String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
		params.put("fullMD5", fullMd5);
		params.put("headMD5", headMd5);
		params.put("tailMD5", footMd5);
		SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						listener.doUpload();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response != null
									&& response.getString("result")
											.equals("1")) {
								String data = response.getString("data");
								if (data == null || data.length() <= 0) {
									// 没有上传过，直接上传即可
								} else {
									// The return skips both doUpload and the superclass onSuccess.
									listener.doSecondUpload(data);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						listener.doUpload();
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Maps attributes to a visibility label. A null or empty list, or a single "p", gives "(不公开)",
	 * and a single "a" gives "(公开)". Anything else, including several entries, gives "(半公开)".
	 */
	public static String getAttributePriviledge(
			ArrayList<AttributesItem> attributes) {
		String returnStr = "";
		if (attributes == null || attributes.size() == 0) {
			returnStr = "(不公开)";
		} else if (attributes.size() == 1
				&& "p".equals(attributes.get(0).getId())) {
			returnStr = "(不公开)";
		} else if (attributes.size() == 1
				&& "a".equals(attributes.get(0).getId())) {
			returnStr = "(公开)";
		} else {
			returnStr = "(半公开)";
		}
		return returnStr;
	}

	/**
	 * 检查共享时文件是否已上传到服务器
	 */
	public static void checkFileExist(final AlbumPicture pic,
			final UploadFileListener listener) {
		// Sets the shared boxId to "b:" plus the album's box id before the quota check, because
		// checkLimitAndSpace and uploadToServer send it. Nothing happens when the picture JSON has
		// no local path. Otherwise a passed check goes on to checkFileExist keyed by the photo id.
		boxId = "b:" + pic.getBoxId();
		final GroupPicture picture = ReflectUtil.fromJsonString(
				pic.getPicContent(), GroupPicture.class);
		if (picture != null && picture.getPic() != null
				&& picture.getPic().getPath() != null
				&& picture.getPic().getPath().length() > 0) {
			final File file = new File(picture.getPic().getPath());
			// The file's byte length is the size checked; File.length() is 0 for a missing file.
			checkLimitAndSpace(file.length(), new CheckLimitSpaceListener() {

				@Override
				public void checkFail() {
					try {
						Dao<AlbumPicture, String> picDao = DBHelper
								.getInstance(context).getAlbumPictureDao();
						// Marks every row in this album and box whose state is 1 or 2, not only
						// this picture, with state 3.
						picDao.executeRaw(
								"update t_m_albumpicture set state=3 where albumId=? and boxId=? and (state=1 or state=2)",
								pic.getAlbumId(), pic.getBoxId());
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}

				@Override
				public void checkDone() {
					checkFileExist(pic.getPhotoId(), file, listener);
				}
			});
		}

	}

	/**
	 * Like the listener variant, but it acts on the answer itself: a known file goes to
	 * secondUploadToServer and anything else to uploadToServer. Both follow-ups register their own
	 * requests under the same id.
	 */
	public static void checkFileExist(final String id, final File file,
			final UploadFileListener listener) {
		RequestParams params = new RequestParams();
		String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
		String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
		String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
		params.put("fullMD5", fullMd5);
		params.put("headMD5", headMd5);
		params.put("tailMD5", footMd5);
		RequestHandle request = SeuHttpClient.getClient().post(
				Urls.MSG_CHECK_FILE_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						uploadToServer(id, file, listener);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response != null
									&& response.getString("result")
											.equals("1")) {
								String data = response.getString("data");
								if (data == null || data.length() <= 0) {
									// 没有上传过，直接上传即可
								} else {
									secondUploadToServer(id, file, listener);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						uploadToServer(id, file, listener);
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
		// Registering right after posting lets FileDownMngr track the check while it is in flight
		// under the picture id.
		FileDownMngr.getInstance().uploadTask(id, request);
	}

	/**
	 * 上传文件到服务器进行分享
	 */
	private static void uploadToServer(final String id, final File file,
			final UploadFileListener listener) {
		// Multipart body: a Base64 thumbnail of the decoded image with its size, the raw file, its
		// extension, its name, the shared boxId as recipient and "u:" plus the user id as sender.
		RequestParams params = new RequestParams();
		try {
			Bitmap bitmap = ImageUtil.readBitmapAutoSize(file.getAbsolutePath());
			String data = ImageUtil.imgToBase64(bitmap);
			params.put("thumb", data);
			params.put("thumbFormat", "jpg");
			params.put("thumbWidth", bitmap.getWidth());
			params.put("thumbHeight", bitmap.getHeight());
			params.put("upload", file,
					RequestParams.APPLICATION_OCTET_STREAM);
			// The extension is taken after the last dot: "photo.jpg" gives "jpg" and "README"
			// gives "". secondUploadToServer keeps the dot instead.
			int index = file.getName().lastIndexOf(".");
			if (index != -1) {
				params.put("format", file.getName().substring(index + 1));
			} else {
				params.put("format", "");
			}
			params.put("fileName", file.getName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		params.put("toUserId", boxId);
		params.put("fromUserId", "u:" + getLoginUserId(getContext()));
		RequestHandle request = SeuHttpClient.getClient().post(
				Urls.MSG_FILE_UPLOAD_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Failure and cancel both set the stored row's state to 3, call uploadDone
						// with empty ids and post "upload_failure". When no row exists for the id,
						// they return early and skip both the listener and the event.
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						try {
							Dao<AlbumPicture, String> picDao = DBHelper
									.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
							AlbumPicture pic = picDao.queryForId(id);
							if (pic == null) {
								return;
							}
							pic.setState(3);
							picDao.createOrUpdate(pic);
							listener.uploadDone("", "");
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						BusProvider.getInstance().post(
								new NetWorkEvent(id, "upload_failure"));
					}

					@Override
					public void onCancel() {
						super.onCancel();
						try {
							Dao<AlbumPicture, String> picDao = DBHelper
									.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
							AlbumPicture pic = picDao.queryForId(id);
							if (pic == null) {
								return;
							}
							pic.setState(3);
							picDao.createOrUpdate(pic);
							listener.uploadDone("", "");
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						BusProvider.getInstance().post(
								new NetWorkEvent(id, "upload_failure"));
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
						// Integer percentage: 512 of 2048 bytes gives 25. The value is stored in
						// FILE_PROCESS under the id, and a ProgressEvent with that id is posted.
						// An empty id skips both.
						int process = (int) (bytesWritten * 100 / totalSize);
						if (id.length() > 0) {
							SettingManager.FILE_PROCESS.put(id, process);
							BusProvider
									.getInstance()
									.post(new ProgressEvent(
											id,
											0));
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The progress entry is removed on any success callback, so a finished
						// upload no longer has a stored percentage.
						if (id.length() > 0
								&& SettingManager.FILE_PROCESS
										.containsKey(id)) {
							SettingManager.FILE_PROCESS.remove(id);
						}
						String resId = "";
						String thumbId = "";
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject data = response
											.getJSONObject("data");
									resId = data.getString("resId");
									thumbId = data.getString("thumbId");
									Log.e("onSuccess", resId + "\n" + thumbId);
								} else {
									SeuLogUtil.error(toString(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// uploadDone is called even when the result is not "1" or parsing fails,
						// with empty strings then, so an empty resId is how the listener sees a
						// rejected upload.
						listener.uploadDone(resId, thumbId);
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
		FileDownMngr.getInstance().uploadTask(id, request);
	}

	/**
	 * 上传文件信息到服务器进行分享
	 */
	private static void secondUploadToServer(final String id, final File file,
			final UploadFileListener listener) {
		// Sends no file bytes, only a JSON signature (three hashes, the extension, the name) and
		// an empty thumbnail object "{}", to the second-upload URL.
		RequestParams params = new RequestParams();
		String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
		String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
		String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
		JSONObject fileSign = new JSONObject();
		try {
			fileSign.put("fullMD5", fullMd5);
			fileSign.put("headMD5", headMd5);
			fileSign.put("tailMD5", footMd5);
			int index = file.getName().lastIndexOf(".");
			if (index != -1) {
				// The format keeps the dot here, so "photo.jpg" gives ".jpg", unlike "jpg" in
				// uploadToServer.
				fileSign.put("format", file.getName().substring(index));
			} else {
				fileSign.put("format", "");
			}
			fileSign.put("name", file.getName());
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		params.put("fileSign", fileSign.toString());
		params.put("thumb", "{}");
		RequestHandle request = SeuHttpClient.getClient().post(
				Urls.MSG_FILE_SECOND_UPLOAD_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Failure sets state 3 and posts "upload_failure" but, unlike
						// uploadToServer, does not call the listener; this handler also has no
						// onCancel override.
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						try {
							Dao<AlbumPicture, String> picDao = DBHelper
									.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
							AlbumPicture pic = picDao.queryForId(id);
							if (pic == null) {
								return;
							}
							pic.setState(3);
							picDao.createOrUpdate(pic);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						BusProvider.getInstance().post(
								new NetWorkEvent(id, "upload_failure"));
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
						int process = (int) (bytesWritten * 100 / totalSize);
						if (id.length() > 0) {
							SettingManager.FILE_PROCESS.put(id, process);
							BusProvider
									.getInstance()
									.post(new ProgressEvent(
											id,
											0));
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (id.length() > 0
								&& SettingManager.FILE_PROCESS
										.containsKey(id)) {
							SettingManager.FILE_PROCESS.remove(id);
						}
						// uploadDone runs only for result "1". Otherwise the reason is logged and
						// the listener is not called.
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject data = response
											.getJSONObject("data");
									String resId = data.getString("resId");
									String thumbId = data.getString("thumbId");
									Log.e("onSuccess", "-------" + resId + "\n"
											+ thumbId);
									listener.uploadDone(resId, thumbId);
								} else {
									SeuLogUtil.error(toString(),
											response.getString("reason"));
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
		FileDownMngr.getInstance().uploadTask(id, request);
	}

	/**
	 * 事件创建或编辑
	 */
	public static void createAlbum(final GroupAlbum album) {
		// An empty albumId creates the album; otherwise the album is edited and albumId is sent.
		// The cover picture is sent as JSON, or "{}" when there is none. On result "1" the album
		// object is updated in place and posted as a NetWorkEvent.
		RequestParams params = new RequestParams();
		params.put("subject", album.getSubject());
		params.put("remark",
				album.getRemark() == null ? "" : album.getRemark());
		params.put("boxId", album.getBoxId());
		if (album.getCoverPicture() != null
				&& album.getCoverPicture().getPicture() != null) {
			params.put("picture",
					ReflectUtil.toJsonString(album.getCoverPicture()
							.getPicture()));
		} else {
			params.put("picture", "{}");
		}
		String url;
		if (album.getAlbumId() == null || album.getAlbumId().length() == 0) {
			url = Urls.GROUP_CREATE_ALBUM_URL;
		} else {
			url = Urls.GROUP_EDIT_ALBUM_URL;
			params.put("albumId", album.getAlbumId());
		}
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// The cover's photo id is captured before it is overwritten,
									// so the code can later tell whether the cover had no server
									// photo yet.
									String tempId = album.getCoverPicture() == null ? null
											: album.getCoverPicture().getPhotoId();
									String photoId;
									// A create response carries a data object with albumId and
									// photoId, while an edit response carries the photo id as a
									// plain data string.
									if (album.getAlbumId() == null
											|| album.getAlbumId().length() == 0) {
										JSONObject data = response
												.getJSONObject("data");
										String albumId = data
												.getString("albumId");
										photoId = data.getString("photoId");
										if (album.getCoverPicture() != null)
											album.getCoverPicture().setPhotoId(
												photoId);
										album.setAlbumId(albumId);
										album.setPicContent(album
												.getCoverPicture() == null ? "{}"
												: ReflectUtil
														.toJsonString(album
																.getCoverPicture()));
									} else {
										photoId = response.getString("data");
										if (album.getCoverPicture() != null)
											album.getCoverPicture().setPhotoId(
												photoId);
										album.setPicContent(album
												.getCoverPicture() == null ? "{}"
												: ReflectUtil
														.toJsonString(album
																.getCoverPicture()));
									}
									BusProvider.getInstance().post(
											new NetWorkEvent(album));
									AlbumPicture pic = album.getCoverPicture();
									// The cover is saved locally as a new album picture only when
									// it has a non-empty resId and had no photo id before the
									// call. It gets state 0, isCover 0, the current user as
									// creator and the current time.
									if (pic != null && pic.getPicture() != null
											&& pic.getPicture().getPic()
													.getResId().length() > 0
											&& (tempId == null || tempId
													.length() == 0)) {
										pic.setAlbumId(album.getAlbumId());
										pic.setBoxId(album.getBoxId());
										pic.setCreaterId(SeuMobileUtil.getLoginUserId(SeuMobileUtil.context)
												+ "");
										pic.setPhotoId(photoId);
										pic.setCreaterName(SeuMobileUtil.getCurrentUser()
												.getUserName());
										pic.setCreateTime(System
												.currentTimeMillis() + "");
										pic.setIsCover(0);
										pic.setRemark("");
										pic.setState(0);
										pic.setSubCreateTime(DateUtil
												.getSubTime(System
														.currentTimeMillis()));
										pic.setPicContent(ReflectUtil
												.toJsonString(pic.getPicture()));
										try {
											Dao<AlbumPicture, String> picDao = DBHelper
													.getInstance(
															SeuMobileUtil.getContext())
													.getAlbumPictureDao();
											picDao.createOrUpdate(pic);
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
									}
								} else {
									SeuLogUtil.error(toString(),
											response.getString("reason"));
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
	 * 事件删除
	 */
	public static void deleteAlbum(final GroupAlbum album) {
		// Posts the album and box ids. On result "1" it posts NetWorkEvent("success") and touches
		// no local rows; failures go only to the superclass handler.
		RequestParams params = new RequestParams();
		params.put("albumId", album.getAlbumId());
		params.put("boxId", album.getBoxId());
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									BusProvider.getInstance().post(
											new NetWorkEvent("success"));
								} else {
									SeuLogUtil.error(toString(),
											response.getString("reason"));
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
	 * Requests a validation code with the app id, user id, uxid, open-type group, device hash and
	 * IP. Without a logged-in user it reports false at once and sends nothing.
	 */
	public static void getAppValidCode(final MicroApp app,
			final IndexAdapter.OnGetAppValidateCodeSuccess success) {
		RequestParams params = new RequestParams();
		final User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			success.onSucess(false);
			return;
		}
		final Context mCtx = SeuMobileUtil.getContext();
		params.put("id", app.getId());
		params.put("userId", user.getId());
		params.put("uxid", user.getUxid());
		params.put("group", SystemConfigUtil.getInstance(mCtx)
				.getAppOpenType());
		params.put("device", getUserSerialNoMd5(mCtx));
		params.put("ip", SeuUtil.getIp(mCtx));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						success.onSucess(false);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									String data = response.getString("data");
									// Data "0" uninstalls the app locally and reports false. Any
									// other data is read as an object, and a JSON error there also
									// reports false.
									if (data != null && data.equals("0")) {
										AppOperationUtil.uninstallApp(app,
												mCtx);
										success.onSucess(false);
									} else {
										JSONObject obj = response
												.getJSONObject("data");
										User user = SeuMobileUtil
												.getCurrentUser(mCtx);
										if (user == null) {
											user = new User();
										}
										// The code is cached under "<appId>_code_<userId>", e.g.
										// app 12 and user 42 give "12_code_42".
										PreferenceUtil.getInstance(mCtx)
												.saveCacheSys(
														app.getId()
																+ "_code_"
																+ user.getId(),
														obj.toString());
										success.onSucess(true);
									}

								} else {
									SeuLogUtil.error(
											LoginActivity.class.getName(),
											response.getString("reason"));
									success.onSucess(false);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
								success.onSucess(false);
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
	 * 相片创建或编辑
	 */
	public static void uploadAlbumPicture(final AlbumPicture pic,
			final UploadFileListener listener) {
		// Posts the picture metadata with isCover 0 to create the photo, and registers the request
		// under the picture's current photo id. Failure stores state 3 on this object, calls
		// uploadDone with empty ids and posts "upload_failure".
		RequestParams params = new RequestParams();
		params.put("albumId", pic.getAlbumId());
		params.put("boxId", pic.getBoxId());
		params.put("isCover", 0);
		params.put("picture",
				pic.getPicture() == null ? "{}" : ReflectUtil.toJsonString(pic
						.getPicture()));
		RequestHandle request = SeuHttpClient.getClient().post(
				Urls.GROUP_CREATE_ALBUM_PHOTO_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						try {
							pic.setState(3);
							Dao<AlbumPicture, String> picDao = DBHelper
									.getInstance(SeuMobileUtil.getContext())
									.getAlbumPictureDao();
							picDao.createOrUpdate(pic);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						listener.uploadDone("", "");
						BusProvider.getInstance().post(
								new NetWorkEvent(pic.getPhotoId(),
										"upload_failure"));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									String photoId = response.getString("data");
									try {
										Dao<AlbumPicture, String> picDao = DBHelper
												.getInstance(SeuMobileUtil.getContext())
												.getAlbumPictureDao();
										// The raw update rewrites the local photo id to the
										// server's id and sets state 0 in one statement.
										picDao.executeRaw(
												"update t_m_albumpicture set photoId=?, state=0 where photoId=?",
												photoId, pic.getPhotoId());
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									// The event still carries the old photo id, because setPhotoId
									// runs only afterwards, so observers can match the row they
									// already knew.
									BusProvider.getInstance().post(
											new NetWorkEvent(pic.getPhotoId(),
													"upload_success"));
									pic.setPhotoId(photoId);
									listener.uploadDone("", "");
								} else {
									SeuLogUtil.error(toString(),
											response.getString("reason"));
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
		FileDownMngr.getInstance().uploadTask(pic.getPhotoId(), request);
	}

	/**
	 * Posts with empty params to the given URL. On result "1" it saves the data's id and name as
	 * "default_site_Id" and "default_site_Name"; other results are only logged.
	 */
	public static void getDefaultSiteFromNet(final Context context, String defaultSiteUrl){
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(defaultSiteUrl,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject data = response.getJSONObject("data");
									PreferenceUtil.getInstance(context)
									.savePersistSys("default_site_Id", data.getString("id"));
									PreferenceUtil.getInstance(context).savePersistSys(
											"default_site_Name", data.getString("name"));
								} else {
									SeuLogUtil.error(context.toString(),
											response.getString("reason"));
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
	 * 根据客户端配置参数以及升级信息，更新本地配置信息
	 */
	public static void analyzeClientConfig(Context context, JSONObject obj) {
		// Copies server config into persisted preferences. Eight keys are required, from
		// defaultSiteUrl through loginType. A missing one throws, which skips everything after it,
		// including Urls.init and the default-site fetch. Optional keys get defaults or are
		// skipped.
		try {
			JSONObject config = obj.getJSONObject("config");
			String defaultSiteUrl = config.getString("defaultSiteUrl");
			PreferenceUtil.getInstance(context).savePersistSys("host",
					config.getString("host"));
			PreferenceUtil.getInstance(context).savePersistSys("im_host",
					config.getString("im_host"));
			PreferenceUtil.getInstance(context).savePersistSys("im_server",
					config.getString("im_server"));
			PreferenceUtil.getInstance(context).savePersistSys("mi_host",
					config.getString("mi_host"));
			PreferenceUtil.getInstance(context).savePersistSys(
					"loginUrlPrefix", config.getString("redirectUrl"));
			PreferenceUtil.getInstance(context).savePersistSys("mi_sll",
					config.has("mi_sll") ? config.getString("mi_sll") : "");
			PreferenceUtil.getInstance(context).savePersistSys("app_url",
					config.getString("appUrl"));
			PreferenceUtil.getInstance(context).savePersistSys("ucp_url",
					config.has("ucp_host") ? config.getString("ucp_host") : "");
			PreferenceUtil.getInstance(context).savePersistSys(
					"publishServerUrl",
					config.has("publishServerUrl") ? config
							.getString("publishServerUrl") : "");
			// loginType 0为应用中心登陆，1为OAuth登陆
			PreferenceUtil.getInstance(context).savePersistSys("loginType",
					config.getString("loginType"));
			PreferenceUtil.getInstance(context).savePersistSys("maxAttrNumber",
					config.has("maxAttrNumber") ? config.getString("maxAttrNumber") : "0");
			JSONArray array = null;
			if(config.has("snsConfig")){
				array = config.getJSONArray("snsConfig");
			}
			// snsConfig is cleared first, so an absent array leaves an empty string instead of the
			// previous list.
			PreferenceUtil.getInstance(context).savePersistSys("snsConfig", "");
			if (array != null) {
				// Only ids 1 to 4 are kept, each followed by a comma after a leading comma: ids 1,
				// 3 and 7 give ",1,3,". Id 1 also stores receScope, which defaults to "1".
				String ids = ",";
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					if (object.get("id").toString().equals("1")) {
						ids +=object.get("id").toString()+",";
						PreferenceUtil.getInstance(context).savePersistSys("receScope",
								object.has("receScope") ? object.getString("receScope") : "1");
					} else if (object.get("id").toString().equals("2")) {
						ids +=object.get("id").toString()+",";
					} else if (object.get("id").toString().equals("3")) {
						ids +=object.get("id").toString()+",";
					} else if (object.get("id").toString().equals("4")) {
						ids +=object.get("id").toString()+",";
					}
				}
				PreferenceUtil.getInstance(context).savePersistSys("snsConfig", ids);
			}
			// indexAppRows is written only when nothing is stored yet, so a saved row count
			// survives later configs. The default is "2".
			String rowsNum = PreferenceUtil.getInstance(context).queryPersistSysString("indexAppRows");
			if(rowsNum == null || rowsNum.length() == 0){
				Log.e("rowsNum", "保存rowsNum到本地");
				PreferenceUtil.getInstance(context).savePersistSys("indexAppRows",
						 config.has("indexAppRows") ? config.getString("indexAppRows") : "2");
			}else{
				Log.e("rowsNum", "这里不需要保存了rowsNum:"+rowsNum);
			}
			// appListType, appDisplayType and appTopDisplayType are always rewritten, defaulting
			// to "1", "1" and "scroll" when absent.
			if(config.has("appListType")){
				String appListType = config.getString("appListType");
				PreferenceUtil.getInstance(context).savePersistSys("appListType", appListType );
			}else{
				PreferenceUtil.getInstance(context).savePersistSys("appListType", "1");
			}
			if(config.has("appDisplayType")){
				String appDisplayType = config.getString("appDisplayType");
				PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", appDisplayType );
			}else{
				PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", "1");
			}
			if(config.has("appTopDisplayType")){
				String appTopDisplayType = config.getString("appTopDisplayType");
				PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", appTopDisplayType );
			}else{
				PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType",
						"scroll");
			}
			// Each of these five keys is written only when present and non-empty, so otherwise the
			// earlier stored value remains.
			if(config.has("ucpsrv_host")){
				String ucpsrv = config.getString("ucpsrv_host");
				if(ucpsrv != null && ucpsrv.length() > 0){
					PreferenceUtil.getInstance(context).savePersistSys("ucp_server_url", ucpsrv);
				}
			}
			if(config.has("scrollTime")){
				String scrollTime = config.getString("scrollTime");
				if(scrollTime != null && scrollTime.length() > 0){
					PreferenceUtil.getInstance(context).savePersistSys("scrollTime", scrollTime);
				}
			}
			if(config.has("njuSSID")){
				String ssid = config.getString("njuSSID");
				if(ssid != null && ssid.length() > 0){
					PreferenceUtil.getInstance(context).savePersistSys("nju_ssid", ssid);
				}
			}
			if(config.has("clusterIsOpen")){
				String clusterIsOpen = config.getString("clusterIsOpen");
				if(clusterIsOpen != null && clusterIsOpen.length() > 0){
					PreferenceUtil.getInstance(context).savePersistSys("clusterIsOpen", clusterIsOpen);
				}
			}
			if(config.has("videoIsOpen")){
				String videoIsOpen = config.getString("videoIsOpen");
				if(videoIsOpen != null && videoIsOpen.length() > 0){
					PreferenceUtil.getInstance(context).savePersistSys("videoIsOpen", videoIsOpen);
				}
			}

			// upgrade_json and ad_json are blanked when absent, so stale upgrade or popup data
			// does not linger.
			if (obj.has("version")) {
				JSONObject upgradeJson = obj.getJSONObject("version");
				PreferenceUtil.getInstance(context).savePersistSys(
						"upgrade_json", upgradeJson.toString());
			} else {
				PreferenceUtil.getInstance(context).savePersistSys("upgrade_json", "");
			}
			
			if (obj.has("popupBox")) {
				JSONObject adJson = obj.getJSONObject("popupBox");
				PreferenceUtil.getInstance(context).savePersistSys(
						"ad_json", adJson.toString());
			} else {
				PreferenceUtil.getInstance(context).savePersistSys("ad_json", "");
			}
			// Urls.init runs only after every preference write above.
			Urls.init();
			// The default-site fetch goes last, using the URL read at the start.
			getDefaultSiteFromNet(context, defaultSiteUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	/**
	 * True only when NanWaiTeacher is 1 and bit 0x80 is set in identity: 0x81 gives true and 0x01
	 * gives false.
	 */
	public static boolean isNanwaiParent(int identity){
		if (Urls.NanWaiTeacher == 1) {
			if((identity & 0x80) == 0x80){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns false at once when NanWaiTeacher is 0. Otherwise the user's departments are scanned
	 * in sort order: a row with parent "0" returns true when its name is "家长". The first row with
	 * another parent ends the scan with whatever recursion finds up that chain.
	 */
	public static boolean isNanwaiParent(long userId, Context mCtx){
		if (Urls.NanWaiTeacher == 0) {
			return false;
		}
		try {
			Dao<Department, Long> deptDao =DBHelper.getInstance(mCtx).getDeptDao();
			GenericRawResults<String[]> depts = deptDao
					.queryRaw(
							"select d.parentDeptId,d.name from t_m_department d join t_m_dept_user du on d.id=du.deptId where du.userId=? order by du.sort",
							userId+"");
			for (String[] result : depts) {
				// parentDeptId
				if(result[0] != null && result[0].trim().equals("0")){
					if(result[1].equals("家长")){
						return true;
					}
					depts.close();
				}else{
					return recursion(result[0], mCtx);
				}
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return false;
	}
	/**
	 * Walks parent ids upward until a department with parent 0, and returns true only if that
	 * department is named "家长". Example: id 15, whose parent is 3, whose parent is 0 with name
	 * "家长", gives true. A missing department or an SQL error gives false.
	 */
	private static boolean recursion(String deptId, Context mCtx){
		try {
			Dao<Department, Long> deptDao =DBHelper.getInstance(mCtx).getDeptDao();
			Department dept = deptDao.queryBuilder().where().eq("id", deptId).queryForFirst();
			if(dept != null){
				if(dept.getParentDeptId()==0){
					if(dept.getName().equals("家长")){
						return true;
					}
				}else{
					return recursion(dept.getParentDeptId()+"", mCtx);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return false;
	}

	/**
	 * 检查网络状态,如果没连接wifi,则弹出框提示是否继续
	 */
	public static void checkNet(SherlockFragmentActivity ctx,
			final CheckNetListener listener, String size) {
		// With no active network it shows a toast and calls no listener method. On Wi-Fi it calls
		// checkDone immediately. Otherwise a dialog shows the size, "继续" calls checkDone and "取消"
		// dismisses the dialog and calls checkFail.
		final ConnectivityManager connectionManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
				// 连接wifi
				listener.checkDone();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(ctx).create();
				dialog.setTitle("提示");
				dialog.setMessage("您当前没有连接WIFI,此操作会消耗流量,是否继续(文件大小:"
						+ size + ")");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								listener.checkDone();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								listener.checkFail();
							}
						});
				dialog.show();
			}
		} else {
			ToastUtil.show("获取网络失败，请检查网络");
		}
	}
	/**
	 * 根据用户ID和聊天对象的ID获取偏好中沟通对象的未发送消息
	 */
	public static String queryLastContent(Context ctx,
			String targetId) {
		// Draft key format: user 42 and target "b:7" give "EDIT_CONTENT_u:42_b:7".
		String myId = "u:" + getLoginUserId(ctx);
		return PreferenceUtil.getInstance(ctx).queryPersistSysString(
				"EDIT_CONTENT_" + myId + "_" + targetId);
	}
	/**
	 * Reads the matching "BACK_TIME_" key that saveLastMsg writes with the draft.
	 */
	public static long queryLastTime(Context ctx,
			String targetId){
		String myId = "u:" + getLoginUserId(ctx);
		return PreferenceUtil.getInstance(ctx).queryPersistSysLong(
				"BACK_TIME_" + myId + "_" + targetId);
	}

	/**
	 * 保存用户的未发送消息(如果之前保存的未发送的聊天信息与本次的信息不同就覆盖它,不然就什么都不干)
	 */
	public static void saveLastMsg(Context ctx, String targetId, String content) {
		// Writes the time and the content together only when a previous draft value is present and
		// differs from content. Equal content leaves both untouched, so the stored time marks the
		// last change.
		String lastContent = queryLastContent(ctx, targetId);
		if (lastContent != null && !lastContent.equals(content)) {
			String myId = "u:" + getLoginUserId(ctx);
			long backTime = System.currentTimeMillis();
			PreferenceUtil.getInstance(ctx).savePersistSys("BACK_TIME_" + myId + "_" + targetId, backTime);
			PreferenceUtil.getInstance(ctx).savePersistSys("EDIT_CONTENT_" + myId + "_" + targetId, content);
		}
	}
	/**
	 * 检查文件是否超过最大容量
	 */
	public static void checkLimitAndSpace(long length, final CheckLimitSpaceListener listener) {
		// Sends the sender id, the shared boxId as recipient and the size. Result "1" calls
		// checkDone and any other result calls checkFail; HTTP failures reach only the superclass
		// handler.
		RequestParams params = new RequestParams();
		params.put("fromUserId", "u:" + getLoginUserId(context));
		params.put("toUserId", boxId);
		params.put("size", length);
		SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_LIMIT_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									listener.checkDone();
								} else {
									listener.checkFail();
								}
							} catch (JSONException e) {
								e.printStackTrace();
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
	 * Used by checkNet: checkDone means the user may proceed, and checkFail means they declined on
	 * mobile data.
	 */
	public interface CheckNetListener {

		public void checkDone();

		public void checkFail();

	}

	/**
	 * Used by checkFileExist(File, listener): doUpload asks for a full upload, and doSecondUpload
	 * receives the server's data string for a file it already has.
	 */
	public interface CheckFileExistListener {
		public void doUpload();

		public void doSecondUpload(String fileId);
	}

	/**
	 * The ids may be empty strings when an upload failed or was rejected.
	 */
	public interface UploadFileListener {
		public void uploadDone(String resId, String thumbId);
	}
	/**
	 * Used by checkLimitAndSpace: checkDone for result "1" and checkFail for any other result.
	 */
	public interface CheckLimitSpaceListener {
		public void checkDone();
		public void checkFail();
	}
}
