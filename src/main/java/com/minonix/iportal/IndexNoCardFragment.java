/*
 * Home-screen fragment that lists components and pinned micro-apps read from a local ORMLite
 * database, plus a looping carousel of articles. The first time a view is built, it posts device
 * details to fetch default anonymous apps, stores them, and installs them one at a time behind an
 * overlay. When that finishes, the list is shown. On resume it may reload components, articles and
 * apps, sets up the action bar, and registers a connectivity receiver and a bus subscription,
 * which onPause removes. Data is shared through the `components` list handed to the adapter and
 * through static lists on IndexNoCardAdapter that these loaders clear and refill.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class IndexNoCardFragment extends SudyFragment implements XListView.IXListViewListener {
	/**
	 * Set in onAttach and used by every listener, receiver, DB lookup and HTTP callback here, so
	 * no method may run before the fragment is attached.
	 */
	private static MainActivity mCtx;
	
	/**
	 * Holds the instance most recently built by newInstance; each call overwrites it.
	 */
	private static IndexNoCardFragment indexFragment;
	
	private XListView componetListView;
	
	private NetWorkReceiver myReceiver;
	private IndexNoCardAdapter adapter;
	/**
	 * Passed by reference to the adapter; loadComponentData clears and refills this same list, so
	 * the adapter sees the new rows without getting a new list.
	 */
	private List<Component> components = new ArrayList<Component>();
	
	private Dao<MicroApp, Long> appDao;
	private Dao<CacheApp, Long> cacheAppDao;
	private Dao<Component, Long> comDao;
	private Dao<HomePageArticle, Long> hpDao;
	
	private DBHelper dbHelper;
	
	/**
	 * Lazily fetches the shared helper on first use, which needs mCtx to be set already.
	 */
	private DBHelper getHelper(){
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	
	/**
	 * Zero means no logged-in user, and getConversationDataFromNet then sends no request.
	 */
	private long userId = 0;
	
	private TextView appInstallInstruction;
	private LinearLayout appInstallLayout;
	
	/**
	 * Index of the next app to process in installAppList; each step bumps it before recursing, and
	 * it is reset to 0 before a new install run.
	 */
	private int installCount = 0;
	
	View.OnClickListener leftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mCtx, MyMainActivity.class);
			mCtx.startActivity(intent);
		}
	};

	/**
	 * Attached to R.id.right_actionbar_index, which initActionBar hides right after building the
	 * bar.
	 */
	View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mCtx, ComponmentConfigActivity.class);
			mCtx.startActivity(intent);
		}
	};
	
	public static IndexNoCardFragment newInstance(){
		indexFragment = new IndexNoCardFragment();
		return indexFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		mCtx = (MainActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onStop() {
    	super.onStop();
    }

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState) {
		SeuMobileAppliaction.indexAppEdit = false;
		View v = inflater.inflate(R.layout.fragment_index, null);
		
		componetListView = (XListView) v.findViewById(R.id.components_index);
		// The adapter wraps the shared `components` list; loadData later replaces it with a fresh
		// adapter over the same list.
		adapter = IndexNoCardAdapter.getInstance(this,mCtx,components, getHelper());

		adapter.setFragment(this);
		
		componetListView.setXListViewListener(this);
		// Pull-to-load stays off for good (onLoadMore is empty); pull-to-refresh starts off and
		// installAppAnonyFromNet turns it on once no install is pending.
		componetListView.setPullLoadEnable(false);
		componetListView.setPullRefreshEnable(false);
		componetListView.setBackgroundResource(R.color.white_bg);
		
		appInstallInstruction = (TextView) v.findViewById(R.id.app_install_instruction);
		appInstallInstruction.setText("正在安装匿名应用,请稍后！");
		appInstallLayout = (LinearLayout) v.findViewById(R.id.app_install_layout);
		
		// Decides whether the install overlay stays visible and may start the install chain.
		installAppAnonyFromNet();
		return v;
	}
	
	/**
	 * 当数据缓存改变的时候，刷新列表
	 */
	public void setDelImageState(){
		// Only redraws rows from the data already held; nothing is reloaded.
		adapter.notifyDataSetChanged();
	}
	
	public void startFragmentActivity(){
		Intent addAppIntent = new Intent(mCtx, IndexAppAddActivity.class);
		// Request code 3008 is the one onActivityResult checks for.
		startActivityForResult(addAppIntent, 3008);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //如果点击添加了APP，需要在主页中显示出来  
        if (Activity.RESULT_OK == resultCode && 3008 == requestCode) {
        	loadAppData();
        	adapter.notifyDataSetChanged();
        }  
       
        super.onActivityResult(requestCode, resultCode, data);  
    }  
	
	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {  
	   // The adapter is attached here, after onCreateView has built both the list view and the
	   // adapter.
	   componetListView.setAdapter(adapter);
	   super.onActivityCreated(savedInstanceState);  
	}

	private void initActionBar(String sudy_version) {
		// True only when the stored value is exactly "1"; null or any other value gives false.
		boolean isHasNew = sudy_version != null && sudy_version.equals("1")?true:false;

		CommonActionBar.getInstance().setActionBar(mCtx, R.layout.actionbar_index_no_card, mCtx.getResources().getDrawable(R.drawable.app_bg),
				 R.id.title_actionbar_icon_index, R.drawable.school_icon,  R.id.left_actionbar_icon_index_top, isHasNew,
				 R.id.left_actionbar_index, leftListener, R.id.right_actionbar_index, rightListener);
		// These views are looked up on the activity because setActionBar has just installed the
		// bar layout there, so the lookup must follow that call.
		ImageView rightBottomView = (ImageView) mCtx.findViewById(R.id.left_actionbar_icon_index);
		LinearLayout sLayout = (LinearLayout) mCtx.findViewById(R.id.right_actionbar_index);
		sLayout.setVisibility(View.GONE);
		
		User user = SeuMobileUtil.getCurrentUser();
		// A logged-in user gets their head image; otherwise a fixed drawable is shown, with
		// home_setting_3x as the loading and failure placeholder.
		if (user != null) {
			ShowHeadUtil.getInstance(mCtx).showIndexHead(user, rightBottomView);
		} else {
			String imageUrl = "drawable://2130837804";
			com.nostra13.universalimageloader.core.DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.home_setting_3x)
					.showImageOnFail(R.drawable.home_setting_3x).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
			ImageUtil.showNetWorkRoundImage(imageUrl, rightBottomView, options);
		}
	}

	/**
	 * 加载轮播，组件，首页显示的应用等等数据
	 *@methodName: loadData
	 */
	private void loadData(){
		// Runs in this order: components, then articles (which may start an async request), then
		// the conversation query when NeedMsg is 1, then apps. Finally it builds a new adapter
		// over the same `components` list and attaches it.
		loadComponentData();
		loadArticleData();
		if(Urls.NeedMsg == 1){
			getConversationDataFromNet();
		}
		loadAppData();
		adapter = new IndexNoCardAdapter(this,mCtx,components, getHelper());		
		componetListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		ImageLoader.getInstance().resume();
		
		String sudy_version = PreferenceUtil.getInstance(mCtx).queryPersistSysString("sudy_version");
		initActionBar(sudy_version);
		
		// The flag is written back as true right after, so every later resume reloads unless other
		// code stores false in between.
		boolean needRefreshIndex = PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean("NEED_REFRESH_INDEX");
		if(needRefreshIndex){
			//如果有需要刷新的，则刷新首页数据
			loadData();
		}
		PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", true);
		
		// Bus events reach onReciveChat only between this register call and the unregister in
		// onPause.
		BusProvider.getInstance().register(this);
		AppOperationUtil.isOpening = false;
	}
	
	@Override
	public void onPause() {
		// Undoes what onResume set up: receiver, image loader, bus, and auto-scroll.
		unregisterReceiver();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		AutoScrollUtil.stop();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		  //在界面退出的时候关闭数据库连接
	    if (dbHelper!=null) {
			dbHelper.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Posts with empty params. When the result is "1", it empties the HomePageArticle table,
	 * writes every item, reads back the first PageSize rows into the carousel list and redraws. A
	 * non-"1" result or a JSON error redraws with the old data.
	 */
	private void getArticleDataFromNet(){
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Default_HomePageArticle_URL, params, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				rendNews();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				//记录请求数据的时间戳
				PreferenceUtil.getInstance(mCtx).saveCacheSys(SeuMobileUtil.HomePage_Time, System.currentTimeMillis());
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							try {
								hpDao = getHelper().getHomePageArticleDao();
								// The table is emptied first so the stored set matches exactly
								// what the server just sent.
								TableUtils.clearTable(DBHelper.getInstance(mCtx).getConnectionSource(), HomePageArticle.class);
								for (int i = 0; i < data.length();i++){
									JSONObject tmp = data.getJSONObject(i);
									HomePageArticle article = new HomePageArticle();
									article.setTop(false);
									// A non-numeric id or articleId throws NumberFormatException,
									// which the catch below logs. That ends the loop, and rows
									// already written stay in the table.
									article.setId(Long.parseLong(tmp.getString("id")));
									article.setArticleId(Long.parseLong(tmp.getString("articleId")));
									
									// siteId is only set when present and not blank, since
									// Long.parseLong would throw on an empty string.
									if(tmp.has("siteId") && !tmp.getString("siteId").trim().equals("")){	
										article.setSiteId(Long.parseLong(tmp.getString("siteId")));
									}
									
									if(tmp.has("siteName")){
										article.setSiteName(tmp.getString("siteName"));
									}
									
									article.setArticleUrl(tmp.has("linkUrl") ? tmp.getString("linkUrl"):"");
									// A missing commentCount defaults to 0; picUrl, linkType and
									// title have no default and throw JSONException if absent.
									article.setCommentCount(tmp.has("commentCount")?Integer.parseInt(tmp.getString("commentCount")):0);
									article.setIconUrl(tmp.getString("picUrl"));
									if(tmp.has("columnPath")){
										article.setColumnPath(tmp.getString("columnPath"));	
									}
									article.setLinkType(Integer.parseInt(tmp.getString("linkType")));
									article.setTitle(tmp.getString("title").trim());
									if(tmp.has("isSpecialTopic")){	
										// True only when the value is exactly "1"; any other value
										// is false.
										article.setSpecialTopic(tmp.getString("isSpecialTopic") != null && tmp.getString("isSpecialTopic").equals("1"));
									}
									if(tmp.has("publishTimestamp")){
										article.setPublishTimestamp(Long.parseLong(tmp.getString("publishTimestamp")));
									}
									
									if(tmp.has("isDisplayTitle")){
										article.setDisplayTitle(tmp.getString("isDisplayTitle").equals("1"));
									}
									
									hpDao.createOrUpdate(article);
								}
								try {
									QueryBuilder<HomePageArticle, Long> abuilder = hpDao.queryBuilder();
									abuilder.limit(Long.valueOf(SettingManager.PageSize));
									List<HomePageArticle> rs = abuilder.query();
									IndexNoCardAdapter.indexArticles.clear();
									for (HomePageArticle hpa : rs) {
										IndexNoCardAdapter.indexArticles.add(hpa);
									}
									//将首尾各插入一个新的Article方便循环
									if(rs!=null && rs.size()>0){
										IndexNoCardAdapter.indexArticles.add(0,rs.get(rs.size() - 1));
										IndexNoCardAdapter.indexArticles.add(rs.get(0));
									}
									
									rendNews();
								} catch (Exception e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
							} catch(Exception e){
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							// The server reported failure: keep the current carousel, redraw, and
							// log the server's reason.
							rendNews();
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						rendNews();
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
	 * 进行界面刷新
	 * @methodName: rendNews
	 */
	private void rendNews(){
		// Redraws the list and ends the pull-to-refresh animation; an exception from either call
		// is logged and swallowed.
		try {
			adapter.notifyDataSetChanged();
			componetListView.stopRefresh();
		} catch (Exception e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	/**
	 * 获取对话列表的数据
	 */
	private void getConversationDataFromNet(){
		userId = SeuMobileUtil.getLoginUserId(mCtx);
		// Skipped when no user is logged in (id 0); the id is sent as a decimal string.
		if(userId != 0){
			ChatOperationUtil.httpQueryCons(mCtx, userId + "");
		}
	}
	
	public ListView getComponetListView(){
		return this.componetListView;
	}

	@Override
	public void onRefresh() {
		// Shows the time of the last article fetch while the new request runs.
		long lastRefreshTime = PreferenceUtil.getInstance(mCtx).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
		componetListView.setRefreshTime(DateUtil.getDateStr(lastRefreshTime));
		getArticleDataFromNet();
		//重新请求后缓存数据的时候要将缓存数据清掉
		IndexNoCardAdapter.viewCache.clear();
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * 从服务器请求匿名应用的安装
	 *@methodName: installAppAnonyFromNet
	 */
	private void installAppAnonyFromNet(){
		// Once the stored value is "1", the overlay is hidden and pull-to-refresh is turned on
		// without any request.
		String has_default = PreferenceUtil.getInstance(mCtx).queryPersistSysString("Get_Default_App_Anony_URL");
		if(has_default!=null && has_default.equals("1")){
			appInstallLayout.setVisibility(View.GONE);
			componetListView.setPullRefreshEnable(true);
			return;
		}
		
		appInstallLayout.setVisibility(View.VISIBLE);
		componetListView.setPullRefreshEnable(false);
		
		RequestParams params = new RequestParams();
		String uuid = SeuMobileUtil.getUserSerialNoMd5(mCtx);
		params.put("mobileId", uuid);
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		String version = "1.1.1";
		params.put("version", version);
		
		SeuHttpClient.getClient().post(Urls.Get_Default_App_Anony_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// The stored flag stays unset on failure, so the next onCreateView sends the
				// request again.
				appInstallLayout.setVisibility(View.GONE);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							
							//在安装应用前，设置一个标志位，标志着已经匿名应用已经安装过了
							PreferenceUtil.getInstance(mCtx).savePersistSys("Get_Default_App_Anony_URL", "1");
							
							List<CacheApp> appList = new ArrayList<CacheApp>();
							
							try{
								appDao = getHelper().getMicroAppDao();
								cacheAppDao = getHelper().getCacheAppDao();
							} catch(SQLException e){
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							
							for (int i = 0; i < data.length(); i++) {
								JSONObject tmp = data.getJSONObject(i);
								
								// An entry with id "0" carries home-screen component settings
								// rather than an app. Each widget's id is looked up in the
								// Component table: "index" becomes state, "sort" becomes sort, and
								// both default to 0. Ids with no matching row are skipped.
								if(tmp.getString("id").toString().equals("0")){
									//如果为0则数据为组件
									//当要组件的为0时，表示是首页组件，自动对就首页组件中的序号进行排序
									try {
										comDao = getHelper().getComponentDao();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									
									JSONArray compontsArray = null;
									//查看属性内容
									if(tmp.has("component")){
										compontsArray = tmp.getJSONObject("component").getJSONArray("widget");
									}
									
									if(compontsArray!=null){
										for (int j = 0; j < compontsArray.length(); j++) {
											JSONObject com = compontsArray.getJSONObject(j);
											try {
												Component com1 = comDao.queryForId(Long.parseLong(com.getString("id")));
												if(com1!=null){
													com1.setState(com.has("index") ? Integer.parseInt(com.getString("index")) : 0);
													com1.setSort(com.has("sort")?Integer.parseInt(com.getString("sort")) : 0);
													// Component 1 is forced to sort -2.
													// loadComponentData orders by sort ascending, so it
													// comes before any component with sort -1 or higher.
													if(com1.getId() == 1){
														com1.setSort(-2);
													}
													comDao.update(com1);
												}
											} catch(NumberFormatException e1){
												e1.printStackTrace();
												SeuLogUtil.error(e1);
											} catch (SQLException e1) {
												e1.printStackTrace();
												SeuLogUtil.error(e1);
											}
										}
									}
								} else {
									//新建APP类
									CacheApp app = JSONObjectUtil.analysisCacheApp(tmp);
									//查看属性内容
									if(tmp.has("component")){
										String componment = tmp.getJSONObject("component").toString();
										app.setJson(componment);
									} else{
										app.setJson(null);
									}
									
									appList.add(app);
								}
							}
							
							try {
								// Every cached app is saved before the chain starts, because
								// installAppList re-reads them by id.
								for (CacheApp cacheApp : appList) {
									cacheAppDao.createOrUpdate(cacheApp);
								}
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							
							installCount = 0;
							// From API 16 the task runs on a new cached thread pool; below that it
							// uses plain execute. Either way onPostExecute calls installAppList on
							// the main thread.
							if(Build.VERSION.SDK_INT>=16){
								new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), appList);
							}else{
								new AnonyAppInstallTask().execute(appList);
							}
						} else {
							//如果请求过程中失败，则需要将安装应用的提示界面去掉
							appInstallLayout.setVisibility(View.GONE);
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						appInstallLayout.setVisibility(View.GONE);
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
	 * The background step only hands the list back; all the work happens in onPostExecute.
	 */
	class AnonyAppInstallTask extends AsyncTask<Object, String, List<CacheApp>>{

		@Override
		protected List<CacheApp> doInBackground(Object... params) {
			List<CacheApp> apps = (ArrayList<CacheApp>)params[0];
			return apps;
		}

		@Override
		protected void onPostExecute(List<CacheApp> result) {
			installAppList(result);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Handles apps[installCount], and every branch bumps the count and calls itself again. When
	 * the count reaches the size, it reloads components and apps, hides the overlay and enables
	 * refresh. Example: with 3 apps the calls run with 0, 1 and 2, then 3 goes to the finish
	 * branch. An empty list finishes at once.
	 */
	void installAppList(final List<CacheApp> apps){
		if(installCount < apps.size()){
			final CacheApp app = apps.get(installCount);
			
			mCtx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//更新提示的内容
					appInstallInstruction.setText("正在安装"+app.getName()+",请稍后！");
					
				}
			});
			
			String jsonStr = app.getJson();
			if (jsonStr == null) {
				// No component JSON is treated as an empty widget array, so widgetNum stays 0 and
				// the direct-copy branch is taken.
				jsonStr = "{\"widget\":[]}";
			}
			try {
				JSONObject js = new JSONObject(jsonStr);
				JSONArray widget = js.getJSONArray("widget");
				int widgetNum = 0;
				for (int i = 0; i < widget.length(); i++) {
					JSONObject tmp = widget.getJSONObject(i);
					// Counts only widgets whose "index" is exactly "1".
					if (tmp.has("index") && tmp.getString("index").equals("1")) {
						widgetNum++;
					}
				}
				
				// Apps with at least one such widget are installed through AppOperationUtil, and
				// the chain continues only from onInstallSuccess.
				if(widget.length() > 0 && widgetNum>0){
					AppOperationUtil util = AppOperationUtil.getInstance(mCtx,false,true);
					util.setInstallSuccessListener(new InstallListener() {
						@Override
						public void onInstallSuccess() {
							installCount ++;
							try {
								// Marks the MicroApp with the same id as downloaded. If the row is
								// missing, the NullPointerException is logged and the chain still
								// moves on.
								MicroApp _app = appDao.queryForId(app.getId());
								_app.setDownload(true);
								appDao.update(_app);
							} catch (Exception e){
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							installAppList(apps);
						}
					}).installApp(app);
				} else{
					// Apps without flagged widgets are copied straight into MicroApp with download
					// false and state 1. State 1 is one of the filters loadAppData uses to pick
					// home-screen apps.
					installCount++;
					try {
						CacheApp _app = cacheAppDao.queryForId(app.getId());
						MicroApp mApp = AppOperationUtil.copyCacheApp2MicroApp(_app);
						mApp.setDownload(false);
						mApp.setState(1);
						appDao.createOrUpdate(mApp);
					} catch (Exception e){
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					installAppList(apps);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				// A JSON error skips this app and moves on to the next.
				installCount++;
				installAppList(apps);
			}
		} else{
			//等于的话那就是安装完成了
			//去掉安装提示界面
			mCtx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadComponentData();
					loadAppData();
					//去安装提示界面
					appInstallLayout.setVisibility(View.GONE);
					componetListView.setPullRefreshEnable(true);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Selects components with state 1, ordered by sort ascending, into the shared list. Component
	 * 2 is dropped when NeedMsg is 0. When not logged in, only components with appId 0, or whose
	 * linked MicroApp has authType 2, 3 or 5, are kept. On an error the list may be left empty or
	 * partly filled, since it is cleared first.
	 */
	private void loadComponentData(){
    	//加载组件
		try {
			comDao = getHelper().getComponentDao();
			QueryBuilder<Component, Long> builder = comDao.queryBuilder();
			builder.where().eq("state", 1);
			builder.orderBy("sort", true);
			
			List<Component> list = builder.query();
			components.clear();
			appDao = getHelper().getMicroAppDao();
			for (Component c : list) {
				if (Urls.NeedMsg == 0) {
					if (c.getId() == 2) {
						continue;
					}
				}
				if (MainActivity.isLogin) {
					components.add(c);
				} else {
					//如果没有登录将需要登录的栏目去掉
					if (c.getAppId() == 0) {
						components.add(c);
					} else {
						QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
						// Uses the first MicroApp whose orginAppId equals the component's appId;
						// if there is none, the component is left out.
						MicroApp app = appBuilder.where().eq("orginAppId", c.getAppId()).queryForFirst();
						if (app != null && (app.getAuthType() == 2 || app.getAuthType() == 3 || app.getAuthType() == 5)) {
							components.add(c);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
    }
    
    /**
     * Selects apps with state 1 and isIndexApp "1", ordered by indexSort then orginAppId, into the
     * adapter's static list, then appends one placeholder item. It reads the dbHelper field
     * directly, so getHelper must have run first, as onCreateView does.
     */
    private void loadAppData(){
    	//查看APP相关
    	try {
			appDao = dbHelper.getMicroAppDao();
			QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
			builder.where().eq("state", 1).and().eq("isIndexApp", "1");
			builder.orderBy("indexSort", true);
			builder.orderBy("orginAppId", true);
			List<MicroApp> rs = builder.query();
			
			if(IndexNoCardAdapter.apps != null){
				IndexNoCardAdapter.apps.clear();
				IndexNoCardAdapter.apps.addAll(rs);
			}
			
			// The trailing placeholder is marked last, type 5 and downloaded, and always goes
			// after the real apps.
			MicroApp app = new MicroApp();
			app.setLast(true);
			app.setType(5);
			app.setDownload(true);
			app.setIconUrl("2130838245");
			IndexNoCardAdapter.apps.add(app);
			
		} catch (Exception e2) {
			e2.printStackTrace();
			SeuLogUtil.error(e2);
		}
    }
    
    private void loadArticleData(){
    	//获取上次轮播图数据的时间戳
		long lastRefreshTime = PreferenceUtil.getInstance(mCtx).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
		// A fetch older than ten minutes goes to the network. Otherwise cached rows are used with
		// the same wrap-around copies, and an empty cache also goes to the network.
		if (!DateUtil.isInTenMinutes(lastRefreshTime)){
			getArticleDataFromNet();
		} else {
			try {
				hpDao = getHelper().getHomePageArticleDao();
				QueryBuilder<HomePageArticle, Long> abuilder = hpDao.queryBuilder();
				abuilder.limit(Long.valueOf(SettingManager.PageSize));
				List<HomePageArticle> rs = abuilder.query();
				if (rs != null && rs.size() > 0) {
					IndexNoCardAdapter.indexArticles.clear();
					for (HomePageArticle hpa : rs) {
						IndexNoCardAdapter.indexArticles.add(hpa);
					}
					//将首尾各插入一个新的Article方便循环
					IndexNoCardAdapter.indexArticles.add(0,rs.get(rs.size() - 1));
					IndexNoCardAdapter.indexArticles.add(rs.get(0));
					return;
				} else {
					getArticleDataFromNet();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				SeuLogUtil.error(e1);
			}
		}
    }
	
	//监听网络连接状态，如果改变，刷新首页内容
	/**
	 * Function:注册接受网络状态广播
	 */
	private void registerReceiver() {
		// Builds a new receiver on each resume; unregisterReceiver in onPause removes that same
		// instance.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		myReceiver = new NetWorkReceiver();
		mCtx.registerReceiver(myReceiver, filter);
	}

	/**
	 * Function:取消注册网络广播
	 */
	private void unregisterReceiver() {
		mCtx.unregisterReceiver(myReceiver);// 取消广播的接收
	}

	public class NetWorkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores the current network type and Wi-Fi name, and redraws only when a stored type
			// existed and either type or name changed. onDestroyView clears both to "", so the
			// first broadcast after a new view only records a baseline.
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				String typeOld = PreferenceUtil.getInstance(mCtx).queryPersistSysString("network_type_nju");
				String nameOld = PreferenceUtil.getInstance(mCtx).queryPersistSysString("network_name_nju");
				String typeNew = NetWorkUtil.getCurrentNetworkType(mCtx);
				String nameNew = NetWorkUtil.getWifiName(mCtx);
				
				PreferenceUtil.getInstance(mCtx).savePersistSys("network_type_nju", typeNew);
				PreferenceUtil.getInstance(mCtx).savePersistSys("network_name_nju", nameNew);
				
				if(!typeOld.equals("") && (!typeOld.equals(typeNew) || !nameOld.equals(nameNew))){
				
					//处理网络变化
				    adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resetting both values makes the next connectivity broadcast record the state without
		// redrawing.
		PreferenceUtil.getInstance(mCtx).savePersistSys("network_type_nju", "");
		PreferenceUtil.getInstance(mCtx).savePersistSys("network_name_nju", "");
	}
	
	@Subscribe
	public void onReciveChat(final HttpQueryConvsEvent latestChatEvent) {
		// The event's content is not read; the list is simply redrawn on the UI thread.
		mCtx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
}
