/*
 * Migrates a stored app install to a newer layout, as the doUpdate hook of AbstractUpgrade. It
 * adds columns to the chat, conversation, department-user and update-app tables, empties the chat
 * and conversation tables, and creates six new tables. It also copies saved values from two older
 * SharedPreferences files into PreferenceUtil's persistent system, user and cache stores. Every
 * step runs in a fixed order inside one try block, so the first statement that throws stops every
 * later step, and the exception is only logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade21 extends AbstractUpgrade implements IUpgrader {
	/**
	 * Each DAO handle starts unset and is assigned inside doUpdate just before its raw ALTER
	 * statements run; nothing else in the class reads these fields.
	 */
	private Dao<Chat, String> chatDao = null;
	private Dao<Conversation, Long> convDao = null;
	private Dao<DepartmentUser,Long> deptUserDao;
	private Dao<UpdateApp, Long> updateAppDao;
	@Override
	protected void doUpdate(Context context) {
		try {
			/**表结构和对象进行修改**/
			chatDao = DBHelper.getInstance(context).getChatDao();
			// A failing ALTER, for example on a column that already exists, throws into the catch
			// below and skips every remaining step, including the preference copy.
			chatDao.executeRaw("alter table t_m_chat add COLUMN attributes VARCHAR");
			chatDao.executeRaw("alter table t_m_chat add COLUMN uploadState smallint");
			// Deletes every row in the chat and conversation tables, so after this step both
			// tables hold only rows written once the new columns exist; the conversation ALTERs
			// then run on an empty table.
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(),Chat.class);
			TableUtils.clearTable(DBHelper.getInstance(context).getConnectionSource(), Conversation.class);
			convDao = DBHelper.getInstance(context).getConversationDao();
			convDao.executeRaw("alter table t_m_conversation add COLUMN isGroupBox smallint");
			convDao.executeRaw("alter table t_m_conversation add COLUMN atMessageId VARCHAR");
			convDao.executeRaw("alter table t_m_conversation add COLUMN atMessageTime VARCHAR");
			convDao.executeRaw("alter table t_m_conversation add COLUMN isTroubleFree smallint");
			// TableUtils.createTable issues a plain CREATE TABLE, so if any of these six tables
			// already exists the call throws and the remaining tables, the department-user columns
			// and the preference copy are all skipped.
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), GroupAlbum.class);
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), AlbumPicture.class);
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), FileItem.class);
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), Cluster.class);
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), ClusterMember.class);
			TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), FileState.class);
			deptUserDao = DBHelper.getInstance(context).getDepartmentUserDao();
			deptUserDao.executeRaw("alter table t_m_dept_user add COLUMN mtc VARCHAR");
			deptUserDao.executeRaw("alter table t_m_dept_user add COLUMN mtn VARCHAR");
			// The preference copy runs after the department-user columns and before the update-app
			// columns, so an exception inside it leaves certSHA1 and transactionCountUrl unadded.
			queryAndSave(context);
			updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN certSHA1 VARCHAR");
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN transactionCountUrl VARCHAR");
			// Logged at error level even on success, which gives a single marker that the whole
			// sequence completed.
			Log.e("Upgrade21", "Upgrade21");
		} catch (Exception e) {
			// Swallowing the exception means doUpdate returns normally after a partial migration;
			// only the log shows which step stopped it.
			SeuLogUtil.error(e);
			Log.e("Upgrade21", "Upgrade21" + e.getMessage());
		}

	}
	/**
	 * Reads each value from the PREFERENCE_SETTINGMANAGER or PREFERENCE_SUDY file through the
	 * typed helpers below and writes it to PreferenceUtil's system, user or cache store. A key
	 * missing from the source arrives as "", 0 or false and is still written, so the target store
	 * always gets an explicit entry for every key listed here.
	 */
	private void queryAndSave(Context context){
		// The login name is read before the current user is cleared and is written back straight
		// away, so it survives the clear.
		String username = getSudyString(context, "login_user");
		// Every later getUserId() call runs after this clear, so the per-user keys below are built
		// from whatever SeuMobileUtil.getCurrentUser() returns at that point, with 0 standing in
		// when it returns null.
		SeuMobileUtil.clearCurrentUser();
		PreferenceUtil.getInstance(context).savePersistSys("login_user",   username);
		 // First block: server and contact settings from PREFERENCE_SETTINGMANAGER, all read
		 // before any of them is written.
		 String Setting_host = getSetString(context, "host");
	     String Setting_im_host = getSetString(context, "im_host");
	     String Setting_im_server = getSetString(context, "im_server");
	     String Setting_mi_host = getSetString(context, "mi_host");
	     String Setting_loginUrlPrefix = getSetString(context, "loginUrlPrefix");
	     String Setting_mi_sll = getSetString(context, "mi_sll");
	     String Setting_app_url = getSetString(context, "app_url");
	     String Setting_ucp_url = getSetString(context, "ucp_url");
	     String Setting_publishServerUrl = getSetString(context, "publishServerUrl");
	     long Setting_UpdateTime = getSetLong(context, SettingManager.Contact_UpdateTime);
	     String Setting_Version = getSetString(context, SettingManager.Contact_Version);
	     String Setting_Permissions = getSetString(context, SettingManager.Contact_Permissions);
	     String Setting_NewVersion = getSetString(context, SettingManager.Contact_NewVersion);
	     String Setting_Toporgs = getSetString(context, "contact_toporgs");
	     // Both counters are stored as int in the source file and widened to long here, so the
	     // savePersistUser overload that takes a long is the one that receives them.
	     long Setting_opCount= getSetInt(context, SettingManager.Contact_OpCount);
	     long Setting_hadReadPage = getSetInt(context, SettingManager.Contact_HadReadPage);
		// Server addresses go to the system store under the same key names they had in the source
		// file.
		PreferenceUtil.getInstance(context).savePersistSys("host",Setting_host);
		PreferenceUtil.getInstance(context).savePersistSys("im_host",Setting_im_host);
		PreferenceUtil.getInstance(context).savePersistSys("im_server", Setting_im_server);
		PreferenceUtil.getInstance(context).savePersistSys("mi_host", Setting_mi_host);
		PreferenceUtil.getInstance(context).savePersistSys("loginUrlPrefix", Setting_loginUrlPrefix);
		PreferenceUtil.getInstance(context).savePersistSys("mi_sll", Setting_mi_sll);
		PreferenceUtil.getInstance(context).savePersistSys(
				"app_url", Setting_app_url);
		PreferenceUtil.getInstance(context).savePersistSys(
				"ucp_url", Setting_ucp_url);
		PreferenceUtil.getInstance(context).savePersistSys(
				"publishServerUrl", Setting_publishServerUrl);
		// Contact sync state goes to the user store rather than the system store, again keeping
		// the source key names.
		PreferenceUtil.getInstance(context).savePersistUser(
				SettingManager.Contact_OpCount, Setting_opCount);
		PreferenceUtil.getInstance(context).savePersistUser(
				SettingManager.Contact_HadReadPage, Setting_hadReadPage);
		PreferenceUtil.getInstance(context).savePersistUser(
				SettingManager.Contact_UpdateTime, Setting_UpdateTime);
		PreferenceUtil.getInstance(context).savePersistUser(
				SettingManager.Contact_Version, Setting_Version);
		PreferenceUtil.getInstance(context).savePersistUser(
				SettingManager.Contact_NewVersion, Setting_NewVersion);
		PreferenceUtil.getInstance(context).savePersistUser(
				SettingManager.Contact_Permissions, Setting_Permissions);
		PreferenceUtil.getInstance(context).savePersistUser(
				 "contact_toporgs", Setting_Toporgs);
		// Second block: general app state from PREFERENCE_SUDY, again read in full before the
		// writes begin.
		String logintype = getSudyString(context, "loginType");
        String imei = getSudyString(context, "USER_SERIAL_NUMBER_MD5");
        String password = getSudyString(context, SeuMobileUtil.USER_PASSWORD);
        String indexAppRows = getSudyString(context, "indexAppRows");
        boolean self_wifi = getSudyBoolean(context, "wifi_self_login_"+ getUserId());
        boolean login_state = getSudyBoolean(context, "wifi_login_state_"+ getUserId());
        long wifi_time = getSudyLong(context, "wifi_login_time_" + getUserId());
        String scrollTime = getSudyString(context, "scrollTime");
        String version = getSudyString(context, "sudy_version");
        long homePageTime = getSudyLong(context, SeuMobileUtil.HomePage_Time);
        String appUrl = getSudyString(context, "Get_Default_App_Anony_URL");
        String networkType = getSudyString(context, "network_type_nju");
        String networkName = getSudyString(context, "network_name_nju");
        long lastLoginUserId = getSudyLong(context, "Last_Login_User_Id");
        String defaultAppUrl = getSudyString(context, "Get_Default_App_URL");
        String baseLine = getSudyString(context, "Base_Line");
        boolean isMIUITipAlready = getSudyBoolean(context, "MIUI_TIP");
        long newAppsTime = getSudyLong(context, "NEW_APPS_TIME");
        String newAppNames = getSudyString(context, "NEW_APPS_NAMES");
        String newAppIds = getSudyString(context, "NEW_APPS_IDS");
        String popWindowId = getSudyString(context, "POPUP_WINDOW_ID");
        // The popup keys are built from the stored popup id, so only the one popup whose id is
        // saved is copied; with id 7 this reads "POPUP_WINDOW_URL_7" and writes it back under the
        // same key.
        String popWinUrl = getSudyString(context, "POPUP_WINDOW_URL_" + popWindowId);
        String popWinType = getSudyString(context, "POPUP_WINDOW_TYPE_" + popWindowId);
        String popWinTime = getSudyString(context, "POPUP_WINDOW_TIME_" + popWindowId);
        String popWinCount = getSudyString(context, "POPUP_WINDOW_COUNT_" + popWindowId);
        String popWinTitle = getSudyString(context, "POPUP_WINDOW_TITLE_" + popWindowId);
        String popWinAleadyCount = getSudyString(context, "POPUP_WINDOW_ALREADY_COUNT_" + popWindowId);
        String gesturePassword = getSudyString(context, "gestureLock_"+getUserId());
        String setGuideSign = getSudyString(context,"noNeedGuide1.1.1");
        String generalContact = getSudyString(context,"general_contact"+getUserId());
        String version_Cantact= getSudyString(context,getUserId()+"friend_list_version");
        String type_atrr = getSudyString(context,"types_other_attributes_"+getUserId());
        String atrr = getSudyString(context,"shares_other_attributes_"+getUserId());
        String Setting_Default_Site= getSudyString(context,"default_site_Id");
        String Setting_Default_Site_Name= getSudyString(context,"default_site_Name");
        String Setting_appTopDisplayType= getSudyString(context,"appTopDisplayType");
        String Setting_appListType= getSudyString(context,"appListType");
        String InitConfig_Max_Attr_Number = getSudyString(context,"maxAttrNumber");
        String InitConfig_Sns_Scope = getSudyString(context,"snsConfig");
        String InitConfig_Msg_Rec_Type = getSudyString(context,"receScope");
        // The two keys join the id differently: id 5 reads "receiveEmailConfig5" but
        // "exitIsReceiveMsg_5" and "msgVoiceConfig_5".
        String receiveEmailConfig = getSudyString(context,"receiveEmailConfig"+getUserId());
        String exitIsReceiveMsg = getSudyString(context,"exitIsReceiveMsg"+"_"+getUserId());
        String msgVoiceConfig = getSudyString(context, "msgVoiceConfig"+"_"+getUserId());
        String wifi_login_tip_count = getSudyString(context, "WIFI_LOGIN_TIP_COUNT");
        boolean CLIENT_IN_DEBUG_MODEL = getSudyBoolean(context, "CLIENT_IN_DEBUG_MODEL");
        String systemConfig = getSudyString(context, "systemConfig");
        boolean is_show_helper_page = getSudyBoolean(context, "app_helper_page");
		// System-store writes keep the source key names, including the popup keys built from the
		// same popWindowId as above.
		PreferenceUtil.getInstance(context).savePersistSys("USER_SERIAL_NUMBER_MD5", imei);
		PreferenceUtil.getInstance(context).savePersistSys("loginType", logintype);
		PreferenceUtil.getInstance(context).savePersistSys("scrollTime", scrollTime);
		PreferenceUtil.getInstance(context).savePersistSys("indexAppRows", indexAppRows);
		PreferenceUtil.getInstance(context).savePersistSys("sudy_version", version);
		PreferenceUtil.getInstance(context).savePersistSys("Get_Default_App_Anony_URL", appUrl);
		PreferenceUtil.getInstance(context).savePersistSys("network_type_nju",  networkType);
		PreferenceUtil.getInstance(context).savePersistSys("network_name_nju",  networkName);
		// lastLoginUserId is a long, so the long overload of savePersistSys is used; the boolean
		// values at 171, 190 and 192 likewise go through the boolean form.
		PreferenceUtil.getInstance(context).savePersistSys("Last_Login_User_Id", lastLoginUserId);
		PreferenceUtil.getInstance(context).savePersistSys("Get_Default_App_URL", defaultAppUrl);
		PreferenceUtil.getInstance(context).savePersistSys("Base_Line", baseLine);
		PreferenceUtil.getInstance(context).savePersistSys("MIUI_TIP", isMIUITipAlready);
		PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_NAMES", newAppNames);
		PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_TIME", newAppsTime);
		PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_IDS", newAppIds);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", popWindowId);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_" + popWindowId, popWinUrl);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_" + popWindowId, popWinType);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_" + popWindowId, popWinTime);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + popWindowId, popWinCount);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_" + popWindowId, popWinTitle);
		PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + popWindowId, popWinAleadyCount);
		PreferenceUtil.getInstance(context).savePersistSys("noNeedGuide1.1.1",setGuideSign);
		PreferenceUtil.getInstance(context).savePersistSys("gestureLock"+getUserId() ,gesturePassword);
		PreferenceUtil.getInstance(context).savePersistSys("default_site_Id", Setting_Default_Site);
		PreferenceUtil.getInstance(context).savePersistSys("default_site_Name", Setting_Default_Site_Name);
		PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", Setting_appTopDisplayType);
		PreferenceUtil.getInstance(context).savePersistSys("appListType", Setting_appListType);
		PreferenceUtil.getInstance(context).savePersistSys("maxAttrNumber", InitConfig_Max_Attr_Number);
		PreferenceUtil.getInstance(context).savePersistSys("WIFI_LOGIN_TIP_COUNT", wifi_login_tip_count);
		PreferenceUtil.getInstance(context).savePersistSys("CLIENT_IN_DEBUG_MODEL", CLIENT_IN_DEBUG_MODEL);
		PreferenceUtil.getInstance(context).savePersistSys("systemConfig", systemConfig);
		PreferenceUtil.getInstance(context).savePersistSys("app_helper_page", is_show_helper_page);
		PreferenceUtil.getInstance(context).savePersistSys("snsConfig",InitConfig_Sns_Scope);
		PreferenceUtil.getInstance(context).savePersistSys("receScope",InitConfig_Msg_Rec_Type);
		// These per-user values lose their user-id suffix on the way into the user store, which is
		// itself scoped per user.
		PreferenceUtil.getInstance(context).savePersistUser("receiveEmailConfig",receiveEmailConfig);
		PreferenceUtil.getInstance(context).savePersistUser("exitIsReceiveMsg",exitIsReceiveMsg);
		PreferenceUtil.getInstance(context).savePersistUser("msgVoiceConfig", msgVoiceConfig);
		// The saved password goes to the system store, not the user store.
		PreferenceUtil.getInstance(context).savePersistSys(SeuMobileUtil.USER_PASSWORD, password);
		PreferenceUtil.getInstance(context).savePersistUser("wifi_self_login",  self_wifi);
		PreferenceUtil.getInstance(context).savePersistUser("wifi_login_state", login_state);
		PreferenceUtil.getInstance(context).savePersistUser("wifi_login_time", wifi_time);
		PreferenceUtil.getInstance(context).savePersistUser("general_contact",generalContact);
		PreferenceUtil.getInstance(context).savePersistUser("friend_list_version",version_Cantact);
		PreferenceUtil.getInstance(context).savePersistUser("types_other_attributes",type_atrr);
		PreferenceUtil.getInstance(context).savePersistUser("shares_other_attributes",atrr);
		// homePageTime is the only value written to the cache store rather than a persistent one.
		PreferenceUtil.getInstance(context).saveCacheSys(SeuMobileUtil.HomePage_Time, homePageTime);
	}
	/**
	 * A key that is absent yields "", and toString() on a String returns the same value. A key
	 * stored with a non-string type makes SharedPreferences throw ClassCastException, which
	 * reaches the catch in doUpdate.
	 */
	private String getSetString(Context ct,String key){
		return PreferenceUtil
				.getSharedPreferences(ct, PreferenceUtil.PREFERENCE_SETTINGMANAGER)
				.getString(key, "").toString();
	}
	/**
	 * Absent keys yield 0L; the primitive is boxed into the Long return value and unboxed again by
	 * the callers.
	 */
	private Long getSetLong(Context ct,String key){
		return PreferenceUtil
				.getSharedPreferences(ct, PreferenceUtil.PREFERENCE_SETTINGMANAGER)
				.getLong(key, 0L);
	}
	/**
	 * Absent keys yield 0; callers widen the result to long.
	 */
	private int getSetInt(Context ct,String key){
		return PreferenceUtil
				.getSharedPreferences(ct, PreferenceUtil.PREFERENCE_SETTINGMANAGER)
				.getInt(key, 0);
	}
	/**
	 * Same lookup as getSetString but against PREFERENCE_SUDY.
	 */
	private String getSudyString(Context ct,String key){
		return PreferenceUtil
				.getSharedPreferences(ct, PreferenceUtil.PREFERENCE_SUDY)
				.getString(key, "").toString();
	}
	private Long getSudyLong(Context ct,String key){
		return PreferenceUtil
				.getSharedPreferences(ct, PreferenceUtil.PREFERENCE_SUDY)
				.getLong(key, 0L);
	}
	/**
	 * Absent keys yield false.
	 */
	private boolean getSudyBoolean(Context ct,String key){
		return PreferenceUtil
				.getSharedPreferences(ct, PreferenceUtil.PREFERENCE_SUDY)
				.getBoolean(key, false);
	}
	/**
	 * Returns 0 when there is no current user, so the per-user keys are still well formed, for
	 * example "wifi_login_time_0".
	 */
	private long getUserId() {
		User user = SeuMobileUtil.getCurrentUser();
		return user == null ? 0L : user.getId();
	}
}
