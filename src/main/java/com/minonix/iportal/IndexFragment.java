/*
 * Builds the home screen as a pull-to-refresh list of cards read from ORMLite tables, with a
 * footer for managing and adding cards. On first display it may request a server list of anonymous
 * apps, store them, and install them one after another through installAppList; that run then
 * reloads cards and apps and enables pull-to-refresh. Each resume redraws the action bar and, when
 * the NEED_REFRESH_INDEX preference is set, reloads components, articles, conversations and apps
 * into the shared list and IndexAdapter's static collections. While resumed it listens for
 * connectivity broadcasts and Otto chat events to redraw badges or the list, and onPause removes
 * those registrations.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the XListView listener: onRefresh fetches articles again, and onLoadMore does nothing
 * because loading more is switched off in onCreateView.
 */
public class IndexFragment extends SudyFragment implements XListView.IXListViewListener {

    /**
     * The same list object is handed to the adapter, so loadComponentData clears and refills it in
     * place rather than replacing it, and the adapter shows the new contents after
     * notifyDataSetChanged.
     */
    private List<Component> components = new ArrayList<Component>();
    private XListView componetListView;
    private DBHelper dbHelper;
    private Dao<Component, Long> comDao;
    private Dao<HomePageArticle, Long> hpDao;
    private IndexAdapter adapter;
    private NetWorkReceiver myReceiver;
    /**
     * Written by newInstance and holds the fragment created most recently.
     */
    private static IndexFragment indexFragment;
    private long userId = 0;
    private Dao<MicroApp, Long> appDao;
    private Dao<CacheApp, Long> cacheAppDao;
    private TextView appInstallInstruction;
    private LinearLayout appInstallLayout;
    private LinearLayout cardManageView;
    private LinearLayout cardAddView;
    /**
     * Position of the next app for installAppList. It is reset to 0 before each install run and
     * advanced once per app.
     */
    private int installCount = 0;

    /**
     * Creates the helper lazily from the attached activity. loadAppData reads the field directly
     * and so depends on an earlier call here, which onCreateView makes.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    /**
     * Creates a fragment and stores it in the static indexFragment field before returning it.
     */
    public static IndexFragment newInstance() {
        indexFragment = new IndexFragment();
        return indexFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the application-wide indexAppEdit flag to false whenever the view is built.
        SeuMobileAppliaction.indexAppEdit = false;
        View v = inflater.inflate(R.layout.fragment_index, null);

        componetListView = (XListView) v.findViewById(R.id.components_index);
        // This adapter shares components and the helper. It is attached to the list only in
        // onActivityCreated, and loadData replaces it with a fresh IndexAdapter.
        adapter = IndexAdapter.getInstance(this, activity, components, getHelper());
        adapter.setFragment(this);// 注册该adapter
        componetListView.setXListViewListener(this);
        // Both pull gestures start disabled. installAppAnonyFromNet enables pull-to-refresh when
        // the install flag is already stored; otherwise installAppList enables it after its run
        // finishes.
        componetListView.setPullLoadEnable(false);// 加载更多
        componetListView.setPullRefreshEnable(false);
        appInstallInstruction = (TextView) v.findViewById(R.id.app_install_instruction);
        appInstallInstruction.setText("正在安装匿名应用,请稍后！");
        appInstallLayout = (LinearLayout) v.findViewById(R.id.app_install_layout);

        // footer
        View footView = inflater.inflate(R.layout.item_index_card_manage, null);
        this.cardManageView = (LinearLayout) footView.findViewById(R.id.card_manage_view);
        this.cardAddView = (LinearLayout) footView.findViewById(R.id.card_add_view);
        this.cardManageView.setOnClickListener(cardManageListener);
        this.cardAddView.setOnClickListener(cardAddListener);
        // Both footer buttons open ComponmentConfigActivity. installAppAnonyFromNet runs after
        // this point because it toggles appInstallLayout and the list, which must already be
        // found.
        componetListView.addFooterView(footView);

        // 从网络获取匿名应用进行安装
        installAppAnonyFromNet();

        return v;
    }

    /**
     * Only asks the adapter to redraw; the adapter's own state decides whether delete icons show.
     */
    public void setDelImageState() {
        // 显示或隐藏删除图标
        adapter.notifyDataSetChanged();
    }

    // 右上角意见反馈button
    View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, UserFeedBackActivity.class);
            // Feedback needs a logged-in user. Without one, the login screen is started with
            // request code 5004 and the feedback screen is not opened.
            if (!MainActivity.isLogin) {
                SeuMobileUtil.startLoginActivityForResult(activity, 5004);
            } else {
                startActivity(intent);
            }
        }
    };

    View.OnClickListener yiBanListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Launches another app's welcome activity by explicit package and class name. If that
            // app is missing, startActivity throws; the exception is logged and reported in a
            // toast.
            try {
                ComponentName componentName = new ComponentName("com.telratra.app",
                        "com.telratra.app.activity.WelcomeActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                startActivity(intent);
            } catch (Exception e) {
                SeuLogUtil.error(e);
                toast("未安装易班客户端");
            }
        }
    };

    // 左上角设置button
    View.OnClickListener leftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, MyMainActivity.class);
            activity.startActivity(intent);
        }
    };


    // 卡片管理
    View.OnClickListener cardManageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, ComponmentConfigActivity.class);
            activity.startActivity(intent);
        }
    };

    // 添加卡片
    View.OnClickListener cardAddListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, ComponmentConfigActivity.class);
            // The extra lets ComponmentConfigActivity tell an add request apart from the plain
            // manage request that cardManageListener sends.
            intent.putExtra("fromActivity", "IndexFragment");
            activity.startActivity(intent);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3008 reloads the app list and redraws; every result still reaches the
        // superclass.
        if (requestCode == 3008) {
            // 重新加载数据
            loadAppData();
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Attaches the adapter here, after onCreateView has found the list view.
        componetListView.setAdapter(adapter);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only a hasNew value of "1" sets the new-version flag passed to the action bar. Null or any
     * other value counts as no update.
     */
    private void initActionBar(String hasNew) {
        boolean isNew = false;
        if (hasNew != null && hasNew.equals("1")) {
            isNew = true;
        }
        // Urls.YiBan selects the layout. With 0, the right button opens feedback. With any other
        // value, actionbar_index_no_card is used, yiBanListener is wired to the right button, and
        // that button is forced visible.
        if (Urls.YiBan == 0) {
            CommonActionBar.getInstance().setActionBar(activity, R.layout.actionbar_index,
                    activity.getResources().getDrawable(R.drawable.app_bg), R.id.title_actionbar_icon_index,
                    R.drawable.school_icon, R.id.left_actionbar_icon_index_top, isNew, R.id.left_actionbar_index,
                    leftListener, R.id.right_actionbar_index, rightListener);
        } else {
            CommonActionBar.getInstance().setActionBar(activity, R.layout.actionbar_index_no_card,
                    activity.getResources().getDrawable(R.drawable.app_bg), R.id.title_actionbar_icon_index,
                    R.drawable.school_icon, R.id.left_actionbar_icon_index_top, isNew, R.id.left_actionbar_index,
                    leftListener, R.id.right_actionbar_index, yiBanListener);
            LinearLayout yibanLayout = (LinearLayout)activity.findViewById(R.id.right_actionbar_index);
            yibanLayout.setVisibility(View.VISIBLE);
        }
        ImageView leftBottomView = (ImageView) activity.findViewById(R.id.left_actionbar_icon_index);
        // For a logged-in user the avatar comes from ShowHeadUtil. With no user, a drawable URI is
        // shown through Universal Image Loader, with the settings icon as the loading and failure
        // image.
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            ShowHeadUtil.getInstance(activity).showIndexHead(user, leftBottomView);
        } else {
            String USER_AVATAR_URL = "drawable://2130837804";
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.home_setting_3x).showImageOnFail(R.drawable.home_setting_3x)
                    .cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
            ImageUtil.showNetWorkRoundImage(USER_AVATAR_URL, leftBottomView, options);
        }
    }

    /**
     * Fills components, articles and apps before creating the adapter, so the new adapter draws
     * fresh data. Conversations are queried only when NeedMsg is 1, and articles may arrive later
     * through getArticleDataFromNet.
     */
    private void loadData() {
        loadComponentData();
        loadArticleData();
        if (Urls.NeedMsg == 1) {
            getConversationDataFromNet();
        }
        loadAppData();
        // A new adapter replaces the one from IndexAdapter.getInstance. Later redraws in rendNews,
        // the receiver and the bus handlers go to this instance.
        adapter = new IndexAdapter(this, activity, components, getHelper());
        componetListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver and bus registrations made here are matched by the unregister calls in
        // onPause, so the two methods must stay balanced.
        registerReceiver();
        ImageLoader.getInstance().resume();
        // The action bar is rebuilt on each resume, so the avatar and new-version mark follow
        // login and preference changes made on other screens.
        String hasNew = PreferenceUtil.getInstance(activity).queryPersistSysString("sudy_version");
        // 显示sudyicon
        initActionBar(hasNew);
        // 组件配置返回标识
        boolean needRefresh = PreferenceUtil.getInstance(activity).queryPersistSysBoolean("NEED_REFRESH_INDEX");
        // The flag is written back as true right after this check, so the next resume reloads
        // again unless the flag is set to false in between.
        if (needRefresh) {
            loadData();
        }
        // 组件配置返回标识重置
        PreferenceUtil.getInstance(activity).savePersistSys("NEED_REFRESH_INDEX", true);
        BusProvider.getInstance().register(this);
        AppOperationUtil.isOpening = false;
    }

    @Override
    public void onPause() {
        unregisterReceiver();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
        // app连续点击控制
        if (AppOperationUtil.appOpenHandler != null) {
            // Cancels any pending app-open request so that its response does not arrive after the
            // screen is paused.
            SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
        }
        // 轮播停止
        AutoScrollUtil.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels outstanding requests tied to the activity, then closes the helper only if
        // getHelper created it.
        SeuHttpClient.getClient().cancelByContext(activity);
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    private void getArticleDataFromNet() {
        RequestParams params = new RequestParams();
        // Posts with empty parameters. Every outcome except a null success body ends in rendNews,
        // which also stops the refresh header.
        SeuHttpClient.getClient().post(Urls.Default_HomePageArticle_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // 网络上获取失败或者返回不正确的情况下,按现有数据渲染
                rendNews();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // 记录下首页假过期的时间
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.HomePage_Time,
                        System.currentTimeMillis());
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            // Clearing the table before inserting leaves only the newest server
                            // batch. If parsing fails midway, the table holds just the entries
                            // parsed before the error.
                            hpDao = getHelper().getHomePageArticleDao();
                            // 删除所有表记录
                            TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(),
                                    HomePageArticle.class);
                            JSONObject obj;
                            for (int i = 0; i < array.length(); i++) {
                                obj = array.getJSONObject(i);
                                HomePageArticle article = new HomePageArticle();
                                article.setTop(false);
                                // id, articleId, picUrl, linkType and title are required. A
                                // missing key throws JSONException and a non-numeric value throws
                                // NumberFormatException; both are caught below, and rows inserted
                                // before the bad entry stay.
                                article.setId(Long.parseLong(obj.getString("id")));
                                article.setArticleId(Long.parseLong(obj.getString("articleId")));
                                // siteId is parsed only when it is present and non-blank. Other
                                // optional keys keep the article's defaults, except that linkUrl
                                // falls back to an empty string and commentCount to 0.
                                if (obj.has("siteId") && !obj.getString("siteId").trim().equals("")) {
                                    article.setSiteId(Long.parseLong(obj.getString("siteId")));
                                }
                                if (obj.has("siteName")) {
                                    article.setSiteName(obj.getString("siteName"));
                                }
                                article.setArticleUrl(obj.has("linkUrl") ? obj.getString("linkUrl") : "");
                                article.setCommentCount(obj.has("commentCount") ? Integer.parseInt(obj
                                        .getString("commentCount")) : 0);
                                article.setIconUrl(obj.getString("picUrl"));
                                if (obj.has("columnPath")) {
                                    article.setColumnPath(obj.getString("columnPath"));
                                }
                                article.setLinkType(Integer.parseInt(obj.getString("linkType")));
                                article.setTitle(obj.getString("title").trim());
                                if (obj.has("isSpecialTopic")) {
                                    // isSpecialTopic and isDisplayTitle become true only for the
                                    // string "1".
                                    article.setSpecialTopic(obj.getString("isSpecialTopic") != null
                                            && obj.getString("isSpecialTopic").equals("1") ? true : false);
                                }
                                if (obj.has("publishTimestamp")) {
                                    article.setPublishTimestamp(Long.parseLong(obj.getString("publishTimestamp")));
                                }
                                if (obj.has("isDisplayTitle")) {
                                    article.setDisplayTitle(obj.getString("isDisplayTitle").equals("1") ? true : false);
                                }
                                hpDao.createOrUpdate(article);
                            }
                            // 查询数据库中top条数的记录
                            QueryBuilder<HomePageArticle, Long> articleBuilder = hpDao.queryBuilder();
                            // Reads back at most SettingManager.PageSize rows, in the order the
                            // query returns them.
                            articleBuilder.limit(Long.valueOf(SettingManager.PageSize));
                            List<HomePageArticle> rs = articleBuilder.query();
                            IndexAdapter.indexArticles.clear();
                            for (HomePageArticle hpa : rs) {
                                IndexAdapter.indexArticles.add(hpa);
                            }
                            if (rs != null && rs.size() > 0) {
                                // Wraps the list with copies of its ends. Rows A, B, C become C,
                                // A, B, C, A, so the first and last real entries each have a
                                // neighbour on both sides.
                                IndexAdapter.indexArticles.add(0, rs.get(rs.size() - 1));
                                IndexAdapter.indexArticles.add(rs.get(0));
                            }
                            rendNews();
                        } else {
                            // 返回失败后,开启渲染
                            rendNews();
                            // A result other than "1" keeps the current data on screen and logs
                            // the server's reason.
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (Exception e) {
                        // 出现异常,同样启动渲染
                        rendNews();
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
     * Redraws the list and closes the refresh header. Any exception here is caught and logged
     * instead of being passed back into the HTTP callback.
     */
    private void rendNews() {
        try {
            adapter.notifyDataSetChanged();
            componetListView.stopRefresh();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void getConversationDataFromNet() {
        // Only a nonzero login user id triggers the conversation query.
        userId = SeuMobileUtil.getLoginUserId(activity);
        if (userId != 0) {
            // 获取会话列表信息
            ChatOperationUtil.httpQueryCons(activity, userId + "");
        }
    }

    public ListView getComponetListView() {
        return componetListView;
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Shows the time of the last successful article response, saved by getArticleDataFromNet,
        // in the header before the new request starts.
        long lastRefreshTime = PreferenceUtil.getInstance(activity).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
        componetListView.setRefreshTime(DateUtil.getDateStr(lastRefreshTime));
        getArticleDataFromNet();// 资讯数据
        // IndexAdapter.viewCache is emptied before this redraw. The article response later causes
        // a second redraw through rendNews.
        IndexAdapter.viewCache.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {

    }

    private void installAppAnonyFromNet() {
        // The flag is stored once a response with result "1" arrives. Later views skip the request
        // and only hide the install layout and enable pull-to-refresh.
        String hasInstallApp = PreferenceUtil.getInstance(activity).queryPersistSysString("Get_Default_App_Anony_URL");
        if (hasInstallApp != null && hasInstallApp.equals("1")) {
            appInstallLayout.setVisibility(View.GONE);
            componetListView.setPullRefreshEnable(true);
        } else {
            appInstallLayout.setVisibility(View.VISIBLE);
            componetListView.setPullRefreshEnable(false);
            // Identifies the device with SeuMobileUtil values, plus a fixed client type and the
            // version string "1.1.1".
            RequestParams params = new RequestParams();
            String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
            params.put("mobileId", mobileId);
            params.put("mobileType", SeuMobileUtil.getPhoneModel());
            params.put("os", SeuMobileUtil.getPhoneRelease());
            params.put("clientType", "android");
            params.put("version", "1.1.1");
            SeuHttpClient.getClient().post(Urls.Get_Default_App_Anony_URL, params,
                    new SudyJsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            // On HTTP failure the progress layout is hidden, but pull-to-refresh
                            // stays disabled and no flag is stored, so the request is sent again
                            // on the next view.
                            appInstallLayout.setVisibility(View.GONE);
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (response != null) {
                                try {
                                    String result = response.getString("result");
                                    if (result.equals("1")) {
                                        // The flag is stored before any app is saved or installed,
                                        // so an error during installation does not lead to a
                                        // second request.
                                        JSONArray array = response.getJSONArray("data");
                                        // 标记安装了预安装应用
                                        PreferenceUtil.getInstance(activity).savePersistSys(
                                                "Get_Default_App_Anony_URL", "1");
                                        List<CacheApp> apps = new ArrayList<CacheApp>();
                                        try {
                                            appDao = getHelper().getMicroAppDao();
                                            cacheAppDao = getHelper().getCacheAppDao();
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            // An entry with id "0" is not an app. It carries
                                            // settings for built-in components and is applied only
                                            // to rows already in the component table; unknown ids
                                            // are skipped.
                                            if (obj.getString("id").toString().equals("0")) {
                                                // 内置组件参数设置,是为了靠index标示组件是否在首页展示
                                                try {
                                                    comDao = getHelper().getComponentDao();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                    SeuLogUtil.error(e);
                                                }
                                                JSONArray components = null;
                                                if (obj.has("component")) {
                                                    components = obj.getJSONObject("component").getJSONArray("widget");
                                                }
                                                if (components != null) {
                                                    for (int j = 0; j < components.length(); j++) {
                                                        JSONObject componObj = components.getJSONObject(j);
                                                        try {
                                                            Component component = comDao.queryForId(Long
                                                                    .parseLong(componObj.getString("id")));
                                                            // Missing index or sort keys become 0. A non-numeric
                                                            // value throws NumberFormatException, which skips
                                                            // only that component.
                                                            if (component != null) {
                                                                // index是否展示在首页中
                                                                component.setState(componObj.has("index") ? Integer
                                                                        .parseInt(componObj.getString("index")) : 0);
                                                                // 组件排序 sort
                                                                component.setSort(componObj.has("sort") ? Integer
                                                                        .parseInt(componObj.getString("sort")) : 0);
                                                                // Sort -2 makes the ascending order in
                                                                // loadComponentData place component 1 ahead of
                                                                // components with sort 0 or higher.
                                                                if (component.getId() == 1) {// 新闻组件在第一个
                                                                    component.setSort(-2);
                                                                }
                                                                comDao.update(component);
                                                            }
                                                        } catch (NumberFormatException e) {
                                                            e.printStackTrace();
                                                            SeuLogUtil.error(e);
                                                        } catch (SQLException e) {
                                                            e.printStackTrace();
                                                            SeuLogUtil.error(e);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Every other entry becomes a CacheApp. Its
                                                // component JSON is kept as a string so that
                                                // installAppList can later count the widgets marked
                                                // for the home screen.
                                                CacheApp app = JSONObjectUtil.analysisCacheApp(obj);
                                                // 保存json字符串
                                                if (obj.has("component")) {
                                                    String componment = obj.getJSONObject("component").toString();
                                                    app.setJson(componment);
                                                } else {
                                                    app.setJson(null);
                                                }
                                                apps.add(app);
                                            }
                                        }
                                        try {
                                            for (CacheApp app : apps) {
                                                // A SQLException stops saving the remaining apps,
                                                // but installation still starts with the whole list.
                                                cacheAppDao.createOrUpdate(app);
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
                                        // 安装应用
                                        installCount = 0;
                                        // installCount was just reset, so the run starts at the
                                        // first app. From API 16 the task runs on a new cached
                                        // pool instead of the default executor; either way,
                                        // onPostExecute starts installAppList on the UI thread.
                                        if (Build.VERSION.SDK_INT >= 16) {
                                            new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(),
                                                    apps);
                                        } else {
                                            new AnonyAppInstallTask().execute(apps);
                                        }

                                    } else {
                                        appInstallLayout.setVisibility(View.GONE);
                                        SeuLogUtil.error(TAG, response.getString("reason"));
                                    }
                                } catch (JSONException e) {
                                    appInstallLayout.setVisibility(View.GONE);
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
    }

    /**
     * Installs apps one at a time by recursion, with installCount as the shared position. An app
     * goes through AppOperationUtil when its widget JSON marks at least one widget with index "1"
     * or it is a PreApk tool, and the next app starts only from the success or failure callback.
     * Other apps are copied into the MicroApp table as not downloaded with state 1, and the run
     * moves on at once. When the position reaches the list size, the UI thread reloads components
     * and apps, hides the install layout and enables pull-to-refresh.
     */
    void installAppList(final List<CacheApp> apps) {
        if (installCount < apps.size()) {
            final CacheApp app = apps.get(installCount);
            // The label is set through runOnUiThread because later calls come from install
            // callbacks, which may run off the main thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    appInstallInstruction.setText("正在安装" + app.getName() + ",请稍后！");
                }
            });
            String jsonStr = app.getJson();
            try {
                // A null JSON string gives an empty widget array, so such an app is installed only
                // if it is a PreApk tool.
                JSONArray componments = jsonStr != null ? new JSONObject(jsonStr).getJSONArray("widget")
                        : new JSONArray();
                int indexWidgetCount = 0;
                for (int i = 0; i < componments.length(); i++) {
                    JSONObject componObj = componments.getJSONObject(i);
                    if (componObj.has("index") && componObj.getString("index").equals("1")) {
                        indexWidgetCount++;
                    }
                }
                // For example, an app whose widgets have index "1" and "0" counts 1 and is
                // installed. An app whose widgets all have index "0" and that is not PreApk is
                // only recorded.
                if ((componments.length() > 0 && indexWidgetCount > 0) || // 判断卡片有没有放在首页中
                        app.getType() == MicroApp.AppType_PreApk) {// 工具
                    AppOperationUtil appOperationUtil = AppOperationUtil.getInstance(activity, false, true);
                    // 设置监听
                    appOperationUtil.setInstallSuccessListener(new InstallListener() {

                        @Override
                        public void onInstallSuccess() {
                            // The position advances before the database update, so an error while
                            // marking the app downloaded still lets the run go on to the next app.
                            installCount++;
                            // 更新状态为已下载
                            try {
                                MicroApp microApp = appDao.queryForId(app.getId());
                                microApp.setDownload(true);
                                appDao.update(microApp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            installAppList(apps);
                        }

                        @Override
                        public void onInstallFailure() {
                            super.onInstallFailure();
                            installCount++;
                            installAppList(apps);
                        }

                    }).installDefaultApp(app);
                } else {
                    // 仍不展示
                    installCount++;
                    // The position has already advanced before this database work. If the work
                    // throws, the catch computes the same value, so the next app is not skipped.
                    CacheApp cacheApp = cacheAppDao.queryForId(app.getId());
                    MicroApp mApp = AppOperationUtil.copyCacheApp2MicroApp(cacheApp);
                    mApp.setDownload(false);
                    mApp.setState(1);
                    appDao.createOrUpdate(mApp);
                    installAppList(apps);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
                // Sets the position just past the failing app. With apps A, B, C and an error on
                // B, installCount becomes 2 and C is tried next, whether or not B had already
                // advanced it.
                installCount = apps.indexOf(app) + 1;
                installAppList(apps);
            }
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadComponentData();
                    loadAppData();
                    appInstallLayout.setVisibility(View.GONE);
                    componetListView.setPullRefreshEnable(true);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Does no background work: doInBackground only passes the list through, so the task's role is
     * to start installAppList from onPostExecute on the UI thread.
     */
    class AnonyAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {

        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            List<CacheApp> appDatas = (ArrayList<CacheApp>) params[0];
            return appDatas;
        }

        @Override
        protected void onPostExecute(List<CacheApp> result) {
            installAppList(result);
            super.onPostExecute(result);
        }

    }

    /**
     * Rebuilds components in place from rows with state 1, in ascending sort order, keeping only
     * those that pass the checks below.
     */
    private void loadComponentData() {
        try {
            comDao = getHelper().getComponentDao();
            QueryBuilder<Component, Long> builder = comDao.queryBuilder();
            builder.where().eq("state", 1);
            builder.orderBy("sort", true);
            List<Component> list = builder.query();
            components.clear();
            appDao = getHelper().getMicroAppDao();
            for (Component component : list) {
                // Component 2 is dropped when NeedMsg is 0, the same setting under which loadData
                // skips the conversation query.
                if (Urls.NeedMsg == 0 && component.getId() == 2) {
                    continue;
                }
                // Built-in components (appId 0) are kept whether or not a user is logged in. An
                // app-backed component needs a MicroApp with a matching orginAppId, and when
                // logged out that app's authType must also be 2, 3 or 5.
                if (MainActivity.isLogin) {// 登陆
                    if (component.getAppId() == 0) {// 内置组件,直接加入
                        components.add(component);
                    } else {// 微应用组件,判断该微应用是否已经安装
                        QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
                        MicroApp microApp = appBuilder.where().eq("orginAppId", component.getAppId())
                                .queryForFirst();
                        if (microApp != null) {
                            components.add(component);
                        }
                    }
                } else {// 未登陆
                    if (component.getAppId() == 0) {// 内置组件,直接加入
                        components.add(component);
                    } else {// 微应用组件,判断该微应用认证类型是否是匿名
                        QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
                        MicroApp microApp = appBuilder.where().eq("orginAppId", component.getAppId())
                                .queryForFirst();
                        if (microApp != null
                                && (microApp.getAuthType() == 2
                                        || microApp.getAuthType() == 3 || microApp
                                        .getAuthType() == 5)) {
                            components.add(component);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure is logged and leaves components holding whatever was added before the
            // error.
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Refills IndexAdapter.apps with apps of state 1 in sort order, then appends one extra entry
     * flagged as last, with type 5 and marked downloaded, at the end of the list.
     */
    private void loadAppData() {
        try {
            appDao = dbHelper.getMicroAppDao();
            QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
            builder.where().eq("state", 1);
            builder.orderBy("sort", true);
            List<MicroApp> rs = builder.query();
            if (IndexAdapter.apps != null) {
                IndexAdapter.apps.clear();
                IndexAdapter.apps.addAll(rs);
            }
            MicroApp app = new MicroApp();
            app.setLast(true);
            app.setType(5);
            app.setDownload(true);
            app.setIconUrl("2130838245");
            IndexAdapter.apps.add(app);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Uses the stored rows when the last fetch is recent and the table has rows. Otherwise it
     * requests from the network, and that response fills indexArticles asynchronously.
     */
    private void loadArticleData() {
        // 获取上次刷新时间
        long lastRefreshTime = PreferenceUtil.getInstance(activity).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
        // 判断上次刷新时间与现在的距离是否大于10分钟,如果大于,发送网络请求;否则从数据库中读取
        if (!DateUtil.isInTenMinutes(lastRefreshTime)) {
            getArticleDataFromNet();
        } else {
            try {
                hpDao = getHelper().getHomePageArticleDao();
                QueryBuilder<HomePageArticle, Long> articleBuilder = hpDao.queryBuilder();
                // 筛选出PAGESIZE条数据
                articleBuilder.limit(Long.valueOf(SettingManager.PageSize));
                List<HomePageArticle> rs = articleBuilder.query();
                if (rs != null && rs.size() > 0) {
                    IndexAdapter.indexArticles.clear();
                    for (HomePageArticle hpa : rs) {
                        IndexAdapter.indexArticles.add(hpa);
                    }
                    // Same wrapping as in getArticleDataFromNet: rows A, B become B, A, B, A.
                    IndexAdapter.indexArticles.add(0, rs.get(rs.size() - 1));
                    IndexAdapter.indexArticles.add(rs.get(0));
                } else {// 该组件数据不在本地数据库中
                    getArticleDataFromNet();
                }

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * A new receiver is created for each registration, so onPause unregisters the instance that
     * the matching onResume registered.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        myReceiver = new NetWorkReceiver();
        activity.registerReceiver(myReceiver, filter);
    }

    private void unregisterReceiver() {
        activity.unregisterReceiver(myReceiver);
    }

    /**
     * Compares the current network type and Wi-Fi name with the values stored at the previous
     * broadcast, and redraws the list only when one of them changed. An empty stored type, written
     * by onDestroyView, marks the first broadcast after the view is rebuilt; that broadcast only
     * records the values.
     */
    public class NetWorkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                String preNetType = PreferenceUtil.getInstance(activity).queryPersistSysString("network_type_nju");
                String preNetName = PreferenceUtil.getInstance(activity).queryPersistSysString("network_name_nju");
                // 取得当前的联网类型
                String netType = NetWorkUtil.getCurrentNetworkType(activity);
                // 获取当前网络名称
                String netName = NetWorkUtil.getWifiName(activity);
                // 存储当前的联网类型
                PreferenceUtil.getInstance(activity).savePersistSys("network_type_nju", netType);
                PreferenceUtil.getInstance(activity).savePersistSys("network_name_nju", netName);
                if (!(preNetType.equals(""))) {
                    if (!preNetType.equals(netType) || !preNetName.equals(netName)) {
                        // 网络由强到弱或由弱到强,需要改变绘制
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the stored network values makes the next receiver treat its first broadcast as
        // a baseline rather than a change.
        PreferenceUtil.getInstance(activity).savePersistSys("network_type_nju", "");
        PreferenceUtil.getInstance(activity).savePersistSys("network_name_nju", "");
    }

    /**
     * 接收新到的聊天消息
     */
    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent evnet) {
        // The badge for one conversation is the view tagged with the chatter id. It is updated
        // only if such a view exists in the list and is a BadgeView.
        final String targetId = evnet.chat.getChatterId();
        final View v = componetListView.findViewWithTag(targetId);
        if (v != null && v instanceof BadgeView) {
            final int noticeCount = MessageSaveUtil.getNoticeFromConversation(activity, targetId);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A count of zero hides the badge, and counts above 99 are capped: 120
                    // displays as "99+" and 7 as "7".
                    if (noticeCount == 0) {
                        ((BadgeView) v).setVisibility(View.GONE);
                    } else {
                        ((BadgeView) v).setVisibility(View.VISIBLE);
                        ((BadgeView) v).setText(noticeCount < 100 ? noticeCount + "" : "99+");
                    }
                }
            });
        }
        // The view tagged "b:im" is the total badge. It is filled from
        // ChatOperationUtil.localQueryConvCount, with the same 99+ cap.
        final View v1 = componetListView.findViewWithTag("b:im");
        if (v1 != null && v1 instanceof BadgeView) {
            final long allCount = ChatOperationUtil.localQueryConvCount(activity);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (allCount == 0) {
                        ((BadgeView) v1).setVisibility(View.GONE);
                    } else {
                        ((BadgeView) v1).setVisibility(View.VISIBLE);
                        ((BadgeView) v1).setText(allCount < 100 ? allCount + "" : "99+");
                    }
                }
            });
        }
    }

    /**
     * 从服务器获取了最新的回话,更新小红点
     */
    @Subscribe
    public void onReciveChat(HttpQueryConvsEvent evnet) {
        // Otto calls subscribers on the thread that posts the event, so the redraw is posted to
        // the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

}
