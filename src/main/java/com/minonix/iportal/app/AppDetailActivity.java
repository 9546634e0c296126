/*
 * Shows one app's details and its comments, for the id passed in the launching intent. onCreate
 * binds the views and calls initData, which loads the cached CacheApp row. When a network is
 * available, getDataFromNet posts for fresh details, merges them into that row and saves it before
 * initViews fills the screen; offline, initViews runs on the cached row directly. The radio group
 * sets the shared state field that initViews uses to pick the description layout (0) or the
 * comments layout (1). Comments cycle through MyReadTask, getCommentsDataFromNet and
 * MyInsertDBTask: a read that still expects server data fetches a page first, stores it, then
 * reads again and appends local rows older than the lastPubTime cursor.
 */
package com.minonix.iportal.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.EvaluateView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.ScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用详情界面,先从本地数据库读取应用信息,有网络时从网络更新后再显示,并显示应用的评论
 */
public class AppDetailActivity extends SudyActivity implements
		ScrollListView.IXListViewListener {
	/**
	 * Intent extra keys: callers put the app id as a long under AppId and the display name as a
	 * string under AppName.
	 */
	public static String AppId = "appId";
	public static String AppName = "appName";
	/**
	 * Read from the intent with a default of 0, so a missing extra looks up id 0.
	 */
	private long appId;
	private String appName;// 上个界面传递过来的应用名称
	/**
	 * Record that initViews renders; null until a local row exists or a detail response arrives,
	 * and replaced on each successful fetch.
	 */
	private CacheApp app;
	/**
	 * Set only from the allCategorys field of a successful detail response, so offline visits show
	 * no category text.
	 */
	private String categoryNames;
	private TextView openInstall;
	private GifMovieView emptyView;
	private TextView detailView;
	private LinearLayout detailLayout;
	private ScrollView appDetailScrollView;// 滚动视图
	private ImageView iamgeView;// 应用的icon
	private TextView titleView;
	private TextView appSizeView;
	private TextView appCategoryView;
	private TextView appRankcountView;
	private TextView newFunctionView;
	private TextView developersView, developerView, sortView, updateTimeView,
			versionView, sizeView, compatibilityView;
	// 应用的评论部分
	private Dao<CacheApp, Long> appDao = null;
	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<AppComment, Long> appCommentDao = null;
	private LinearLayout commentsLayout;
	private ScrollListView commentsListView;
	private AppCommentAdapter commentsAdapter;
	private HorizontalListView mainUrlView;
	private AppMainUrlAdapter appMainUrlAdapter;
	private EvaluateView evaluateView, evaluateViewNormal, evaluateViewFive,
			evaluateViewFour, evaluateViewThree, evaluateViewTwo,
			evaluateViewOne;// 总评分， 评分分布
	private TextView createCommentView;
	private TextView detailMoreView, rankDesView;
	private ProgressBar progressBarOne, progressBarTwo, progressBarThree,
			progressBarFour, progressBarFive;
	private RadioGroup radioGroup;
	private RadioButton detailRadio, commentRadio;
	/**
	 * Shared by reference with appMainUrlAdapter, so it is cleared and refilled in place rather
	 * than reassigned.
	 */
	private List<String> appMainUrls = new ArrayList<String>();
	/**
	 * Shared by reference with commentsAdapter; pages are appended in place and the list is
	 * cleared on tab switch and refresh.
	 */
	private List<AppComment> comments = new ArrayList<AppComment>();
	private DBHelper dbHelper = null;
	/**
	 * 0 shows the description layout and 1 the comments layout; initViews reads it on every call.
	 */
	private int state = 0;// 默认为0，描述
	private ProgressDialog progressDialog = null;
	/**
	 * While true, the next MyReadTask completion fetches a page from the server instead of showing
	 * local rows; getCommentsDataFromNet clears it, so the read after the insert shows local data
	 * and does not fetch again.
	 */
	private boolean hasMoreOnNet = true;
	/**
	 * Paging cursor: only comments published before this time are fetched or read. It restarts at
	 * the current time on refresh and tab switch and moves to the oldest shown comment after each
	 * page.
	 */
	private long lastPubTime = System.currentTimeMillis();
	/**
	 * When true, MyInsertDBTask empties the AppComment table before storing the new page.
	 */
	private boolean isRefresh = true;// 评论栏 初始状态或者下拉刷新都为true
	private boolean installOrNot = false;// 判断当前应用是否已经安装
	/**
	 * Reset to true in onResume, so one comment screen can be opened per visit.
	 */
	private boolean clickCheck = true;// 防止多次点击进入评论界面
	private DisplayImageOptions options;

	/**
	 * Creates the helper lazily on first use and reuses it for every DAO lookup here.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		appId = intent.getLongExtra(AppId, 0);
		appName = intent.getStringExtra(AppName);
		setContentView(R.layout.activity_app_detail);
		MainActivity.deleteNewApp(getApplicationContext(), appId);

		appDetailScrollView = (ScrollView) findViewById(R.id.app_detail_scroll_view);
		detailLayout = (LinearLayout) findViewById(R.id.app_detail_layout);
		commentsLayout = (LinearLayout) findViewById(R.id.app_comments_layout);
		initActionBar();
		// 设置当图片为空时,显示的图片
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_mainurl)
				.showImageOnFail(R.drawable.app_mainurl).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		radioGroup = (RadioGroup) findViewById(R.id.radio_group_detail);
		detailRadio = (RadioButton) findViewById(R.id.app_detail);
		commentRadio = (RadioButton) findViewById(R.id.app_comments);
		// Each tab change recolours the two buttons, sets state, scrolls to the top and reruns
		// initViews to swap the visible layout.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkId) {
				if (checkId == detailRadio.getId()) {
					detailRadio.setTextColor(getResources().getColor(
							R.color.white_bg));
					commentRadio.setTextColor(getResources().getColor(
							R.color.fun_window_pressed));
					state = 0;
				} else {
					commentRadio.setTextColor(getResources().getColor(
							R.color.white_bg));
					detailRadio.setTextColor(getResources().getColor(
							R.color.fun_window_pressed));
					state = 1;
					// Opening the comments tab restarts paging from the newest comment before
					// reading the first page.
					comments.clear();
					lastPubTime = System.currentTimeMillis();
					try {
						initCommentsData();
					} catch (Exception e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
				appDetailScrollView.smoothScrollTo(0, 0);
				try {
					initViews();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		});
		mainUrlView = (HorizontalListView) findViewById(R.id.app_mainurls);
		appMainUrlAdapter = new AppMainUrlAdapter(getApplicationContext(),
				appMainUrls, options);
		mainUrlView.setAdapter(appMainUrlAdapter);

		evaluateView = (EvaluateView) findViewById(R.id.evaluate_view);
		/*** 其余部分 ***/
		detailView = (TextView) findViewById(R.id.app_detail_detail);
		detailMoreView = (TextView) findViewById(R.id.app_detail_more);
		detailMoreView.setOnClickListener(detailmoreLisener);
		iamgeView = (ImageView) findViewById(R.id.app_icon_img);
		titleView = (TextView) findViewById(R.id.app_name_text);
		appSizeView = (TextView) findViewById(R.id.app_size_text);
		appCategoryView = (TextView) findViewById(R.id.app_category);
		appRankcountView = (TextView) findViewById(R.id.app_rankcount);
		openInstall = (TextView) findViewById(R.id.app_detail_open_install);
		newFunctionView = (TextView) findViewById(R.id.app_detail_new_function);

		developersView = (TextView) findViewById(R.id.app_developers);
		developerView = (TextView) findViewById(R.id.app_developer);
		sortView = (TextView) findViewById(R.id.app_sort);
		updateTimeView = (TextView) findViewById(R.id.app_update_time);
		versionView = (TextView) findViewById(R.id.app_version);
		sizeView = (TextView) findViewById(R.id.app_size_name);
		compatibilityView = (TextView) findViewById(R.id.app_compatibility);
		commentsListView = (ScrollListView) findViewById(R.id.listview_articlecomment);
		commentsAdapter = new AppCommentAdapter(getApplicationContext(),
				comments);
		commentsListView.setAdapter(commentsAdapter);
		commentsListView.setXListViewListener(this);
		// Pull-to-refresh is off, so new pages come only through onLoadMore, which MyReadTask
		// enables when a full page was returned.
		commentsListView.setPullRefreshEnable(false);
		evaluateViewNormal = (EvaluateView) findViewById(R.id.evaluate_view_normal);
		rankDesView = (TextView) findViewById(R.id.app_rank_des);
		evaluateViewFive = (EvaluateView) findViewById(R.id.evaluate_view_five);
		evaluateViewFour = (EvaluateView) findViewById(R.id.evaluate_view_four);
		evaluateViewThree = (EvaluateView) findViewById(R.id.evaluate_view_three);
		evaluateViewTwo = (EvaluateView) findViewById(R.id.evaluate_view_two);
		evaluateViewOne = (EvaluateView) findViewById(R.id.evaluate_view_one);
		progressBarFive = (ProgressBar) findViewById(R.id.progressBar_five);
		progressBarFour = (ProgressBar) findViewById(R.id.progressBar_four);
		progressBarThree = (ProgressBar) findViewById(R.id.progressBar_three);
		progressBarTwo = (ProgressBar) findViewById(R.id.progressBar_two);
		progressBarOne = (ProgressBar) findViewById(R.id.progressBar_one);
		createCommentView = (TextView) findViewById(R.id.comment_detail_ac);

		// The distribution rows get fixed values 5 down to 1, in the same order as progressBarFive
		// to progressBarOne.
		evaluateViewFive.setData(5, 5, true);
		evaluateViewFour.setData(5, 4, true);
		evaluateViewThree.setData(5, 3, true);
		evaluateViewTwo.setData(5, 2, true);
		evaluateViewOne.setData(5, 1, true);
		// 设置listview的空状态图
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(),
				commentsListView, R.drawable.iportal_loading);
		// Any failure while loading details is logged, and the screen stays with its unfilled
		// views.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("应用详情", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				this.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * Cancels the HTTP requests registered for the application context before closing, so their
	 * callbacks stop arriving.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SeuHttpClient.getClient().cancelByContext(
					getApplicationContext());
			finish();
		}
	};

	private void initData() throws Exception {
		dbHelper = getHelper();
		appDao = dbHelper.getCacheAppDao();
		// 根据ID从本地数据库获取到应用信息,显示应用信息
		app = appDao.queryForId(appId);
		// 更新应用
		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
			getDataFromNet();
		} else {
			initViews();
		}
	}

	/**
	 * The flag lives in this single listener instance; true means the description is collapsed.
	 */
	private View.OnClickListener detailmoreLisener = new View.OnClickListener() {
		boolean flag = true;

		@Override
		public void onClick(View arg0) {
			if (flag) {
				flag = false;
				detailView.setEllipsize(null);
				// flag is already false here, so setSingleLine(false) removes the one-line limit
				// and shows the full text.
				detailView.setSingleLine(flag);
				detailMoreView.setText("收缩");
			} else {
				flag = true;
				// Collapsing restores two lines with an ellipsis at the end.
				detailView.setLines(2);
				detailView
						.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				detailMoreView.setText("更多");
			}
		}

	};

	/**
	 * 更新完应用以后刷新界面
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private void initViews() throws Exception {

		if (state == 0) {
			detailLayout.setVisibility(View.VISIBLE);
			commentsLayout.setVisibility(View.GONE);
		} else {
			detailLayout.setVisibility(View.GONE);
			commentsLayout.setVisibility(View.VISIBLE);
		}
		if (app != null) {
			// 显示应用Icon
			ImageUtil.showNetWorkRoundImage(app.getIconUrl(), iamgeView, options);

			detailView.setText(app.getDescription());
			// textview判断是否被收缩
			if (detailView.getLineCount() < 3) {
				detailMoreView.setVisibility(View.GONE);
			} else {
				detailMoreView.setVisibility(View.VISIBLE);
				detailView.setEllipsize(TextUtils.TruncateAt
						.valueOf("END"));
			}
			// 设置应用的标题内容
			if (app.isTest()) {
				// The title comes from the name passed by the previous screen, not from the cached
				// record.
				titleView.setText("[测试版]" + appName);
			} else {
				titleView.setText(appName);
			}
			appSizeView.setText(app.getAppSize());
			appCategoryView.setText(categoryNames);
			appRankcountView.setText("(" + app.getRankCount() + ")");
			// 设置最新功能
			newFunctionView.setText(app.getNewFunction());
			// 设置应用其余部分
			developersView.setText(app.getDeveloper());
			developerView.setText(app.getAuthor());
			sortView.setText(categoryNames);
			// The update time is stored as a string holding a long; a non-numeric value throws,
			// and the caller's catch logs it.
			updateTimeView.setText(app.getUpdateTime() != null ? DateUtil
					.convertLongToDateString(Long.parseLong(app
							.getUpdateTime())) : "");
			versionView.setText(app.getVersion());
			sizeView.setText(app.getAppSize());
			compatibilityView.setText(app.getCompatibility());
			// 设置评论界面上部分信息
			evaluateView.setData(5, app.getRankAmount(), 18);
			evaluateViewNormal.setData(5, app.getRankAmount(), 12);
			// Each bar shows its star count as an integer percent of all ratings, so 3 five-star
			// ratings out of 8 gives 300 / 8 = 37. The guard avoids dividing by zero and leaves
			// the bars unchanged when there are no ratings.
			if (app.getRankCount() != 0) {
				progressBarFive.setProgress(app.getFiveRank() * 100
						/ app.getRankCount());
				progressBarFour.setProgress(app.getFourRank() * 100
						/ app.getRankCount());
				progressBarThree.setProgress(app.getThreeRank() * 100
						/ app.getRankCount());
				progressBarTwo.setProgress(app.getTwoRank() * 100
						/ app.getRankCount());
				progressBarOne.setProgress(app.getOneRank() * 100
						/ app.getRankCount());
			}
			rankDesView.setText("版本  " + app.getVersion() + " 的  "
					+ app.getRankCount() + " 个评分");

			// 只有安装了当前版本的应用后才能评论
			installOrNot = AppOperationUtil.checkState(app.getId());
			if (app != null && installOrNot) {
				createCommentView.setVisibility(View.VISIBLE);
				createCommentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A logged-out user is sent to login instead of the comment screen.
						if (MainActivity.isLogin) {
							// clickCheck blocks a second launch from repeated taps until onResume
							// sets it back.
							if (clickCheck) {
								clickCheck = false;
								Intent intent = new Intent(
										AppDetailActivity.this,
										CreateAppCommentActivity.class);
								intent.putExtra(AppId, appId);
								// Request code 3005 is handled in onActivityResult, which reloads
								// details and comments after a successful post.
								startActivityForResult(intent, 3005);
							}
						} else {
							SeuMobileUtil
									.startLoginActivityForResult(AppDetailActivity.this);
						}
					}
				});
			} else {
				createCommentView.setVisibility(View.GONE);
			}
			// When IndexBarType is 0, the comment button is hidden whatever the install state.
			if (Urls.IndexBarType == 0) {
				createCommentView.setVisibility(View.GONE);
			}

			// 设置应用主界面图片的部分
			appMainUrls.clear();
			// Screenshot addresses are stored as one comma-separated string and split into the
			// adapter's list.
			if (app.getScreenshots() != null && app.getScreenshots().length() > 0) {
				String[] urls = app.getScreenshots().split(",");
				for (String url : urls) {
					appMainUrls.add(url);
				}
				appMainUrlAdapter.notifyDataSetChanged();
			}
		}
		// Button cases: a released app that is not installed shows update or install, and an
		// installed one shows open. A test app that is not installed shows the test label. Every
		// other case, including a null app, shows open with the test styling.
		if (app != null && !app.isTest()) {
			if (!installOrNot) {
				boolean hasInstallOldVersion = AppOperationUtil
						.hasInstallOldVersion(app);
				if (hasInstallOldVersion) {
					openInstall.setText("更新");
				} else {
					openInstall.setText("安装");
				}
				openInstall.setBackgroundResource(R.drawable.corner_view_app_install);
				openInstall.setTextColor(getResources().getColor(
						R.color.white_bg));
			} else {
				openInstall.setText("打开");
				openInstall.setBackgroundResource(R.drawable.corner_view_app_open);
				openInstall.setTextColor(getResources().getColor(
						R.color.app_normal));
			}
		} else if (app != null && !installOrNot) {
			openInstall.setText("测试版");
			openInstall
					.setBackgroundResource(R.drawable.corner_view_app_install_test);
			openInstall
					.setTextColor(getResources().getColor(R.color.white_bg));

		} else {
			openInstall.setText("打开");
			openInstall
					.setBackgroundResource(R.drawable.corner_view_app_open_test);
			openInstall
					.setTextColor(getResources().getColor(R.color.app_test));
		}
		openInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Login is required when no user is logged in (id 0), unless the app's authType is
				// 2, 3 or 5; a null app always requires login.
				if (SeuMobileUtil.getLoginUserId(AppDetailActivity.this) == 0
						&& (app == null || app.getAuthType() != 2 && app.getAuthType() != 3 && app
								.getAuthType() != 5)) {
					SeuMobileUtil.startLoginActivityForResult(AppDetailActivity.this);
				} else {
					// Not installed: install through AppOperationUtil; the listener turns the
					// button into open once installation succeeds.
					if (app != null && !installOrNot) {
						AppOperationUtil.getInstance(AppDetailActivity.this, progressDialog).setInstallSuccessListener(new InstallListener() {

							@Override
							public void onInstallSuccess() {
								openInstall.setText("打开");
								// Set so that a later tap on the same button opens the app instead
								// of installing it again.
								installOrNot = true;
								if (app.isTest()) {
									openInstall
											.setBackgroundResource(R.drawable.corner_view_app_open_test);
									openInstall
											.setTextColor(getResources()
													.getColor(R.color.app_test));
								} else {
									openInstall
											.setBackgroundResource(R.drawable.corner_view_app_open);
									openInstall
											.setTextColor(getResources()
													.getColor(R.color.app_normal));
								}
								try {
									microAppDao = getHelper().getMicroAppDao();
									MicroApp _app = microAppDao
											.queryForId(app.getId());
									// Adjusts the in-memory record only, copying the hideActionbar
									// setting from the MicroApp row with the same id.
									app.setInstallCount(app.getInstallCount() + 1);
									app.setDownload(true);
									app.setHideActionbar(_app.getHideActionbar());
								} catch (SQLException e) {
									SeuLogUtil.error(e);
								}
							}
						
						}).installApp(app);

						
					} else {

						// Installed: the app is opened through its MicroApp row, looked up by the
						// same id.
						MicroApp _app = null;
						try {
							_app = getHelper().getMicroAppDao().queryForId(
									app.getId());
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						AppOperationUtil util = AppOperationUtil.getInstance(
								AppDetailActivity.this, progressDialog, false, false);
						// When the unload option is chosen, this screen closes.
						util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
							
							@Override
							public void unloadClick() {
								finish();
							}
						});
						util.openAppMethod(_app, AppDetailActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Like the back button in the action bar, this cancels pending requests before closing.
	 */
	@Override
	public void onBackPressed() {
		SeuHttpClient.getClient().cancelByContext(
				getApplicationContext());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// 3005 means a comment was posted, so details and comments both reload.
			if (requestCode == 3005) {
				onRefresh();
			}

			else if (requestCode == 3002) {
				isRefresh = true;
				comments.clear();
				hasMoreOnNet = true;
				try {
					lastPubTime = System.currentTimeMillis();
					getCommentsDataFromNet();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}
	}

	/**
	 * 从网络获取应用详情,更新本地应用详情为最新数据
	 */
	private void getDataFromNet() {
		// The server is asked for details by id; the response is merged into the local row.
		RequestParams params = new RequestParams();
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// On failure the cached record, if any, is still rendered.
				try {
					initViews();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						// A result of "1" means success; any other value comes with a reason that
						// is only logged.
						if (result.equals("1")) {
							JSONObject object = response.getJSONObject("data");
							try {
								// The row is read again so server fields merge onto the current
								// cached copy; a new CacheApp is used when none exists.
								app = appDao.queryForId(appId);
							} catch (SQLException e1) {
								e1.printStackTrace();
								SeuLogUtil.error(e1);
							}

							if (app == null) {
								app = new CacheApp();
							}

							JSONObjectUtil.setApp(object, app);
							// The rating counts arrive as strings and are parsed to integers for
							// the percentage bars.
							app.setFiveRank(Integer.parseInt(object
									.getString("fiveRank")));
							app.setFourRank(Integer.parseInt(object
									.getString("fourRank")));
							app.setThreeRank(Integer.parseInt(object
									.getString("threeRank")));
							app.setTwoRank(Integer.parseInt(object
									.getString("twoRank")));
							app.setOneRank(Integer.parseInt(object
									.getString("oneRank")));
							
							
							categoryNames = object.getString("allCategorys");
							try {
								// Saved back so that later offline visits show these details.
								appDao.update(app);
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG, reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				// Renders on every success response, whether or not the data was applied.
				try {
					initViews();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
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
	 * 获取评论数据
	 * 
	 */
	private void initCommentsData() throws Exception {
		// Reading runs on a background thread; the network decision is made when the read
		// completes.
		new MyReadTask().execute();
	}

	/**
	 * 获取网络评论数据
	 * 
	 */
	private void getCommentsDataFromNet() {
		// Cleared before the request so that the MyReadTask run after the insert shows local rows
		// instead of fetching again.
		hasMoreOnNet = false;
		RequestParams params = new RequestParams();
		params.put("appId", appId);
		// Asks for one page of comments older than the cursor, both values sent as strings.
		params.put("pageSize", SettingManager.PageSize + "");
		params.put("lastCommentTime", lastPubTime + "");
		SeuHttpClient.getClient().post(Urls.AppsCommentsByAppId_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONArray data = response.getJSONArray("data");
							// Each JSON entry becomes an AppComment tied to this app; a missing
							// title becomes an empty string.
							List<AppComment> _comments = new ArrayList<AppComment>();
							for (int i = 0; i < data.length(); i++) {
								AppComment comment = new AppComment();
								JSONObject object = data.getJSONObject(i);
								comment.setId(Long.parseLong(object
										.getString("id")));
								comment.setAppId(appId);
								comment.setContent(object.getString("content"));
								comment.setPublishTime(object
										.getString("commentTime"));
								comment.setUserHeadUrl(object
										.getString("commentUserImage"));
								comment.setUserId(Long.parseLong(object
										.getString("commentUserId")));
								comment.setUserName(object
										.getString("commentUserName"));
								comment.setTitle(object.has("title") ? object
										.getString("title") : "");
								_comments.add(comment);
							}
							// The page is stored off the main thread; the insert task then starts
							// a new read that shows it.
							new MyInsertDBTask().execute(_comments);
						} else {
							// A non-success result shows the no-comment image in the empty view.
							emptyView
									.setMovieResource(R.drawable.no_comment);
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG, reason);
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
	 * Reads one page of this app's comments from the local table on a background thread, then on
	 * the main thread either fetches from the server or appends the page.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<AppComment>> {
		@Override
		protected List<AppComment> doInBackground(Object... params) {
			List<AppComment> _comments = null;
			try {
				appCommentDao = getHelper().getAppCommentDao();
				try {
					QueryBuilder<AppComment, Long> builder = appCommentDao
							.queryBuilder();
					// Newest first, at most PageSize rows, only this app's comments published
					// before lastPubTime.
					builder.limit((long) SettingManager.PageSize);
					builder.orderBy("publishTime", false);
					builder.where().lt("publishTime", lastPubTime).and()
							.eq("appId", appId);
					_comments = builder.query();
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return _comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppComment> _comments) {
			// A read that still expects server data, with a network available, fetches from the
			// server and shows nothing yet.
			if (hasMoreOnNet
					&& NetWorkHelper
							.isNetworkAvailable(getApplicationContext())) {
				getCommentsDataFromNet();
			} else {
				comments.addAll(_comments);
				// A short page means the local table has nothing older, so load-more is turned
				// off.
				if (_comments.size() < SettingManager.PageSize) {
					commentsListView.setPullLoadEnable(false);
				} else {
					commentsListView.setPullLoadEnable(true);
				}
				if (comments == null || comments.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_comment);
				} else {
					// The cursor moves to the oldest comment shown: with publish times 900, 800
					// and 700 it becomes 700, so the next read takes only times below 700.
					lastPubTime = Long.parseLong(comments
							.get(comments.size() - 1).getPublishTime());
				}
				render();
			}
			// Runs on the main thread after the read, so the list and views can be changed here
			// directly.
			super.onPostExecute(_comments);
		}
	}

	/**
	 * Stores a fetched page on a background thread, then starts a new MyReadTask so the page is
	 * read back and shown.
	 */
	class MyInsertDBTask extends
			AsyncTask<Object, Integer, List<AppComment>> {

		@Override
		protected List<AppComment> doInBackground(Object... params) {
			final List<AppComment> _comments = (List<AppComment>) params[0];
			try {
				// On refresh, the whole AppComment table is emptied, comments of every app
				// included, before the new page is stored.
				if (isRefresh) {
					TableUtils.clearTable(getHelper().getConnectionSource(),
							AppComment.class);
				}
				appCommentDao = getHelper().getAppCommentDao();
				insertOrUpdateDB(_comments);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return _comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppComment> result) {
			// Reading again now shows the stored page, because the network fetch has already
			// cleared hasMoreOnNet.
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes the comments in one batch; createOrUpdate keys on the id, so a comment fetched twice
	 * replaces its row instead of duplicating it. appCommentDao must be set before this is called.
	 */
	private void insertOrUpdateDB(final List<AppComment> comments)
			throws Exception {
		appCommentDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (AppComment comment : comments) {
					appCommentDao.createOrUpdate(comment);
				}
				return null;
			}
		});
	}

	/**
	 * Redraws the list and ends the refresh and load-more indicators after each page.
	 */
	private void render() {
		commentsAdapter.notifyDataSetChanged();
		commentsListView.stopRefresh();
		commentsListView.stopLoadMore();
	}

	/**
	 * Resumes image loading and resets the flags that guard against repeated opening of the
	 * comment screen or an app.
	 */
	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		clickCheck = true;
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	/**
	 * Pauses image loading and cancels any pending request from an app being opened.
	 */
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		if(AppOperationUtil.appOpenHandler != null) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		super.onPause();
	}

	/**
	 * Full reload: resets paging, reloads the app details through initData and fetches the newest
	 * comments from the server.
	 */
	@Override
	public void onRefresh() {
		isRefresh = true;
		comments.clear();
		hasMoreOnNet = true;
		try {
			lastPubTime = System.currentTimeMillis();
			initData();
			getCommentsDataFromNet();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Loads the next page: isRefresh is false so stored comments are kept, and hasMoreOnNet makes
	 * the read fetch older comments from the server first.
	 */
	@Override
	public void onLoadMore() {
		isRefresh = false;
		hasMoreOnNet = true;
		try {
			initCommentsData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

}
