/*
 * Shows one site column's articles as a paged, pull-to-refresh list, reading pages from the local
 * database and falling back to the server when a page comes up short. Each read asks for at most
 * PageSize rows older than the cursor lastPubTime, newest first. A short read starts a network
 * fetch below the oldest known timestamp. The fetched rows are stored by an insert task, which
 * then starts a fresh read, so rows reach the screen only through the database. The hasMoreOnNet
 * and isRefresh flags are shared by both tasks and the network callback, and they decide whether
 * to fetch again, whether to wipe the column, and whether to record a refresh time.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticleFragment extends SudyFragment implements XListView.IXListViewListener {

    /**
     * Column id from the arguments; it is sent in every request and used to filter every query and
     * delete.
     */
    private long currentColumnId;
    private long siteId;
    /**
     * Rows currently listed, oldest last; pages are appended to the end and the list is emptied on
     * refresh.
     */
    private List<Article> articleData = new ArrayList<Article>();

    /**
     * Assigned from the helper inside the background tasks, so it is set once the first read task
     * has run.
     */
    private Dao<Article, Long> articleDao;

    private DBHelper dbHelper;
    private IndexNewsAdapter articleAdapter;
    private XListView articleListView;

    // 配置信息开始

    // 图片的配置
    private DisplayImageOptions options;

    // 配置信息结束

    private SherlockFragmentActivity mCtx;

    /**
     * The ids go into the arguments bundle rather than fields so that onCreate can read them back
     * when the fragment is recreated.
     */
    public static NewsArticleFragment newInstance(long _siteId, long _columnId) {
        NewsArticleFragment fragment = new NewsArticleFragment();
        Bundle args = new Bundle();
        args.putLong("siteId", _siteId);
        args.putLong("columnId", _columnId);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Creates the helper lazily from mCtx, so it needs onAttach to have run first.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity is a
        // SherlockFragmentActivity.
        mCtx = (SherlockFragmentActivity) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments both ids keep their default of 0.
        Bundle args = getArguments();
        if (args != null) {
            siteId = args.getLong("siteId");
            currentColumnId = args.getLong("columnId");
        }

        // 初始化加载数据
        try {
            // The first page is requested here, before any view exists.
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * 初始化加载数据
     * 
     * @throws Exception
     */
    private void initData() throws Exception {

        // Empties the list so the first read starts from nothing.
        articleData.clear();
        /*
         * 异步读取数据库
         */
        new MyReadArticleTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_news, null);

        // Articles use the same placeholder image while loading and on failure, and loaded images
        // are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news)
                .showImageOnFail(R.drawable.imgload_news).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        // The adapter gets articleData; later code changes only articleData and then calls
        // notifyDataSetChanged.
        articleAdapter = new IndexNewsAdapter(mCtx, (List) articleData, options, siteId, currentColumnId);
        articleListView = (XListView) view.findViewById(R.id.listview_index_news1);
        // Pull-down and pull-up gestures call back into onRefresh and onLoadMore.
        articleListView.setXListViewListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // 渲染列表视图
        articleListView.setAdapter(articleAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Registering in onResume and unregistering in onPause keeps the fragment on the bus only
        // while it is resumed.
        super.onResume();
        // 注册事件总线
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 事件总线解注册
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * 从网络加载数据
     */
    private void getArticleDataFromNet(long _lastPubTime) {

        RequestParams params = new RequestParams();
        params.put("siteId", "" + siteId);
        params.put("columnId", "" + currentColumnId);
        params.put("lastPubTime", "" + _lastPubTime);
        // The server returns at most PageSize articles published before lastPubTime.
        params.put("pageSize", "" + SettingManager.PageSize);

        SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both indicators are stopped because the request may have come from either a
                // refresh or a load-more.
                articleListView.stopRefresh();
                articleListView.stopLoadMore();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {

                    try {

                        // Any result other than "1" logs the server's reason, and nothing is
                        // inserted or rendered.
                        if (response.getString("result").equals("1")) {

                            // 获取服务器返回的信息

                            JSONArray data = response.getJSONArray("data");

                            List<com.minonix.iportal.db.news.Article> articles = new ArrayList<com.minonix.iportal.db.news.Article>();

                            // A page shorter than PageSize means the server has nothing older, so
                            // later short reads will not fetch again.
                            if (data.length() < SettingManager.PageSize) {
                                hasMoreOnNet = false;
                            }

                            for (int i = 0; i < data.length(); i++) {
                                com.minonix.iportal.db.news.Article article = new com.minonix.iportal.db.news.Article();
                                // Only the first article of each fetched page is flagged as top.
                                if (i == 0) {
                                    article.setTop(true);
                                } else {
                                    article.setTop(false);
                                }
                                JSONObject object = data.getJSONObject(i);
                                article.setId(Long.parseLong(object.getString("id")));
                                article.setArticleUrl(object.getString("articleUrl"));
                                article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
                                article.setFrom("示例资讯");
                                article.setIconUrls(object.getString("iconUrls"));
                                article.setTitle(object.getString("title"));

                                // The flag is true only when the field is the string "1".
                                article.setSpecialTopic((object.getString("isSpecialTopic") != null && object
                                        .getString("isSpecialTopic").equals("1")) ? true : false);

                                article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));

                                article.setColumnId(currentColumnId);

                                // 构造URL的list
                                String iconUrlArray = article.getIconUrls();
                                // iconUrls holds a JSON array in text form; each element is added
                                // as a string, without the empty.gif filter used on reads.
                                JSONArray array = new JSONArray(iconUrlArray);
                                for (int j = 0; j < array.length(); j++) {
                                    article.getIconUrlList().add(array.get(j).toString());
                                }

                                articles.add(article);
                            }

                            /*
                             * 异步插入表
                             */
                            new MyInsertArticleDBTask().execute(articles);

                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));

                        }

                    } catch (JSONException e) {
                        // One malformed field anywhere drops the whole page, because the articles
                        // are inserted only after the loop finishes.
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
     * 新闻数据插入数据库
     * 
     * @param articles
     * @throws Exception
     */
    private void insertArticleDB(final List<Article> articles) throws Exception {

        // All rows are written in one batch, and createOrUpdate replaces an existing id instead of
        // adding a duplicate.
        articleDao.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                for (Article article : articles) {
                    articleDao.createOrUpdate(article);
                }
                return null;
            }
        });
    }

    /*
     * 刷新页面
     */
    private String lastRefershTime = "";

    /**
     * Refreshes the list and stops both indicators; only a pull-to-refresh records the time.
     */
    private void renderContent() {

        if (isRefresh) {

            lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());

            // The time is saved under a key built from the site and column, so each column keeps
            // its own last refresh time.
            PreferenceUtil.getInstance(mCtx).saveCacheSys(
                    SettingManager.RefershArticleKey + siteId + "_" + currentColumnId, lastRefershTime);
            articleListView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
        }

        articleAdapter.notifyDataSetChanged();
        articleListView.stopRefresh();
        articleListView.stopLoadMore();
    }

    /**
     * 刷新页面及读取网络数据
     * 
     * 加载更多： 1.先判断本地数据库是否可以获取到数据，如果可以，则进行提取 2.先判断本地数据库是否可以获取到数据 ， 如果不可以，
     * 则进行网络获取，如果网络获取，一次也获取不到，则肯定不具备获取到数据的条件了，屏蔽加载更多。
     */
    private boolean hasMoreOnNet = true;
    private boolean isRefresh = false;
    /**
     * Read cursor: reads only return rows published strictly before it, and it moves only when a
     * full page is read from the database.
     */
    private Long lastPubTime = System.currentTimeMillis();

    @Override
    public void onRefresh() {

        // The flag makes the next insert delete the column's stored rows and makes renderContent
        // record the refresh time.
        isRefresh = true;

        articleData.clear();
        hasMoreOnNet = true;

        try {
            // Resetting the cursor to now makes the fetch, and the read that follows the insert,
            // start again from the newest articles.
            lastPubTime = System.currentTimeMillis();
            getArticleDataFromNet(lastPubTime);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    @Override
    public void onLoadMore() {
        // Load-more never wipes the column or updates the refresh time.
        isRefresh = false;

        try {

            // Once the server has reported its end, no read is started; in that case the pull-up
            // has already been turned off in MyReadArticleTask.
            if (hasMoreOnNet)
                new MyReadArticleTask().execute();

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /*
     * 异步插入数据库
     */

    class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {
        // 可变长的输入参数，与AsyncTask.exucute()对应

        @Override
        protected List<Article> doInBackground(Object... params) {
            // The only argument is the list built in the network callback.
            final List<Article> articles = (List<Article>) params[0];
            try {

                /*
                 * 如果是刷新状态，则删除
                 */
                if (isRefresh) {
                    // On refresh the column's stored rows are removed before the new page is
                    // written, so only the fresh page remains.
                    articleDao.executeRaw("delete from t_m_article where columnId=?", currentColumnId + "");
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

            // Reading back from the database, rather than using the fetched list, applies the same
            // cursor, order and page limit as any other read.
            new MyReadArticleTask().execute();
            super.onPostExecute(result);

        }

    }

    /*
     * 异步读取数据库
     */

    class MyReadArticleTask extends AsyncTask<Object, Integer, List<Article>> {
        // 可变长的输入参数，与AsyncTask.exucute()对应

        @Override
        protected List<Article> doInBackground(Object... params) {
            // Stays empty if the query fails, which the post step treats as a short page.
            List<Article> articles = new ArrayList<Article>();
            try {

                articleDao = getHelper().getArticleDao();

                // 从数据库截取数据
                QueryBuilder<Article, Long> builder = articleDao.queryBuilder();
                builder.limit(Long.valueOf(SettingManager.PageSize));
                builder.orderBy("publishTimestamp", false);
                // For example, with PageSize 10 this returns the 10 newest rows in this column
                // published before lastPubTime.
                builder.where().lt("publishTimestamp", lastPubTime).and().eq("columnId", currentColumnId);

                articles = builder.query();

                // 构造articleList
                for (Article article : articles) {
                    // 构造URL的list
                    String iconUrlArray = article.getIconUrls();
                    if (iconUrlArray != null) {
                        JSONArray array = new JSONArray(iconUrlArray);
                        for (int j = 0; j < array.length(); j++) {
                            // Icon entries containing empty.gif are left out of the display list.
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

            return articles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Article> articles) {

            // The fetch cursor is the oldest timestamp in this batch, or else the oldest row
            // already shown, or else the current time.
            Long thisPubTime = System.currentTimeMillis();
            if (articles.size() > 0)

                thisPubTime = articles.get(articles.size() - 1).getPublishTimestamp();
            else if (articleData.size() > 0) {
                thisPubTime = articleData.get(articleData.size() - 1).getPublishTimestamp();
            }

            // A short page triggers a fetch. For example, with PageSize 10, a read of 4 rows
            // fetches below the 4th row's time; the server returns 10 rows, they are inserted, and
            // the next read from the unchanged lastPubTime gets 4 old plus 6 new rows, a full
            // page.
            if (articles.size() < SettingManager.PageSize) {

                if (hasMoreOnNet) {
                    getArticleDataFromNet(thisPubTime);
                } else {
                    // With the server exhausted, whatever remains is shown and pull-up is turned
                    // off.
                    articleData.addAll(articles);
                    articleListView.setPullLoadEnable(false);
                    renderContent();
                }
            } else {// 数据库读到了数据了

                // Advancing the cursor only on a full page keeps short batches from being skipped
                // or listed twice.
                lastPubTime = thisPubTime;

                articleData.addAll(articles);
                articleListView.setPullLoadEnable(true);
                renderContent();

            }

            super.onPostExecute(articles);
        }

    }

}
