/*
 * Shows one news column as a pull-to-refresh list, backed by a local ORMLite article table and
 * refilled from the server. Loading starts with MyReadArticleTask, which reads one page from the
 * database. Its onPostExecute either calls getArticleDataFromNet or shows the page. A successful
 * fetch runs MyInsertArticleDBTask, which stores the articles and then starts another read. A
 * failed fetch goes straight back to a read. The fields rowId, hasQueryOnNet and isRefresh are
 * shared by all these steps. If linkUrl is non-empty, a web page is shown in place of the list.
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
import com.minonix.iportal.db.rss.NavigationRss;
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

public class NewsIndexFragment extends SudyFragment implements
		XListView.IXListViewListener {

	private NewsListView listview;

	private SeuWebView webView;

	private List<Object> data = new ArrayList<Object>();
	private IndexNewsAdapter adapter;
	/**
	 * Text shown when no refresh time has been stored.
	 */
	private String lastRefershTime = "刚刚";
	private DisplayImageOptions options;
	/**
	 * Set to true by getArticleDataFromNet, and reset by onRefresh, onLoadMore and onCreateView.
	 * While it is true, MyReadArticleTask renders instead of fetching again, which ends the read,
	 * fetch, insert, read cycle after one round.
	 */
	private boolean hasQueryOnNet = false;// 同一次用户操作可能返回多个本地数据，请求网络时只允许执行一次
	/**
	 * Paging cursor: the rowId of the last article shown. Reads return rows with a greater rowId,
	 * and the value is also sent to the server. 0 means the first page, which also clears data and
	 * reloads the top articles.
	 */
	private long rowId = 0;
	/**
	 * True for the first load and pull refresh, false for load more. It decides whether the insert
	 * task first deletes the column's rows and whether render records the refresh time.
	 */
	private boolean isRefresh = true;
	/**
	 * These two flags keep refresh and load-more from overlapping themselves. Only render clears
	 * them.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	private SherlockFragmentActivity mCtx;

	private long siteId;
	private long columnId;
	private String linkUrl;
	private GifMovieView emptyView;

	private DBHelper dbHelper;
	private Dao<com.minonix.iportal.db.news.Article, Long> articleDao;

	/**
	 * Obtained lazily. onDestroy closes it and sets it to null, so a later call gets a new
	 * instance.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(mCtx);
		return dbHelper;
	}

	public NewsIndexFragment() {
	}

	/**
	 * Sets the fields directly on the new instance rather than through an arguments Bundle.
	 */
	public static NewsIndexFragment newInstance(long siteId,
			long currentColumnId, String linkUrl) {
		NewsIndexFragment fragment = new NewsIndexFragment();
		fragment.siteId = siteId;
		fragment.columnId = currentColumnId;
		fragment.data = new ArrayList<Object>();
		fragment.linkUrl = linkUrl;

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same drawable while loading and on failure, and caches images in memory and on
		// disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		data = new ArrayList<Object>();
	}

	private void initData() throws Exception {
		new MyReadArticleTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index_news, null);
		listview = (NewsListView) view.findViewById(R.id.listview_index_news2);
		webView = (SeuWebView) view.findViewById(R.id.news_index_webview);
		// A non-empty linkUrl hides the list and shows the page. The list is still wired up and
		// its data still loaded below.
		if (linkUrl != null && linkUrl.length() > 0) {
			webView.loadUrl(linkUrl);
			webView.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		lastRefershTime = PreferenceUtil.getInstance(mCtx)
				.queryCacheSysString(SettingManager.RefershArticleKey + columnId);
		// A stored value of "0" is treated as never refreshed.
		if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}

		// Each new view gets a fresh list and adapter, and rowId is reset so the first read starts
		// at page one.
		data = new ArrayList<Object>();
		adapter = new IndexNewsAdapter(mCtx, data, options, siteId, columnId);
		hasQueryOnNet = false;
		rowId = 0;
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The empty view shows the loading animation until a read or fetch switches it to no_data.
		emptyView = SeuUtil.setListEmptyView(mCtx, listview,
				R.drawable.iportal_loading);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		// Image loading is paused while the fragment is paused and resumed with it.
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
	 * Ends both the refresh and load-more indicators, whichever one was active.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			isRefresh = true;
			rowId = 0;
			hasQueryOnNet = false;
			getArticleDataFromNet();
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			isRefresh = false;
			hasQueryOnNet = false;
			new MyReadArticleTask().execute();
		}
	}

	private android.widget.AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions are one ahead of data indexes, and position 0 is ignored. The
			// top-articles string fails the instanceof check, so tapping it does nothing.
			if (position != 0
					&& data.get(position - 1) instanceof com.minonix.iportal.db.news.Article) {
				com.minonix.iportal.db.news.Article article = (com.minonix.iportal.db.news.Article) data
						.get(position - 1);
				Intent intent = new Intent(mCtx,
						ArticleDetailNoExtraActivity.class);
				intent.putExtra("articleId", article.getId());
				intent.putExtra("siteId", siteId);
				intent.putExtra("articleUrl", article.getArticleUrl());
				intent.putExtra("articleTitle", article.getTitle());
				intent.putExtra("commentNeedConfirm",
						article.getCommentNeedConfirm());
				intent.putExtra("commentState", article.getCommentState());
				startActivity(intent);
			}
		}

	};

	/**
	 * Marks the network as used for this user action before sending. Then it posts site, column,
	 * the rowId cursor and the page size.
	 */
	private void getArticleDataFromNet() {
		hasQueryOnNet = true;
		RequestParams params = new RequestParams();
		params.put("siteId", "" + siteId);
		params.put("columnId", "" + columnId);
		params.put("rowId", rowId);
		params.put("pageSize", "" + SettingManager.PageSize);

		SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

						// Falls back to the local cache. Since hasQueryOnNet is already true, that
						// read renders what the database holds instead of fetching again.
						new MyReadArticleTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// 记录上次获取网络数据的时间戳
						PreferenceUtil
								.getInstance(mCtx)
								.saveCacheUser(
										"NewsIndexFragment_" + siteId + "_"
												+ columnId,
										System.currentTimeMillis());

						if (response != null) {
							try {
								String result = response.getString("result");
								// Only a result of "1" is parsed. Any other value shows no_data,
								// logs the reason and renders the data already in the list.
								if (result.equals("1")) {
									JSONObject data = response
											.getJSONObject("data");

									// The "pics" array is stored as a raw JSON string on the
									// NavigationRss row for this site and column. A row is created
									// with id 0 if none exists. A database error here is logged
									// and parsing continues.
									JSONArray topArray = data
											.getJSONArray("pics");
									try {
										Dao<NavigationRss, Long> navRssDao = getHelper()
												.getNavRssDao();
										NavigationRss rss = navRssDao
												.queryBuilder().where()
												.eq("siteId", siteId).and()
												.eq("columnId", columnId)
												.queryForFirst();
										if (rss != null) {
											rss.setTopArticles(topArray
													.toString());
											navRssDao.update(rss);
										} else {
											rss = new NavigationRss();
											rss.setId(0);
											rss.setColumnId(columnId);
											rss.setSiteId(siteId);
											rss.setTopArticles(topArray
													.toString());
											rss.setName("");
											navRssDao.createOrUpdate(rss);
										}
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									JSONArray articleArray = data
											.getJSONArray("articles");
									List<com.minonix.iportal.db.news.Article> articles = new ArrayList<Article>();
									// Required keys are read with getString. A missing key throws
									// JSONException, which is caught below, so the whole batch is
									// dropped and the local cache is read instead.
									for (int i = 0; i < articleArray.length(); i++) {
										com.minonix.iportal.db.news.Article article = new com.minonix.iportal.db.news.Article();
										JSONObject object = articleArray
												.getJSONObject(i);
										article.setId(Long.parseLong(object
												.getString("id")));
										article.setArticleUrl(object
												.getString("articleUrl"));
										article.setCommentCount(Integer
												.parseInt(object
														.getString("commentCount")));
										article.setFrom(object
												.getString("from"));
										article.setIconUrls(object
												.getString("iconUrls"));
										String titleOld = object
												.getString("title");
										String title = new SeuMobileUtil().escapeCharacter(titleOld);
										article.setTitle(title);
										// A special topic is true only when the value is exactly
										// the string "1".
										article.setSpecialTopic(object
												.getString("isSpecialTopic") != null
												&& object.getString(
														"isSpecialTopic")
														.equals("1"));
										article.setPublishTimestamp(Long
												.parseLong(object
														.getString("publishTimestamp")));
										article.setColumnId(columnId);
										article.setSiteId(siteId);
										article.setRowId(Long.parseLong(object
												.getString("rowId")));
										// commentState and isNeedConfirm default to 0 when absent,
										// and dateFormat defaults to "yyyy-MM-dd HH:mm".
										article.setCommentState(object
												.has("commentState") ? object
												.getInt("commentState") : 0);
										article.setCommentNeedConfirm(object
												.has("isNeedConfirm") ? object
												.getInt("isNeedConfirm") : 0);
										if(object.has("dateFormat")){
											article.setDateFormat(object.getString("dateFormat"));
										}else{
											article.setDateFormat("yyyy-MM-dd HH:mm");
										}

										// A malformed iconUrls value is logged, and the article is
										// kept with an empty icon list.
										String iconUrlArray = article
												.getIconUrls();
										try {
											JSONArray array = new JSONArray(
													iconUrlArray);
											for (int j = 0; j < array.length(); j++) {
												article.getIconUrlList().add(
														array.get(j).toString());
											}
										} catch (JSONException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}

										articles.add(article);
									}
									// 插入本地数据库
									new MyInsertArticleDBTask()
											.execute(articles);
								} else {
									emptyView
											.setMovieResource(R.drawable.no_data);
									SeuLogUtil.error(TAG,
											response.getString("reason"));
									render();
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
								new MyReadArticleTask().execute();
							}
						}

						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Runs every createOrUpdate in one ORMLite batch, so an article whose id is already stored is
	 * overwritten. articleDao must be set first, which the insert task does.
	 */
	private void insertArticleDB(final List<Article> articles)
			throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (com.minonix.iportal.db.news.Article article : articles) {
					articleDao.createOrUpdate(article);
				}
				return null;
			}
		});
	}

	/**
	 * When isRefresh is true, the current time is saved under the column key and shown in the
	 * header. It then refreshes the adapter, clears both busy flags and stops the indicators.
	 */
	private void render() {
		if (isRefresh) {
			// 刷新结束时，记录刷新时间
			lastRefershTime = DateUtil
					.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(mCtx).saveCacheSys(
					SettingManager.RefershArticleKey + columnId,
					lastRefershTime);
			listview.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		adapter.notifyDataSetChanged();
		isLoadingMore = false;
		isRefreshing = false;
		onLoad();
	}

	/**
	 * Reads up to PageSize rows of this column with rowId greater than the cursor, ordered by top
	 * descending, then rowId ascending. With PageSize 20 and rowId 0, it returns the first 20
	 * rows. If the last of them has rowId 57, the next page starts above 57.
	 */
	class MyReadArticleTask extends
			AsyncTask<Object, Integer, List<com.minonix.iportal.db.news.Article>> {
		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles = new ArrayList<Article>();
			try {
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> builder = articleDao.queryBuilder();
				builder.limit((long) SettingManager.PageSize);
				builder.orderBy("top", false);
				builder.orderBy("rowId", true);
				builder.where().gt("rowId", rowId).and()
						.eq("columnId", columnId);
				articles = builder.query();
				for (com.minonix.iportal.db.news.Article article : articles) {
					String iconUrlArray = article.getIconUrls();
					if (iconUrlArray != null) {
						JSONArray array = new JSONArray(iconUrlArray);
						for (int j = 0; j < array.length(); j++) {
							// Icon URLs containing "empty.gif" are skipped.
							if(!array.get(j).toString().contains("empty.gif")){
								article.getIconUrlList().add(array.get(j).toString());
							}
						}
					}
				}
				return articles;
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
		protected void onPostExecute(
				List<com.minonix.iportal.db.news.Article> articles) {
			// On the first page, data is cleared and the stored top-articles string is put back at
			// the front, but only if it parses to a non-empty array.
			if (rowId == 0) {
				data.clear();

				// 写入置顶数据
				try {
					Dao<NavigationRss, Long> navRssDao = getHelper()
							.getNavRssDao();
					NavigationRss rss = navRssDao.queryBuilder().where()
							.eq("siteId", siteId).and()
							.eq("columnId", columnId).queryForFirst();
					if (rss != null && rss.getTopArticles() != null
							&& rss.getTopArticles().length() > 0) {
						// 判断置顶数据是否为空
						JSONArray array = new JSONArray(rss.getTopArticles());
						if (array.length() > 0) {
							data.add(rss.getTopArticles());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			// 上次获取网络数据的时间戳
			long lastTime = PreferenceUtil.getInstance(mCtx).queryCacheUserLong(
					"NewsIndexFragment_" + siteId + "_" + columnId);

			// Fetches when three things hold: no fetch has run for this action, the network is
			// available, and either isInTenMinutes(lastTime) is false or the local page is short.
			// Example: PageSize 20 with 12 local rows fetches even if the timestamp is recent. The
			// read that follows the insert then renders, because hasQueryOnNet is true.
			if (!hasQueryOnNet
					&& NetWorkHelper.isNetworkAvailable(mCtx)
					&& (!DateUtil.isInTenMinutes(lastTime) || articles.size() < SettingManager.PageSize)) {
				// 获取网络数据
				getArticleDataFromNet();
			} else {
				if (articles.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_data);
				} else {
					// Moves the cursor to the last row shown. An empty page leaves rowId unchanged
					// and switches the empty view to no_data.
					rowId = articles.get(articles.size() - 1).getRowId();
					data.addAll(articles);
				}

				// A page shorter than PageSize means no more rows, so pull-to-load is turned off.
				if (articles.size() < SettingManager.PageSize) {
					listview.setPullLoadEnable(false);
				} else {
					listview.setPullLoadEnable(true);
				}
				render();
			}
			super.onPostExecute(articles);
		}
	}

	/**
	 * On refresh, it deletes every cached row of the column before inserting. On load more, it
	 * only adds or overwrites rows. Errors are logged and the read still follows.
	 */
	class MyInsertArticleDBTask extends
			AsyncTask<Object, Integer, List<com.minonix.iportal.db.news.Article>> {
		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles = (List<Article>) params[0];
			try {
				articleDao = getHelper().getArticleDao();
				if (isRefresh) {
					articleDao
							.executeRaw(
									"delete from t_m_article where columnId=?",
									columnId + "");
				}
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
		protected void onPostExecute(List<Article> articles) {
			// Re-reads from the unchanged cursor so the newly stored rows reach the list. On
			// refresh rowId is 0, so the list is rebuilt from scratch.
			new MyReadArticleTask().execute();
			super.onPostExecute(articles);
		}
	}
}
