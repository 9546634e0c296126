/*
 * Shows and posts comments for one article, identified by the articleId and siteId extras, with a
 * local ORMLite table serving as a page cache in front of the server. Paging walks backwards in
 * time. MyReadTask reads up to PageSize cached comments older than lastPubTime; a full page is
 * appended and rendered. Otherwise getDataFromNet fetches from that point, MyInsertDBTask stores
 * the result and starts another MyReadTask. onRefresh restarts this chain from the current time
 * with isRefresh set, and a successful post in createArticleComment calls onRefresh.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCommentActivity extends SudyActivity implements XListView.IXListViewListener{

	private XListView listView;
	private String articleId = "";
	private String siteId = "";
	private List<Comment> data = new ArrayList<Comment>();
	
	private ArticleCommentAdapter adapter;
	/**
	 * Exclusive upper bound for the next cache read; it only moves back when MyReadTask gets a
	 * full page, and onRefresh resets it to now.
	 */
	private Long lastPubTime = System.currentTimeMillis();
	/**
	 * Set by onRefresh and cleared by onLoadMore; while true, MyInsertDBTask empties the table
	 * before writing and render saves the refresh time.
	 */
	private boolean isRefresh = false;
	private GifMovieView emptyView;
	private String lastRefershTime = "";
	/**
	 * Becomes false once the server returns fewer than PageSize rows; after that MyReadTask shows
	 * what the cache holds instead of going to the network.
	 */
	private boolean hasMoreOnNet = true;
	
	private Dao<Comment, Long> commentDao;
    private DBHelper dbHelper;
    
    private ImageView sendBt;
    private EditText contentView;
    //是否需要管理员审核，1-需要，0-不需要
    private int commentNeedConfirm = 0;

    /**
     * 0 disables commenting, 1 allows it only for a logged-in user, 2 allows it for anyone;
     * onCreate and the send button both branch on it.
     */
    private int commentState = 0;

    private LinearLayout articleCommentLayout;
	private boolean isLogin = false;
	/**
	 * Guards against double submission: cleared before a post is sent and set again in both the
	 * failure and success callbacks.
	 */
	private boolean clickable = true;
	
	/**
	 * User id to head info, passed to the adapter by reference so entries added in MyReadTask
	 * appear on the next notifyDataSetChanged.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = this.getIntent();
		// Appending an empty string turns a missing extra into the text "null", so these fields
		// are never null.
		articleId = in.getExtras().getString("articleId") + "";
		siteId = in.getExtras().getString("siteId") + "";
		commentNeedConfirm = in.getExtras().getInt("commentNeedConfirm");
		commentState = in.getExtras().getInt("commentState");
		setContentView(R.layout.activity_articlecomment);
		String loginUser = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");

		// The user counts as logged in only if the stored value is longer than one character and
		// parses as a JSON object; otherwise isLogin keeps its false default.
		if (loginUser != null && loginUser.length() > 1) {
			try {
				new JSONObject(loginUser);
				isLogin = true;
			} catch (JSONException e) {
				isLogin = false;
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

		articleCommentLayout = (LinearLayout) findViewById(R.id.article_comment_list_layout);

		// Values other than 0, 1 and 2 leave the input layout at the visibility set in the layout
		// file.
		if(commentState == 0){
			articleCommentLayout.setVisibility(View.GONE);
		} else if(commentState == 1){
			if(isLogin){
				articleCommentLayout.setVisibility(View.VISIBLE);
			} else{
				articleCommentLayout.setVisibility(View.GONE);
			}
		} else if(commentState == 2){
			articleCommentLayout.setVisibility(View.VISIBLE);
		}

		listView = (XListView) findViewById(R.id.listview_articlecomment);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		lastRefershTime = PreferenceUtil.getInstance(getApplicationContext())
				.queryCacheSysString(SettingManager.RefershArticleKey+siteId+"_"+articleId);
		
		// A stored value of "0" shows a fixed label; any other value is formatted by
		// DateUtil.getDateStr.
		if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}
		
		
		sendBt = (ImageView) findViewById(R.id.send_comment_ac);
		contentView = (EditText) findViewById(R.id.comment_detail_ac);
		
		// initData only starts an AsyncTask. Its onPostExecute runs on the main thread after
		// onCreate returns, so the adapter created below is already set when render uses it.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		this.adapter = new ArticleCommentAdapter(this, data, map);
		listView.setAdapter(adapter);
		
		sendBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(commentState == 0){
					toast("该文章不能评论！");
				} else if(commentState == 1 && !isLogin){
					SeuMobileUtil.startLoginActivityForResult(ArticleCommentActivity.this);
				} else{
					//非空判断
					if(contentView.getText() == null 
							|| contentView.getText().toString().equals("")){
						toast("请填写评论内容");
						return;
					}
					
					//评论长度不能超过200个字符
					if(contentView.getText().toString().trim().length() > 200){
						toast("输入的长度超过最大长度");
						return;
					}
					
					if(clickable){
						clickable = false;
						createArticleComment(contentView.getText().toString());
					}
				}
			}
		});
		
		initActionBar();

		// The loading animation stays as the empty view until a read or fetch finds no comments
		// and swaps it for the no-comment image.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
		
	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.actionBarBackgroundOptions(R.drawable.selectsite_bg_news);
		builder.leftViewOptions(R.drawable.nav_back_black, R.drawable.normal_bg, backListener);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.selectsite_bg_news));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// isOpen starts true and, once false, stays false. While true, a back tap with
			// softInputMode 0 only hides the keyboard and clears the flag, so the next tap
			// finishes the activity. With any other mode, the first tap finishes at once.
			if(isOpen){
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
	        if (isOpen) { //打开状态
	            isOpen = false;
	            SoftInputUtil.hideSoftInput(view);
	        } else {
	            exitActivity();
	        }
		}
	};
	
	private void exitActivity() {
		finish();
	}
	
	/**
	 * Created lazily and used by initData and both tasks; onDestroy closes and drops it, so a
	 * later call would create a new one.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = (DBHelper) DBHelper.getInstance(this);

		return dbHelper;
	}

	@Override
	public void onResume() {
		// Image loading is paused while the activity is not in the foreground.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 配置data的数据
	 * 
	 * @throws Exception
	 */
	private void initData() throws Exception {
		// The DAO is set before MyReadTask starts; the task also fetches it again in the
		// background.
		commentDao = getHelper().getCommentDao();
		new MyReadTask().execute();
	}
	
	private void  getDataFromNet(long _lastPubTime){
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("pageSize", SettingManager.PageSize+"");
		// The server is asked for at most PageSize comments older than this timestamp.
		params.put("lastPubTime", _lastPubTime+"");
		
		SeuHttpClient.getClient().post(Urls.CommentsByArticleId_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Both indicators are stopped because this call serves either a pull-to-refresh or
				// a load-more.
				listView.stopRefresh();
				listView.stopLoadMore();
			};
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray json = response.getJSONArray("data");
        	        		// A short page means the server has no older comments; for example,
        	        		// with a PageSize of 10, receiving 7 rows marks the end.
        	        		if(json.length() < SettingManager.PageSize){
        	        			hasMoreOnNet = false;
        	        		}
        	        		
        	        		List<Comment> comment = new ArrayList<Comment>();
        	        		for(int i=0;i<json.length();i++){
        	        			Comment co = new Comment();
        	        			JSONObject t = json.getJSONObject(i);
        	        			// Ids and userId arrive as strings and are parsed to long, and
        	        			// articleId is parsed too, so it must be numeric here. pubTime is
        	        			// stored as text, but MyReadTask later parses it as a long.
        	        			co.setId(Long.parseLong(t.getString("id")));
        	        			co.setArticleId(Long.parseLong(articleId));
        	        			co.setContent(t.getString("content"));
        	        			co.setPublishTime(t.getString("pubTime"));
        	        			co.setUserHeadUrl(t.getString("userHeadUrl"));
        	        			co.setUserId(Long.parseLong(t.getString("userId")));
        	        			co.setUserName(t.getString("userName"));
        	        			
        	        			comment.add(co);
        	        		}
							
        	        		// Storing happens off the main thread, and its completion starts a
        	        		// fresh read, so displayed rows always come from the cache.
        	        		new MyInsertDBTask().execute(comment);
						} else {
				    		// A result other than "1" is shown as no comments.
				    		emptyView.setMovieResource(R.drawable.no_comment);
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
			}
		});
	}
	
	/**
	 * 写入或更新数据库
	 * 
	 * @param comments
	 * @throws Exception
	 */
	private void insertOrUpdateDB(final List<Comment> comments) throws Exception {
		// callBatchTasks lets ORMLite run all writes as one batch. createOrUpdate keys on the id,
		// so a comment fetched twice is updated instead of duplicated.
		commentDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				for (Comment c : comments) {
					commentDao.createOrUpdate(c);
				}
				return null;
			}
		});
	}
	
	private void render(){
		// Only a refresh updates the stored time, under the same per-site-and-article key that
		// onCreate reads.
		if(isRefresh){
			lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(SettingManager.RefershArticleKey+siteId+"_"+articleId,
					lastRefershTime);
			listView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		adapter.notifyDataSetChanged();
		listView.stopRefresh();
		listView.stopLoadMore();
	}
	
	private void createArticleComment(String content){
		if(content == null || content.equals("")){
			toast("请填写评论内容！");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("content", content);
		// The login flag selects both this parameter and the endpoint; a logged-out post is
		// reachable only when commentState is neither 0 nor 1.
		params.put("isLogin", isLogin ? 1 : 0);

		String url = null;
		if(isLogin){
			url = Urls.CreateCommentByArticleId_URL;
		} else{
			url = Urls.CreateCommentNoUserByArticleId_URL;
		}
		
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				clickable = true;
			};
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// Reloads from the newest comment so the new one appears if the server
							// already lists it; the toast depends on whether review is required.
							onRefresh();
							if(commentNeedConfirm == 1){
								toast("评论已成功，管理员会尽快审核！");
							} else if(commentNeedConfirm == 0){
								toast("评论成功");
							}
							contentView.setText("");
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
				// Reset after every success path, including a rejected comment or a null body, so
				// the user can try again.
				clickable = true;
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	@Override
	public void onRefresh() {
		// Clearing data and setting the cursor to now makes the next pages start from the newest
		// comments; the cache read is skipped and the server is asked directly.
		isRefresh = true;
		data.clear();
		hasMoreOnNet = true;
		try{
			lastPubTime = System.currentTimeMillis();
			getDataFromNet(lastPubTime);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		try {
			// When the server is exhausted, no read starts here.
			if(hasMoreOnNet){
				initData();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	/******************************************
	*        MyReadTask 读库
	******************************************/
	class MyReadTask extends AsyncTask<Object, Integer, List<Comment>> {

		@Override
		protected List<Comment> doInBackground(Object... params) {
			List<Comment> comments = null;
			try {
				commentDao = getHelper().getCommentDao();
				QueryBuilder<Comment, Long> qb = commentDao.queryBuilder();
				// Reads the newest PageSize cached comments for this article that are older than
				// lastPubTime, newest first.
				qb.limit(Long.valueOf(SettingManager.PageSize));
				qb.orderBy("publishTime", false);
				qb.where().lt("publishTime", lastPubTime).and().eq("articleId", articleId);
				comments = qb.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			return comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Comment> comments) {
			// The fetch cursor is the oldest row just read, else the oldest shown, else now.
			// Example with a PageSize of 10: 4 cached rows and more on the server start a fetch
			// below the fourth row's time. lastPubTime stays put, so the re-read after storing
			// returns those 4 plus up to 6 fetched rows.
			long _lastPubTime = System.currentTimeMillis();
			if(comments.size() > 0) {
				_lastPubTime = Long.parseLong(comments.get(comments.size() - 1).getPublishTime());
			}
			else if(data.size() > 0) {
				_lastPubTime = Long.parseLong(data.get(data.size() -1).getPublishTime());
			}
				
			// A full page is appended and the cursor moves to its oldest row; head info is
			// requested for every shown user, not only the new ones.
			if(comments.size() >= SettingManager.PageSize){
				lastPubTime = _lastPubTime;
				data.addAll(comments);
				listView.setPullLoadEnable(true);
				if (data == null || data.size() == 0) {
					listView.setPullRefreshEnable(false);
				}
				
				String[] userIds = new String[data.size()];
				for(int i=0;i<data.size();i++){
					userIds[i] = data.get(i).getUserId()+"";
				}
				map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(userIds));
				render();
			} else if(hasMoreOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext())){
				getDataFromNet(_lastPubTime);
			} else{
				// With nothing more to fetch or no network, whatever was read is shown and
				// load-more is turned off.
				if (comments.size() == 0) {
		    		emptyView.setMovieResource(R.drawable.no_comment);
				}
				
				data.addAll(comments);
				listView.setPullLoadEnable(false);
				if (data == null || data.size() == 0) {
					listView.setPullRefreshEnable(false);
				}
				render();
			}
			
			super.onPostExecute(comments);
		}
	
	}
	
	/******************************************
	*        MyInsertDBTask 更新数据库
	******************************************/
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Comment>> {

		@Override
		protected List<Comment> doInBackground(Object... params) {
			List<Comment> comments = (List<Comment>)params[0];
			try {
				if(isRefresh){
					// clearTable removes every Comment row, including those cached for other
					// articles.
					TableUtils.clearTable(getHelper().getConnectionSource(),
							Comment.class);
				}

				commentDao = getHelper().getCommentDao();
				insertOrUpdateDB(comments);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Comment> comments) {
			// Re-reading after the write keeps the cache as the single source for the list.
			new MyReadTask().execute();
			super.onPostExecute(comments);
		}
	
	}
	
	/**
	 * Read and updated only by backListener.
	 */
	boolean isOpen = true;
}
