/*
 * Holds every server endpoint URL and per-deployment feature flags as mutable static fields. init
 * runs from the static initializer and can be called again to rebuild every URL from the stored
 * client configuration. Each group of endpoints hangs off one server base, and every URL built by
 * u is also put into URL_CODE with a numeric string code from its group's hundred block. Callers
 * read the fields directly, so after a configuration change they see new addresses only once init
 * has run again.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器地址及按客户定制的开关。地址在init()中由客户端配置(persist-sys)重建，配置为空时使用内置默认地址(R.string.default_host)。
 */
public class Urls {
	// 定制开关
	public static int LoginType = 0;// 0 normal, 1 OAuth, 2 WebView
	public static int IndexCardType = 1;// 1 首页卡片
	public static int IndexBarType = 1;// 1 有首页标签
	/**
	 * init never touches these flags or HTTPPORT, so calling it again leaves any values set at
	 * runtime in place.
	 */
	public static int NanWaiTeacher = 0;
	public static int NeedMsg = 1;
	public static int NeedContact = 1;
	public static int NeedWifiWidget = 1;
	public static int Need_Suggest = 1;
	public static int NewAppType = 1;
	public static int AppItemHasDelete = 1;
	public static int ContactShowType = 1;
	public static int NaviShowType = 1;
	public static int RssShowType = 1;
	public static int TargetType = 0;
	public static int YiBan = 0;
	public static int userRightBarType = 0;

	public static int HTTPPORT = 18093;
	/**
	 * Filled by init from the IM server setting with any scheme and path stripped.
	 */
	public static String URL_IM_XMPP_IP;
	/**
	 * Default XMPP port, also used by init when the configured IM server gives no port.
	 */
	public static int URL_IM_XMPP_PORT = 5222;
	/**
	 * Maps each full URL to its code as a string; it is cleared and refilled on every init, and if
	 * two URLs come out identical the later code replaces the earlier one.
	 */
	public static Map<String, String> URL_CODE = new HashMap<String, String>();

	// 服务器
	public static String URL_APP_STORE, URL_PUB_SERVER, URL_MIDS_SERVER, URL_AB_SERVER, URL_IM_SERVER, URL_UCP_SERVER,
			URL_MAKE_SERVER, URL_IDS_LOGIN;

	// 应用中心
	public static String URL_APP_INITCONFIG, CheckForUpdate_App_URL, Secret_CheckForUpdate_App_URL, QUERY_APP_UPDATE_TEST_URL,
			Query_Apps_URL, Query_Apps_Anony_URL, Query_Index_App_URL, Query_Index_App_Anony_URL, Query_Category_ReApp_URL,
			Query_Category_ReApp_Anony_URL, Query_App_Category_URL, Query_AppDetails_URL, Query_New_Apps, AppsCommentsByAppId_URL,
			CommentAndRank_App_URL, Install_App_URL, Get_App_Component_URL, Get_App_Valid_Code, Open_App_Method_Url,
			Save_Vistit_Statistic_URL, Get_Default_App_URL, Get_Default_App_Anony_URL, SaveErrorLog_URL, Submit_Error_Log_Url,
			Submit_Error_Log_Anony_Url, Get_Error_Log_ValidCode_Url, CreateFeedBack_URL, APP_HELP_URL, APP_ABOUT_US_URL,
			APP_SHARE_URL, WIFI_SIGNATURE;
	// 认证
	public static String MI_Login_URL, MI_LOGIN_URL_WEB, Serial_Login, SERIAL_VITIATEDEVICE, Get_Logined_User_URL,
			Save_User_Mobile_URL, QueryUserDevice_URL, DeleteUserDevice_URL;
	// 通讯录、个人信息、好友
	public static String FindUserAttribute_URL, FindUserAttributeAuth_URL, ShowUserAttribute_URL, UpdateUserAttribute_URL,
			AddUserSelfDefinAttribute_URL, DeleteSelfDefinAttributeType_URL, DeleteUserSelfDefinAttribute_URL,
			Update_User_Phone_URL, Update_User_Photo_URL, ShowHeaderIcon_Url, ShowNormalHeader_Url, PERSON_QRCODE_CONTENT,
			Get_Dept_User_URL, FavoriteContacts_URL, RemoteContactSearch, Check_Friend_By_Id_URL, Query_Friend_List_URL,
			AddGroup_URL, AdjustFriendGroup_URL, DeleteFriend_URL, DeleteGroups_URL, MoveFriend_URL,
			Move_Friend_From_Blacklist, Update_Group_Name_URL, CheckBlack_URL, LOAD_USER_URL, Update_Remark_URL;
	// 即时消息、群组
	public static String GET_MESSAGE_BOX_URL, QUERY_MSG_LIST_URL, QUERY_SESSION_LIST_URL, DELETE_MSG_URL, DELETE_SESSION_URL,
			SET_SESSION_READ_URL, GET_MSG_CONFIG, GROUP_GET_MSG_CONFIG, GROUP_UPDATE_MSG_CONFIG, GET_USER_DISTURB_CONFIG,
			SET_USER_DISTURB_CONFIG, SET_ONLY_RECEIVE_FRIEND_MSG_URL, SET_IS_RECEIVE_PUSH_MSG_URL, SET_PUSH_IS_VOICE_ALERT_URL,
			GET_EMAIL_WARN_URL, SAVE_EMAIL_WARN_URL, MSG_CHECK_FILE_URL, MSG_CHECK_FILE_LIMIT_URL, MSG_FILE_UPLOAD_URL,
			MSG_FILE_SECOND_UPLOAD_URL, QUERY_DOCUMENT_LIST_URL, GROUP_QUERY_LIST_URL, GROUP_QUERY_FILE_LIST_URL,
			GROUP_SET_ADMINISTRATOR_URL, GROUP_UPDATE_ICON_URL, GROUP_CREATE_NOTICE_URL, GROUP_DELETE_NOTICE_URL,
			GROUP_QUERY_NOTICE_LIST_URL, GROUP_QUERY_NOTICE_DETAIL_URL, GROUP_QUERY_NOTICE_READERS_URL, GROUP_QUERY_MEMBERS_URL, GROUP_CREATE_ALBUM_URL, GROUP_EDIT_ALBUM_URL,
			GROUP_DELETE_ALBUM_URL, GROUP_QUERY_ALBUM_URL, GROUP_CREATE_ALBUM_PHOTO_URL, GROUP_DELETE_ALBUM_PHOTO_URL,
			GROUP_QUERY_ALBUM_PHOTO_URL;
	// 群发消息、组织机构
	public static String GroupSend_URL, QueryGroupMessage_URL, FetchOrg17_5_Url, FetchUser17_5_Url, FetchPerChannel_URL,
			QueryOrgUser_URL, RecentContacts_URL, RoleDepartment_URL;
	// 资讯、订阅、发布、收藏
	public static String Default_HomePageArticle_URL, ArticlesByColumnId_URL, ColumnByParentId_URL, Query_SubColumn_Article,
			GetArticleById_URL, CommentsByArticleId_URL, CreateCommentByArticleId_URL, CreateCommentNoUserByArticleId_URL,
			Add_MyFavorite_URL, Get_MyFavorite_URL, Delete_MyFavorite_URL, MyFavorite_Detail_Url, GetNavigationRss_URL,
			GetSysNavigationRss_URL, AddNavigationRss_URL, DeleteNavigationRss_URL, Sort_Navigation_Rss_URL,
			UpdateSysRssColumns_URL, Query_Column_Rss_URL, QueryRecAndUserSub_URL, AddUserSub_URL, CancelUserSub_URL,
			Cancel_UserSubscription_ByColumn, Article_Site_URL, CreateArticle_URL, UpdateArticle_URL, DeleteArticle_URL,
			UpdateArticleState_URL, GetSubFoldersAndArticlessByFolderId_URL;
	// 校园无线
	public static String Wifi_Login, Wifi_Logout, Wifi_State, Get_Wifi_Acct, Get_Wifi_Bill, Get_Wifi_Recharge;

	/**
	 * Running counter shared with u. u increments it before use, so the first URL of a block gets
	 * base + 1; URL_APP_INITCONFIG gets "101".
	 */
	private static int code;

	static {
		// Runs at class load. If SeuMobileUtil.getContext() returns null then, there is neither
		// stored configuration nor a default host, every base is the empty string, and URLs are
		// bare paths such as "/_client/initConfig" until init is called again.
		init();
	}

	/**
	 * 按本地保存的客户端配置重建全部地址
	 */
	public static void init() {
		Context ctx = SeuMobileUtil.getContext();
		// With no Context there are no preferences, and conf falls back to def for every key.
		PreferenceUtil pref = ctx == null ? null : PreferenceUtil.getInstance(ctx);
		String def = ctx == null ? "" : ctx.getString(R.string.default_host);
		// For each base, a stored non-empty value wins; otherwise the built-in default host is
		// used, so in the default case all servers share one host.
		URL_AB_SERVER = conf(pref, SettingManager.InitConfig_Host, def);
		URL_IM_SERVER = conf(pref, SettingManager.InitConfig_IMHost, def);
		URL_MIDS_SERVER = conf(pref, SettingManager.InitConfig_MIHost, def);
		URL_APP_STORE = conf(pref, SettingManager.InitConfig_APP, def);
		URL_UCP_SERVER = conf(pref, SettingManager.InitConfig_UCP, def);
		URL_PUB_SERVER = conf(pref, SettingManager.InitConfig_PUBSERVER, def);
		// The make server has no key of its own and always follows the pub server.
		URL_MAKE_SERVER = URL_PUB_SERVER;
		URL_IDS_LOGIN = conf(pref, SettingManager.InitConfig_LoginUrlPrefix, URL_MIDS_SERVER + "/_ids/login");
		String imServer = conf(pref, SettingManager.InitConfig_IMServer, def);
		imServer = imServer.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
		int i = imServer.indexOf(':');
		URL_IM_XMPP_IP = i < 0 ? imServer : imServer.substring(0, i);
		// Text after the first colon must be an integer; anything else makes parseInt throw
		// NumberFormatException out of init, and out of class initialisation when init runs from
		// the static block.
		URL_IM_XMPP_PORT = i < 0 ? 5222 : Integer.parseInt(imServer.substring(i + 1));

		// Cleared first so URLs built from an earlier host do not keep their codes.
		URL_CODE.clear();
		String b = URL_APP_STORE;
		// Each block resets the counter to its own hundred, so codes depend on position: inserting
		// a URL in the middle of a block shifts the codes of all later URLs in that block. This
		// block has 31 entries, 101 to 131, with WIFI_SIGNATURE at 131; a block of more than 99
		// entries would run into the next block's range.
		code = 100;
		URL_APP_INITCONFIG = u(b, "/_client/initConfig");
		CheckForUpdate_App_URL = u(b, "/_client/checkUpdate");
		Secret_CheckForUpdate_App_URL = u(b, "/_client/checkSecretUpdate");
		QUERY_APP_UPDATE_TEST_URL = u(b, "/_app/queryUpdate");
		Query_Apps_URL = u(b, "/_app/queryApps");
		Query_Apps_Anony_URL = u(b, "/_app/anony/queryApps");
		Query_Index_App_URL = u(b, "/_app/queryIndexApps");
		Query_Index_App_Anony_URL = u(b, "/_app/anony/queryIndexApps");
		Query_Category_ReApp_URL = u(b, "/_app/queryCategoryApps");
		Query_Category_ReApp_Anony_URL = u(b, "/_app/anony/queryCategoryApps");
		Query_App_Category_URL = u(b, "/_app/queryCategories");
		Query_AppDetails_URL = u(b, "/_app/queryDetail");
		Query_New_Apps = u(b, "/_app/queryNewApps");
		AppsCommentsByAppId_URL = u(b, "/_app/queryComments");
		CommentAndRank_App_URL = u(b, "/_app/comment");
		Install_App_URL = u(b, "/_app/install");
		Get_App_Component_URL = u(b, "/_app/queryComponents");
		Get_App_Valid_Code = u(b, "/_app/validCode");
		Open_App_Method_Url = u(b, "/_app/openMethod");
		Save_Vistit_Statistic_URL = u(b, "/_app/visitStatistic");
		Get_Default_App_URL = u(b, "/_app/queryDefaultApps");
		Get_Default_App_Anony_URL = u(b, "/_app/anony/queryDefaultApps");
		SaveErrorLog_URL = u(b, "/_client/saveErrorLog");
		Submit_Error_Log_Url = u(b, "/_client/submitErrorLog");
		Submit_Error_Log_Anony_Url = u(b, "/_client/anony/submitErrorLog");
		Get_Error_Log_ValidCode_Url = u(b, "/_client/validCodeImage");
		CreateFeedBack_URL = u(b, "/_client/feedback");
		APP_HELP_URL = u(b, "/_client/help.html");
		APP_ABOUT_US_URL = u(b, "/_client/about.html");
		APP_SHARE_URL = u(b, "/_client/share.html");
		WIFI_SIGNATURE = u(b, "/_app/wifiSignature");

		b = URL_MIDS_SERVER;
		code = 200;
		// The whole login URL can be overridden by configuration, so it is built with conf rather
		// than u and registered by hand as 201; MI_LOGIN_URL_WEB then gets 202. As at
		// URL_IDS_LOGIN, no trailing slash is trimmed from b.
		MI_Login_URL = conf(pref, SettingManager.InitConfig_LoginUrl, b + "/_mi/login");
		// The pre-increment matches what u does, so numbering continues without a gap.
		URL_CODE.put(MI_Login_URL, String.valueOf(++code));
		MI_LOGIN_URL_WEB = u(b, "/_mi/webLogin");
		Serial_Login = u(b, "/_mi/serialLogin");
		SERIAL_VITIATEDEVICE = u(b, "/_mi/vitiateDevice");
		Get_Logined_User_URL = u(b, "/_mi/loginedUser");
		Save_User_Mobile_URL = u(b, "/_mi/saveMobile");
		QueryUserDevice_URL = u(b, "/_mi/queryDevices");
		DeleteUserDevice_URL = u(b, "/_mi/deleteDevice");

		b = URL_AB_SERVER;
		code = 300;
		FindUserAttribute_URL = u(b, "/_ab/findUserAttribute");
		FindUserAttributeAuth_URL = u(b, "/_ab/findUserAttributeAuth");
		ShowUserAttribute_URL = u(b, "/_ab/showUserAttribute");
		UpdateUserAttribute_URL = u(b, "/_ab/updateUserAttribute");
		AddUserSelfDefinAttribute_URL = u(b, "/_ab/addSelfDefinAttribute");
		DeleteSelfDefinAttributeType_URL = u(b, "/_ab/deleteSelfDefinAttributeType");
		DeleteUserSelfDefinAttribute_URL = u(b, "/_ab/deleteSelfDefinAttribute");
		Update_User_Phone_URL = u(b, "/_ab/updateUserInfo");
		Update_User_Photo_URL = u(b, "/_ab/updatePhoto");
		ShowHeaderIcon_Url = u(b, "/_ab/headIcon");
		ShowNormalHeader_Url = u(b, "/_ab/header");
		PERSON_QRCODE_CONTENT = u(b, "/_ab/qrcode");
		Get_Dept_User_URL = u(b, "/_ab/queryDeptUsers");
		FavoriteContacts_URL = u(b, "/_ab/favoriteContacts");
		RemoteContactSearch = u(b, "/_ab/searchContacts");
		Check_Friend_By_Id_URL = u(b, "/_ab/checkFriend");
		Query_Friend_List_URL = u(b, "/_ab/queryFriends");
		AddGroup_URL = u(b, "/_ab/addGroup");
		AdjustFriendGroup_URL = u(b, "/_ab/adjustFriendGroup");
		DeleteFriend_URL = u(b, "/_ab/deleteFriend");
		DeleteGroups_URL = u(b, "/_ab/deleteGroups");
		MoveFriend_URL = u(b, "/_ab/moveFriend");
		Move_Friend_From_Blacklist = u(b, "/_ab/moveFromBlacklist");
		Update_Group_Name_URL = u(b, "/_ab/updateGroupName");
		CheckBlack_URL = u(b, "/_ab/checkBlack");
		LOAD_USER_URL = u(b, "/_ab/loadUser");
		Update_Remark_URL = u(b, "/_ab/updateRemark");

		b = URL_IM_SERVER;
		// The IM block has 38 entries, coded 401 to 438.
		code = 400;
		GET_MESSAGE_BOX_URL = u(b, "/_im/getMessageBox");
		QUERY_MSG_LIST_URL = u(b, "/_im/queryMessages");
		QUERY_SESSION_LIST_URL = u(b, "/_im/querySessions");
		DELETE_MSG_URL = u(b, "/_im/deleteMessage");
		DELETE_SESSION_URL = u(b, "/_im/deleteSession");
		SET_SESSION_READ_URL = u(b, "/_im/setSessionRead");
		GET_MSG_CONFIG = u(b, "/_im/getConfig");
		GROUP_GET_MSG_CONFIG = u(b, "/_im/group/getConfig");
		GROUP_UPDATE_MSG_CONFIG = u(b, "/_im/group/updateConfig");
		GET_USER_DISTURB_CONFIG = u(b, "/_im/getDisturbConfig");
		SET_USER_DISTURB_CONFIG = u(b, "/_im/setDisturbConfig");
		SET_ONLY_RECEIVE_FRIEND_MSG_URL = u(b, "/_im/setReceiveScope");
		SET_IS_RECEIVE_PUSH_MSG_URL = u(b, "/_im/setReceivePush");
		SET_PUSH_IS_VOICE_ALERT_URL = u(b, "/_im/setVoiceAlert");
		GET_EMAIL_WARN_URL = u(b, "/_im/getEmailWarn");
		SAVE_EMAIL_WARN_URL = u(b, "/_im/saveEmailWarn");
		MSG_CHECK_FILE_URL = u(b, "/_im/file/check");
		MSG_CHECK_FILE_LIMIT_URL = u(b, "/_im/file/checkLimit");
		MSG_FILE_UPLOAD_URL = u(b, "/_im/file/upload");
		MSG_FILE_SECOND_UPLOAD_URL = u(b, "/_im/file/secondUpload");
		QUERY_DOCUMENT_LIST_URL = u(b, "/_im/file/queryDocuments");
		GROUP_QUERY_LIST_URL = u(b, "/_im/group/queryList");
		GROUP_QUERY_FILE_LIST_URL = u(b, "/_im/group/queryFiles");
		GROUP_SET_ADMINISTRATOR_URL = u(b, "/_im/group/setAdministrator");
		GROUP_UPDATE_ICON_URL = u(b, "/_im/group/updateIcon");
		GROUP_CREATE_NOTICE_URL = u(b, "/_im/group/createNotice");
		GROUP_DELETE_NOTICE_URL = u(b, "/_im/group/deleteNotice");
		GROUP_QUERY_NOTICE_LIST_URL = u(b, "/_im/group/queryNotices");
		GROUP_QUERY_NOTICE_DETAIL_URL = u(b, "/_im/group/queryNoticeDetail");
		GROUP_QUERY_NOTICE_READERS_URL = u(b, "/_im/group/queryNoticeReaders");
		GROUP_QUERY_MEMBERS_URL = u(b, "/_im/group/queryMembers");
		GROUP_CREATE_ALBUM_URL = u(b, "/_im/group/createAlbum");
		GROUP_EDIT_ALBUM_URL = u(b, "/_im/group/editAlbum");
		GROUP_DELETE_ALBUM_URL = u(b, "/_im/group/deleteAlbum");
		GROUP_QUERY_ALBUM_URL = u(b, "/_im/group/queryAlbums");
		GROUP_CREATE_ALBUM_PHOTO_URL = u(b, "/_im/group/createAlbumPhoto");
		GROUP_DELETE_ALBUM_PHOTO_URL = u(b, "/_im/group/deleteAlbumPhoto");
		GROUP_QUERY_ALBUM_PHOTO_URL = u(b, "/_im/group/queryAlbumPhotos");

		b = URL_UCP_SERVER;
		code = 500;
		GroupSend_URL = u(b, "/_ucp/groupSend");
		QueryGroupMessage_URL = u(b, "/_ucp/queryGroupMessages");
		FetchOrg17_5_Url = u(b, "/_ucp/fetchOrg");
		FetchUser17_5_Url = u(b, "/_ucp/fetchUser");
		FetchPerChannel_URL = u(b, "/_ucp/fetchPerChannel");
		QueryOrgUser_URL = u(b, "/_ucp/queryOrgUser");
		RecentContacts_URL = u(b, "/_ucp/recentContacts");
		RoleDepartment_URL = u(b, "/_ucp/roleDepartment");

		b = URL_PUB_SERVER;
		code = 600;
		Default_HomePageArticle_URL = u(b, "/_pub/homePageArticles");
		ArticlesByColumnId_URL = u(b, "/_pub/articlesByColumn");
		ColumnByParentId_URL = u(b, "/_pub/columnsByParent");
		Query_SubColumn_Article = u(b, "/_pub/subColumnArticles");
		GetArticleById_URL = u(b, "/_pub/article");
		CommentsByArticleId_URL = u(b, "/_pub/comments");
		CreateCommentByArticleId_URL = u(b, "/_pub/createComment");
		CreateCommentNoUserByArticleId_URL = u(b, "/_pub/anony/createComment");
		Add_MyFavorite_URL = u(b, "/_pub/favorite/add");
		Get_MyFavorite_URL = u(b, "/_pub/favorite/query");
		Delete_MyFavorite_URL = u(b, "/_pub/favorite/delete");
		MyFavorite_Detail_Url = u(b, "/_pub/favorite/detail");
		GetNavigationRss_URL = u(b, "/_pub/rss/navigation");
		GetSysNavigationRss_URL = u(b, "/_pub/rss/sysNavigation");
		AddNavigationRss_URL = u(b, "/_pub/rss/addNavigation");
		DeleteNavigationRss_URL = u(b, "/_pub/rss/deleteNavigation");
		Sort_Navigation_Rss_URL = u(b, "/_pub/rss/sortNavigation");
		UpdateSysRssColumns_URL = u(b, "/_pub/rss/updateSysColumns");
		Query_Column_Rss_URL = u(b, "/_pub/rss/queryColumns");
		QueryRecAndUserSub_URL = u(b, "/_pub/rss/queryRecAndUserSub");
		AddUserSub_URL = u(b, "/_pub/rss/addUserSub");
		CancelUserSub_URL = u(b, "/_pub/rss/cancelUserSub");
		Cancel_UserSubscription_ByColumn = u(b, "/_pub/rss/cancelByColumn");
		Article_Site_URL = u(b, "/_pub/publish/sites");
		CreateArticle_URL = u(b, "/_pub/publish/create");
		UpdateArticle_URL = u(b, "/_pub/publish/update");
		DeleteArticle_URL = u(b, "/_pub/publish/delete");
		UpdateArticleState_URL = u(b, "/_pub/publish/updateState");
		GetSubFoldersAndArticlessByFolderId_URL = u(b, "/_pub/publish/folder");

		// Campus wireless endpoints have their own base key and fall back to the UCP server
		// resolved above.
		b = conf(pref, SettingManager.InitConfig_UCP_SERVER, URL_UCP_SERVER);
		code = 700;
		Wifi_Login = u(b, "/_wifi/login");
		Wifi_Logout = u(b, "/_wifi/logout");
		Wifi_State = u(b, "/_wifi/state");
		Get_Wifi_Acct = u(b, "/_wifi/account");
		Get_Wifi_Bill = u(b, "/_wifi/bill");
		Get_Wifi_Recharge = u(b, "/_wifi/recharge");
	}

	/**
	 * Returns def when there are no preferences or when the stored value is missing or empty.
	 */
	private static String conf(PreferenceUtil pref, String key, String def) {
		String v = pref == null ? null : pref.queryPersistSysString(key);
		return v == null || v.length() == 0 ? def : v;
	}

	private static String u(String base, String path) {
		String url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
		// Every URL built here is registered under the next code of the current block.
		URL_CODE.put(url, String.valueOf(++code));
		return url;
	}
}
