/*
 * Central holder for constants shared across the app: request codes for activity results,
 * preference and configuration keys, JSON field names, storage paths and input length limits. It
 * also keeps one lazily created instance that holds a Context and builds per-app and per-component
 * folders under the app's internal files directory. Two static helpers read a cached string stored
 * under a key made from the micro app id and the current user id. Call getSettingsManager with a
 * Context before using the directory methods; the instance keeps the Context from the first call.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Environment;

import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.user.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingManager {

    /**
     * Request codes passed when starting an activity for a result and matched by value in
     * onActivityResult. Every code declared in this class is distinct, so a new one must not reuse
     * an existing number or two results would be handled the same way.
     */
    public static final int LoginActivity_ForResult = 3002;
    public static final int CreateAppCommentActivity_ForResult = 3005;
    public static final int RssActivity_ForResult = 3000;
    public static final int EditRssColumn_ForResult = 2002;
    public static final int ContactSomeOneActivity_editself_ForResult = 3021;
    public static final int ContactMarkEditActivity_ForResult = 3003;
    public static final int ContactShortNumEditActivity_ForResult = 3023;
    public static final int UserIndexAppRowsEditActivity_ForResult = 3024;
    public static final int UserPhoneEditActivity_ForResult = 3001;
    /**
     * Picker and camera codes use the 999 to 1003 range, apart from the 2000, 3000 and 5000 ranges
     * used by screen codes.
     */
    public static final int FILE_SELECTED_WITH_DATA = 999;
    public static final int PHOTO_SELECTED_WITH_DATA = 1000;
    /**
     * Evaluated once when the class loads: the File returned by getExternalStorageDirectory is
     * turned into text and given a Camera subfolder path.
     */
    public static final String PHOTO_DIR = Environment
            .getExternalStorageDirectory() + "/DCIM/Camera";
    public static final int PHOTO_PICKED_WITH_DATA = 1002;
    public static final int SaveArticleActivity_ForResult = 5001;
    public static final int EditLoginInfoActivity_ForResult = 5002;
    public static final int EditLoginInfoActivity_1_ForResult = 5003;
    public static final int MAINACTIVITY_FORRESULT = 5004;
    public static final int MsgNoticeAddActivity_FORRESULT = 5005;
    public static final int MsgNoticeDetailActivity_FORRESULT = 5006;
    public static final int CAMERA_WITH_DATA = 1001;
    public static final int UserEmailEditActivity_ForResult = 3010;
    public static final int PhoneEditActivity_selectAttribute_ForResult = 3015;
    public static final int MsgGroupManageActivity_ForResult = 3007;
    /**
     * 超过一个图标时的标题个数
     */
    public static final int OneIconTitleCount = 20;
    /**
     * 用于控制所有icon的最后一行的标题个数
     */

    public static final int AllIconTitleCount = 14;
    /**
     * 只有title时的标题个数
     */
    public static final int NoIconAndThreeTitleCount = 30;
    public static final int IndexAppAddActivity_ForResult = 3008;
    public static final int UninstallActivity_ForResult = 3006;
    public static final int GroupMessageActivity_ForResult1 = 3012;
    public static final int GroupMessageActivity_ForResult2 = 3013;
    public static final int LoginActivity_App_ForResult = 3009;
    public static final int MsgFileActivity_ForResult = 3031;
    public static final int PhoneEditActivity_selectAttribute_ForResult1 = 3017;
    /**
     * Result status values are strings, not ints, so compare them with equals against a string
     * field such as the one named by JSON_RESULT.
     */
    public static final String FAIL = "0";
    public static final String SUCCESS = "1";
    public static final String OTHER = "2";
    public static final int SearchContactActivity_ForResult = 3032;

    /**
     * Version values are kept as text, so they are not compared numerically here.
     */
    public static final String Client_VERSION = "1.1.1";
    public static final String MESSAGE_SUPPORT_VERSION = "1";
    public static final String Client_BASE_VERSION = "21.9";

    /**
     * Names of keys in the server's initial configuration; the value constants further down, such
     * as the login types, are what those keys can hold.
     */
    public static final String InitConfig_HAS_CLUSTER = "clusterIsOpen";
    public static final String Default_Site = "default_site_Id";
    public static final String Default_Site_Name = "default_site_Name";
    public static final int SelectSite_ForResult = 2000;
    public static final int SelectRssColumn_ForResult = 2001;
    public static final String APP_AUTH_LOGINS = "_appAuthLoginList";
    /**
     * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000. The L suffix makes the product a
     * long, and the field is not final, so code elsewhere may change it at runtime.
     */
    public static long AUTH_VALID_TIME = 1 * 60 * 60 * 1000L;// 毫秒
    public static final String APP_ICON_PATH = "/res/icon/icon.png";
    // 系统配置常量key
    public static final String InitConfig_Host = "host";
    public static final String InitConfig_IMHost = "im_host";
    public static final String InitConfig_IMServer = "im_server";
    public static final String InitConfig_MIHost = "mi_host";
    public static final String InitConfig_LoginUrl = "mi_sll";
    public static final String InitConfig_Login_Type = "loginType";
    public static final String InitConfig_LoginUrlPrefix = "loginUrlPrefix";
    public static final String InitConfig_Login_Type_Normal = "normal";
    public static final String InitConfig_Login_Type_OAuth = "OAuth";
    public static final String InitConfig_SSID = "nju_ssid";// 单点登录
    public static final String InitConfig_App_List_Type = "appListType";// 应用列表的展示类型 table或者folder
    public static final String InitConfig_App_Display_Type = "appDisplayType";// 应用是否更新 cardDisplay或者默认
    public static final String InitConfig_App_Show_Type = "appTopDisplayType";// 应用类型为1level或者2level
    public static final String InitConfig_Login_Type_WebView = "WebView";
    public static final String InitConfig_Index_App_Rows = "indexAppRows";
    /**
     * Not final, so its value can differ from 10 if other code assigns it.
     */
    public static long PageSize = 10;
    public static final String InitConfig_PUBSERVER = "publishServerUrl";
    public static final String InitConfig_UCP = "ucp_url";
    public static final String InitConfig_UCP_SERVER = "ucp_server_url";
    public static final String InitConfig_SCROLL_TIME = "scrollTime";
    public static final String InitConfig_HAS_VIDEO = "videoIsOpen";
    public static final String InitConfig_Max_Attr_Number = "maxAttrNumber";

    public static final String InitConfig_Msg_Rec_Type = "receScope";
    public static final String InitConfig_Sns_Scope = "snsConfig";
    public static final String InitConfig_APP = "app_url";
    /**
     * Evaluates to -2.
     */
    public static final int INDEX_CARD_NEWS_SORT = 0 - 2;

    public static String RefershArticleKey = "refreshArticle";
    public static String RefershAppCommentKey = "refreshAppComment";
    public static String FavoriteArticleKey = "refreshFavoriteArticle";
    public static String RefershArticleCommentKey = "refreshArticleComment";

    // 投票
    public static int STATE_SAVE = 1;
    /**
     * Vote states and vote update states are two separate numberings that share the values 1 to 3,
     * so a value is only meaningful against the set it came from.
     */
    public static int STATE_DRAFT = 2;
    public static int STATE_PUBLISH = 3;

    public static int STATE_UpdateDraft = 1;
    public static int STATE_UpdatePublish = 2;
    public static int STATE_UpdateCancelPublish = 3;
    public static int STATE_UpdateFinal = 4;
    // 收藏动态更新的key
    public static String RefershMyFavoriteKey = "refreshMyFavorite";

    // 登录、登出的广播key
    public static final String LOGIN_CAST = "com.minonix.iportal.LoginCast";
    /**
     * More activity request codes, listed out of numeric order; check every range before choosing
     * a new number.
     */
    public static final int MsgTempFileDetailNormalActivity_FORRESULT = 5008;

    public static final int UserDetailActivity_editAttributes_ForResult = 3019;

    public static final int CAMERA_WITH_CROP = 1003;

    public static final int ContactDefaultTelEditActivity_ForResult = 3025;
    public static final int PublishArticleCreateActivity_ForResult = 3026;

    public static final int MsgClusterMembersActivity_FORRESULT = 5009;

    public static final int SelectMemberFromClusterActivity_FORRESULT = 5007;

    public static final int AppDetailActivity_ForResult = 3022;

    public static final int AppUpdateActivity_ForResult = 3050;

    public static final int GroupMessageEditContentActivity_ForResult = 3047;

    public static final int ContactSomeOneDetailActivity_ForResult = 3030;
    public static final int ContactSomeOneDetailActivity_ForResult_1 = 3034;

    public static final int UpdateDormitoryActivity_ForResult = 3049;

    /**
     * Keys for contact sync data such as version, operation count, read page, permissions and last
     * update time; they are not final, so they can be reassigned.
     */
    public static String Contact_Version = "uoVersion";
    public static String Contact_NewVersion = "uoVersionNew";
    public static String Contact_OpCount = "contactopCount";
    public static String Contact_HadReadPage = "contactReadPage";
    public static String Contact_Permissions = "contactPermissions";
    public static String Contact_UpdateTime = "lastContactTime";
    public static final String Contact_TopOrgs = "contact_toporgs";
    public static final int UserDetailActivity_ForResult = 3029;
    public static final int UpdataSelfDescripActivity_ForResult = 3027;
    public static final int UpdataSexActivity_ForResult = 3028;

    public static final int MsgPicActivity_ForResult = 3004;
    public static final int MsgClusterManagerSetActivity_FORRESULT = 5010;
    public static final int MsgClusterMemberSearchActivity_FORRESULT = 5011;

    // 群相册
    public static final int DialogGroupAlbumAddActivity_FORRESULT = 5014;
    public static final int DialogGroupAlbumListActivity_FORRESULT = 5015;
    public static final int MsgClusterAlbumDetailActivity_FORRESULT = 5016;
    public static final int DialogGroupAlbumPictureActivity_FORRESULT = 5017;
    public static final int MsgClusterSettingActivity_FORRESULT = 5018;
    public static final int DialogMapActivity_FORRESULT = 5019;
    public static final int DialogLinkActivity_FORRESULT = 5020;
    public static final int ChooseImageActivity_FORRESULT = 5021;
    public static final int DialogMapSearchActivity_FORRESULT = 5022;
    public static final int DialogVideoActivity_FORRESULT = 5023;

    // 登录失败跳转到新的注册界面
    public static final int LoginActivity_ForResult_ToDialog = 3045;
    public static final int LockRegisterActivity_ForResult = 3044;

    // 创建群回到指定群
    public static final int MsgFriendsAddActivity_FORRESULT = 5012;
    public static final int DialogPersonDetailActivity_FORRESULT = 5013;

    // 更多模块--添加好友
    public static final int MoreOperationAboutFriendActivity_ForResult = 3036;

    public static final int EditUserDetailActivity_ForResult = 3038;

    // 编辑类型
    public static final int SelectTypePopupWindow_Type_ForResult = 3040;

    // 分享到
    public static final int SelectTypePopupWindow_Share_ForResult = 3042;

    public static final int SelectContactPopWindow_ForResult = 3052;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int.
     */
    public static int MEMORY_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * Folders on external storage built once at class load from FileUtil.EXTERNALS_STORAGE;
     * nothing here creates them, so code that writes to them must make them first.
     */
    public static final String DIALOG_FILE_PATH = FileUtil.EXTERNALS_STORAGE
            + "/com.minonix.iportal/file";
    public static final String DIALOG_VOICE_PATH = FileUtil.EXTERNALS_STORAGE
            + "/com.minonix.iportal/voice";
    public static final String DIALOG_IMAGE_PATH = FileUtil.EXTERNALS_STORAGE
            + "/com.minonix.iportal/image";
    public static final String DIALOG_APK_PATH = FileUtil.EXTERNALS_STORAGE
            + "/com.minonix.iportal/apk";
    public static final String DIALOG_OTHER_APK_PATH = FileUtil.EXTERNALS_STORAGE
            + "/com.minonix.iportal/download";
    public static final String FILE_PATH_TEMP = FileUtil.EXTERNALS_STORAGE
            + "/com.minonix.iportal/temp";

    /**
     * Field names read from server JSON replies: the status, the payload and the failure reason.
     */
    public static final String JSON_RESULT = "result";
    public static final String JSON_DATA = "data";
    public static final String JSON_FAILREASON = "reason";

    /**
     * Static, so it lives as long as the class and is shared by every caller in the process;
     * entries stay until something removes them.
     */
    public static Map<String, Integer> FILE_PROCESS = new HashMap<String, Integer>();

    /**
     * Maximum text lengths for input fields, named by their own value.
     */
    public static final int EDITTEXT_CONTENT_LENGTH_8 = 8;
    public static final int EDITTEXT_CONTENT_LENGTH_15 = 15;
    public static final int EDITTEXT_CONTENT_LENGTH_20 = 20;
    public static final int EDITTEXT_CONTENT_LENGTH_50 = 50;
    public static final int EDITTEXT_CONTENT_LENGTH_100 = 100;
    public static final int EDITTEXT_CONTENT_LENGTH_200 = 200;
    public static final int EDITTEXT_CONTENT_LENGTH_500 = 500;

    public static final String PACKAGENAME_NJU = "cn.edu.nju.iportal";

    /**
     * Set only by the constructor and used by the directory methods to reach getFilesDir.
     */
    private Context mContext;

    /**
     * 获取应用目录
     */
    public String getAppDirectory(long appid) {
        // Builds files/apps/<appid> under internal storage; for appid 42 that ends in /apps/42.
        // The folder is created if missing, and the path is returned whether or not mkdirs
        // succeeded.
        File f = new File(mContext.getFilesDir().getAbsolutePath()
                + File.separator + "apps" + File.separator + appid);
        if (!f.exists()) {
            f.mkdirs();

        }
        return f.getAbsolutePath();
    }

    /**
     * 获取应用组件目录
     */
    public String getAppComponmentDirectory(long appid, long cid) {
        // Builds apps/<appid>/componments/<cid>; for appid 42 and cid 7 that ends in
        // /apps/42/componments/7. mkdirs also creates the parent app folder if getAppDirectory has
        // not run yet.
        File f = new File(mContext.getFilesDir().getAbsolutePath()
                + File.separator + "apps" + File.separator + appid
                + File.separator + "componments" + File.separator + cid);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    /**
     * Single shared instance, created on the first call to getSettingsManager.
     */
    private static SettingManager sSettingsManager = null;

    /**
     * Only the first call creates the instance; the Context given on later calls is ignored, so
     * the directory methods keep using the first one.
     */
    public static SettingManager getSettingsManager(Context context) {
        if (sSettingsManager == null) {
            sSettingsManager = new SettingManager(context);
        }
        return sSettingsManager;
    }

    /**
     * Private, so the only way to get an instance is through getSettingsManager.
     */
    private SettingManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the cached value parsed as JSON, or null when there is none.
     */
    public static JSONObject getValidCode(Context context, MicroApp microApp) {
        // With no current user, a fresh User is used so a key can still be formed from its default
        // id.
        User user = SeuMobileUtil.getCurrentUser(context);
        if (user == null) {
            user = new User();
        }
        // The key is the micro app id, then _code_, then the user id; app 12 and user 34 give
        // "12_code_34".
        String str = PreferenceUtil.getInstance(context)
                .queryCacheSysString(microApp.getId() + "_code_" + user.getId());
        JSONObject json = null;
        // A missing, empty or non-JSON string makes the constructor throw; the catch swallows it
        // and the method returns null.
        try {
            json = new JSONObject(str);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Uses the same key as getValidCode but only checks that a non-empty string is stored.
     */
    public static boolean containsValidCode(Context context, MicroApp microApp) {
        User user = SeuMobileUtil.getCurrentUser(context);
        if (user == null) {
            user = new User();
        }
        String str = PreferenceUtil.getInstance(context)
                .queryCacheSysString(microApp.getId() + "_code_" + user.getId());
        // True does not mean the value parses, so getValidCode can still return null when this
        // returns true.
        if (str == null || str.length() <= 0) {
            return false;
        }
        return true;
    }

}
