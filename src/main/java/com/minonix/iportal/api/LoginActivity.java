/*
 * Lets another Android app, started for a result, get authorization to sign in through this portal
 * app. onCreate takes the caller's package from getCallingActivity, looks up the matching MicroApp
 * row, and finishes unless the installed package carries a certificate whose SHA-1 hex matches the
 * stored one. The onAuth listener either opens the login screen or, once a user exists, makes sure
 * a valid app code is held, returns the intent from buildSignIntent as the result, and records the
 * package with a timestamp in a persisted JSON map. That map lets later requests from the same
 * package authorize without a tap.
 */
package com.minonix.iportal.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.IndexAdapter;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.StringUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: LoginActivity
 * @Description: 允许非CEDU的安卓APP唤醒微门户APP, 并获取初步授权而进入授权列表
 */
public class LoginActivity extends SudyActivity {

	private String appName = "";
	private DisplayImageOptions options;
	private ImageView externalAppIcon;
	private TextView externalAppText, externalLoginBtn;
	private String token = ""; // 临时token
	private String appBundleId = ""; // 调用方app的package name
	private String timestamp = ""; // app的应用请求时间
	private String appIconPath = ""; // app的头像路径，获取后直接展示

	/**
	 * Set in onCreate only when the database has a row for the caller's package; otherwise it
	 * stays null and checkAuth rejects the caller.
	 */
	private MicroApp app;

	/**
	 * When the login broadcast arrives and a user is now signed in, runs the same path as tapping
	 * the button, so a login started from onAuth carries on to authorization.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			User user = SeuMobileUtil.getCurrentUser();
			if (user != null) {
				onAuth.onClick(null);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 注册广播
		IntentFilter login = new IntentFilter("com.minonix.iportal.LoginCast");
		// Registered before any early finish, so the unregisterReceiver in onDestroy has a
		// matching registration on every path.
		registerReceiver(receiver, login);

		setContentView(R.layout.activity_external_login);

		initActionBar();
		// Non-null only when this activity was started with startActivityForResult; without a
		// caller there is no package to check and nobody to receive the result.
		ComponentName callingActivity = getCallingActivity();
		if (callingActivity == null) {
			finish();
			return;
		}
		appBundleId = callingActivity.getPackageName();

		// 数据库中获取已经安装的应用
		try {
			Dao<MicroApp, Long> microAppDao = DBHelper.getInstance(this)
					.getMicroAppDao();
			// Matches the packageName column exactly; if several rows match, only the first is
			// used.
			List<MicroApp> apps = microAppDao.queryForEq(
					"packageName", appBundleId);

			if (apps != null && apps.size() > 0) {
				app = apps.get(0);
				appName = app.getName();
				appIconPath = app.getIconUrl();
			}

		} catch (SQLException e) {
			// On a database error app stays null, which checkAuth turns into a rejection.
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		//签名校验失败
		if(!checkAuth(app)){
			finish();
		}
		
		else {
			externalAppText = (TextView) this
					.findViewById(R.id.external_login_app_text);
			externalAppIcon = (ImageView) this
					.findViewById(R.id.external_login_app_icon);
			externalLoginBtn = (TextView) this
					.findViewById(R.id.btn_external_login);
			externalLoginBtn.setOnClickListener(onAuth);
			// Shows a fixed placeholder label when the stored name is empty.
			externalAppText.setText(appName.equals("") ? "未知应用" : appName);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.app_icon_bg)
					.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();

			if (appIconPath != null && appIconPath.length() != 0) {
				if (appIconPath.startsWith("http://")) {
					ImageUtil.showNetWorkRoundImage(appIconPath,
							externalAppIcon, options);
				}
			} else
				ImageUtil.showNetWorkRoundImage("drawable://2130837635",
						externalAppIcon, options);
			
			//检查是否验证过该应用， 
			Map<String, String>allAppAuth = allAuth();
			// Keys are package names written by saveAuth; a previous grant skips the tap and calls
			// onAuth directly, passing null because the listener never reads the view.
			if(allAppAuth.containsKey(appBundleId)){	//如果有，自动授权。
				onAuth.onClick(null);
			}
		}
		
	}
	/**
	 * @Title: checkAuth 
	 * @Description: 校验签名
	 * @return boolean
	 */
	private boolean checkAuth(MicroApp app){
		
		// A caller with no row in the portal's app table is rejected with a toast.
		if(app == null){
			toast("请在微门户平台安装此应用");
			return false;
		}
		
		if(StringUtil.isEmpty(app.getCertSHA1())){
			
		}
		
		// The toast explains the rejection before onCreate finishes the activity.
		boolean b = checkSignature(appBundleId, app.getCertSHA1());
		if(!b){
			toast("应用签名不正确");
			return false;
		}		
		return true;
	}

	/**
	 * @Title: initActionBar 
	 * @Description: 初始化标题栏
	 * @return void
	 */
	private void initActionBar() {
		// The left button calls backListener, which finishes without setting a result; the title
		// is app_name followed by a fixed suffix.
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(
				this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(R.drawable.app_bg, null);
		actionBarBuilder.centerTextViewOptions(
				this.getResources().getString(R.string.app_name) + "登入", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(actionBarBuilder);
		CommonActionBar.getInstance().setActionBar(
				this,
				actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	/**
	 * @Title: allAuth 
	 * @Description: 获取已经授权的应用的包名和时间戳
	 * @return Map<String,String>
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> allAuth(){
		// Parses the string stored under _appAuthLoginList as a map from package name to
		// millisecond timestamp string; a missing or empty value, or a null parse result, yields
		// an empty HashMap, so callers never receive null.
		Map<String, String> authMap = null;
		
		String jsonMap = PreferenceUtil.getInstance(SeuMobileUtil.getContext())
				.queryPersistUserString("_appAuthLoginList");
		if (jsonMap == null || jsonMap.length() == 0) {
			authMap = new HashMap<String, String>();
		} else {
			authMap = (Map<String, String>) ReflectUtil.fromJsonString(jsonMap,
					Map.class);
			if (authMap == null)
				authMap = new HashMap<String, String>();
		}
		
		return authMap;
	}
	
	/**
	 * @Title: saveAuth 
	 * @Description: 保存授权记录
	 * @param bundleId
	 * @return void
	 */
	private static void saveAuth(String bundleId){
		// Read-modify-write of the whole map: {"a.b":"1000"} plus package "c.d" at time 2000 saves
		// {"a.b":"1000","c.d":"2000"}; a repeated package only overwrites its timestamp.
		Map<String, String> allAppAuth = allAuth();
		allAppAuth.put(bundleId, System.currentTimeMillis() + "");
		String jsonMap = ReflectUtil.toJsonString(allAppAuth);
		PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistUser(
				"_appAuthLoginList", jsonMap);
	}
	/**
	 * 授权并进入
	 */
	private View.OnClickListener onAuth = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a user the login screen opens, and the receiver re-enters this listener when
			// the login broadcast arrives.
			User user = SeuMobileUtil.getCurrentUser();
			if (user == null) {
				// 登陆页面
				SeuMobileUtil.startLoginActivity(LoginActivity.this);
			}
			// 已经登录则直接授权
			else {
				// 获取AppValidCode
				IndexAdapter.OnGetAppValidateCodeSuccess handler = new IndexAdapter.OnGetAppValidateCodeSuccess() {

					@Override
					public void onSucess(boolean result) {
						if (result) {
							// 授权成功，返回签名数据

							Intent intent = SeuMobileUtil
									.buildSignIntent(LoginActivity.this, app);
							String extra = intent.getExtras().toString();
							SeuLogUtil.debug("OpenApp_Appid:" + app.getId(),
									"Extra:" + extra + "ClassName:"
											+ app.getName() + "PackageName:"
											+ appBundleId);

							// 0 is the value of Activity.RESULT_CANCELED, so the caller has to
							// rely on the returned intent rather than the result code.
							LoginActivity.this.setResult(0, intent);
							// Saved only after success, so a failed server fetch leaves no grant
							// and the next request from that package still needs a tap.
							saveAuth(appBundleId);
							
							finish();
						} else
							toast("从服务器获取授权失败");
					}
				};

				// Asks the server for a new code only when none is stored for the app or its
				// timestamp is no longer valid; otherwise the handler runs at once with true.
				if (!SettingManager.containsValidCode(LoginActivity.this, app)
						|| !DateUtil.isValidTimeStamp(LoginActivity.this, app)) {
					// 没有有效的验证码或已过期时重新获取
					SeuMobileUtil.getAppValidCode(app, handler);
				} else {
					handler.onSucess(true);
				}
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	// 退出
	private void exitActivity() {
		this.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The label is refreshed each time the activity becomes visible, for example after
		// returning from the login screen.
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			externalLoginBtn.setText("立即登录");
		} else {
			externalLoginBtn.setText("授权登录");
		}
	}
	@Override
	protected void onResume() {
		// Image loading is paused while the activity is in the background and resumed when it
		// returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration made at the start of onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
    /**
     * 对应用的签名进行check
     * @param pkgName 包名
     * @param signature 签名
     * @return
     */
    public boolean checkSignature(String pkgName,String signature){
    	// Returns true on the first signing certificate whose SHA-1 hex equals signature ignoring
    	// case; no match, an unknown package, an unparseable certificate or a missing algorithm
    	// all give false.
    	StringBuilder builder = new StringBuilder();    
    	
    	try {
			PackageInfo pkgInfo = this.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			Signature[] signs = pkgInfo.signatures;
			
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			for (Signature sign : signs) {
				ByteArrayInputStream bais = new ByteArrayInputStream(sign.toByteArray());
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);
			    cert.getIssuerX500Principal();

	            // getEncoded yields the certificate's DER bytes, so the thumbprint covers the
	            // whole certificate; a 20-byte digest becomes 40 lowercase hex characters, and an
	            // uppercase stored value still matches through equalsIgnoreCase.
	            String currentSHA1 = getSHA1ThumbPrint(cert.getEncoded());
	            if(currentSHA1.equalsIgnoreCase(signature)){
	            	return true;
	            }
	            
		        builder.append(sign.toCharsString());

			}
			
			String result = builder.toString();
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} catch (CertificateException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
    	
    	return false;
    }

	public String getMD5ThumbPrint(byte[] byts)
			throws NoSuchAlgorithmException, CertificateEncodingException {
			// Same steps as the SHA-1 variant, but a 16-byte digest gives 32 hex characters.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(byts);
			byte[] digest = md.digest();
			return LoginActivity.hexify(digest);
	}
	
	public String getSHA1ThumbPrint(byte[] byts)
			throws NoSuchAlgorithmException, CertificateEncodingException {
			MessageDigest md =  MessageDigest.getInstance("SHA-1");
			md.update(byts);
			byte[] digest = md.digest();
			return LoginActivity.hexify(digest);
	}
	
	public static String hexify(byte bytes[]) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		// Two hex characters per byte, so the capacity is exact.
		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			// Masking before shifting drops the sign bits of negative bytes: byte -1 (0xff) gives
			// "f" then "f", and 0x0a gives "0" then "a", high nibble first.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}

		return buf.toString();
	}
}
