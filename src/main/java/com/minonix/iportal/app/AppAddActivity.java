/*
 * Shows the add-app screen, with a grid of app categories on top and a paged list of apps below
 * that grows as the user pulls up. Category data arrives through a callback from AppCategoryUtil.
 * App data is fetched from the server when the network is up and merged into the local database by
 * insertAppToDb. On success that merge calls readAppFromDb, so the list is filled from the
 * database whether online or offline. Paging state is beginIndex plus the shared objs list that
 * both list adapters display, and each page read appends to objs and advances beginIndex.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppAddActivity extends SudyActivity implements XListView.IXListViewListener{

    private GridView gridView;
    private List<AppCategory> appCategoryData = new ArrayList<AppCategory>();
    private AppCategoryAdapter appCategoryAdapter;
    
    private NewsListView listView;
    private AppListViewAdapter appListViewAdapter;
	private AppListViewHasDeleteAdapter appListViewDelAdapter;  
    /**
     * Offset of the next page. It is sent to the server and used as the database offset, and it
     * grows by the size of each page read.
     */
    private long beginIndex = 0;
    /**
     * Stays true until the first successful server merge, so stale rows are deleted only on that
     * first merge.
     */
    private boolean isFirst = true;
    /**
     * Rows shown by the active list adapter. They are CacheApp items and, when present, one
     * List<RecommendApp> element added first for the top apps.
     */
    private List<Object> objs = new ArrayList<Object>();
    
    private Dao<CacheApp, Long> appDao;
    private Dao<RecommendApp, Long> rappDao;
    private Dao<MicroApp, Long> microAppDao;
    
    private GifMovieView emptyView;
    private String appDisplayType="";
    private DBHelper dbHelper;
    /**
     * With "scroll" the global-top recommend apps are added as one row; with "list" the CacheApps
     * are sorted by their top column before sort.
     */
    public static String appTopDisplayType="";  //置顶应用展现形式
    /**
     * Filled only by dhQueryTotal. cacheApps ends up holding the uninstalled apps followed by the
     * installed ones, and dhQuery pages through it.
     */
    List<CacheApp> installApps = new ArrayList<CacheApp>();
    List<CacheApp> cacheApps= new ArrayList<CacheApp>();
    
	/**
	 * Lazily takes the shared DBHelper instance, so the DAO getters below can be called in any
	 * order.
	 */
	private DBHelper getHelper() {
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_add);
        initActionBar();
        
        // The warning says apps cannot be installed without external storage, but the screen still
        // loads.
        if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
            toast("内存卡不可用,应用无法安装！");
        }
        
        gridView = (GridView) findViewById(R.id.app_categorys_gridview);
        appCategoryAdapter = new AppCategoryAdapter(this, appCategoryData);
        gridView.setAdapter(appCategoryAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                AppCategory appCategory = appCategoryData.get(arg2);
                Intent intent = new Intent(AppAddActivity.this, AppCategoryActivity.class);
                intent.putExtra(AppCategoryActivity.CategoryId, appCategory.getId());
                intent.putExtra(AppCategoryActivity.CategoryName, appCategory.getName());
                startActivity(intent);
            }
            
        });
        
        listView = (NewsListView) findViewById(R.id.listview_app_add);
        
        //如果配置允许删除应用，显示带删除功能的Adapter
        if(Urls.AppItemHasDelete==1){
        	appListViewDelAdapter = new AppListViewHasDeleteAdapter(this, objs);
        	listView.setAdapter(appListViewDelAdapter);	
        } else {
        	appListViewAdapter = new AppListViewAdapter(this, objs);
        	listView.setAdapter(appListViewAdapter);
        }

        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            	// List positions are one more than objs indices, hence arg2-1. Only CacheApp rows
            	// open the detail screen; the recommend-app row is ignored. Request code 3022
            	// makes onActivityResult redraw the list on return.
            	if(objs==null||objs.size()<=0) return;
            	if(objs.get(arg2-1) instanceof CacheApp){
	            	CacheApp app = (CacheApp) objs.get(arg2-1);
	                Intent intent = new Intent(getApplicationContext(), AppDetailActivity.class);
	                intent.putExtra(AppDetailActivity.AppId, app.getId());
	                intent.putExtra(AppDetailActivity.AppName, app.getName());
	                startActivityForResult(intent,3022);
            	}
            }
        });

        listView.setXListViewListener(this);
        // Rows are only added by pulling up to load more; pull-to-refresh is off and onRefresh
        // does nothing.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
      
        // The loading animation stays as the empty view until readAppFromDb finds no rows and
        // switches it to the no_data image.
        emptyView = SeuUtil.setListEmptyView(getApplicationContext(),listView, R.drawable.iportal_loading);
        appTopDisplayType = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("appTopDisplayType");
        appDisplayType = PreferenceUtil.getInstance(this).queryPersistSysString("appDisplayType");
    	PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
		// A failure while starting the queries is only logged, so the activity still opens with an
		// empty list.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
        
        
    }
    
    private void initData(){
        AppCategoryUtil util = new AppCategoryUtil(activity,0);
        util.setQueryNetListener(new QueryNetListener<AppCategory>() {

            @Override
            public void queryDone(List<AppCategory> result) {
                // A null or empty result leaves the grid untouched. The column count is capped at
                // 5: for example, 3 categories give 3 columns and 8 give 5.
                if(result == null || result.size() <= 0){
                	
                } else {
                	appCategoryData.clear();
                	if(result.size()>5){
                		gridView.setNumColumns(5);
                	} else {
                		gridView.setNumColumns(result.size());
                	}
                	appCategoryData.addAll(result);
                	appCategoryAdapter.notifyDataSetChanged();
                }
            }
        });
        util.queryCategorys();
		
        //查询所有应用
  		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
  			getAppFromNet();
  		} else {
  			readAppFromDb();
  		}
    }
    
    /**
     * Logged-in users post to a different URL, and the request is flagged as needing login. For
     * display type "4" paging is done locally in dhQuery, so the request asks for pageSize 0.
     */
    private void getAppFromNet() {

		RequestParams params = new RequestParams();
		String url;
		if (MainActivity.isLogin) {
			url = Urls.Query_Index_App_URL;
		} else {
			url = Urls.Query_Index_App_Anony_URL;
		}
		params.put("beginIndex", beginIndex);
        if(appDisplayType.equals("4")){
        	params.put("pageSize", 0);
        }else{
        	params.put("pageSize", SettingManager.PageSize);
        }
		params.setNeedLogin(MainActivity.isLogin);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {

					@SuppressWarnings("unused")
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// A result of "1" carries data.tops, which become RecommendApp rows marked
						// global-top, and data.ranks, parsed into CacheApp. Both go to
						// insertAppToDb, which redraws the list. Any other result logs the reason.
						// A parse error is caught and logged, leaving the list unchanged.
						try {
							if (response != null) {
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONObject data = response.getJSONObject("data");
									JSONArray tops = data.getJSONArray("tops");
									JSONArray ranks = data.getJSONArray("ranks");
									
									List<RecommendApp> rapps = new ArrayList<RecommendApp>();
									int i=0;
									for(i=0;i<tops.length();i++) {
										RecommendApp rapp  = new RecommendApp();
										JSONObject object = tops.getJSONObject(i);
										rapp.setId(Long.parseLong(object.getString("id")));
										rapp.setName(object.getString("name"));
										rapp.setPushShowUrl(object.getString("pushShowUrl"));
										rapp.setGlobalTop(true);
										rapp.setAppCategoryId(Long.parseLong(object.getString("categoryId")));
										rapps.add(rapp);
									}
									
									List<CacheApp> apps = new ArrayList<CacheApp>();
									for(i=0;i<ranks.length();i++){
										JSONObject  object = ranks.getJSONObject(i);
										CacheApp app = JSONObjectUtil.analysisCacheApp(object);
										apps.add(app);
									}
									
									insertAppToDb(rapps, apps);
								} else {
									SeuLogUtil.error(TAG,response.getString("reason"));
								}
								super.onSuccess(statusCode, headers, response);
							}

						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}
    
    /**
     * Appends the next page from the database to objs and then notifies the adapter. The top apps
     * are added only in "scroll" mode and only for the first page (beginIndex 0), as a single list
     * element so they take one row.
     */
    private void readAppFromDb(){
		try {
			List<RecommendApp> rapps = new ArrayList<RecommendApp>();
			if (appTopDisplayType.equals("scroll")) {//上滚应用
				rappDao = getHelper().getRappDao();
				QueryBuilder<RecommendApp, Long> rbuilder = rappDao.queryBuilder();
				rbuilder.where().eq("isGlobalTop", true);
				
				rapps = rbuilder.query();
			}
			
			if (beginIndex == 0) {
				if (rapps != null && rapps.size() > 0) {
					objs.add(rapps);
				}
			}
			
			if(appDisplayType.equals("4")){
				dhQuery();
			} else {
				normalQuery();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		// The no_data image appears only when nothing at all has been loaded, not when a later
		// page comes back empty.
		if (objs == null || objs.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_data);
		}
    	
		if(Urls.AppItemHasDelete==1){
			appListViewDelAdapter.notifyDataSetChanged();
		} else {
			appListViewAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Slices one page out of the ordered in-memory list. Example with PageSize 10 and 23 apps:
     * calls take [0,10), [10,20) and [20,23). The last slice has 3 rows, which is fewer than 10,
     * so load-more is turned off and beginIndex ends at 23.
     */
    private void dhQuery() throws SQLException{
    	//从已排好序的全部应用中按页取出
    	dhQueryTotal();
    	List<CacheApp> apps = new ArrayList<CacheApp>();
		long count;
		if(beginIndex+SettingManager.PageSize>cacheApps.size()){
			count = cacheApps.size();
		}else{
			count = beginIndex+SettingManager.PageSize;
		}
		
		for(int i=(int) beginIndex;i<count;i++){
			apps.add(cacheApps.get(i));
		}
	
    	objs.addAll(apps);
    	
    	listView.setPullRefreshEnable(false);
		// A full page leaves load-more on and an empty or short page turns it off. When the total
		// is an exact multiple of PageSize, it turns off only after one more empty read.
		if (apps != null && !apps.isEmpty()) {
		
			if (apps != null && apps.size() > 0
					&& apps.size() < SettingManager.PageSize) {
				beginIndex += apps.size();
				listView.setPullLoadEnable(false);
			} else {
				beginIndex += apps.size();
				listView.setPullLoadEnable(true);
			}
		} else {
			listView.setPullLoadEnable(false);
		}
    }
    
    /**
     * Builds the ordering only when beginIndex is 0: top descending in "list" mode, then sort
     * ascending. An app counts as installed when a MicroApp with the same id exists, and installed
     * apps are moved to the end.
     */
    private void dhQueryTotal() throws SQLException{
    	if(beginIndex==0){
    		appDao = getHelper().getCacheAppDao();
    		microAppDao = getHelper().getMicroAppDao();
        	QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();
        	if(appTopDisplayType.equals("list")){
            	abuilder.orderBy("top", false); //根据置顶降序
        	}
        	abuilder.orderBy("sort", true);
        	List<CacheApp> apps = abuilder.query();
        	
        	/**
        	 * 根据应用安装与否分别放入两个集合，
        	 * 已安装的应用排在未安装的应用之后。
        	 */
        	for(CacheApp app:apps){
        		MicroApp insApp=microAppDao.queryForId(app.getId());
        		if(insApp!=null){
        			installApps.add(app);
        		}else{
        			cacheApps.add(app);
        		}
        	}
        	//追加已安装的app
        	cacheApps.addAll(installApps);
    	}
    }
    
    /**
     * Reads one page with database offset and limit, using the same ordering and the same
     * load-more rule as dhQuery.
     */
    private void normalQuery() throws SQLException{
    	appDao = getHelper().getCacheAppDao();
    	
    	QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();
    	
    	abuilder.offset(beginIndex);
    	abuilder.limit(Long.valueOf(SettingManager.PageSize));

    	if(appTopDisplayType.equals("list")){
        	abuilder.orderBy("top", false);
    	}
    	
    	abuilder.orderBy("sort", true);
    	
    	List<CacheApp> apps = abuilder.query();
    		for(CacheApp app:apps){
    			objs.add(app);
    		}
    	
    	listView.setPullRefreshEnable(false);
		if (apps != null && !apps.isEmpty()) {
			if (apps != null && apps.size() > 0
					&& apps.size() < SettingManager.PageSize) {
				beginIndex += apps.size();
				listView.setPullLoadEnable(false);
			} else {
				beginIndex += apps.size();
				listView.setPullLoadEnable(true);
			}
		} else {
			listView.setPullLoadEnable(false);
		}
    }
    
    @Override
    public void onRefresh(){
    	//重载下拉刷新事件
    }
    
    /**
     * When online and not in display type "4", the next server page is fetched, merged and read
     * back. Otherwise the next page is read straight from the database.
     */
    @Override
    public void onLoadMore() {
		//加载更多
		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
			if(appDisplayType.equals("4")){
				readAppFromDb();
			}else{
				getAppFromNet();
			}
		} else {
			readAppFromDb();
		}

	}
    
    /**
     * Coming back from the detail screen (3022), or from 3002 with RESULT_OK, only redraws the
     * rows already in objs; nothing is reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	if(requestCode==3022){
    		if(Urls.AppItemHasDelete==1){
    			appListViewDelAdapter.notifyDataSetChanged();
    		} else {
    			appListViewAdapter.notifyDataSetChanged();
    		}
    	} else if(resultCode==RESULT_OK&&requestCode==3002){
    		if (Urls.AppItemHasDelete == 1) {
    			appListViewDelAdapter.notifyDataSetChanged();
    		} else {
    			appListViewAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
    @Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		// Clears the app-opening flag on return. onPause cancels any pending request for an app's
		// entry address, so the two calls pair up.
		AppOperationUtil.isOpening = false;
		super.onResume();
	}
    
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();

		if(AppOperationUtil.appOpenHandler != null){
			//取消应用打开获取入口地址请求
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		
		super.onPause();
	}
    
	/**
	 * Cancels every request made with the application context before leaving; the back button in
	 * the action bar does the same.
	 */
	@Override
	public void onBackPressed(){
		//取消所有在这个Context下的请求
		SeuHttpClient.getClient().cancelByContext(getApplicationContext());
		super.onBackPressed();
	}

	/**
	 * Deletes state-0 rows from both tables only on the first merge, then upserts the new rows. An
	 * exception before isFirst is cleared means the deletion runs again on the next successful
	 * response.
	 */
	private void insertAppToDb(List<RecommendApp> rapps, List<CacheApp> apps){
		try {
			rappDao = getHelper().getRappDao();
			appDao = getHelper().getCacheAppDao();
			
			//删除未安装微应用的App
			if(isFirst){
				String sql = "delete from t_m_recommendapp where state=? and isGlobalTop=1";
				rappDao.executeRaw(sql, "0");
				sql = "delete from t_m_cacheapp where state=? ";
				appDao.executeRaw(sql,"0");
			}
				
			for (RecommendApp app : rapps) {
				rappDao.createOrUpdate(app);
			}

			for(CacheApp app : apps){
				// When the stored copy has state 1, its state, mainUrl and the isIndexApp,
				// download and hideActionbar flags are carried over so the server row does not
				// reset them. For example, a stored app with isIndexApp 1 keeps 1 even if the
				// server row has 0.
				CacheApp _app = appDao.queryForId(app.getId());
				if(_app!=null&&_app.getState()==1){
					app.setState(1);
					app.setMainUrl(_app.getMainUrl());
					if(_app.getIsIndexApp()==1){
						app.setIsIndexApp(1);
					}
					if(_app.isDownload()){
						app.setDownload(true);
					}
					if(_app.getHideActionbar()==1){
						app.setHideActionbar(1);
					}
				}
			}
			
			for(CacheApp app : apps){
				appDao.createOrUpdate(app);
			}		

			// Reading back from the database after the upsert is what shows the new page, with
			// beginIndex still at the page just fetched.
			readAppFromDb();
			isFirst=false;
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
			
	}
	
	/**
	 * The right action-bar button opens the app search screen.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AppAddActivity.this,
					AppSearchActivity.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 删除所有跟此acitivity的请求
			SeuHttpClient.getClient().cancelByContext(
					getApplicationContext());
			finish();
		}
	};

	/**
	 * Builds the action bar with a back button, the title "添加应用" (add app) and a search icon on
	 * the right.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);

		
		builder.centerViewOptions(R.drawable.app_bg,
				null);
		
		builder.centerTextViewOptions("添加应用", 0);

		builder.rightViewOptions(R.drawable.app_bg,
				rightListener);

	
		builder.rightImageViewOptions(R.drawable.search);
		
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		
		SeuActionBarView barView = new SeuActionBarView(this,null);
		// 根据设置的参数、监听器初始化SeuActionBarView
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this,
				barView,getResources().getDrawable(R.drawable.actionbar_bg_app));

	}
}
