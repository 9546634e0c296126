/*
 * Shows a paged list of articles for one site column, reading each page from the local SQLite
 * table first and going to the network only when a local page comes up short. A local read runs in
 * MyReadArticleTask. If it returns fewer than PageSize rows and the server may still have more,
 * getArticleDataFromNet fetches a page, MyInsertArticleDBTask upserts it, and a fresh
 * MyReadArticleTask reads it back from the database, so the list always follows the database
 * ordering. The steps share paging state through fields: lastPubTime is the cursor for older rows,
 * needFirstTop decides whether pinned articles are included, hasMoreOnNet stops server calls after
 * a short page, and isRefresh makes the insert clear the column first.
 */
package com.minonix.iportal.app.rss;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.news.IndexNewsAdapter;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XListView calls onRefresh for pull-down and onLoadMore for pull-up.
 */
public class RssArticleManageActivity extends SudyActivity implements XListView.IXListViewListener{
	private SeuActionBarView barView;
	private DisplayImageOptions options;
	private IndexNewsAdapter articleAdapter;
	private Dao<Article, Long> articleDao;
	private XListView articleListView;	//文章列表视图
	private long siteId = 0;	//站点id
	private long currentColumnId = 0;	//当前栏目id
	private String currentColumnName = "";	//当前栏目名称
	/**
	 * Typed as Object, so the click handler checks that a row is an Article before opening it.
	 * Rows are added only from local database reads, never straight from network results.
	 */
	private List<Object> articleData = new ArrayList<Object>();	//文章列表的数据
	private boolean isRefresh = false;	//是否刷新操作
	private boolean hasMoreOnNet = true;	//本地数据加载完后，网络数据是否还有，默认为有，读到最后一次为空时，设置为false
	private boolean needFirstTop = true;	//是否需要置顶文章，为true时查询包含置顶文章，次页则不需要置顶的文章
	/**
	 * Changes only when a full local page is shown. The next local query takes rows strictly older
	 * than this value, and 0 means older than the current time.
	 */
	private long lastPubTime = 0;	//最后加载的文章时间戳
	private String lastRefershTime="";	//最后刷新时间
	private ProgressDialog progressDialog = null;
	private boolean hasRequest = false;
	private DBHelper dbHelper;		//读于sqlite的文件
	/**
	 * Created on first use; both background tasks reach the article DAO through it.
	 */
	private DBHelper getHelper(){
		if(dbHelper == null)
			dbHelper = DBHelper.getInstance(this);
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_rss_article);
		
		//业务参数接收
		Intent intent = getIntent();
		// These three extras key the local query, the network request and the saved refresh time,
		// so every caller must supply them.
		currentColumnName = intent.getExtras().getString("currentColumnName");
		currentColumnId = intent.getExtras().getLong("currentColumnId");
		siteId = intent.getExtras().getLong("siteId");
		
		//初始化数据
		initData();
		
		//新闻列表
		articleListView = (XListView) findViewById(R.id.app_rss_article_listview);
		// initData has already started the async read, but its onPostExecute runs on the main
		// thread only after onCreate returns, so the adapter and list view exist by then.
		articleAdapter = new IndexNewsAdapter(this, articleData, options, siteId, currentColumnId);
		articleListView.setAdapter(articleAdapter);
		articleListView.setPullLoadEnable(true);
		articleListView.setXListViewListener(this);
		
		articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The click position is shifted down by one to index articleData, so list row 0
				// maps to no article.
				if(articleData.get(arg2-1) instanceof Article){
					Article article = (Article)articleData.get(arg2 - 1);
					Intent intent = new Intent(RssArticleManageActivity.this,ArticleDetailNoExtraActivity.class);
					intent.putExtra("articleId", article.getId());
					intent.putExtra("siteId", siteId);
					intent.putExtra("articleUrl", article.getArticleUrl());
					intent.putExtra("articleTitle", article.getTitle());
					intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
					intent.putExtra("commentState", article.getCommentState());
					startActivity(intent);
				}
			}
		});
		
		//顶部栏目
		initActionBar();
	}
	
	/**
	 * 处理头部栏目
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		//左
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		
		//设置中间
		builder.centerViewOptions(0,null);
		
		//设置中间的text
		builder.centerTextViewOptions(currentColumnName, 0);
		
		//背景
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		
		barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_news));
	}
	
	private void exitActivity() {
		finish();
	}
	
	/**
	 * 初始化数据，先调用本地文章数据，如果满足需要的则直接显示，不再请求网络
	 */
	private void initData() {
		articleData.clear();
		progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog);
		new MyReadArticleTask().execute();
	}
	
	/**
	 * 根据页面条件从网络请求数据，并刷新页面显示
	 */
	private void getArticleDataFromNet(long _lastPubTime) {
		//请求数据
		RequestParams params = new RequestParams();
		params.put("siteId", siteId+"");
		params.put("columnId", currentColumnId+"");
		// While needFirstTop is true (first load or refresh), no cursor is sent and the server
		// returns its newest page. On load-more, the last local row's timestamp is sent as the
		// cursor.
		if(!needFirstTop)		//如果不需要置顶的文章，将时间参数传过去
			params.put("lastPubTime", _lastPubTime+"");
		params.put("pageSize", SettingManager.PageSize+"");
		SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				articleAdapter.notifyDataSetChanged();
				articleListView.stopRefresh();
				articleListView.stopLoadMore();
				progressDialog.dismiss();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if(response != null){
					try {
						hasRequest = true;
						if(response.getString("result").equals("1")){
							JSONArray data = response.getJSONArray("data");
							List<Article> articles = new ArrayList<Article>();
							// A page shorter than PageSize marks the end of network data. For
							// example, if PageSize is 10 and 7 items arrive, hasMoreOnNet turns
							// false, and later short local pages disable pull-to-load instead of
							// calling the server.
							if(data.length() < SettingManager.PageSize)
								hasMoreOnNet = false;
							
							for(int i=0;i<data.length();i++){
								Article article = new Article();
								JSONObject object = data.getJSONObject(i);
								article.setId(Long.parseLong(object.getString("id")));
								article.setArticleUrl(object.getString("articleUrl"));
								article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
								article.setFrom(object.getString("from"));
								article.setIconUrls(object.getString("iconUrls"));
								article.setTitle(object.getString("title"));
								// Only the string "1" marks a special topic; any other value gives
								// false.
								article.setSpecialTopic(object.getString("isSpecialTopic") != null && object.getString("isSpecialTopic").equals("1"));
								article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
								article.setColumnId(currentColumnId);
								article.setSiteId(siteId);
								
								// The raw JSON string stays in iconUrls for storage, and entries
								// containing empty.gif are left out of the icon list. The top flag
								// is read only when the icon array has at least one entry;
								// otherwise setTop is not called.
								String iconUrlArray = article.getIconUrls();
								try {
									JSONArray array = new JSONArray(iconUrlArray);
									for(int j=0;j<array.length();j++){
										if(!array.get(j).toString().contains("empty.gif"))
											article.getIconUrlList().add(array.get(j).toString());
									}
									if(array.length()>0){
										article.setTop(object.getString("isTop") != null && object.getString("isTop").equals("1"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								articles.add(article);
							}
							//文章入库并刷新页面
							new MyInsertArticleDBTask().execute(articles);
						}else{
							SeuLogUtil.error(TAG, response.getString("reason"));	
						}
					} catch (JSONException e) {
						// A parse error here happens before the insert task starts, so none of
						// this page is stored.
						progressDialog.dismiss();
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
	 * 文章添加到本地数据库
	 */
	private void insertArticleDB(final List<Article> articles) throws Exception{
		// All upserts run as one batch. createOrUpdate matches on the id, so an article that is
		// already stored is overwritten rather than duplicated.
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Article article : articles) {
					articleDao.createOrUpdate(article);
				}
				return null;
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Resets all paging state and goes straight to the network, skipping the local read.
		// isRefresh then makes the insert task delete the column's stored rows and makes
		// renderContent save the refresh time.
		isRefresh = true;
		articleData.clear();
		articleAdapter.notifyDataSetChanged();
		hasMoreOnNet = true;
		needFirstTop = true;
		hasRequest = false;
		try {
			lastPubTime = 0;
			getArticleDataFromNet(lastPubTime);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void onLoadMore() {
		hasRequest = false;
		isRefresh = false;
		// Load-more excludes pinned rows, so they appear only on the first page. When hasMoreOnNet
		// is false, no task is started at all.
		needFirstTop = false;
		try {
			if(hasMoreOnNet)			//本地多分页之后，检查网络文章
				new MyReadArticleTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * Runs at the end of every local read, including a read that hands off to the network. So the
	 * dialog and spinners close then, and the list redraws again after the insert-and-reread
	 * cycle.
	 */
	private void renderContent() {
		if(isRefresh){		//如果是刷新动作，保存刷新时间
			lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			// The key is per site and column; for site 3 and column 12 it is RefershArticleKey
			// followed by "3_12".
			PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(SettingManager.RefershArticleKey+""+siteId+"_"+currentColumnId, lastRefershTime);
			articleListView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		articleAdapter.notifyDataSetChanged();
		articleListView.stopRefresh();
		articleListView.stopLoadMore();
		progressDialog.dismiss();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();	//Resumes the ImageLoader instance. Ongoing asynchronous tasks will be resumed.
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();	//Pauses the ImageLoader instance. Ongoing asynchronous tasks will be paused.
	}
	
	/**
	 * 本地读取文章数据
	 */
	class MyReadArticleTask extends AsyncTask<Object, Integer, List<Article>>{
		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles = new ArrayList<Article>();
			try {
				// The DAO is stored in the field because MyInsertArticleDBTask uses it for its
				// delete before fetching it again, so a read must have run before any insert.
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> builder = articleDao.queryBuilder();
				builder.limit(SettingManager.PageSize + 0L);
				// Sorting on top first puts pinned rows ahead of all others, and each group is
				// then ordered newest first.
				builder.orderBy("top", false);		//置顶的放在前头，将boolean字段转长整型排序，所以放在发布时间的前面
				builder.orderBy("publishTimestamp", false);	//按发布时间倒序
				if(needFirstTop){ 	//查最新的置顶文章计入列表
					if(lastPubTime == 0){		//查本栏下的文章
						// lt is strict, so a row whose timestamp equals the cursor is not returned
						// again on the next page.
						builder.where().lt("publishTimestamp", System.currentTimeMillis()).and().eq("columnId", currentColumnId);
					}else{
						builder.where().lt("publishTimestamp", lastPubTime).and().eq("columnId", currentColumnId);
					}
				}else{		//不需要置顶文章
					if(lastPubTime == 0){		//查本栏下的文章
						builder.where().lt("publishTimestamp", System.currentTimeMillis()).and().eq("columnId", currentColumnId).and().eq("top", false);
					}else{
						builder.where().lt("publishTimestamp", lastPubTime).and().eq("columnId", currentColumnId).and().eq("top", false);
					}
				}
					
				articles = builder.query();
				
				for(Article article : articles){
					String iconUrlArray = article.getIconUrls();
					if(iconUrlArray != null){
						try {
							JSONArray array = new JSONArray(iconUrlArray);
							for(int j=0;j<array.length();j++){
								if(!array.get(j).toString().contains("empty.gif"))
									article.getIconUrlList().add(array.get(j).toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}
				}
				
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
		protected void onPostExecute(List<Article> articles) {
			long _lastPubTime = 0;	//该参数设置进入网络请求，需要不需要置顶文章的时间戳 
			if(articles.size() > 0 ){
				// The cursor is the last row's timestamp; with no rows it stays 0, so a network
				// request starts from the newest page.
				_lastPubTime = articles.get(articles.size()-1).getPublishTimestamp();
			}else{
				if(articleData.size() <= 0){
					_lastPubTime = 0;
				}
			}
			// Example: if PageSize is 10, the local read gives 4 rows and the network still has
			// data, those 4 are not shown yet. The network page is fetched and stored, then a new
			// read with the unchanged lastPubTime returns up to 10 rows from the database.
			if(articles.size() < SettingManager.PageSize){	//如果，本地栏目下，放置页面显示的文章不够时
				if(hasMoreOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext())){	//有网络且表明还有数据时，则取网络文章数据
					getArticleDataFromNet(_lastPubTime);
					
				}else{
					articleData.addAll(articles);
					// A short page with no network data left is shown as it is, and pull-to-load
					// is turned off.
					articleListView.setPullLoadEnable(false);
				}
			}else{
				// The cursor moves forward only here, after a full page, so a short page followed
				// by a network fetch is re-read from the same point.
				lastPubTime = _lastPubTime;
				articleData.addAll(articles);
				articleListView.setPullLoadEnable(true);
			}
			
			renderContent();
			super.onPostExecute(articles);
		}
	}
	
	/**
	 * 保存文章到本地
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>>{
		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles = (List<Article>)params[0];
			try {
				if(isRefresh){	//刷新时，清空改栏下的所有文章
					// On refresh the column's rows are deleted before the upsert, so the column
					// then holds only the fresh page.
					articleDao.executeRaw("delete from t_m_article where columnId=?",currentColumnId+"");
				}
				articleDao = getHelper().getArticleDao();
				insertArticleDB(articles);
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
			new MyReadArticleTask().execute();	//再从本地读取并刷新页面, 保持数据的一致性（排序，且解析icon）
			super.onPostExecute(result);
		}
	}
}
