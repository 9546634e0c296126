/*
 * Shown after login, this screen asks the server for the user's default apps, saves them to the
 * local database, then installs them one by one while showing each app's progress in a list. The
 * request is asynchronous, and the install chain starts only from its success callback. onSuccess
 * fills `data`, resets `installCount` and sets `isInstalling` before calling `installAppList`.
 * Each install callback advances `installCount` and calls `installAppList` again until the list
 * runs out. Any request failure or bad reply clears the logged-in user and sends them back to log
 * in again.
 */
package com.minonix.iportal.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.DefaultAppInstallAdapter;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAppInstallActivity extends SudyActivity{
	/**
	 * Assigned in initMicroApp and again in onSuccess. The install callbacks use appDao and
	 * cacheAppDao, so onSuccess must set both before it calls installAppList.
	 */
	private Dao<MicroApp, Long> appDao;//该表是microapp
	private Dao<Component,Long> comDao;//该表是component内的widget
	private Dao<CacheApp,Long> cacheAppDao;//该表是cachemicroapp
	private DBHelper dbHelper;
	
	private GifMovieView imageView;
	private ListView appStateListView;
	/**
	 * Index of the next app in the list passed to installAppList. Every branch there increments it
	 * before recursing, so one failed app never stalls the rest.
	 */
	private int installCount = 0;
	private DefaultAppInstallAdapter adapter;
	/**
	 * The adapter holds this same list, so onSuccess refills it in place instead of replacing it.
	 * getHasError reads it later.
	 */
	private List<CacheApp> data = new ArrayList<CacheApp>();
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * Creates the DBHelper singleton once and reuses it for every later DAO lookup.
	 */
	private DBHelper getHelper(){
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	/**
	 * Stays true from the start of an install run until the last app is handled. While it is true,
	 * exitActivity only shows a toast, so neither back nor the nav button can leave mid-install.
	 */
	private boolean isInstalling = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_native_app);		
		imageView = (GifMovieView) findViewById(R.id.app_install_loading);
		appStateListView =(ListView)findViewById(R.id.app_install_state_listview);
		// The loading animation shows until the server replies, and the list stays hidden until
		// then.
		imageView.setVisibility(View.VISIBLE);
		appStateListView.setVisibility(View.GONE);		
		adapter = new DefaultAppInstallAdapter(getApplicationContext(),data);
		appStateListView.setAdapter(adapter);
		initActionBar();
		// 初始化消息和会话
		SeuMobileUtil.initChatAndConv(getApplicationContext());
		// Returns at once; the app list and installs come later, in the response handler.
		installAppFromNet();
		MainActivity.queryNewAppsFromNet(this.getApplicationContext(), 0L);
	}

	/**
	 * Sets isIndexApp to 0 on every microapp row. onSuccess runs this before checking the result,
	 * so the flag is cleared even when the reply reports failure.
	 */
	private void initMicroApp(){
		try{
			appDao = getHelper().getMicroAppDao();
			String sql = "update t_m_microapp set isIndexApp = 0 ";
			appDao.executeRawNoArgs(sql);
		}catch(SQLException e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("正在初始化", 0);
		builder.rightViewOptions(R.drawable.app_bg, null);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	/**
	 * Used when the default-app request fails or its reply can't be used. It drops the saved login
	 * user, the current user and the XMPP connection, and sets the login flags. It then shows a
	 * dialog that can't be dismissed and whose only button goes through exitActivity. The dialog
	 * is skipped if the activity is already finishing.
	 */
	private void initFailure()
	{
		//当网络非常不好，用这个接口又没有做失败，这样就要退出去,退回登录页	
		PreferenceUtil.getInstance(this).savePersistSys("login_user", "");
		SeuMobileUtil.clearCurrentUser();
		XMPPManager.getInstance().disconnect();
		MainActivity.isLogin = false;
		MainActivity.isKick = true;
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("无法连接服务器，请重新登录");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener1);
		if (!isFinishing()) {
			dialog.show();
		}
	}
	private void installAppFromNet() {
		RequestParams params = new RequestParams();
		String mobileId = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
		params.put("mobileId", mobileId);
		params.put("mobileType", SeuMobileUtil.getPhoneModel().trim());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		params.put("version", "1.1.1");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Default_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {				
				// 连服务器都没有连到，说明已经不保存用户信息了
				initFailure();				
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				initMicroApp();
				if (response != null) {
					try {
						// Only a result of "1" is treated as success; any other value logs the
						// server's reason and falls into initFailure.
						if (response.getString("result").equals("1")) {
							JSONArray array = response.getJSONArray("data");
							// Stores "1" under a key named after the URL constant.
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("Get_Default_App_URL","1");
							List<CacheApp> allApps = new ArrayList<CacheApp>();
							try {
								appDao = getHelper().getMicroAppDao();
								cacheAppDao = getHelper().getCacheAppDao();
							}catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);								
								// An entry whose id is "0" is not an app. Its component.widget
								// array updates existing Component rows, setting state from
								// "index" and sort from "sort", each 0 when absent. For example,
								// widget {"id":"5","index":"1","sort":"3"} gives component 5 state
								// 1 and sort 3. Ids with no matching row are skipped.
								if(obj.getString("id").equals("0"))
								{
									//这里的化,“id" -》 0 的时候，widget 要更新对应application的component，只更新属性application其余的不动（能更新一个用一个把），其中component --> widget[id, index , sort];
									try{
										comDao = getHelper().getComponentDao();
									}catch(SQLException e)
									{
										e.printStackTrace();
										SeuLogUtil.error(e);
									}

									{
										JSONArray widget = null ;
										
										if(obj.has("component"))										   
											 widget = obj.getJSONObject("component").getJSONArray("widget");
										if(widget!=null)
										{
											for(int k =0;k< widget.length();k++)
											{
												JSONObject temp = widget.getJSONObject(k);
												try{
													Component tempCom = comDao.queryForId(Long.parseLong(temp.getString("id")));
													if(tempCom!=null)
													{
														tempCom.setState(((temp.has("index"))?(Integer.parseInt(temp.getString("index"))):0));
														tempCom.setSort(((temp.has("sort"))?(Integer.parseInt(temp.getString("sort"))):0));
														comDao.update(tempCom);
													}
													
												}catch(NumberFormatException e)
												{
													e.printStackTrace();
													SeuLogUtil.error(e);
												}catch(SQLException e)
												{
													e.printStackTrace();
													SeuLogUtil.error(e);
												}
											}
										}
									}
								}
								else
								{				
									// Other entries become CacheApps that keep their component
									// object as JSON text for installAppList to parse. An entry
									// without "component" throws JSONException, which ends in
									// initFailure.
									CacheApp tempapp = JSONObjectUtil.analysisCacheApp(obj);
									String componment = obj.getJSONObject("component").toString();
									tempapp.setJson(componment);
									allApps.add(tempapp);
								}
							}
							try{
								// All saves share one try, so a SQLException stops saving the
								// remaining apps, though they still reach the install list.
								for(CacheApp tempapp:allApps)
								{
									cacheAppDao.createOrUpdate(tempapp);
								}
							}catch(SQLException e)
							{
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
														
							imageView.setVisibility(View.GONE);
							appStateListView.setVisibility(View.VISIBLE);							
							data.clear();
							data.addAll(allApps);							
							adapter.notifyDataSetChanged();
							// The counter and flag must be reset before the chain starts, or a
							// second reply would resume mid-list.
							installCount = 0;
							isInstalling = true;
							installAppList(data);
							 
						} else {
							// 获取不到网络数据
							initFailure();
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						initFailure();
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
	 * Handles the app at installCount, then recurses, either directly or from an install callback.
	 * Row views are found by using the CacheApp object itself as the view tag.
	 */
	void installAppList(final List<CacheApp> apps) {
		if (installCount < apps.size()) {
			final CacheApp app = apps.get(installCount);
			View v = appStateListView.findViewWithTag(app);
			if (v instanceof GifMovieView) {
				GifMovieView iv = (GifMovieView) v;
				iv.setMovieResource(R.drawable.native_app_state_loading);
			}
			String jsonStr = app.getJson();
			try {
				JSONObject obj = new JSONObject(jsonStr);
				JSONArray widgets = obj.getJSONArray("widget");
				// Counts widgets whose index string equals "1". For example, indexes "1" and "0"
				// give a count of 1, so the app takes the install path.
				int indexWidgetCount = 0;
				for (int i = 0; i < widgets.length(); i++){
					JSONObject widget = widgets.getJSONObject(i);
					if(widget.has("index") && widget.getString("index").equals("1")){
						indexWidgetCount++;}
				}
				// 含有 index==1 的构件或为预装 apk 时才走安装流程
				if ((widgets.length()>0&&indexWidgetCount>0) || app.getType() == MicroApp.AppType_PreApk) {
					// installState as used here: 1 while installing, 2 when done, 3 when failed.
					app.setInstallState(1);
					AppOperationUtil util = AppOperationUtil.getInstance(DefaultAppInstallActivity.this, false, true);
					util.setInstallSuccessListener(new InstallListener(){
						@Override
						public void onInstallSuccess() {
							app.setState(1);
							app.setInstallState(2);
							View v = appStateListView.findViewWithTag(app);
							if (v instanceof GifMovieView) {
								GifMovieView iv = (GifMovieView) v;
								iv.setMovieResource(R.drawable.native_app_state_installed);
							}
							installCount++;							
							try{
								// Marks the matching microapp row as downloaded once the install
								// reports success.
								MicroApp _app = appDao.queryForId(app.getId());
								_app.setDownload(true);
								appDao.update(_app);
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							installAppList(apps);
						}
						@Override
						public void onInstallFailure() {
							super.onInstallFailure();
							app.setInstallState(3);
							View v = appStateListView.findViewWithTag(app);
							if (v instanceof GifMovieView) {
								GifMovieView iv = (GifMovieView) v;
								iv.setMovieResource(R.drawable.native_app_state_failed);
							}
							// The failure text row is tagged with the name and id joined together.
							// On failure the app's state is left as it was, unlike success, which
							// sets it to 1. An app whose state is still 0 therefore stays visible
							// to getHasError.
							View v1 = appStateListView.findViewWithTag((app.getName() + app.getId()));
							if (v1 instanceof TextView) {
								TextView tv = (TextView) v1;
								tv.setVisibility(View.VISIBLE);
							}
							installCount++;
							installAppList(apps);
							
						}
					}).installDefaultApp(app);
				} else {
					app.setState(1);
					v = appStateListView.findViewWithTag(app);
					if (v instanceof GifMovieView) {
						GifMovieView iv = (GifMovieView) v;
						iv.setMovieResource(R.drawable.native_app_state_installed);
					}
					installCount++;
					try {						
						MicroApp mApp = AppOperationUtil.copyCacheApp2MicroApp(cacheAppDao.queryForId(app.getId()));
						mApp.setDownload(false);
						mApp.setState(1);
						app.setInstallState(2);
						appDao.createOrUpdate(mApp);
					} catch (Exception e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					installAppList(apps);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				installCount++;
				installAppList(apps);
			}
		} else {
			// The list is done. When the target type is 101, a dialog appears that can't be
			// dismissed and whose button leads through exitActivity. Otherwise the activity
			// finishes only if no app has state 0, so after a failure the user stays on the screen
			// and can see the failed rows.
			isInstalling = false;			
			if (Urls.TargetType == 101){
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle("提示");
				dialog.setMessage("掌上校园内置通讯录，为方便相互联系，建议到个人设置中添加自己的联系方式");
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener1);
				dialog.show();
			}else{
				if (!getHasError()) {
					finish();
				} 
			}
		}
	}
	@Override
	public void onBackPressed() {
		exitActivity();
	}
	
	/**
	 * Three outcomes: a toast while installing, finishing when nothing failed, or a confirmation
	 * dialog when some app still has state 0.
	 */
	private void exitActivity() {
		if(isInstalling){
			toast("应用正在初始化，请稍候！");
		}else if (!getHasError()) {
			finish();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("提示");
			dialog.setMessage("您有应用未安装成功，是否退出?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
			dialog.show();			
		}
	}
	
	/**
	 * Returns true as soon as any app in data has state 0; an empty list gives false.
	 */
	private boolean getHasError() {
		boolean hasError = false;
		for (CacheApp app : data) {
			if (app.getState() == 0) {
				hasError = true;
				break;
			}
		}
		return hasError;
	}
	/**
	 * Its positive button re-enters exitActivity, so it is still blocked while installing and asks
	 * again when errors remain.
	 */
	private DialogInterface.OnClickListener editDiaologListener1 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				exitActivity();
			} else {
				dialog.dismiss();
			}
		}
	};
	/**
	 * Its positive button finishes the activity outright, ignoring errors; its negative button
	 * only closes the dialog.
	 */
	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				DefaultAppInstallActivity.this.finish();
			} else {
				dialog.dismiss();
			}
		}
	};
}
