/*
 * Shows the article list of one news site and column, with a horizontal breadcrumb of columns
 * above an XListView that supports pull-to-refresh and load-more. Data flows from the server into
 * the local ORM database and is always shown from a database read. MyReadTask picks the
 * first-level column, fetching it from the server once when the network is up. MyReadArticleTask
 * then reads a page of articles, and getArticleDataFromNet refreshes them through
 * MyInsertArticleDBTask, which reads again. The flags needNetForColumn and getOnNet, together with
 * the rowId paging cursor and currentColumnId, decide at each step whether to go to the network or
 * render local rows.
 */
package com.minonix.iportal.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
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
 * The activity registers itself with the list, so pull-down gestures arrive in onRefresh and
 * pull-up gestures in onLoadMore.
 */
public class NewsMainActivity extends SudyActivity implements
		XListView.IXListViewListener {
	private XListView articleListView;
	private Dao<Site, Long> siteDao;
	private Site defaultSite;
	private GifMovieView emptyView;
	private View rssPopupView;
	private PopupWindow rssPopupWindow;
	/**
	 * When this equals "homePageLink", MyReadTask uses the breadcrumb parsed from the columnPath
	 * extra instead of looking up a first-level column.
	 */
	private String fromSource;
    private TextView indexView;
	private ListView columnView;
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NewsMainActivity.this.finish();
		}
	};
	// 更多
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menu.toggle();
		}
	};

	// 切换学校
	private View.OnClickListener selectSiteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the site picker with request code 2000 and plays a bottom slide-in animation.
			NewsMainActivity.this.startActivityForResult();
			NewsMainActivity.this
					.overridePendingTransition(R.anim.push_bottom_in,
							R.anim.hold);

		}
	};

	/**
	 * 打开站点选择页面
	 */
	public void startActivityForResult() {
		Intent intent = new Intent(NewsMainActivity.this,
				NewsSiteSelectActivity.class);
		// Request code 2000 is matched in onActivityResult, which takes the new site id and name
		// and reloads the columns through initData(2000).
		startActivityForResult(intent, 2000);
	}

	private HorizontalListView horColumnListView;
	private HorizontalListViewAdapter horColumnAdapter;
	/**
	 * Breadcrumb of columns shown in the horizontal list; the last element is the column whose
	 * articles are listed.
	 */
	private ArrayList<Column> horColumnData = new ArrayList<Column>();

	private IndexNewsAdapter articleAdapter;
	/**
	 * Holds Article rows and, when the first page was loaded, a leading String holding the
	 * column's top-articles JSON; the item click handler therefore checks the type before casting.
	 */
	private List<Object> articleData = new ArrayList<Object>();
	private Dao<Article, Long> articleDao;
	private long currentColumnId = 0L;
	/**
	 * Paging cursor: the rowId of the last article added to the list, where 0 means the next read
	 * is a first page. Reads ask for rows with a larger rowId.
	 */
	private long rowId = 0L;

	private Dao<Column, Long> columnDao;

	/**
	 * True only for a pull-down refresh; it makes the insert task delete the column's stored
	 * articles first and makes renderContent record the refresh time.
	 */
	private boolean isRefresh = false;
	private String lastRefershTime = "";
	/**
	 * True until the first-level columns have been requested from the server once for the current
	 * load, so the MyReadTask that follows the insert reads local rows instead of fetching again.
	 */
	private boolean needNetForColumn = true;

	private DBHelper dbHelper;

	private SlidingMenu menu;

	private ArrayList<Column> columnData = new ArrayList<Column>();
	private long parentColumnId = 0L;

	private SeuActionBarView barView;

	private ProgressDialog progressDialog = null;

	/**
	 * Breadcrumb built from the columnPath extra when the page is opened from a home-page link.
	 */
	private List<Column> homePageLinkhorColumnData = new ArrayList<Column>();
	private DisplayImageOptions options;

    private LinearLayout newsRss;

    private String columlcolumnPath;

	/**
	 * Lazily obtains the shared helper; onDestroy closes it and clears the field, so later calls
	 * fetch a new instance.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	public static NewsMainActivity newInstance() {

		return new NewsMainActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_news);
		Intent intent = getIntent();
		defaultSite = new Site();
		defaultSite.setId(intent.getLongExtra("siteId", 0));
		defaultSite.setSiteName(intent.getStringExtra("siteName"));
		fromSource = intent.getStringExtra("fromSource");
        columlcolumnPath = intent.getStringExtra("columnPath");
        // The path is split on "/" with element 0 skipped, and each later element is
        // "id:name:parentId". For example, "/12:News:0/34:Campus:12" yields News (id 12) and then
        // Campus (id 34, parent 12).
        if(columlcolumnPath!=null ) {
            String[] columnSourceArray = columlcolumnPath.split("/");
            homePageLinkhorColumnData.clear();
            // A non-numeric id or parent, or a segment with fewer than three parts, makes parsing
            // throw, and that is not caught here.
            if (columnSourceArray != null && columnSourceArray.length > 0) {
                for (int i = 1; i < columnSourceArray.length; i++) {
                    String[] columnSourceItem = columnSourceArray[i].split(":");
                    String columnId = columnSourceItem[0];
                    String columnName = columnSourceItem[1];
                    String parentColumnId = columnSourceItem[2];
                    Column item = new Column();
                    item.setId(Long.parseLong(columnId));
                    item.setColumnName(columnName);
                    item.setParentColumnId(Long.parseLong(parentColumnId));
                    item.setSiteId(intent.getLongExtra("siteId", 0));
                    // The first segment is forced to be a top-level column whatever parent it
                    // names.
                    if (i == 1) {
                        item.setParentColumnId(0L);
                    }
                    // Only the last segment is marked childless, because every earlier segment has
                    // the next one beneath it.
                    if (i == columnSourceArray.length - 1) {
                        item.setHasChild(false);
                    } else {
                        item.setHasChild(true);
                    }
                    homePageLinkhorColumnData.add(item);
                }
            }
        }
		horColumnListView = (HorizontalListView) this
				.findViewById(R.id.tabs_news);
		horColumnAdapter = new HorizontalListViewAdapter(NewsMainActivity.this,
				horColumnData);
		horColumnListView.setAdapter(horColumnAdapter);
		horColumnListView.setSelection(horColumnData.size() - 1);
		horColumnListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Truncates the breadcrumb to the clicked item and makes it the current
						// column. With three items and a click on index 0, indices 2 and 1 are
						// removed; a click on the last item removes nothing and keeps the current
						// column.
						for (int i = horColumnData.size() - 1; i > arg2; i--) {
							horColumnData.remove(i);
							currentColumnId = horColumnData.get(arg2).getId();
						}
						// Resetting the cursor makes MyReadArticleTask treat the read as a first
						// page and put the top-articles header back.
						rowId = 0;
						articleData.clear();
						new MyReadArticleTask().execute();

					}

				});

		articleListView = (XListView) this
				.findViewById(R.id.ListView_index_news);
		articleListView.setPullLoadEnable(true);
		articleListView.setXListViewListener(this);
		articleAdapter = new IndexNewsAdapter(this, articleData, options,
				defaultSite.getId(), currentColumnId);
		articleListView.setAdapter(articleAdapter);
		articleListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Positions are shifted by one for the list's header view; a String entry
						// (the top-articles header) opens nothing here.
						if (articleData.get(arg2 - 1) instanceof Article) {
							Article article = (Article) articleData
									.get(arg2 - 1);
							Intent intent = new Intent(NewsMainActivity.this,
									ArticleDetailNoExtraActivity.class);
							intent.putExtra("articleId", article.getId());
							intent.putExtra("siteId", defaultSite.getId());
							intent.putExtra("articleUrl",
									article.getArticleUrl());
							intent.putExtra("articleTitle", article.getTitle());
							intent.putExtra("commentNeedConfirm",
									article.getCommentNeedConfirm());
							intent.putExtra("commentState",
									article.getCommentState());
							NewsMainActivity.this.startActivity(intent);
						}

					}

				});

		// The returned view is later switched to the no_data image when a load finds nothing.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(),
				articleListView, R.drawable.iportal_loading);

        newsRss = (LinearLayout) findViewById(R.id.news_rss_layout_look);

        newsRss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (horColumnData.size() > 0) {
                    // Clearing the flag means that the article read after this screen returns will
                    // fetch from the network again.
                    getOnNet = false;
                    Intent intent = new Intent(NewsMainActivity.this,
                            NewsRssActivity.class);
                    // The parent of the current column is passed, so the chooser lists the
                    // siblings of the column now shown.
                    intent.putExtra("currentColumnId",
                            horColumnData.get(horColumnData.size() - 1)
                                    .getParentColumnId());
                    intent.putExtra("siteId", defaultSite.getId());
                    intent.putExtra("siteName", defaultSite.getSiteName());
                    // The full breadcrumb goes along, and a result with request code 3000 sends it
                    // back in "horArray".
                    intent.putExtra("horArray", horColumnData);
                    startActivityForResult(intent, 3000);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
                }
            }


        });
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheOnDisk(true)
				.cacheInMemory(true).displayer(new SimpleBitmapDisplayer())
				.build();

		initActionBar();
		try {
			// After a recreation, onRestoreInstanceState calls initData(0) instead, so the data is
			// not loaded twice.
			if (savedInstanceState == null) {
				initData(0);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		initAnimation();

		menu = new SlidingMenu(this);

        LayoutInflater inflaterRss = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        rssPopupView = inflaterRss.inflate(R.layout.popwin_news_rss_layout, null);

        indexView = (TextView) findViewById(R.id.news_to_index);
        indexView.setText("站点选择");
        indexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}

	private SlidingMenu.CanvasTransformer mTransformer;

	private void initAnimation() {
		mTransformer = new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Maps how far the menu is open (0 to 1) onto a scale from 0.75 to 1.0 around the
				// canvas center. For example, half open gives 0.5 * 0.25 + 0.75 = 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		};
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		// The back arrow finishes the activity, and the right button toggles the sliding menu.
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg,
				null);
		builder.centerTextViewOptions("新闻", 0);
		// 不显示更多功能
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
		barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(NewsMainActivity.this,
				barView, getResources().getDrawable(R.drawable.actionbar_bg_news));
	}

	@Override
	public void onBackPressed() {
		// An open sliding menu is closed first, so back only leaves the screen when the menu is
		// hidden.
		if (menu.isMenuShowing()) {
			menu.toggle();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Code 3000 returns from the column chooser with a site, a column and a breadcrumb, so
			// columns are not reloaded.
			if (requestCode == 3000) {
				horColumnData.clear();
				if (data != null) {
					defaultSite.setId(data.getExtras().getLong("siteId"));
					currentColumnId = data.getExtras().getLong(
							"currentColumnId");

					try {
						siteDao = getHelper().getSiteDao();
						// The row stored for the site replaces the id-only object so that its name
						// is available for the title. If the query fails or finds nothing, only
						// the id is updated.
						List<Site> sites = siteDao.queryForEq("id",
								defaultSite.getId());
						if (sites != null && sites.size() > 0) {
							defaultSite = sites.get(0);
						}
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}

					// The breadcrumb is rebuilt from the returned list; if none came back, it
					// stays empty after the clear above.
					if (data.getSerializableExtra("horArray") != null) {
						ArrayList<Column> tempList = (ArrayList<Column>) data
								.getSerializableExtra("horArray");
						for (Column c : tempList) {
							horColumnData.add(c);
						}
					}
				}
			} else if (requestCode == 2000) {
				// Code 2000 comes from the site picker, which gives a new site id and optionally a
				// name. initData(2000) then takes the full column-loading path.
				if (data != null) {
					defaultSite.setId(data.getExtras().getLong("siteId"));
					if (data.getExtras().getString("siteName") != null) {
						defaultSite.setSiteName(data.getExtras().getString(
								"siteName"));
					}
				}
			}
			// Runs for every OK result, including request codes other than 2000 and 3000, which
			// take the same path as 2000.
			try {
				initData(requestCode);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the helper obtained through getHelper when the activity is destroyed.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

	}

	// 初始化数据
	private void initData(int requestCode) throws Exception {

		progressDialog = CommonProgressDialog.createCommonProgressDialog(
				NewsMainActivity.this, progressDialog);
		// 这里初始化本地数据、先清屏
		if (requestCode == 3000) {
			// 定位栏目已定好，无需获取第一栏目
			articleData.clear();
			// The column is already chosen, so only articles are read, starting from the first
			// page.
			rowId = 0L;
			new MyReadArticleTask().execute();

		} else {

			// Re-arms the one-time server request for first-level columns, because the site may
			// have changed.
			needNetForColumn = true;
			horColumnData.clear();
			articleData.clear();
			rowId = 0L;
			// Falls back to the site id and name persisted in preferences when no site object
			// exists.
			if (defaultSite == null) {
				long defaultSiteId = PreferenceUtil
						.getInstance(getApplicationContext())
						.queryPersistSysLong("default_site_Id");
				String defaultSiteName = PreferenceUtil
						.getInstance(getApplicationContext())
						.queryPersistSysString("default_site_Name");
				defaultSite = new Site();
				defaultSite.setId(defaultSiteId);
				defaultSite.setSiteName(defaultSiteName);
			}
			new MyReadTask().execute();

		}
		// The action bar title shows the site name instead of the fixed "新闻" set in initActionBar.
		barView.updateCenterTextView(defaultSite.getSiteName());
	}

	private void initRssColumnData() {
		columnData.clear();
		// Children of parentColumnId are appended to columnData; the list is cleared first so
		// entries are not duplicated.
		new MyColumnsTask().execute();
	}

	/**
	 * 首次进入新闻模块, 获取第一级栏目
	 */
	private void getFirstColumnBySiteIdFromNet() {
		// Cleared before the request is sent, so that both the success path (via MyInsertDBTask)
		// and the failure path end in a MyReadTask that uses local columns.
		needNetForColumn = false;

		RequestParams params = new RequestParams();
		params.put("sId", defaultSite.getId() + "");

		SeuHttpClient.getClient().post(Urls.ColumnByParentId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// If the request fails, the stored columns are shown; needNetForColumn is
						// already false, so this does not loop.
						progressDialog.dismiss();
						new MyReadTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// 获取第一级的栏目清单
								if (response.getString("result").equals("1")) {
									JSONArray data = response
											.getJSONArray("data");
									// Every column built here is first-level (parent 0) and
									// belongs to the current site, which is the condition
									// MyInsertDBTask uses when it deletes stale rows.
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
										// hasChild counts as true only when the server sends the
										// string "1".
										column.setHasChild(object
												.getString("hasChild") != null
												&& object.getString("hasChild")
														.equals("1"));
										column.setSiteId(defaultSite.getId());
										column.setParentColumnId(0L);
										columns.add(column);
									}
									// The write runs off the UI thread; that task then starts
									// MyReadTask, which picks the current column from the rows
									// just stored.
									new MyInsertDBTask().execute(columns);
								} else {
									// Any result other than "1" shows the empty image and turns
									// off load-more, and no column is chosen.
									emptyView
											.setMovieResource(R.drawable.no_data);
									progressDialog.dismiss();
									articleListView.setPullLoadEnable(false);
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								progressDialog.dismiss();
								articleListView.setPullLoadEnable(false);
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 将第一级栏目批量插入数据库
	 * 
	 * @param columns
	 * @throws Exception
	 */
	private void insertDB(final List<Column> columns) throws Exception {
		// Groups all creates into one batch through ORMLite. columnDao must already be set, which
		// MyInsertDBTask does before calling this.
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
	 * True once the current load has asked the server for articles. The MyReadArticleTask that
	 * follows the insert or a failure then renders local rows instead of fetching again.
	 */
	private boolean getOnNet = false;

	/**
	 * 获取 指定栏目下的新闻列表
	 */
	private void getArticleDataFromNet() {

		getOnNet = true;
		RequestParams params = new RequestParams();
		params.put("siteId", defaultSite.getId() + "");
		params.put("columnId", currentColumnId + "");
		// The cursor goes to the server so it can return the page after the last article already
		// shown; 0 requests the first page.
		params.put("rowId", rowId + "");
		params.put("pageSize", SettingManager.PageSize + "");

		SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// 请求失败
						progressDialog.dismiss();
						// On failure, local articles are read; getOnNet is already true, so they
						// are rendered rather than fetched again.
						new MyReadArticleTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {

									JSONObject data = response
											.getJSONObject("data");
									JSONArray topArray = data
											.getJSONArray("pics");
									// The "pics" array is stored as the column's top-articles
									// JSON, which MyReadArticleTask turns into the header entry on
									// a first page. It is only saved if the column row exists.
									try {
										Dao<Column, Long> columnDao = getHelper()
												.getColumnDao();
										Column column = columnDao
												.queryForId(currentColumnId);
										if (column != null) {
											column.setTopArticles(topArray
													.toString());
											columnDao.update(column);
										}
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}

									JSONArray articleArray = data
											.getJSONArray("articles");
									List<Article> articles = new ArrayList<Article>();
									for (int i = 0; i < articleArray.length(); i++) {
										Article article = new Article();
										JSONObject object = articleArray
												.getJSONObject(i);
										// Numeric fields come as strings; a non-numeric id, rowId,
										// commentCount or timestamp throws, and the catch below
										// skips the whole response.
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
										String title = new SeuMobileUtil()
												.escapeCharacter(object
														.getString("title"));
										article.setTitle(title);
										article.setSpecialTopic(object
												.getString("isSpecialTopic") != null
												&& object
														.getString("isSpecialTopic")
														.equals("1"));
										article.setPublishTimestamp(Long
												.parseLong(object
														.getString("publishTimestamp")));
										// Articles are tied to the requested column and site
										// rather than to fields in the response, so the local
										// query by columnId finds them.
										article.setColumnId(currentColumnId);
										article.setSiteId(defaultSite.getId());
										article.setRowId(Long.parseLong(object
												.getString("rowId")));
										// 评论状态，缺省为0
										article.setCommentState(object
												.has("commentState") ? object
												.getInt("commentState") : 0);
										// Both comment flags default to 0 when the server omits
										// them.
										article.setCommentNeedConfirm(object
												.has("isNeedConfirm") ? object
												.getInt("isNeedConfirm") : 0);
										String iconUrlArray = article
												.getIconUrls();
										// A malformed iconUrls value is logged, and the article is
										// kept without icons.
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

									// Saving happens off the UI thread, and the insert task then
									// reads the page back from the database for display.
									new MyInsertArticleDBTask()
											.execute(articles);

								} else {
									// A server-side rejection stops both list animations, so the
									// list does not stay in its loading state.
									progressDialog.dismiss();
									articleListView.stopRefresh();
									articleListView.stopLoadMore();
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								progressDialog.dismiss();
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 将网络请求的文章存入数据库
	 * 
	 * @param articles
	 * @throws Exception
	 */
	private void insertArticleDB(final List<Article> articles) throws Exception {
		// Uses createOrUpdate, so an article fetched again replaces its stored row instead of
		// failing on a duplicate id.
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
		// Marks this as a refresh so that the insert task first deletes the column's stored
		// articles and renderContent saves the time.
		isRefresh = true;
		articleData.clear();
		articleAdapter.notifyDataSetChanged();
		// A refresh goes to the network directly with the cursor reset to 0, without a local read
		// first.
		getOnNet = false;
		try {
			this.rowId = 0L;
			getArticleDataFromNet();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more keeps the cursor, so the read continues after the last shown article.
		isRefresh = false;
		// With the flag cleared and the network up, the local read below only triggers a server
		// fetch for the next page, and that page is then read from the database.
		getOnNet = false;
		try {
			new MyReadArticleTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void renderTitle() {
		// Keeps the last breadcrumb item, the current column, scrolled into view.
		horColumnListView.setSelection(horColumnData.size() - 1);
		horColumnAdapter.notifyDataSetChanged();
	}

	private void renderContent() {
		// Records the refresh time per site and column. For site 5 and column 12, the key is
		// RefershArticleKey followed by "5_12".
		if (isRefresh) {
			lastRefershTime = DateUtil.convertDateToString(Calendar
					.getInstance().getTime());
			PreferenceUtil.getInstance(NewsMainActivity.this).saveCacheSys(
					SettingManager.RefershArticleKey + defaultSite.getId() + "_"
							+ currentColumnId, lastRefershTime);
			articleListView.setRefreshTime(DateUtil
					.getDateStr(lastRefershTime));
		}
		// The list, both loading animations and the progress dialog are all finished here, so
		// every path that renders ends in a consistent state.
		articleAdapter.notifyDataSetChanged();
		articleListView.stopRefresh();
		articleListView.stopLoadMore();
		progressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	/**
	 * 从本地数据库读取第一级栏目
	 * 
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<Column>> {

		@Override
		protected List<Column> doInBackground(Object... arg0) {
			// Reads the stored first-level columns (parent 0) of the current site; on a query
			// error, an empty list is returned.
			List<Column> columnInners = new ArrayList<Column>();
			try {
				columnDao = getHelper().getColumnDao();
				QueryBuilder<Column, Long> builder = columnDao.queryBuilder();
				builder.where().eq("siteId", defaultSite.getId()).and()
						.eq("parentColumnId", 0);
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
			// 第一次进来建立每个第一级栏目下的第一个栏目的id
			horColumnData.clear();
			// A home-page link skips column selection: the deepest path entry becomes the current
			// column, and the whole path becomes the breadcrumb.
			if (fromSource != null && fromSource.equals("homePageLink")) {
				// 首页点击进来，先清除，再添加
				currentColumnId = homePageLinkhorColumnData
						.get(homePageLinkhorColumnData.size() - 1).getId();
				horColumnData.addAll(homePageLinkhorColumnData);
				new MyReadArticleTask().execute();

			} else {

				// The first pass with network available asks the server for columns. Later passes,
				// or a pass without network, use the first stored column.
				if (needNetForColumn
						&& NetWorkHelper
								.isNetworkAvailable(getApplicationContext())) {
					getFirstColumnBySiteIdFromNet();
				} else if (result != null && !result.isEmpty()) {
					currentColumnId = result.get(0).getId();
					horColumnData.add(result.get(0));
					new MyReadArticleTask().execute();
				} else {
					// With no column at all, load-more is disabled and the dialog is closed
					// without reading articles.
					articleListView.setPullLoadEnable(false);
					progressDialog.dismiss();
				}
				// Runs in every non-link branch, including before the network answer arrives, so
				// the breadcrumb shows whatever is known so far.
				renderTitle();
			}

			super.onPostExecute(result);
		}
	}

	class MyColumnsTask extends AsyncTask<Object, Integer, List<Column>> {

		@Override
		protected List<Column> doInBackground(Object... arg0) {
			List<Column> columnInners = new ArrayList<Column>();
			try {
				columnDao = getHelper().getColumnDao();
				QueryBuilder<Column, Long> builder = columnDao.queryBuilder();
				// Uses the parentColumnId field, so that field must be set before
				// initRssColumnData starts this task.
				builder.where().eq("siteId", defaultSite.getId()).and()
						.eq("parentColumnId", parentColumnId);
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
			// An empty or failed query leaves columnData empty.
			if (result != null && !result.isEmpty()) {

				columnData.addAll(result);

			}
			renderTitle();
			super.onPostExecute(result);
		}
	}

	/**
	 * 查询指定栏目下的新闻列表
	 */
	class MyReadArticleTask extends AsyncTask<Object, Integer, List<Article>> {

		@Override
		protected List<Article> doInBackground(Object... arg0) {
			List<Article> articles = new ArrayList<Article>();
			try {
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> builder = articleDao
						.queryBuilder();
				// Reads at most one page, ordered by the top flag descending and then by rowId
				// ascending, limited to rows after the cursor in the current column.
				builder.limit(Long.valueOf(SettingManager.PageSize));
				builder.orderBy("top", false);
				builder.orderBy("rowId", true);
				builder.where().gt("rowId", rowId).and()
						.eq("columnId", currentColumnId);
				articles = builder.query();
				for (Article article : articles) {
					String iconUrlArray = article.getIconUrls();
					if (iconUrlArray != null) {
						JSONArray array = new JSONArray(iconUrlArray);
						for (int j = 0; j < array.length(); j++) {
							// Icon URLs containing "empty.gif" are left out, so such an article
							// ends up with fewer icons or none.
							if (!array.get(j).toString()
									.contains("empty.gif")) {
								article.getIconUrlList().add(
										array.get(j).toString());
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
		protected void onPostExecute(List<Article> articles) {
			// Only a first page rebuilds the list and puts the column's stored top-articles JSON
			// first, and only when that JSON parses to a non-empty array.
			if (rowId == 0L) {
				articleData.clear();

				// 第一次进来读头条新闻专题，无需读网络，故不判断网络
				try {
					Dao<Column, Long> columnDao = getHelper().getColumnDao();
					Column column = columnDao.queryForId(currentColumnId);
					if (column != null && column.getTopArticles() != null
							&& column.getTopArticles().length() > 0) {
						JSONArray array = new JSONArray(
								column.getTopArticles());
						if (array.length() > 0) {
							articleData.add(column.getTopArticles());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}

			}

			// The first read of a load, with network available, only starts a server fetch and
			// discards the local rows. The follow-up read, or any read while offline, renders.
			if (!getOnNet
					&& NetWorkHelper
							.isNetworkAvailable(getApplicationContext())) {

				getArticleDataFromNet();
			} else {
				// An empty page shows the no_data image; otherwise the cursor moves to the last
				// article's rowId so the next load continues from there.
				if (articles.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_data);
				} else {
					rowId = articles.get(articles.size() - 1).getRowId();
					articleData.addAll(articles);
				}
				// A short page means there is nothing more, so pull-up is disabled; a full page
				// keeps it enabled. For example, with a page size of 20, a page of 7 rows disables
				// load-more.
				if (articles.size() < SettingManager.PageSize) {
					articleListView.setPullLoadEnable(false);
				} else {
					articleListView.setPullLoadEnable(true);
				}
				renderContent();
			}
			renderTitle();
			super.onPostExecute(articles);
		}
	}

	/**
	 * 将网络请求的栏目信息插入本地数据库
	 * 
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Column>> {

		@Override
		protected List<Column> doInBackground(Object... arg0) {

			@SuppressWarnings("unchecked")
			List<Column> columns = (List<Column>) arg0[0];
			try {
				columnDao = getHelper().getColumnDao();
				// Removes the site's old first-level columns before the new ones are inserted, so
				// the plain create calls in insertDB do not collide with stored ids.
				columnDao.executeRaw(
						"delete from t_m_column where parentColumnId=? and siteId=?",
						"0", defaultSite.getId() + "");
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
			// Reading again picks the first column from the rows just saved; needNetForColumn is
			// already false, so no further request is made.
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * 将网络请求的新闻 插入本地数据库
	 * 
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {

		@Override
		protected List<Article> doInBackground(Object... arg0) {

			@SuppressWarnings("unchecked")
			List<Article> articles = (List<Article>) arg0[0];

			try {
				// 下拉刷新前删除之前的新闻条目
				if (isRefresh) {
					// A refresh first deletes every stored article of the current column, so only
					// the newly fetched page remains.
					articleDao.executeRaw(
							"delete from t_m_article where columnId=?", currentColumnId + "");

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
			// Reads the page back from the database; getOnNet is true by now, so the result is
			// rendered.
			new MyReadArticleTask().execute();
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static login flag of MainActivity so it can be restored together with the
		// activity.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores that flag and then loads the data, which onCreate skips when it receives a
		// saved state.
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		try {
			initData(0);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}


}
