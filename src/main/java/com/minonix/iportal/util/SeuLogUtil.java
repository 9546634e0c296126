/*
 * Writes log messages to logcat and stores error entries as ErrorLog rows through an ORMLite DAO,
 * pruning the table so only the most recent entries stay. Whether debug() calls also reach the
 * database depends on a persisted preference, which is cached in a static field and re-read after
 * setLogDebug clears the cache; error() always stores. saveErrorLog2File exports every stored row,
 * oldest first, as a JSON array into errorLog.log on external storage and zips it beside it.
 * deleteErrorLog removes both files and all rows, so it belongs after the exported files have been
 * used.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.ErrorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直接使用Log打印到logcat
 * 如果本地设置调试模式为打印，会插入Errorlog表中
 * saveErrorLog2File 把数据库错误记录存取文件中
 * deleteErrorLog 删除文件和数据库错误记录
 */
public class SeuLogUtil {

    /**
     * Sentinel meaning the preference has not been read yet; the cache holds this value,
     * true_value, or 0.
     */
    private static final int def_value = -1;
    private static final int true_value = 1;
    /**
     * Passed as a string parameter to the pruning SQL in saveErrorLog2DB.
     */
    private static final long MAX_LOG_LIMIT = 200;

    private static int debug = -1;

    /**
     * Reads the preference only while the cache holds def_value, then reuses the cached result. A
     * null context falls back to SeuMobileUtil.getContext().
     */
    public static boolean isLogDebug(Context context) {
        if (debug == def_value) {
            if (context == null) {
                context = SeuMobileUtil.getContext();
            }

            boolean configbool = PreferenceUtil.getInstance(context).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL");
            debug = configbool ? true_value : 0;
        }
        return true_value == debug;
    }

    public static void setLogDebug(Context context, boolean isDebug) {
        PreferenceUtil.getInstance(context).savePersistSys("CLIENT_IN_DEBUG_MODEL", isDebug);
        // Resetting the cache instead of storing isDebug makes the next isLogDebug call read back
        // the value just saved.
        debug = def_value;
    }

    public static void debug(String module, String msg) {
        // A null msg is logged as an empty string, and saveErrorLog2DB then skips it, so no row is
        // written.
        Log.d(module, (msg != null) ? msg.toString() : "");
        if (isLogDebug(null)) {
            // Debug rows join the activity path and module with " -- ", while error() uses "-";
            // both pass "0" for appId and appVersionId.
            saveErrorLog2DB(SeuMobileUtil.getCurrentActivityClassPath() + " -- " + module, msg, "0", "0");
        }
    }

    public static void debug(String module, JSONObject obj) {
        JSONObject jo;
        if (obj == null) {
            // A null object is logged as "{}".
            jo = new JSONObject();
        } else {
            jo = obj;
        }
        debug(module, jo.toString());
    }

    public static void debug(String module, String msg, Throwable e) {
        Throwable th;

        if (e == null) {
            th = new Throwable();
        } else {
            th = e;
        }
        // The throwable message is appended with no separator. With a null e, the fresh Throwable
        // has a null message, so "fail" becomes "failnull".
        debug(module, msg + th.getMessage());
    }

    public static void error(String module, String msg) {
        module = SeuMobileUtil.getCurrentActivityClassPath() + "-" + module;
        Log.e(module, msg);
        // 都保存错误日志
        saveErrorLog2DB(module, msg, "0", "0");
    }

    // 记录异常堆栈
    public static void error(Throwable e) {
        // Captures the full stack trace text, which error(String, String) then logs and stores
        // with an empty module.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        error("", sw.getBuffer().toString());
    }

    /**
     * Builds one message with the response JSON, the headers as name:value pairs joined with no
     * separator, the status code and the throwable message, each on its own line.
     */
    public static void error(String tag, JSONObject response, Throwable throwable, Header[] headers, int statusCode) {
        StringBuilder sb = new StringBuilder();

        if (headers != null) {
            sb.append("headers:");
            for (Header h : headers) {
                sb.append(headerToString(h));
            }
        } else {
            sb.append("header is null");
        }

        String error = (response != null ? response.toString() : "")
                + "\n" + sb.toString() + "\n" + "stateCode:" + statusCode + "\n" + "errorMsg:" + (throwable != null ? throwable.getMessage() : "");

        SeuLogUtil.error("", error);
    }

    public static void saveErrorLog2DB(String tag, String msg, String appId, String appVersionId) {
        // Null or empty messages return here, so no row is written.
        if (msg == null || msg.length() == 0) {
            return;
        }
        Context context;

        context = SeuMobileUtil.getContext(); // 获取当前的上下文
        Dao<ErrorLog, Long> errorDao = null;
        try {
            errorDao = DBHelper.getInstance(context).getErrorDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ErrorLog error = new ErrorLog();
        error.setUserId(SeuMobileUtil.getLoginUserId(context));

        ConnectivityManager connectionManager = (ConnectivityManager) SeuMobileUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectionManager.getActiveNetworkInfo();
        // With no active network the type name is null and is recorded as the text "null".
        String typeName = activeNetworkInfo == null ? null : activeNetworkInfo.getTypeName();
        // The stored message is made of "||"-separated labelled segments: phone model, network
        // type, then the original text.
        error.setMsg("||" + "手机型号：" + SeuMobileUtil.getPhoneModel() + "||" + "网络状态：" + typeName + "||" + "异常内容：" + msg);
        // Stored as a string of epoch milliseconds; saveErrorLog2File parses it back with
        // Long.parseLong.
        error.setTimestamp(System.currentTimeMillis() + "");
        error.setBaselineVersion("21.9");
        error.setModule(tag);
        error.setAppId(appId);
        error.setAppVersionId(appVersionId);

        // 只保留最近的MAX_LOG_LIMIT条日志
        try {
            // Pruning runs before the insert and deletes ids up to max(id) minus 200. With ids 1
            // to 500 it leaves 301 to 500, and the new row makes 201 rows.
            errorDao.executeRaw("delete from  t_m_errorlog where id <=(select max(id)-? from t_m_errorlog )", MAX_LOG_LIMIT + "");
            errorDao.create(error);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 日志从数据库保存到文件中
     */
    public static void saveErrorLog2File(String tag) {
        Context context;
        JSONArray arrayLog = new JSONArray();// 名字日志；内容是一个数组；每个对象含有多个key-value，保存userId，timeStramp，msg内容(含有型号，异常内容)；

        context = SeuMobileUtil.getContext(); // 获取当前的上下文

        Dao<ErrorLog, Long> errorDao = null;
        try {
            errorDao = DBHelper.getInstance(context).getErrorDao();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        List<ErrorLog> list = null;
        try {
            // Ascending id order puts the oldest entries first in the exported array.
            list = errorDao.queryBuilder().orderBy("id", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if (list != null && list.size() > 0) {
            for (ErrorLog errorLog : list) {
                JSONObject objLog = new JSONObject();
                // If a put fails, the object is still added to the array with the fields set
                // before the failure.
                try {
                    objLog.put("userId", errorLog.getUserId() + "");
                    objLog.put("baselineVersion", errorLog.getBaselineVersion());
                    objLog.put("timestamp", Long.parseLong(errorLog.getTimestamp()));
                    objLog.put("module", errorLog.getModule());
                    objLog.put("msg", errorLog.getMsg());
                    objLog.put("appId", errorLog.getAppId());
                    objLog.put("appVersionId", errorLog.getAppVersionId());
                } catch (JSONException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                arrayLog.put(objLog);
            }

            try {
                // 写入文件
                String errorLog = FileUtil.EXTERNALS_STORAGE + "/errorLog/errorLog.log";
                File filelog = new File(errorLog);
                // Parent directories are created only when external storage is mounted; otherwise
                // the stream is opened on the path as it stands.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File parent = filelog.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                // Each export overwrites the previous log file.
                FileOutputStream fos = new FileOutputStream(filelog);
                fos.write(arrayLog.toString().getBytes());
                fos.close();

                // 进行压缩
                String errorLogZip = FileUtil.EXTERNALS_STORAGE + "/errorLog/errorLog.zip";
                // The zip is built from the log file written just above and placed in the same
                // directory.
                ZipUtil.zip(errorLog, errorLogZip);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * 检查是否有错误日志
     */
    public static boolean checkHasErrorLog() {
        // Stays false when the query fails or returns no rows.
        boolean flag = false;
        Context context;

        context = SeuMobileUtil.getContext(); // 获取当前的上下文

        Dao<ErrorLog, Long> errorDao = null;
        try {
            errorDao = DBHelper.getInstance(context).getErrorDao();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        List<ErrorLog> list = null;
        try {
            // Loads every row only to test whether the table is empty.
            list = errorDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
            return flag;
        }
        if (list != null && list.size() > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 删除错误信息的文件以及数据库数据
     */
    public static void deleteErrorLog() {
        // Same paths that saveErrorLog2File writes.
        File errorZipFile = new File(FileUtil.EXTERNALS_STORAGE + "/errorLog/errorLog.zip");
        File errorLogFile = new File(FileUtil.EXTERNALS_STORAGE + "/errorLog/errorLog.log");

        if (errorZipFile.exists()) {
            errorZipFile.delete();
        }

        if (errorLogFile.exists()) {
            errorLogFile.delete();
        }

        Context context;
        context = SeuMobileUtil.getContext(); // 获取当前的上下文
        try {
            Dao<ErrorLog, Long> dao = DBHelper.getInstance(context).getErrorDao();
            // Clears every row, not only the entries beyond MAX_LOG_LIMIT.
            dao.executeRaw("delete from t_m_errorlog ");
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * Produces "name:value" for one header; callers join several with no separator.
     */
    static String headerToString(Header h) {
        return h.getName() + ":" + h.getValue();
    }

}
