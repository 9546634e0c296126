package com.minonix.iportal;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.AppListViewAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.List;

@SuppressWarnings("deprecation")
public class IndexAppAddActivity extends SudyActivity{

	private ListView listView;
	private AppListViewAdapter appListViewAdapter;
	private List apps;
	private DBHelper dbHelper;
	private Dao<MicroApp,Long> appDao; 
	private View.OnClickListener backListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_OK);
			finish();
		}
	};

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(IndexAppAddActivity.this);
		}
		return dbHelper;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_app_add);
		initActionBar();
		listView=(ListView) findViewById(R.id.listview_app_add_index);
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		appListViewAdapter=new AppListViewAdapter(this, apps, "添加");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
				dbHelper=getHelper();
				if(apps!=null&&apps.size()>0){//null和size
					if(apps.get(position) instanceof MicroApp){
						MicroApp app=(MicroApp) apps.get(position);
						app.setIsIndexApp(1);
						try {
							appDao=dbHelper.getMicroAppDao();
							appDao.update(app);
							apps.remove(app);
							appListViewAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						toast("添加成功");
					}
				}
				
			}
		});
		listView.setAdapter(appListViewAdapter);
		SeuUtil.setListEmptyView(getApplicationContext(), listView,R.drawable.no_app);
	                   
	}
	 private void initActionBar() {
			SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);
			actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
			actionBarBuilder.centerViewOptions(R.drawable.app_bg, null);
			actionBarBuilder.centerTextViewOptions("添加首页应用",0);
			actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
			SeuActionBarView actionBarView = new SeuActionBarView(IndexAppAddActivity.this, null);
			actionBarView.init(actionBarBuilder);
			CommonActionBar.getInstance().setActionBar(IndexAppAddActivity.this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
		
	}
	 
	private void initData() throws Exception{
			dbHelper=getHelper();
			appDao=dbHelper.getMicroAppDao();
			QueryBuilder<MicroApp,Long> appBuilder = appDao.queryBuilder();
			appBuilder.where().eq("state", 1).and().eq("isIndexApp","0");
			appBuilder.orderBy("type", true);
			apps=appBuilder.query();
	}

	
 public void onBackPressed() {
	setResult(RESULT_OK);
	finish();
 }
 @Override
protected void onResume() {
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
	dbHelper.close();
	super.onDestroy();
}  
	
}
