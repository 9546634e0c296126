/*
 * Shows the advanced settings screen, where each row opens a related screen or acts in place: home
 * component setup, cache clearing, message settings, gesture lock, home app row count and device
 * management. onCreate first refreshes the static MainActivity.isLogin flag from persisted login
 * data, then builds the action bar and wires each row. Rows are shown or hidden from the static
 * Urls flags and the persisted "supportMutiDevice" value. The message, lock and device rows read
 * the login flag at click time and start the login flow instead when it is false. The cache label
 * is filled on open and again after each clear, and the login flag is saved and restored with
 * instance state.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.lock.LockSettingActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SeniorSettingActivity extends SudyActivity {

    /**
     * Home component setup row, visible only when Urls.IndexCardType is exactly 1.
     */
    private RelativeLayout hpSetView;

    private RelativeLayout clearView;
    private RelativeLayout settingView;
    private RelativeLayout gestureLockView;
    private RelativeLayout indexAppRowsView;
    private RelativeLayout deviceManageView;

    private TextView clearSizeView;
    private TextView indexAppRowsNumView;
    private ProgressDialog progressDialog = null;
    /**
     * Only written by initView, which copies it into MainActivity.isLogin; the click listeners
     * read that static field, not this one.
     */
    private boolean isLogin = false;


    private OnClickListener settingListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (!MainActivity.isLogin) {
                SeuMobileUtil.startLoginActivityForResult(SeniorSettingActivity.this);
            } else {
                Intent intent = new Intent(SeniorSettingActivity.this, MsgSettingManagerActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Opens the lock register screen when no password is stored and the lock settings screen when
     * one is, after the same login check as the message row.
     */
    private OnClickListener gestureLockSettingListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (!MainActivity.isLogin) {
                SeuMobileUtil.startLoginActivityForResult(SeniorSettingActivity.this);
            } else {
                // Stays null, and so selects the register screen, when the user id is 0, no lock
                // JSON is stored, or parsing fails; JSONObject.get also throws when "password" is
                // absent, which lands in the catch.
                String lockPD = null;

                long userID = SeuMobileUtil.getLoginUserId(getApplicationContext());

                if (userID != 0) {
                    // The key is per user, e.g. user id 42 reads "gestureLock42".
                    String lockJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
                            "gestureLock" + userID);
                    if (lockJson != null && lockJson.length() > 1) {
                        JSONObject lockJo;
                        try {
                            lockJo = new JSONObject(lockJson);
                            lockPD = lockJo.get("password").toString();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    }
                }


                if (lockPD == null) {
                    Intent intent = new Intent(SeniorSettingActivity.this, LockRegisterActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SeniorSettingActivity.this, LockSettingActivity.class);
                    startActivity(intent);
                }

            }
        }
    };

    /**
     * Runs wholly on the UI thread: the dialog is shown and dismissed within this call. It clears
     * four directories, both image loader caches and both preference cache sets, then sizes the
     * same four directories again so the label shows what is left.
     */
    private OnClickListener clearlistener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            progressDialog = CommonProgressDialog.createCommonProgressDialog(SeniorSettingActivity.this,
                    progressDialog, "正在清理缓存。。。");
            File cacheFile = StorageUtils.getCacheDirectory(SeniorSettingActivity.this);
            String cropFilePath = FileUtils.getDirectory(SeuUtil.SUDY_TAG);
            File cropFile = new File(cropFilePath);
            File tempFile = getApplicationContext().getCacheDir();
            File downFile = new File(FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/");
            SeuUtil.clearFiles(cacheFile, cropFile, tempFile, downFile);
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
            PreferenceUtil.getInstance(getApplicationContext()).clearCacheSys();
            PreferenceUtil.getInstance(getApplicationContext()).clearCacheUser();
            progressDialog.dismiss();
            // Measured after clearing, so anything not removed is still counted.
            String size = SeuUtil.getFileSizeStr(cacheFile, cropFile, tempFile, downFile);
            clearSizeView.setText(size);
        }
    };


    /**
     * initView must run before the rows are used, because the click listeners depend on the static
     * login flag it sets.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_senior_setting);

        initView();

        initActionBar();

        hpSetView = (RelativeLayout) findViewById(R.id.my_hp_setting);

        hpSetView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SeniorSettingActivity.this, ComponmentConfigActivity.class);
                startActivity(intent);
            }
        });

        if (Urls.IndexCardType == 1) {
            hpSetView.setVisibility(View.VISIBLE);
        } else {
            hpSetView.setVisibility(View.GONE);
        }


        clearView = (RelativeLayout) findViewById(R.id.my_clear);
        clearView.setOnClickListener(clearlistener);
        clearSizeView = (TextView) findViewById(R.id.content_detail_my2);
        settingView = (RelativeLayout) findViewById(R.id.my_setting);

        settingView.setOnClickListener(settingListener);

        final View up = findViewById(R.id.spec_msg_up);
        final View middle = findViewById(R.id.spec_msg_middle);
        final View down = findViewById(R.id.spec_msg_down);
        // IndexBarType 1 shows the message settings row together with its three separator views;
        // any other value hides all four.
        if (Urls.IndexBarType == 1) {
            settingView.setVisibility(View.VISIBLE);

            up.setVisibility(View.VISIBLE);
            middle.setVisibility(View.VISIBLE);
            down.setVisibility(View.VISIBLE);
        } else {
            settingView.setVisibility(View.GONE);

            up.setVisibility(View.GONE);
            middle.setVisibility(View.GONE);
            down.setVisibility(View.GONE);
        }

        gestureLockView = (RelativeLayout) findViewById(R.id.gesture_lock_setting);
        gestureLockView.setOnClickListener(gestureLockSettingListener);

        indexAppRowsView = (RelativeLayout) findViewById(R.id.index_rows_setting);
        indexAppRowsNumView = (TextView) findViewById(R.id.index_rows_setting_detail);

        // The current row count is shown as text, and that same text is passed to the picker as
        // the preselected value.
        indexAppRowsNumView.setText(SeuMobileUtil.getIndexAppRows(getApplicationContext()) + "");

        indexAppRowsView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Request code 3040 is matched in onActivityResult, which refreshes this label.
                Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
                intent.putExtra("option", 4);
                intent.putExtra("linesSelect", indexAppRowsNumView.getText());
                startActivityForResult(intent, 3040);
            }
        });

        // Unlike the home setup row, this row is hidden only for 0: with IndexCardType 2 the home
        // setup row is hidden but this one stays visible.
        if (Urls.IndexCardType == 0) {
            indexAppRowsView.setVisibility(View.GONE);
        }


        deviceManageView = (RelativeLayout) findViewById(R.id.my_device_setting);
        final View v = findViewById(R.id.spec_devide_line);
        // The device row and its divider are shown, and the listener attached, only when the
        // stored value is exactly "1".
        if (PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("supportMutiDevice").equals("1")) {
            deviceManageView.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
            deviceManageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The intent is built before the login check but is used only when the user is
                    // logged in.
                    Intent intent = new Intent(SeniorSettingActivity.this, UserDeviceManageActivity.class);
                    if (!MainActivity.isLogin) {
                        SeuMobileUtil.startLoginActivityForResult(SeniorSettingActivity.this);
                    } else {
                        startActivity(intent);
                    }
                }
            });
        } else {
            deviceManageView.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }

        // 缓存文件计算

        File cacheFile = StorageUtils.getCacheDirectory(this);
        String cropFilePath = FileUtils.getDirectory(SeuUtil.SUDY_TAG);
        File cropFile = new File(cropFilePath);
        File tempFile = getCacheDir();
        File downFile = new File(FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/");
        // Sizes are computed only when external storage is mounted; otherwise the label is set to
        // "0KB" without measuring.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String size = SeuUtil.getFileSizeStr(cacheFile, cropFile, tempFile, downFile);
            clearSizeView.setText(size);
        } else {
            toast("内存卡不可用！");
            clearSizeView.setText("0KB");
        }

    }


    /**
     * Treats the user as logged in when the persisted "login_user" string is non-null and
     * non-empty, and publishes the result to the static flag that other screens share.
     */
    private void initView() {

        String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");

        if (userJson != null && userJson.length() > 0) {
            isLogin = true;
        } else {
            isLogin = false;
        }
        MainActivity.isLogin = isLogin;
    }



    /**
     * Back arrow finishes the screen; the title is fixed text with the "my" action bar background.
     */
    private void initActionBar() {
        ActionBarBuilder builder = new ActionBarBuilder(this);

        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("高级设置", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);

        CommonActionBar.getInstance().setActionBar(this, barView,
                getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Acts only on RESULT_OK. Code 3002 re-reads login state, and 3040 re-reads the row count from
     * stored settings rather than from the returned data.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 3002) {
                initView();
            }
            if (requestCode == 3040) {
                indexAppRowsNumView
                        .setText(SeuMobileUtil.getIndexAppRows(getApplicationContext()) + "");
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLogin", MainActivity.isLogin);
    }

    /**
     * Runs after onCreate, so the saved flag overwrites the value initView just computed.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
    }
}
