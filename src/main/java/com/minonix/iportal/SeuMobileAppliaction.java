/*
 * Sets up the application when its process starts. onCreate installs crash logging in every
 * process, then stops if the process name is null or contains a colon. Otherwise it calls init,
 * which configures image loading, push and XMPP messaging, cookies, the local HTTP service, login
 * defaults and a per-role profile field table kept in persistent preferences. init is static and
 * takes any Context, and it ends with JPush registration and Urls.init. onTerminate clears
 * cookies, disconnects XMPP and stops the HTTP server.
 */
package com.minonix.iportal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.service.httpserver.SimpleServer;
import com.minonix.iportal.service.pushcmd.RegisterPushCmd;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;


public class SeuMobileAppliaction extends Application {
	//首页应用管理标志
	public static boolean indexAppEdit = false;
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("SeuMobileAppliaction","SeuMobileAppliaction onCreate...");
		
		//init SeuMobileUtil
		SeuMobileUtil.setContext(this.getApplicationContext());
		// reg error log handler
		CrashHandler crashHandler = CrashHandler.getInstance();
		// The crash handler is installed before the process check, so secondary processes get
		// crash logging as well.
		crashHandler.init(this.getApplicationContext());
		
		//如果不是主進程，則跳過初始化
		String processName = SeuMobileUtil.getProcessName();

        // Android names a component's private process as package:name, so a colon marks a
        // secondary process; those, and a process whose name cannot be read, return here and do
        // not repeat the setup in init.
        if (processName == null || processName.indexOf(":") != -1) {
            return;
        }
        
         Log.d("SeuMobileAppliaction","-process-"+SeuMobileUtil.getProcessName());
		 init(this);
	}
	 /**
     * 启动Jpush
     */
    public static void startJPush(Context context){
    	/** JPush 调试模式打开 */
		JPushInterface.setDebugMode(true); 
		/** 初始化JPush */
		JPushInterface.init(context);
		//设置别名
		String username = MdUtil.MD5_key(SeuMobileUtil.getUserSerialNo(context));
		// The alias is the MD5_key hash of the user serial number rather than the serial itself;
		// the null third argument registers no callback for the alias result.
		JPushInterface.setAlias(context, username, null);
    }

	/**
	 * Runs the setup steps in a fixed order with no process check of its own, so calling it from
	 * elsewhere than onCreate repeats everything below in that process.
	 */
	public static void init(Context context){
		Log.d("SeuMobileAppliaction","--init-");
		
		//标示主進程
		PreferenceUtil.setMainProccess(true);
		
		// Three loader threads, an LRU memory cache bounded by SettingManager.MEMORY_CACHE_SIZE,
		// and disk cache files named by the MD5 of the image URI, so any URL maps to a
		// fixed-length file name.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPoolSize(3)
		.memoryCache(new LRULimitedMemoryCache(SettingManager.MEMORY_CACHE_SIZE))
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.build();
		// ImageLoader is a singleton that must receive this configuration before any image is
		// displayed or loaded through it, otherwise those calls fail.
		ImageLoader.getInstance().init(config);
		
				
		//register push service
		RegisterPushCmd.init();
		
		//init XMPP
		XMPPManager.getInstance().init(context);
		
		//clear expired and session cookies
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		// Dropping session cookies at each start means a login held only in session cookies does
		// not survive a process restart; persistent cookies that have not expired are kept.
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		
		//start http server
		context.startService(new Intent(context, HttpService.class));
		LoginService.getInstance().clearAuth();
		
		//初始化登录前的systemConfig配置
		loadUserConfig(context);
		
		//supportMutiDevice总为1(即直接为支持多设备登录）
		PreferenceUtil.getInstance(context).savePersistSys("supportMutiDevice", "1");
		
		//本地配置为空时，按照预设设置在本地保存loginType
		PreferenceUtil.getInstance(context).savePersistSys("NEED_REFRESH_INDEX", true);
		// loginType is only seeded when nothing is stored, so a value saved earlier survives later
		// starts, while supportMutiDevice and NEED_REFRESH_INDEX above are overwritten on every
		// start.
		String loginType = PreferenceUtil.getInstance(context).queryPersistSysString("loginType");
		if(loginType!=null&&loginType.length()!=0){
			//本地之前已经保存过
			Log.e("loginType","这里不需要保存了loginType:"+loginType);
		}else{
			Log.e("loginType","保存loginType到本地");
			// Maps Urls.LoginType 0, 1 and 2 to normal, OAuth and WebView; any other value leaves
			// loginType as it was read above, null or empty, and that value is what gets saved.
			if (Urls.LoginType == 0) {
				loginType = "normal";
			} else if (Urls.LoginType == 1) {
				loginType = "OAuth";
			} else if (Urls.LoginType == 2) {
				loginType = "WebView";
			}
			//将预设登录方式保存到本地
			PreferenceUtil.getInstance(context).savePersistSys("loginType", loginType);
		}
		// Push registration and Urls.init come last, after the preferences above, loginType
		// included, have been written.
		startJPush(context);
		Urls.init();
	}
	
	/**
	 * Android calls onTerminate only in emulated process environments and not on production
	 * devices, so this cleanup does not run when a real device kills the process.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d("SeuMobileAppliaction","SeuMobileAppliaction onTerminate...");	
		
		//destory cookie manager
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		
		//disconnect XMPP
		XMPPManager.getInstance().disconnect();
		
		//stop http server
		SimpleServer.stopServer();
	}
	
	
	/**
	 * True for API level 11 and below, Honeycomb itself included.
	 */
	public static boolean smallVersionHoneycomb(){
		return Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB;
	}
	
	
	/**
	 * Builds a JSON-like table keyed by role (teacher, student, graduate, parents, other). Each
	 * entry lists a profile property with canEdit, an edit tip and canUpdateShare as the strings 0
	 * or 1. The table is stored under systemConfig, replacing any earlier value. Values are
	 * single-quoted and tips are spliced in unescaped, so a tip must not contain a single quote.
	 */
	public static void loadUserConfig(Context context){
		String tip_teach = "";
		String tip_stu_other = "";
		// Tips are filled in only when IndexCardType is 0; for any other value every tip stays
		// empty.
		if (Urls.IndexCardType == 0) {
			tip_teach = "请进入portal.example->个人详细信息维护->工号->非常用信息页面中修改。联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），有利于校内工作联系，学校也可通过短信、微信、邮件、校园移动APP等通道向您发待办提醒消息及各部门通知。";
			tip_stu_other = "请进入portal.example->基本信息维护中修改。";
		}
		// canEdit_contract governs the contact fields (mobilePhone, Email and most ContactTel
		// entries). They are editable by default and locked when IndexCardType is 0 or
		// NanWaiTeacher is 1; for example IndexCardType 2 with NanWaiTeacher 0 leaves it at 1.
		String canEdit_contract = "1";
		if (Urls.IndexCardType == 0) {
			canEdit_contract = "0";
		}
		if (Urls.NanWaiTeacher == 1) {
			canEdit_contract = "0";
		}
		StringBuilder sb = new StringBuilder();

		// Every fragment ends with a comma except the last object of each role array, so a
		// conditional fragment inserted mid-array must keep its trailing comma or adjacent entries
		// run together.
		sb.append(	"{" +
				"'teacher': [" +
				"{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
			"{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
				"{'propertyName': 'Gender','canEdit': '0','tip':'"+tip_teach+"','canUpdateShare': '1'}," +
				"{'propertyName': 'mobilePhone','canEdit': '"+canEdit_contract+"','tip':'"+tip_teach+"','canUpdateShare': '1'},");
		// With NanWaiTeacher 1 the teacher ContactTel stays editable even though canEdit_contract
		// is 0 for the other contact fields.
		if (Urls.NanWaiTeacher == 1) {
			 sb.append("{'propertyName': 'ContactTel','canEdit': '1','tip':'"+tip_teach+"','canUpdateShare': '1'},");
		} else {
			sb.append("{'propertyName': 'ContactTel','canEdit': '"+canEdit_contract+"','tip':'"+tip_teach+"','canUpdateShare': '1'},");
		}
		sb.append("{'propertyName': 'Field4','canEdit': '1','tip':'','canUpdateShare': '1'}," +
				"{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
			"{'propertyName':\t'Email','canEdit': '"+canEdit_contract+"','tip':'"+tip_teach+"','canUpdateShare': '1'}" +
				"]," +
				"'student': [" +
				"{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
			"{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
					"{'propertyName': 'Gender','canEdit': '0','tip':'"+tip_stu_other+"','canUpdateShare': '1'}," +
					"{'propertyName': 'mobilePhone','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '1'}," );
		// The two dormitory checks are independent: IndexCardType 0 yields only dormitory, 1
		// yields only dormitoryTel, and any other value yields both.
		if (Urls.IndexCardType != 0) {
			sb.append("{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},");
		}
		
		if (Urls.IndexCardType != 1) {
			sb.append("{'propertyName': 'dormitory','canEdit': '0','tip':'"+tip_stu_other+"','canUpdateShare': '1'},");
		}
		sb.append("{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
			"{'propertyName':\t'Email','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '1'}" +
				"], " +
				"'graduate': [" +
				"{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
			"{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
				"{'propertyName': 'Gender','canEdit': '0','tip':'"+tip_stu_other+"','canUpdateShare': '1'}," +
				"{'propertyName': 'mobilePhone','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '1'},");
		// Graduates follow the same dormitory rules as students.
		if (Urls.IndexCardType != 0) {
			sb.append("{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},");
		}
		
		if (Urls.IndexCardType != 1) {
			sb.append("{'propertyName': 'dormitory','canEdit': '0','tip':'"+tip_stu_other+"','canUpdateShare': '1'},");
		}
		// Parents have no Gender entry, reuse the teacher tip for ContactTel and set
		// canUpdateShare to 0 on every entry; the other role has no ContactTel or dormitory
		// fields.
		sb.append("{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
			"{'propertyName':\t'Email','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '1'}" +
				"], " +
				"'parents': [" +
				"{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
			"{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
		"{'propertyName': 'mobilePhone','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '0'}," +
		"{'propertyName': 'ContactTel','canEdit': '"+canEdit_contract+"','tip':'"+tip_teach+"','canUpdateShare': '0'}," +
		"{'propertyName': 'Email','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '0'}" +
			"], " +
			"'other': [" +
			"{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
		"{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'}," +
			"{'propertyName': 'Gender','canEdit': '0','tip':'"+tip_stu_other+"','canUpdateShare': '1'}," +
				"{'propertyName': 'mobilePhone','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '1'},"+
				"{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'}," +
				"{'propertyName':\t'Email','canEdit': '"+canEdit_contract+"','tip':'"+tip_stu_other+"','canUpdateShare': '1'}" +
				"]" +
				"}"	);
		String utf_8 = sb.toString();
		PreferenceUtil.getInstance(context).savePersistSys("systemConfig", utf_8);
	}
}
