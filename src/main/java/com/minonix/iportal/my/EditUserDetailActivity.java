/*
 * Shows and edits the logged-in user's profile: head photo, self-introduction, gender, dormitory
 * address, and lists of phone, email and instant-messaging entries. onCreate builds the views and
 * reads per-attribute edit permissions from SystemConfigUtil. It then starts ReadDataTask, which
 * loads the local User row on a background thread and records which attributes it holds. When
 * network was available at creation, getDataFromNet then posts to the server, rebuilds the three
 * contact lists and the share-permission lists, merges local and server attribute names, keeps
 * only those allowed by config and hands them to showView. Each row opens an editor under its own
 * request code, and onActivityResult applies what comes back or reloads.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人信息
 */
public class EditUserDetailActivity extends SudyActivity {

    /**
     * Backing lists for the three adapters. These same objects are handed to the adapters in
     * initViews and are afterwards only cleared and refilled, never reassigned. The item click
     * listeners index into them by position.
     */
    private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();

    /**
     * Built in initViews over the matching lists; showView calls notifyDataSetChanged on each
     * after the lists change.
     */
    private UsreDetailAdapter adapterPhone;
    private UsreDetailAdapter adapterEmail;
    private UsreDetailAdapter adapterLiveMsg;
    private LinearLayout intoPhoneLayout;
    private LinearLayout intoEmailLayout;
    private LinearLayout intoImLayout;

    private LinearLayout addPhoneLayout;
    private LinearLayout addEmailLayout;
    private LinearLayout addImLayout;

    private SimpleScrollListView phoneListView;
    private SimpleScrollListView emailListView;
    private SimpleScrollListView liveMsgListView;

    /**
     * Read once in initViews. ReadDataTask.onPostExecute queries the server only when this is
     * true, so with no network at creation the lists stay empty and showView never runs.
     */
    private boolean hasNet = false;

    /**
     * Starts as an empty User. ReadDataTask replaces it with the database row when one exists, the
     * server parse writes values into it, and showView reads the self-introduction, dormitory and
     * sex values from it.
     */
    private User user = new User();

    private LinearLayout selfNoteLayout;
    private LinearLayout sexLayout;
    private LinearLayout dormitoryLayout;
    private ImageView selefNoteShareIcon;
    private ImageView selfNoteArrowView;
    private ImageView sexArrowView;
    private ImageView dormitoryArrowView;
    private TextView selfNoteContent;
    private TextView sexView;
    private TextView dormitoryNameView;
    private TextView dormitoryShareView;
    private ImageView sexShareIcon;
    private ImageView dormitoryIcon;
    /**
     * Share-permission items for the three single-value attributes. They are rebuilt from the
     * server "shares" arrays, sent to the editors, replaced by what the editors return, and turned
     * into display text by getAttributePriviledge.
     */
    private ArrayList<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
    private ArrayList<AttributesItem> dormitoryPriviList = new ArrayList<AttributesItem>();
    private ArrayList<AttributesItem> sexPriviList = new ArrayList<AttributesItem>();
    /**
     * Per-attribute edit rules keyed by attribute id, loaded in loadRetrainSet. jSonObjectHelper
     * adds a contact entry only when its id is a key here.
     */
    private Map<String, CanUpdateTool> retrainMap;
    /**
     * Attribute names allowed by config. It stays null until loadRetrainSet runs, and
     * getDataFromNet returns before showView when it is null.
     */
    private Set<String> restrainSet = null;
    /**
     * Copied from retrainMap in loadRetrainSet. A row's click opens its editor only when its
     * content flag or share flag is true, and its arrow is hidden when both are false.
     */
    private boolean selfDescripCanUpdateContent;
    private boolean selfDescripCanUpdateShare;
    private boolean sexCanUpdateContent;
    private boolean sexCanUpdateShare;

    private boolean dormitoryCanUpdateContent;
    private boolean dormitoryCanUpdateShare;
    /**
     * Message passed to the matching editor for the case where the content may not be changed.
     */
    private String cannotUpdateSelfDesTip;
    private String cannotUpdateSexContentTip;
    private String cannotUpdateDormitoryContentTip;
    /**
     * Set true at the end of showView and kept in the saved instance state, so that a recreated
     * activity hides the loading icon.
     */
    private boolean initDone = false;
    /**
     * Set while parsing the server's "im" array when an entry is named QQ or 微信, which suppresses
     * that placeholder. Both are reset before the reload that follows request 3019.
     */
    private boolean hasQQ = false;
    private boolean hasWeiXin = false;

    private TextView sexShareView;

    private TextView selfNoteShareView;
    /**
     * Loading icon in the action bar; it is hidden once initDone is true.
     */
    private GifMovieView centerImageView;
    private ImageView headImage;
    private LinearLayout photoLayout;
    /**
     * Parsed from the stored login_user JSON in initViews and used by ReadDataTask to look up the
     * database row. It stays 0 when no JSON is stored.
     */
    private long userId;
    /**
     * Head image URL returned by ShowHeadUtil. It is the cache key when a new photo is chosen, and
     * it is resolved again first if it does not start with "http".
     */
    private String headUrl = "";
    //滑动view
    private ScrollView sv;

    //点击头像icon相关
    private View.OnClickListener listener = new View.OnClickListener() {
        // Opens the photo picker; its result comes back under request code 1000.
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(EditUserDetailActivity.this, SelectPicPopupWindow.class), 1000);
        }
    };

    /**
     * Leaves through exitActivity, so the caller always receives RESULT_OK.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * Opens the contact editor with the tapped entry, using position directly as the index into
     * listPhone. The other two item listeners do the same for email and instant messaging.
     */
    AdapterView.OnItemClickListener itemPhoneClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactSomeOneItem data = listPhone.get(position);
            intentHelper(data, "联系方式", R.drawable.phone_call, "phone");
        }
    };

    AdapterView.OnItemClickListener itemEmailClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactSomeOneItem data = listEmail.get(position);
            intentHelper(data, "邮箱", R.drawable.email, "mail");
        }
    };

    AdapterView.OnItemClickListener itemLiveMsgClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactSomeOneItem data = listLiveMsg.get(position);
            intentHelper(data, "即时通讯", R.drawable.send_msg_icon, "im");
        }
    };

    /**
     * Passes a null item, unlike the row clicks, which pass the tapped entry. It shares request
     * code 3019, so its result also triggers a full reload.
     */
    private View.OnClickListener addPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            intentHelper(null, "联系方式", R.drawable.phone_call, "phone");
        }
    };

    private View.OnClickListener addEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            intentHelper(null, "邮箱", R.drawable.email, "mail");
        }
    };

    private View.OnClickListener addImListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            intentHelper(null, "即时通讯", R.drawable.send_msg_icon, "im");
        }
    };

    /**
     * Does nothing when neither the content nor the share may be changed. Otherwise it sends the
     * current text, the share list, both flags and the refusal tip, and the result returns under
     * 3027.
     */
    private View.OnClickListener selefDescListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selfDescripCanUpdateContent || selfDescripCanUpdateShare) {
                Intent intent = new Intent(getApplicationContext(), UpdateSelfDescripActivity.class);
                intent.putExtra("selfDesContent", selfNoteContent.getText());
                intent.putExtra("selfDesPriviList", selfDesPriviList);
                intent.putExtra("selfDescripCanUpdateContent", selfDescripCanUpdateContent);
                intent.putExtra("selfDescripCanUpdateShare", selfDescripCanUpdateShare);
                intent.putExtra("cannotUpdateSelfDesTip", cannotUpdateSelfDesTip);
                startActivityForResult(intent, 3027);
            }
        }
    };

    /**
     * Same guard and extras as the self-introduction row, but for sex; the result returns under
     * 3028.
     */
    private View.OnClickListener sexListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sexCanUpdateContent || sexCanUpdateShare) {
                Intent intent = new Intent(getApplicationContext(), UpdateSexActivity.class);
                intent.putExtra("sexContent", sexView.getText());
                intent.putExtra("sexCanUpdateContent", sexCanUpdateContent);
                intent.putExtra("sexCanUpdateShare", sexCanUpdateShare);
                intent.putExtra("cannotUpdateSexContentTip", cannotUpdateSexContentTip);
                intent.putExtra("sexPriviList", sexPriviList);
                startActivityForResult(intent, 3028);
            }
        }
    };

    /**
     * Same guard and extras again for the dormitory address; the result returns under 3049.
     */
    private View.OnClickListener dormitoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dormitoryCanUpdateContent || dormitoryCanUpdateShare) {
                Intent intent = new Intent(getApplicationContext(), UpdateDormitoryActivity.class);
                intent.putExtra("dormitoryContent", dormitoryNameView.getText());
                intent.putExtra("dormitoryCanUpdateContent", dormitoryCanUpdateContent);
                intent.putExtra("dormitoryCanUpdateShare", dormitoryCanUpdateShare);
                intent.putExtra("cannotUpdateDormitoryContentTip", cannotUpdateDormitoryContentTip);
                intent.putExtra("dormitoryPriviList", dormitoryPriviList);
                startActivityForResult(intent, 3049);
            }
        }
    };

    private DBHelper dbHelper;
    /**
     * Fetches the shared DBHelper lazily on first use. ReadDataTask calls it from its background
     * thread.
     */
    DBHelper getDBHelper(){
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(getApplicationContext());
        }
        return dbHelper;
    }

    /**
     * Assigned in ReadDataTask.doInBackground.
     */
    private Dao<User, Long> userDao;

    /**
     * initViews must run before initData: it sets hasNet and restrainSet, which
     * ReadDataTask.onPostExecute reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        this.setContentView(R.layout.activity_edit_userdetail15);
        // Network state is read only here. loadRetrainSet runs next, before the arrow visibility
        // checks below, because those checks read the flags it sets.
        hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());// 判断网络是否存在
        // 加载配置属性
        loadRetrainSet();
        initActionBar();
        selefNoteShareIcon = (ImageView) findViewById(R.id.selef_note_share_icon);
        selfNoteArrowView = (ImageView) findViewById(R.id.self_note_arrow_view);
        sexArrowView = (ImageView) findViewById(R.id.sex_arrow_view);

        selfNoteContent = (TextView) findViewById(R.id.self_note_content_view);
        selfNoteLayout = (LinearLayout) findViewById(R.id.self_note_layout);
        selfNoteLayout.setOnClickListener(selefDescListener);
        sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
        sexLayout.setOnClickListener(sexListener);
        sexView = (TextView) findViewById(R.id.sex_content_textview);

        // 寝室
        dormitoryLayout = (LinearLayout) findViewById(R.id.edit_dormitory_layout);
        dormitoryLayout.setOnClickListener(dormitoryListener);
        dormitoryNameView = (TextView) findViewById(R.id.edit_dormitory_content_view);
        TextView dormitroyView = (TextView) findViewById(R.id.edit_dormitory_name);
        // The label width leaves room for four characters. With a text size of 42.0 the width is
        // (int) 43.0 * 4 = 172 px.
        dormitroyView.setLayoutParams(new LinearLayout.LayoutParams((int) (dormitroyView.getTextSize() + 1.0f) * 4,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dormitoryIcon = (ImageView) findViewById(R.id.edit_dormitory_icon);
        dormitoryArrowView = (ImageView) findViewById(R.id.edit_dormitory_arrow_view);
        // The arrow shows only when the row's click listener would actually open an editor.
        if (!dormitoryCanUpdateContent && !dormitoryCanUpdateShare) {
            dormitoryArrowView.setVisibility(View.GONE);
        } else {
            dormitoryArrowView.setVisibility(View.VISIBLE);
        }

        TextView selfNoteContentName = (TextView) findViewById(R.id.self_note_content_name);
        selfNoteContentName.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (selfNoteContentName.getTextSize() + 1.0f) * 4, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView sexContentName = (TextView) findViewById(R.id.sex_content_name);
        sexContentName.setLayoutParams(new LinearLayout.LayoutParams((int) (sexContentName.getTextSize() + 1.0f) * 4,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!selfDescripCanUpdateContent && !selfDescripCanUpdateShare) {
            selfNoteArrowView.setVisibility(View.GONE);
        } else {
            selfNoteArrowView.setVisibility(View.VISIBLE);
        }
        if (!sexCanUpdateContent && !sexCanUpdateShare) {
            sexArrowView.setVisibility(View.GONE);
        } else {
            sexArrowView.setVisibility(View.VISIBLE);
        }

        sexShareIcon = (ImageView) findViewById(R.id.sex_share_icon);

        intoPhoneLayout = (LinearLayout) findViewById(R.id.into_phone_layout);
        intoEmailLayout = (LinearLayout) findViewById(R.id.into_email_layout);
        intoImLayout = (LinearLayout) findViewById(R.id.into_im_layout);
        addPhoneLayout = (LinearLayout) findViewById(R.id.add_phone_view);
        addEmailLayout = (LinearLayout) findViewById(R.id.add_email_view);
        addImLayout = (LinearLayout) findViewById(R.id.add_im_view);

        addPhoneLayout.setOnClickListener(addPhoneListener);
        addEmailLayout.setOnClickListener(addEmailListener);
        addImLayout.setOnClickListener(addImListener);

        phoneListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_phone);
        emailListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_email);
        liveMsgListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_livemsg);
        adapterPhone = new UsreDetailAdapter(this, listPhone);
        adapterEmail = new UsreDetailAdapter(this, listEmail);
        adapterLiveMsg = new UsreDetailAdapter(this, listLiveMsg);
        phoneListView.setAdapter(adapterPhone);
        emailListView.setAdapter(adapterEmail);
        liveMsgListView.setAdapter(adapterLiveMsg);
        phoneListView.setOnItemClickListener(itemPhoneClickListener);
        emailListView.setOnItemClickListener(itemEmailClickListener);
        liveMsgListView.setOnItemClickListener(itemLiveMsgClickListener);
        centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
        if (initDone) {
            centerImageView.setVisibility(View.GONE);
        }

        // 头像
        headImage = (ImageView) findViewById(R.id.photo_view);
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
        photoLayout.setOnClickListener(listener);

        // The stored login_user JSON supplies userId, and ShowHeadUtil loads the head into
        // headImage and returns the URL kept in headUrl. On a JSON error the failure is logged and
        // userId stays 0.
        String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");

        if (userJson != null && userJson.length() > 0) {
            try {
                JSONObject obj = new JSONObject(userJson);
                userId = Long.parseLong(obj.get("userId").toString());
                // This local variable shadows the field, so the field user is not changed here.
                User user = SeuMobileUtil.getCurrentUser();
                headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        sv = (ScrollView) findViewById(R.id.scroll_view_edit_userdetail15);
        // Keeps the view at the top after layout; the result handlers below do the same.
        sv.smoothScrollTo(0, 0);
        sexShareView = (TextView) findViewById(R.id.sex_share_view);
        dormitoryShareView = (TextView) findViewById(R.id.dormitory_share_view);
        selfNoteShareView = (TextView) findViewById(R.id.self_note_share_view);
    }

    /**
     * Sets the back arrow, the title "修改信息" and the action bar background.
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, com.minonix.iportal.R.drawable.app_bg,
                backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("修改信息", 0);
        builder.actionBarBackgroundOptions(com.minonix.iportal.R.drawable.actionbar_bg_my);
        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView,
                this.getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    /**
     * Reports RESULT_OK whether or not anything was edited.
     */
    private void exitActivity() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // exitActivity already finishes; the default back handling then runs as well.
        exitActivity();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes ImageLoader while the screen is visible; onPause pauses it again.
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 跳转帮助类
     */
    private void intentHelper(ContactSomeOneItem data, String title, int iconID, String type) {
        // Every phone, email and instant-messaging edit uses request code 3019, so any successful
        // return clears the flags and reloads all data.
        Intent intent = new Intent(this, UpdateSelfInfoActivity.class);
        intent.putExtra("contactsome", data);
        intent.putExtra("actionBarTitle", title);
        intent.putExtra("iconID", iconID);
        intent.putExtra("type", type);
        startActivityForResult(intent, 3019);
    }

    /**
     * 从网络获取数据
     */
    private void getDataFromNet(final Set<String> nativeSet, final Set<String> restrainSet) {
        // nativeSet holds the attribute names ReadDataTask found set locally; restrainSet holds
        // the names config allows. The request is marked as needing login.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FindUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The three lists are emptied on each successful response, so a reload does not
                // duplicate entries. If parsing stops early, they stay empty.
                listPhone.clear();
                listEmail.clear();
                listLiveMsg.clear();
                Set<String> netSet;
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        // A result of "1" means success; any other value only logs the server's
                        // reason.
                        if (result.equals("1")) {
                            netSet = new HashSet<String>();
                            JSONObject obj = response.getJSONObject("data");
                            // Each "normal" entry has an id, a value and optional shares. Its id
                            // goes into netSet, with userName and Email matched case-insensitively
                            // and stored in fixed case, so "email" becomes "Email".
                            JSONArray normalJArray = obj.getJSONArray("normal");
                            User userNet = new User();
                            for (int i = 0; i < normalJArray.length(); i++) {
                                JSONObject normalJObj = normalJArray.getJSONObject(i);
                                String property = normalJObj.getString("id");
                                String value = normalJObj.getString("value");
                                if (property.equalsIgnoreCase("userName")) {
                                    netSet.add("userName");
                                } else if (property.equalsIgnoreCase("Email")) {
                                    netSet.add("Email");
                                } else {
                                    netSet.add(property);
                                }
                                // The sex value goes into both users. sexPriviList is cleared, and
                                // stays empty if there is no "shares" key. An empty array or an
                                // empty first string gives one item "p", while ["a","b"] gives two
                                // items, a and b.
                                if (property.equalsIgnoreCase("Gender")) {
                                    if (value != null) {
                                        userNet.setSex(value);
                                        if (user != null) {
                                            user.setSex(value);
                                        }
                                    }
                                    sexPriviList.clear();
                                    JSONArray shareJArray;
                                    if (normalJObj.has("shares")) {
                                        shareJArray = normalJObj.getJSONArray("shares");
                                        if (shareJArray == null || shareJArray.length() <= 0
                                                || shareJArray.getString(0).length() <= 0) {
                                            AttributesItem item1 = new AttributesItem();
                                            item1.setId("p");
                                            sexPriviList.add(item1);
                                        } else {
                                            for (int j = 0; j < shareJArray.length(); ++j) {
                                                AttributesItem item1 = new AttributesItem();
                                                item1.setId(shareJArray.getString(j));
                                                sexPriviList.add(item1);
                                            }
                                        }
                                    }
                                }
                                AttributesItem item1;
                                JSONArray shareJArray;
                                // The user name is copied into both users; it has no row or share
                                // list here.
                                if (property.equalsIgnoreCase("userName")) {
                                    userNet.setUserName(value);
                                    if (user != null) {
                                        user.setUserName(value);
                                    }
                                }
                                // Handled like Gender: the value goes into both users and
                                // selfDesPriviList is rebuilt by the same share rules.
                                if (property.equalsIgnoreCase("selfIntro")) {
                                    userNet.setSelefIntroduce(value);
                                    selfDesPriviList.clear();
                                    if (normalJObj.has("shares")) {
                                        shareJArray = normalJObj.getJSONArray("shares");
                                        if (shareJArray == null || shareJArray.length() <= 0 || shareJArray.getString(0).length() <= 0) {
                                            item1 = new AttributesItem();
                                            item1.setId("p");
                                            selfDesPriviList.add(item1);
                                        } else {
                                            for (int j = 0; j < shareJArray.length(); ++j) {
                                                item1 = new AttributesItem();
                                                item1.setId(shareJArray.getString(j));
                                                selfDesPriviList.add(item1);
                                            }
                                        }
                                    }
                                    if (user != null) {
                                        user.setSelefIntroduce(value);
                                    }
                                }

                                // Handled like Gender: the value goes into both users and
                                // dormitoryPriviList is rebuilt by the same share rules.
                                if (property.equalsIgnoreCase("dormitory")) {
                                    userNet.setDormitoryAddr(value);
                                    dormitoryPriviList.clear();
                                    if (normalJObj.has("shares")) {
                                        shareJArray = normalJObj.getJSONArray("shares");
                                        if (shareJArray == null || shareJArray.length() <= 0 || shareJArray.getString(0).length() <= 0) {
                                            item1 = new AttributesItem();
                                            item1.setId("p");
                                            dormitoryPriviList.add(item1);
                                        } else {
                                            for (int j = 0; j < shareJArray.length(); ++j) {
                                                item1 = new AttributesItem();
                                                item1.setId(shareJArray.getString(j));
                                                dormitoryPriviList.add(item1);
                                            }
                                        }
                                    }
                                    if (user != null) {
                                        user.setDormitoryAddr(value);
                                    }
                                }

                                // Each of these four phone-type ids becomes one entry at the front
                                // of listPhone, but only when retrainMap has its id.
                                if (property.equalsIgnoreCase("mobilePhone") || property.equalsIgnoreCase("ContactTel")
                                        || property.equalsIgnoreCase("dormitoryTel")
                                        || property.equalsIgnoreCase("Field4")) {
                                    jSonObjectHelper(normalJObj, "联系方式", listPhone);
                                }
                                // The Email attribute becomes the fixed first entry of listEmail,
                                // under the same retrainMap rule.
                                if (property.equalsIgnoreCase("Email")) {
                                    jSonObjectHelper(normalJObj, "邮箱", listEmail);
                                }
                            }

                            if (user == null) {
                                user = userNet;
                            }
                            // An attribute counts as present when the server or the local row has
                            // it.
                            if (netSet != null && nativeSet != null) {
                                if (nativeSet.size() > 0) {
                                    netSet.addAll(nativeSet);
                                }
                            }
                            // Returning here skips showView, so the cleared lists are not redrawn
                            // and initDone stays false.
                            if (restrainSet == null || netSet == null) {
                                return;
                            }
                            // Keeps only the names config allows. For example, {Gender, Email,
                            // Field4} kept against {Gender, Email} leaves {Gender, Email}.
                            netSet.retainAll(restrainSet);
                            // For each of these ids missing from netSet, an item carrying only
                            // that id is removed from listPhone; whether it matches depends on
                            // ContactSomeOneItem equality.
                            deleteHeleper(netSet, "Email");
                            deleteHeleper(netSet, "mobilePhone");
                            deleteHeleper(netSet, "ContactTel");
                            deleteHeleper(netSet, "dormitoryTel");
                            deleteHeleper(netSet, "Field4");

                            // getJSONArray throws when the key is absent, so "phone", "mail" and
                            // "im" must all be present. Otherwise the catch below is reached and
                            // showView does not run.
                            JSONArray phoneJArray = obj.getJSONArray("phone");
                            if (phoneJArray != null && phoneJArray.length() > 0) {
                                // Custom phone entries are added after the fixed ones from the
                                // "normal" array.
                                JSonArrayHelper(phoneJArray, "联系方式", listPhone);
                            }

                            JSONArray mailJArray = obj.getJSONArray("mail");
                            if (mailJArray != null && mailJArray.length() > 0) {
                                JSonArrayHelper(mailJArray, "邮箱", listEmail);
                            }

                            // The placeholder permission list gets one "p" item per IM entry; two
                            // entries give two "p" items. The loop also records whether QQ or 微信
                            // already came from the server.
                            JSONArray imJArray = obj.getJSONArray("im");
                            if (imJArray != null && imJArray.length() > 0) {
                                List<AttributesItem> permission = new ArrayList<AttributesItem>();
                                for (int i = 0; i < imJArray.length(); i++) {
                                    AttributesItem item = new AttributesItem();
                                    item.setId("p");
                                    permission.add(item);

                                    JSONObject nameJson = imJArray.getJSONObject(i);
                                    String name = nameJson.getString("name");
                                    if (name.equals("QQ")) {
                                        hasQQ = true;
                                    } else if (name.equals("微信")) {
                                        hasWeiXin = true;
                                    }
                                }
                                // A missing QQ or 微信 gets an editable placeholder. It has empty
                                // content, a fresh UUID id and is marked extra, so it counts
                                // toward the custom-entry limit in showView.
                                if (!hasQQ) {
                                    ContactSomeOneItem item = new ContactSomeOneItem();
                                    item.setId(SeuUtil.getUUID());
                                    item.setContent("");
                                    item.setName("QQ");
                                    item.setType("即时通讯");
                                    item.setExtra(true);
                                    item.setPermission(permission);
                                    listLiveMsg.add(item);
                                }
                                if (!hasWeiXin) {
                                    ContactSomeOneItem item = new ContactSomeOneItem();
                                    item.setId(SeuUtil.getUUID());
                                    item.setContent("");
                                    item.setName("微信");
                                    item.setType("即时通讯");
                                    item.setExtra(true);
                                    item.setPermission(permission);
                                    listLiveMsg.add(item);
                                }

                                // Server entries are added after the placeholders; JSonArrayHelper
                                // moves QQ to index 0 and 微信 to index 1.
                                JSonArrayHelper(imJArray, "即时通讯", listLiveMsg);
                            } else {
                                // With no IM entries from the server, both placeholders are
                                // created and share a single "p" permission.
                                List<AttributesItem> permission = new ArrayList<AttributesItem>();
                                AttributesItem item1 = new AttributesItem();
                                item1.setId("p");
                                permission.add(item1);

                                ContactSomeOneItem item = new ContactSomeOneItem();
                                item.setId(SeuUtil.getUUID());
                                item.setContent("");
                                item.setName("QQ");
                                item.setType("即时通讯");
                                item.setExtra(true);
                                item.setPermission(permission);
                                listLiveMsg.add(item);

                                ContactSomeOneItem item2 = new ContactSomeOneItem();
                                item2.setId(SeuUtil.getUUID());
                                item2.setContent("");
                                item2.setName("微信");
                                item2.setType("即时通讯");
                                item2.setExtra(true);
                                item2.setPermission(permission);
                                listLiveMsg.add(item2);
                            }
                            showView(netSet);
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler runs after the parsing, whatever the result code was.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Called from onCreate and again after request 3019 returns, so each reload goes through
        // the local read and then the server query.
        new ReadDataTask().execute();
    }

    /**
     * 更新当前用户头像是否上传字段
     */
    private void updateCurrentUser() {
        // Marks the photo as present in two places: the database row found by the login id, and
        // the stored login_user JSON with hasPhoto set to 1. The cached current user is cleared
        // before the JSON is saved. onActivityResult calls this before it resolves the head URL.
        long userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
        DBHelper dbHelper = DBHelper.getInstance(EditUserDetailActivity.this);
        try {
            Dao<User, Long> userDao = dbHelper.getUserDao();
            User _user = userDao.queryForId(userId);
            if (_user != null) {
                _user.setHasPhoto(true);
                userDao.createOrUpdate(_user);
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        // 更新当前用户
        String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
        if (userJson != null && userJson.length() > 0) {
            try {
                JSONObject obj = new JSONObject(userJson);
                obj.put("hasPhoto", 1);
                SeuMobileUtil.clearCurrentUser();
                PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * 上传头像到服务器
     *
     * @param srcPath 头像图片路径
     */
    private void uploadHeadToServer(final String srcPath) {
        // Progress dialog for the upload; onFailure and onSuccess both dismiss it.
        final ProgressDialog progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null);
        FileInputStream inputStream = null;
        try {
            // If the file can't be opened, the error is logged and the request is still posted
            // with a null stream.
            inputStream = new FileInputStream(srcPath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        RequestParams params = new RequestParams();
        params.put("file", inputStream, "file.jpg", "image/jpeg", "file");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Update_User_Photo_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            File tempPath = new File(srcPath);
                            // deleteOnExit only schedules the temporary file for deletion when the
                            // virtual machine terminates; nothing is deleted now.
                            tempPath.deleteOnExit();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The dialog is dismissed whatever result the server returned.
                progressDialog.dismiss();
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * Dispatches on request code only for RESULT_OK; any other result just scrolls back to the
     * top.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {// 修改头像返回
                // Nothing happens unless the picker returned a photoPath.
                if (data != null && data.getStringExtra("photoPath") != null) {
                    // 更新当前用户信息
                    updateCurrentUser();

                    String srcPath = data.getStringExtra("photoPath");
                    // The displayed head is the compressed, round-cornered bitmap, not the
                    // original file.
                    Bitmap bitmap = ImageUtil.compress(srcPath);
                    bitmap = ImageUtil.toRoundCorner(bitmap);
                    // 替换原来的图片
                    headImage.setImageBitmap(bitmap);
                    headImage.setDrawingCacheEnabled(true);
                    headImage.setImageBitmap(headImage.getDrawingCache());

                    // 缓存图片
                    try {
                        // The full-size decode is saved to ImageLoader's disk cache under headUrl,
                        // and the memory entry is removed, so a later load of that URL is not
                        // served the old bitmap.
                        Bitmap bitmap2 = BitmapFactory.decodeFile(srcPath);
                        // A headUrl that is not an http URL is resolved again from the current
                        // user before it is used as the cache key.
                        if (!headUrl.startsWith("http")) {
                            User user = SeuMobileUtil.getCurrentUser();
                            headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
                        }
                        ImageLoader.getInstance().getDiskCache().save(headUrl, bitmap2);
                        MemoryCacheUtils.removeFromCache(headUrl, ImageLoader.getInstance().getMemoryCache());
                    } catch (IOException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }

                    // 上传到服务器
                    uploadHeadToServer(srcPath);
                }
            } else if (requestCode == 3019) {//联系方式 邮箱返回
                // Clears the placeholder flags before reloading so that missing QQ or 微信
                // placeholders are created again.
                sv.smoothScrollTo(0, 0);
                hasQQ = false;
                hasWeiXin = false;
                initData();
            } else if (requestCode == 3027) {//返回自我介绍
                sv.smoothScrollTo(0, 0);
                if (data != null) {
                    // Text and permissions are replaced only when the editor returned them. The
                    // share text is recomputed from selfDesPriviList even when data is null.
                    if (data.getStringExtra("selfDesContent") != null) {
                        selfNoteContent.setText(data.getStringExtra("selfDesContent"));
                    }
                    if (data.getExtras().getSerializable("listPreviliege") != null) {
                        selfDesPriviList.clear();
                        selfDesPriviList.addAll((List<AttributesItem>) data.getExtras().getSerializable("listPreviliege"));
                    }
                }
                String priviledge = SeuMobileUtil.getAttributePriviledge(selfDesPriviList);
                selfNoteShareView.setText(priviledge);
            } else if (requestCode == 3028) {//修改性别返回
                sv.smoothScrollTo(0, 0);
                if (data != null) {
                    // Same handling for sex: the returned text replaces the shown value, and the
                    // returned permission list replaces sexPriviList.
                    if (data.getStringExtra("sexContent") != null) {
                        sexView.setText(data.getStringExtra("sexContent"));
                    }
                    if (data.getExtras().getSerializable("listPreviliege") != null) {
                        sexPriviList.clear();
                        sexPriviList.addAll((List<AttributesItem>) data.getExtras().getSerializable("listPreviliege"));
                    }
                }
                String priviledge = SeuMobileUtil.getAttributePriviledge(sexPriviList);
                sexShareView.setText(priviledge);

            } else if (requestCode == 3049) {//修改寝室地址返回
                sv.smoothScrollTo(0, 0);
                if (data != null) {
                    // Same handling for the dormitory address and dormitoryPriviList.
                    if (data.getStringExtra("dormitoryContent") != null) {
                        dormitoryNameView.setText(data.getStringExtra("dormitoryContent"));
                    }

                    if (data.getExtras().getSerializable("listPreviliege") != null) {
                        dormitoryPriviList.clear();
                        dormitoryPriviList.addAll((List<AttributesItem>) data.getExtras().getSerializable("listPreviliege"));
                    }

                }
                String priviledge = SeuMobileUtil.getAttributePriviledge(dormitoryPriviList);
                dormitoryShareView.setText(priviledge);
            }
        } else {
            sv.smoothScrollTo(0, 0);
        }
    }

    /**
     * Marks every contact entry editable and counts the entries flagged extra in each list. A
     * section is hidden when its list is empty, and its add button is hidden once checkLimit says
     * the count has reached the limit. A single-value row shows only when its name is in set and
     * the user holds a value for it.
     */
    private void showView(Set<String> set) {
        int listPhoneDefineCount = 0;
        int listEmailDefineCount = 0;
        int listLiveMsgDefineCount = 0;
        for (ContactSomeOneItem item : listPhone) {
            item.setCanEdit(true);
            if (item.isExtra()) {
                listPhoneDefineCount++;
            }
        }
        for (ContactSomeOneItem item : listEmail) {
            item.setCanEdit(true);
            if (item.isExtra()) {
                listEmailDefineCount++;
            }
        }
        for (ContactSomeOneItem item : listLiveMsg) {
            item.setCanEdit(true);
            if (item.isExtra()) {
                listLiveMsgDefineCount++;
            }
        }
        if (listPhone.size() > 0) {
            intoPhoneLayout.setVisibility(View.VISIBLE);
        } else {
            intoPhoneLayout.setVisibility(View.GONE);
        }
        if (listEmail.size() > 0) {
            intoEmailLayout.setVisibility(View.VISIBLE);
        } else {
            intoEmailLayout.setVisibility(View.GONE);
        }
        if (listLiveMsg.size() > 0) {
            intoImLayout.setVisibility(View.VISIBLE);
        } else {
            intoImLayout.setVisibility(View.GONE);
        }
        // With the default limit of 4, four extra phone entries hide the add button. The two IM
        // placeholders alone count as 2.
        if (checkLimit(listPhoneDefineCount)) {
            addPhoneLayout.setVisibility(View.GONE);
        } else {
            addPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (checkLimit(listEmailDefineCount)) {
            addEmailLayout.setVisibility(View.GONE);
        } else {
            addEmailLayout.setVisibility(View.VISIBLE);
        }
        if (checkLimit(listLiveMsgDefineCount)) {
            addImLayout.setVisibility(View.GONE);
        } else {
            addImLayout.setVisibility(View.VISIBLE);
        }
        String priviledge;
        if (set.contains("selfIntro") && user.getSelefIntroduce() != null) {
            selfNoteLayout.setVisibility(View.VISIBLE);
            priviledge = SeuMobileUtil.getAttributePriviledge(selfDesPriviList);
            selfNoteShareView.setText(priviledge);
            selfNoteContent.setText(user.getSelefIntroduce());
        } else {
            selfNoteLayout.setVisibility(View.GONE);
        }
        if (set.contains("dormitory") && user.getDormitoryAddr() != null) {
            dormitoryLayout.setVisibility(View.VISIBLE);
            priviledge = SeuMobileUtil.getAttributePriviledge(dormitoryPriviList);
            dormitoryShareView.setText(priviledge);
            dormitoryNameView.setText(user.getDormitoryAddr());
        } else {
            dormitoryLayout.setVisibility(View.GONE);
        }
        if (set.contains("Gender") && user.getSex() != null) {
            sexLayout.setVisibility(View.VISIBLE);
            priviledge = SeuMobileUtil.getAttributePriviledge(sexPriviList);
            sexShareView.setText(priviledge);
            // A sex value of "1" shows 男; any other value shows 女.
            sexView.setText(user.getSex().equals("1") ? "男" : "女");
        } else {
            sexLayout.setVisibility(View.GONE);
        }
        adapterPhone.notifyDataSetChanged();
        adapterEmail.notifyDataSetChanged();
        adapterLiveMsg.notifyDataSetChanged();
        // Data has been shown, so the loading icon is hidden, and initDone is kept across
        // recreation.
        initDone = true;
        if (initDone) {
            centerImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one item per array element from its id, value and name. A permission list is set only
     * when "shares" is present, by the same "p" rules as above. A failing element is logged and
     * skipped.
     */
    void JSonArrayHelper(JSONArray array, String type, List<ContactSomeOneItem> list) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject imJObj = null;
            try {
                imJObj = array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            ContactSomeOneItem item = new ContactSomeOneItem();
            try {
                item.setId(imJObj.getString("id"));
                item.setContent(imJObj.getString("value"));
                item.setName(imJObj.getString("name"));
                item.setType(type);
                List<AttributesItem> permission = new ArrayList<AttributesItem>();
                if (imJObj.has("shares")) {
                    JSONArray shareJArray = imJObj.getJSONArray("shares");
                    if (shareJArray == null || shareJArray.length() <= 0 || shareJArray.getString(0).length() <= 0) {
                        AttributesItem item1 = new AttributesItem();
                        item1.setId("p");
                        permission.add(item1);
                        item.setPermission(permission);
                    } else {
                        for (int j = 0; j < shareJArray.length(); ++j) {
                            AttributesItem item1 = new AttributesItem();
                            item1.setId(shareJArray.getString(j));
                            permission.add(item1);
                        }
                        item.setPermission(permission);
                    }
                }

                // In a non-empty list, QQ goes to index 0, 微信 to index 1 and anything else to the
                // end; in an empty list every item is appended. For example, 微信 then QQ into an
                // empty list gives [QQ, 微信].
                if (!list.isEmpty()) {
                    if (item.getName().equals("QQ")) {
                        list.add(0, item);
                    } else if (item.getName().equals("微信")) {
                        list.add(1, item);
                    } else {
                        list.add(item);
                    }
                } else {
                    if (item.getName().equals("QQ")) {
                        list.add(item);
                    } else if (item.getName().equals("微信")) {
                        list.add(item);
                    } else {
                        list.add(item);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

        }
    }

    void jSonObjectHelper(JSONObject obj, String type, List<ContactSomeOneItem> list) {
        ContactSomeOneItem item = new ContactSomeOneItem();
        try {
            String id;
            // An id of "email" in any case is stored as "Email" so that it matches the retrainMap
            // key and the netSet name.
            if (obj.getString("id").equalsIgnoreCase("email")) {
                id = "Email";
            } else {
                id = obj.getString("id");
            }
            // The item takes its edit flags and refusal tip from the config entry and is marked
            // not extra, so it does not count toward the add limit.
            if (retrainMap.containsKey(id)) {
                item.setCanUpdateShare(retrainMap.get(id).isCanUpdateShare());
                item.setCanUpdateContent(retrainMap.get(id).isCanUpdateContent());
                item.setCannotUpdateContentTip(retrainMap.get(id).getCannotUpdateContentTip());
                item.setId(id);
                item.setContent(obj.getString("value"));
                item.setName(obj.getString("name"));
                item.setType(type);
                item.setExtra(false);
                List<AttributesItem> permission = new ArrayList<AttributesItem>();
                if (obj.has("shares")) {
                    JSONArray shareJArray = obj.getJSONArray("shares");
                    if (shareJArray == null || shareJArray.length() <= 0 || shareJArray.getString(0).length() <= 0) {
                        AttributesItem item1 = new AttributesItem();
                        item1.setId("p");
                        permission.add(item1);
                        item.setPermission(permission);
                    } else {
                        for (int j = 0; j < shareJArray.length(); ++j) {
                            AttributesItem item1 = new AttributesItem();
                            item1.setId(shareJArray.getString(j));
                            permission.add(item1);
                        }
                        item.setPermission(permission);
                    }
                }
                // Front insertion reverses arrival order: mobilePhone then ContactTel gives
                // [ContactTel, mobilePhone].
                list.add(0, item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void deleteHeleper(Set<String> set, String id) {
        // Removes a phone entry only when its id was filtered out of set.
        if (!set.contains(id)) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId(id);
            listPhone.remove(item);
        }
    }

    private void loadRetrainSet() {
        // The config type selects which permission map applies.
        restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
        String type = SystemConfigUtil.getInstance(getApplicationContext()).getType();
        retrainMap = SystemConfigUtil.getInstance(getApplicationContext()).getPropertysCan(type);
        // A missing selfIntro or Gender key leaves those flags as they were, which is false on
        // first creation. Dormitory is reset explicitly.
        if (retrainMap.containsKey("selfIntro")) {
        selfDescripCanUpdateContent = retrainMap.get("selfIntro").isCanUpdateContent();
        selfDescripCanUpdateShare = retrainMap.get("selfIntro").isCanUpdateShare();
        cannotUpdateSelfDesTip = retrainMap.get("selfIntro").getCannotUpdateContentTip();
        }
        if (retrainMap.containsKey("Gender")) {
        sexCanUpdateContent = retrainMap.get("Gender").isCanUpdateContent();
        sexCanUpdateShare = retrainMap.get("Gender").isCanUpdateShare();
        cannotUpdateSexContentTip = retrainMap.get("Gender").getCannotUpdateContentTip();
        }
        if (retrainMap.containsKey("dormitory")) {
            dormitoryCanUpdateContent = retrainMap.get("dormitory").isCanUpdateContent();
            dormitoryCanUpdateShare = retrainMap.get("dormitory").isCanUpdateShare();
            cannotUpdateDormitoryContentTip = retrainMap.get("dormitory").getCannotUpdateContentTip();
        } else {
            dormitoryCanUpdateContent = false;
            dormitoryCanUpdateShare = false;
            cannotUpdateDormitoryContentTip = "";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only initDone is saved; the lists are rebuilt by the initData call in the next onCreate.
        outState.putBoolean("initDone", initDone);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the loading icon is hidden if data had loaded before the
        // activity was recreated.
        initDone = savedInstanceState.getBoolean("initDone");
        if (initDone) {
            centerImageView.setVisibility(View.GONE);
        }
    }

    /**
     * 判断属性是否达到数量限制
     */
    private boolean checkLimit(int count) {
        int MAX_NUM;
        // The limit comes from the stored maxAttrNumber, with 4 used when it is missing or empty.
        // A value of "3" makes a count of 3 return true. A non-numeric value makes
        // Integer.parseInt throw.
        String max_num = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("maxAttrNumber");
        if (max_num != null && !max_num.equals("")) {
            MAX_NUM = Integer.parseInt(max_num);
        } else {
            // 自定义属性的最大个数
            MAX_NUM = 4;
        }
        return count >= MAX_NUM;
    }

    class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {

        @Override
        protected Set<String> doInBackground(Object... arg0) {
            // Collects the name of each attribute that is non-null in the local row. Any exception
            // is logged, and whatever names were gathered so far are returned.
            Set<String> nativeSet = new HashSet<String>();
            try {
                userDao = getDBHelper().getUserDao();
                User userCopy = userDao.queryForId(userId);
                if (userCopy != null) {
                    if (userCopy.getSex() != null) {
                        nativeSet.add("Gender");
                    }
                    if (userCopy.getUserName() != null) {
                        nativeSet.add("userName");
                    }
                    if (userCopy.getMobilePhone() != null) {
                        nativeSet.add("mobilePhone");
                    }
                    if (userCopy.getTelephone() != null) {
                        nativeSet.add("ContactTel");
                    }
                    if (userCopy.getSelefIntroduce() != null) {
                        nativeSet.add("selfIntro");
                    }
                    if (userCopy.getDormitoryTel() != null) {
                        nativeSet.add("dormitoryTel");
                    }
                    if (userCopy.getField4() != null) {
                        nativeSet.add("Field4");
                    }
                    if (userCopy.getEmail() != null) {
                        nativeSet.add("Email");
                    }
                    if (userCopy.getDormitoryAddr() != null) {
                        nativeSet.add("dormitory");
                    }
                    // The field user is replaced only when a row is found for userId; otherwise
                    // the empty User stays.
                    user = userCopy;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return nativeSet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Set<String> nativeSet) {
            super.onPostExecute(nativeSet);
            // Without network at creation, nothing else loads and the lists stay empty.
            if (hasNet) {
                getDataFromNet(nativeSet, restrainSet);
            }
        }

    }
}
