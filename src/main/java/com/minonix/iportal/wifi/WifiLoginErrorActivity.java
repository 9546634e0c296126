/*
 * Shows the account status screen after a Wi-Fi portal login has failed, and keeps it in step with
 * the background login monitor. onCreate binds WifiProcess and registers a receiver for the three
 * WifiService status actions. Once the binder arrives, the monitor is restarted and a one-second
 * timer polls its status to show a retry countdown. Broadcasts update the error text, and a
 * success broadcast hands over to WifiLoginSuccessActivity. The buttons either restart the
 * monitor, or stop it and switch to WifiLoginSelfActivity. onDestroy releases the timer, the
 * binding and the receiver.
 */
package com.minonix.iportal.wifi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.net.IWifi;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.service.net.WifiStatus;
import com.minonix.iportal.service.xmpp.MessageReceiver;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @className: WifiLoginErrorActivity
 * @description: wifi登录错误
 */
public class WifiLoginErrorActivity extends SudyActivity {
    /** 账号 */
    private TextView accountView;
    /** 用户名 */
    private TextView usernameView;
    /** 登录方式 */
    private TextView loginWayView;
    /** 登录状态 */
    private TextView loginStateView;
    /** 错误信息 */
    private TextView errorInfoView;
    /** 重新登录时间 */
    private TextView reloginTimeTiew;
    /** 退出登录 */
    private TextView exitLoginView;
    /** 重新登录 */
    private TextView loginAgainView;
    /**
     * Created in timerTry once the service connects; onDestroy cancels it only when it is
     * non-null, because the activity can close before the binding completes.
     */
    private Timer timer;
    /**
     * Set to true by the "isLimitLog" intent extra or by reply code "3" from the login request;
     * either case also switches the relogin button background.
     */
    private boolean isLimitLog = false;

    /**
     * Stays null until onServiceConnected runs, so every user of this field either checks for null
     * or runs only after the connection.
     */
    IWifi.Stub wifiService;
    /**
     * Binding is asynchronous, so the countdown timer cannot start in onCreate; it starts here
     * once the binder is delivered.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            wifiService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // Casting the IBinder straight to the Stub works only when the service runs in this
            // app's process; a cross-process proxy would make the cast throw ClassCastException.
            wifiService = (IWifi.Stub)arg1;
            timerTry();
        }
    };
    private User user;

    /**
     * Registered in onCreate for the error, status and success actions only, so the final else
     * branch handles STATUS_CHANGE_ERROR.
     */
    private BroadcastReceiver receiver = new MessageReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiService.STATUS_CHANGE_STATUS)) {
                WifiStatus ws = (WifiStatus)intent.getSerializableExtra(WifiStatus.class.getName());
                // Status 1 shows a logging-in message and status 3 shows that auto login has
                // stopped; any other status leaves the text unchanged.
                if (ws.status == 1) {
                    errorInfoView.setText("正在登录...");
                }
                if (ws.status == 3) {
                    errorInfoView.setText("自动登录已经停止。");
                }
            }
            else if (action.equals(WifiService.STATUS_CHANGE_SUCCESS)) {
                // Marks the next screen as an automatic login and finishes this one, so Back does
                // not return to the error screen.
                Intent intent2 = new Intent(WifiLoginErrorActivity.this, WifiLoginSuccessActivity.class);
                intent2.putExtra("log_way_boolean", true);
                startActivity(intent2);
                finish();
            }
            else {
                // The failure reason comes from the "msg" extra and is shown both in the error
                // field and as a toast.
                String msg = intent.getStringExtra("msg");
                errorInfoView.setText("登录失败," + msg);
                toast("登录失败：" + msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout must be set before initViews looks up its views.
        setContentView(com.minonix.iportal.R.layout.activity_wifi_login_error);
        Intent intent = new Intent(WifiLoginErrorActivity.this, WifiProcess.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
        initActionBar();
        initViews();
        // initDatas must follow initViews, because it writes into the views that initViews looks
        // up.
        initDatas();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiService.STATUS_CHANGE_ERROR);
        filter.addAction(WifiService.STATUS_CHANGE_STATUS);
        filter.addAction(WifiService.STATUS_CHANGE_SUCCESS);
        registerReceiver(receiver, filter);
    }

    private void initDatas() {
        // With no current user, the account and user name fields keep their layout defaults.
        user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            if (user.getLoginName() != null) {
                accountView.setText(user.getLoginName()); // 账户
            }
            if (user.getUserName() != null) {
                usernameView.setText(user.getUserName()); // 用户名
            }
        }
        Intent intent = this.getIntent();
        // The "log_way_boolean" extra chooses the label: true shows automatic login and a missing
        // extra shows manual login.
        boolean flag = intent.getBooleanExtra("log_way_boolean", false);
        if (flag) {
            loginWayView.setText("自动登录");
        }
        else {
            loginWayView.setText("手动登录");
        }
        loginStateView.setText("出现错误");
        errorInfoView.setText("服务器无法连接");
        // The relogin listener is attached here rather than in initViews; it does nothing until
        // the service is bound.
        loginAgainView.setOnClickListener(relogListener);
        if (intent.getBooleanExtra("isLimitLog", false)) {
            loginAgainView.setBackgroundResource(R.drawable.corner_view_wifi_click_after);
            isLimitLog = true;
        }
    }

    private void timerTry() {
        reloginTimeTiew.setVisibility(View.VISIBLE);
        timer = new Timer();
        try {
            // Stopping before starting restarts the monitor, so one login attempt is made now and
            // its state can be polled.
            wifiService.stopMonitor();
            wifiService.startMonitor();// 尝试登录一下，看看状态
        }
        catch (RemoteException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // The first run comes after 1000 ms and then repeats every 1000 ms; the work is posted to
        // the UI thread because TimerTask runs on the timer's own thread and views may only be
        // changed on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = wifiService.getStatus();
                            WifiStatus ws = (WifiStatus)intent.getSerializableExtra(WifiStatus.class.getName());
                            // The countdown is hidden in states 1 and 3 and shown for every other
                            // status.
                            if (ws.status == 1 || ws.status == 3) {
                                reloginTimeTiew.setVisibility(View.GONE);
                            }
                            else {
                                // Milliseconds left until the next attempt, divided by 1000 with
                                // integer truncation; for example, a nextTryTime 5500 ms ahead
                                // shows 5 seconds.
                                long time = (ws.nextTryTime - System.currentTimeMillis()) / 1000;
                                reloginTimeTiew.setText(new StringBuilder().append(time).append("秒后重试").toString());
                            }
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void initViews() {
        accountView = (TextView)findViewById(R.id.account_view);
        usernameView = (TextView)findViewById(R.id.username_view);
        loginWayView = (TextView)findViewById(R.id.login_way_view);
        loginStateView = (TextView)findViewById(R.id.login_state_view);
        errorInfoView = (TextView)findViewById(R.id.error_info_view);
        reloginTimeTiew = (TextView)findViewById(R.id.relogin_time_view);
        exitLoginView = (TextView)findViewById(R.id.exit_login_view);
        loginAgainView = (TextView)findViewById(R.id.login_again_view);
        // Exiting turns off self login first; the next screen opens only if stopMonitor succeeds.
        exitLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that arrive before the service connects are ignored.
                if (wifiService == null) {
                    return;
                }
                // The preference is saved before the remote call, so it stays cleared even when
                // stopMonitor throws.
                PreferenceUtil.getInstance(WifiLoginErrorActivity.this.getApplicationContext()).savePersistUser(
                        "wifi_self_login", false);
                try {
                    wifiService.stopMonitor();
                    Intent intent = new Intent(WifiLoginErrorActivity.this, WifiLoginSelfActivity.class);
                    startActivity(intent);
                    finish();
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
        });
    }

    /** 重新登录按钮 */
    private View.OnClickListener relogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The same restart sequence as timerTry; the countdown timer already running picks up
            // the new status on its next tick.
            if (wifiService == null) {
                return;
            }
            try {
                wifiService.stopMonitor();
                wifiService.startMonitor();
            }
            catch (RemoteException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    };

    /**
     * The action bar's back arrow just closes this screen through exitActivity.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitActivity();
        }
    };

    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        /** actionbar左边 */
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("账户状态", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        SeuActionBarView actionBar = new SeuActionBarView(this, null);
        actionBar.init(builder);
        // The same drawable passed to actionBarBackgroundOptions is also given to CommonActionBar,
        // so the bar background matches the builder setting.
        CommonActionBar.getInstance().setActionBar(this, actionBar,
                getResources().getDrawable(R.drawable.actionbar_bg_msg));
    }

    public void exitActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped before unbinding, so no later tick keeps polling the service after
        // the activity is destroyed.
        if (timer != null) timer.cancel();
        unbindService(conn);
        // The receiver is unregistered here to balance registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }

    private boolean isWifiLogin = false;

    /**
     * Signs the request first; only a signature result with code 0 leads to a network call, and
     * the signed value is appended to the login URL as its query string while the POST body stays
     * empty.
     */
    private void doWifiLogin() {
        SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {

            @Override
            public void onResult(SignuatureUtil.CommonResult result) {
                if (result.code == 0) {
                    RequestParams params = new RequestParams();
                    // For example, a signed value a=1&b=2 gives the URL Wifi_Login?a=1&b=2.
                    String url = String.format("%s?%s", Urls.Wifi_Login, result.value.toString());
                    SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            isWifiLogin = false;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            isWifiLogin = false;
                            if (response != null) {
                                try {
                                    // getString throws JSONException when a key is absent, so a
                                    // reply without reply_msg is only logged and none of the
                                    // branches run.
                                    String reply_code = response.getString("reply_code");
                                    String reply_msg = response.getString("reply_msg");
                                    // On success, the login time and a false login-state flag are
                                    // stored before switching to the success screen.
                                    if (reply_code.equals("1")) { // reply_code为1，登录成功
                                        PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
                                                "wifi_login_time", new Date().getTime());
                                        PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
                                                "wifi_login_state", false);
                                        Intent intent = new Intent(WifiLoginErrorActivity.this,
                                                WifiLoginSuccessActivity.class);
                                        intent.putExtra("log_way_boolean", true);
                                        startActivity(intent);
                                        finish();
                                    }
                                    else if (reply_code.equals("3")) {
                                        loginAgainView.setBackgroundResource(R.drawable.corner_view_wifi_click_after);
                                        isLimitLog = true;
                                    }
                                    else {
                                        toast(reply_msg);
                                    }
                                }
                                catch (JSONException e) {
                                    SeuLogUtil.error(e);
                                }
                            }
                            // The parent handler is called after this handling, whichever reply
                            // code arrived.
                            super.onSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
                }
                else {
                    // A signature failure is only logged; no request is sent and the screen does
                    // not change.
                    SeuLogUtil.error("check-signature", "check signature error" + result.msg);
                }
            }
        });
    }
}
