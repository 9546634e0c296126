/*
 * Runs the portal's main screen, where a footer of radio buttons swaps the content_main area
 * between news, index, message or contact, and app fragments, with the choice steered by Urls
 * flags. onCreate and onResume read the persisted login record to set userId and the static
 * isLogin flag, which gates the message tab and the new-app queries. Between onResume and onPause
 * the activity is registered on the Otto bus, so chat and refresh events update the unread badge
 * and a widget event selects the news tab. Static helpers fetch newly published apps, keep their
 * ids and names as comma-joined preference strings, and show a dialog and the red dot on the app
 * tab.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.app.AppListFragment;
import com.minonix.iportal.app.AppMainFragment;
import com.minonix.iportal.app.contact.ContactFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FragmentBackEvent;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.events.WidgetGetNewsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.UpdateAppUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FooterView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose content_main container holds one fragment at a time, tracked in currentFragment.
 * Its static fields outlive any single instance, so login state, launch type and the update dot
 * can be reached from static code.
 */
@SuppressLint("CutPasteId")
public class MainActivity extends SudyActivity {

    /**
     * 当前正在展示Card
     */
    public final static int From_Type_Normal = 1;

    /**
     * 待办的Card
     */
    public final static int From_Type_Todo = 2;

    /**
     * 好友的Card
     */
    public final static int From_Type_Friend = 3;

    /**
     * 保存用户的ID
     */
    public long userId = 0;
    /**
     * Set from the login_user preference in onCreate and onResume, and saved and restored through
     * instance state; it is checked before opening the message tab and before querying new apps.
     */
    public static boolean isLogin = false;
    public static boolean isKick = false;
    /**
     * Stays 0 until a launch or new intent asks for the message tab, which sets From_Type_Normal.
     */
    public static int From_Type = 0;

    /**
     * Static so the static showRedDot can reach it; it is assigned in onCreate, so it points at
     * the view of whichever instance ran onCreate last.
     */
    private static ImageView appUpdateView;
    /**
     * Parsed from the showType extra in onNewIntent, where 1 selects the message tab and 2 the
     * index tab. Because it is static, an intent without the extra reapplies the previous value.
     */
    public static int showType = 0;

    private AppListFragment appListFragment;

    private AppMainFragment appMainFragment;

    private ContactFragment contactFragment;

    private MsgMainFragment msgFragment;

    private IndexFragment indexFragment;

    private IndexNoCardFragment indexNoCardFragment;

    private NewsFragment newsFragment;

    /**
     * True while the editable AppMainFragment is current; a back press or a tap on the content
     * area then leaves icon-edit mode instead of doing its usual work.
     */
    private boolean appFragmentBack = false;
    /**
     * Set on the first index load and never cleared in this class, so afterwards only
     * SeuMobileAppliaction.indexAppEdit decides whether index edit mode is active.
     */
    private boolean indexFragmentBack = false;

    /**
     * Listener for the startup tip dialog: the positive button opens security settings through
     * SeuMobileUtil.startSecurity, and any other button dismisses the dialog.
     */
    private DialogInterface.OnClickListener editDiaologListener1 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SeuMobileUtil.startSecurity(getApplicationContext());
            } else {
                dialog.dismiss();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String show = intent.getStringExtra("showType");
        // Integer.valueOf throws NumberFormatException on a non-numeric extra, and this method
        // does not catch it.
        if (show != null && show.length() > 0) {
            showType = Integer.valueOf(show);
        }
        // Only the matching footer button is checked here; no fragment is switched directly in
        // this method.
        if (showType == 1) {
            From_Type = From_Type_Normal;
            RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
            RadioButton rb = (RadioButton) footer.findViewById(R.id.msg_footer);
            rb.setChecked(true);
        } else if (showType == 2) {
            RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
            RadioButton rb = (RadioButton) footer.findViewById(R.id.index_footer);
            rb.setChecked(true);
        }
    }

    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // The XMPP manager is started before the layout is inflated, so the connection begins even
        // if later setup fails.
        XMPPManager xac = XMPPManager.getInstance();
        xac.start();

        // The Wi-Fi service starts only when the package name matches one specific application id.
        if (MainActivity.this.getPackageName().equals("cn.edu.nju.iportal")) {
            Intent wifiService = new Intent(MainActivity.this, WifiProcess.class);
            startService(wifiService);
        }
        setContentView(R.layout.activity_main);
        footerView = ((FooterView) findViewById(R.id.footerview));

        // Registered before any footer button is checked programmatically further down.
        footerView.setFooterOnSelectedListerner(listener);

        String loginUser = PreferenceUtil.getInstance(MainActivity.this).queryPersistSysString("login_user");
        // An empty value or "0" means logged out. In that branch only userId is reset, and isLogin
        // keeps whatever static value it already had.
        if (loginUser != null && loginUser.length() > 0 && !loginUser.equals("0")) {
            try {
                // For a record such as {"userId":42}, userId becomes 42. A missing key throws
                // JSONException and clears isLogin, while a non-numeric value throws
                // NumberFormatException, which is not caught here.
                userId = Long.parseLong((new JSONObject(loginUser)).get("userId").toString());
                isLogin = true;
            } catch (JSONException e) {
                isLogin = false;
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            userId = 0;
        }

        String show = getIntent().getStringExtra("showType");
        // At launch only the exact string "1" opens the message tab; any other value, or none,
        // loads news when IndexBarType is 0 and the index otherwise.
        if (show != null && show.equals("1")) {
            From_Type = From_Type_Normal;
            RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
            RadioButton rb = (RadioButton) footer.findViewById(R.id.msg_footer);
            rb.setChecked(true);
        } else {
            if (Urls.IndexBarType == 0) {
                loadNewsFragment("rtl");
            } else {
                loadIndexFragment("rtl");
            }
        }
        // 初始化一些相应数据到缓存中
        initSysData();

        LinearLayout layout_main = (LinearLayout) findViewById(R.id.content_main);
        // Tapping the bare content area leaves app-grid edit mode first; if that does not apply,
        // it clears the index edit flag.
        layout_main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (appFragmentBack && appMainFragment != null && appMainFragment.getAppEdit()) {
                    appMainFragment.recoverAppEdit();
                } else if (indexFragmentBack && SeuMobileAppliaction.indexAppEdit) {
                    SeuMobileAppliaction.indexAppEdit = false;
                }
            }
        });

        // 应用页面有应用更新时，显示小红点
        appUpdateView = (ImageView) findViewById(R.id.app_footer_update);

        // A news-only bar: news is checked, while the message and index tabs and their cover
        // layouts are hidden.
        if (Urls.IndexBarType == 0) {
            RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
            RadioButton rbNews = (RadioButton) footer.findViewById(R.id.news_footer);
            RadioButton rbMsg = (RadioButton) footer.findViewById(R.id.msg_footer);
            RadioButton rbIndex = (RadioButton) footer.findViewById(R.id.index_footer);
            rbNews.setChecked(true);

            rbMsg.setVisibility(View.GONE);
            rbIndex.setVisibility(View.GONE);
            findViewById(R.id.news_footer_cover).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.msg_footer_cover)).setVisibility(View.GONE);
        }
        // NeedContact set to 0 hides the message tab whatever the bar type.
        if (Urls.NeedContact == 0) {
            RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
            RadioButton rbMsg = (RadioButton) footer.findViewById(R.id.msg_footer);
            rbMsg.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.msg_footer_cover)).setVisibility(View.GONE);
        }
        // Runs after isLogin has been resolved above, which matters because the query is skipped
        // when the user is not logged in.
        queryNewAppsOncreate();

        checkMiui();

        // A click listener fires even when the message tab is already checked. Tapping it again
        // while MsgMainFragment shows a sub-page other than ConversationFragment therefore posts
        // ReloadConvFragmentEvent to return to the conversation list.
        RadioButton rbMsg = (RadioButton) footerView.findViewById(R.id.msg_footer);
        rbMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 已在消息页且当前不是会话列表时，重新加载会话列表
                if (isLogin && currentFragment instanceof MsgMainFragment) {
                    SherlockFragment fragment = ((MsgMainFragment) currentFragment).getCurrentFragment();
                    if (!(fragment instanceof ConversationFragment)) {
                        BusProvider.getInstance().post(new ReloadConvFragmentEvent());
                    }
                }
            }
        });

    }

    /**
     * Shows a one-time tip. MIUI_TIP is saved after the first check whether or not a dialog
     * appeared, so the check never repeats.
     */
    private void checkMiui() {
        boolean checkMiui = PreferenceUtil.getInstance(MainActivity.this).queryPersistSysBoolean("MIUI_TIP");
        if (!checkMiui) {
            String miui = SeuMobileUtil.getSystemProperty("ro.miui.ui.version.name");
            Log.e("checkMiui", miui);
            // A non-empty vendor UI version property selects the first message; failing that, a
            // case-insensitive manufacturer match selects the second, and other devices get no
            // dialog.
            if (miui != null && miui.length() > 0) {
                showDialog("请到安全中心→授权管理→自启动管理中，设置\"" + getResources().getString(R.string.app_name) + "\"APP开机启动");
            } else {
                if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                    showDialog("请到设置→常规→安全→纯净后台→添加程序中，设置\"" + getResources().getString(R.string.app_name) + "\"APP开机启动");
                }
            }
            PreferenceUtil.getInstance(MainActivity.this).savePersistSys("MIUI_TIP", true);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so the user must press its
     * single positive button, which goes through editDiaologListener1.
     */
    private void showDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle("提示");
        dialog.setMessage(title);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "知道了", editDiaologListener1);
        dialog.show();
    }

    /**
     * The footer badge shows the locally stored conversation count, or 0 when messaging is
     * disabled through NeedMsg. It is refreshed on resume and from the bus handlers below.
     */
    public void filterMsg() {
        if (Urls.NeedMsg == 0) {
            footerView.setBadgeViewText(0);
        } else {
            long count = ChatOperationUtil.localQueryConvCount(getApplicationContext());
            footerView.setBadgeViewText(count);
        }
    }

    /**
     * 加载新闻的Fragment
     *
     * @param ani
     */
    public void loadNewsFragment(String ani) {
        // A new instance is created on every call, so the identity check in switchFragment never
        // skips the replace. needQueryOnNet is set before the switch so the fragment queries the
        // network.
        newsFragment = NewsFragment.newInstance();
        newsFragment.needQueryOnNet = true;
        switchFragment(newsFragment);
    }

    /**
     * 加载首页的Fragment
     *
     * @param ani
     */
    public void loadIndexFragment(String ani) {
        // IndexCardType 0 picks the no-card variant. Only one of the two fields is reassigned, so
        // once indexNoCardFragment is set it stays non-null, and onKeyDown prefers it.
        if (Urls.IndexCardType == 0) {
            indexNoCardFragment = IndexNoCardFragment.newInstance();
            switchFragment(indexNoCardFragment);
        } else {
            indexFragment = IndexFragment.newInstance();
            switchFragment(indexFragment);
        }
        indexFragmentBack = true;
    }

    /**
     * 加载消息的Fragment
     *
     * @param ani
     */
    public void loadMsgFragment(String ani) {
        // NeedMsg set to 1 shows the message hub; any other value shows the contact list instead.
        if (Urls.NeedMsg == 1) {
            msgFragment = MsgMainFragment.newInstance();
            switchFragment(msgFragment);
        } else {
            contactFragment = ContactFragment.newInstance();
            switchFragment(contactFragment);
        }
    }

    /**
     * 加载应用的Fragment
     *
     * @param ani
     */
    public void loadAppFragment(String ani) {
        // AppItemHasDelete set to 1 uses the list variant with appFragmentBack false; otherwise
        // the grid variant is used, and its edit mode can be cancelled by back or a content tap.
        if (Urls.AppItemHasDelete == 1) {
            appListFragment = AppListFragment.newInstance();
            switchFragment(appListFragment);
            appFragmentBack = false;
        } else {
            appMainFragment = AppMainFragment.newInstance();
            switchFragment(appMainFragment);
            appFragmentBack = true;
        }

    }

    /**
     * Holds the fragment last placed in content_main; it is null until the first switch, which
     * onActivityResult treats as the index tab.
     */
    private SherlockFragment currentFragment;

    /**
     * Compares by reference, so repeated calls with the same instance do nothing.
     * commitAllowingStateLoss lets switches from onActivityResult or bus events happen after state
     * is saved, but the change can be lost if the activity is restored.
     */
    public void switchFragment(SherlockFragment to) {
        if (currentFragment != to) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_main, to);
            ft.commitAllowingStateLoss();
            currentFragment = to;
        }
    }

    private FooterView.FooterOnSelectedListerner listener = new FooterView.FooterOnSelectedListerner() {

        @Override
        public void onNavSelected(int itemId) {
            loadFragment(itemId);
        }
    };
    private FooterView footerView;

    /**
     * The message tab requires login; without it the login activity is started for a result, and
     * onActivityResult then either loads messages or restores the footer selection.
     */
    private void loadFragment(int itemId) {
        switch (itemId) {
            case R.id.index_footer: {
                loadIndexFragment("rtl");
            }
            break;
            case R.id.msg_footer: {
                if (isLogin) {
                    loadMsgFragment("rtl");
                } else {
                    SeuMobileUtil.startLoginActivityForResult(this);
                }
            }
            break;
            case R.id.app_footer: {
                loadAppFragment("rtl");
            }
            break;
            case R.id.news_footer: {
                loadNewsFragment("rtl");
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first and restored only in the cancelled-login branch when an app fragment is
        // still current.
        appFragmentBack = false;
        if (resultCode == RESULT_OK) {
            // After a successful result for 3002, the message tab is checked and the message or
            // contact fragment is loaded. currentFragment is then set explicitly to the instance
            // that loadMsgFragment just created.
            if (requestCode == 3002) {
                RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
                RadioButton rb = (RadioButton) footer.findViewById(R.id.msg_footer);
                rb.setChecked(true);
                loadMsgFragment("rtl");
                if (Urls.NeedMsg == 1) {
                    currentFragment = msgFragment;
                } else {
                    currentFragment = contactFragment;
                }
            } else if (requestCode == 3045) {
                // For 3045, opens a person dialog addressed to Address("b", "0") with a fixed
                // display name.
                Intent intent = new Intent(MainActivity.this, DialogPersonActivity.class);
                Address add = new Address("b", "0");
                intent.putExtra("targetId", add.toString());
                intent.putExtra("targetName", "系统信息");
                startActivity(intent);
            } else if (requestCode == 5004) {
                // For 5004, the index fragment is rebuilt from a new instance.
                loadIndexFragment("rtl");
            }
        } else {
            // Re-checks the footer button that matches currentFragment, or the index button when
            // no fragment has been shown yet; message and contact fragments have no case here, so
            // the footer is left as it is.
            if (requestCode == 3002) {
                // 从登录界面返回时调用
                RadioGroup footer = (RadioGroup) findViewById(R.id.radioGroup_footer);
                if (currentFragment == null) {
                    RadioButton rb = (RadioButton) footer.findViewById(R.id.index_footer);
                    rb.setChecked(true);
                } else {
                    if (currentFragment instanceof NewsFragment) {
                        RadioButton rb = (RadioButton) footer.findViewById(R.id.news_footer);
                        rb.setChecked(true);
                    } else if (currentFragment instanceof AppMainFragment) {
                        RadioButton rb = (RadioButton) footer.findViewById(R.id.app_footer);
                        rb.setChecked(true);
                        appFragmentBack = true;
                    } else if (currentFragment instanceof AppListFragment) {
                        RadioButton rb = (RadioButton) footer.findViewById(R.id.app_footer);
                        rb.setChecked(true);
                        appFragmentBack = true;
                    } else if (currentFragment instanceof IndexFragment) {
                        RadioButton rb = (RadioButton) footer.findViewById(R.id.index_footer);
                        rb.setChecked(true);
                    } else if (currentFragment instanceof IndexNoCardFragment) {
                        RadioButton rb = (RadioButton) footer.findViewById(R.id.index_footer);
                        rb.setChecked(true);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 按两次返回键退出应用程序
    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    public void exitActivity() {
        finish();
    }

    /**
     * Only the fragment names "msg", "my" and "app" close the activity; other names are ignored.
     */
    @Subscribe
    public void onFragmentBack(FragmentBackEvent event) {
        if (event.fragmentName.equals("msg") || event.fragmentName.equals("my") || event.fragmentName.equals("app")) {
            exitActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bus registration lasts from onResume to onPause, so events posted while paused are
        // missed; onResume calls filterMsg to catch up the badge.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Same login parsing as in onCreate, repeated so a login made in another activity takes
        // effect on return.
        String loginUser = PreferenceUtil.getInstance(MainActivity.this).queryPersistSysString("login_user");
        if (loginUser != null && loginUser.length() > 0 && !loginUser.equals("0")) {
            try {
                userId = Long.parseLong((new JSONObject(loginUser)).get("userId").toString());
                isLogin = true;
            } catch (JSONException e) {
                isLogin = false;
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            userId = 0;
        }
        filterMsg();
        queryNewAppsOnresume();

        // The list passed to queryDone is not used; showRedDot recomputes the dot from the
        // UpdateApp table and the stored new-app names.
        UpdateAppUtil updateApp = new UpdateAppUtil(activity);
        updateApp.setQueryNetListener(new QueryNetListener<UpdateApp>() {
            @Override
            public void queryDone(List<UpdateApp> list) {

                showRedDot(activity);
            }
        });
        updateApp.query();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // The help overlay is requested on each focus gain, but only when both the card index
            // and the full tab bar are enabled.
            if (Urls.IndexCardType != 0 && Urls.IndexBarType != 0) {
                SeuUtil.addHelpPage(this, R.layout.popwindow_homepage_helper, "app_helper_page");
            }
        }

    }

    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent event) {
        // Otto delivers on the posting thread, so the badge update is moved to the UI thread; the
        // three overloads differ only by the event type they subscribe to.
        MainActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                filterMsg();
            }
        });

    }

    @Subscribe
    public void onReciveChat(RefreshMainActivityEvent event) {
        MainActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                filterMsg();
            }
        });

    }

    @Subscribe
    public void onReciveChat(HttpQueryConvsEvent event) {
        MainActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                filterMsg();
            }
        });
    }

    @Subscribe
    public void onReciveChat(final WidgetGetNewsEvent event) {
        // The ids are parsed with Long.parseLong, so a non-numeric siteId or columnId throws
        // before the news tab is selected.
        String siteId = event.siteId;
        String columnId = event.columnId;
        String columnName = event.columnName;

        NavigationRss rss = new NavigationRss();
        rss.setSort(-1);
        rss.setColumnId(Long.parseLong(columnId));
        rss.setName(columnName);
        rss.setSiteId(Long.parseLong(siteId));
        // The column is stored as the tempRss extra on this activity's intent, and the news tab is
        // then checked on the UI thread.
        getIntent().putExtra("tempRss", rss);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RadioGroup footer = (RadioGroup) MainActivity.this.findViewById(R.id.radioGroup_footer);
                RadioButton rb = (RadioButton) footer.findViewById(R.id.news_footer);
                rb.setChecked(true);
            }
        });
    }

    // 2秒之内按下返回键两次，退出程序；否则，提示再按一次退出程序
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // A back key-down is handled in priority order: leave app-grid edit mode, then leave index
        // edit mode, then show the exit toast, then exit. Each of these cases consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 如果按返回键的时候，处于图标管理状态的话，图标不可编辑
            if (appFragmentBack && appMainFragment != null && appMainFragment.getAppEdit()) {
                appMainFragment.recoverAppEdit();
            } else if (indexFragmentBack && SeuMobileAppliaction.indexAppEdit) {
                SeuMobileAppliaction.indexAppEdit = false;
                // indexNoCardFragment is preferred whenever it has ever been created; otherwise
                // indexFragment is used.
                if (indexNoCardFragment != null) {
                    indexNoCardFragment.setDelImageState();
                } else {
                    indexFragment.setDelImageState();
                }
            } else if ((System.currentTimeMillis() - exitTime) > 2000) {
                toast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {

                Intent i = new Intent(MainActivity.this, PersistentService.class);
                stopService(i);

                finish();
                // System.exit ends the whole process after finish, so the static fields of this
                // class are reset on the next launch.
                System.exit(0);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isLogin is static and would reset to false in a recreated process, so it is carried
        // through the saved bundle.
        outState.putBoolean("isLogin", isLogin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isLogin = savedInstanceState.getBoolean("isLogin");
    }

    /**
     * Stores a fixed Base_Line value each time onCreate runs.
     */
    private void initSysData() {
        PreferenceUtil.getInstance(MainActivity.this).savePersistSys("Base_Line", "21.9");
    }

    /**
     * 判断新应用
     */
    private void queryNewAppsOnresume() {
        // The query is limited to once a day: it runs only when DateUtil.isInOneDay says the
        // cached QUERY_CHECKED_TIME and now are not within one day. onSuccess updates that
        // timestamp.
        if (Urls.NewAppType != 0) {
            long checkedTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong("QUERY_CHECKED_TIME");
            if (isLogin && !DateUtil.isInOneDay(checkedTime, System.currentTimeMillis())) {
                long time = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("NEW_APPS_TIME");
                queryNewAppsFromNet(MainActivity.this, time);
            }
        }
    }

    /**
     * Unlike the resume variant, this one skips the daily check and queries on every create while
     * logged in.
     */
    private void queryNewAppsOncreate() {
        if (Urls.NewAppType != 0) {
            if (isLogin) {
                long time = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("NEW_APPS_TIME");
                queryNewAppsFromNet(MainActivity.this, time);
            }
        }
    }

    /**
     * 从网络获取新应用
     *
     * @param context
     */
    public static void queryNewAppsFromNet(final Context context, long timeStamp) {
        // Sends the stored NEW_APPS_TIME as fromTime; a successful response replaces it with the
        // server's lastPubTime.
        if (Urls.NewAppType != 0) {
            RequestParams params = new RequestParams();
            params.put("fromTime", timeStamp);
            params.put("clientType", "android");
            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(context, Urls.Query_New_Apps, params, new SudyJsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The check time is saved on every success callback, even when result is not
                    // "1" or parsing fails, so the daily limit still applies.
                    PreferenceUtil.getInstance(context).saveCacheSys("QUERY_CHECKED_TIME", System.currentTimeMillis());
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                JSONObject data = response.getJSONObject("data");
                                long time = data.getLong("lastPubTime");
                                JSONArray array = data.getJSONArray("apps");
                                String newAppIds = PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS");
                                String names = PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_NAMES");
                                // Ids and names are appended to the stored lists. For example, a
                                // stored "" plus apps 7 and 9 gives ",7,9", which the strip below
                                // turns into "7,9"; a stored "3" gives "3,7,9". Duplicates are
                                // kept.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject appJson = array.getJSONObject(i);
                                    newAppIds = newAppIds + "," + appJson.getString("appId");
                                    names = names + "," + appJson.getString("appName");
                                }
                                // Only one leading comma is removed, which is the comma added when
                                // the stored string was empty.
                                if (newAppIds.startsWith(",")) {
                                    newAppIds = newAppIds.substring(1, newAppIds.length());
                                }
                                if (names.startsWith(",")) {
                                    names = names.substring(1, names.length());
                                }
                                PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_NAMES", names);
                                PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_TIME", time);
                                PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_IDS", newAppIds);

                                // 确认提示框
                                if (names.length() > 0) {
                                    showDialog(context, names);
                                }
                                // 小红点
                                showRedDot(context);
                            } else {
                                SeuLogUtil.error(toString(), response.getString("reason"));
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
    }

    /**
     * Removes one id from NEW_APPS_IDS. Wrapping the list in commas makes only whole ids match:
     * "3,7,9" minus 7 becomes ",3,7,9,", then ",3,9,", then "3,9". NEW_APPS_NAMES is left
     * unchanged, so the red dot does not change.
     */
    public static void deleteNewApp(Context context, long newAppId) {
        if (Urls.NewAppType != 0) {
            String newAppIds = PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS");
            if (newAppIds.length() > 0) {
                newAppIds = "," + newAppIds + ",";
            }
            newAppIds = newAppIds.replaceAll("," + newAppId + ",", ",");
            if (newAppIds.startsWith(",")) {
                newAppIds = newAppIds.substring(1, newAppIds.length());
            }
            if (newAppIds.endsWith(",")) {
                newAppIds = newAppIds.substring(0, newAppIds.length() - 1);
            }
            PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_IDS", newAppIds);
        }
    }

    private static void showDialog(Context context, String names) {
        if (Urls.NewAppType != 0) {
            // split drops trailing empty strings, so the length-0 return only happens for a string
            // made entirely of commas; an empty string gives one empty element.
            String[] nameArr = names.split(",");
            if (nameArr.length == 0) {
                return;
            }
            String nameStr = "";
            // Four or more names are cut to the first three plus the total count. For example,
            // "A,B,C,D,E" becomes "有A,B,C等5个新应用发布啦，", while shorter lists are used whole.
            if (nameArr.length >= 4) {
                String subNames = "";
                for (int i = 0; i < nameArr.length; i++) {
                    if (i < 3) {
                        subNames = subNames + nameArr[i] + ",";
                    }
                }
                if (subNames.endsWith(",")) {
                    subNames = subNames.substring(0, subNames.length() - 1);
                }
                nameStr = "有" + subNames + "等" + nameArr.length + "个新应用发布啦，";
            } else {
                nameStr = names + "发布啦，";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            AlertDialog dialog = builder.create();
            dialog.setTitle("提示");
            dialog.setMessage(nameStr + "快来看看吧！");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "查看详情", new EditDialog(context));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new EditDialog(context));
            dialog.show();
        }
    }

    /**
     * The dot is visible when any UpdateApp row exists or NEW_APPS_NAMES is non-empty, and hidden
     * otherwise. Any exception is logged and leaves the view as it was.
     */
    private static void showRedDot(Context context) {
        try {
            Dao<UpdateApp, Long> updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
            List<UpdateApp> list = updateAppDao.queryForAll();
            String names = PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_NAMES");
            if (list.size() > 0 || names.length() > 0) {
                appUpdateView.setVisibility(View.VISIBLE);
            } else {
                appUpdateView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
}
