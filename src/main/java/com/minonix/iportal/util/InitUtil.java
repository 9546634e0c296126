/*
 * Runs the welcome-screen startup for a SudyActivity. It shows the logo layout and refreshes the
 * client configuration from the server, at most once every 240 minutes. After a 3-second delay it
 * routes to one of: the guide, an upgrade prompt, a pop-up advert screen, the gesture-lock screen
 * or the main screen. The steps share state through persisted preferences (Init_Net_Config_Tag,
 * upgrade_json, ad_json, the POPUP_WINDOW_* keys) and through the Has_* flags. init must be called
 * first, because it loads Enter_App_Tag, which both the request and the routing read.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.GuideActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.PopWindowActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.InitClientConfigEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.mobile.init.core.Upgrader;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InitUtil {
	
	public SudyActivity context;
	
	/**
	 * Loaded in init from the persisted "Enter_App_Tag". It becomes true only after a successful
	 * config call saves it, so it stays false until the first successful initialisation.
	 */
	public boolean Enter_App_Tag = false;//判断从没使用过到使用的标志
	public final long SLEEP_TIME = 3000;//延迟时间
	/**
	 * Mirrors the persisted value, and upgradeAdvert re-reads it from preferences.
	 * initClientConfig writes 0 before the request, 1 when result is "1", and 2 on every other
	 * outcome.
	 */
	public long Init_Net_Config_Tag = 0;//0加载中，1成功，2失败
	
	public boolean Has_Upgrade_Tag = false;//是否有升级
	public boolean Has_Advert_Tag = false;//是否有广告
	
	/**
	 * Used as the log tag when the server returns a non-success reason.
	 */
	public String TAG = this.toString();
	
	public InitUtil(SudyActivity context){
		this.context = context;
	}
	
	public void init(){
		// Must be read before initClientConfig, because the isFirst request parameter is derived
		// from it.
		Enter_App_Tag = PreferenceUtil.getInstance(context).queryPersistSysBoolean("Enter_App_Tag");
		// The guide timer is scheduled only when Upgrader.init returns true; otherwise nothing
		// here moves the user off the welcome screen.
		boolean result = Upgrader.init(context);
		initLogoView(context);
		initClientConfig();
		if (result) {
			// The delay gives the config request time to answer before guideRunnable reads the
			// persisted tag.
			new Handler().postDelayed(guideRunnable, SLEEP_TIME);
		}
	}
	
	//检查升级包、广告代理处理方法
	public void upgradeAdvertAgent(){
		
		String criteria = PreferenceUtil.getInstance(context).queryPersistSysString("upgrade_json");
		String versionContent = "";
		 
		// The length check treats null, empty and two-character values such as "{}" as no upgrade.
		if (criteria != null && criteria.length() > 2) {
			try {
				JSONObject json = new JSONObject(criteria);
				// A stored 0 marks that an upgrade is pending; the branches with no upgrade store
				// the current time instead.
				PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime21.9", 0L);
				if (null != json) {
					
					// getString throws when a key is missing, which lands in the catch and is
					// treated as no upgrade.
					downloadUrl = json.getString("downloadUrl");//new Url for apk download
					newVersion = json.getString("newVersion");//新版本号
					versionContent = json.getString("versionContent");//更新内容
					
					if (json.has("forceUpdate")) {
						// Changed only when the key is present, so without it forceUpdate keeps
						// its previous value (initially false).
						forceUpdate = json.getInt("forceUpdate") == 1 ? true : false;//是否强制更新
					}
					PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "1");
				}
				Has_Upgrade_Tag = true;//需要升级
			} catch (JSONException e) {
				Has_Upgrade_Tag = false;//不需要升级
				PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime21.9", System.currentTimeMillis());
				PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
				SeuLogUtil.error(e);
			}
		} else {
			Has_Upgrade_Tag = false;//不需要升级
			PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime21.9", System.currentTimeMillis());
			PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
		}
		
		String criteriaAd = PreferenceUtil.getInstance(context).queryPersistSysString("ad_json");
		// A malformed advert JSON is only logged, and Has_Advert_Tag keeps its value, so routing
		// falls through to the main screen.
		if (criteriaAd != null && criteriaAd.length() > 2) {
			try {
				JSONObject json = new JSONObject(criteriaAd);
				saveForAd(json);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		
		// An upgrade takes priority over the advert; the dialog's buttons then continue the
		// routing themselves.
		if(Has_Upgrade_Tag){//需要升级
			showDialog(versionContent);
		}else{//不需要升级
			
			if(Has_Advert_Tag){//有弹屏广告
				//显示弹屏
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						passToPopWindow();
					}
				}, 2000);
				
			}else{//无弹屏广告
				//进入主界面
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						passToMainActivity();
					}
				}, 2000);	
			}
		}
	}
	
	/**
	 * Filled by upgradeAdvertAgent before showDialog and downloadApk read them.
	 */
	private String downloadUrl = "";
	private String newVersion = "";
	private boolean forceUpdate = false;
	@SuppressLint("InflateParams")
	private void showDialog(String versionContent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final AlertDialog dialog = builder.create();

		LayoutInflater lay = LayoutInflater.from(context);

		View v = lay.inflate(R.layout.activity_custom_dialog, null);
		TextView tv = (TextView) v.findViewById(R.id.dialog_content);

		final TextView but1 = (TextView) v.findViewById(R.id.dialog_but1);
		final TextView but2 = (TextView) v.findViewById(R.id.dialog_but2);
		final View spec = v.findViewById(R.id.dialog_spec);
		
		// A forced update hides the skip button and the divider, leaving only the download button,
		// whose background changes to match.
		if (forceUpdate) {
			but1.setVisibility(View.GONE);
			spec.setVisibility(View.GONE);
			but2.setBackgroundResource(R.drawable.item_click_custom_dialog_a);
		} else {
			but1.setVisibility(View.VISIBLE);
			spec.setVisibility(View.VISIBLE);
			but2.setBackgroundResource(R.drawable.item_click_custom_dialog_r);
		}
		// For example, newVersion "2.0" with content "fixes" shows "最新版本：2.0", a line break, then
		// "fixes".
		String msg = "最新版本：" + newVersion + "\r\n"  + versionContent;
		tv.setText(msg);

		but1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skipping the upgrade follows the same advert-or-main routing as the path with no
				// upgrade, but without the 2-second delay.
				dialog.dismiss();
				if(Has_Advert_Tag){//有弹屏广告
					passToPopWindow();
				}else{
					passToMainActivity();
				}
			}
		});

		but2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//下载安装包
				String path = SettingManager.DIALOG_APK_PATH + "seu_mobile.apk";

				File file = new File(path);

				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}

				downloadApk(downloadUrl, file);
			}
		});
		dialog.setView(v);
		// Not cancelable, so the back key cannot dismiss the dialog and stall startup without a
		// choice being made.
		dialog.setCancelable(false);
		// Avoids showing a window on an activity that is already finishing.
		if (!context.isFinishing()) {
			dialog.show();
		}
	}
	
	//跳转到弹屏页面
	private void passToPopWindow(){
		// The pop-up opens only when a stored advert id exists and its remaining count is
		// non-empty. saveForAd stores "" once the count is used up, which sends the user to the
		// main screen instead.
		String id = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");
		String count = "";
		if(id.length()>0){
			count = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_COUNT_"+id);
			if(count.length()>0){
				Intent intent = new Intent(context,PopWindowActivity.class);
				context.startActivity(intent);
				context.finish();
			}else{
				passToMainActivity();
			}
		}else{
			passToMainActivity();
		}
	}
	
	
	/**
	 * The argument must be a SherlockFragmentActivity, or the cast throws.
	 */
	public void initLogoView(Context contex) {
		((SherlockFragmentActivity) contex).setContentView(R.layout.activity_welcome);
	}
	
	/**
	 * Shared between the loading spinner created in upgradeAdvert and the download dialog built in
	 * downloadApk. The config callbacks and passToMainActivity dismiss whichever one is current.
	 */
	private ProgressDialog progressDialog = null;
	@SuppressLint("InflateParams")
	public void alertDialogLoadFaliedTip() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final AlertDialog dialog = builder.create();

		LayoutInflater lay = LayoutInflater.from(context);

		View v = lay.inflate(R.layout.activity_custom_dialog, null);
		TextView tv = (TextView) v.findViewById(R.id.dialog_content);

		final TextView but1 = (TextView) v.findViewById(R.id.dialog_but1);
		final TextView but2 = (TextView) v.findViewById(R.id.dialog_but2);
		final TextView title_but = (TextView) v.findViewById(R.id.dialog_tip);
		but2.setBackgroundResource(R.drawable.item_click_custom_dialog_r);
		title_but.setText("提示");
		but1.setText("取消");
		but2.setText("重试");

		String msg = "初始化失败,是否重试?";
		tv.setText(msg);

		but1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				context.finish();
			}
		});

		but2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				initClientConfig();
			}
		});
		dialog.setView(v);
		dialog.setCancelable(false);
		if (!context.isFinishing()) {
			dialog.show();
		}
	}
	//初始化检查更新、广告
	public void upgradeAdvert(){//加载完应用后，检查更新      
		// Re-read from preferences because the request callback writes the value asynchronously.
		Init_Net_Config_Tag = PreferenceUtil.getInstance(context).queryPersistSysLong("Init_Net_Config_Tag");
		
		if(Init_Net_Config_Tag == 1){//调用成功（已经成功获取菜单数据）
			upgradeAdvertAgent();
		}else if (Init_Net_Config_Tag == 0){//0，正在加载
			
			if(!Enter_App_Tag){//第一次使用
				// On first use with the request still pending, only the spinner is shown here. The
				// request callbacks dismiss it and post InitClientConfigEvent.
				progressDialog = CommonProgressDialog.createLoginProgressDialog
						(context, progressDialog);
			}else{//已使用过
				passToMainActivity();
			}
		}else{//调用失败
			if(!Enter_App_Tag){//第一次使用
				alertDialogLoadFaliedTip();
			}else{//已使用过
				passToMainActivity();
			}
		}
	}
	
	private void initClientConfig(){
		
		//上次获取配置的时间
		long getClientTime = PreferenceUtil.getInstance(context).queryCacheSysLong("getDefaultDiteFromNet1.1.1");
		// The request is skipped when the last success was within 240 minutes; the persisted tag
		// then keeps its earlier value. The timestamp is saved only on success, so a failed load
		// tries again on the next launch.
		if (!DateUtil.isInMinutes(getClientTime, System.currentTimeMillis(), 240))
		{
			// 调用新版本信息初始化接口并且更新菜单配置
			AppCategoryUtil categoryUtil = new AppCategoryUtil(context, 1);
			categoryUtil.saveCategorys();
			
			// Reset to 0 so that upgradeAdvert sees the state as loading until a callback records
			// the outcome.
			PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 0L);
			
			RequestParams params = new RequestParams();
			params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(context));
			params.put("version", "1.1.1");
			params.put("clientType", "android");
			// Inverted: isFirst is 1 while the app has never been entered successfully.
			params.put("isFirst", Enter_App_Tag ? 0 : 1);
			params.put("os", SeuMobileUtil.getPhoneRelease());//操作系统版本
			params.put("mobileType", SeuMobileUtil.getPhoneModel());//手机型号
			
			String isDebug = PreferenceUtil.getInstance(context).queryPersistSysString("DEBUG_SECRET_UPDATE");
			// Sent only when the stored flag is exactly "1". onSuccess stores "0", so the flag
			// applies to a single successful request.
			if (isDebug.length() == 1 && isDebug.equals("1")) {
				params.put("isDebug", isDebug);
			}
			
			SeuHttpClient.getShortClient().post(Urls.URL_APP_INITCONFIG, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response)
				{
					PreferenceUtil.getInstance(context).savePersistSys("DEBUG_SECRET_UPDATE", "0");
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if(response != null)
					{
						try
						{
							// Every outcome, failures included, posts an InitClientConfigEvent
							// carrying "ok", so a listener has to read Init_Net_Config_Tag to know
							// what happened.
							if (response.getString("result").equals("1"))
							{
								PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 1L);

								InitClientConfigEvent event = new InitClientConfigEvent("ok");
								BusProvider.getInstance().post(event);
								PreferenceUtil.getInstance(context).savePersistSys("Enter_App_Tag", true);
								// The success timestamp is what gates the 240-minute skip in
								// initClientConfig.
								PreferenceUtil.getInstance(context).saveCacheSys("getDefaultDiteFromNet1.1.1", System.currentTimeMillis());
								JSONObject data = response.getJSONObject("data");
								// "data" is read after the tag, Enter_App_Tag and the timestamp
								// are saved. If it is missing, the catch overwrites the tag with 2
								// but leaves the other saved values.
								SeuMobileUtil.analyzeClientConfig(context, data);
							}
							else
							{
								SeuLogUtil.error(TAG, response.getString("reason"));
								PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2L);
								InitClientConfigEvent event = new InitClientConfigEvent("ok");
								BusProvider.getInstance().post(event);
							}
						}
						catch (JSONException e)
						{
							PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2L);
							InitClientConfigEvent event = new InitClientConfigEvent("ok");
							BusProvider.getInstance().post(event);
							SeuLogUtil.error(e);
						}
					}
					else
					{
						PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2L);
						InitClientConfigEvent event = new InitClientConfigEvent("ok");
						BusProvider.getInstance().post(event);
					}
					super.onSuccess(statusCode, headers, response);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					
					// Network or HTTP failure marks the tag as 2, the same as a server rejection.
					PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2L);
					InitClientConfigEvent event = new InitClientConfigEvent("ok");
					BusProvider.getInstance().post(event);
					
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
	
	/**
	 * 进入主界面
	 */
	public void passToMainActivity() {
		// 更新本版号，用于不再引导
		PreferenceUtil.getInstance(context).savePersistSys("noNeedGuide1.1.1", "1");
		// An id of 0 is treated as no logged-in user, so the gesture-lock check is skipped.
		long id = SeuMobileUtil.getLoginUserId(context);
		int lockPD = 0;
		if (id != 0) {
			String userGestureLockJson = PreferenceUtil.getInstance(context).queryPersistSysString("gestureLock" + id);
			if ((userGestureLockJson != null) && (userGestureLockJson.length() > 1)) {
				try {
					// The lock screen is used only when the user's stored gestureLock JSON has
					// openClose equal to 1.
					lockPD = Integer.parseInt(new JSONObject(userGestureLockJson).get("openClose").toString().trim());
				} catch (JSONException e) {

					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if (lockPD == 1) {
			Intent intent = new Intent(context, LockLoginActivity.class);
			context.startActivity(intent);
			context.finish();
		} else {
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
			context.finish();
		}
	}
	
	//广告相关数据保存
	private void saveForAd(JSONObject json){
		JSONObject jsonobject;
		try {
			jsonobject = json;
			String tempId = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");
			if(jsonobject.has("id")){
				Has_Advert_Tag = true;//需要显示弹屏广告
				
				String id = jsonobject.get("id").toString();
				String url = jsonobject.getString("url");
				String disappearType = jsonobject.getString("disappearType");
				int showTime = jsonobject.getInt("showTime");
				int showCount = jsonobject.getInt("showCount");
				String title = "";
				if(jsonobject.has("title")){
					title = jsonobject.getString("title");
				}
				if(tempId.equals(id)){
					String showAlreadyCount = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_"+id);
					int iCount = 0;
					String cout = "";
					if(showAlreadyCount!=null && showAlreadyCount.trim().length()>0){
						iCount = Integer.parseInt(showAlreadyCount);
					}
					// A showCount of 0 is stored as "0". That value is non-empty, so
					// passToPopWindow keeps showing this advert.
					if(showCount==0){//次数=0,表示由始至终都显示
						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_"+id, showCount+"");
					}else{//原来广告id，如果当前次数少于规定次数，则保存剩余次数
						if(iCount<showCount){
							showCount = showCount - iCount;
							cout = showCount+"";
							PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_"+id, cout);
						}else{
							PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_"+id, "");
						}
					}
				}else{//与上一条缓存数据中的Id不一样，表示新的广告
					// A different id starts over with the full showCount.
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_"+id, showCount+"");
				}
				// The id and display settings are rewritten on every valid advert, so they match
				// the latest ad_json.
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", id);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_"+id, url);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_"+id, disappearType);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_"+id, showTime+"");
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_"+id, title+"");
			}else{
				// When there is no advert id, every key of the previously stored advert is
				// blanked, which stops the pop-up.
				if(tempId.length()>0){
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_"+tempId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_"+tempId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_"+tempId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_"+tempId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_"+tempId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_"+tempId, "");
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
	}
	private Runnable guideRunnable = new Runnable() {
		@Override
		public void run() {
			// "noNeedGuide1.1.1" is set to "1" by passToMainActivity, so the guide is shown only
			// until the main screen has been reached once.
			String tempVersion = PreferenceUtil.getInstance(context).queryPersistSysString("noNeedGuide1.1.1");
			if (tempVersion != null && tempVersion.equals("1")) {
				upgradeAdvert();
			} else {
				Intent intent = new Intent(context, GuideActivity.class);
				context.startActivity(intent);
				context.finish();
			}
		}
	};
	/**
	 * The request starts before progressDialog is built; the callbacks use the field, not a local,
	 * when updating or closing it.
	 */
	private void downloadApk(String url, File file) {
		RequestParams params = new RequestParams();

		final RequestHandle handle = SeuHttpClient.getClient().get(url, params,
				new SudyFileHttpResponseHandler(file) {

					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// Sizes are shown in KB. For example, 2097152 of 5242880 bytes displays as
						// 2048 kb/5120 kb.
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File response) {
						progressDialog.dismiss();
						
						if (response.exists()) {
							openApk(response);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File errorResponse) {
						// cancel() also fires the OnCancelListener, so a failed download is routed
						// the same way as the user cancelling.
						progressDialog.cancel();
					}
				});
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		String tips = context.getResources().getString(R.string.download_tips);
		progressDialog.setMessage(tips);
		progressDialog.setIndeterminate(false);
		// Cancelable only when the update is not forced; cancelling stops the request, then closes
		// the app or goes to the pop-up check.
		progressDialog.setCancelable(!forceUpdate);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SeuHttpClient.getClient().cancel(handle);
				//取消下载，跳转到弹屏页面；强制更新时关闭应用
				if (forceUpdate) {
					context.finish();
				} else {
					passToPopWindow();
				}
			}
		});
		progressDialog.show();
	}
	
	private void openApk(File file) {
		// The flag is reset to "0" just before the system package installer is launched.
		PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
		Intent intent = new Intent();
		// Needed because the installer is started with a file URI as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}
