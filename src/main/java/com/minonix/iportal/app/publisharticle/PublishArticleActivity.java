/*
 * Shows a site's folder tree and the articles in each folder, and lets the user add, edit, delete,
 * publish or unpublish the articles they select. Every load starts with InfoReadTask, which reads
 * the current level from the local ORMLite tables into data. If a folder's page holds fewer
 * articles than PageSize and the network is up, it calls getDataFromNet. MyInsertDBTask writes the
 * server rows into the tables, then starts a fresh InfoReadTask that reads them back, and render
 * ends the cycle. Shared fields steer each pass: currentFolder, currentSite, isRefresh,
 * lastTimestamp, folderList (the breadcrumb) and isShow (edit mode).
 */
package com.minonix.iportal.app.publisharticle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.Site;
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
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewFolderAdapter;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息发布
 */
public class PublishArticleActivity extends SudyActivity implements XListView.IXListViewListener {
    // actionBar
    private SeuActionBarView barView;
    /**
     * Tapping this label closes the activity, which leads back to the screen that opened it.
     */
    private TextView siteSelectView;
    /**
     * Shows the site name; tapping it clears the breadcrumb and reloads the site root through
     * indexListener.
     */
    private TextView siteView;
    /**
     * Actions in the edit bar; setEditButtonShowOrHide hides delete, publish, cancel-publish and
     * edit according to the current folder's permission flags.
     */
    private RadioButton article_add;
    private RadioButton article_edit;
    private RadioButton deleteBtn;
    private RadioButton publishBtn;
    private RadioButton cancelPubBtn;
    private RadioButton finalBtn;
    // 表格
    private XListView listView;
    /**
     * Renders the shared data list; every change to data is followed by notifyDataSetChanged on
     * this adapter.
     */
    private PublishArticleAdapter publishArticleAdapter;

    // 水平表格
    private HorizontalListView horizontallistview;
    /**
     * Renders folderList as a horizontal breadcrumb; the same list object is mutated in place and
     * this adapter is notified afterwards.
     */
    private HorizontalListViewFolderAdapter horizontalListViewAdapter;
    // data列表
    private List<PublishArticleItem> data = new ArrayList<>();
    /**
     * Folders the user has opened from the site root, in order; the breadcrumb click handler and
     * startMainActivity trim it from the end.
     */
    private List<Folder> folderList = new ArrayList<>();

    /**
     * Created lazily by getHelper and closed and cleared in onDestroy.
     */
    private DBHelper dbHelper = null;

    /**
     * Assigned in loadFolderFromDB and in MyInsertDBTask before insertOrUpdateDB reads these two
     * fields.
     */
    private Dao<Folder, Long> folderDao;
    private Dao<FolderArticle, Long> articleDao;

    /**
     * Created only by the delete and state-update requests; changeItem and site selection replace
     * it only when one already exists and is not showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Intent extra keys shared with the create/edit and detail screens.
     */
    public static String FOLDER = "folder";
    public static String SITEID = "siteId";
    public static String Article = "article";
    /**
     * Null means the site root; queries and cache keys then use 0 as the folder id.
     */
    private Folder currentFolder;
    private Site currentSite;
    private LinearLayout editView;
    /**
     * Article chosen in editListener and passed to the edit screen by startEditArticleActivity.
     */
    private FolderArticle editSelected;
    /**
     * Exclusive upper bound on createTimestamp for the next local page. It is reset to the current
     * time on a refresh or folder change and moved to the oldest shown article after a full page.
     */
    private long lastTimestamp = 0;
    /**
     * True when the list is rebuilt and subfolders are read as well; false during load-more, which
     * only appends articles.
     */
    private boolean isRefresh = true;
    private String lastRefershTime = "";
    /**
     * Static, so it is shared by every instance. While true, tapping a row toggles its selection
     * instead of opening it.
     */
    public static boolean isShow = false;// 是否处于编辑状态

    /**
     * Read by updateArticleStateFromNet as the request "type" and for choosing the toast text, so
     * callers set it just before that call.
     */
    private int state = SettingManager.STATE_UpdateDraft;// 设置文章的发送状态，默认为草稿

    /**
     * Returns the same helper on every call until onDestroy clears it.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(PublishArticleActivity.this);
        }
        return dbHelper;
    }

    /**
     * List placeholder; changeItem sets the loading animation and render switches it to no_data
     * when data ends up empty.
     */
    private GifMovieView emptyView;

    /**
     * Builds the screen for the site given in the launching intent and starts the first local read
     * of the site root.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_publish_article);
        Intent intent = getIntent();
        currentSite = new Site();
        // A missing "siteId" extra gives site id 0.
        currentSite.setId(intent.getLongExtra("siteId", 0));
        currentSite.setSiteName(intent.getStringExtra("siteName"));

        siteView = (TextView) findViewById(R.id.siteId_am);
        siteView.setOnClickListener(indexListener);

        siteSelectView = (TextView)findViewById(R.id.site_select);
        siteSelectView.setText("站点选择");
        siteSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        article_add = (RadioButton) findViewById(R.id.article_add);
        article_add.setOnClickListener(addListener);
        article_edit = (RadioButton) findViewById(R.id.article_edit);
        article_edit.setOnClickListener(editListener);
        deleteBtn = (RadioButton) findViewById(R.id.article_delete);
        deleteBtn.setOnClickListener(deleteListener);
        publishBtn = (RadioButton) findViewById(R.id.article_publish);
        publishBtn.setOnClickListener(publishListener);
        cancelPubBtn = (RadioButton) findViewById(R.id.article_cancel);
        cancelPubBtn.setOnClickListener(cancelPubListener);

        listView = (XListView) findViewById(R.id.app_publish_article_listView);
        editView = (LinearLayout) findViewById(R.id.editArticle_pa);

        // The adapter receives the data list itself, so later changes to data show up after a
        // notify.
        publishArticleAdapter = new PublishArticleAdapter(this, data);
        // Starting at the current time lets the first local read include every cached article.
        lastTimestamp = System.currentTimeMillis();
        // currentFolder is still null here, so this reads the root key, "folderId_0".
        lastRefershTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysString(
                SettingManager.RefershArticleKey + "folderId_" + (currentFolder == null ? 0 : currentFolder.getId()));
        // A stored "0" is shown as "刚刚"; any other value is formatted by DateUtil.getDateStr.
        if (lastRefershTime.equals("0")) {
            lastRefershTime = "刚刚";
        } else {
            lastRefershTime = DateUtil.getDateStr(lastRefershTime);
        }
        // initActionBar must run before initData, because initData calls barView.
        this.initActionBar();
        this.initData();

        // InfoReadTask's callbacks run only after onCreate returns, so the breadcrumb adapter that
        // render notifies exists by then even though it is created after initData.
        this.initHorizontallistview();

        listView.setAdapter(this.publishArticleAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
    }

    /**
     * Jumps back to the site root: it empties the breadcrumb, drops the current folder and
     * reloads.
     */
    private View.OnClickListener indexListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            folderList.clear();
            horizontalListViewAdapter.notifyDataSetChanged();
            currentFolder = null;
            changeItem();
        }
    };

    /**
     * Checks the selection before asking for confirmation: nothing selected gives a toast, and a
     * selection with any article of state 3 is refused when the folder lacks publish permission.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = new StringBuilder();
            AlertDialog alertDialog;
            List<FolderArticle> articles = new ArrayList<FolderArticle>();
            boolean hasNoLimit = false;
            for (int i = 0; i < data.size(); i++) {
                PublishArticleItem pa = data.get(i);
                if (pa.isSelected()) {
                    articles.add(pa.convert2FolderArticle());
                    sb.append("," + pa.getId());
                    // 判断是否选择有受限栏目
                    if (pa.getState() == 3) {
                        hasNoLimit = true;
                    }
                }
            }
            // articles only counts the selection here; the confirm listener rebuilds its own list.
            if (articles.size() == 0) {
                toast("请选择要删除的文章");
            } else if (!currentFolder.isCanPublish() && hasNoLimit) {
                // 无权限删除受限文章
                toast("无权限删除");
            } else {
                // 弹出确认提示
                alertDialog = new AlertDialog.Builder(PublishArticleActivity.this).create();
                alertDialog.setTitle("提示");
                alertDialog.setMessage("您确认要删除文章吗，确认继续？");
                // Both buttons share one listener, which tells them apart through the which
                // argument.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", deleteArticleListener);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", deleteArticleListener);
                alertDialog.show();
            }
        }

    };
    /**
     * On confirm it collects the selected rows again and sends their ids. The leading comma from
     * the loop is dropped, so ids 5 and 9 become ",5,9" and then "5,9".
     */
    private DialogInterface.OnClickListener deleteArticleListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                StringBuilder sb = new StringBuilder();
                List<FolderArticle> articles = new ArrayList<FolderArticle>();
                for (int i = 0; i < data.size(); i++) {
                    PublishArticleItem pa = data.get(i);
                    if (pa.isSelected()) {
                        articles.add(pa.convert2FolderArticle());
                        sb.append("," + pa.getId());
                    }
                }
                // Non-empty because deleteListener only shows the dialog after finding a selected
                // row.
                deleteDataFromNet(sb.substring(1).toString(), articles);
            } else {
                dialog.dismiss();
            }
        }
    };
    /**
     * Publishes the selected articles; state is set first because the request reads that field.
     */
    private View.OnClickListener publishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = getSelectedArticleIds();
            if (sb.length() == 0) {
                toast("请选择要发布的文章");
            } else {
                state = SettingManager.STATE_UpdatePublish;
                updateArticleStateFromNet(sb.substring(1).toString());
            }
        }
    };

    private View.OnClickListener finalListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = getSelectedArticleIds();
            if (sb.length() == 0) {
                toast("请选择要送审的文章");
            } else {
                state = SettingManager.STATE_UpdateFinal;
                updateArticleStateFromNet(sb.substring(1).toString());
            }
        }
    };

    /**
     * Sends STATE_UpdateCancelPublish for the selected articles; its success toast is the
     * cancel-publish message.
     */
    private View.OnClickListener cancelPubListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = getSelectedArticleIds();
            if (sb.length() == 0) {
                toast("请选择要取消发布的文章");
            } else {
                state = SettingManager.STATE_UpdateCancelPublish;
                updateArticleStateFromNet(sb.substring(1).toString());
            }
        }
    };

    /**
     * Builds ",id1,id2" from the selected rows, or an empty builder when none are selected.
     * Callers test the length and then strip the first character.
     */
    private StringBuilder getSelectedArticleIds() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            PublishArticleItem pa = data.get(i);
            if (pa.isSelected()) {
                sb.append("," + pa.getId());
            }
        }
        return sb;
    }

    /**
     * Opens the create screen for the current site and folder; request code 3026 makes
     * onActivityResult refetch the list after a RESULT_OK.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PublishArticleActivity.this, PublishArticleCreateActivity.class);
            intent.putExtra(SITEID, currentSite.getId());
            intent.putExtra(FOLDER, currentFolder);
            startActivityForResult(intent, 3026);
        }
    };
    /**
     * Allows editing of exactly one selected article. editSelected ends up as the last selected
     * row, which is the only one when count is 1.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            AlertDialog alertDialog;
            int count = 0;
            for (int i = 0; i < data.size(); i++) {
                PublishArticleItem pa = data.get(i);
                if (pa.isSelected()) {
                    editSelected = pa.convert2FolderArticle();
                    count++;
                }
            }
            // The checks run in order: none selected, more than one, state 3 without publish
            // permission, created outside the client (confirm first), or a direct edit.
            if (count == 0) {
                toast("请选择您要编辑的文章");
            } else if (count > 1) {
                toast("您只能选择一篇文章进行编辑");
            } else if (!currentFolder.isCanPublish() && editSelected.getState() == 3) {
                // 判断是否有权限修改受限文章
                toast("无权限修改");
            } else if (!editSelected.isClientArticle()) {
                // 提醒用户是否要修改网页端编辑的文章
                alertDialog = new AlertDialog.Builder(PublishArticleActivity.this).create();
                alertDialog.setTitle("提示");
                alertDialog.setMessage("此文章经由网页编辑，如果修改将导致格式变化，是否继续？");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
                alertDialog.show();
            } else { // 正常操作
                startEditArticleActivity();
            }
        }
    };

    /**
     * Opens the editor only when the user confirms editing a web-created article; otherwise it
     * just dismisses the dialog.
     */
    private android.content.DialogInterface.OnClickListener editDiaologListener = new android.content.DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startEditArticleActivity();
            } else {
                dialog.dismiss();
            }
        }
    };
    /**
     * Outside edit mode a tap opens a folder or an article detail; in edit mode it toggles the
     * selection of articles only.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions are one ahead of data, so position 1 maps to data.get(0).
            PublishArticleItem pa = data.get(position - 1);
            if (isShow) {
                if (!pa.isColumn()) {
                    pa.setSelected(!pa.isSelected());
                    publishArticleAdapter.notifyDataSetChanged();
                }
            } else {
                // The folder id is compared against the breadcrumb; only a folder not already in
                // it is appended, shown as the last breadcrumb item, and loaded.
                if (pa.isColumn()) {
                    currentFolder = pa.convert2Folder();
                    boolean isExist = false;
                    for (Folder folder : folderList) {
                        if (folder.getId() == currentFolder.getId()) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        folderList.add(currentFolder);
                        horizontallistview.setSelection(folderList.size() - 1);
                        horizontalListViewAdapter.notifyDataSetChanged();
                        changeItem();
                    }
                } else {// 跳转到文章详细页面
                    // The detail screen gets the site id and the article id.
                    Intent intent = new Intent(PublishArticleActivity.this, ArticleDetailSimpleActivity.class);
                    intent.putExtra(SITEID, currentSite.getId());
                    intent.putExtra("articleId", pa.getId());
                    startActivity(intent);
                }

            }
        }
    };
    /**
     * Opens site selection with request code 2000, which onActivityResult handles by switching
     * site and reloading from the root.
     */
    private View.OnClickListener titleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PublishArticleActivity.this, ArticleSiteSelectActivity.class);
            intent.putExtra("from", "1");
            startActivityForResult(intent, 2000);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
        }
    };

    /**
     * Switches edit mode, relabels the right button ("完成" while editing, "编辑" otherwise), shows or
     * hides the edit bar, and redraws rows so selection state appears.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            isShow = !isShow;
            if (isShow) {
                barView.updateRightTextView(true, "完成");
                editView.setVisibility(View.VISIBLE);
                setEditButtonShowOrHide();
            } else {
                barView.updateRightTextView(true, "编辑");
                editView.setVisibility(View.GONE);
            }
            publishArticleAdapter.notifyDataSetChanged();
        }
    };
    /**
     * The back arrow goes up one folder, or closes the screen at the root.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startMainActivity();
        }
    };

    /**
     * Sets up the breadcrumb. Tapping an item removes every later entry, so with [A, B, C] a tap
     * at position 0 leaves [A] and reloads A. Taps are ignored in edit mode.
     */
    private void initHorizontallistview() {
        horizontallistview = (HorizontalListView) findViewById(R.id.horizontallistview);
        horizontalListViewAdapter = new HorizontalListViewFolderAdapter(this, folderList);
        horizontallistview.setAdapter(horizontalListViewAdapter);
        horizontallistview.setSelection(folderList.size() - 1);
        horizontallistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!PublishArticleActivity.isShow) {
                    // Removes from the end so the remaining indices stay valid during the loop.
                    for (int i = folderList.size() - 1; i > position; i--) {
                        folderList.remove(i);
                    }
                    horizontallistview.setSelection(folderList.size() - 1);
                    currentFolder = folderList.get(position);
                    horizontalListViewAdapter.notifyDataSetChanged();
                    changeItem();
                }
            }
        });
    }

    /**
     * Uses the same request code 3026 as add, so a saved edit also refetches the list.
     */
    private void startEditArticleActivity() {
        Intent intent = new Intent(PublishArticleActivity.this, PublishArticleCreateActivity.class);
        intent.putExtra(SITEID, currentSite.getId());
        intent.putExtra(FOLDER, currentFolder);
        intent.putExtra(Article, editSelected);
        startActivityForResult(intent, 3026);
    }

    /**
     * Loads the current level. If no site is set, the site comes from the stored defaults, with an
     * empty id read as 0. Edit mode is left at the root, the bar is updated, and a local read is
     * started with netHasMore true so the network may be asked.
     */
    private void initData() {
        if (currentSite == null) {
            String siteStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
                    "default_site_Id");
            if (siteStr.length() == 0) {
                siteStr = "0";
            }
            long defaultSiteId = Long.parseLong(siteStr);
            String defaultSiteName = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
                    "default_site_Name");
            currentSite = new Site();
            currentSite.setId(defaultSiteId);
            currentSite.setSiteName(defaultSiteName);
        }
        if (currentFolder == null) {
            isShow = false;
        }
        siteView.setText(currentSite.getSiteName());
        if (isShow) {
            // The right button is visible only inside a folder, because editing works on articles.
            barView.updateRightTextView(currentFolder != null, "完成");
            editView.setVisibility(View.VISIBLE);
        } else {
            barView.updateRightTextView(currentFolder != null, "编辑");
            editView.setVisibility(View.GONE);
        }
        barView.updateCenterTextView(currentSite.getSiteName());
        // Passing true lets the read fall through to the network when the local page is short.
        new InfoReadTask().execute(true);

    }

    /**
     * Reads the direct children of the current folder (parentFolderId 0 at the root) for the
     * current site and wraps each one as a row.
     */
    private List<PublishArticleItem> loadFolderFromDB() throws Exception {
        folderDao = getHelper().getFolderDao();
        QueryBuilder<Folder, Long> queryBuilder = folderDao.queryBuilder();
        queryBuilder.where().eq("parentFolderId", currentFolder == null ? 0L : currentFolder.getId()).and()
                .eq("siteId", currentSite.getId());
        List<Folder> folders = queryBuilder.query();
        List<PublishArticleItem> items = new ArrayList<PublishArticleItem>();
        for (Folder folder : folders) {
            items.add(new PublishArticleItem(folder));
        }
        return items;
    }

    /**
     * Reads at most PageSize articles of the current folder, newest first, all strictly older than
     * lastTimestamp. After a full page, lastTimestamp moves to the oldest one so the next call
     * continues below it.
     */
    private List<PublishArticleItem> loadArticleFromDB() throws Exception {
        QueryBuilder<FolderArticle, Long> queryBuilder = getHelper().getFolderArticleDao().queryBuilder();
        queryBuilder.limit(Long.valueOf(SettingManager.PageSize));
        queryBuilder.orderBy("createTimestamp", false);

        queryBuilder.where().lt("createTimestamp", lastTimestamp).and()
                .eq("folderId", currentFolder == null ? 0L : currentFolder.getId());
        List<FolderArticle> articles = queryBuilder.query();
        List<PublishArticleItem> items = new ArrayList<PublishArticleItem>();
        for (FolderArticle folderArticle : articles) {
            items.add(new PublishArticleItem(folderArticle));
        }
        return items;
    }

    /**
     * Asks the server for subfolders and articles of the current folder, or of the root when
     * currentFolder is null. Successful rows go to MyInsertDBTask with lastPubTime; every other
     * outcome ends in render.
     */
    private void getDataFromNet(final long lastPubTime) {
        RequestParams params = new RequestParams();
        params.put("sId", currentSite.getId() + "");
        // Folder id and page size are sent only inside a folder.
        if (currentFolder != null) {
            params.put("folderId", currentFolder.getId() + "");
            params.put("pageSize", SettingManager.PageSize + "");
            // lastArticleTime is sent only during load-more, so a refresh asks for the newest
            // page.
            if (!isRefresh) {
                params.put("lastArticleTime", lastPubTime + "");
            }
        }
        SeuHttpClient.getClient().post(Urls.GetSubFoldersAndArticlessByFolderId_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // With a null response nothing is rendered here and the list stays in its loading
                // state.
                if (response != null) {
                    try {
                        // "1" in result marks success; anything else logs reason and shows the
                        // no_data animation.
                        if (response.getString("result").equals("1")) {
                            List<PublishArticleItem> mData = new ArrayList<PublishArticleItem>();
                            // Folders and articles both come from the first element of the "data"
                            // array.
                            JSONObject dataObject = response.getJSONArray("data").getJSONObject(0);
                            JSONArray folderData = dataObject.getJSONArray("folders");
                            JSONArray articleData = dataObject.getJSONArray("articles");
                            // An empty reply turns off load-more and renders at once, without
                            // touching the database.
                            if (folderData.length() == 0 && articleData.length() == 0) {
                                listView.setPullLoadEnable(false);
                                render();
                                return;
                            }
                            // 判断网络数据是否还有下一页
                            boolean netHasMore = false;
                            if (articleData.length() < SettingManager.PageSize) {
                                netHasMore = false;
                            }
                            if (currentFolder == null && folderData.length() > 0) {
                                netHasMore = false;
                            }
                            // Each folder is stored under the folder that was requested, and its
                            // permission flags come straight from the reply.
                            for (int i = 0; i < folderData.length(); i++) {
                                Folder folder = new Folder();
                                JSONObject object = folderData.getJSONObject(i);
                                folder.setId(Long.parseLong(object.getString("id")));
                                folder.setName(object.getString("name"));
                                folder.setSiteId(currentSite.getId());
                                folder.setParentFolderId(currentFolder == null ? 0 : currentFolder.getId());
                                folder.setHasChild(object.getBoolean("hasChild"));
                                folder.setCanDelete(object.getBoolean("canDelete"));
                                folder.setCanDraft(object.getBoolean("canFinalize"));
                                folder.setCanPublish(object.getBoolean("canPublish"));
                                folder.setCanEdit(object.getBoolean("canEdit"));
                                PublishArticleItem item = new PublishArticleItem(folder);
                                mData.add(item);
                            }
                            // createTime is derived from createTimestamp; an article counts as
                            // client-made only when isClientCreate is "1".
                            for (int i = 0; i < articleData.length(); i++) {
                                FolderArticle article = new FolderArticle();
                                JSONObject object = articleData.getJSONObject(i);
                                article.setId(Long.parseLong(object.getString("id")));
                                article.setArticleUrl(object.getString("articleUrl"));
                                String title = new SeuMobileUtil().escapeCharacter(object.getString("title"));
                                article.setTitle(title);
                                article.setCreateTimestamp(Long.parseLong(object.getString("createTimestamp")));
                                article.setFolderId(currentFolder == null ? 0 : currentFolder.getId());
                                article.setState(object.getInt("state"));
                                article.setStatus(object.getString("status"));
                                article.setCreateTime(DateUtil.convertLongToDateString(article.getCreateTimestamp()));
                                article.setClientArticle(object.getString("isClientCreate").equals("1"));
                                PublishArticleItem item = new PublishArticleItem(article);
                                mData.add(item);
                            }
                            // Argument order is fixed by MyInsertDBTask: items, then lastPubTime
                            // (boxed to Long), then netHasMore.
                            new MyInsertDBTask().execute(mData, lastPubTime, netHasMore);
                        } else {
                            emptyView.setMovieResource(R.drawable.no_data);
                            SeuLogUtil.error(TAG, response.getString("reason"));
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            render();
                        }
                    } catch (JSONException e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        SeuLogUtil.error(e);
                        render();
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            // On a network error, lastTimestamp is restored from the last shown article so a later
            // load-more continues from there, and the current list is rendered.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                isRefreshing = false;
                if (data.size() > 0) {
                    PublishArticleItem item = data.get(data.size() - 1);
                    if (!item.isColumn()) {
                        lastTimestamp = item.getLastTimestamp();
                    }
                }
                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

    /**
     * Blocks a second pull-to-refresh while one is running; render and the failure handler clear
     * it.
     */
    private boolean isRefreshing = false;

    /**
     * createOrUpdate replaces rows with the same id, so fetching the same item again overwrites
     * it. folderDao and articleDao must be set before the call.
     */
    private void insertOrUpdateDB(List<PublishArticleItem> items) throws Exception {
        for (PublishArticleItem item : items) {
            if (item.isColumn()) {
                Folder folder = item.convert2Folder();
                folderDao.createOrUpdate(folder);
            } else {
                FolderArticle article = item.convert2FolderArticle();
                articleDao.createOrUpdate(article);
            }
        }
    }

    /**
     * Replaces the cached rows for the requested level on a background thread, then starts a new
     * InfoReadTask so the list is rebuilt from the database.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<PublishArticleItem>> {
        private boolean netHasMore = true;

        @Override
        protected List<PublishArticleItem> doInBackground(Object... params) {
            // Params are items, lastPubTime and netHasMore, in the order getDataFromNet passes
            // them.
            @SuppressWarnings("unchecked")
            List<PublishArticleItem> items = (List<PublishArticleItem>) params[0];
            long lastPubTime = (Long) params[1];
            netHasMore = (Boolean) params[2];
            try {
                // A refresh at the root empties both tables entirely.
                if (isRefresh && currentFolder == null) {// 刷新目录
                    TableUtils.clearTable(getHelper().getConnectionSource(), Folder.class);
                    TableUtils.clearTable(getHelper().getConnectionSource(), FolderArticle.class);
                } else {
                    // Inside a folder, cached articles of that folder older than lastPubTime and
                    // all its cached subfolders are deleted before insert. On a refresh
                    // lastPubTime is the current time, which removes all of them.
                    if (currentFolder != null) {// 目录下拉刷新
                        getHelper().getFolderArticleDao().executeRaw("delete from t_m_folderarticle where folderId=? and createTimestamp <?",
                                currentFolder.getId() + "", lastPubTime + "");
                        getHelper().getFolderDao().executeRaw("delete from t_m_folder where parentFolderId=? and siteId=?", currentFolder.getId() + "",
                                currentSite.getId() + "");
                    }
                }
                // Set here because insertOrUpdateDB uses the fields, which may not have been
                // assigned yet on this path.
                folderDao = getHelper().getFolderDao();
                articleDao = getHelper().getFolderArticleDao();
                insertOrUpdateDB(items);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return items;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<PublishArticleItem> result) {
            // Forwards the network's netHasMore so the next read can decide whether to fetch
            // again.
            new InfoReadTask().execute(netHasMore);
            super.onPostExecute(result);
        }
    }

    /**
     * Reads one level from the database in the background, then on the UI thread either shows it
     * or asks the network for more.
     */
    class InfoReadTask extends AsyncTask<Object, Integer, List<PublishArticleItem>> {
        private boolean netHasMore = true;

        @Override
        protected List<PublishArticleItem> doInBackground(Object... params) {

            List<PublishArticleItem> items = new ArrayList<PublishArticleItem>();
            // The first param is netHasMore, which controls whether a short page may trigger a
            // network request.
            netHasMore = (Boolean) params[0];
            try {
                // Subfolders are read only on refresh; load-more adds articles only.
                if (isRefresh) {
                    items.addAll(loadFolderFromDB());
                }
                if (currentFolder != null) {
                    items.addAll(loadArticleFromDB());
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            return items;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<PublishArticleItem> items) {
            // A refresh replaces the list; load-more appends to it.
            if (isRefresh) {
                data.clear();
            }
            // 获取抓取数据的临界值
            long lastPubTime = System.currentTimeMillis();
            // The cursor for the server is the timestamp of the last row read when that row is an
            // article; otherwise it falls back to the last shown article, or to the current time.
            if (items.size() > 0) {
                PublishArticleItem item = items.get(items.size() - 1);
                if (!item.isColumn()) {
                    lastPubTime = item.getLastTimestamp();
                }
            } else {
                // 数据库没有数据，检查数据是否具有下一页
                // 如果历史数据具有下一页，则获取历史临界值，否则使用当前时间
                if (data.size() > 0) {
                    PublishArticleItem item = data.get(data.size() - 1);
                    if (!item.isColumn()) {
                        lastPubTime = item.getLastTimestamp();
                    }
                }
            }
            // Only articles count toward the page size; folder rows do not.
            int articleSize = 0;
            for (PublishArticleItem item : items) {
                if (!item.isColumn()) {
                    articleSize++;
                }
            }
            // 存在文章，但可能不满页数
            if (currentFolder != null && articleSize < SettingManager.PageSize) {
                // On a short page inside a folder with the network up, items are not added here.
                // The pass started after the network write reads them again along with the new
                // rows.
                try {
                    // 网络存在数据并且网络连接存在，继续请求网络数据
                    if (netHasMore && NetWorkHelper.isNetworkAvailable(PublishArticleActivity.this)) {
                        getDataFromNet(lastPubTime);
                    } else {
                        data.addAll(items);
                        listView.setPullLoadEnable(false);
                        render();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            } else if (currentFolder == null) {
                // 目录，当目录页数不足时，刷新列表至少一页
                data.addAll(items);
                // At the root, the cached rows are shown first. A reachable network then triggers
                // a fetch, and on refresh the follow-up pass clears and rebuilds data.
                if (netHasMore && NetWorkHelper.isNetworkAvailable(PublishArticleActivity.this)) {

                    getDataFromNet(lastPubTime);
                } else {
                    listView.setPullLoadEnable(false);
                    render();
                }

            } else {
                // 当文章满页时，直接渲染
                lastTimestamp = lastPubTime;
                // A full page: lastTimestamp has moved to the oldest article, so load-more stays
                // enabled and continues below it.
                data.addAll(items);
                listView.setPullLoadEnable(true);
                render();

            }
            super.onPostExecute(items);
            publishArticleAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Ends every load path. On refresh it saves the refresh time under the folder's key and shows
     * it; it also stops both list indicators, closes any dialog and shows no_data when data is
     * empty.
     */
    private void render() {
        isRefreshing = false;
        if (isRefresh) {
            lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
                    SettingManager.RefershArticleKey + "folderId_" + (currentFolder == null ? 0 : currentFolder.getId()), lastRefershTime);

            listView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
        }
        publishArticleAdapter.notifyDataSetChanged();
        horizontalListViewAdapter.notifyDataSetChanged();
        listView.stopRefresh();
        listView.stopLoadMore();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (data.size() == 0) {
            emptyView.setMovieResource(R.drawable.no_data);
        }

    }

    /**
     * Back arrow on the left, title with a drop-down icon that opens site selection, and an edit
     * toggle on the right.
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg, titleListener);
        builder.centerTextViewOptions("信息发布", 0);
        builder.centerImageViewOptions(R.drawable.down);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("编辑", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        barView = new SeuActionBarView(PublishArticleActivity.this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView,
                this.getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    /**
     * Acts only on RESULT_OK. Both request codes restart paging from the current time as a
     * refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            lastTimestamp = System.currentTimeMillis();
            isRefresh = true;
            if (requestCode == 2000) {// 站点选择
                // A result without a site name leaves the current site unchanged.
                if (intent == null || intent.getExtras().getString("siteName") == null) {
                    return;
                }
                currentSite.setId(intent.getExtras().getLong("siteId"));
                currentSite.setSiteName(intent.getExtras().getString("siteName"));
                barView.updateCenterTextView(currentSite.getSiteName());
                folderList.clear();
                currentFolder = null;
                isShow = false;
                editView.setVisibility(View.GONE);
                horizontalListViewAdapter.notifyDataSetChanged();
                // A dialog is shown only when one already exists and is hidden.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(this, "", "");
                    progressDialog.setCancelable(true);
                }
                initData();
            } else if (requestCode == 3026) {// 发布文章成功会返回该属性
                // After a create or edit, edit mode stays on and the current folder is refetched
                // from the server.
                isShow = true;
                getDataFromNet(lastTimestamp);
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sends the comma-separated ids for deletion. On success the matching rows are removed from
     * data and from the cached articles; on failure the list is rendered as it is.
     */
    private void deleteDataFromNet(final String selectIds, final List<FolderArticle> articles) {
        RequestParams params = new RequestParams();
        progressDialog = ProgressDialog.show(this, "", "");
        progressDialog.setCancelable(true);
        params.put("siteId", currentSite.getId() + "");
        params.put("selectedIds", selectIds);

        SeuHttpClient.getClient().post(Urls.DeleteArticle_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String info;
                        if (response.getString("result").equals("1")) {// 删除文章成功
                            info = "删除成功";

                            for (FolderArticle article : articles) {
                                for (PublishArticleItem item : data) {
                                    if (item.getId() == article.getId()) {
                                        // The break right after remove is required: going on with
                                        // the for-each over data after removing from it would
                                        // throw ConcurrentModificationException.
                                        data.remove(item);
                                        break;
                                    }
                                }
                                getHelper().getFolderArticleDao().delete(article);
                            }
                            publishArticleAdapter.notifyDataSetChanged();
                            toast(info);
                        } else {
                            info = response.getString("reason");
                            SeuLogUtil.error(TAG, info);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        SeuLogUtil.error(e);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Sends the selected ids with state as "type". The reply lists each changed article's id,
     * state and status, which are copied into the matching rows and into the database.
     */
    private void updateArticleStateFromNet(final String selectIds) {
        RequestParams params = new RequestParams();
        progressDialog = ProgressDialog.show(this, "", "");
        progressDialog.setCancelable(true);
        params.put("siteId", currentSite.getId() + "");
        params.put("selectedIds", selectIds);
        params.put("type", state + "");

        SeuHttpClient.getClient().post(Urls.UpdateArticleState_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    String info;
                    try {
                        if (response.getString("result").equals("1")) {// 更新文章状态成功
                            JSONArray resultdata = response.getJSONArray("data");
                            for (int i = 0; i < resultdata.length(); i++) {
                                JSONObject object = resultdata.getJSONObject(i);
                                for (PublishArticleItem item : data) {
                                    // Folder rows are skipped, so only articles are matched by id.
                                    if (!item.isColumn() && item.getId() == Long.parseLong(object.getString("id"))) {
                                        item.setState(object.getInt("state"));
                                        item.setStatus(object.getString("status"));
                                        try {
                                            getHelper().getFolderArticleDao().update(item.convert2FolderArticle());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
                                        break;
                                    }
                                }
                            }
                            // STATE_UpdatePublish gets the publish message; every other state gets
                            // the cancel-publish message.
                            if (state == SettingManager.STATE_UpdatePublish) {
                                info = "发布文章成功";
                            } else {
                                info = "取消发布文章成功";
                            }
                            publishArticleAdapter.notifyDataSetChanged();
                            toast(info);
                        } else {
                            info = response.getString("reason");
                            SeuLogUtil.error(TAG, info);
                        }
                    } catch (JSONException e) {
                        info = "解析json数据失败";
                        SeuLogUtil.error(TAG, info);
                        SeuLogUtil.error(e);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Goes up one level. With [A, B] it drops B and reloads A; with [A] it returns to the root;
     * with an empty breadcrumb it closes the screen.
     */
    private void startMainActivity() {
        if (folderList.size() == 0) {
            finish();
        }else if (folderList.size() == 1) {
            folderList.remove(folderList.size() - 1);
            horizontalListViewAdapter.notifyDataSetChanged();
            currentFolder = null;
            changeItem();
        } else {
            folderList.remove(folderList.size() - 1);
            horizontallistview.setSelection(folderList.size() - 1);
            horizontalListViewAdapter.notifyDataSetChanged();
            currentFolder = (folderList.get(folderList.size() - 1));
            changeItem();
        }
    }

    /**
     * Back first leaves edit mode, and only then goes up a folder.
     */
    @Override
    public void onBackPressed() {
        if (isShow) {
            isShow = false;
            barView.updateRightTextView(true, "编辑");
            editView.setVisibility(View.GONE);
            publishArticleAdapter.notifyDataSetChanged();
        } else {
            startMainActivity();
        }
    }

    /**
     * 刷新：刷新后，发送请求，刷新栏目
     */
    @Override
    public void onRefresh() {
        // Runs a refresh only with the network up, fetching the newest page from the current time;
        // without network it stops the indicator and clears the guard.
        if (!isRefreshing) {
            isRefreshing = true;
            isRefresh = true;
            try {
                if (NetWorkHelper.isNetworkAvailable(this)) {
                    lastTimestamp = System.currentTimeMillis();
                    getDataFromNet(lastTimestamp);
                } else {
                    toast(getString(R.string.networkerror));
                    listView.stopRefresh();
                    isRefreshing = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * 加载：加载后不更新栏目，只添加栏目下文章
     */
    @Override
    public void onLoadMore() {
        // Clearing isRefresh makes initData's read append the next page of articles older than
        // lastTimestamp.
        isRefresh = false;
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Reloads the list for the new currentFolder. It clears the rows, shows the loading animation,
     * leaves edit mode at the root and restarts paging from the current time.
     */
    private void changeItem() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", "");
            progressDialog.setCancelable(true);
        }
        isRefresh = true;
        data.clear();
        publishArticleAdapter.notifyDataSetChanged();
        emptyView.setMovieResource(R.drawable.iportal_loading);
        try {
            listView.setPullLoadEnable(true);
            if (currentFolder == null) {
                isShow = false;
                editView.setVisibility(View.GONE);
            }
            barView.updateRightTextView(currentFolder != null, "编辑");
            lastTimestamp = System.currentTimeMillis();
            new InfoReadTask().execute(true);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows each action only when the current folder grants the matching permission; it does
     * nothing at the root or outside edit mode.
     */
    private void setEditButtonShowOrHide() {
        // 根据栏目权限控制各编辑按钮是否显示
        if (currentFolder != null) {
            if (isShow) {
                deleteBtn.setVisibility(currentFolder.isCanDelete() ? View.VISIBLE : View.GONE);
                publishBtn.setVisibility(currentFolder.isCanPublish() ? View.VISIBLE : View.GONE);
                cancelPubBtn.setVisibility(currentFolder.isCanPublish() ? View.VISIBLE : View.GONE);
                article_edit.setVisibility(currentFolder.isCanEdit() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Closes the helper this activity obtained and drops the reference so getHelper would fetch a
     * new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
}
