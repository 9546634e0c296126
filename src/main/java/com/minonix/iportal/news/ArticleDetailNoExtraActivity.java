/*
 * Shows one news article in a web view loaded from the URL in the launching intent, and lets the
 * user comment on it, share its link, save it as a favorite or open the full comment list. The
 * intent carries the article and site ids, title, source name and two comment flags. When both
 * flags are -1, they are fetched from the server before the comment bars are set up. Comment and
 * favorite posts go through the shared HTTP client, and on success the returned records are
 * written to the local ORMLite database on background tasks. Those tasks get their DAOs from one
 * lazily created DBHelper, which is closed in onDestroy.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailNoExtraActivity extends SudyActivity {
    private SeuWebView webView;
    private ProgressBar progressbar;
    /**
     * Both ids hold the decimal text of the longs from the intent, so 42L becomes "42". They are
     * sent as request parameters and parsed back with Long.parseLong for database lookups.
     */
    private String articleId;
    private String siteId;
    private String articleUrl;
    private String articleTitle;
    private String articleFrom;
    private ImageView moreView;
    private LinearLayout articleCommentCountLayout;
    private LinearLayout articleCommentLayout;
    private EditText contentView;
    private ImageView sendView;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * The DAOs are assigned only when needed: siteDao in onCreate when no site name was passed,
     * and the others inside the background tasks just before they are used.
     */
    private Dao<Article, Long> articleDao;
    private Dao<Site, Long> siteDao;
    private Dao<MyFavorite, Long> myFavorDao;
    private Dao<Comment, Long> commentDao;
    private DBHelper dbHelper;
    /**
     * Stays 0 until the login user id is read in onCreate, or again after the login screen returns
     * with request code 3002. Each favorite saved locally is stamped with it.
     */
    private long userId = 0L;
    /**
     * Moderation flag: 1 means a new comment waits for approval, 0 means it is shown at once and
     * cached locally. When it and commentState are both -1, both values are fetched from the
     * server.
     */
    private int commentNeedConfirm = 0;
    /**
     * Comment permission: 0 disables commenting, 1 allows it only for logged-in users, and 2
     * allows anyone, using the anonymous endpoint when nobody is logged in.
     */
    private int commentState = 0;
    /**
     * Guards against a double post in mode 1. It is cleared before the request and set back in
     * both the success and failure callbacks.
     */
    private boolean clickChecked = true;
    private LinearLayout shareLayout, favLayout;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(getResources().getColor(R.color.black_bg));
        super.onCreate(savedInstanceState);
        Intent retrieveIntent = getIntent();
        // getLong returns 0 for a missing key, so an absent id becomes the string "0".
        articleId = (retrieveIntent.getExtras().getLong("articleId") + "");
        siteId = (retrieveIntent.getExtras().getLong("siteId") + "");
        articleUrl = retrieveIntent.getExtras().getString("articleUrl");
        articleTitle = retrieveIntent.getExtras().getString("articleTitle");
        articleFrom = retrieveIntent.getExtras().getString("siteName");
        // With these 0 defaults, a caller that omits the flags gets commenting disabled instead of
        // a server lookup.
        commentNeedConfirm = retrieveIntent.getIntExtra("commentNeedConfirm", 0);
        commentState = retrieveIntent.getIntExtra("commentState", 0);
        // Without a passed site name, the name is looked up by site id in the local database. An
        // unknown site gives an empty name, and a database error leaves it null.
        if (articleFrom == null) {
            try {
                siteDao = getHelper().getSiteDao();
                Site site = siteDao.queryForId(Long.parseLong(siteId));
                if (site == null) {
                    articleFrom = "";
                } else {
                    articleFrom = site.getSiteName();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        // The layout must be set before the findViewById calls below. initActionBar also reads
        // comment_count_layout from it, and initComment later needs that view.
        setContentView(R.layout.activity_articledetail);
        webView = (SeuWebView) findViewById(R.id.detail_webview_article);
        moreView = (ImageView) findViewById(R.id.more_fun_detail);
        contentView = (EditText) findViewById(R.id.comment_detail_content);
        sendView = (ImageView) findViewById(R.id.send_comment_detail);
        moreView.setOnClickListener(moreListener);
        sendView.setOnClickListener(sendListener);
        initActionBar();
        // progressbar
        progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
        progressbar.setProgress(0);
        webView.setProgressBar(progressbar);
        articleCommentLayout = (LinearLayout) findViewById(R.id.article_comment_layout);
        // The popup is inflated without a parent, hence the InflateParams suppression. Its width
        // is fixed at 90dp converted to pixels, and its height wraps its content.
        if (popupWindow == null) {
            LayoutInflater mLayoutInflater = LayoutInflater.from(this);
            popupView = mLayoutInflater.inflate(R.layout.more_detail_layout, null);
            shareLayout = (LinearLayout) popupView.findViewById(R.id.share_detail);
            favLayout = (LinearLayout) popupView.findViewById(R.id.fav_detail);

            // When Urls.IndexBarType is 0, the favorites entry is hidden and only sharing remains
            // in the popup.
            if (Urls.IndexBarType == 0) {
                favLayout.setVisibility(View.GONE);
            }
            popupWindow = new PopupWindow(popupView, UICommonUtil.dp2px(this, 90), ViewGroup.LayoutParams.WRAP_CONTENT);

        }
        // This must run after both comment layouts are found, because initComment toggles their
        // visibility.
        initData();
        // The user id is read only here and after login, so a favorite saved later uses the value
        // current at that time.
        userId = SeuMobileUtil.getLoginUserId(this);
    }

    /**
     * Wires the back icon to backListener, the comment icon to funListener and the more icon to
     * moreListener, and puts no title text in the bar.
     */
    private void initActionBar() {
        CommonActionBar.getInstance().setActionBar(this, R.layout.actionbar_detail_news,
                getResources().getDrawable(R.drawable.selectsite_bg_news), "", R.id.commentcount_actionbar_detail,
                R.id.nav_back_icon_detail, backListener, R.id.comment_detail, funListener, R.id.more_fun_detail1,
                moreListener);
        articleCommentCountLayout = (LinearLayout) findViewById(R.id.comment_count_layout);
    }
    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupWindow(v);
        }
    };

    /**
     * Opens the full comment list, passing the ids as strings along with both comment flags.
     */
    private View.OnClickListener funListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ArticleDetailNoExtraActivity.this, ArticleCommentActivity.class);
            intent.putExtra("articleId", articleId);
            intent.putExtra("siteId", siteId);
            intent.putExtra("commentNeedConfirm", commentNeedConfirm);
            intent.putExtra("commentState", commentState);
            startActivity(intent);
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back first steps through the web view's own history and leaves the activity only
            // from the first page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                exitActivity();
            }
        }
    };

    private View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The empty check uses the raw text and the length check uses the trimmed text, so 200
            // characters plus surrounding spaces still pass.
            String content = contentView.getText().toString();
            if (content == null || content.isEmpty()) {
                toast("请填写评论内容");
                return;
            }
            if (contentView.getText().toString().trim().length() > 200) {
                toast("输入的长度超过最大长度");
                return;
            }

            if (commentState == 0) {
                toast("该文章不能评论！");
                return;
            }
            // In mode 1, a logged-in user posts once per request in flight. A logged-out user is
            // sent to the login screen and the typed text stays in the box. Mode 2 posts straight
            // away, logged in or not.
            if (commentState == 1) {
                if (MainActivity.isLogin) {
                    if (clickChecked) {
                        clickChecked = false;
                        createArticleComment(content);
                    }
                } else {
                    SeuMobileUtil.startLoginActivityForResult(ArticleDetailNoExtraActivity.this);
                }
            } else if (commentState == 2) {
                createArticleComment(content);
            }
        }
    };

    /**
     * Removes the web view's child views before closing the activity.
     */
    private void exitActivity() {
        ((ViewGroup) webView).removeAllViews();
        finish();
    }

    /**
     * The current page is replaced with a blank one before the activity closes.
     */
    @Override
    public void finish() {
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 判断请求是否成功
        if (resultCode == RESULT_OK) {
            // 通过请求码来判断是从哪个Activity返回的数据
            switch (requestCode) {
                // After a successful login, request code 3002 refreshes the stored user id. Other
                // results are ignored.
                case 3002:
                    userId = SeuMobileUtil.getLoginUserId(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lazily fetches the helper from DBHelper.getInstance. All DAO lookups reuse it until
     * onDestroy.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The helper is closed and the field cleared, so any later getHelper call fetches it
        // again.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Flags of -1/-1 send a server request whose success callback runs initComment later.
     * Otherwise the bars are set up at once. render runs in both cases without waiting, so the
     * page loads while the request is in flight.
     */
    private void initData() {
        if (commentNeedConfirm == -1 && commentState == -1) {
            getArticleDetailFromNet();
        } else {
            initComment();
        }
        render();
    }

    /**
     * Focusable and outside-touchable with a plain BitmapDrawable background, so touching outside
     * dismisses the popup. It drops 55dp to the left of the anchor. The click listeners are
     * attached again on each show.
     */
    private void showPopupWindow(View parent) {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(parent, -UICommonUtil.dp2px(this,55),
                UICommonUtil.dp2px(this, 0));
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doShare(articleUrl);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        favLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A logged-out user is sent to the login screen with a message. In both cases the
                // popup is dismissed.
                if (!MainActivity.isLogin) {
                    SeuUtil.passToLoginActivity(ArticleDetailNoExtraActivity.this, "收藏需要登录");
                } else {
                    doFavor();
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * createOrUpdate runs inside callBatchTasks. articleDao must already be set, as MyInsertDBTask
     * does just before calling this.
     */
    private void insertOrUpdateDB(final Article articleInner) throws Exception {
        articleDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                articleDao.createOrUpdate(articleInner);
                return null;
            }
        });
    }

    // render
    @SuppressLint("SetJavaScriptEnabled")
    private void render() {
        // Both callers of render load the same articleUrl. JavaScript and network images are
        // enabled right after the load call.
        webView.loadUrl(articleUrl);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Shares only the article URL, as plain text, through the system ACTION_SEND chooser.
     */
    private void doShare(String shareUrl) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.SEND");
        sendIntent.putExtra("android.intent.extra.TEXT", shareUrl);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    // 收藏文章
    private void doFavor() {
        // setNeedLogin(true) marks the request as needing a logged-in session. The popup offers
        // this path only when MainActivity.isLogin is true.
        RequestParams params = new RequestParams();
        params.put("siteId", siteId);
        params.put("articleId", articleId);
        params.put("articleUrl", articleUrl);
        params.put("articleTitle", articleTitle);
        params.put("from", articleFrom);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Add_MyFavorite_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // A result of "1" means success. The ids and favTime arrive as strings and
                        // are parsed to longs. The user id and source name come from this
                        // activity, not from the response.
                        if (response.getString("result").equals("1")) {// 成功
                            JSONObject obj = response.getJSONObject("data");
                            MyFavorite myFav = new MyFavorite();
                            myFav.setId(Long.parseLong(obj.getString("id")));
                            myFav.setFavTime(Long.parseLong(obj.getString("favTime")));
                            myFav.setArticleTitle(obj.getString("articleTitle").toString());
                            myFav.setArticleId(Long.parseLong(obj.getString("articleId")));
                            myFav.setArticleUrl(obj.getString("articleUrl").toString());
                            myFav.setSiteId(Long.parseLong(obj.getString("siteId")));
                            myFav.setUserId(userId);
                            myFav.setFrom(articleFrom);
                            // The record is written off the main thread, and the success toast
                            // shows without waiting for the database write.
                            new MyInsertFavorDBTask().execute(myFav);
                            toast("收藏成功");
                        } else {

                            // Any other result is only logged with the server's reason. The user
                            // sees no message.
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
     * createOrUpdate means favoriting the same id again overwrites the cached row.
     */
    private void insertFavorDB(final MyFavorite articleInner) throws Exception {
        myFavorDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                myFavorDao.createOrUpdate(articleInner);
                return null;
            }
        });
    }

    // 添加文章评论
    private void createArticleComment(String content) {
        RequestParams params = new RequestParams();
        params.put("articleId", articleId);
        params.put("siteId", siteId);
        params.put("content", content);
        String url;
        // The endpoint follows the login state. A logged-out user reaches this point only in mode
        // 2, because mode 1 sends them to login first.
        if (MainActivity.isLogin){
            url = Urls.CreateCommentByArticleId_URL;
        } else{
            url = Urls.CreateCommentNoUserByArticleId_URL;
        }
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Re-arms the guard so the user can retry after a failed request.
                clickChecked = true;
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {// 成功
                            // With moderation (1), only a toast is shown. With 0, a Comment is
                            // built from the response and cached. Any other value just clears the
                            // box, as every successful result does.
                            if (commentNeedConfirm == 1) {
                                toast("评论成功，等待管理员审核");
                            } else if (commentNeedConfirm == 0) {
                                toast("评论成功");
                                Comment comment = new Comment();
                                JSONObject object = response.getJSONObject("data");
                                comment.setId(Long.parseLong(object.getString("id")));
                                // The article id comes from this activity's string id, not from
                                // the response.
                                comment.setArticleId(Long.parseLong(articleId));
                                comment.setContent(object.getString("content"));
                                comment.setPublishTime(object.getString("pubTime"));
                                comment.setUserHeadUrl(object.getString("userHeadUrl"));
                                comment.setUserId(Long.parseLong(object.getString("userId")));
                                comment.setUserName(object.getString("userName"));
                                // 本地缓存
                                new MyInsertCommentDBTask().execute(comment);
                            }
                            contentView.setText("");
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The guard is re-armed after every successful response, including error results
                // and parse failures.
                clickChecked = true;
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Uses create rather than createOrUpdate, so a comment id already cached raises a
     * SQLException, which the calling task logs.
     */
    private void insertOrUpdateDB(final Comment comment) throws Exception {
        commentDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                commentDao.create(comment);
                return null;
            }
        });
    }

    /**
     * Asks the server only for the two comment flags, which arrive as strings and are parsed to
     * ints. If the request fails or the result is not "1", the flags stay -1 and initComment is
     * never called, so the bars keep their layout defaults.
     */
    private void getArticleDetailFromNet() {
        RequestParams params = new RequestParams();
        params.put("siteId", siteId);
        params.put("articleId", articleId);
        SeuHttpClient.getClient().post(Urls.MyFavorite_Detail_Url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {// 成功
                            JSONObject obj = response.getJSONObject("data");
                            commentNeedConfirm = Integer.parseInt(obj.getString("isNeedConfirm"));
                            commentState = Integer.parseInt(obj.getString("commentState"));
                            initComment();
                        } else {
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
     * Mode 0 hides both bars. Mode 1 shows the count bar, and the input bar only when logged in.
     * Mode 2 shows both. Any other value, such as -1, leaves both as they are.
     */
    private void initComment() {
        if (commentState == 0) {
            articleCommentCountLayout.setVisibility(View.GONE);
            articleCommentLayout.setVisibility(View.GONE);
        } else if (commentState == 1) {
            articleCommentCountLayout.setVisibility(View.VISIBLE);
            if (MainActivity.isLogin) {
                articleCommentLayout.setVisibility(View.VISIBLE);
            } else {
                articleCommentLayout.setVisibility(View.GONE);
            }
        } else if (commentState == 2) {
            articleCommentCountLayout.setVisibility(View.VISIBLE);
            articleCommentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the article DAO and saves the article on a background thread, then reloads
     * articleUrl on the main thread. A database failure is logged, and the page still reloads.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, Article> {

        @Override
        protected Article doInBackground(Object... params) {
            Article articleInner = (Article) params[0];
            try {
                articleDao = getHelper().getArticleDao();
                insertOrUpdateDB(articleInner);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            return articleInner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Article result) {
            render();
            super.onPostExecute(result);
        }
    }

    /**
     * Saves a favorite off the main thread. Errors are printed and logged, and nothing is reported
     * to the user.
     */
    class MyInsertFavorDBTask extends AsyncTask<Object, Integer, MyFavorite> {

        @Override
        protected MyFavorite doInBackground(Object... params) {
            MyFavorite articleInner = (MyFavorite) params[0];
            try {
                myFavorDao = getHelper().getMyFavoriteDao();
                insertFavorDB(articleInner);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return articleInner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(MyFavorite result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Caches a posted comment off the main thread. A database error, including a duplicate id, is
     * only logged.
     */
    class MyInsertCommentDBTask extends AsyncTask<Object, Integer, Comment> {

        @Override
        protected Comment doInBackground(Object... params) {
            final Comment comment = (Comment) params[0];
            try {
                commentDao = getHelper().getCommentDao();
                insertOrUpdateDB(comment);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Comment result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the cached article by the parsed articleId, returning null if it is absent or on any
     * error. onPostExecute renders articleUrl whatever the result.
     */
    class MyReadTask extends AsyncTask<Object, Integer, Article> {

        @Override
        protected Article doInBackground(Object... params) {
            Article articleInner = null;
            try {
                articleDao = getHelper().getArticleDao();
                articleInner = articleDao.queryForId(Long.parseLong(articleId));
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return articleInner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Article result) {
            render();
            super.onPostExecute(result);
        }
    }
}
