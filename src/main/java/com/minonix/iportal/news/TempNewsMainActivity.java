/*
 * Shows the news columns of one site in two levels: a first level of tab pages, one fragment per
 * top-level column, and a child level whose list mixes sub-columns, articles and an optional
 * top-pictures row for the selected column. The breadcrumb list horColumnData decides the level:
 * with more than one entry the child list is shown, otherwise the tabs. Data is read from the
 * local ORMLite tables by AsyncTasks. When the cached copy is older than the ten-minute window, or
 * a pull or load-more needs more articles, it is fetched from the server, written to the tables
 * and read again, so what is displayed comes from the database. The right action-bar button
 * subscribes to or unsubscribes from the current column, and its label and the type field follow
 * the stored RssOption rows.
 */
package com.minonix.iportal.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewAdapter;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so that pull-to-refresh and load-more on the child-level list
 * call onRefresh and onLoadMore below.
 */
public class TempNewsMainActivity extends SudyActivity implements XListView.IXListViewListener{
	/**
	 * Feeds the ViewPager: pages come from the fragments array and the page count from rssColumns,
	 * so both must be rebuilt together in renderIndicator.
	 */
	private ColumnFragmentAdapter adapter;
	private PagerSlidingTabStrip indicator;
	private ViewPager pager;
	
	/**
	 * Fragments keyed by pager position 0..n-1, rebuilt for every column on each renderIndicator
	 * call; getItemPosition looks fragments up here by value.
	 */
	private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	/**
	 * Top-level columns (parentColumnId 0) of the current site, one tab per entry, filled from the
	 * database by MyReadTask or renderHomePageFragment.
	 */
	private List<Column> rssColumns = new ArrayList<Column>();//横栏目
	
	/**
	 * Horizontal breadcrumb strip bound to horColumnData; tapping an entry cuts the path back to
	 * it.
	 */
	private HorizontalListView horColumnListView;
	private HorizontalListViewAdapter horColumnAdapter;
	
	//栏目文章
	private XListView articleListView;//两级栏目列表
	/**
	 * Renders articleData, whose rows are sub-columns (type 0), articles (type 1) or one
	 * top-pictures row built from a JSON string.
	 */
	private TempNewsMainAdapter articleAdapter;//两级栏目文章适配器
	private DisplayImageOptions options;
	//空页面
	private LinearLayout emptyLayout;//一级栏目空页面
	private GifMovieView emptyFirstView;//一级空图片
	private GifMovieView emptySecondView;//两级空图片
	private FrameLayout firstLevelFrameLayout;//ViewPager父类布局
	//数据库
	private DBHelper dbHelper;
	private Dao<Column, Long> columnDao;
	private Dao<Article, Long> articleDao;
	/**
	 * Keyed by a String because subscription ids are built as "id,type", so one id with two types
	 * gives two rows.
	 */
	private Dao<RssOption, String> rssOptionDao;
	private Dao<NavigationRss ,Long>navRssDao;
	
	//其他控件
	private TextView rightTextView;
	private TextView centerTextView;
	//上一级,下一级
	private LinearLayout fistLevelLayout;
	private LinearLayout childLevelLayout;
	
	
	private Site defaultSite;//当前站点
	/**
	 * Set to true by initData and to false once a column or subscription request is sent, so the
	 * read that follows a failed request uses the database instead of asking the network again.
	 */
	public boolean needQueryOnNet = true;
	/**
	 * Column whose sub-columns and articles fill the child list; used as parentColumnId and
	 * columnId in every article query and request.
	 */
	private long currentColumnId = 0;//当前栏目ID
	/**
	 * Breadcrumb path from the top-level column down to the column on screen; the last entry is
	 * the current column and a size above one selects the child level.
	 */
	private ArrayList<Column> horColumnData = new ArrayList<Column>();//横栏目数据
	private List<ColumnArticleItem> articleData = new ArrayList<ColumnArticleItem>();//文章数据
	/**
	 * Paging cursor: rowId of the last article shown; 0 means the first page, which also prepends
	 * the sub-columns and the top-pictures row.
	 */
	private long rowId = 0;//查询文章表数据库从第一个获取
	/**
	 * Set by onRefresh and cleared by onLoadMore; when true the insert task first deletes the
	 * column's cached articles and sub-columns, and renderContent records the refresh time.
	 */
	private boolean isRefresh = false;//是否刷新操作
	private String lastRefershTime = "";
	private String fromSource;
	/**
	 * Path parsed from the columnPath extra, used when fromSource is "homePageLink"; entries are
	 * pushed and cut together with horColumnData so both stay the same length.
	 */
	private List<Column> homePageLinkhorColumnData = new ArrayList<Column>();
	private String columlcolumnPath;
	
	/**
	 * Column that subscribe, unsubscribe and checkCurrentIsRss act on: the selected tab at the
	 * first level, the last breadcrumb entry at the child level.
	 */
	private long currentFragmentColumnId = 0;//当前栏目的ID
	private String currentFragmentColumnName = ""; //当前栏目名称
	
	private TextView indexView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_temp_news_main);
		
		// The site comes only from the extras; a missing siteId gives 0.
		Intent intent = getIntent();
		defaultSite = new Site();
		defaultSite.setId(intent.getLongExtra("siteId", 0));
		defaultSite.setSiteName(intent.getStringExtra("siteName"));
		if(intent.getStringExtra("fromSource")!=null){
			fromSource=intent.getStringExtra("fromSource");
		}
		
		if(intent.getStringExtra("columnPath")!=null){
			columlcolumnPath=intent.getStringExtra("columnPath");
		}
		// The path is split on "/" and each piece after the first is "id:name:parentId". For
		// "/5:News:0/12:Campus:5" this yields column 5 and column 12 with parent 5. A piece with
		// fewer than three parts or a non-numeric id throws here and ends onCreate.
		if(columlcolumnPath!=null){
			String[] columnSourceArray = columlcolumnPath.split("/");
			String columnId,columnName,parentColumnId;
			Column item;
			homePageLinkhorColumnData.clear();
			if(columnSourceArray!=null && columnSourceArray.length>0){
				for (int k=1;k<columnSourceArray.length;k++) {
					String[] columnSourceItem = columnSourceArray[k].split(":");
					columnId = columnSourceItem[0];
					columnName = columnSourceItem[1];
					parentColumnId = columnSourceItem[2];
					item = new Column();
					item.setId(Long.parseLong(columnId));
					item.setColumnName(columnName);
					item.setParentColumnId(Long.parseLong(parentColumnId));
					item.setSiteId(intent.getLongExtra("siteId", 0));
					//第一个的父ID为0
					if(k ==1){
						item.setParentColumnId(0);
					}
					//最后一个hasChild为false，其他hasChild为true
					if(k == columnSourceArray.length - 1){
						item.setHasChild(false);
					}else{
						item.setHasChild(true);
					}
					homePageLinkhorColumnData.add(item);
				}
			}
		}
		//pagerSlidingTabStrip+ViewPager代码段
			pager = (ViewPager) findViewById(R.id.fragment_view_pager);
			indicator = (PagerSlidingTabStrip) findViewById(R.id.fragment_pager_sliding);
			// The tab text size is converted from 16sp to pixels because the strip takes pixels.
			indicator.setTextSize(UICommonUtil.sp2px(this, 16));
			adapter = new ColumnFragmentAdapter(getSupportFragmentManager());	
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
			// The listener is set on the strip rather than the pager because the strip registers
			// itself on the pager and passes page changes on to this listener.
			indicator.setOnPageChangeListener(pageChangeListener);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		emptyFirstView = (GifMovieView) findViewById(R.id.empty_gif_view);
		emptyFirstView.setMovieResource(R.drawable.iportal_loading);
		// The loading animation stays visible until MyReadTask or the column request decides
		// whether columns exist.
		emptyLayout.setVisibility(View.VISIBLE);
		firstLevelFrameLayout = (FrameLayout) findViewById(R.id.first_level_frameLayout);
	
		//两级栏目文章列表
		articleListView = (XListView) findViewById(R.id.child_level_listiew);
		articleListView.setPullLoadEnable(true);
		articleListView.setXListViewListener(this);//监听XListView的刷新和加载事件	
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imgload_news)
		.showImageOnFail(R.drawable.imgload_news)
		.cacheOnDisk(true).cacheInMemory(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		// The adapter receives the site id and currentColumnId, which is still 0 at this point.
		articleAdapter = new TempNewsMainAdapter(TempNewsMainActivity.this,articleData,options,defaultSite.getId(),currentColumnId);
		articleListView.setAdapter(articleAdapter);
		articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//进入栏目，类型为0，点击文章type为1
				if (position != 0) { 
					if(articleData.get(position-1).getType() ==1){
						ColumnArticleItem article = articleData.get(position-1);
						Intent intent = new Intent(getApplicationContext(),ArticleDetailNoExtraActivity.class);
						intent.putExtra("articleId", article.getId());
						intent.putExtra("siteId", defaultSite.getId());
						intent.putExtra("articleUrl", article.getArticleUrl());
						intent.putExtra("articleTitle", article.getName());
						intent.putExtra("commentNeedConfirm",article.getCommentNeedConfirm() );
						intent.putExtra("commentState", article.getCommentState());
						startActivity(intent);
					}else if(articleData.get(position-1).getType() ==0){
						// getOnNet is cleared so the first read of the new column also asks the
						// server when the network is up.
						getOnNet = false;
						long _columnId = articleData.get(position-1).getId();
						Column column = new Column();
						column.setId(_columnId);
						column.setColumnName(articleData.get(position-1).getName());
						// The tapped sub-column becomes the new last path entry, which moves the
						// screen one level down.
						horColumnData.add(column);
						if(fromSource !=null && fromSource.equals("homePageLink")){
							homePageLinkhorColumnData.add(column);
						}
						renderFragment();
					}
				}
			}
			});
		// Empty view of the child list; MyReadArticleTask swaps its animation for the no-data
		// image when a read returns nothing.
		emptySecondView=	SeuUtil.setListEmptyView(getApplicationContext(),articleListView,R.drawable.iportal_loading);
		
		
		//actionBar返回按钮点击事件
		initActionBar();
		// The text button leaves this screen and returns to the site selection that started it.
		indexView = (TextView) findViewById(R.id.news_to_index);
		indexView.setText("站点选择");
		indexView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TempNewsMainActivity.this.finish();
			}
		});
		
		horColumnListView = (HorizontalListView) findViewById(R.id.tabs_news);
		horColumnListView = (HorizontalListView) findViewById(R.id.tabs_news);
		horColumnAdapter = new HorizontalListViewAdapter(this, horColumnData);
		horColumnListView.setAdapter(horColumnAdapter);
		horColumnListView.setSelection(horColumnData.size()-1);
		horColumnListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removes every entry after the tapped one: with path [A, B, C], tapping position
				// 0 removes C, then B, leaving [A], which renders the first level.
				for(int i = horColumnData.size()-1;i>position;i--){
					horColumnData.remove(i);
				}
				// The home-page path is cut at the same position, which relies on both lists
				// holding the same entries in the same order.
				if(homePageLinkhorColumnData !=null && homePageLinkhorColumnData.size()>0){
					for(int i = homePageLinkhorColumnData.size()-1;i>position;i--){
						homePageLinkhorColumnData.remove(i);
					}
				}
				getOnNet = false;
				horColumnAdapter.notifyDataSetChanged();
				if(fromSource !=null && fromSource.equals("homePageLink")){
					renderHomePageFragment();
				}else{
					renderFragment();
				}
			}
		});
		//第一级文章
		fistLevelLayout = (LinearLayout) findViewById(R.id.fist_level_layout);
		//第二级布局
		childLevelLayout = (LinearLayout) findViewById(R.id.child_level_layout);
		fistLevelLayout.setVisibility(View.VISIBLE);
		childLevelLayout.setVisibility(View.GONE);
		// When logged in, the subscription list is fetched and stored, and the button is
		// relabelled after the store; otherwise RssShowType 0 blanks the button and any other
		// value offers subscribing.
		if (MainActivity.isLogin){
			getRssOptionDataFromNet();
		}else {
			if(Urls.RssShowType == 0){//0为进入所有新闻界面隐藏订阅和退订
				rightTextView.setText(" ");
			}else{
				rightTextView.setText("订阅");
			}
		}
		
		try {
			// Starts the first database read; any error is only logged, leaving the loading
			// animation on screen.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
	}
	
	/**
	 * Otto delivers this only while the activity is registered, between onResume and onPause. The
	 * clicked column is pushed onto the path and the matching render runs.
	 */
	@Subscribe
	public void onFragmentItemClick(ColumnToEvent event){
		if(horColumnData !=null){
			horColumnData.add(event.column);
			if(fromSource !=null && fromSource.equals("homePageLink")){
				homePageLinkhorColumnData.add(event.column);
			}
		if(fromSource !=null && fromSource.equals("homePageLink")){
			renderHomePageFragment();
		}else{
			renderFragment();
		}
		}		
	}

	/** 渲染一级 二级 */
	private void renderFragment(){
		if (horColumnData.size()>1){//进入二级页面
			currentColumnId = horColumnData.get(horColumnData.size()-1).getId();
			currentFragmentColumnId = currentColumnId;
			fistLevelLayout.setVisibility(View.GONE);
			childLevelLayout.setVisibility(View.VISIBLE);
			
			firstLevelFrameLayout.setVisibility(View.GONE);
			articleListView.setVisibility(View.VISIBLE);
			
			checkCurrentIsRss();
			try {
				initData();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			centerTextView.setText(horColumnData.get(horColumnData.size()-1).getColumnName());
			currentFragmentColumnName=horColumnData.get(horColumnData.size()-1).getColumnName();
			
		}else{//进入一级页面 
			firstLevelFrameLayout.setVisibility(View.VISIBLE);
			articleListView.setVisibility(View.GONE);
			
			fistLevelLayout.setVisibility(View.VISIBLE);
			childLevelLayout.setVisibility(View.GONE);
			renderIndicator();
			centerTextView.setText(defaultSite.getSiteName());
		}
	} 
	/**渲染一级 二级 主页链接从 */
	private void renderHomePageFragment(){
		rowId = 0;
		articleData.clear();
		if (horColumnData.size()>1){//进入二级页面
			currentColumnId = horColumnData.get(horColumnData.size()-1).getId();
			currentFragmentColumnId = currentColumnId;
			fistLevelLayout.setVisibility(View.GONE);
			childLevelLayout.setVisibility(View.VISIBLE);
			
			firstLevelFrameLayout.setVisibility(View.GONE);
			articleListView.setVisibility(View.VISIBLE);
			
			checkCurrentIsRss();
			new MyReadArticleTask().execute();
			centerTextView.setText(horColumnData.get(horColumnData.size()-1).getColumnName());
			currentFragmentColumnName=horColumnData.get(horColumnData.size()-1).getColumnName();
		}else{//进入一级页面 
			firstLevelFrameLayout.setVisibility(View.VISIBLE);
			articleListView.setVisibility(View.GONE);
			
			fistLevelLayout.setVisibility(View.VISIBLE);
			childLevelLayout.setVisibility(View.GONE);
			
			centerTextView.setText(defaultSite.getSiteName());
			
			long lastTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong("TempNewsMainActivity_First_Column_" + defaultSite.getId());
			// The server is asked only when a request is still due, the network is available and
			// the stored fetch time is not within the last ten minutes; otherwise the stored
			// columns are used.
			if(needQueryOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext()) && !DateUtil.isInTenMinutes(lastTime)){
				getColumnsBySiteIdFromNet();
			}else{
				List<Column> columnInners = new ArrayList<Column>();
				try {
					columnDao = getHelper().getColumnDao();
					QueryBuilder<Column, Long> builder = columnDao.queryBuilder();
					builder.where().eq("siteId", defaultSite.getId()).and().eq("parentColumnId", 0);
					columnInners = (List<Column>) builder.query();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				rssColumns.clear();
				rssColumns.addAll(columnInners);
				if(horColumnData.size()>1){
					if (columnInners != null && !columnInners.isEmpty()) {
						new MyReadArticleTask().execute();
					}else{
						articleListView.setPullLoadEnable(false);
					}	
					renderTitle();
				}else if(rssColumns!=null && rssColumns.size()>0){
					emptyLayout.setVisibility(View.GONE);
					pager.setVisibility(View.VISIBLE);
					renderIndicator();
				}else{
					renderIndicator();
					// With no columns the fragments are dropped and the pager hidden, and the
					// no-data image replaces the loading animation.
					fragments.clear();
					emptyLayout.setVisibility(View.VISIBLE);
					emptyFirstView.setMovieResource(R.drawable.no_data);
					pager.setVisibility(View.GONE);
				}
			}
		}
	} 
	
	/**
	 * Builds the custom action bar with the back and right listeners and keeps its title and right
	 * text views, which later code writes to.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("新闻",0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_news));
		rightTextView = (TextView) findViewById(R.id.right_actionbar_text_base);
		centerTextView = (TextView) findViewById(R.id.title_actionbar_base);
		
	}
	
	
	/**
	 * Opens site selection with request code 2000.
	 */
	public void startActivityForResult() {
		Intent intent = new Intent(TempNewsMainActivity.this, NewsSiteSelectActivity.class);
		startActivityForResult(intent, 2000);
		
	}
	/**
	 * Opens the shared database helper lazily; onDestroy closes it and clears the field so the
	 * next call opens it again.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only request code 3002 with RESULT_OK reloads the subscription list; other results reach
		// only the superclass.
		if (resultCode == RESULT_OK ){
			if( requestCode == 3002){
				getRssOptionDataFromNet();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**初始化数据*/
	private void initData() throws Exception {
		needQueryOnNet = true;
		articleData.clear();
		rowId = 0;
		if(defaultSite==null){
			long defaultSiteId = PreferenceUtil.getInstance(this).queryPersistSysLong("default_site_Id");
			String defaultSiteName = PreferenceUtil.getInstance(this).queryPersistSysString("default_site_Name");
			defaultSite = new Site();
			defaultSite.setId(defaultSiteId);
			defaultSite.setSiteName(defaultSiteName);
		}
	
		centerTextView.setText(defaultSite.getSiteName());
		new MyReadTask().execute();
	}

	
	/**渲染indicator和指定的ViewPager*/
	private void renderIndicator() {
		int index = 0;
		if(horColumnData !=null && horColumnData.size()>0){
			
			boolean isInList = false;
			for (Column rss : rssColumns) {
				if(rss.getId() == horColumnData.get(horColumnData.size()-1).getId()&& rss.getSiteId() == horColumnData.get(horColumnData.size()-1).getSiteId()){
					isInList = true;
					break;
				}
				index++;
			}
			//根据两个栏目ID是否相同进入栏目一级页面默认索引
			if(!isInList){
				index = 0;
			}
		}
		
		
		TempNewsMainFragment fragement = null;
		for(int i=0;i<rssColumns.size();i++){	
			fragement = TempNewsMainFragment.newInstance(rssColumns.get(i).getSiteId(), 
					rssColumns.get(i).getId(), rssColumns.get(i).getLinkUrl());
			fragments.put(i, fragement);
		}
		// Notifying the adapter makes the pager ask getItemPosition for each old fragment, and the
		// indicator is refreshed after the selection so the tabs show the new titles.
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(index);
		indicator.notifyDataSetChanged();
		if(rssColumns!=null && rssColumns.size()>0){
			// pager.getCurrentItem() is read after setCurrentItem, so the current column matches
			// the selected tab.
			currentFragmentColumnId = rssColumns.get(pager.getCurrentItem()).getId();
			currentFragmentColumnName = rssColumns.get(pager.getCurrentItem()).getColumnName();
		}
		checkCurrentIsRss();
	}
	/**判断是否是订阅(进入栏目Tag时和点击横栏目)*/
	private void checkCurrentIsRss(){
		if(MainActivity.isLogin){//判断是否登陆
			if(Urls.RssShowType == 0){
			rightTextView.setText(" ");
			}else{
				try {
					rssOptionDao=dbHelper.getRssOptionDao();
					List<RssOption>rss = (List<RssOption>) rssOptionDao.queryBuilder().where().eq("siteId", defaultSite.getId()).and().eq("columnId", currentFragmentColumnId).query();
					if (rss!=null && rss.size()>0){
						rightTextView.setText("退订");
						RssOption op = rss.get(0);
						if(op.getColumnType() == 0 || op.getColumnType() == 1){
							type=0;
						}else{
							type=1;
						}
					}else{
						rightTextView.setText("订阅");
						type=2;
					}
				} catch(Exception e){
					SeuLogUtil.error(e);	
				}
			}
		}
	
	}
	
	/**
	 * 保存查询出来的栏目信息
	 * @param columns
	 * @throws Exception
	 */
	private void insertDB(final List<Column> columns) throws Exception {
		columnDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Column column : columns) {
					columnDao.create(column);
				}
				return null;
			}	
		});
	}
	
	/**
	 * 从网络查询数据，异步任务初始化两级页面  点击子类页面,进入一级页面联网查询
	 */
	private void getColumnsBySiteIdFromNet(){
		// Cleared before the request so the MyReadTask started on failure reads the database
		// instead of calling this method again.
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		params.put("sId", defaultSite.getId() + "");
		SeuHttpClient.getClient().post(
				Urls.ColumnByParentId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						new MyReadTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The fetch time is stored before parsing, so a reply whose result is not
						// "1" also stops another fetch for ten minutes.
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("TempNewsMainActivity_First_Column_" + defaultSite.getId(), System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals(
										"1")) {

									JSONArray data = response
											.getJSONArray("data");
									List<Column> columns = new ArrayList<Column>();
									for (int i = 0; i < data.length(); i++) {
										Column column = new Column();
										JSONObject object = data
												.getJSONObject(i);
										column.setId(Long.parseLong(object
												.getString("id")));
										column.setIconUrl(object
												.getString("iconUrl"));
										column.setColumnName(object
												.getString("name"));
										// Only the string "1" marks a column as having children.
										column.setHasChild(object.getString("hasChild") != null && object.getString("hasChild").equals("1"));												
										column.setSiteId(defaultSite.getId());
										column.setParentColumnId(0);
										if(object.has("linkUrl")){
											column.setLinkUrl(object.getString("linkUrl"));
										}
										columns.add(column);
									}
									// The parsed columns replace the site's stored top-level
									// columns in the background, and MyReadTask then reads them
									// back.
									new MyInsertDBTask().execute(columns);

								} else {
									// A result other than "1" shows the no-column image.
									emptyFirstView.setMovieResource(R.drawable.no_column);
									emptyLayout.setVisibility(View.VISIBLE);
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								articleListView.setPullLoadEnable(false);
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {// 结束时

						super.onFinish();
					}

				});

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(dbHelper != null){
			dbHelper.close();
			dbHelper = null;
		}
	}
	@Override
	public void onStop(){
		super.onStop();

	}
	
	
	/**
	 * 从网络查询文章和栏目数据
	 */
	private void getArticleDataFromNet() {
		getOnNet=true;
		RequestParams params = new RequestParams();
		params.put("siteId", defaultSite.getId() + "");
		params.put("columnId", this.currentColumnId + "");
		// The server pages by rowId: it is sent the rowId of the last article already shown, and 0
		// for the first page.
		params.put("rowId", rowId+"");
		params.put("pageSize", SettingManager.PageSize + "");
		SeuHttpClient.getClient().post(Urls.Query_SubColumn_Article, params,new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						new MyReadArticleTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONObject data = response.getJSONObject("data");
									// The "pics" array is stored as a JSON string on the current
									// column and later turned into the top-pictures row when the
									// first page is shown.
									JSONArray topArray = data.getJSONArray("pics");
									try {
										Dao<Column, Long> columnDao = getHelper().getColumnDao();
										Column column = columnDao.queryForId(currentColumnId);
										if (column != null){
											column.setTopArticles(topArray.toString());
											columnDao.update(column);
										}
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									
									JSONArray articleArray = data.getJSONArray("articles");
									List<Article> articles = new ArrayList<Article>();
									for (int i = 0; i < articleArray.length(); i++) {
										Article article = new Article();
										JSONObject object = articleArray.getJSONObject(i);
										article.setId(Long.parseLong(object.getString("id")));
										article.setArticleUrl(object.getString("articleUrl"));
										article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
										article.setFrom(object.getString("from"));
										article.setIconUrls(object.getString("iconUrls"));
										
										
										//解析js转义字符
										String title = new SeuMobileUtil().escapeCharacter(object.getString("title"));
										article.setTitle(title); 
										
										
										
										article.setSpecialTopic(object.getString("isSpecialTopic") != null && object.getString("isSpecialTopic").equals("1"));
										article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
										article.setColumnId(currentColumnId);
										article.setSiteId(defaultSite.getId());
										article.setRowId(Long.parseLong(object.getString("rowId")));
										article.setCommentState(object.has("commentState")?object.getInt("commentState"):0);
										article.setCommentNeedConfirm(object.has("isNeedConfirm")?object.getInt("isNeedConfirm"):0);
										
										if (object.has("dateFormat")) {
											article.setDateFormat(object.getString("dateFormat"));
										}else {
											// Articles without a dateFormat get "yyyy-MM-dd
											// HH:mm".
											article.setDateFormat("yyyy-MM-dd HH:mm");
										}
										
										String iconUrlArray = article.getIconUrls();
										try {
											// The iconUrls string is expanded into the article's
											// icon list; an unparsable string is logged and the
											// article is kept without icons.
											JSONArray array = new JSONArray(iconUrlArray);
											for(int j=0;j<array.length();j++){
												article.getIconUrlList().add(array.get(j).toString());
											}
										} catch (JSONException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
										
										
										articles.add(article);
									}
									
									JSONArray columnArray = data.getJSONArray("subColumns");
									List<Column> columns = new ArrayList<Column>();
									for(int i=0 ;i<columnArray.length();i++){
										Column column = new Column();
										JSONObject object = columnArray.getJSONObject(i);
										column.setId(Long.parseLong(object.getString("id")));
										column.setColumnName(object.getString("name"));
										column.setHasChild(object.getString("hasChild") != null && object.getString("hasChild").equals("1"));
										// Sub-columns are stored under the current column so
										// MyReadArticleTask finds them with parentColumnId.
										column.setParentColumnId(currentColumnId);
										column.setSiteId(defaultSite.getId());
										if(object.has("linkUrl")){
											column.setLinkUrl(object.getString("linkUrl"));
										}
										columns.add(column);
									}
									
									// The parsed articles and sub-columns are stored in one
									// background task, which then reads the page back.
									new MyInsertArticleDBTask().execute(articles,columns);
								}else{
									// On a result other than "1" the refresh and load-more
									// indicators are stopped so the list does not stay in a
									// loading state.
									articleListView.stopRefresh();
									articleListView.stopLoadMore();
									SeuLogUtil.error(TAG,response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {// 结束时

						super.onFinish();
					}

				});
	}
	
	/*
	 * 保存文章信息和子栏目
	 */
	private void insertArticleDB(final List<Article> articles, final List<Column> columns) throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Article article : articles) {
					articleDao.createOrUpdate(article);
				}
				return null;
			}	
		});			
		columnDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Column column : columns) {
					columnDao.createOrUpdate(column);
				}
				return null;
			}	
		});

	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		articleData.clear();
		articleAdapter.notifyDataSetChanged();
		getOnNet = false;
		try {
			rowId = 0;
			getArticleDataFromNet();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		getOnNet = false;
		try {
			new MyReadArticleTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	/**
	 * Scrolls the breadcrumb strip to the last entry and redraws it after the path has changed.
	 */
	private void renderTitle() {
		horColumnListView.setSelection(horColumnData.size() - 1);
		horColumnAdapter.notifyDataSetChanged();
	}
	/**
	 * After a pull the refresh time is saved under a key built from the site id and column id and
	 * shown in the list header; the list is redrawn and both indicators stopped in every case.
	 */
	private void renderContent() {
		 if(isRefresh){
			 lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			 PreferenceUtil.getInstance(this).saveCacheSys(SettingManager.RefershArticleKey + defaultSite.getId() + "_" + currentColumnId,
							lastRefershTime);
			 articleListView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		 }
		 articleAdapter.notifyDataSetChanged();
		 articleListView.stopRefresh();
		 articleListView.stopLoadMore();

	}
	
	@Override
	public void onResume(){
		super.onResume();
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}
	
	/**
	 * 从网络查询订阅栏目数据
	 */
	private void getRssOptionDataFromNet() {
		String url = Urls.QueryRecAndUserSub_URL;
		needQueryOnNet = false;
		RequestParams params = new RequestParams();
		// 这行是必须的，如果用到登录接口一定要写上这一行
		params.setNeedLogin(true);

		SeuHttpClient.getClient().get(url, params,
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
								if (response.getString("result").equals(
										"1")) {
									JSONObject jsonData = response.getJSONObject("data");
									List<RssOption> rsss = new ArrayList<RssOption>();
									JSONArray data = jsonData.getJSONArray("subs");
									for(int i=0 ;i<data.length();i++){
										RssOption c = new RssOption();
										JSONObject object = data.getJSONObject(i);
										if(object!=null && object.length()!=0){
											// The id joins the server id and type as "id,type",
											// matching the String key of the RssOption table.
											c.setId(object.getLong("id")+","+object.getString("type"));
											c.setColumnName(object.getString("columnName"));
											c.setColumnType(Integer.parseInt(object.getString("type").toString()));
											c.setColumnId(object.getLong("columnId"));
											c.setSiteId(object.getLong("siteId"));
											rsss.add(c);
										}
									}
									// The table is cleared and refilled off the main thread; an
									// empty "subs" array leaves the table empty.
									new MyInsertRssColumnDBTask().execute(rsss);

								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {// 结束时
						super.onFinish();
					}
				});
	}
	
	/**
	 * 保存查询出来的订阅栏目信息
	 * @param rsss
	 * @throws Exception
	 */
	private void insertRssColumnDB(final List<RssOption> rsss) throws Exception {
		// Plain create is enough because MyInsertRssColumnDBTask clears the whole table first;
		// rssOptionDao must already be set.
		rssOptionDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (RssOption c : rsss) {
					rssOptionDao.create(c);
				}
				return null;
			}	
		});
	}

	
	/**
	 * Back moves one level up by removing the last path entry; at the first level it closes the
	 * activity.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(horColumnData.size()>1){

				horColumnData.remove(horColumnData.size()-1);
				getOnNet = false;
				if(fromSource !=null && fromSource.equals("homePageLink")){
					renderHomePageFragment();
				}else{
					renderFragment();
				}
			}else{
				TempNewsMainActivity.this.finish();
			}
		}
	};
	/**
	 * Blocks repeated taps while a subscription dialog or request is pending; every exit path of
	 * the tap resets it, including the dialog cancel and both request outcomes.
	 */
	private boolean isClicking = false;
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With RssShowType 0 the button is blank and taps are ignored.
			if(Urls.RssShowType == 0){
				return;
			}
			if(isClicking){
				return;
			}
			isClicking = true;
			if (MainActivity.isLogin) {
				// Type 0 is a system subscription and cannot be removed, type 1 asks before
				// removing, and type 2 subscribes at once.
				if(type==0){
					toast("对不起，这是系统订阅，无法退订哦！");
					isClicking = false;
				}else if(type==1){
				AlertDialog dialog = new AlertDialog.Builder(TempNewsMainActivity.this).create();
					dialog.setTitle("提示");
					dialog.setMessage("是否退订此栏目？");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE,"退订",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							userSubscription(false);
						}
					});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isClicking = false;
						}
					});
					dialog.show();
				}else if(type ==2 ){
					userSubscription(true);
				}
				
			}else{
				isClicking = false;
				SeuUtil.passToLoginActivity(TempNewsMainActivity.this, "订阅需要登录");
			}
			
		}
	};
	
	
	/*
	 *ViewPager切换滑动方向 
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int position) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		// Selecting a tab resets the path to that single column and updates the subscription label
		// for it.
		@Override
		public void onPageSelected(int position) {//当前所在页面的位置
			currentFragmentColumnId = rssColumns.get(position).getId();
			currentFragmentColumnName = rssColumns.get(position).getColumnName();
			horColumnData.clear();
			horColumnData.add(rssColumns.get(position));
			checkCurrentIsRss();
		}
	};
	
	/* 基于FragmentStatePagerAdapter的栏目Fragment页面适配器 */
	private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {
		public ColumnFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return rssColumns.size();
		}
		
		/*indicator自定义需求，需要修改顶部tabs*/
		@Override
		public CharSequence getPageTitle(int position) {
			return rssColumns.get(position).getColumnName();
		}
		
		/**
		 * Returns the fragment's index in the array, which equals its position because keys run
		 * 0..n-1; a fragment no longer present gets -2, POSITION_NONE, so the pager drops it after
		 * renderIndicator rebuilds the array.
		 */
		@Override
		public int getItemPosition(Object object) {
			int index = fragments.indexOfValue((Fragment) object);
			if(index == -1){
				index = -2;//-2代表POSITION_NONE
			}
			return index;
		}
	}
	

	/**
	 * Stores one fetched page: on a refresh the column's cached articles and sub-columns are
	 * deleted first, then the new rows are written, and the page is read back from the database.
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {
		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles =(List<Article>) params[0];
			List<Column> columns = (List<Column>) params[1];
			try {
				articleDao = getHelper().getArticleDao();
				columnDao = getHelper().getColumnDao();
				if(isRefresh){
					articleDao.executeRaw("delete from t_m_article where columnId=?", currentColumnId+"");
					columnDao.executeRaw("delete from t_m_column where parentColumnId=?", currentColumnId+"");
				}
				insertArticleDB(articles,columns);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			return articles;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Article> result) {
			new MyReadArticleTask().execute();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reads one page for currentColumnId from the database and then, depending on getOnNet and the
	 * network, either shows it or fetches the same page from the server.
	 */
	class MyReadArticleTask extends AsyncTask<Object, Integer, List<ColumnArticleItem>> {

		@Override
		protected List<ColumnArticleItem> doInBackground(Object... params) {
			List<ColumnArticleItem> result = new ArrayList<ColumnArticleItem>();
			// Only the first page lists the sub-columns, ordered by id, ahead of the articles.
			if(rowId ==0){
				List<Column> columns = new ArrayList<Column>();
				try {
					columnDao = getHelper().getColumnDao();
					QueryBuilder<Column, Long> builder = columnDao.queryBuilder();
					builder.orderBy("id", true);
					builder.where().eq("parentColumnId", currentColumnId);
					columns = builder.query();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				for(Column column:columns){
					result.add(new ColumnArticleItem(column));
				}
			}
			List<Article> articles = new ArrayList<Article>();
			try {
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> builder = articleDao.queryBuilder();
				// Takes at most PageSize articles after the cursor, pinned articles first and then
				// by ascending rowId.
				builder.limit(Long.valueOf(SettingManager.PageSize));
				builder.orderBy("top", false);
				builder.orderBy("rowId", true);
				builder.where().gt("rowId", rowId).and().eq("columnId", currentColumnId);
				articles = builder.query();
				for(Article article : articles){
					String iconUrlArray = article.getIconUrls();
					if(iconUrlArray!=null){
						JSONArray array = new JSONArray(iconUrlArray);
						for(int j=0;j<array.length();j++){
							// Icon entries containing "empty.gif" are left out of the icon list.
							if (!array.get(j).toString().contains("empty.gif")){
								article.getIconUrlList().add(array.get(j).toString());
							}
						}	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			for(Article article:articles){
				result.add(new ColumnArticleItem(article));
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<ColumnArticleItem> result) {
			// The first page starts from an empty list and gets the top-pictures row only when the
			// stored JSON array is not empty.
			if(rowId==0){
				articleData.clear();
				try {
					Dao<Column, Long> columnDao = getHelper().getColumnDao();
					Column column = columnDao.queryForId(currentColumnId);
					if (column != null && column.getTopArticles() != null && column.getTopArticles().length()>0){
						JSONArray array = new JSONArray(column.getTopArticles());
						if (array.length()>0){
							articleData.add(new ColumnArticleItem(column.getTopArticles()));
						}
					}
		
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			// The page is shown when it was just fetched or no network is available; otherwise it
			// is discarded and requested from the server.
			if(getOnNet || !NetWorkHelper.isNetworkAvailable(getApplicationContext())){
				int articleCount = 0;
				for(ColumnArticleItem item : result){
					if(item.getType() == 1){
						articleCount++;
					}
				}
				if(result.size()==0){
					emptySecondView.setMovieResource(R.drawable.no_data);
				}else{
					if(articleCount > 0){
						// The last item is an article whenever articleCount is above zero because
						// articles follow the sub-columns, so its rowId becomes the next cursor.
						rowId = result.get(result.size()-1).getRowId();
					}
					
					articleData.addAll(result);
				}
				// A short page ends paging: with PageSize 10 and 7 articles load-more is disabled,
				// with 10 it stays enabled.
				if(articleCount < SettingManager.PageSize) {
					articleListView.setPullLoadEnable(false);
				}else{
					articleListView.setPullLoadEnable(true);
				}
				renderContent();
			}else{
				getArticleDataFromNet();
			}
			renderTitle();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reads the site's top-level columns in the background, then chooses between the home-page
	 * path, a server fetch and showing the stored columns.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<Column>> {

		@Override
		protected List<Column> doInBackground(Object... params) {
			List<Column>columnInners = new ArrayList<Column>();
			try{
				columnDao = getHelper().getColumnDao();
				QueryBuilder<Column, Long> builder = columnDao.queryBuilder();
				builder.where().eq("siteId", defaultSite.getId()).and().eq("parentColumnId", 0);
				columnInners = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return columnInners;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Column> result) {
			rssColumns.clear();
			
			if (fromSource !=null && fromSource.equals("homePageLink")){
				horColumnData.clear();
				// For a home-page link the parsed path replaces the breadcrumb and its last entry
				// becomes the current column; the list must hold at least one entry.
				currentColumnId = homePageLinkhorColumnData.get(homePageLinkhorColumnData.size()-1).getId();
				currentFragmentColumnId = currentColumnId;
				currentFragmentColumnName = homePageLinkhorColumnData.get(homePageLinkhorColumnData.size()-1).getColumnName();
				horColumnData.addAll(homePageLinkhorColumnData);
				renderHomePageFragment();
			}else{
			long lastTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong("TempNewsMainActivity_First_Column_" + defaultSite.getId());
			// The same freshness test as in renderHomePageFragment decides whether to fetch the
			// columns from the server before showing anything.
			if(needQueryOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext()) && !DateUtil.isInTenMinutes(lastTime)){
				getColumnsBySiteIdFromNet();
			}else{
				rssColumns.addAll(result);
				// At the child level the articles are read only when the site has top-level
				// columns stored; otherwise load-more is turned off.
				if(horColumnData.size()>1){
					if (result != null && !result.isEmpty()) {
						new MyReadArticleTask().execute();
					}else{
						articleListView.setPullLoadEnable(false);
					}
					renderTitle();
				}else if(rssColumns!=null && rssColumns.size()>0){
					emptyLayout.setVisibility(View.GONE);
					// At the first level the first stored column is appended to the path before
					// the tabs are built.
					horColumnData.add(result.get(0));
					pager.setVisibility(View.VISIBLE);
					renderIndicator();
				}else{
					renderIndicator();
					fragments.clear();
					emptyLayout.setVisibility(View.VISIBLE);
					emptyFirstView.setMovieResource(R.drawable.no_data);
					pager.setVisibility(View.GONE);
				}
			}
			}
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Replaces the site's stored top-level columns with the fetched ones, then reads them back
	 * through MyReadTask, which uses the database because needQueryOnNet is false by then.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Column>> {
		@Override
		protected List<Column> doInBackground(Object... params) {
			List<Column> columns = (List<Column>) params[0];
			try {
				columnDao = getHelper().getColumnDao();
				columnDao.executeRaw("delete from t_m_column where parentColumnId=? and siteId=?", "0",defaultSite.getId()+"");
				insertDB(columns);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			return columns;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Column> result) {
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Clears the whole RssOption table, for all sites, before storing the fetched subscriptions,
	 * then relabels the right button.
	 */
	class MyInsertRssColumnDBTask extends AsyncTask<Object, Integer, List<RssOption>> {
		@Override
		protected List<RssOption> doInBackground(Object... params) {
			List<RssOption> rsss = (List<RssOption>) params[0];
			try {
				TableUtils.clearTable(getHelper().getConnectionSource(),RssOption.class);
				
				rssOptionDao = getHelper().getRssOptionDao();
				insertRssColumnDB(rsss);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			return rsss;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<RssOption> result) {
			checkCurrentIsRss();
			super.onPostExecute(result);
		}
	}
	/**
	 * Stores a new subscription: marks each subscribed column with isRss 1, saves the subscription
	 * and navigation rows with createOrUpdate and relabels the button.
	 */
	class MyAddDBTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			
			List<RssOption> rsss = (List<RssOption>) params[0];
			List<NavigationRss> navv = (List<NavigationRss>) params[1];
			try {
				columnDao = getHelper().getColumnDao();
				rssOptionDao = getHelper().getRssOptionDao();
				navRssDao = getHelper().getNavRssDao();
				for(RssOption rss : rsss){
					columnDao.executeRaw("update t_m_column set isRss = 1 where id=? and siteId=? ", 
							rss.getColumnId() + "",rss.getSiteId()+"");
					rssOptionDao.createOrUpdate(rss);
				}
				for(NavigationRss nav :navv){
					navRssDao.createOrUpdate(nav);
				}
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			return "";
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			checkCurrentIsRss();
			super.onPostExecute(result);
		}
	}
	/**
	 * Removes the current column's subscription and navigation rows, sets its isRss flag to 0 and
	 * stores 0 under its NewsIndexFragment cache key, then relabels the button.
	 */
	class MyDeleteDBTask extends AsyncTask<Object, Integer, Column> {
		@Override
		protected Column doInBackground(Object... params) {
			try {
				columnDao = getHelper().getColumnDao();
				rssOptionDao = getHelper().getRssOptionDao();
				navRssDao = getHelper().getNavRssDao();
				rssOptionDao.executeRaw("delete from t_m_rssoption where columnId=? and siteId=? ", 
						currentFragmentColumnId + "", defaultSite.getId() + "");
				columnDao.executeRaw("update t_m_column set isRss = 0 where id=? and siteId=? ",
						currentFragmentColumnId + "", defaultSite.getId() + "");
				navRssDao.executeRaw("delete from t_m_navigationrss  where columnId=? and siteId=? ", currentFragmentColumnId + "", defaultSite.getId()+"");
				PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser("NewsIndexFragment_"+defaultSite.getId()+"_"+currentFragmentColumnId, 0L);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Column result) {
			checkCurrentIsRss();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Set by checkCurrentIsRss: 0 system subscription, 1 user subscription, 2 not subscribed.
	 */
	private int type = 0;
	/**
	 * True while the data being read was just fetched, which tells MyReadArticleTask to render
	 * instead of fetching again.
	 */
	private boolean getOnNet = false;
	/**
	 * Sends one subscribe or unsubscribe request for the current column; with no current column
	 * (id 0) it stops and shows a message.
	 */
	private void userSubscription(final boolean isAdd) {
		String url;
		if(currentFragmentColumnId == 0){
			isClicking = false;
			toast("没有栏目,无法订阅");
			return;
		}
		if (isAdd){
			url = Urls.AddUserSub_URL;
		}else{
			url = Urls.CancelUserSub_URL;
		}
		
		RequestParams params = new RequestParams();
		//一次添加一个栏目就够了
		String columnIds = "[{'siteId':"+defaultSite.getId()+",'columnId':"+currentFragmentColumnId+",'columnName':'"+currentFragmentColumnName+"'}]";
		params.put("columnIds",columnIds);
		// 这行是必须的，如果用到登录接口一定要写上这一行
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						isClicking =false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						isClicking =false;
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									// A successful subscribe stores the returned subscriptions and
									// navigation entries; a successful unsubscribe deletes the
									// local rows for the column.
									if(isAdd){
										toast("您已成功订阅");
										List<RssOption> rsss = new ArrayList<RssOption>();
										List<NavigationRss> navv = new ArrayList<NavigationRss>();
										JSONObject data = response.getJSONObject("data");
										JSONArray rsssArray = data.getJSONArray("userSub");
										JSONArray navvArray = data.getJSONArray("navigate");
										for(int i=0 ;i<rsssArray.length();i++){
											RssOption c = new RssOption();
											JSONObject object = rsssArray.getJSONObject(i);
											if(object!=null && object.length()!=0){
												c.setId(object.getLong("id")+","+object.getString("type"));
												c.setColumnName(object.getString("name"));
												c.setColumnType(Integer.parseInt(object.getString("type").toString()));
												c.setColumnId(object.getLong("columnId"));
												c.setSiteId(object.getLong("siteId"));
												c.setRss(true);
												rsss.add(c);
											}
										}
										for(int i=0; i<navvArray.length();i++){
											NavigationRss c = new NavigationRss();
									 		JSONObject object = navvArray.getJSONObject(i);
											if(object != null && object.length() != 0){
												c.setId(object.getLong("id"));
												c.setName(object.getString("name"));
												c.setQueryType(Integer.parseInt(object.getString("type").toString()));
												c.setColumnId(object.getLong("columnId"));
												c.setSiteId(object.getLong("siteId"));
												navv.add(c);
											}
										}
										
										new MyAddDBTask().execute(rsss,navv);
									}else{
										toast("退订成功");
										new MyDeleteDBTask().execute();
									}
								} else {
									SeuLogUtil.error(TempNewsMainActivity.class.toString(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {// 结束时
						super.onFinish();
					}
				});
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The static login flag is saved so it can be restored when the activity is recreated.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the login flag and reloads the columns from the database.
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
}
