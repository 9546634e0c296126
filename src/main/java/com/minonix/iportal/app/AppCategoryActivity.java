package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用分类
 *
 */
public class AppCategoryActivity extends SudyActivity implements XListView.IXListViewListener {
	
	public static String CategoryId="categoryId";
	
	public static String CategoryName="categoryName";

	private NewsListView listView;

	private DBHelper dbHelper;
	
	private GifMovieView emptyView; // 空view
	
	private Dao<RecommendApp, Long> rappDao;
	
	private Dao<RecoApp, Long> recoAppDao;

	private Dao<AppCategoryApp, String> acDao;
	
	private Dao<RankApp, Long> rankAppDao;
	
	private Dao<MicroApp, Long> microAppDao;
	
	//0 推荐应用，1 应用排行
	private int state=0;
	
	private RequestHandle raHandler;
	
	private RequestHandle reHandler;
	
	private long appCategoryId=0;
	
	private String categoryName="";
	
	private long beginIndex=0;
	
	private List<Object> objs = new ArrayList<Object>();
	
	private AppListViewHasDeleteAdapter appListViewDelAdapter;
	
	private AppListViewAdapter appListViewAdapter;
	
	/**
	 * Guards against overlapping loads. It is set before initData and cleared in onFailure, in
	 * onFinish, or at the end of readAppFromDb.
	 */
	private boolean isLoading=false;
	
	private String appDisplayType="";
	
	private RadioGroup radioGroup;
	
	private RadioButton recommendRadio;
	
	private RadioButton rankRadio;
	
	private String appTopDisplayType;
	
	
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// The category defaults to 0 when the extra is absent. categoryName may be null, and it
		// must be set before initActionBar reads it.
		appCategoryId=intent.getLongExtra(CategoryId,0);
		categoryName=intent.getStringExtra(CategoryName);
		setContentView(R.layout.activity_app_category);
		initActionBar();
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		recommendRadio=(RadioButton) findViewById(R.id.app_recommend_radio);
		rankRadio=(RadioButton) findViewById(R.id.app_rank_radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// Switching tabs restarts paging at 0 and empties the list before the reload.
				// Without this, items of the old tab would stay above the new ones.
				if(checkId==recommendRadio.getId()){
					recommendRadio.setTextColor(getResources().getColor(R.color.white_bg));
					rankRadio.setTextColor(getResources().getColor(R.color.text_color_gray));
					state=0;
					beginIndex=0;
				}else if(checkId==rankRadio.getId()){
					rankRadio.setTextColor(getResources().getColor(R.color.white_bg));
					recommendRadio.setTextColor(getResources().getColor(R.color.text_color_gray));
					state=1;
					beginIndex=0;
				}
		
				objs.clear();
				// Only one of the two adapters is created, chosen by AppItemHasDelete. Every
				// notify call must test the same flag, or it hits a null adapter.
				if (Urls.AppItemHasDelete == 1) {
					appListViewDelAdapter.notifyDataSetChanged();
				} else {
					appListViewAdapter.notifyDataSetChanged();
				}
				isLoading=true;
				initData();
			
			}
		});
		listView=(NewsListView) findViewById(R.id.listview_app_category);
		if (Urls.AppItemHasDelete == 1) {
			appListViewDelAdapter=new AppListViewHasDeleteAdapter(this, objs);
			listView.setAdapter(appListViewDelAdapter);
		} else {
			appListViewAdapter=new AppListViewAdapter(this, objs);
			listView.setAdapter(appListViewAdapter);
		}
		// Only load-more is used. Pull-to-refresh stays off, so onRefresh is left empty.
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if(objs!=null&&objs.size()>0){
					// List positions are shifted by one against objs, so row N shows objs[N-1].
					// Only CacheApp entries open a detail page; other entries, such as the
					// carousel list, are ignored.
					if(objs.get(position-1) instanceof CacheApp){
						CacheApp app = (CacheApp)objs.get(position-1);
						Intent intent = new Intent(getApplicationContext(),AppDetailActivity.class);
						intent.putExtra(AppDetailActivity.AppId,app.getId());
						intent.putExtra(AppDetailActivity.AppName,app.getName());
						startActivityForResult(intent, 3022);
					}
				}
			}
		});
		
		appTopDisplayType=PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("appTopDisplayType");
		
		appDisplayType=PreferenceUtil.getInstance(this).queryPersistSysString("appDisplayType");
		
		// The empty view shows a loading animation until readAppFromDb finds no apps and swaps in
		// the no_app image.
		emptyView=SeuUtil.setListEmptyView(getApplicationContext(),listView,R.drawable.iportal_loading);
		
		try {
			if(!isLoading){
				objs.clear();
				if (Urls.AppItemHasDelete == 1) {
					appListViewDelAdapter.notifyDataSetChanged();
				} else {
					appListViewAdapter.notifyDataSetChanged();
				}
				isLoading=true;
				initData();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	
	/**
	 * 初始化顶部ActionBar
	 */
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder actionBarBuilder=new SeuActionBarView.ActionBarBuilder(this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(R.drawable.app_bg,null);
		actionBarBuilder.centerTextViewOptions(categoryName, 0);
		actionBarBuilder.rightViewOptions(R.drawable.app_bg, rightListener);
		actionBarBuilder.rightImageViewOptions(R.drawable.search);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionBarView=new SeuActionBarView(this,null);
		actionBarView.init(actionBarBuilder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
	private View.OnClickListener rightListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(AppCategoryActivity.this, AppSearchActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * 返回事件
	 */
	private View.OnClickListener backListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Requests started with the application context are cancelled before finishing, so no
			// reply updates this screen after it closes.
			SeuHttpClient.getClient().cancelByContext(getApplicationContext());
			AppCategoryActivity.this.finish();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the detail page only redraws rows, since an app's state may have
		// changed. Nothing is reloaded.
		if (requestCode==3022) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		} else {
			try {
				if(requestCode==3002){
					// A full reload from page 0 of the current objs follows an OK result, and is
					// skipped while a load is running.
					if(resultCode==RESULT_OK){
						if(!isLoading){
							objs.clear();
							if (Urls.AppItemHasDelete == 1) {
								appListViewDelAdapter.notifyDataSetChanged();
							} else {
								appListViewAdapter.notifyDataSetChanged();
							}
							isLoading=true;
							initData();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}
	
	/**
	 * 初始化
	 */
	private void initData() {
		if(NetWorkHelper.isNetworkAvailable(getApplicationContext())){
			if(state==0){
				// In state 0 this cancels the rank request (raHandler), and in state 1 the
				// recommend request. A late reply from the other tab therefore cannot append its
				// apps to objs after a switch.
				if(raHandler!=null){
					SeuHttpClient.getClient().cancel(raHandler);
				}
				long refreshTime = PreferenceUtil.getInstance(getApplicationContext())
						.queryCacheSysLong(appCategoryId+"getReAppFromNet_20_1_" + SeuMobileUtil.getLoginUserId(this.getApplicationContext())+"_"+beginIndex);
				if (!DateUtil.isInTwentyMinutes(refreshTime)) {
					getReAppFromNet();
				} else {
					readAppFromDb();
				}
			}else{
				if(reHandler!=null){
					SeuHttpClient.getClient().cancel(reHandler);
				}
				long refreshTime = PreferenceUtil.getInstance(getApplicationContext())
						.queryCacheSysLong(appCategoryId+"getRaAppFromNet_20_1_" + SeuMobileUtil.getLoginUserId(this.getApplicationContext())+"_"+beginIndex);
				if (!DateUtil.isInTwentyMinutes(refreshTime)) {
					getRaAppFromNet();
				} else {
					readAppFromDb();
				}
			}
		}else{
			readAppFromDb();
		}
	}
	
	private void  getRaAppFromNet(){
		RequestParams params=new RequestParams();
		String url;
		if(MainActivity.isLogin){
			url=Urls.Query_Apps_URL;
		}else{
			url=Urls.Query_Apps_Anony_URL;
		}
		params.put("beginIndex",beginIndex);
		// Display type "4" sends pageSize 0, which the comment below marks as requesting all apps
		// at once.
		if(appDisplayType.equals("4")){
			//一次性显示全部
			params.put("pageSize",0);
		}else{
			params.put("pageSize",SettingManager.PageSize);
		}
		params.put("appCategoryId",appCategoryId);
		params.setNeedLogin(MainActivity.isLogin);
		raHandler=SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				isLoading=false;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The refresh time is stored whenever onSuccess runs, before the result field is
				// checked. A reply with result other than "1" still suppresses network reloads of
				// this page for twenty minutes.
				PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
						appCategoryId+"getRaAppFromNet_20_1_"+SeuMobileUtil.getLoginUserId(getApplicationContext())+"_"+beginIndex,
						System.currentTimeMillis());
				if(response!=null){
					try {
						if(response.getString("result").equals("1")){
							JSONArray data=response.getJSONArray("data");
							List<RankApp> apps=new ArrayList<RankApp>();
							for(int i=0;i<data.length();i++){
								JSONObject object=data.getJSONObject(i);
								RankApp app=JSONObjectUtil.analysisRankApp(object);
								apps.add(app);
							}
							insertAppToDb(apps);
						}else{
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
				isLoading=false;
			}
		});
	}
	
	private void getReAppFromNet() {
		RequestParams params = new RequestParams();
		String url;
		if (MainActivity.isLogin) {
			url = Urls.Query_Category_ReApp_URL;
		} else {
			url = Urls.Query_Category_ReApp_Anony_URL;
		}
		params.put("beginIndex", beginIndex);
		if(appDisplayType.equals("4")){
			params.put("pageSize", 0);
		}else{
			params.put("pageSize", SettingManager.PageSize);
		}
		params.put("appCategoryId", appCategoryId);
		params.setNeedLogin(MainActivity.isLogin);
		reHandler = SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
			
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						isLoading=false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
								appCategoryId+"getReAppFromNet_20_1_"+SeuMobileUtil.getLoginUserId(getApplicationContext())+"_"+beginIndex,
								System.currentTimeMillis());
						if(response!=null){
							try {
								if(response.getString("result").equals("1")){
									JSONObject data=response.getJSONObject("data");
									JSONArray tops=data.getJSONArray("tops");
									JSONArray recommends=data.getJSONArray("recommends");
									List<RecommendApp> rapps=new ArrayList<RecommendApp>();
									for(int i=0;i<tops.length();i++){
										RecommendApp rapp=new RecommendApp();
										JSONObject object=tops.getJSONObject(i);
										rapp.setId(Long.parseLong(object.getString("id")));
										rapp.setName(object.getString("name"));
										rapp.setPushShowUrl(object.getString("pushShowUrl"));
										rapp.setRecommendTop(true);
										rapp.setAppCategoryId(Long.parseLong(object.getString("categoryId")));
										rapps.add(rapp);
									}
									List<RecoApp> apps=new ArrayList<RecoApp>();;
									for(int i=0;i<recommends.length();i++){
										JSONObject object=recommends.getJSONObject(i);
										RecoApp app=JSONObjectUtil.analysisRecoApp(object);
										apps.add(app);
									}
									insertAppToDb(rapps, apps);
								}else{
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
						isLoading=false;
					}
				});
	}
	
	/***
	 * 从本地读取
	 */
	private void readAppFromDb() {
		try {
			List<Object> topObjs=new ArrayList<Object>();
			
			if(appTopDisplayType.equals("scroll")){
				//轮播的
				List<RecommendApp> rapps=DBQueryUtil.queryReApps(getApplicationContext(),appCategoryId);
				// The carousel list is added as a single element of objs, and only on the first
				// page. This is why objs holds Object instead of CacheApp.
				if (beginIndex == 0) {
					if(rapps!=null&&rapps.size()>0){
						objs.add(rapps);
					}
				}
			}
			
			if(appDisplayType.equals("4")){
				//一次性显示
				dhQuery();
				
			}else{
				//以前读取方式。。。
				normalQuery();
			}
			
			// An empty objs after the read means nothing was found for this category and tab.
			if (objs.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_app);
			}
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
			
			isLoading=false;
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	/**
	 * 总共的数据
	 */
	List<RecoApp> cacheRecoApps=new ArrayList<RecoApp>();
	
	List<RankApp> cacheRankApps=new ArrayList<RankApp>();
	
	/***
	 * 一次性数据请求
	 */
	private void dhQuery() throws SQLException{
		//一次性查询所有
		dhQueryTotal();
		if(state==0){
			List<RecoApp> apps = new ArrayList<RecoApp>();
			long count;
			// count is min(beginIndex + PageSize, size), so the loop never reads past the cache.
			if (beginIndex + SettingManager.PageSize > cacheRecoApps.size()) {
				count = cacheRecoApps.size();
			} else {
				count = beginIndex + SettingManager.PageSize;
			}
			if (cacheRecoApps.size() > 0) {
				for (int i = (int) beginIndex; i < count; i++) {
					apps.add(cacheRecoApps.get(i));
				}
			}
			objs.addAll(apps);
			listView.setPullRefreshEnable(false);
			if (apps == null || apps.isEmpty()) {
				listView.setPullLoadEnable(false);
			} else {
				if (apps != null && apps.size() > 0
						&& apps.size() < SettingManager.PageSize) {
					beginIndex = beginIndex + apps.size();
					listView.setPullLoadEnable(false);
				} else {
					beginIndex = beginIndex + apps.size();
					listView.setPullLoadEnable(true);
				}
			}
		}else{
			List<RankApp> apps = new ArrayList<RankApp>();
			long count;
			if (beginIndex + SettingManager.PageSize > cacheRankApps.size()) {
				count = cacheRankApps.size();
			} else {
				count = beginIndex + SettingManager.PageSize;
			}
			if (cacheRankApps.size() > 0) {
				for (int i = (int) beginIndex; i < count; i++) {
					apps.add(cacheRankApps.get(i));
				}
			}
			objs.addAll(apps);
			listView.setPullRefreshEnable(false);
			if (apps == null || apps.isEmpty()) {
				listView.setPullLoadEnable(false);
			} else {
				if (apps != null && apps.size() > 0
						&& apps.size() < SettingManager.PageSize) {
					beginIndex = beginIndex + apps.size();
					listView.setPullLoadEnable(false);
				} else {
					beginIndex = beginIndex + apps.size();
					listView.setPullLoadEnable(true);
				}
			}
		}
		
	}
	
	private void dhQueryTotal() throws SQLException{
		//查询总的数量和结果
		if (beginIndex == 0) {
			if(state==0){
				cacheRecoApps.clear();
				microAppDao = getHelper().getMicroAppDao();
				List<RecoApp> apps=DBQueryUtil.queryRecoApps(activity, appCategoryId,appTopDisplayType.equals("list"));
				List<RecoApp> installApps=new ArrayList<RecoApp>();
				// Apps without a MicroApp row are listed first and apps with one come last. Server
				// order is kept within each group.
				for(RecoApp app:apps){
					MicroApp insApp=microAppDao.queryForId(app.getId());
					if (insApp != null) {
						installApps.add(app);
					}else{
						cacheRecoApps.add(app);
					}
				}
				cacheRecoApps.addAll(installApps);
			}else{
				cacheRankApps.clear();
				microAppDao = getHelper().getMicroAppDao();
				List<RankApp> apps=DBQueryUtil.queryRankApps(activity, appCategoryId,appTopDisplayType.equals("list"));
				List<RankApp> installApps=new ArrayList<RankApp>();
				for(RankApp app:apps){
					MicroApp insApp=microAppDao.queryForId(app.getId());
					if (insApp != null) {
						installApps.add(app);
					}else{
						cacheRankApps.add(app);
					}
				}
				cacheRankApps.addAll(installApps);
			}
			
		}
	}
	
	
	/**
	 * 正常滑动请求
	 */
	private void normalQuery() throws SQLException{
		List<RecoApp> recoApp=new ArrayList<RecoApp>();
		List<RankApp> rankApp=new ArrayList<RankApp>();
		if(state==0){
			recoApp=DBQueryUtil.queryRecoApps(getApplicationContext(),appCategoryId,beginIndex);
			objs.addAll(recoApp);
			if (recoApp == null || recoApp.isEmpty()) {
				listView.setPullLoadEnable(false);
			} else {
				// A short page means the end has been reached. An exactly full page keeps
				// load-more on, and the next call then gets an empty result that turns it off.
				if (recoApp != null && recoApp.size() > 0
						&& recoApp.size() < SettingManager.PageSize) {
					beginIndex = beginIndex + recoApp.size();
					listView.setPullLoadEnable(false);
				} else {
					beginIndex = beginIndex + recoApp.size();
					listView.setPullLoadEnable(true);
				}
			}
		}else{
			rankApp=DBQueryUtil.queryRankApps(getApplicationContext(), appCategoryId,beginIndex);
			objs.addAll(rankApp);
			if (rankApp == null || rankApp.isEmpty()) {
				listView.setPullLoadEnable(false);
			} else {
				if (rankApp != null && rankApp.size() > 0
						&& rankApp.size() < SettingManager.PageSize) {
					beginIndex = beginIndex + rankApp.size();
					listView.setPullLoadEnable(false);
				} else {
					beginIndex = beginIndex + rankApp.size();
					listView.setPullLoadEnable(true);
				}
			}
		}
		
		listView.setPullRefreshEnable(false);
	}
	
	/***
	 * 往本地插入推荐列表数据
	 */
	private void insertAppToDb(List<RecommendApp> rapps,List<RecoApp> apps) {
		try {
			rappDao = getHelper().getRappDao();
			recoAppDao= getHelper().getRecoAppDao();
			rankAppDao= getHelper().getRankAppDao();
			acDao= getHelper().getCategoryAppDao();
			//删除失效应用
			if (beginIndex == 0) {
				rappDao.executeRaw("delete from t_m_recommendapp where state=? and isGlobalTop=1 and appCategoryId=?", new String[] { "0",appCategoryId+"" });
				recoAppDao.executeRaw("delete from t_m_recoapp where state=? and appCategoryId=?", new String[] { "0",appCategoryId+"" });
				acDao.executeRaw("delete from t_m_appcategory_app where type=2 and appCategoryId=?", new String[] {appCategoryId+""});
				acDao.executeRaw("delete from t_m_appcategory_app where type=0 and appCategoryId=?", new String[] {appCategoryId+""});
			}
			
			for (RecommendApp app : rapps) {
				rappDao.createOrUpdate(app);
				
				//放入t_m_appcategory_app
				AppCategoryApp ac=new AppCategoryApp();
				ac.setAppId(app.getId());
				ac.setAppCategoryId(appCategoryId);
				ac.setSort(0);
				ac.setType(2);
				// The id has the form appId_categoryId_type, for example "12_5_0". A repeated
				// fetch then overwrites the row instead of duplicating it. Type 0 marks
				// recommended apps, 1 ranked apps and 2 top apps.
				ac.setId(app.getId()+"_"+appCategoryId+"_"+2);
				
				acDao.createOrUpdate(ac);
			}
			
			//检测是否安装，先从本地读取
			for (RecoApp app : apps) {
				RecoApp _app = recoAppDao.queryForId(app.getId());
				if (_app != null && _app.getState() == 1) {
					app.setState(1);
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
		
			for (RecoApp app : apps) {
				recoAppDao.createOrUpdate(app);
				
				//放入t_m_appcategory_app
				AppCategoryApp ac=new AppCategoryApp();
				ac.setAppId(app.getId());
				ac.setAppCategoryId(appCategoryId);
				ac.setSort(app.getSort());
				ac.setType(0);
				ac.setId(app.getId()+"_"+appCategoryId+"_"+0);
				
				acDao.createOrUpdate(ac);
				
			}

			// The list is always filled from the database, never straight from the reply. The
			// reply therefore only shows once it has been written.
			readAppFromDb();

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	
	/***
	 * 往本地插入排行列表数据
	 */
	private void insertAppToDb(List<RankApp> apps) {
		try {
			rankAppDao= getHelper().getRankAppDao();
			acDao= getHelper().getCategoryAppDao();
			//删除失效应用
			if (beginIndex == 0) {
				rankAppDao.executeRaw("delete from t_m_rankapp where state=? and appCategoryId=?", new String[] { "0",appCategoryId+"" });
				acDao.executeRaw("delete from t_m_appcategory_app where type=1 and appCategoryId=?", new String[] {appCategoryId+""});
			}

			//检测是否安装，先从本地读取
			for (RankApp app : apps) {
				CacheApp _app = rankAppDao.queryForId(app.getId());
				if (_app != null && _app.getState() == 1) {
					app.setMainUrl(_app.getMainUrl());
					app.setState(1);
				}
			}
			
			for (RankApp app : apps) {
				rankAppDao.createOrUpdate(app);
				
				//放入t_m_appcategory_app
				AppCategoryApp ac=new AppCategoryApp();
				ac.setAppId(app.getId());
				ac.setAppCategoryId(appCategoryId);
				ac.setSort(app.getSort());
				ac.setType(1);
				ac.setId(app.getId()+"_"+appCategoryId+"_"+1);
				
				acDao.createOrUpdate(ac);
			}

			readAppFromDb();

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	@Override
	protected void onResume() {
		// Image loading is paused while the screen is hidden and resumed when it returns.
		ImageLoader.getInstance().resume();
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// In display type "4" the next page comes from the in-memory cache, without network or the
		// refresh-time check.
		if(!isLoading){
			isLoading=true;
			if(appDisplayType.equals("4")){
				//一次性显示全部，从cache里读取
				readAppFromDb();
			}else{
				initData();
			}
			
		}
	}
	
}
