/*
 * Holds one row of the t_m_updateapp table as an ORMLite-mapped, serializable record, mostly plain
 * columns with getters and setters. Several display options (orientation, status bar, close and
 * back buttons, title, injected script) are not separate columns but keys packed into the single
 * JSON text column urlExtra. Each option's getter parses urlExtra afresh and falls back to a
 * default when the key is absent or parsing fails. Each setter parses the text, puts one key and
 * writes the whole object back, so other keys survive. Errors are printed and passed to
 * SeuLogUtil.error instead of being thrown.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "t_m_updateapp")
public class UpdateApp implements Serializable{
	/**
	 * Values stored under the orientation key of urlExtra; getOrientation returns the portrait
	 * value when none is set or the JSON cannot be read.
	 */
	public static final String Screen_Orientation_Portrait="portrait";
	public static final String Screen_Orientation_Landscape="landscape";
	public static final String Screen_Orientation_Sensor="sensor";
	/**
	 * Kept fixed so serialized instances stay readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Primary key with no generation, so the caller must set it before the row is created; saving
	 * a second object with the same id targets the same row.
	 */
	@DatabaseField(id=true)
    private long id;
    @DatabaseField
    private long oldAppId;
    @DatabaseField
    private long orginAppId;

    @DatabaseField
    private String name;
    @DatabaseField
    private String iconUrl;
    /**
     * Codes compared against the type column.
     */
    public static int AppType_PreApk = 1;
    public static int AppType_LocalHtml = 2;
    public static int AppType_NativeApk = 3;
    public static int AppType_URL = 4;
    /**
     * Defaults to 1, the same value as AppType_PreApk, when a record is built without setting a
     * type.
     */
    @DatabaseField
    private int type = 1;
    @DatabaseField
    private String mainUrl;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String installUrl;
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
    private long appCategoryId ;
    
    private boolean showNewFunction = false;


	@DatabaseField
    private int clickCount;
	
	
	@DatabaseField
    private String screenshots;

	@DatabaseField
    private String downloadUrl;
	
	@DatabaseField
	private String newFunction;
	
	@DatabaseField
	private String author;
	@DatabaseField
	private String developer ;
	@DatabaseField
	private String compatibility ;
	

	//apk大小  如 3.85mb
	@DatabaseField
	private String appSize;

	/**
	 * 扩展字段，JSON 格式，保存 orientation、title、hideStatusBar 等显示配置
	 */
    @DatabaseField
    private String urlExtra;

	/**
	 * 是否隐藏actionbar标题栏
	 */
	@DatabaseField
	private int hideActionbar;
    @DatabaseField
    private String installMode;

    @DatabaseField
    private int authType;

	/**
	 * 包名
	 */
	@DatabaseField
	private String packageName;

	@DatabaseField
	private String permissions;

	//签名信息
	@DatabaseField
	private String certSHA1;

    @DatabaseField
    private String transactionCountUrl;

    @DatabaseField
    private String categoryIds;

    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    public String getTransactionCountUrl() {
        return transactionCountUrl;
    }

    public void setTransactionCountUrl(String transactionCountUrl) {
        this.transactionCountUrl = transactionCountUrl;
    }

    public String getCertSHA1() {
		return certSHA1;
	}

	public void setCertSHA1(String certSHA1) {
		this.certSHA1 = certSHA1;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUrlExtra() {
		return urlExtra;
	}

	public void setUrlExtra(String urlExtra) {
		this.urlExtra = urlExtra;
	}

	public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOldAppId() {
        return oldAppId;
    }

    public void setOldAppId(long oldAppId) {
        this.oldAppId = oldAppId;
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

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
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

	public String getNewFunction() {
		return newFunction;
	}

	public void setNewFunction(String newFunction) {
		this.newFunction = newFunction;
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

    public String getInstallMode() {
		return installMode;
	}

	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}
	
	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    /**
     * Returns the orientation key's value, or portrait when the key is missing or urlExtra cannot
     * be parsed. For example, {"orientation":"landscape"} yields landscape, while an empty
     * urlExtra makes the parse throw, which is logged and portrait returned.
     */
    public String getOrientation() {
        String type=Screen_Orientation_Portrait;
        try {
            JSONObject jsonObject=new JSONObject(urlExtra);
            if(jsonObject.has("orientation")){
                type=jsonObject.getString("orientation");
            }else{
                type=Screen_Orientation_Portrait;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return type;
    }

    /**
     * Rebuilds urlExtra with orientation set: a null or empty urlExtra starts a new object,
     * otherwise existing keys are kept, so {"title":"A"} with setOrientation("sensor") ends up
     * holding both title and orientation. If urlExtra is text that is not a JSON object, parsing
     * throws, json stays null and urlExtra is left as it was, so the new value is not stored.
     */
    public void setOrientation(String myOrientation) {
        JSONObject json=null;
        try {
            // Null and empty are handled before parsing because parsing an empty string throws,
            // which would stop the first option from ever being saved.
            if(urlExtra==null||urlExtra.equals("")){
                json=new JSONObject();
            }else{
                json=new JSONObject(urlExtra);
            }
            json.put("orientation", myOrientation);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Only a successfully built object is written back, so a failed parse never replaces the
        // existing text with null.
        if(json!=null){
            urlExtra=json.toString();
        }
    }

    /**
     * Reads hideStatusBar as an int flag, 0 when the key is absent or urlExtra cannot be parsed.
     */
    public int getHideStatusBar() {
        int value=0;
        try {
            JSONObject jsonObject=new JSONObject(urlExtra);
            if(jsonObject.has("hideStatusBar")){
                // If the stored value cannot be read as an int, getInt throws before assigning, so
                // the default of 0 set above is what is returned.
                value=jsonObject.getInt("hideStatusBar");
            }else{
                value=0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return value;
    }

    /**
     * Same merge-and-rewrite as setOrientation, for the hideStatusBar key; on unparsable urlExtra
     * the value is not stored.
     */
    public void setHideStatusBar(int hideStatusBar) {
        JSONObject json=null;
        try {
            if(urlExtra==null||urlExtra.equals("")){
                json=new JSONObject();
            }else{
                json=new JSONObject(urlExtra);
            }
            json.put("hideStatusBar", hideStatusBar);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(json!=null){
            urlExtra=json.toString();
        }
    }

    /**
     * Same read rule as getHideStatusBar, for hideCloseButton: 0 unless urlExtra parses and holds
     * the key.
     */
    public int getHideCloseButton() {
        int value=0;
        try {
            JSONObject jsonObject=new JSONObject(urlExtra);
            if(jsonObject.has("hideCloseButton")){
                value=jsonObject.getInt("hideCloseButton");
            }else{
                value=0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return value;
    }

    /**
     * Merges hideCloseButton into urlExtra in the same way as the other setters, keeping all other
     * keys.
     */
    public void setHideCloseButton(int value) {
        JSONObject json=null;
        try {
            if(urlExtra==null||urlExtra.equals("")){
                json=new JSONObject();
            }else{
                json=new JSONObject(urlExtra);
            }
            json.put("hideCloseButton", value);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(json!=null){
            urlExtra=json.toString();
        }
    }

    /**
     * Same read rule as getHideStatusBar, for hideBackButton, returning 0 by default.
     */
    public int getHideBackButton() {
        int value=0;
        try {
            JSONObject jsonObject=new JSONObject(urlExtra);
            if(jsonObject.has("hideBackButton")){
                value=jsonObject.getInt("hideBackButton");
            }else{
                value=0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return value;
    }

    /**
     * Merges hideBackButton into urlExtra, leaving urlExtra unchanged if its text cannot be
     * parsed.
     */
    public void setHideBackButton(int value) {
        JSONObject json=null;
        try {
            if(urlExtra==null||urlExtra.equals("")){
                json=new JSONObject();
            }else{
                json=new JSONObject(urlExtra);
            }
            json.put("hideBackButton", value);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(json!=null){
            urlExtra=json.toString();
        }
    }

    /**
     * Prefers a non-empty title from urlExtra and otherwise uses name; the missing-key,
     * empty-title and parse-failure paths all end with name, which may itself be null. For
     * example, {"title":""} with name "Mail" yields "Mail".
     */
    public String getTitle() {
        String value=name;
        try {
            JSONObject jsonObject=new JSONObject(urlExtra);
            if(jsonObject.has("title")&&!jsonObject.getString("title").equals("")){
                value=jsonObject.getString("title");
            }else{
                value=name;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return value;
    }

    /**
     * Stores title into urlExtra; passing null makes JSONObject.put remove the key, after which
     * getTitle falls back to name.
     */
    public void setTitle(String value) {
        JSONObject json=null;
        try {
            if(urlExtra==null||urlExtra.equals("")){
                json=new JSONObject();
            }else{
                json=new JSONObject(urlExtra);
            }
            json.put("title", value);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(json!=null){
            urlExtra=json.toString();
        }
    }

    /**
     * Returns the injectJs text or an empty string; getString returns a String when the key
     * exists, and every other path keeps the empty default.
     */
    public String getInjectJs() {
        String value="";
        try {
            JSONObject jsonObject=new JSONObject(urlExtra);
            if(jsonObject.has("injectJs")&&!jsonObject.getString("injectJs").equals("")){
                value=jsonObject.getString("injectJs");
            }else{
                value="";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return value;
    }

    /**
     * Stores injectJs the same way; an empty string is written as is, but getInjectJs treats it
     * the same as an absent key.
     */
    public void setInjectJs(String value) {
        JSONObject json=null;
        try {
            if(urlExtra==null||urlExtra.equals("")){
                json=new JSONObject();
            }else{
                json=new JSONObject(urlExtra);
            }
            json.put("injectJs", value);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(json!=null){
            urlExtra=json.toString();
        }
    }
}
