/*
 * Drives the "me" profile screen: it shows the login state, avatar and name, and rows for
 * messages, favorites, file transfer, contact refresh, settings, about and error-log upload.
 * initView reads the login state from the persisted "login_user" JSON string and mirrors it into
 * MainActivity.isLogin, and onResume compares the two flags to decide whether to redraw the
 * header. Most rows send a logged-out user to the login screen instead of their target. The
 * unread-message tip follows ChatOperationUtil's local conversation count, refreshed on resume and
 * by Otto bus events received between onResume's register and onPause's unregister. Error-log
 * upload zips the log, and logged-out users first pass an image captcha keyed by a timestamp.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.my.favorite.MyFavoriteActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * toast and TAG are neither declared nor imported here, so they come from SudyActivity.
 */
public class MyMainActivity extends SudyActivity {

    /**
     * Local copy of the login state, set by initView; onResume compares it with
     * MainActivity.isLogin to notice a login or logout made on another screen.
     */
    private boolean isLogin = false;

    private RelativeLayout loginView;
    private RelativeLayout myFileLayout;// 文件传输助手
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView friendllyTipView;
    private RelativeLayout favView;
    private RelativeLayout aboutUsView;
    private TextView hasErrorLogView;
    private RelativeLayout myMsgLayout;
    /**
     * Only fetched in onCreate when the message row is enabled and the user is logged in;
     * getMsgFromNet sends it as a decimal string.
     */
    private long userId;
    private View msgView;
    private TextView hasMsgTipView;
    /**
     * Created only after the upload request has been posted; both response callbacks dismiss it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set from SeuLogUtil.checkHasErrorLog in onCreate and cleared after an upload;
     * sendLogListener refuses to submit while it is false.
     */
    private boolean ishasErrorLog = false;
    private RelativeLayout updateContactView;

    private RelativeLayout seniorSettingView;
    private RelativeLayout sendLoglayout;

    private View.OnClickListener myMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyMainActivity.this, MyMsgActivity.class);
            // A logged-out user gets the login screen, started for a result, instead of the
            // message list.
            if (isLogin == false) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivity(intent);
            }
        }
    };

    /**
     * These three views belong to the captcha dialog and are reassigned each time
     * initIdentifyCodeView inflates a new one, so getIdentifyCodePic must run after it.
     */
    private TextView identifyCodeCancelView;
    private TextView identifyCodeConfirmView;
    private ImageView identifyCodeImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_my);
        initActionBar();
        loginView = (RelativeLayout) findViewById(R.id.my_login);
        loginView.setOnClickListener(loginListener);
        friendllyTipView = (TextView) findViewById(R.id.friendlly_tip_view);
        favView = (RelativeLayout) findViewById(R.id.my_fav);
        favView.setOnClickListener(favlistener);
        userHeadView = (ImageView) findViewById(R.id.content_icon_my);
        userNameView = (TextView) findViewById(R.id.content_title_my);

        updateContactView = (RelativeLayout) findViewById(R.id.my_updateContact);
        updateContactView.setOnClickListener(updateContactListener);

        seniorSettingView = (RelativeLayout) findViewById(R.id.my_senior_setting);
        seniorSettingView.setOnClickListener(seniorSettingListener);
        aboutUsView = (RelativeLayout) findViewById(R.id.about_us);
        aboutUsView.setOnClickListener(aboutUslistener);

        myFileLayout = (RelativeLayout) findViewById(R.id.my_file_layout);
        // The file-transfer row is hidden when NanWaiTeacher is 1 and shown for any other value.
        if (Urls.NanWaiTeacher == 1) {
            myFileLayout.setVisibility(View.GONE);
        } else {
            myFileLayout.setVisibility(View.VISIBLE);
        }
        myFileLayout.setOnClickListener(fileListener);

        hasErrorLogView = (TextView) findViewById(R.id.content_has_errorlog_view);
        // The result is kept for the send-log row, even though the tip view itself is forced
        // hidden below.
        ishasErrorLog = SeuLogUtil.checkHasErrorLog();
        if (ishasErrorLog) {
            hasErrorLogView.setVisibility(View.VISIBLE);
        } else {
            hasErrorLogView.setVisibility(View.GONE);
        }
        hasErrorLogView.setVisibility(View.GONE);// 错误日志提示始终隐藏

        sendLoglayout = (RelativeLayout) findViewById(R.id.my_send_log);
        sendLoglayout.setOnClickListener(sendLogListener);

        myMsgLayout = (RelativeLayout) findViewById(R.id.my_msg);
        msgView = findViewById(R.id.my_msg_view);
        hasMsgTipView = (TextView) findViewById(R.id.content_my_msg_tip);
        // initView must run before the NeedMsg check because it sets isLogin, which decides
        // whether the conversation query is sent.
        initView();
        // The message row shows only when NeedMsg is 0; any other value hides both the row and its
        // view.
        if (Urls.NeedMsg == 0) {
            myMsgLayout.setVisibility(View.VISIBLE);
            msgView.setVisibility(View.VISIBLE);
            if (isLogin == true) {
                userId = SeuMobileUtil.getLoginUserId(this);
                getMsgFromNet();
            }
        } else {
            myMsgLayout.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
        }
        myMsgLayout.setOnClickListener(myMsgListener);

        // 屏蔽通讯录更新
        if (Urls.NeedContact == 0) {
            updateContactView.setVisibility(View.GONE);
        } else {
            updateContactView.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {

        // Any non-null, non-empty stored string counts as logged in; its content must be a JSON
        // object with a "username" key.
        String pdRes = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
        if (pdRes != null && pdRes.length() != 0) {
            isLogin = true;
            MainActivity.isLogin = isLogin;// 此处已登录

            JSONObject jObject;
            try {
                jObject = new JSONObject(pdRes);
                // A missing "username" key makes get throw JSONException, which the catch turns
                // into a logged-out local state.
                String user = jObject.get("username").toString();
                User CurrentUser = SeuMobileUtil.getCurrentUser();
                // The avatar comes from the current User object, while the name shown comes from
                // the stored JSON.
                ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(CurrentUser, userHeadView);
                userNameView.setText(user);

            } catch (JSONException e) {
                e.printStackTrace();
                isLogin = false;
                SeuLogUtil.error(e);
            }
        } else {
            // Logged out: placeholder text and image replace any previous user's header.
            isLogin = false;
            MainActivity.isLogin = isLogin;
            userNameView.setText(getResources().getString(R.string.my_nologon));
            userHeadView.setImageResource(R.drawable.nologon_my);
        }
    }

    private void initActionBar() {

        SeuActionBarView.ActionBarBuilder actionBuilder = new SeuActionBarView.ActionBarBuilder(MyMainActivity.this);
        actionBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        actionBuilder.centerViewOptions(0, null);
        actionBuilder.centerTextViewOptions("我", 0);
        // The QR-code button on the right is only added when NanWaiTeacher is 0.
        if (Urls.NanWaiTeacher == 0) {
            actionBuilder.rightViewOptions(R.drawable.app_bg, rightListener);
            actionBuilder.rightImageViewOptions(R.drawable.setup_my_qrcode);
        }
        actionBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

        SeuActionBarView actionBarView = new SeuActionBarView(this, null);
        actionBarView.init(actionBuilder);
        // Hands the built bar and its background drawable to the shared CommonActionBar holder for
        // this activity.
        CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));

    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MyMainActivity.this.finish();
        }
    };

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(MyMainActivity.this, MyCodeActivity.class);
            // Logged-out users are routed to login rather than to MyCodeActivity.
            if (isLogin == false) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                startActivity(intent);
            }
        }
    };

    /**
     * 更新通讯录
     */
    private View.OnClickListener updateContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (isLogin == false) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                // Refreshes contacts from the network for a logged-in user; logged-out users are
                // sent to login first.
                ContactUtilNew.initContactFomeNet(MyMainActivity.this, true);
            }

        }
    };

    /**
     * 高级设置
     */
    private View.OnClickListener seniorSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(MyMainActivity.this, SeniorSettingActivity.class);
            startActivity(intent);

        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, UserDetailActivity.class);

            if (isLogin == false) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                // Request code 3029 is matched in onActivityResult, which re-reads the login state
                // when the detail screen returns RESULT_OK.
                startActivityForResult(intent, 3029);
            }

        }
    };

    private View.OnClickListener favlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, MyFavoriteActivity.class);
            if (isLogin == false) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);

            } else {
                startActivity(intent);

            }
        }
    };

    private View.OnClickListener aboutUslistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MyMainActivity.this, MyAboutActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener fileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isLogin == false) {
                SeuMobileUtil.startLoginActivityForResult(MyMainActivity.this);
            } else {
                // Opens the file selector through its static helper with mode argument 2 and no
                // extra data.
                MsgFileSelectActivity.startActivity(MyMainActivity.this, 2, null);

            }
        }
    };

    private void getMsgFromNet() {
        // The user id is sent as a decimal string; results come back through the
        // HttpQueryConvsEvent handler below.
        ChatOperationUtil.httpQueryCons(MyMainActivity.this, userId + "");
    }

    // 重写退出方法
    @Override
    public void onBackPressed() {
        // Finishes this screen directly instead of using the default back handling.
        finish();
    }

    @Override
    public void onResume() {
        // Resumes the image loader paused in onPause; the bus registration is paired with the
        // unregister there, so the @Subscribe handlers only run while this screen is in front.
        ImageLoader.getInstance().resume();
        BusProvider.getInstance().register(this);

        // This uses the global flag, which may already reflect a login or logout made elsewhere
        // before initView syncs the local one.
        if (MainActivity.isLogin == true) {
            friendllyTipView.setVisibility(View.GONE);

        } else {
            friendllyTipView.setVisibility(View.VISIBLE);

        }
        if (isLogin != MainActivity.isLogin) {// 这里判断是否重新渲染头像
            initView();
        }

        if (Urls.NeedMsg == 0) {
            myMsgLayout.setVisibility(View.VISIBLE);
            msgView.setVisibility(View.VISIBLE);
            if (isLogin == true) {
                // Any positive count of locally stored conversations shows the tip; zero hides it.
                long count = ChatOperationUtil.localQueryConvCount(getApplicationContext());
                if (count > 0) {
                    hasMsgTipView.setVisibility(View.VISIBLE);
                } else {
                    hasMsgTipView.setVisibility(View.GONE);
                }
            }

        } else {
            myMsgLayout.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
        }

        // super.onResume runs last, after all view state has been updated.
        super.onResume();
    }

    @Subscribe
    // 收到新消息时更新消息提示
    public void onReciveChat(ReceiveChatMsgEvent rcq) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Urls.NeedMsg == 0) {
                    myMsgLayout.setVisibility(View.VISIBLE);
                    msgView.setVisibility(View.VISIBLE);
                    if (isLogin == true) {
                        // A new chat event shows the tip for a logged-in user without recounting
                        // conversations.
                        hasMsgTipView.setVisibility(View.VISIBLE);
                    } else {
                        hasMsgTipView.setVisibility(View.GONE);
                    }

                } else {
                    myMsgLayout.setVisibility(View.GONE);
                    msgView.setVisibility(View.GONE);
                }
            }

        });

    }

    @Subscribe
    public void onReciveChat(HttpQueryConvsEvent rcq) {
        // Recounts after the conversation query has stored its results, so the tip matches the
        // local data.
        long count = ChatOperationUtil.localQueryConvCount(getApplicationContext());
        if (count > 0) {
            hasMsgTipView.setVisibility(View.VISIBLE);
        } else {
            hasMsgTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 3029 is handled; initView re-reads the preference, so a
        // cleared "login_user" switches the header to the logged-out look.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 3029:
                Log.e("UserDetailActivity_ForResult", "注销成功");
                initView();
                break;
            }
        }
    }

    @SuppressLint("InflateParams")
    private void anonySubmitErrorLog() {
        // The millisecond timestamp is the captcha key: the same string fetches the image and is
        // later sent with the typed answer.
        String idcodeKey = System.currentTimeMillis() + "";
        initIdentifyCodeView(idcodeKey);
        getIdentifyCodePic(idcodeKey);
    }

    @SuppressLint("InflateParams")
    private void initIdentifyCodeView(final String idcodeKey) {

        // Inflated with no parent because the view is handed to the AlertDialog.
        View mView = LayoutInflater.from(this).inflate(R.layout.item_identify_code_dialog, null);
        final EditText identifyEditText = (EditText) mView.findViewById(R.id.identify_code_edittext_edit);
        identifyEditText.setHint(getResources().getString(R.string.identify_code_tip_1));
        identifyCodeImageView = (ImageView) mView.findViewById(R.id.identify_code_imageview);
        identifyCodeConfirmView = (TextView) mView.findViewById(R.id.identify_code_plsBtnConfirm);
        identifyCodeCancelView = (TextView) mView.findViewById(R.id.identify_code_plsBtnCancel);

        final AlertDialog identifyDialog = new AlertDialog.Builder(this).create();
        identifyDialog.setView(mView);
        identifyDialog.show();
        // Set after show so the dialog can only be closed through its two buttons, not by back or
        // an outside tap.
        identifyDialog.setCancelable(false);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both buttons and switches on the clicked view's id.
                switch ((int) v.getId()) {
                case R.id.identify_code_plsBtnConfirm:
                    String idcodeValue = identifyEditText.getText().toString().trim();
                    // An empty answer after trimming keeps the dialog open and shows a hint toast.
                    if (idcodeValue.length() == 0) {
                        toast(getResources().getString(R.string.identify_code_tip_2));
                        return;
                    }

                    identifyDialog.cancel();
                    submitErrorLog(Urls.Submit_Error_Log_Anony_Url, idcodeKey, idcodeValue);
                    break;

                case R.id.identify_code_plsBtnCancel:
                    identifyDialog.cancel();
                    break;
                }

            }
        };
        // 验证码图片加载完成前禁止确认
        identifyCodeConfirmView.setEnabled(false);
        identifyCodeConfirmView.setOnClickListener(clickListener);
        identifyCodeCancelView.setOnClickListener(clickListener);

    }

    private void getIdentifyCodePic(final String idcodeKey) {
        // The timestamp key contains only digits, so it goes into the query string without
        // encoding.
        String param = "key=" + idcodeKey;
        String url = String.format("%s?%s", Urls.Get_Error_Log_ValidCode_Url, param);

        if (url != null && url.length() != 0) {
            ImageLoader.getInstance().displayImage(url, identifyCodeImageView, new ImageLoadingListener() {

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Confirm is enabled only on a completed load; if loading fails or is
                    // cancelled, the user can only cancel.
                    identifyCodeConfirmView.setEnabled(true);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            });
        }
    }

    private void submitErrorLog(String Url, String idcodeKey, String idcodeValue) {

        // Set first so sendLogListener ignores repeated taps until a callback or the early return
        // below clears it.
        submiting = true;
        RequestParams rp = new RequestParams();
        // The fixed zip location is expected to be written by saveErrorLog2File just below.
        String zipPath = FileUtil.EXTERNALS_STORAGE + "/errorLog/errorLog.zip";
        File mFile = new File(zipPath);
        // 把日志生成zip流放方便上传
        SeuLogUtil.saveErrorLog2File(TAG);
        // 提交之前再次检查一遍zip文件流是否创建成功
        if (!mFile.exists()) {
            // With no zip file no request is sent: the flag is cleared, the busy state is reset
            // and the tip is hidden.
            submiting = false;
            toast("提交成功");
            ishasErrorLog = false;
            hasErrorLogView.setVisibility(View.GONE);
            return;
        } else {
            FileInputStream is;
            try {
                is = new FileInputStream(mFile);
                rp.put(mFile.getAbsolutePath(), is, "errorLog.zip", "logZip", "application/zip");

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }

        rp.put("clientType", "android");
        rp.put("iportalVersion", "21.9");
        // The device field defaults to the MD5-based serial and is replaced by the current user's
        // device value when a user is available.
        String tmpDes = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
        if (SeuMobileUtil.getCurrentUser() != null) {
            tmpDes = SeuMobileUtil.getCurrentUser().getDevice();
        }
        rp.put("imie", tmpDes);
        // The captcha fields are only sent on the anonymous path; the logged-in path passes null
        // for both.
        if (idcodeKey != null)
            rp.put("idcodeKey", idcodeKey);
        if (idcodeValue != null)
            rp.put("idcodeValue", idcodeValue);

        RequestHandle post = SeuHttpClient.getClient().post(Url, rp, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The dialog is dismissed before the base handler runs, then the user gets a
                // network-failure toast.
                progressDialog.dismiss();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                toast("提交错误日志失败，请检查您的网络");
                submiting = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                submiting = false;
                progressDialog.dismiss();
                if (response != null) {
                    try {
                        // A "result" of "1" counts as success and deletes the local log; any other
                        // value logs the server's "reason".
                        if (response.getString("result").equals("1")) {
                            toast("提交成功");
                            SeuLogUtil.deleteErrorLog();
                            ishasErrorLog = false;
                            hasErrorLogView.setVisibility(View.GONE);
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

        // The dialog is built after post returns and is given the request's handle together with
        // the message text.
        progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, "正在提交。。。", post);

    }

    /**
     * Guards against starting a second upload while one is still running.
     */
    private boolean submiting = false;

    private View.OnClickListener sendLogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checks run in order: a log must exist, no upload may be in progress, and then
            // the global login flag picks the anonymous captcha path or the direct one.
            if (ishasErrorLog == false) {
                toast("暂无日志可以提交");
                return;
            } else {
                if (submiting == false) {

                    if (MainActivity.isLogin == false) {
                        anonySubmitErrorLog();// 未登陆的是匿名提交
                    } else {
                        // 登陆用户不需要验证码确认
                        submitErrorLog(Urls.Submit_Error_Log_Url, null, null);
                    }

                }
            }
        }
    };

}
