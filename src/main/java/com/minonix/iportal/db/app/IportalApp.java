/*
 * Holds one app's catalogue record for ORMLite: each @DatabaseField field becomes a column of the
 * table named by a subclass, with id as the caller-supplied primary key, and most methods are
 * plain accessors over those fields. Fields without @DatabaseField carry derived or view-side
 * state, such as grid separator flags and parsed permission lists, and are not stored as columns.
 * The urlExtra string holds a JSON object of display options. Each option's getter parses it anew
 * and falls back to a default when the key is missing or parsing fails, while each setter parses
 * it, puts one key and writes the whole object back. The permissions string is split lazily into
 * two joined lists that stay cached in fields.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class IportalApp implements Serializable{
	
	/**
	 * Fixed at 1 so serialized instances stay readable after field changes that Java serialization
	 * treats as compatible; MicroApp declares its own value for its own class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 认证类型常量
	 * @category constant
	 */
	public static final int AUTHTYPE_UNIFIED = 0;		//统一认证
	/**
	 * 认证类型常量
	 * @category constant
	 */
	public static final int AUTHTYPE_NOTVERIFY = 1;	//不需要认证
	/**
	 * 认证类型常量
	 * @category constant
	 */
	public static final int AUTHTYPE_ANONYMOUS = 2;	//匿名认证
	/**
	 * 认证类型常量
	 * @category constant
	 */
	public static final int AUTHTYPE_PROXY = 3;		//用户代理
	/**
	 * 认证类型常量
	 * @category constant
	 */
	public static final int AUTHTYPE_OAUTH = 4;		//OAUTH
	
	/**
	 * 认证类型常量
	 * @category constant
	 */
	public static final int AUTHTYPE_TRUSTEDANONYMOUS = 5;		//信任应用
	
	
	/**
	 * 类型常量
	 * @category constant
	 */
	public static int AppType_PreApk = 1;
	/**
	 * 类型常量
	 * @category constant
	 */
	public static int AppType_URL = 4;
	/**
	 * 类型常量
	 * @category constant
	 */
	public static int AppType_NativeApk = 3;
	/**
	 * 类型常量
	 * @category constant
	 */
	public static int AppType_LocalHtml = 2;
	
	
	/**
	 * 安装模式常量
	 * @category constant
	 */
	public static String Install_Mode_Download = "download";
	/**
	 * 安装模式常量
	 * @category constant
	 */
	public static String Install_Mode_Register = "register";
	/**
	 * 安装模式常量
	 * @category constant
	 */
	public static String Install_Mode_External = "external";
	
	/**
	 * app的id
	 * @category property
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long orginAppId;

	/**
	 * app的名称
	 * @category property
	 */
	@DatabaseField
	private String name;
	/**
	 * app的iconUrl
	 * @category property
	 */
	@DatabaseField
	private String iconUrl;
	
	/**
	 * app的类型，请参考类型常量
	 * @category property
	 */
	@DatabaseField
	private int type = 1;
	
	@DatabaseField
	private String newFunction;
	
	@DatabaseField
	private String installUrl;
	
	@DatabaseField
	private String mainUrl;
	
	@DatabaseField
	private String proxyUrl;
	@DatabaseField
	private String proxyMothod;
	@DatabaseField
	private String proxyEncoding;
	@DatabaseField
	private String proxyUserName;
	@DatabaseField
	private String proxyPassword;
	
	
	@DatabaseField
	private String externalUrl;
	
	@DatabaseField
	private String pushShowUrl;
	
	@DatabaseField
	private int state;
	
	@DatabaseField
	private long publishTime;
	
	@DatabaseField
	private String version;
	
	@DatabaseField
	private int rankAmount;
	
	@DatabaseField
	private int rankCount;
	
	@DatabaseField
	private int installCount;
	
	@DatabaseField
	private String description;
	
	@DatabaseField
	private String keywords;
	
	@DatabaseField
	private long appCategoryId;
	
	@DatabaseField
	private int clickCount;
	
	/**
	 * The column name defaults to the field name, and with no get/set option on the annotation
	 * ORMLite reads and writes the field directly, so the isRecommend()/setRecommend accessor
	 * names do not affect the mapping; a new, unloaded object reports false.
	 */
	@DatabaseField
	private boolean isRecommend = false;
	
	@DatabaseField
	private String screenshots;
	
	@DatabaseField
	private String downloadUrl;
	
	@DatabaseField
	private boolean isNeedUpdate = false;
	
	@DatabaseField
	private String updateTime;
	
	@DatabaseField
	private String author;
	
	@DatabaseField
	private String developer;
	
	@DatabaseField
	private String compatibility;
	
	@DatabaseField
	private String appSize;

	@DatabaseField
	private String preLoginUrl;
	
	@DatabaseField
	private int isIndexApp;
	
	@DatabaseField
	private boolean categoryTop;
	
	@DatabaseField
	private boolean top;
	

	/**
	 * Stored as one String column; nothing in this class splits it, unlike permissions, so its
	 * format is whatever the writer puts there.
	 */
	@DatabaseField
	private String categoryIds;
	
	public String getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(String categoryIds) {
		this.categoryIds = categoryIds;
	}

	@DatabaseField
	private int fiveRank;
	
	@DatabaseField
	private int fourRank;
	
	@DatabaseField
	private int threeRank;
	
	@DatabaseField
	private int twoRank;
	
	@DatabaseField
	private int oneRank;
	
	@DatabaseField
	private String jsPermission;
	
	@DatabaseField
	private String urlScope;

	@DatabaseField
	private String installMode;
	
	@DatabaseField
	private int authType;

	@DatabaseField
	private boolean isBuilding;
	
	@DatabaseField
	private boolean isDownload;
	
	@DatabaseField
	private String testVersion;
	
	@DatabaseField
	private boolean isTest;
	
	@DatabaseField
	private int sort;
	
	@DatabaseField
	private int indexSort;
	
	@DatabaseField
	private String packageName;
	
	/**
	 * JSON object text behind the orientation, hideStatusBar, hideCloseButton, hideBackButton,
	 * title and injectJs accessors; all those keys share this one column.
	 */
	@DatabaseField
	private String urlExtra;
	
	@DatabaseField
	private String forenotice;
	
	@DatabaseField
	private int hideActionbar;
	
	/**
	 * Read by analysisPerms as comma-separated entries of the form "name:displayName", for example
	 * "a:Camera,b:Contacts".
	 */
	@DatabaseField
	private String permissions;
	
	@DatabaseField
	private String certSHA1;
	
	@DatabaseField
	private String transactionCountUrl;
	
	private String permNames;
	private String permDisplayNames;
	
	/**
	 * Not a column, so the database does not keep it; it exists only on the in-memory object and
	 * its serialized form.
	 */
	private String json; //传递 外联第三方应用配置到微应用页面
	/**
	 * These view flags are not columns either; an untouched item reports only bottom and right
	 * separators, with isLast and isNull both false.
	 */
	private boolean showTopSpec = false; //上面表格分隔线
	private boolean showBottomSpec = true; //下面表格分隔线
	private boolean showLeftSpec = false; //左边表格分隔线
	private boolean showRightSpec = true; //右边表格分隔线
	private boolean isLast = false; //是否是最后一个
	private boolean isNull = false; // 是否为空（排在最后的，不足以排成一行的位置，用此类型微应用占位，占位微应用中不显示任何内容）
	private boolean showNewFunction = false;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public long getOrginAppId() {
		return orginAppId;
	}
	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public String getInstallUrl() {
		return installUrl;
	}
	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}
	
	public String getMainUrl() {
		return mainUrl;
	}
	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}
	
	public String getExternalUrl() {
		return externalUrl;
	}
	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}
	
	public String getPushShowUrl() {
		return pushShowUrl;
	}
	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public long getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getRankAmount() {
		return rankAmount;
	}
	public void setRankAmount(int rankAmount) {
		this.rankAmount = rankAmount;
	}
	public int getRankCount() {
		return rankCount;
	}
	public void setRankCount(int rankCount) {
		this.rankCount = rankCount;
	}
	public int getInstallCount() {
		return installCount;
	}
	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public long getAppCategoryId() {
		return appCategoryId;
	}
	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}
	
	public int getClickCount() {
		return clickCount;
	}
	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}
	
	public boolean isRecommend() {
		return isRecommend;
	}
	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}
	
	public String getScreenshots() {
		return screenshots;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setScreenshots(String screenshots) {
		this.screenshots = screenshots;
	}
	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}
	public void setNeedUpdate(boolean isNeedUpdate) {
		this.isNeedUpdate = isNeedUpdate;
	}
	public String getNewFunction() {
		return newFunction;
	}
	public void setNewFunction(String newFunction) {
		this.newFunction = newFunction;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getDeveloper() {
		return developer;
	}
	public void setDeveloper(String developer) {
		this.developer = developer;
	}
	public String getCompatibility() {
		return compatibility;
	}
	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}
	public boolean isShowTopSpec() {
		return showTopSpec;
	}
	public void setShowTopSpec(boolean showTopSpec) {
		this.showTopSpec = showTopSpec;
	}
	public boolean isShowBottomSpec() {
		return showBottomSpec;
	}
	public void setShowBottomSpec(boolean showBottomSpec) {
		this.showBottomSpec = showBottomSpec;
	}
	public boolean isShowLeftSpec() {
		return showLeftSpec;
	}
	public void setShowLeftSpec(boolean showLeftSpec) {
		this.showLeftSpec = showLeftSpec;
	}
	public boolean isShowRightSpec() {
		return showRightSpec;
	}
	public void setShowRightSpec(boolean showRightSpec) {
		this.showRightSpec = showRightSpec;
	}
	
	public boolean isLast() {
		return isLast;
	}
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	public boolean isNull() {
		return isNull;
	}
	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}
	public String getAppSize() {
		return appSize;
	}
	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}
	public boolean isShowNewFunction() {
		return showNewFunction;
	}
	public void setShowNewFunction(boolean showNewFunction) {
		this.showNewFunction = showNewFunction;
	}
	
	
	
	public int getIsIndexApp() {
		return isIndexApp;
	}
	public void setIsIndexApp(int isIndexApp) {
		this.isIndexApp = isIndexApp;
	}
	
	
	public int getFiveRank() {
		return fiveRank;
	}
	public void setFiveRank(int fiveRank) {
		this.fiveRank = fiveRank;
	}
	public int getFourRank() {
		return fourRank;
	}
	public void setFourRank(int fourRank) {
		this.fourRank = fourRank;
	}
	public int getThreeRank() {
		return threeRank;
	}
	public void setThreeRank(int threeRank) {
		this.threeRank = threeRank;
	}
	public int getTwoRank() {
		return twoRank;
	}
	public void setTwoRank(int twoRank) {
		this.twoRank = twoRank;
	}
	public int getOneRank() {
		return oneRank;
	}
	public void setOneRank(int oneRank) {
		this.oneRank = oneRank;
	}
	
	public String getJsPermission() {
		return jsPermission;
	}
	public void setJsPermission(String jsPermission) {
		this.jsPermission = jsPermission;
	}
	public String getUrlScope() {
		return urlScope;
	}
	public void setUrlScope(String urlScope) {
		this.urlScope = urlScope;
	}
	public String getInstallMode() {
		return installMode;
	}
	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}
	public int getAuthType() {
		return authType;
	}
	public void setAuthType(int authType) {
		this.authType = authType;
	}
	public String getProxyUrl() {
		return proxyUrl;
	}
	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}
	public String getProxyMothod() {
		return proxyMothod;
	}
	public void setProxyMothod(String proxyMothod) {
		this.proxyMothod = proxyMothod;
	}
	public String getProxyEncoding() {
		return proxyEncoding;
	}
	public void setProxyEncoding(String proxyEncoding) {
		this.proxyEncoding = proxyEncoding;
	}
	public String getProxyUserName() {
		return proxyUserName;
	}
	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}
	public String getProxyPassword() {
		return proxyPassword;
	}
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	public String getPreLoginUrl() {
		return preLoginUrl;
	}
	public void setPreLoginUrl(String preLoginUrl) {
		this.preLoginUrl = preLoginUrl;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	
	
	public int getHideActionbar() {
		return hideActionbar;
	}
	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}
	
	public boolean isTest() {
		return isTest;
	}
	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}
	public String getTestVersion() {
		return testVersion;
	}
	public void setTestVersion(String testVersion) {
		this.testVersion = testVersion;
	}
	
	/**
	 * Returns the raw JSON text, which may be null or empty until one of the option setters has
	 * written it.
	 */
	public String getUrlExtra() {
		return urlExtra;
	}
	/**
	 * Replacing this string discards every option previously written by setOrientation,
	 * setHideStatusBar, setTitle and the other option setters, since they all live in this one
	 * value.
	 */
	public void setUrlExtra(String urlExtra) {
		this.urlExtra = urlExtra;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	
	public int getIndexSort() {
		return indexSort;
	}
	public void setIndexSort(int indexSort) {
		this.indexSort = indexSort;
	}
	
	
	public String getPermissions() {
		return permissions;
	}
	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}
	
	public boolean isBuilding() {
		return isBuilding;
	}
	public void setBuilding(boolean isBuilding) {
		this.isBuilding = isBuilding;
	}
	
	public String getForenotice() {
		return forenotice;
	}
	public void setForenotice(String forenotice) {
		this.forenotice = forenotice;
	}
	
	public boolean isTop() {
		return top;
	}
	public void setTop(boolean top) {
		this.top = top;
	}
	
	public boolean isCategoryTop() {
		return categoryTop;
	}
	public void setCategoryTop(boolean categoryTop) {
		this.categoryTop = categoryTop;
	}
	
	public String getCertSHA1() {
		return certSHA1;
	}
	public void setCertSHA1(String certSHA1) {
		this.certSHA1 = certSHA1;
	}
	
	
	
	public String getTransactionCountUrl() {
		return transactionCountUrl;
	}
	public void setTransactionCountUrl(String transactionCountUrl) {
		this.transactionCountUrl = transactionCountUrl;
	}
	/**
	 * 获取扩展字段中的Orientation,有效值为landscape（横屏）,portrait（竖屏）,sensor（传感器）
	 * @return 默认不配置值为"继承"，即"portrait"(竖屏)
	 * @category extra Data
	 * 手机端方法
	 */
	public String getOrientation() {
		// Parses urlExtra on every call, with no caching, and returns the stored orientation
		// string as it is; the value is not checked against the Screen_Orientation_* constants, so
		// any text written by setOrientation comes back unchanged.
		JSONObject json;
		// Preset so that an exception from parsing, for example when urlExtra is empty or is not a
		// JSON object, still yields portrait after the catch block logs it.
		String orientation = Screen_Orientation_Portrait;
		try {
			json = new JSONObject(urlExtra);
			if(json.has("orientation")){
				orientation = json.getString("orientation");
			}
			else {
				orientation = Screen_Orientation_Portrait;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} 
		return orientation;
	}
	
	/**
	 * Keeps the other options: a non-empty urlExtra is parsed first, and only the orientation key
	 * is replaced. For example, urlExtra {"title":"Mail"} with setOrientation("landscape") gives
	 * an object holding both title and orientation, in whatever key order JSONObject writes.
	 */
	public void setOrientation(String orientation) {
		JSONObject json = null;
		try {
			if(urlExtra != null && !urlExtra.equals(""))
				json = new JSONObject(urlExtra);
			else
				json = new JSONObject();
			// In org.json, putting a null value removes the key, so setOrientation(null) makes
			// getOrientation fall back to portrait.
			json.put("orientation", orientation);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// json stays null only when parsing an existing urlExtra threw, so malformed text is left
		// as it was instead of being overwritten with a one-key object.
		if (json != null) {
			this.urlExtra = json.toString();
		}
	}
	
	/**
	 * getOrientation returns the first of these when the key is missing or urlExtra cannot be
	 * parsed; the other two come back only when stored through setOrientation or written directly
	 * into urlExtra.
	 */
	public static final String Screen_Orientation_Portrait = "portrait";//应用均显示为竖屏
	public static final String Screen_Orientation_Landscape = "landscape";//应用均显示为横屏
	public static final String Screen_Orientation_Sensor = "sensor";//应用显示方向由使用者手机窗体决定


	/**
	 * 需要在扩展属性urlExtra中加入hideStatusBar属性
	 * 应用隐藏顶部导航栏（状态栏）；0，关闭；1，隐藏
	 * 手机端方法
	 * 默认为不隐藏
	 */
	public int getHideStatusBar() {
		JSONObject json;
		// Returns 0 for a missing key, an unparsable urlExtra, or a value that getInt cannot read
		// as a number, because the exception leaves this preset in place.
		int hideStatusBar = 0;
		try {
			json = new JSONObject(urlExtra);
			if(json.has("hideStatusBar")){
				hideStatusBar = json.getInt("hideStatusBar");
			}
			else {
				hideStatusBar = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} 
		return hideStatusBar;
	} 
	
	/**
	 * Writes the int as given, with no range check, so values other than 0 and 1 are stored and
	 * read back unchanged; other keys in urlExtra are kept, as in setOrientation.
	 */
	public void setHideStatusBar(int hideStatusBar) {
		JSONObject json = null;
		try {
			if(urlExtra != null && !urlExtra.equals(""))
				json = new JSONObject(urlExtra);
			else
				json = new JSONObject();
			json.put("hideStatusBar", hideStatusBar);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (json != null) {
			this.urlExtra = json.toString();
		}
	}
	
	/**
	 * 需要在扩展属性urlExtra中加入hideCloseButton属性
	 * 应用隐藏应用右上角关闭应用按钮；0，关闭；1，隐藏
	 * 手机端方法
	 * 默认为不隐藏
	 */
	public int getHideCloseButton() {
		JSONObject json;
		// Defaults to 0 in the same cases as getHideStatusBar; only the key differs.
		int hideCloseButton = 0;
		try {
			json = new JSONObject(urlExtra);
			if(json.has("hideCloseButton")){
				hideCloseButton = json.getInt("hideCloseButton");
			}
			else {
				hideCloseButton = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} 
		return hideCloseButton;
	} 
	
	/**
	 * Merges into the parsed object like setHideStatusBar, so calling both leaves both keys; an
	 * unparsable urlExtra turns the call into a log entry and nothing else.
	 */
	public void setHideCloseButton(int hideCloseButton) {
		JSONObject json = null;
		try {
			if(urlExtra != null && !urlExtra.equals(""))
				json = new JSONObject(urlExtra);
			else
				json = new JSONObject();
			json.put("hideCloseButton", hideCloseButton);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (json != null) {
			this.urlExtra = json.toString();
		}
	}
	
	/**
	 * 需要在扩展属性urlExtra中加入hideBackButton属性
	 * 应用隐藏顶部左侧返回键；0，关闭；1，隐藏
	 * 手机端方法
	 * 默认为不隐藏
	 */
	public int getHideBackButton() {
		JSONObject json;
		// Reads hideBackButton with the same 0 default on a missing key or any parse or conversion
		// failure.
		int hideBackButton = 0;
		try {
			json = new JSONObject(urlExtra);
			if(json.has("hideBackButton")){
				hideBackButton = json.getInt("hideBackButton");
			}
			else {
				hideBackButton = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} 
		return hideBackButton;
	} 
	
	/**
	 * Merges into the existing object, so while urlExtra parses, the three hide setters can run in
	 * any order without erasing each other's keys.
	 */
	public void setHideBackButton(int hideBackButton) {
		JSONObject json = null;
		try {
			if(urlExtra != null && !urlExtra.equals(""))
				json = new JSONObject(urlExtra);
			else
				json = new JSONObject();
			json.put("hideBackButton", hideBackButton);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (json != null) {
			this.urlExtra = json.toString();
		}
	}
	
	/**
	 * 需要在扩展属性urlExtra中加入title属性
	 * 应用标题，默认为app name
	 * 手机端使用的方法
	 */
	public String getTitle() {
		JSONObject json;
		// Starts from the app name, which may itself be null, so an unparsable urlExtra yields
		// name after the error is logged.
		String title = this.name;
		try {
			json = new JSONObject(urlExtra);
			// An empty stored title counts as absent: with name "Mail" and urlExtra {"title":""},
			// the else branch returns "Mail".
			if(json.has("title") && !json.getString("title").equals("")){
				title = json.getString("title");
			}
			else {
				title = this.name;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} 
		return title;
	} 
	
	/**
	 * Storing "" or null makes getTitle return name again: the first because getTitle skips empty
	 * titles, the second because org.json drops a key put with null.
	 */
	public void setTitle(String title) {
		JSONObject json = null;
		try {
			if(urlExtra != null && !urlExtra.equals(""))
				json = new JSONObject(urlExtra);
			else
				json = new JSONObject();
			json.put("title", title);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (json != null) {
			this.urlExtra = json.toString();
		}
	} 
	
	/**
	 * 需要在扩展属性urlExtra中加入injectJs属性
	 * 注入js文件路径
	 * 手机端使用的方法
	 */
	public String getInjectJs() {
		JSONObject json;
		// Returns "" rather than null on every path, including a parse failure, so callers can
		// test for emptiness without a null check.
		String injectJs = "";
		try {
			json = new JSONObject(urlExtra);
			if(json.has("injectJs") && !json.getString("injectJs").equals("")){
				injectJs = json.getString("injectJs");
			}
			else {
				injectJs = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} 
		return injectJs;
	} 
	
	/**
	 * Merged into urlExtra like the other option setters; storing "" keeps the key present, but
	 * getInjectJs still reports "".
	 */
	public void setInjectJs(String injectJs) {
		JSONObject json = null;
		try {
			if(urlExtra != null && !urlExtra.equals(""))
				json = new JSONObject(urlExtra);
			else
				json = new JSONObject();
			json.put("injectJs", injectJs);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (json != null) {
			this.urlExtra = json.toString();
		}
	} 
	
	/**
	 * Runs analysisPerms only while permNames is null or empty; after an empty permissions string
	 * it holds a single space, which prevents repeated analysis.
	 */
	public String getPermNames() {
		if(permNames==null || permNames.equals("")){
			analysisPerms();
		}
		return permNames;
	}
	
	/**
	 * Shares analysisPerms with getPermNames, so whichever getter is called first fills both
	 * cached values.
	 */
	public String getPermDisplayNames() {
		if(permDisplayNames==null || permDisplayNames.equals("")){
			analysisPerms();
		}
		return permDisplayNames;
	}
	
	/**
	 * Turns permissions into two lists: codes joined with "," and display names joined with "、".
	 * For example, "a:Camera,b:Contacts" splits into two entries, each split on ":" into two
	 * parts, building "a,b," and "Camera、Contacts、" before the trailing separators are cut to
	 * "a,b" and "Camera、Contacts".
	 */
	private void analysisPerms() {
		// A single space rather than "" is stored here so that the getters' emptiness check treats
		// the result as already computed.
		if(permissions==null || permissions.equals("")){
			permNames = " ";
			permDisplayNames = " ";
			return;
		}
		permNames = "";
		permDisplayNames = "";
		// String.split drops trailing empty pieces, so "a:Camera," yields one entry.
		String[] permsArr = permissions.split(",");
		for(String perm : permsArr){
			String[] subPerm = perm.split(":");
			// Entries that split into two or more parts are appended; any part after the second is
			// ignored, because only indexes 0 and 1 are read.
			if(subPerm.length > 1){
				permNames += subPerm[0]+",";
				permDisplayNames += subPerm[1]+"、";
			}else if(subPerm.length > 0){
				permNames = subPerm[0]; 
				permDisplayNames = subPerm[0];
			}else{
				permNames = " ";
				permDisplayNames = " ";
			}
		}
		// Removes the comma appended after the last code.
		if(permNames.endsWith(",")){
			permNames = permNames.substring(0, permNames.length()-1);
		}
		if(permDisplayNames.endsWith("、")){
			permDisplayNames = permDisplayNames.substring(0, permDisplayNames.length()-1);
		}
	}

	
	
}
