/*
 * Provides the screen for creating or editing an article, with a title, a body and up to eight
 * pictures shown in a grid. The last cell of the grid is a plus placeholder until eight pictures
 * fill it. When the extras carry an article, the screen enters edit mode and loads that article's
 * text and image URLs from the server. "完成" validates the input and opens a save/publish menu;
 * that menu's result starts the upload. The upload zips local pictures into one temp file and
 * posts it with remote image URLs and the text fields. On success the screen closes with
 * RESULT_OK, and an edited article's database row is updated first.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 文章发布界面，新建/编辑
 */
public class PublishArticleCreateActivity extends SudyActivity{
    /**
     * Key name exposed for intents; this class reads its own extras under PublishArticleActivity's
     * keys instead.
     */
    public static String COLUMNID = "columnId";
    private EditText articleTitle;//文章标题编辑
    private EditText articleContent;//文章内容编辑
    private GridView articleCreatePhoto;//文章插图
    /**
     * Renders dataList; it must be notified after every change to dataList, because grid positions
     * are list positions.
     */
    private PublishArticleCreatePhotoAdapter adapter;
    /**
     * Shared by the article fetch and the upload; each request's callbacks dismiss whichever
     * dialog was last assigned here.
     */
    private ProgressDialog progressDialog;

    /**
     * Sent as siteId with both the fetch and the upload; stays 0 when the activity starts without
     * extras.
     */
    private long siteId = 0;
    /**
     * Set only in edit mode; its id selects the update request, and a successful update refreshes
     * its fields from the response.
     */
    private FolderArticle article;//当前编辑或查看的文章
    /**
     * Body text as loaded from the server, after line breaks become \r\n; the text watcher
     * compares edits against it.
     */
    private String content;//编辑文章的内容
    /**
     * Passed on to the save menu, and its id is sent as folderId.
     */
    private Folder currentFolder;
    private DisplayImageOptions options; // 图片加载配置
    /**
     * Picture entries in grid order, with the plus placeholder as the last entry while fewer than
     * eight pictures are present.
     */
    private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();

    /**
     * Replaced by the save menu's "state" result; sent as "type" and used to choose the success
     * message.
     */
    private int state = SettingManager.STATE_SAVE;//标记状态，默认是保存
    private boolean isEdit = false; //是否是编辑文章
    /**
     * Written only by the text watcher and read when leaving the screen, to decide whether to ask
     * before discarding.
     */
    private boolean tvHasChange = false;//标题内容是否已改变

    /**
     * 标题及内容监听器，如果有输入则代表文章已改变，如果是编辑文章则若与原有文章不同则文章改变
     */
    private TextWatcher tw = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // One watcher serves both fields, so s may be the title or the body; in edit mode a
            // match with either original value clears the flag. The flag reflects only the field
            // edited last: restoring the original title clears it even after the body was changed.
            if (isEdit)
                if (s.toString().equals(article.getTitle()) || s.toString().equals(content)) {
                    tvHasChange = false;
                } else {
                    tvHasChange = true;
                }
            else {
                // For a new article the flag follows whether the last-edited field is non-empty;
                // typing a title and then clearing the body sets it to false.
                if (!s.toString().equals("")) {
                    tvHasChange = true;
                } else {
                    tvHasChange = false;
                }
            }
        }
    };

    /**
     * 标题栏右上角按钮（完成）点击监听
     */
    private OnClickListener rightListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the keyboard before the menu covers the screen.
            SoftInputUtil.hideSoftInput(v);
            if (checkIsNull()) {
                //标题及内容是否为空
                Intent intent = new Intent(PublishArticleCreateActivity.this, SaveArticleMenuWindow.class);
                intent.putExtra(PublishArticleActivity.FOLDER, currentFolder);
                // Request code 5001 routes the menu's answer to the upload branch of
                // onActivityResult.
                startActivityForResult(intent, 5001);
            }
        }
    };

    /**
     * The keyboard is assumed open at start, so the first back tap may only hide it.
     */
    private boolean isOpen = true;

    /**
     * 标题栏左边按钮（完成/返回）监听，根据软键盘是否打开分别做不同处理
     */
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The window's soft-input mode is rechecked only while isOpen is still true; once
            // isOpen is false it stays false, so every later tap takes the exit path.
            if (isOpen) {
                isOpen = getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
            }
            if (isOpen) {
                // Sets the flag so the next back tap leaves the screen.
                isOpen = false;
                SoftInputUtil.hideSoftInput(v);
            } else {
                startMainActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_publish_article_create);

        // 初始化图片加载配置
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon_bg) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.app_icon_bg) // 设置图片加载/解码过程中错误时候显示的图片
                .displayer(new SimpleBitmapDisplayer())

                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中

                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // Without extras, siteId stays 0, currentFolder stays null and the screen is in
        // new-article mode.
        Intent intent = getIntent();
        Bundle bun = intent.getExtras();
        if (bun != null) {
            siteId = bun.getLong(PublishArticleActivity.SITEID);
            currentFolder = (Folder) bun.getSerializable(PublishArticleActivity.FOLDER);
            // The presence of the Article extra alone selects edit mode.
            if (bun.getSerializable(PublishArticleActivity.Article) == null) {
                isEdit = false;
            } else {
                isEdit = true;
                article = (FolderArticle) bun.getSerializable(PublishArticleActivity.Article);
            }
        }

        // Runs after isEdit is known, because the bar's title text depends on it.
        initActionBar();

        articleTitle = (EditText) findViewById(R.id.article_title);
        // The title is filled in before the watchers are attached, so prefilling does not mark the
        // article as changed.
        if (isEdit) // 如果传入的article不为空，则为编辑文章
            articleTitle.setText(article.getTitle());
        articleContent = (EditText) findViewById(R.id.article_content);
        articleTitle.addTextChangedListener(tw);
        articleContent.addTextChangedListener(tw);
        articleCreatePhoto = (GridView) findViewById(R.id.article_create_photo);
        // Adds the plus cell before the adapter is created, so the grid starts with it.
        initPlus();
        adapter = new PublishArticleCreatePhotoAdapter(this, dataList, options);
        articleCreatePhoto.setAdapter(adapter);
        articleCreatePhoto.setOnItemLongClickListener(new OnItemLongClickListener() { // 长按删除已选图片
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press works on any cell but the last; with fewer than eight pictures the
                // last cell is the placeholder.
                if (position != dataList.size() - 1) {
                    AlertDialog dialog = new AlertDialog.Builder(PublishArticleCreateActivity.this).create();
                    dialog.setTitle("提示");
                    dialog.setMessage("您确定要移除该图片吗？");
                    // Both buttons use the same listener type, which removes the picture only for
                    // the positive button.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(position));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(position));
                    dialog.show();
                }
                return true;
            }
        });
        articleCreatePhoto.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the last cell opens the picture picker, passing the pictures already
                // chosen.
                if (position == dataList.size() - 1) {
                    ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
                    for (PublishArticleCreatePhoto pc : dataList) {
                        // 跳过末尾的加号占位项
                        if (!pc.getThumbUrl().equals("2130838024")) {
                            ImageFile file = new ImageFile(pc.getOriUrl());
                            file.setThumbPath(pc.getThumbUrl());
                            selectImages.add(file);
                        }
                    }
                    Intent intents = new Intent(PublishArticleCreateActivity.this, SelectArticlePicWindow.class); // 跳转到图片选择界面
                    // The picker receives the limit of 8 and the current selection, so it can
                    // start from it.
                    intents.putExtra("limitCount", 8); // 传入限制图片张数
                    intents.putExtra("selectImages", selectImages);
                    // Request code 1000 routes the picker's answer to the picture branch of
                    // onActivityResult.
                    startActivityForResult(intents, 1000);
                }
            }
        });
        // Runs after the adapter is set, because the fetch callback inserts into dataList and
        // notifies the adapter.
        if (isEdit) {
            getArticleContentByArticleId();
        }
    }

    /**
     * 实例化TitleBar
     */
    private void initActionBar() { // 实例化TitleBar，包括标题、点击事件等
        ActionBarBuilder builder = new ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg, null);
        // The title reads "修改文章" in edit mode and "新建文章" otherwise.
        builder.centerTextViewOptions(isEdit ? "修改文章" : "新建文章", 0);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("完成", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);
        // Installs the built bar on this activity with the app's action-bar background.
        CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    /**
     * 退出当前界面，若文章已改变则先提示确认
     */
    private void startMainActivity() {
        // Asks for confirmation only when the watcher has marked the article as changed; otherwise
        // the screen closes at once.
        if (tvHasChange) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("提示");
            dialog.setMessage("文章尚未保存，是否退出？");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * 检查是否有标题及内容，如果没有则提醒用户增加内容再操作
     */
    private boolean checkIsNull() {
        boolean result = false;
        // Checks run in order: empty title, empty body, then trimmed title longer than 50
        // characters. The first failure shows a toast and focuses its field. A title of three
        // spaces passes, since it is not empty and its trimmed length is 0.
        if (TextUtils.isEmpty(articleTitle.getText())) {
            toast("请输入标题");
            articleTitle.requestFocus();
        } else if (TextUtils.isEmpty(articleContent.getText())) {
            toast("请输入内容");
            articleContent.requestFocus();
        } else if (articleTitle.getText().toString().trim().length()>50) {
            toast("输入标题内容过长");
            articleTitle.requestFocus();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled; cancelled pickers or menus change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {   //添加文章图片后返回
                if (data != null) {
                    // When the picker returns a list, it replaces every picture in the grid.
                    ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) data.getExtras().get("selectImages");
                    if (selectImages != null && selectImages.size() > 0) {
                        // The list is cleared and the placeholder added back, so each picture is
                        // inserted just before it.
                        dataList.clear();
                        initPlus();
                        for (ImageFile file : selectImages) {
                            PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
                            pacp.setThumbUrl(file.getThumbPath());
                            // The thumb path is stored as the real URL, so the upload reads the
                            // file at the thumb path.
                            pacp.setRealUrl(file.getThumbPath());
                            pacp.setOriUrl(file.getPath());
                            dataList.add(dataList.size() - 1, pacp);
                            // Keeps at most eight cells. Adding eight pictures: the eighth
                            // insertion makes the size 9, and the removal drops the placeholder.
                            // Any further picture goes in before the last picture, which is then
                            // dropped.
                            if (dataList.size() > 8) {
                                dataList.remove(dataList.size() - 1);
                            }
                        }
                    } else {
                        // Without a list, a single picture arrives in separate extras; its thumb
                        // path is used as both the thumb and the real URL.
                        String thumbUrl = data.getStringExtra("thumbUrl");
                        String realUrl = data.getStringExtra("realUrl");
                        String oriUrl = data.getStringExtra("oriUrl");
                        PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
                        pacp.setThumbUrl(thumbUrl);
                        pacp.setRealUrl(thumbUrl);
                        pacp.setOriUrl(oriUrl);
                        dataList.add(dataList.size() - 1, pacp);
                        if (dataList.size() > 8) {
                            dataList.remove(dataList.size() - 1);
                        }
                    }
                    // Refreshes the grid once, after all insertions.
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 5001){ //保存/发布文章后返回
                // isClicking blocks a second upload while one is running; failures, cancellation
                // and responses reset it.
                if (!isClicking) {
                    isClicking = true;
                    // Reads the chosen mode from data, falling back to STATE_SAVE if no "state"
                    // extra is present.
                    state= data.getIntExtra("state", SettingManager.STATE_SAVE);
                    uploadArticleToServer();
                }
            }
        }
    }

    /**
     * 添加图片的加号
     */
    private void initPlus() {
        // The placeholder sets only a thumb URL, so its real URL is empty and the upload loop
        // skips it.
        if (dataList != null) {
            PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
            btp.setThumbUrl("2130838024");
            dataList.add(btp);
        }
    }

    /**
     * 上传文章信息
     */
    private boolean isClicking = false;
    private void uploadArticleToServer() { // 上传所有文章信息
        RequestParams params = new RequestParams();
        // The request params close attached input streams, including the zip stream opened below.
        params.setAutoCloseInputStreams(true);

        JSONArray imageUrls = new JSONArray();

        // zipFile
        String cacheFile = SettingManager.DIALOG_OTHER_APK_PATH; // 缓存文件夹地址
        // Every upload reuses and overwrites one temp zip path inside the cache folder.
        String zipTempFile = cacheFile + "/tempZipFile.zip";
        File tempFile = new File(zipTempFile);
        File tempDir = tempFile.getParentFile();
        if (!tempDir.exists()) {
            tempDir.mkdirs(); // 创建缓存目录（注意权限）
        }
        ZipOutputStream out = null;
        boolean hasFile = false;
        try {
            // If the zip file cannot be opened, the upload stops here, clears isClicking and shows
            // a failure toast.
            out = new ZipOutputStream(new FileOutputStream(tempFile));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
            isClicking = false;
            toast("文章上传失败");
            return;
        }

        // i counts every non-empty entry, remote or local, so a local picture's zip name reflects
        // its position. For example, with a remote picture followed by a local one, the local file
        // is stored as article2.jpg.
        int i = 0;
        for (PublishArticleCreatePhoto item : dataList) {
            if (TextUtils.isEmpty(item.getRealUrl())) {
                continue;
            }
            if (item.getRealUrl().startsWith("http://")) {
                imageUrls.put(item.getRealUrl());
            } else {
                hasFile = true;
                File file = new File(item.getRealUrl());
                ZipUtil.zipFiles(file, out, "", "article" + (i + 1) + ".jpg");
            }
            i++;
        }
        try {
            // The zip must be closed before it is read back for sending.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // The zip is attached only when at least one local picture went into it.
        if (hasFile) {
            try {
                FileInputStream inputStream = new FileInputStream(tempFile);
                params.put(tempFile.getAbsolutePath(), inputStream, "article" + (i + 1) + ".jpg", "zipFile", "application/zip");
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }

        params.put("imageUrls", imageUrls.toString());
        params.put("siteId", siteId + "");
        // currentFolder is dereferenced here, so the upload needs a folder from the extras.
        params.put("folderId", currentFolder.getId() + "");
        params.put("title", articleTitle.getText().toString());
        params.put("content", articleContent.getText().toString());
        params.put("type", state + "");
        String url = Urls.CreateArticle_URL;
        // Edit mode switches to the update URL and adds the article id; new articles go to the
        // create URL.
        if (isEdit) {
            url = Urls.UpdateArticle_URL;
            params.put("articleId", article.getId() + "");
        }
        // The returned handle is passed to the progress dialog below, which receives it along with
        // the dialog settings.
        RequestHandle handler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onCancel() { // 设置取消上传
                // A cancelled request reopens the guard, so "完成" can start a new upload.
                isClicking = false;
                super.onCancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isClicking = false;
                progressDialog.dismiss();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isClicking = false;
                String info = "";
                boolean succeeded = true;
                if (response != null) {
                    try {
                        // A result of "1" means success. In edit mode, the local article is
                        // rebuilt from the response data and its database row updated.
                        if (response.getString("result").equals("1")) {
                            if (isEdit) {
                                info = "修改文章成功";
                                JSONObject data = response.getJSONObject("data");
                                article.setId(Long.parseLong(data.getString("id")));
                                article.setArticleUrl(data.getString("articleUrl"));
                                article.setTitle(data.getString("title").trim());
                                article.setCreateTimestamp(Long.parseLong(data.getString("createTimestamp")));
                                // Stores folder id 0 when there is no current folder.
                                article.setFolderId(currentFolder==null?0:currentFolder.getId());
                                article.setState(data.getInt("state"));
                                article.setStatus(data.getString("status"));
                                // The display time string is derived from the timestamp just
                                // parsed.
                                article.setCreateTime(DateUtil.convertLongToDateString(article.getCreateTimestamp()));
                                article.setClientArticle(data.getString("isClientCreate").equals("1") ? true : false);
                                DBHelper.getInstance(PublishArticleCreateActivity.this).getFolderArticleDao().update(article);
                            } else if (state == SettingManager.STATE_SAVE) {
                                info = "保存文章成功";
                            } else if (state == SettingManager.STATE_PUBLISH) {
                                info = "发布文章成功";
                            }
                            toast(info);
                        } else {
                            // Server-side failure: the reason is logged and shown, and the screen
                            // stays open for another try.
                            info = response.getString("reason");
                            SeuLogUtil.error(TAG, info);
                            succeeded = false;
                            toast(info);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // Skips the dismiss when the activity is already finishing.
                if (!isFinishing()) {
                    progressDialog.dismiss();
                }
                super.onSuccess(statusCode, headers, response);
                // Closes the screen only after a success response or a response that could not be
                // read.
                if (succeeded) {
                    exitActivity();
                }
            }
        });
        // The progress dialog is created after the request is queued and is given its handle.
        progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null, "", handler);
    }

    private void exitActivity() {
        // RESULT_OK tells the caller that an article was saved, published or updated.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * 根据ID获取该文章的信息
     */
    private void getArticleContentByArticleId() { // 根据id获取文章
        RequestParams params = new RequestParams();
        // Shows an untitled progress dialog while the article is fetched.
        progressDialog = ProgressDialog.show(PublishArticleCreateActivity.this, "", "");

        params.put("siteId", siteId + "");
        // The article id is sent as a number, while siteId is sent as a string.
        params.put("articleId", article.getId());

        SeuHttpClient.getClient().post(Urls.GetArticleById_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();

                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String info = "";
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject resultdata = response.getJSONObject("data");
                            articleTitle.setText(resultdata.getString("title"));
                            content = resultdata.getString("content");
                            // Line breaks become \r\n before display; the same text is kept in
                            // content for the watcher's comparison.
                            content = content.replaceAll("\n", "\r\n");
                            articleContent.setText(content);
                            JSONArray images = resultdata.getJSONArray("images");
                            for (int i = 0; i < images.length(); i++) {
                                PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
                                // Each server image URL serves as both thumb and real URL, so the
                                // upload later sends it back in imageUrls instead of zipping it.
                                pacp.setThumbUrl((String) images.get(i));
                                pacp.setRealUrl((String) images.get(i));
                                // Inserted before the last entry, which at this point is the
                                // placeholder.
                                dataList.add(dataList.size() - 1, pacp);
                                adapter.notifyDataSetChanged();
                            }
                            if (info != null && !info.equals("")) {
                                toast(info);
                            }
                        } else {
                            // A failure reason from the server is only logged, under the
                            // site-selection screen's class name.
                            info = response.getString("reason");
                            SeuLogUtil.error(NewsSiteSelectActivity.class.getName(), info);
                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                    // The dialog is dismissed here only when a response object arrived.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

        });
    }

    @Override
    protected void onPause() {
        // Image loading is paused while the screen is not in the foreground and resumed in
        // onResume.
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageLoader.getInstance().resume();
        super.onResume();
    }

    /**
     * Remembers the grid position pressed, so the dialog's answer acts on that entry.
     */
    private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
        int position;

        public DialogInterfaceOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Removes the entry at the captured position and refreshes the grid; the
                // placeholder is not affected, because long press ignores the last cell.
                dataList.remove(position);
                adapter.notifyDataSetChanged();
            } else {
                dialog.dismiss();
            }
        }
    }
}
