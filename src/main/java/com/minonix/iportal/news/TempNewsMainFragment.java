/*
 * Shows one news column either as a web page, when a link address is given, or as a
 * pull-to-refresh list. The list's first page holds the column's headline item, its sub-columns
 * and a page of articles. Each list load starts with MyReadArticleTask reading the local database.
 * Its onPostExecute either renders those rows or calls getArticleDataFromNet, whose success
 * handler parses the JSON and hands articles and sub-columns to MyInsertArticleDBTask, which then
 * runs MyReadArticleTask again. The fields rowId, hasQueryOnNet and isRefresh carry this cycle's
 * state between callbacks: rowId is the paging cursor, hasQueryOnNet stops a read from fetching
 * twice, and isRefresh decides whether stored rows are wiped before insertion.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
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
 * Implements the list's pull-down and pull-up callbacks itself; onRefresh and onLoadMore reach it
 * through setXListViewListener(this) in onCreateView.
 */
public class TempNewsMainFragment extends SudyFragment implements XListView.IXListViewListener {
	/** 页面列表 adapter **/
	private TempNewsMainAdapter adapter;
	/** 页面数据 **/
	private List<ColumnArticleItem> data = new ArrayList<ColumnArticleItem>();
	/** 页面UI **/
	private NewsListView listview;
	/** 图片显示配置 **/
	private DisplayImageOptions options;
	/** 数据库相关 **/
	private Dao<Article, Long> articleDao;
	private Dao<Column, Long> columnDao;
	private DBHelper dbHelper;
	/** 为空时视图 **/
	private GifMovieView emptyView;
	private SherlockFragmentActivity mCtx;
	/** 传入参数 **/
	private long columnId;
	private SeuWebView webView;
	private String linkUrl;
	private long siteId;
	/**
	 * Label for the last refresh time; onCreateView replaces it with the stored value, keeping
	 * this default when the stored value is "0".
	 */
	private String lastRefershTime = "刚刚";
	/**
	 * Set by getArticleDataFromNet so the read that follows the network round trip renders stored
	 * rows instead of fetching again; onRefresh, onLoadMore and onCreateView reset it to false.
	 */
	private boolean hasQueryOnNet = false;
	/**
	 * rowId of the last article shown; 0 means the first page, which also loads sub-columns and
	 * the headline item and clears data before adding.
	 */
	private long rowId = 0;
	/**
	 * True for a pull-down refresh: the insert task then deletes the column's stored articles and
	 * sub-columns first, and render saves the refresh time. onLoadMore sets it false, and
	 * onCreateView leaves it unchanged.
	 */
	private boolean isRefresh = true;
	/**
	 * These two flags block a second refresh or load-more while one is running; render clears
	 * both, and so does the branch where the server reports a result other than "1".
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	/** 获取数据库Helper **/
	private DBHelper getHelper() {
		// Created lazily from mCtx, so onAttach must have run first; onDestroy closes it and sets
		// it to null, so a later call asks getInstance again.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	/**
	 * 构造函数(过渡页方法)
	 * 
	 * @param siteId
	 *            ----站点Id
	 * @param currentColumnId
	 *            ----栏目Id
	 * @param linkUrl
	 *            --- 链接地址
	 * **/

	public static TempNewsMainFragment newInstance(long siteId, long currentColumnId, String linkUrl) {
		// A null or empty linkUrl gives the list mode; a non-empty one makes onCreateView show the
		// web view instead.
		TempNewsMainFragment f = new TempNewsMainFragment();
		f.siteId = siteId;
		f.columnId = currentColumnId;
		f.linkUrl = linkUrl;
		f.data = new ArrayList<ColumnArticleItem>();
		return f;
	}

	/** 钩子函数 **/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a SherlockFragmentActivity; any other host throws
		// ClassCastException here.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading and failure show the same placeholder image, and images are cached in memory and
		// on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		data = new ArrayList<ColumnArticleItem>();
	}

	/** 从数据库获取数据 **/
	private void initData() throws Exception {
		new MyReadArticleTask().execute();
	}

	/** UI 事件监听 **/
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the list's header view, so each data item sits one position lower:
			// position 3 maps to data.get(2).
			if (position == 0) {
				// 头部视图不处理
			} else {
				// Type 1 marks an article, which opens the detail screen with the article's fields
				// passed as extras.
				if (data.get(position - 1).getType() == 1) {
					Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
					ColumnArticleItem article = data.get(position - 1);
					intent.putExtra("articleId", article.getId());
					intent.putExtra("siteId", siteId);
					intent.putExtra("articleUrl", article.getArticleUrl());
					intent.putExtra("articleTitle", article.getName());
					intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
					intent.putExtra("commentState", article.getCommentState());
					startActivity(intent);
				} else if (data.get(position - 1).getType() == 0) {
					// Type 0 marks a sub-column; only its id and name are copied into a new
					// Column, which is posted on the bus as a ColumnToEvent.
					long itemColumnId = data.get(position - 1).getId();
					Column column = new Column();
					column.setId(itemColumnId);
					column.setColumnName(data.get(position - 1).getName());
					BusProvider.getInstance().post(new ColumnToEvent(column));
				}
			}
		}
	};

	/** 页面相关 创建页面 **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index_news, null);
		webView = (SeuWebView) view.findViewById(R.id.news_index_webview);
		listview = (NewsListView) view.findViewById(R.id.listview_index_news2);
		// With a link address the web view replaces the list, but the list is still configured and
		// loaded below.
		if (linkUrl != null && linkUrl.length() > 0) {
			webView.loadUrl(linkUrl);
			webView.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		/** 配置listView **/
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		// The refresh time is stored per column under the refresh key followed by columnId; the
		// code treats "0" as no earlier refresh.
		lastRefershTime = PreferenceUtil.getInstance(mCtx)
				.queryCacheSysString(SettingManager.RefershArticleKey + columnId);
		if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}
		/** 赋值数据 **/
		data = new ArrayList<ColumnArticleItem>();
		// A new list and adapter are built each time the view is created, and rowId and
		// hasQueryOnNet are reset, so the first read handles this as the first page.
		adapter = new TempNewsMainAdapter(mCtx, data, options, siteId, columnId);
		hasQueryOnNet = false;
		rowId = 0;
		try {
			initData();
		} catch (Exception ex) {
			ex.printStackTrace();
			SeuLogUtil.error(ex);
		}
		// Loading animation shown while the list is empty; later code swaps it for the no-data
		// image when nothing comes back.
		emptyView = SeuUtil.setListEmptyView(mCtx, listview, R.drawable.iportal_loading);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter and click listener are attached here, after onCreateView has built both the
		// list and the adapter.
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Bus registration lasts only while the fragment is resumed, matching the unregister call
		// in onPause.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	/** 停止上下拉刷新 **/
	private void onLoad() {
		// Stops both indicators, whichever one started the load.
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	/** 下拉刷新 **/
	@Override
	public void onRefresh() {
		// A refresh skips the local read and goes straight to the server with rowId 0; clearing
		// data first empties the list on screen while the request runs.
		if (!isRefreshing) {
			isRefreshing = true;
			isRefresh = true;
			data.clear();
			adapter.notifyDataSetChanged();
			rowId = 0;
			hasQueryOnNet = false;
			getArticleDataFromNet();
		}
	}

	/** 上拉加载更多 **/
	@Override
	public void onLoadMore() {
		// Load-more first reads the next stored page after rowId; that read's onPostExecute
		// decides whether the network is needed.
		if (!isLoadingMore) {
			isLoadingMore = true;
			isRefresh = false;
			hasQueryOnNet = false;
			new MyReadArticleTask().execute();
		}
	}

	/** 网络请求 **/
	private void getArticleDataFromNet() {
		// Set before the request so the read started from either callback renders whatever is
		// stored.
		hasQueryOnNet = true;
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("columnId", columnId + "");
		// rowId is the cursor: 0 asks for the first page, otherwise it is the rowId of the last
		// article already shown.
		params.put("rowId", rowId);
		params.put("pageSize", SettingManager.PageSize + "");
		SeuHttpClient.getClient().post(Urls.Query_SubColumn_Article, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// On failure the stored rows are shown instead; because hasQueryOnNet is already
				// true, that read renders without another request.
				new MyReadArticleTask().execute();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Records the time of this response under the same key MyReadArticleTask checks
				// for the ten-minute window, even when result is not "1".
				PreferenceUtil.getInstance(mCtx).saveCacheUser(
						"NewsIndexFragment_" + siteId + "_" + columnId,
						System.currentTimeMillis());
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONObject data = response.getJSONObject("data");
							// The "pics" array is saved as headline JSON on the matching
							// NavigationRss row, but only if one exists for this site and column;
							// a database error here is logged and parsing continues.
							JSONArray topArray = data.getJSONArray("pics");
							try {
								Dao<NavigationRss, Long> navRssDao = getHelper().getNavRssDao();
								NavigationRss rss = navRssDao.queryBuilder().where().eq("siteId", siteId).and()
										.eq("columnId", columnId).queryForFirst();
								if (rss != null) {
									rss.setTopArticles(topArray.toString());
									navRssDao.update(rss);
								}
							} catch (SQLException sex) {
								sex.printStackTrace();
								SeuLogUtil.error(sex);
							}
							/** 拿到了文章数据 **/
							JSONArray articleArray = data.getJSONArray("articles");
							final List<Article> articles = new ArrayList<Article>();
							for (int i = 0; i < articleArray.length(); i++) {
								Article article = new Article();
								JSONObject object = articleArray.getJSONObject(i);
								// Fields are read with getString and parsed, so a missing key or
								// non-numeric value throws JSONException and ends parsing of the
								// whole response; the outer catch only logs it.
								article.setId(Long.parseLong(object.getString("id")));
								article.setArticleUrl(object.getString("articleUrl"));
								article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
								article.setFrom(object.getString("from"));
								article.setIconUrls(object.getString("iconUrls"));
								String titleOld = object.getString("title");
								String title = new SeuMobileUtil().escapeCharacter(titleOld);
								article.setTitle(title);
								// Only the string "1" becomes true.
								article.setSpecialTopic(object.getString("isSpecialTopic") != null ? (object.getString(
										"isSpecialTopic").equals("1") ? true : false) : false);
								article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
								article.setColumnId(columnId);
								article.setSiteId(siteId);
								article.setRowId(Long.parseLong(object.getString("rowId")));
								// The comment state and confirmation flag default to 0 when their
								// keys are absent.
								article.setCommentState(object.has("commentState") ? object.getInt("commentState") : 0);
								article.setCommentNeedConfirm(object.has("isNeedConfirm") ? object
										.getInt("isNeedConfirm") : 0);
								// 有日期格式则使用，否则使用默认格式
								if (object.has("dateFormat")) {
									article.setDateFormat(object.getString("dateFormat"));
								} else {
									article.setDateFormat("yyyy-MM-dd HH:mm");
								}
								String iconUrlArray = article.getIconUrls();
								try {
									// iconUrls holds a JSON array string; each entry is added to
									// the icon list, and a value that is not valid JSON is logged
									// and adds nothing.
									JSONArray array = new JSONArray(iconUrlArray);
									for (int j = 0; j < array.length(); j++) {
										article.getIconUrlList().add(array.get(j).toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								articles.add(article);
							}
							JSONArray columnArray = data.getJSONArray("subColumns");
							final List<Column> columns = new ArrayList<Column>();
							for (int i = 0; i < columnArray.length(); i++) {
								Column column = new Column();
								JSONObject object = columnArray.getJSONObject(i);
								column.setId(Long.parseLong(object.getString("id")));
								column.setColumnName(object.getString("name"));
								// hasChild "1" becomes true; parentColumnId ties each sub-column
								// to this column, which is how the read task finds it.
								column.setHasChild(object.getString("hasChild") != null ? (object.getString("hasChild")
										.equals("1") ? true : false) : false);
								column.setParentColumnId(columnId);
								column.setSiteId(siteId);
								columns.add(column);
							}
							// The database writes run in a background task, which starts a new
							// read when it finishes.
							new MyInsertArticleDBTask().execute(articles, columns);
						} else {
							// A result other than "1" ends the load here: no insert or read
							// follows, so the flags and indicators are reset directly.
							emptyView.setMovieResource(R.drawable.no_data);
							isRefreshing = false;
							isLoadingMore = false;
							onLoad();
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

	private void insertArticleDB(final List<Article> articles, final List<Column> columns) throws Exception {
		// Each DAO writes its whole list inside one batch call; createOrUpdate updates a row with
		// the same id, so an article already stored from an earlier page is updated rather than
		// duplicated.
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

	/** 渲染页面 **/
	private void render() {
		// Only while isRefresh is true (a pull-down refresh, or the first load before any
		// load-more) is the current time stored as this column's refresh time and shown on the
		// list.
		if (isRefresh) {
			lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(mCtx).saveCacheSys(SettingManager.RefershArticleKey + columnId, lastRefershTime);
			listview.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		adapter.notifyDataSetChanged();
		// Clearing both flags ends whichever load was running, so the next pull gesture is
		// accepted.
		isLoadingMore = false;
		isRefreshing = false;
		onLoad();
	}

	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {
		@Override
		protected List<Article> doInBackground(Object... params) {
			@SuppressWarnings("unchecked")
			final List<Article> articles = (List<Article>) params[0];
			@SuppressWarnings("unchecked")
			final List<Column> columns = (List<Column>) params[1];
			try {
				articleDao = getHelper().getArticleDao();
				columnDao = getHelper().getColumnDao();
				// In refresh mode the column's stored articles and sub-columns are deleted before
				// inserting, so items the server no longer returns disappear. On load-more the new
				// page is added to what is stored. Any error is logged, and the read still runs
				// afterwards.
				if (isRefresh) {
					/** 如果是刷新状态 需要清除数据库中中与当前二级栏目相关文章的数据 **/
					articleDao.executeRaw("delete from t_m_article where columnId=?", columnId + "");
					columnDao.executeRaw("delete from t_m_column where parentColumnId=?", columnId + "");
				}
				insertArticleDB(articles, columns);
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
		protected void onPostExecute(List<Article> result) {
			// Runs on the main thread after the writes; with hasQueryOnNet set, the read renders
			// the stored rows.
			new MyReadArticleTask().execute();
			super.onPostExecute(result);
		}

	}

	class MyReadArticleTask extends AsyncTask<Object, Integer, List<ColumnArticleItem>> {
		@Override
		protected List<ColumnArticleItem> doInBackground(Object... params) {
			List<ColumnArticleItem> result = new ArrayList<ColumnArticleItem>();
			/** 首次加载时从数据库查询二级栏目，按Id排序 **/
			if (rowId == 0) {
				List<Column> columns = new ArrayList<Column>();
				try {
					columnDao = getHelper().getColumnDao();
					QueryBuilder<Column, Long> columnBuilder = columnDao.queryBuilder();
					columnBuilder.orderBy("id", true);
					columnBuilder.where().eq("parentColumnId", columnId);
					columns = columnBuilder.query();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				for (Column column : columns) {
					result.add(new ColumnArticleItem(column));
				}
			}
			/** 获取文章数据 **/
			List<Article> articles = new ArrayList<Article>();
			try {
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> articleBuilder = articleDao.queryBuilder();
				// Reads at most one page of articles after the cursor: top in descending order
				// first, then rowId ascending.
				articleBuilder.limit(Long.valueOf(SettingManager.PageSize));
				articleBuilder.orderBy("top", false);
				articleBuilder.orderBy("rowId", true);
				articleBuilder.where().gt("rowId", rowId).and().eq("columnId", columnId);
				articles = articleBuilder.query();
				for (Article article : articles) {
					String iconUrlArray = article.getIconUrls();
					if (iconUrlArray != null) {
						JSONArray array = new JSONArray(iconUrlArray);
						for (int j = 0; j < array.length(); j++) {
							// Icon entries containing "empty.gif" are dropped here, while the
							// network parser keeps every entry.
							if (!array.get(j).toString().contains("empty.gif")) {
								article.getIconUrlList().add(array.get(j).toString());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			for (Article article : articles) {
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
			// The first page rebuilds data from scratch and puts the headline item first when the
			// stored headline JSON is a non-empty array.
			if (rowId == 0) {
				data.clear();
				/** 添加头条数据 **/
				try {
					Dao<NavigationRss, Long> navRssDao = getHelper().getNavRssDao();
					NavigationRss rss = navRssDao.queryBuilder().where().eq("siteId", siteId).and()
							.eq("columnId", columnId).queryForFirst();
					if (rss != null && rss.getTopArticles() != null && rss.getTopArticles().length() > 0) {
						JSONArray array = new JSONArray(rss.getTopArticles());
						if (array.length() > 0) {
							/** 里面有头条数据 **/
							data.add(new ColumnArticleItem(rss.getTopArticles()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			long lastTime = PreferenceUtil.getInstance(mCtx).queryCacheUserLong(
					"NewsIndexFragment_" + siteId + "_" + columnId);
			// Because && binds tighter than ||, stored rows are rendered when the network was
			// already queried, when there is no network, or when the last fetch was under ten
			// minutes ago and the read returned at least a page of items. Otherwise the server is
			// asked. Example with a page size of 10: 3 sub-columns plus 7 articles make 10 items
			// and pass the size check.
			if (hasQueryOnNet || !NetWorkHelper.isNetworkAvailable(mCtx) || DateUtil.isInTenMinutes(lastTime)
					&& result.size() >= SettingManager.PageSize) {
				/** 10分钟内 或者 无网络或者已经去过服务器上拿过数据了 **/
				int articleCount = 0;
				for (ColumnArticleItem item : result) {
					if (item.getType() == 1) {
						articleCount++;
					}
				}
				if (result.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_data);
				} else {
					/** 数据库中加载出来文章的话 才更新rowId **/
					if (articleCount > 0) {
						rowId = result.get(result.size() - 1).getRowId();
					}
					data.addAll(result);
				}
				// Pull-up loading stays on only when a full page of articles came back; in the
				// example above, 7 articles turn it off even though the size check passed.
				if (articleCount < SettingManager.PageSize) {
					listview.setPullLoadEnable(false);
				} else {
					listview.setPullLoadEnable(true);
				}
				render();
			} else {
				/** 去网上拿数据 **/
				getArticleDataFromNet();
			}
			super.onPostExecute(result);
		}
	}
}
