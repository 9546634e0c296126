/*
 * Installs, updates, opens and uninstalls portal micro-apps and keeps their local ORMLite records
 * in step with the server. Installs and updates both run the same way: a Wi-Fi check, then a login
 * or permission check, then the zip is downloaded and unzipped into the app's own directory. After
 * that the code branches on app type and install mode, fetches component data, reports the install
 * to the server, saves a MicroApp row and fires InstallListener. Opening goes from openAppMethod
 * to openAppMethod1, normalOpenApp, openAppOnNet and finally openApp, guarded by the static
 * isOpening flag. That flag must be cleared on every exit. The context, progress dialog, DAOs and
 * the target, needInstallToNet and needProgressDialog flags are static and shared through one
 * lazily created instance, so callers configure it with a getInstance overload and then set
 * listeners before starting an install or update.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用操作工具类
 */
@SuppressLint("DefaultLocale")
public class AppOperationUtil {
    /**
     * Shared by every instance and overwritten by each getInstance call and by the one-argument
     * constructor. Non-static methods use it for dialogs, preferences, database access and
     * starting activities, so it holds whichever context was set most recently.
     */
    private static Context mCtx;
    /**
     * Reused across downloads and opens. The CommonProgressDialog factory methods receive the
     * current dialog and return the one to keep, so every create call reassigns this field.
     */
    private static ProgressDialog progressDialog;
    /**
     * Lazily created singleton returned by every getInstance overload and by the listener setters.
     */
    private static AppOperationUtil util;
    /**
     * Cached by getHelper from the mCtx set at the first call; later context changes do not
     * replace it.
     */
    private static DBHelper dbHelper;

    /**
     * openApp sets this to 2 when launching a native app throws. Nothing in this class sets it
     * back to 0.
     */
    public static int sign = 0; // 0：程序正常， 2：打开应用出错

    // 为true时安装下载显示普通进度对话框，并且不从服务器获取应用组件
    private static boolean target = false;

    // 应用是否需要安装到服务器
    private static boolean needInstallToNet = true;

    // 是否需要下载对话框
    private static boolean needProgressDialog = true;

    /**
     * Re-fetched from the helper before most uses. The install callbacks in openAppMethod1 read it
     * after the install path has assigned it in insertMicroApp or downloadZip.
     */
    private static Dao<MicroApp, Long> appDao;
    /**
     * Told whether an install or update finished. The install flow invokes it from download,
     * component and server callbacks. Several of those calls are not null-checked, so set it
     * before calling installApp, updateApp or installDefaultApp.
     */
    private InstallListener installListener;
    /**
     * Notified by openApp when starting a native app's activity throws.
     */
    private LoadFaliureListener loadFaliureListener;
    /**
     * Handle of the most recent open-permission request, kept so the delayed loading dialog can
     * cancel it.
     */
    public static RequestHandle appOpenHandler;
    /**
     * Notified after the user confirms uninstalling an app that the server reports as deleted by
     * an administrator.
     */
    private UnloadClickListener unloadClickListener;
    // 是否正在打开应用这个过程中
    public static boolean isOpening = false;

    /**
     * Assigned from the helper in insertMicroApp, openAppMethod1 and updateFromApp before each
     * use.
     */
    private Dao<UpdateApp, Long> updateAppDao;

    /**
     * Callback for a failed launch of a native app, raised from openApp's exception handler.
     */
    public interface LoadFaliureListener {
        public void loadFaliure();
    }

    /**
     * Callback run after a confirmed uninstall, so the caller can refresh its app list.
     */
    public interface UnloadClickListener {
        public void unloadClick();
    }

    /**
     * Posted 800 ms after an open request starts. The loading dialog is shown only if the request
     * is still pending at that moment, so a fast server answer never flashes a dialog.
     */
    Runnable progressDialogUpdater = new Runnable() {

        @Override
        public void run() {
            // When the response has already arrived, isOpening has been cleared and the dialog is
            // skipped. Passing appOpenHandler lets the dialog cancel the HTTP request, which
            // reaches the handler's onCancel.
            if (isOpening && appOpenHandler != null) {
                progressDialog = CommonProgressDialog
                        .createCommonProgressDialog(mCtx, progressDialog,
                                "正在加载...", appOpenHandler);
            }
        }
    };

    /**
     * Writes the static mCtx, so creating any instance changes the context that the singleton uses
     * too.
     */
    public AppOperationUtil(Context _mCtx) {
        mCtx = _mCtx;
    }

    /**
     * Leaves every static field as it is; getInstance uses this constructor to create the
     * singleton.
     */
    public AppOperationUtil() {
    }

    /**
     * Resets target to false and needInstallToNet to true. needProgressDialog keeps whatever the
     * previous caller set.
     */
    public static AppOperationUtil getInstance(Context _mCtx,
                                               ProgressDialog _progressDialog) {
        mCtx = _mCtx;
        progressDialog = _progressDialog;
        if (util == null) {
            util = new AppOperationUtil();
        }

        target = false;

        needInstallToNet = true;
        return util;
    }

    /**
     * Does not touch progressDialog, so the dialog left by an earlier call is reused. It is the
     * only overload that lets callers turn the download dialog off.
     */
    public static AppOperationUtil getInstance(Context _mCtx,boolean _needProgressDialog,
                                               boolean _target) {
        mCtx = _mCtx;
        if (util == null) {
            util = new AppOperationUtil();
        }
        needInstallToNet = true;
        target = _target;
        needProgressDialog = _needProgressDialog;
        return util;
    }

    /**
     * 获取应用操作工具类
     *
     * @param progressDialog
     * @param _target        若为true，则在安装下载时弹出的是普通的进度对话框（只显示转轮）
     * @return
     */
    public static AppOperationUtil getInstance(Context _mCtx,
                                               ProgressDialog _progressDialog, boolean _target) {
        // Forces needInstallToNet and needProgressDialog back to true. With _target true,
        // downloads show a plain spinner instead of a kilobyte progress bar, and setAppComponent
        // skips the server component fetch.
        mCtx = _mCtx;
        progressDialog = _progressDialog;
        target = _target;
        needInstallToNet = true;
        needProgressDialog = true;
        if (util == null) {
            util = new AppOperationUtil();
        }
        return util;
    }

    /**
     * 获取应用操作工具类
     *
     * @param progressDialog
     * @param _target         若为true，则在安装下载时弹出的是普通的进度对话框（只显示转轮）
     * @param _needInstallToNet 是否需要安装到服务端
     * @return
     */
    public static AppOperationUtil getInstance(Context _mCtx,
                                               ProgressDialog _progressDialog, boolean _target,
                                               boolean _needInstallToNet) {
        // Used by openAppMethod1 with _needInstallToNet false. With that setting installToNetOrNot
        // stores the app locally and fires success without posting to the install URL.
        mCtx = _mCtx;
        progressDialog = _progressDialog;
        target = _target;
        needInstallToNet = _needInstallToNet;
        needProgressDialog = true;
        if (util == null) {
            util = new AppOperationUtil();
        }
        return util;
    }

    /**
     * Lazy cache; the first mCtx to reach here decides which helper instance is kept.
     */
    private static DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    /**
     * 安装应用
     *
     * @param app
     */
    public void installApp(final IportalApp app) {
        // A null app is ignored silently and no listener is called.
        if (app == null) {
            return;
        }
        // Apps still being built are not downloaded; the user sees the app's forenotice text
        // instead.
        if (app.isBuilding()) {
            ToastUtil.show(app.getForenotice());
            return;
        }
        // The check happens before any download so the user can decline mobile data.
        final ConnectivityManager connectionManager = (ConnectivityManager) mCtx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        // No active network at all counts as a failure and is reported to the listener.
        if (networkInfo != null) {
            // The network type name is compared with "wifi" ignoring case. Any other type, such as
            // mobile, first asks the user to confirm the download.
            if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                doInstallApp(app);
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(mCtx)
                        .create();
                dialog.setTitle("提示");
                dialog.setMessage("您当前没有连接wifi，是否继续下载？");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming continues the install exactly as on Wi-Fi.
                                doInstallApp(app);
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining counts as an install failure, so callers such as
                                // openAppMethod1 clear isOpening.
                                dialog.dismiss();
                                if (installListener != null) {
                                    installListener.onInstallFailure();
                                }

                            }
                        });
                dialog.show();
            }
        } else {
            if (installListener != null){
                installListener.onInstallFailure();
            }
            ToastUtil.show("获取网络失败，请检查网络");
        }
    }
    
    /**
     * Skips the building check and the Wi-Fi prompt and goes straight to the login and permission
     * checks in doInstallApp.
     */
    public void installDefaultApp(IportalApp app){
        doInstallApp(app);
    }

    /**
     * 处理安装之前的操作
     *
     * @param app
     * @return
     */
    private void doInstallApp(IportalApp app) {
        // Auth types 2, 3 and 5 need neither a login nor an install permission. openAppMethod,
        // openAppMethod1 and normalOpenApp treat the same set as exempt.
        if (app.getAuthType() != 2 && app.getAuthType() != 5 && app.getAuthType() != 3) {
            String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
            boolean isLogin;

            // A stored login_user that is null, empty or the literal "0" means nobody is logged
            // in. openAppMethod1 uses a different test: any value of length 1 or less.
            if (userJson == null || userJson.length() <= 0 || userJson.equals("0")) {
                isLogin = false;
            } else {
                isLogin = true;
            }

            // Without a login the user is sent to the login screen. No listener fires, so a caller
            // waiting on the listener hears nothing.
            if (!isLogin) {
                SeuMobileUtil.startLoginActivity(mCtx);
                return;
            }

            // The per-app permission check applies only when the stored appListType is "3".
            if (PreferenceUtil.getInstance(mCtx).queryPersistSysString("appListType").equals("3")) {
                // Install is refused only when all of these hold: permissions are non-empty, the
                // permission names do not contain "anonymous" in any case, and SystemConfigUtil
                // reports that the user lacks the install permission.
                if (app.getPermissions() != null
                        && !app.getPermissions().equals("")
                        && !app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())
                        && !SystemConfigUtil.getInstance(mCtx).hasAppInstallPerm(
                        app.getPermNames())) {
                    ToastUtil.show("此应用只有" + app.getPermDisplayNames()
                            + "可以安装！");
                    return;
                }
            }
        }
        // Downloads are written to external storage, so an unmounted card stops the install with a
        // toast and no listener call.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            ToastUtil.show("内存卡不可用,应用安装失败！");
        } else {
            String netPath = app.getDownloadUrl();
            // The file name is the download URL's last path segment, slash included. For
            // ".../pkg/a1.zip", substring gives "/a1.zip", and the file lands at
            // DIALOG_OTHER_APK_PATH + "/a1.zip".
            String path = SettingManager.DIALOG_OTHER_APK_PATH
                    + netPath.substring(netPath.lastIndexOf("/"));
            // Only zip packages go on to downloadZip. A URL with any other ending does nothing
            // further and reports nothing.
            if (path.endsWith(".zip")) {
                File f = new File(path);
                File dir = f.getParentFile();
                // mkdirs creates every missing parent directory so the download handler can write
                // the file.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                downloadZip(netPath, f, app);
            }
        }
    }

    /**
     * Follows the same Wi-Fi rules as installApp but hands the result to doUpdateApp. A missing
     * network shows a toast without calling the listener.
     */
    public void updateApp(final UpdateApp updateApp) {
        if (updateApp == null) {
            installListener.onInstallFailure();
        } else {
            final ConnectivityManager connectionManager = (ConnectivityManager) mCtx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                    doUpdateApp(updateApp);
                } else {
                    final AlertDialog dialog = new AlertDialog.Builder(mCtx)
                            .create();
                    dialog.setTitle("提示");
                    dialog.setMessage("您当前没有连接wifi，是否继续更新？");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    doUpdateApp(updateApp);
                                }
                            });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // Declining the update on mobile data ends the open attempt
                                    // that offered it, so openAppMethod can run again.
                                    isOpening = false;
                                }
                            });
                    dialog.show();
                }
            } else {
                ToastUtil.show("获取网络失败，请检查网络");
            }
        }
    }

    /**
     * Repeats the login gate from doInstallApp but not the permission or storage checks. It then
     * downloads the update zip to the same download path scheme.
     */
    private void doUpdateApp(UpdateApp updateApp) {
        if (updateApp.getAuthType() != 2 && updateApp.getAuthType() != 5 && updateApp.getAuthType() != 3) {
            String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
            boolean isLogin;

            if (userJson == null || userJson.length() <= 0 || userJson.equals("0")) {
                isLogin = false;
            } else {
                isLogin = true;
            }

            if (!isLogin) {
                SeuMobileUtil.startLoginActivity(mCtx);
                return;
            }
        }
        String netPath = updateApp.getDownloadUrl();
        String path = SettingManager.DIALOG_OTHER_APK_PATH
                + netPath.substring(netPath.lastIndexOf("/"));
        // As with installs, only .zip URLs proceed.
        if (path.endsWith(".zip")) {
            File f = new File(path);
            File dir = f.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            downloadZip(netPath, f, updateApp);
        }
    }

    /**
     * 打开应用
     *
     * @param file
     * @param app
     */
    private void openApk(final File file, IportalApp app) {
        // The APK found in the unzipped app directory is copied into the shared download directory
        // under the same name before the installer opens it. If the copy fails, the error is
        // logged and the installer is still started on the target path.
        String filePath = SettingManager.DIALOG_OTHER_APK_PATH + "/"
                + file.getName();
        File f = new File(filePath);
        File dir = f.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            copyFile(file, f);
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        openApkFile(f, app);
    }

    /**
     * 打开应用文件
     *
     * @param file
     * @param app
     */
    private void openApkFile(File file, IportalApp app) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        mCtx.startActivity(intent);

        // Component setup starts right away and does not wait for the package installer's result.
        setAppComponent(app);
    }

    /**
     * 设置应用组件
     *
     * @param app
     */
    private void setAppComponent(IportalApp app) {
        // With target false the components come from the server: getAppComponent, then
        // installToNetOrNot. With target true they are analysed locally with null data, the app is
        // stored and success fires at once, without any server report.
        if (!target) {
            getAppComponent(app);
        } else {
            JSONObjectUtil.analysisAppCom(mCtx, app, null);
            insertMicroApp(app);
            installListener.onInstallSuccess();
        }
    }

    /**
     * 将应用安装到服务器，或者调用InstallListener.installSuccess();
     *
     * @param app
     */
    private void installToNetOrNot(IportalApp app) {
        // Decides the final step of an install. needInstallToNet true posts the install to the
        // server first; false stores the app and reports success locally.
        if (needInstallToNet) {
            installToNet(app);
        } else {
            insertMicroApp(app);
            installListener.onInstallSuccess();
        }
    }

    /**
     * Saves an installed app as the current MicroApp row. First it removes rows for older versions
     * of the same origin app and any pending UpdateApp with this id. A CacheApp is copied into a
     * new MicroApp; any other IportalApp is cast to MicroApp directly.
     */
    private void insertMicroApp(IportalApp app) {
        try {
            appDao = getHelper().getMicroAppDao();
            updateAppDao = getHelper().getUpdateAppDao();
            if (app instanceof CacheApp) {
                MicroApp _app = copyCacheApp2MicroApp((CacheApp) app);
                _app.setDownload(true);

                // Rows that share orginAppId but have a different id are earlier versions of the
                // same app, and are removed so only this version stays.
                QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
                List<MicroApp> apps = builder.where()
                        .eq("orginAppId", app.getOrginAppId()).and()
                        .ne("id", app.getId()).query();
                appDao.delete(apps);
                // Any pending update record with this app's id is cleared, since this version is
                // now installed.
                UpdateApp upApp = updateAppDao.queryForId(app.getId());
                if (upApp != null) {
                    updateAppDao.delete(upApp);
                }

                // When an older version was replaced, the cached Update_App_List value is reset to
                // 0L.
                if (apps != null && apps.size() > 0) {
                    PreferenceUtil.getInstance(mCtx).saveCacheSys(
                            "Update_App_List", 0L);
                }

                // State 1 is the value that checkState and hasInstallOldVersion look for.
                _app.setState(1);

                // When Urls.TargetType is 401 the new app is placed before all others. With a
                // current minimum sort of 3, the new app gets sort 2.
                if (Urls.TargetType == 401) {
                    long minSort = queryMinSort();
                    _app.setSort((int) minSort - 1);
                }

                // createOrUpdate matches on id; the id was copied from the CacheApp, so
                // reinstalling replaces that row.
                appDao.createOrUpdate(_app);
            } else {
                QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
                List<MicroApp> apps = builder.where()
                        .eq("orginAppId", app.getOrginAppId()).and()
                        .ne("id", app.getId()).query();
                appDao.delete(apps);
                UpdateApp upApp = updateAppDao.queryForId(app.getId());
                if (upApp != null) {
                    updateAppDao.delete(upApp);
                }

                if (apps != null && apps.size() > 0) {
                    PreferenceUtil.getInstance(mCtx).saveCacheSys(
                            "Update_App_List", 0L);
                }
                // Non-cache apps are marked downloaded in place and saved through the same
                // createOrUpdate call.
                app.setDownload(true);
                appDao.createOrUpdate((MicroApp) app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * Reads the smallest sort value in t_m_microapp; returns 0 when the query throws.
     */
    private long queryMinSort() {
        long minSort = 0;
        try {
            appDao = getHelper().getMicroAppDao();
            minSort = appDao.queryRawValue("select min(sort) from t_m_microapp");
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return minSort;
    }

    /**
     * Downloads the external APK for an app whose zip named an external URL. Unlike downloadZip,
     * the dialog is created before the request and without a request handle, so it offers no
     * cancel. Success and failure here never call the install listener.
     */
    private void downloadApk(final String netPath, File f, final IportalApp app) {
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog
                        .createDownloadProgressDialog(mCtx, progressDialog, "");
            } else {
                progressDialog = CommonProgressDialog
                        .createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName());
            }
        }
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().get(netPath, params,
                new SudyFileHttpResponseHandler(f) {
                    @TargetApi(11)
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        // Progress is shown in kilobytes using integer division. For 2,560,000 of
                        // 5,120,000 bytes the bar reads 2500 of 5000 kb.
                        if (!target) {
                            if (needProgressDialog) {
                                progressDialog
                                        .setProgressNumberFormat("%1d kb/%2d kb");
                                progressDialog.setMax(totalSize / 1024);
                                progressDialog.setProgress(bytesWritten / 1024);
                            }
                        }
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          File file) {
                        // The dialog is dismissed before the file check, so it also closes when
                        // the file is missing.
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (file.exists()) {
                            try {
                                // Only native APK apps with the External install mode hand the
                                // downloaded file to the installer. openApkFile then continues
                                // with component setup.
                                if (app.getType() == MicroApp.AppType_NativeApk
                                        && app.getInstallMode() != null
                                        && app.getInstallMode().equals(
                                        MicroApp.Install_Mode_External)) {
                                    openApkFile(file, app);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          File file) {
                        super.onFailure(statusCode, headers, throwable, file);
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Downloads an app's zip with a 15000 ms timeout, unpacks it into the app's own directory and
     * dispatches on type and install mode. Most paths end in setAppComponent, which in turn fires
     * the install listener.
     */
    private void downloadZip(final String netPath, File f, final IportalApp app) {

        RequestParams params = new RequestParams();
        params.setOvertime(15000L);

        // The handle returned by get is kept so the progress dialog created at the end of this
        // method can cancel the download.
        RequestHandle handle = SeuHttpClient.getClient().get(netPath, params,
                new SudyFileHttpResponseHandler(f) {
                    @TargetApi(11)
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        if (!target) {
                            if (needProgressDialog) {
                                progressDialog
                                        .setProgressNumberFormat("%1d kb/%2d kb");
                                progressDialog.setMax(totalSize / 1024);
                                progressDialog.setProgress(bytesWritten / 1024);
                            }
                        }
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          File file) {
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A missing file after a reported success is only logged; the listener is
                        // not called.
                        if (!file.exists()) {
                            Log.e("app install download", "下载app未成功");
                        } else {
                            // Each app unpacks into a directory keyed by its orginAppId, so every
                            // version of one app shares the folder.
                            String filePath = SettingManager
                                    .getSettingsManager(mCtx).getAppDirectory(
                                            app.getOrginAppId());
                            try {
                                // Extraction happens before any branch, so every app type below
                                // can read the unpacked files.
                                ZipUtil.UnZipFolder(file, filePath);
                                appDao = getHelper().getMicroAppDao();
                                if (app.getType() == MicroApp.AppType_NativeApk) {
                                    // Download mode: each .apk or .APK file at the top level of
                                    // the unpacked directory is copied and sent to the installer.
                                    // Two APKs mean two installer launches and two component
                                    // setups.
                                    if (app.getInstallMode() != null
                                            && app.getInstallMode().equals(
                                            MicroApp.Install_Mode_Download)) {
                                        File directory = new File(filePath);
                                        if (directory.exists() && directory.isDirectory()) {
                                            File[] zipFiles = directory.listFiles();
                                            for (File zipFile : zipFiles) {
                                                if (zipFile.getName().endsWith(
                                                        ".apk")
                                                        || zipFile.getName().endsWith(
                                                        ".APK")) {
                                                    openApk(zipFile, app);
                                                }
                                            }
                                        }
                                    } else if (app.getInstallMode() != null
                                            && app.getInstallMode().equals(
                                            MicroApp.Install_Mode_Register)) {
                                        // Register mode installs nothing. The package named by
                                        // installUrl must already be on the device. If it is
                                        // missing, the user gets a toast and no listener fires.
                                        PackageInfo packageInfo = null;

                                        try {
                                            packageInfo = mCtx
                                                    .getPackageManager()
                                                    .getPackageInfo(
                                                            app.getInstallUrl(),
                                                            0); // 获取安装包信息
                                        } catch (PackageManager.NameNotFoundException e) {
                                            packageInfo = null;
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
                                        if (packageInfo == null) {
                                            ToastUtil.show("应用未找到！");
                                        } else {
                                            setAppComponent(app);
                                        }
                                    } else if (app.getInstallMode() != null
                                            && app.getInstallMode().equals(
                                            MicroApp.Install_Mode_External)) {
                                        // External mode ignores the zip contents and downloads a
                                        // separate APK from externalUrl into the shared download
                                        // directory, named after its last path segment.
                                        String _netPath = app.getExternalUrl();
                                        String _path = SettingManager.DIALOG_OTHER_APK_PATH
                                                + _netPath.substring(_netPath.lastIndexOf("/"));
                                        File _f = new File(_path);
                                        File _dir = _f.getParentFile();
                                        if (!_dir.exists()) {
                                            _dir.mkdirs();
                                        }
                                        downloadApk(_netPath, _f, app);
                                    }
                                } else if (app.getType() == MicroApp.AppType_LocalHtml) {
                                    // 本地的
                                    if (!app.getMainUrl().startsWith("file:")) {
                                        if (app.getMainUrl().startsWith("/")) {
                                            app.setMainUrl("file:///"
                                                    + filePath
                                                    + "/www"
                                                    + app.getMainUrl());
                                        } else {
                                            app.setMainUrl("file:///"
                                                    + filePath
                                                    + "/www/"
                                                    + app.getMainUrl());
                                        }
                                    }
                                    setAppComponent(app);
                                } else if (app.getType() == MicroApp.AppType_PreApk) {
                                    // Platform-internal apps store a portal URI that is turned
                                    // into an activity class name, which openApp later loads
                                    // through Class.forName. id=2 is rewritten only when
                                    // Urls.NanWaiTeacher is 0; otherwise it stays a URI, and
                                    // openApp's other branch routes it.
                                    if (app.getMainUrl().equals("iportal://app?id=1")) {
                                        app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
                                    } else if (app.getMainUrl().equals("iportal://app?id=2")) {
                                        if (Urls.NanWaiTeacher == 0) {
                                            app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
                                        }
                                    } else if (app.getMainUrl().equals("iportal://app?id=3")) {
                                        app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
                                    }
                                    setAppComponent(app);
                                } else {
                                    setAppComponent(app);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                                if (installListener != null) {
                                    installListener.onInstallFailure();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, File file) {
                        super.onFailure(statusCode, headers, throwable, file);
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Unlike the success path, a failed download always reports failure, so
                        // callers can clear isOpening.
                        installListener.onInstallFailure();
                    }

                    @Override
                    public void onCancel() {
                        // A cancel from the progress dialog counts as an install failure.
                        installListener.onInstallFailure();
                        if (needProgressDialog && progressDialog != null
                                && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        super.onCancel();
                    }
                });
        // The dialog is created after the request starts because it needs the request handle to
        // cancel. With needProgressDialog false, no dialog is shown and nothing can be cancelled
        // from the UI.
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog
                        .createDownloadProgressDialog(mCtx, progressDialog, "",
                                handle);
            } else {
                progressDialog = CommonProgressDialog
                        .createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName(),
                                handle);
            }
        }
    }

    /**
     * Registers the install with the server and, on result "1", stores the app locally and reports
     * success. A null app sends version "1.1.1" and appId 0, and a successful reply then returns
     * without saving or notifying.
     */
    public void installToNet(final IportalApp app) {
        RequestParams params = new RequestParams();
        String url = Urls.Install_App_URL;
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx);
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        // Device identity, model, OS release and client type travel with every install report;
        // updateToNet sends the same fields.
        params.put("version", app == null ? "1.1.1" : app.getVersion());
        params.put("appId", app == null ? 0 : app.getId());
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // Transport failures are reported to the listener when one is set.
                        if (installListener != null) {
                            installListener.onInstallFailure();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                // Only the string "1" in result counts as accepted; any other
                                // value logs the server's reason and reports failure.
                                if (response.getString("result").equals("1")) {
                                    if (app == null) {
                                        return;
                                    }
                                    insertMicroApp(app);
                                    installListener.onInstallSuccess();
                                } else {
                                    if (installListener != null) {
                                        installListener.onInstallFailure();
                                    }
                                    SeuLogUtil.error(
                                            mCtx.getClass().getName(),
                                            response.getString("reason"));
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
     * Update-flow twin of the IportalApp downloadApk. After the installer opens, it reports the
     * update to the server instead of fetching components.
     */
    private void downloadApk(final String netPath, File f,
                             final UpdateApp app) {
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog
                        .createDownloadProgressDialog(mCtx, progressDialog, "");
            } else {
                progressDialog = CommonProgressDialog
                        .createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName());
            }
        }
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().get(netPath, params,
                new SudyFileHttpResponseHandler(f) {
                    @TargetApi(11)
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        if (!target) {
                            if (needProgressDialog) {
                                progressDialog
                                        .setProgressNumberFormat("%1d kb/%2d kb");
                                progressDialog.setMax(totalSize / 1024);
                                progressDialog.setProgress(bytesWritten / 1024);
                            }
                        }
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          File file) {
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (file.exists()) {
                            try {
                                // As on the install path, only native APK apps in External mode
                                // open the installer once the file arrives.
                                if (app.getType() == MicroApp.AppType_NativeApk
                                        && app.getInstallMode() != null
                                        && app.getInstallMode().equals(
                                        MicroApp.Install_Mode_External)) {
                                    openApkFile(file, app);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, File file) {
                        super.onFailure(statusCode, headers, throwable, file);
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Update-flow twin of downloadZip. The old app directory is emptied before the new zip is
     * extracted, and after the type-specific step updateFromApp moves the local MicroApp row over
     * to the new version.
     */
    private void downloadZip(final String netPath, File f,
                             final UpdateApp app) {

        RequestParams params = new RequestParams();
        params.setOvertime(15000L);
        RequestHandle handle = SeuHttpClient.getClient().get(netPath, params,
                new SudyFileHttpResponseHandler(f) {
                    @TargetApi(11)
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        if (!target) {
                            if (needProgressDialog) {
                                progressDialog
                                        .setProgressNumberFormat("%1d kb/%2d kb");
                                progressDialog.setMax(totalSize / 1024);
                                progressDialog.setProgress(bytesWritten / 1024);
                            }
                        }
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          File file) {
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (!file.exists()) {
                            Log.e("updateapp install download", "下载app未成功");
                            ToastUtil.show("更新文件未下载成功");
                        } else {
                            String filePath = SettingManager
                                    .getSettingsManager(mCtx).getAppDirectory(
                                            app.getOrginAppId());
                            // 删除原来的文件
                            File _f = new File(filePath);
                            // Clearing first keeps files that the new version no longer ships from
                            // surviving in the shared per-app directory.
                            SeuUtil.clearFiles(_f);
                            try {
                                ZipUtil.UnZipFolder(file, filePath);
                                appDao = getHelper().getMicroAppDao();
                                // The branches mirror the install path but end in updateToNet
                                // rather than setAppComponent. Component data is fetched later by
                                // updateFromApp.
                                if (app.getType() == MicroApp.AppType_NativeApk) {
                                    if (app.getInstallMode() != null
                                            && app.getInstallMode().equals(
                                            MicroApp.Install_Mode_Download)) {
                                        File directory = new File(filePath);
                                        if (directory.exists()
                                                && directory.isDirectory()) {
                                            File[] zipFiles = directory
                                                    .listFiles();
                                            for (File zipFile : zipFiles) {
                                                if (zipFile.getName().endsWith(
                                                        ".apk")
                                                        || zipFile.getName()
                                                        .endsWith(".APK")) {
                                                    // Each APK found goes to the installer, and
                                                    // openApkFile reports the update to the server.
                                                    openApk(zipFile, app);
                                                }
                                            }
                                        }
                                    } else if (app.getInstallMode() != null
                                            && app.getInstallMode().equals(
                                            MicroApp.Install_Mode_Register)) {
                                        // Register mode requires the package to be present. When
                                        // it is missing, the return skips updateFromApp, so the
                                        // local record keeps the old version.
                                        PackageInfo packageInfo = null;

                                        try {
                                            packageInfo = mCtx
                                                    .getPackageManager()
                                                    .getPackageInfo(
                                                            app.getInstallUrl(),
                                                            0); // 获取安装包信息
                                        } catch (PackageManager.NameNotFoundException e) {
                                            packageInfo = null;
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
                                        if (packageInfo == null) {
                                            ToastUtil.show("应用未找到！");
                                            return;
                                        }

                                    } else if (app.getInstallMode() != null
                                            && app.getInstallMode().equals(
                                            MicroApp.Install_Mode_External)) {
                                        // The external APK downloads asynchronously, so
                                        // updateFromApp below runs before that download finishes.
                                        String _netPath = app.getExternalUrl();
                                        String _path = SettingManager.DIALOG_OTHER_APK_PATH
                                                + _netPath.substring(_netPath.lastIndexOf("/"));
                                        File _ff = new File(_path);
                                        File _dir = _ff.getParentFile();
                                        if (!_dir.exists()) {
                                            _dir.mkdirs();
                                        }
                                        downloadApk(_netPath, _ff, app);
                                    }
                                } else if (app.getType() == MicroApp.AppType_LocalHtml) {
                                    // 本地的
                                    if (!app.getMainUrl().startsWith("file:")) {
                                        // Same rebasing of a relative mainUrl onto the unpacked
                                        // www folder as on the install path.
                                        if (app.getMainUrl().startsWith("/")) {
                                            app.setMainUrl("file:///"
                                                    + filePath
                                                    + "/www"
                                                    + app.getMainUrl());
                                        } else {
                                            app.setMainUrl("file:///"
                                                    + filePath
                                                    + "/www/"
                                                    + app.getMainUrl());
                                        }
                                    }
                                    updateToNet(app);
                                } else if (app.getType() == MicroApp.AppType_PreApk) {
                                    // Unlike the install path, id=2 is rewritten to the contact
                                    // activity whatever Urls.NanWaiTeacher holds.
                                    if (app.getMainUrl().equals("iportal://app?id=1")) {
                                        app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
                                    } else if (app.getMainUrl().equals("iportal://app?id=2")) {
                                        app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
                                    } else if (app.getMainUrl().equals("iportal://app?id=3")) {
                                        app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
                                    }
                                    updateToNet(app);
                                } else {
                                    updateToNet(app);
                                }
                                // Runs after every branch except a missing Register package. It
                                // copies the update's fields onto the old row and changes the
                                // row's id.
                                updateFromApp(app);
                            } catch (Exception e) {
                                // Extraction or database errors here are only logged; the listener
                                // is not told.
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, File file) {
                        super.onFailure(statusCode, headers, throwable, file);
                        if (needProgressDialog && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A failed update download reports failure, which openAppMethod1's
                        // listeners use to clear isOpening.
                        installListener.onInstallFailure();
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        if (needProgressDialog && progressDialog != null
                                && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        installListener.onInstallFailure();
                    }
                });
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog
                        .createDownloadProgressDialog(mCtx, progressDialog, "",
                                handle);
            } else {
                progressDialog = CommonProgressDialog
                        .createCommonProgressDialog(mCtx, progressDialog, "正在下载"+app.getName(),
                                handle);
            }
        }
    }

    /**
     * 打开应用
     *
     * @param file
     * @param app
     */
    private void openApk(File file, final UpdateApp app) {
        // Same copy-then-install step as the IportalApp version; a failed copy is logged and the
        // installer is still launched.
        String filePath = SettingManager.DIALOG_OTHER_APK_PATH + "/"
                + file.getName();
        File f = new File(filePath);
        File dir = f.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            copyFile(file, f);
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        openApkFile(f, app);
    }

    /**
     * 打开应用文件
     *
     * @param file
     * @param app
     */
    private void openApkFile(File file, UpdateApp app) {
        // Opens the system installer for the copied APK and then reports the update to the server
        // without waiting for the installation.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        mCtx.startActivity(intent);
        updateToNet(app);
    }

    /**
     * Reports an installed update to the server with the same fields as installToNet. The reply is
     * ignored and no listener is called, so the local record change is left to updateFromApp.
     */
    private void updateToNet(UpdateApp app) {
        RequestParams params = new RequestParams();
        String url = Urls.Install_App_URL;
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx);
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", app == null ? "1.1.1" : app.getVersion());
        params.put("appId", app == null ? 0 : app.getId());
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Applies a downloaded update to the local database. It finds the installed MicroApp by the
     * update's oldAppId, copies the update's descriptive fields onto it, moves the row to the
     * update's id, fetches components for it and deletes the UpdateApp record.
     */
    private void updateFromApp(UpdateApp updateApp) {
        long appId = updateApp.getOldAppId();
        try {
            appDao = getHelper().getMicroAppDao();
            updateAppDao = getHelper().getUpdateAppDao();
            MicroApp app = appDao.queryForId(appId);

            // With no old row to update, the update fails with a toast and a listener call.
            if (app == null) {
                ToastUtil.show("更新失败");
                installListener.onInstallFailure();
            } else {
                // updateTime is stored as a millisecond timestamp string.
                app.setUpdateTime(System.currentTimeMillis() + "");
                app.setName(updateApp.getName());
                app.setOrginAppId(updateApp.getOrginAppId());
                app.setInstallMode(updateApp.getInstallMode());
                app.setIconUrl(updateApp.getIconUrl());
                app.setMainUrl(updateApp.getMainUrl());
                app.setPushShowUrl(updateApp.getPushShowUrl());
                app.setPublishTime(updateApp.getPublishTime());
                app.setDescription(updateApp.getDescription());
                app.setScreenshots(updateApp.getScreenshots());
                app.setDownloadUrl(updateApp.getDownloadUrl());
                app.setInstallCount(updateApp.getInstallCount());
                app.setClickCount(updateApp.getClickCount());
                app.setAppCategoryId(updateApp.getAppCategoryId());
                app.setAuthor(updateApp.getAuthor());
                app.setAppSize(updateApp.getAppSize());
                app.setDeveloper(updateApp.getDeveloper());
                app.setCompatibility(updateApp.getCompatibility());
                app.setRankAmount(updateApp.getRankAmount());
                app.setRankCount(updateApp.getRankCount());
                app.setVersion(updateApp.getVersion());
                app.setNewFunction(updateApp.getNewFunction());
                // The row stays marked as downloaded, because its files were just replaced.
                app.setDownload(true);
                app.setHideActionbar(updateApp.getHideActionbar());
                app.setAuthType(updateApp.getAuthType());
                app.setUrlExtra(updateApp.getUrlExtra());
                app.setPermissions(updateApp.getPermissions());
                app.setPackageName(updateApp.getPackageName());
                app.setCertSHA1(updateApp.getCertSHA1());
                app.setTransactionCountUrl(updateApp.getTransactionCountUrl());

                app.setCategoryIds(updateApp.getCategoryIds());
                // update locates the row by its current id, so the field changes must be written
                // before that id is replaced.
                appDao.update(app);

                // The primary key is changed with a raw statement, because update uses the id only
                // to find the row. The in-memory id is then set to match, so getAppComponent and
                // later lookups use the new id.
                appDao.executeRaw("update t_m_microapp set id=? where id=?",
                        updateApp.getId() + "", app.getId() + "");
                app.setId(updateApp.getId());
                // The component fetch then goes through installToNetOrNot, which saves the app
                // again and fires the listener.
                getAppComponent(app);
                updateAppDao.delete(updateApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
            ToastUtil.show("更新失败" + e.getMessage());
            installListener.onInstallFailure();
        }
    }

    /**
     * Posts one usage record for an app: user id, device id, network type, screen size, app id and
     * version. The reply is not used. A "mobile" network is reported as "GPRS", and no network as
     * an empty string.
     */
    public static void saveVisitStatistic(MicroApp app, Context ctx) {
        RequestParams params = new RequestParams();
        String url = Urls.Save_Vistit_Statistic_URL;
        long userId = SeuMobileUtil.getLoginUserId(ctx);
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(ctx);
        String screenSize = SeuMobileUtil.getScreenSize(ctx);
        ConnectivityManager connectionManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        String netType;
        if (networkInfo != null) {
            netType = networkInfo.getTypeName();
            if (netType.equalsIgnoreCase("mobile"))
                netType = "GPRS";
        } else {
            netType = "";
        }
        params.put("userId", userId);
        params.put("mobileId", mobileId);
        params.put("netType", netType);
        params.put("mobileType", "android");
        params.put("screenSize", screenSize);
        params.put("appId", app.getId());
        params.put("clientVersion", app.getVersion());
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Fetches the app's component description from the server. On result "1",
     * JSONObjectUtil.analysisAppCom parses the data object and the install continues in
     * installToNetOrNot. On any other result, or on a transport failure, the listener is told of
     * failure.
     */
    private void getAppComponent(final IportalApp app) {
        RequestParams params = new RequestParams();
        String url = Urls.Get_App_Component_URL;
        params.put("appId", app.getId());
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (installListener != null) {
                            installListener.onInstallFailure();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    JSONObject data = response
                                            .getJSONObject("data");
                                    JSONObjectUtil.analysisAppCom(mCtx, app,
                                            data);
                                    installToNetOrNot(app);
                                } else {
                                    if (installListener != null) {
                                        installListener.onInstallFailure();
                                    }
                                    SeuLogUtil.error(mCtx.getClass().getName(),
                                            response.getString("reason"));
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
     * 文件拷贝
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File targetFile)
            throws IOException {
        // 新建文件输入流并对它进行缓冲
        BufferedInputStream inBuff = null;
        // 新建文件输出流并对它进行缓冲
        BufferedOutputStream outBuff = null;
        // Copies the file in 5120-byte chunks until read returns -1, overwriting any existing
        // target. Both streams are closed in the finally block, and read or write errors reach the
        // caller.
        try {
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } finally {
            // 关闭流
            if (inBuff != null)
                inBuff.close();
            // Closing the buffered output stream also writes out anything left in its buffer.
            if (outBuff != null)
                outBuff.close();
        }
    }

    /**
     * 打开应用 初始化应用打开方法，在打开之前有新的版本就更新
     */
    public void openAppMethod(final MicroApp app, final Activity ctx) {

        // isOpening makes overlapping taps ignored until the current open attempt finishes. Every
        // exit path below, including failures and cancels, is expected to clear it.
        if (app == null || isOpening) {
            return;
        }
        isOpening = true;
        // Type 5 apps and auth types 2, 3 and 5 open without a session check; the others need a
        // logged-in user whose session checkAuth confirms.
        if (app.getAuthType() == 2 || app.getAuthType() == 3
                || app.getAuthType() == 5 || app.getType() == 5) {
            // 发布或自有应用不需要账号密码登录
            openAppMethod1(app, ctx);
        } else {
            // 需要验证账号密码的先判断是否存在
            long userid = SeuMobileUtil.getLoginUserId(ctx);
            // A login user id of 0 means no one is logged in.
            if (userid == 0) {
                SeuMobileUtil.startLoginActivity(ctx);
                isOpening = false;
                return;
            } else {

                // 登陆成功后，应用打开之前将手微应用未读数刷新至 0
                if (app.getTransactionCountUrl() != null && app.getTransactionCountUrl().length() > 0) {
                    // An app with a transaction-count URL has its unread count reset to 0 before
                    // opening.
                    TransactionCount.getInstance(ctx).saveNoticeCount(app, 0);

                }

                // checkAuth answers asynchronously; only a valid session continues, and an invalid
                // one just ends the open attempt.
                LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

                    @Override
                    public void loginBack(boolean isValid) {
                        if (isValid) {
                            openAppMethod1(app, ctx);
                        } else {
                            isOpening = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * 打开应用
     */
    private void openAppMethod1(final MicroApp app, final Activity ctx) {
        // Here a stored login_user of length 1 or less, for example "0", means not logged in.
        boolean isLogin;
        String userJson = PreferenceUtil.getInstance(ctx).queryPersistSysString(
                "login_user");

        if (userJson == null || userJson.length() <= 1) {
            isLogin = false;
        } else {
            isLogin = true;
        }
        if (app == null) {
            Log.e("打开应用失败：", "应用不存在或未安装");
            isOpening = false;
        } else {
            try {
                // Pending updates are UpdateApp rows whose oldAppId points at this installed app.
                updateAppDao = DBHelper.getInstance(ctx).getUpdateAppDao();
                final List<UpdateApp> upApps = updateAppDao.queryForEq(
                        "oldAppId", app.getId());
                // The cases are decided in this order. Downloaded with no update opens directly.
                // Not logged in for an auth-required app leads to login. Not downloaded with no
                // update installs, then opens. Not downloaded with an update offers update or
                // install of the current version. Downloaded with an update offers update or
                // opening the current version.
                if (app.isDownload()
                        && (upApps == null || upApps.size() == 0)) {
                    normalOpenApp(app, ctx);
                } else if (!isLogin && app.getAuthType() != 2
                        && app.getAuthType() != 3 && app.getAuthType() != 5) {
                    // Reaching the login screen ends this open attempt.
                    SeuMobileUtil.startLoginActivity(ctx);
                    isOpening = false;
                } else if (!app.isDownload()
                        && (upApps == null || upApps.size() == 0)) {
                    // The shared instance is reconfigured with needInstallToNet false, so this
                    // install only fetches components and saves locally before opening.
                    AppOperationUtil util = AppOperationUtil
                            .getInstance(ctx, progressDialog, false, false);
                    util.setInstallSuccessListener(new InstallListener() {

                        @Override
                        public void onInstallSuccess() {
                            try {

                                // The row written by the install is reloaded, marked downloaded
                                // and installed (state 1), its install count is raised by one and
                                // updateTime is stamped.
                                MicroApp _app = appDao.queryForId(app
                                        .getId());
                                _app.setDownload(true);
                                _app.setState(1);
                                _app.setInstallCount(app.getInstallCount() + 1);// 安装次数加一
                                _app.setUpdateTime(System.currentTimeMillis()
                                        + "");// 更新时间修改
                                app.setDownload(true);
                                appDao.update(_app);
                                // Native APKs are left to the system installer; every other type
                                // is opened straight after install.
                                if (_app.getType() == MicroApp.AppType_NativeApk) {

                                } else {
                                    normalOpenApp(_app, ctx);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }

                        @Override
                        public void onInstallFailure() {
                            isOpening = false;
                        }
                    }).installApp(app);
                } else if (!app.isDownload()
                        && upApps != null && upApps.size() > 0) {
                    // The update offer is built on the shared mCtx rather than the activity passed
                    // in.
                    final AlertDialog dialog = new AlertDialog.Builder(mCtx)
                            .create();
                    dialog.setTitle("提示");
                    dialog.setMessage("此应用有新版本，是否立即更新");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Only the first pending update is applied. The static util
                                    // configured by the last getInstance call performs it.
                                    UpdateApp upApp = upApps.get(0);
                                    util.setInstallSuccessListener(
                                            new InstallListener() {

                                                @Override
                                                public void onInstallSuccess() {
                                                    try {
                                                        // After an update the row is looked up by
                                                        // orginAppId, because updateFromApp has changed its
                                                        // id.
                                                        List<MicroApp> _apps = appDao
                                                                .queryForEq(
                                                                        "orginAppId",
                                                                        app.getOrginAppId());
                                                        if (_apps != null
                                                                && _apps.size() > 0) {
                                                            MicroApp _app = _apps
                                                                    .get(0);
                                                            if (_app.getType() == MicroApp.AppType_NativeApk) {

                                                            } else {
                                                                normalOpenApp(
                                                                        _app,
                                                                        ctx);
                                                            }
                                                        }
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                        SeuLogUtil
                                                                .error(e);
                                                    }
                                                }

                                                @Override
                                                public void onInstallFailure() {
                                                    isOpening = false;
                                                }
                                            }).updateApp(upApp);
                                }
                            });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "打开",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Choosing Open on an app that was never downloaded installs
                                    // the current version with the same local-only settings, then
                                    // opens it.
                                    AppOperationUtil util = AppOperationUtil
                                            .getInstance(ctx, progressDialog,
                                                    false, false);
                                    util.setInstallSuccessListener(new InstallListener() {

                                        @Override
                                        public void onInstallSuccess() {
                                            try {

                                                MicroApp _app = appDao
                                                        .queryForId(app.getId());
                                                _app.setDownload(true);
                                                _app.setState(1);
                                                _app.setInstallCount(app
                                                        .getInstallCount() + 1);// 安装次数加一
                                                _app.setUpdateTime(System
                                                        .currentTimeMillis()
                                                        + "");// 更新时间修改
                                                app.setDownload(true);
                                                appDao.update(_app);
                                                if (_app.getType() == MicroApp.AppType_NativeApk) {

                                                } else {
                                                    normalOpenApp(_app, ctx);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }

                                        @Override
                                        public void onInstallFailure() {
                                            isOpening = false;
                                        }
                                    }).installApp(app);
                                }
                            });
                    dialog.show();
                } else {
                    // The app is already downloaded here, so Open runs the installed version and
                    // ignores the pending update.
                    final AlertDialog dialog = new AlertDialog.Builder(mCtx)
                            .create();
                    dialog.setTitle("提示");
                    dialog.setMessage("此应用有新版本，是否立即更新");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    UpdateApp upApp = upApps.get(0);
                                    util.setInstallSuccessListener(
                                            new InstallListener() {

                                                @Override
                                                public void onInstallSuccess() {
                                                    try {
                                                        List<MicroApp> _apps = appDao
                                                                .queryForEq(
                                                                        "orginAppId",
                                                                        app.getOrginAppId());
                                                        if (_apps != null
                                                                && _apps.size() > 0) {
                                                            MicroApp _app = _apps
                                                                    .get(0);
                                                            if (_app.getType() == MicroApp.AppType_NativeApk) {

                                                            } else {
                                                                normalOpenApp(
                                                                        _app,
                                                                        ctx);
                                                            }
                                                        }
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                        SeuLogUtil
                                                                .error(e);
                                                    }
                                                }

                                                @Override
                                                public void onInstallFailure() {
                                                    isOpening = false;
                                                }
                                            }).updateApp(upApp);
                                }
                            });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "打开",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    normalOpenApp(app, ctx);
                                }
                            });
                    dialog.show();
                }
            } catch (SQLException e1) {
                SeuLogUtil.error(e1);
            }
        }

    }

    /**
     * Picks how to open an installed app from its type, auth type and login state. Some apps open
     * directly; the others first ask the server through openAppOnNet, with or without a validation
     * code.
     */
    private void normalOpenApp(MicroApp app, Activity ctx) {
        boolean isLogin;
        String userJson = PreferenceUtil.getInstance(ctx).queryPersistSysString(
                "login_user");

        if (userJson == null || userJson.length() <= 1) {
            isLogin = false;
        } else {
            isLogin = true;
        }
        // Type 5 apps open locally with no server check.
        if (app.getType() == 5) {
            openApp(app, ctx);
        } else if (app.getAuthType() == 2) {
            // Auth type 2 asks the server without requesting a validation code.
            openAppOnNet(app, ctx, false);
        } else if (app.getType() == MicroApp.AppType_PreApk) {
            // Built-in apps open locally but need a logged-in user.
            if (isLogin) {
                openApp(app, ctx);
            } else {
                SeuMobileUtil.startLoginActivity(ctx);
                isOpening = false;
            }
        } else if (app.getAuthType() == 3 || app.getAuthType() == 5) {
            // Auth types 3 and 5 skip the login test. A new code is requested only when
            // SettingManager finds no valid cached code or DateUtil rejects its timestamp.
            if (SettingManager.containsValidCode(ctx, app)
                    && DateUtil.isValidTimeStamp(ctx, app)) {
                openAppOnNet(app, ctx, false);
            } else {
                openAppOnNet(app, ctx, true);
            }
        } else if (isLogin) {
            // 之后获取验证码
            if (SettingManager.containsValidCode(ctx, app)
                    && DateUtil.isValidTimeStamp(ctx, app)) {
                // Logged-in users of the other auth types follow the same cached-code rule.
                openAppOnNet(app, ctx, false);
            } else {
                openAppOnNet(app, ctx, true);
            }
        } else {
            // Any other app without a login leads to the login screen and ends the open attempt.
            SeuMobileUtil.startLoginActivity(ctx);
            isOpening = false;
        }
    }

    /**
     * 向服务器请求打开应用，needValidCode 表示是否需要验证码
     *
     * @param app
     * @param ctx
     */
    private void openAppOnNet(final MicroApp app, final Activity ctx, final boolean needValidCode) {

        // Asks the server whether this user may open the app and caches the answer per app. Within
        // the DateUtil.isInTwentyMinutes window, a cached answer is reused without a request.
        RequestParams params = new RequestParams();
        User user = SeuMobileUtil.getCurrentUser();
        // needValidCode decides both the request's login requirement and the isSign value sent
        // below.
        if (needValidCode) {
            params.setNeedLogin(true);
        } else {
            params.setNeedLogin(false);
        }
        // Without a current user, a blank User is used so its id and uxid can still be sent.
        if (user == null) {
            user = new User();
        }
        long lastRequestTime = PreferenceUtil.getInstance(ctx).queryCacheUserLong("AppLastOpenTime_" + app.getId());
        // The last request time is stored per app id in the user cache; recent requests reuse the
        // stored result.
        if (DateUtil.isInTwentyMinutes(lastRequestTime)) {
            String lastOpenResult = PreferenceUtil.getInstance(ctx).queryCacheUserString("AppLastOpenTimeResult_" + app.getId());
            if (lastOpenResult != null) {
                // A cached "0" means the server reported the app deleted by an administrator, so
                // the user is asked whether to uninstall.
                if (lastOpenResult.equals("0")) {
                    isOpening = false;
                    AlertDialogUtil.confirm(ctx, "该应用已被管理员删除，是否卸载？",
                            new AlertDialogConfirmListener() {

                                @Override
                                public void onConfirm() {
                                    // 卸载
                                    uninstallApp(app, ctx);
                                    // 更新此应用
                                    if (unloadClickListener != null) {
                                        unloadClickListener.unloadClick();
                                    }
                                }
                            });
                } else if (lastOpenResult.equals("1") || lastOpenResult.equals("2")) {
                    // Cached "1" or "2" opens at once. Any other stored value does nothing in this
                    // branch.
                    openApp(app, ctx);
                }
            } else {
                // A timestamp within the window but no stored result also opens without asking the
                // server.
                openApp(app, ctx);
            }
            return;
        }
        // The request carries the app id, user id and uxid, the configured open type, the hashed
        // device serial and the device IP.
        params.put("id", app.getId());
        params.put("userId", user.getId());
        params.put("uxid", user.getUxid());
        params.put("group", SystemConfigUtil.getInstance(ctx).getAppOpenType());
        params.put("device", SeuMobileUtil.getUserSerialNoMd5(ctx));
        // isSign取值 0-不需要验证码 ；1-需要验证码
        params.put("isSign", needValidCode ? "1" : "0");
        // 传递ip地址
        params.put("ip", SeuUtil.getIp(ctx));
        // Open requests time out after 15000 ms.
        params.setOvertime(15000L);
        // The handle is kept so the loading dialog can cancel this request.
        appOpenHandler = SeuHttpClient.getClient().post(Urls.Open_App_Method_Url, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // A failed request ends the attempt and closes any loading dialog.
                        isOpening = false;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        // The dialog is closed before the reply is examined, whatever the outcome.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The user here keys the stored validation data; a missing user gives a
                        // blank User.
                        User _user = SeuMobileUtil.getCurrentUser(ctx);
                        if (_user == null) {
                            _user = new User();
                        }
                        if (response != null) {
                            try {
                                // Once any reply arrives the attempt is over, even before the app
                                // starts.
                                isOpening = false;
                                // 应用请求结果返回有结果都保存最后请求时间
                                PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTime_" + app.getId(), System.currentTimeMillis());
                                // With result "1", the data field decides the outcome. Longer than
                                // one character is treated as a JSON object of validation data.
                                // "0" means the app was deleted. Anything else, such as "2" or an
                                // empty string, opens the app as single sign-on.
                                if (response.getString("result").equals("1")) {
                                    String data = response.getString("data");
                                    if (data.length() > 1) {
                                        PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "1");
                                        JSONObject obj = response
                                                .getJSONObject("data");
                                        // The validation object is stored under the app id,
                                        // "_code_" and the user id, so each user has their own
                                        // entry per app.
                                        PreferenceUtil.getInstance(ctx)
                                                .saveCacheSys(
                                                        app.getId() + "_code_"
                                                                + _user.getId(),
                                                        obj.toString());
                                        openApp(app, ctx);
                                    } else if (data.equals("0")) {
                                        // The deleted result is cached, so taps within the window
                                        // show the prompt without contacting the server.
                                        PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "0");
                                        // 提醒卸载
                                        AlertDialogUtil.confirm(ctx,
                                                "该应用已被管理员删除，是否卸载？",
                                                new AlertDialogConfirmListener() {

                                                    @Override
                                                    public void onConfirm() {
                                                        // 卸载
                                                        uninstallApp(app, ctx);
                                                        // 更新此应用
                                                        if (unloadClickListener != null) {
                                                            unloadClickListener
                                                                    .unloadClick();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Other single-character answers are cached as "2", which
                                        // the cache branch above also opens directly.
                                        PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "2");
                                        // 单点
                                        openApp(app, ctx);
                                    }

                                } else {
                                    // A rejected request logs the server's reason and does not
                                    // open the app.
                                    isOpening = false;
                                    SeuLogUtil.error(toString(),
                                            response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                isOpening = false;
                                SeuLogUtil.error(e);
                            }
                        }
                        // super.onSuccess runs for every reply, including null or rejected ones.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling from the loading dialog ends the attempt so the app can be
                        // tapped again.
                        isOpening = false;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        super.onCancel();
                    }
                });
        // The Handler binds to the calling thread's Looper, so this method has to run on a thread
        // with one, such as the UI thread.
        new Handler().postDelayed(progressDialogUpdater, 800);
    }

    /**
     * 打开应用
     *
     * @param app
     * @param ctx
     */
    private void openApp(final MicroApp app, final Context ctx) {
        // Built-in platform apps start an activity named by mainUrl. The null-placeholder app is
        // excluded and falls through to the later checks.
        if (app.getType() == MicroApp.AppType_PreApk && !app.isNull()) {
            // 如果是平台应用，并且非空应用
            AppOperationUtil.saveVisitStatistic(
                    app, ctx);
            Class<?> c;
            try {
                // When Urls.NanWaiTeacher is 0, mainUrl already holds a class name. Opening the
                // contacts app refreshes contacts from the network first.
                if (Urls.NanWaiTeacher == 0) {
                    if (app.getId() == 2 || app.getMainUrl().equals("com.minonix.iportal.app.contact.ContactActivity")) {
                        ContactUtilNew.initContactFomeNet(ctx, false);
                        c = Class.forName(app.getMainUrl());
                        Intent intent = new Intent(ctx, c);
                        ctx.startActivity(intent);
                    } else {
                        c = Class.forName(app.getMainUrl());
                        Intent intent = new Intent(ctx, c);
                        ctx.startActivity(intent);
                    }
                } else {
                    // Otherwise portal URIs route inside the main screen. The static
                    // MainActivity.showType and MsgMainFragment.loadType are set before
                    // startActivity so the started screen can read them.
                    if (app.getMainUrl().equals("iportal://app?id=2")) {
                        ContactUtilNew.initContactFomeNet(ctx, false);
                        Intent intent = new Intent(ctx, MainActivity.class);
                        MainActivity.showType = 1;
                        MsgMainFragment.loadType = 2;
                        ctx.startActivity(intent);
                    } else if (app.getMainUrl().equals("iportal://app?id=4")) {

                        // 点击通知消息应用中的通知进入会话列表
                        Intent intent = new Intent(ctx, DialogPersonActivity.class);
                        // The conversation screen gets the current user as "u:" plus the login id.
                        intent.putExtra("userId", "u:" + SeuMobileUtil.getLoginUserId(ctx));
                        String transactionCountUrl = app.getTransactionCountUrl();
                        // The target id is whatever follows "msgBox" and one more character. With
                        // "msgBox:abc", indexOf gives 0, substring(7) gives "abc".
                        if (transactionCountUrl.startsWith("msgBox"))
                            transactionCountUrl = transactionCountUrl
                                    .substring(transactionCountUrl.indexOf("msgBox") + 7);
                        intent.putExtra("targetId", transactionCountUrl);
                        intent.putExtra("targetName", "通知");
                        ctx.startActivity(intent);
                    } else if (app.getMainUrl().equals("iportal://app?id=5")) {
                        // id=5 and id=6 open MainActivity with showType 1 and 3 respectively.
                        Intent intent = new Intent(ctx, MainActivity.class);
                        MainActivity.showType = 1;
                        ctx.startActivity(intent);
                    } else if (app.getMainUrl().equals("iportal://app?id=6")) {
                        Intent intent = new Intent(ctx, MainActivity.class);
                        MainActivity.showType = 3;
                        ctx.startActivity(intent);
                    } else {
                        // Any other mainUrl is loaded as an activity class through reflection.
                        c = Class.forName(app.getMainUrl());
                        Intent intent = new Intent(ctx, c);
                        ctx.startActivity(intent);
                    }
                }
            } catch (ClassNotFoundException e) {
                // An unknown class name ends the attempt with only a log entry.
                isOpening = false;
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else if (app.getType() == MicroApp.AppType_URL
                || app.getType() == MicroApp.AppType_LocalHtml) {
            // URL and local HTML apps run in HtmlAppActivity. The URL is mainUrl, then "?" or "&",
            // then signed parameters, then any one-time PARAMS_ value. With "page?b=1", params
            // "t=2" and stored "p=3", the result is "page?b=1&t=2&p=3".
            Intent intent = new Intent(ctx, HtmlAppActivity.class);
            String url = app.getMainUrl();
            // The separator depends on whether mainUrl already has a query string.
            if (url.lastIndexOf("?") == -1) {
                url = url + "?";
            } else {
                url = url + "&";
            }
            String tempParams = PreferenceUtil.getInstance(ctx).queryCacheSysString("PARAMS_" + app.getPackageName());
            // constructUrlParams also records a visit, so HTML apps are counted through it.
            ParameterMap params = constructUrlParams(app, app.getMainUrl(),
                    ctx);

            if (tempParams != null && tempParams.length() > 0) {
                // With no signed parameters only the stored extra parameters are appended, so no
                // stray "&" appears.
                if (params.toString().length() == 0) {
                    intent.putExtra("appUrl",
                            url + tempParams);
                } else {
                    intent.putExtra("appUrl", url + params.toString() + "&"
                            + tempParams);
                }
            } else {
                intent.putExtra("appUrl", url + params.toString());
            }

            // The stored extra parameters apply to one launch only and are cleared once used.
            PreferenceUtil.getInstance(ctx).saveCacheSys("PARAMS_" + app.getPackageName(), "");
            intent.putExtra("appName", app.getName());
            intent.putExtra("appDisplayBar", app.getHideActionbar());
            intent.putExtra("APP_ID", String.valueOf(app.getId()));
            intent.putExtra("hideStatusBar", app.getHideStatusBar());
            intent.putExtra("hideBackButton", app.getHideBackButton());
            intent.putExtra("hideCloseButton", app.getHideCloseButton());
            intent.putExtra("orientation", app.getOrientation());
            intent.putExtra("title", app.getTitle());
            // In debug logging mode the full extras bundle is logged before launch.
            if (SeuLogUtil.isLogDebug(ctx)) {
                String extra = intent.getExtras().toString();
                SeuLogUtil.error("OpenApp_Appid:" + app.getId(),
                        "Extra:" + extra);
            }
            ctx.startActivity(intent);
            Log.e("startActivity", "startActivity  isOpening : " + isOpening);
        } else if (app.getType() == MicroApp.AppType_NativeApk) {
            // Native 应用需要使用单点
            // 应用有效记录
            AppOperationUtil.saveVisitStatistic(app, ctx);

            // Native apps take the same one-time parameters, appended to mainUrl before it is
            // split into a class name and extras.
            String tempParams = PreferenceUtil.getInstance(ctx).queryCacheSysString("PARAMS_" + app.getPackageName());
            String mainUrl = app.getMainUrl();
            if (tempParams != null && tempParams.length() > 0) {
                if (mainUrl.indexOf("?") != -1) {
                    mainUrl = mainUrl + "&" + tempParams;
                } else {
                    mainUrl = mainUrl + "?" + tempParams;
                }
            }

            // The part of mainUrl before "?" is the activity class name; its key=value pairs
            // become string extras.
            IntentPath intentPath = getIntentPath(mainUrl);
            PreferenceUtil.getInstance(ctx).saveCacheSys("PARAMS_" + app.getPackageName(), "");
            // installUrl is used as the package name and the parsed name as the full class name.
            ComponentName componentName = new ComponentName(
                    app.getInstallUrl(),// 包名
                    intentPath.getName());// 包名加上类名
            PackageInfo packageInfo = null;
            // The package must be installed before its activity can be started.
            try {
                packageInfo = ctx.getPackageManager().getPackageInfo(
                        app.getInstallUrl(), 0); // 获取安装包信息
            } catch (PackageManager.NameNotFoundException e1) {
                isOpening = false;
                packageInfo = null;

                SeuLogUtil.error(e1);
            }
            // When the package is missing, the user can reinstall. getInstance(ctx,
            // progressDialog) resets target to false and needInstallToNet to true for that
            // install.
            if (packageInfo == null) {
                final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
                dialog.setTitle("提示");
                dialog.setMessage(ctx.getResources().getString(R.string.tip_app_install_failed));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppOperationUtil
                                        .getInstance(ctx, progressDialog)
                                        .setInstallSuccessListener(
                                                new InstallListener() {

                                                    @Override
                                                    public void onInstallSuccess() {

                                                    }
                                                }).installApp(app);
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                // The return skips the final isOpening reset; the missing-package catch above has
                // already cleared it.
                return;
            }
            try {
                // SeuMobileUtil.buildSignIntent supplies the single-sign-on extras, and the parsed
                // parameters are added on top.
                Intent intent = SeuMobileUtil.buildSignIntent(ctx, app);
                intent.setComponent(componentName);
                // Each parsed query pair becomes a string extra.
                if (intentPath.getParams() != null) {
                    Iterator<String> iter = intentPath.getParams().keySet()
                            .iterator();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        intent.putExtra(key, intentPath.getParams().get(key));
                    }
                }
                if (SeuLogUtil.isLogDebug(ctx)) {
                    String extra = intent.getExtras().toString();
                    SeuLogUtil.error("OpenApp_Appid:" + app.getId(),
                            "Extra:" + extra + "ClassName:"
                                    + intentPath.getName() + "PackageName:"
                                    + app.getInstallUrl());
                }
                ctx.startActivity(intent);
            } catch (Exception e) {
                // A launch failure sets sign to 2, shows a toast and notifies the load-failure
                // listener.
                isOpening = false;
                e.printStackTrace();
                SeuLogUtil.error(e);
                AppOperationUtil.sign = 2;
                ToastUtil.show("打开应用出错！");
                if (loadFaliureListener != null) {
                    loadFaliureListener.loadFaliure();
                }
            }
        } else if (app.isLast()) {
            // The isLast placeholder tile opens the add-app screen.
            Intent intent = new Intent(ctx, AppAddActivity.class);
            ctx.startActivity(intent);
        }

        // Every branch that reaches here ends the open attempt, successful or not.
        isOpening = false;

    }

    /**
     * Records a visit for the app, then returns the signed URL parameters built by
     * SeuMobileUtil.buildSignUrlParam.
     */
    public static ParameterMap constructUrlParams(MicroApp app, String mainUrl,
                                                  Context ctx) {
        // 应用有效记录
        saveVisitStatistic(app, ctx);
        ParameterMap params = SeuMobileUtil.buildSignUrlParam(ctx, app);
        return params;
    }

    /**
     * Splits "name?k=v&k2=v2" into a name and a parameter map. For "com.a.Main?x=1&y=2" the result
     * is name "com.a.Main" with {x=1, y=2}. Without "?", the whole string is the name and params
     * are null.
     */
    public static IntentPath getIntentPath(String content) {

        IntentPath intentPath = new IntentPath();

        if (content.lastIndexOf("?") != -1) {
            // When nothing follows "?", split drops the trailing empty piece, the array has one
            // element, and the whole content, "?" included, becomes the name.
            String[] array = content.split("[?]");
            if (array.length > 1) {
                intentPath.setName(array[0]);
                if (array[1].lastIndexOf("&") != -1) {
                    // Pairs without a value, such as "k=" or "k", are skipped. For "a=b=c" only
                    // "a" mapped to "b" is kept. The map is attached only once a pair with a value
                    // is found.
                    String[] params = array[1].split("&");
                    Map<String, String> map = new HashMap<String, String>();
                    for (String s : params) {
                        String[] param = s.split("=");
                        if (param.length > 1) {
                            map.put(param[0], param[1]);
                            intentPath.setParams(map);
                        }
                    }
                } else {
                    // A single pair is handled the same way; a pair without a value leaves params
                    // null.
                    String[] param = array[1].split("=");
                    if (param.length > 1) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put(param[0], param[1]);
                        intentPath.setParams(map);
                    } else {
                        intentPath.setParams(null);
                    }
                }
            } else {
                intentPath.setName(content);
                intentPath.setParams(null);
            }
        } else {
            intentPath.setName(content);
            intentPath.setParams(null);
        }

        return intentPath;

    }

    /**
     * Returns the shared util rather than this, so calls can be chained on the instance that
     * getInstance configured.
     */
    public AppOperationUtil setInstallSuccessListener(
            InstallListener installListener) {
        this.installListener = installListener;
        return util;
    }

    public AppOperationUtil setUnloadClickListener(
            UnloadClickListener unloadClickListener) {
        this.unloadClickListener = unloadClickListener;
        return util;
    }

    public AppOperationUtil setLoadFaliureListener(
            LoadFaliureListener loadFaliureListener) {
        this.loadFaliureListener = loadFaliureListener;
        return util;
    }

    /**
     * Copies the fields of a cached store entry into a new MicroApp, id included, so the installed
     * row keeps the store's id.
     */
    public static MicroApp copyCacheApp2MicroApp(CacheApp cacheApp) {
        MicroApp microApp = new MicroApp();
        microApp.setAppCategoryId(cacheApp.getAppCategoryId());
        microApp.setAppSize(cacheApp.getAppSize());
        microApp.setAuthor(cacheApp.getAuthor());
        microApp.setAuthType(cacheApp.getAuthType());
        microApp.setClickCount(cacheApp.getClickCount());
        microApp.setCompatibility(cacheApp.getCompatibility());
        microApp.setDescription(cacheApp.getDescription());
        microApp.setDeveloper(cacheApp.getDeveloper());
        microApp.setDownload(cacheApp.isDownload());
        microApp.setDownloadUrl(cacheApp.getDownloadUrl());
        microApp.setExternalUrl(cacheApp.getExternalUrl());
        microApp.setFiveRank(cacheApp.getFiveRank());
        microApp.setFourRank(cacheApp.getFourRank());
        microApp.setHideActionbar(cacheApp.getHideActionbar());
        microApp.setIconUrl(cacheApp.getIconUrl());
        microApp.setId(cacheApp.getId());
        microApp.setInstallCount(cacheApp.getInstallCount());
        microApp.setInstallMode(cacheApp.getInstallMode());
        microApp.setInstallUrl(cacheApp.getInstallUrl());
        microApp.setIsIndexApp(cacheApp.getIsIndexApp());
        microApp.setJson(cacheApp.getJson());
        microApp.setJsPermission(cacheApp.getJsPermission());
        microApp.setKeywords(cacheApp.getKeywords());
        microApp.setLast(cacheApp.isLast());
        microApp.setMainUrl(cacheApp.getMainUrl());
        microApp.setName(cacheApp.getName());
        microApp.setNeedUpdate(cacheApp.isNeedUpdate());
        microApp.setNewFunction(cacheApp.getNewFunction());
        microApp.setNull(cacheApp.isNull());
        microApp.setOneRank(cacheApp.getOneRank());
        microApp.setOrginAppId(cacheApp.getOrginAppId());
        microApp.setPreLoginUrl(cacheApp.getPreLoginUrl());
        microApp.setProxyEncoding(cacheApp.getProxyEncoding());
        microApp.setProxyMothod(cacheApp.getProxyMothod());
        microApp.setProxyPassword(cacheApp.getProxyPassword());
        microApp.setProxyUrl(cacheApp.getProxyUrl());
        microApp.setProxyUserName(cacheApp.getProxyUserName());
        microApp.setPublishTime(cacheApp.getPublishTime());
        microApp.setPushShowUrl(cacheApp.getPushShowUrl());
        microApp.setRankAmount(cacheApp.getRankAmount());
        microApp.setRankCount(cacheApp.getRankCount());
        microApp.setRecommend(cacheApp.isRecommend());
        microApp.setScreenshots(cacheApp.getScreenshots());
        microApp.setShowBottomSpec(cacheApp.isShowBottomSpec());
        microApp.setShowLeftSpec(cacheApp.isShowLeftSpec());
        microApp.setShowNewFunction(cacheApp.isShowNewFunction());
        microApp.setShowRightSpec(cacheApp.isShowRightSpec());
        microApp.setShowTopSpec(cacheApp.isShowTopSpec());
        microApp.setState(cacheApp.getState());
        microApp.setThreeRank(cacheApp.getThreeRank());
        microApp.setTwoRank(cacheApp.getTwoRank());
        microApp.setType(cacheApp.getType());
        microApp.setUpdateTime(cacheApp.getUpdateTime());
        microApp.setUrlScope(cacheApp.getUrlScope());
        microApp.setVersion(cacheApp.getVersion());
        microApp.setUrlExtra(cacheApp.getUrlExtra());
        microApp.setPackageName(cacheApp.getPackageName());
        microApp.setPermissions(cacheApp.getPermissions());
        microApp.setTest(cacheApp.isTest());
        microApp.setCertSHA1(cacheApp.getCertSHA1());
        microApp.setTransactionCountUrl(cacheApp.getTransactionCountUrl());

        microApp.setIndexSort(cacheApp.getIndexSort());
        microApp.setSort(cacheApp.getSort());
        microApp.setCategoryIds(cacheApp.getCategoryIds());

        return microApp;
    }

    /**
     * 此应用是否在安装状态中
     *
     * @param cacheAppId
     * @return
     */
    public static boolean checkState(long cacheAppId) {
        // True only when the microapp table has a row with this id in state 1; a query error also
        // gives false.
        boolean flag = false;
        try {
            QueryBuilder<MicroApp, Long> builder = getHelper()
                    .getMicroAppDao().queryBuilder();
            List<MicroApp> apps = builder.where().eq("state", 1).and()
                    .eq("id", cacheAppId).query();
            if (apps != null && apps.size() > 0) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return flag;
    }

    /**
     * 此应用是否安装过旧版本
     *
     * @param iportalApp
     * @return
     */
    public static boolean hasInstallOldVersion(IportalApp iportalApp) {
        // True when any state-1 row shares this app's orginAppId, including a row with the same
        // id; a query error gives false.
        boolean flag = false;
        try {
            QueryBuilder<MicroApp, Long> builder = getHelper().getMicroAppDao()
                    .queryBuilder();
            List<MicroApp> apps = builder.where().eq("state", 1).and()
                    .eq("orginAppId", iportalApp.getOrginAppId()).query();
            if (apps != null && apps.size() > 0) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return flag;

    }

    /**
     * Removes an app's local records and files. For a native APK that is still installed, the
     * system uninstall screen is opened. That screen runs on its own, and the records below are
     * deleted whatever the user chooses there.
     */
    public static void uninstallApp(MicroApp app, Context context) {
        if (app == null) {
            return;
        }
        if (app.getType() == MicroApp.AppType_NativeApk) {
            PackageInfo packageInfo = null;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        app.getInstallUrl(), 0); // 获取安装包信息
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // A package that is already gone is reported as uninstalled.
            if (packageInfo == null) {
                ToastUtil.show("卸载成功");

            } else {
                Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                        packageURI);
                context.startActivity(uninstallIntent);
            }
        }
        try {
            // The MicroApp row is deleted by its own id. Components, message components and
            // pending updates are deleted by the app's orginAppId.
            DBHelper.getInstance(context).getMicroAppDao().delete(app);
            DBHelper.getInstance(context).getComponentDao()
                    .executeRaw("delete from t_m_component where appId=?",
                            app.getOrginAppId() + "");
            DBHelper.getInstance(context).getMsgComponentDao()
                    .executeRaw("delete from t_m_msgcomponent where appId=?",
                            app.getOrginAppId() + "");
            DBHelper.getInstance(context).getUpdateAppDao()
                    .executeRaw("delete from t_m_updateapp where orginAppId=?",
                            app.getOrginAppId() + "");
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // The unpacked files in the per-app directory are cleared last, so a reinstall unpacks
        // into an empty folder.
        String filePath = SettingManager.getSettingsManager(context)
                .getAppDirectory(app.getOrginAppId());
        // 删除原来的文件
        File _f = new File(filePath);
        SeuUtil.clearFiles(_f);
    }

}
