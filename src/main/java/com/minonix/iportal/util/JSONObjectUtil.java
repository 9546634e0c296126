/*
 * Turns app-store JSON objects from the server into app entity objects, and stores an app's widget
 * and message components through ORMLite DAOs. The analysis methods fill a new or caller-supplied
 * app object key by key: required keys are read with getString and parsed, optional keys are read
 * only when has() finds them, and a missing key or bad number is logged, after which the object is
 * returned as filled so far. analysisAppCom is the one path that writes to the database. It builds
 * Component and MessageComponent lists from the app's JSON, then a throwaway instance holding the
 * Context replaces the stored component rows and updates the app row. The contact parser stands
 * apart from the rest.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.my.AttributesItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the static parsers, only the private insert helpers use an instance, and they reach
 * the database through the Context that analysisAppCom sets.
 */
public class JSONObjectUtil {

	/**
	 * Set right after construction in analysisAppCom and read by insertToDb for DBHelper lookups;
	 * an instance built any other way has it null.
	 */
	private Context ctx;

	/**
	 * 解析APP 缓存数据
	 * 
	 * @param item
	 * @return
	 */
	public static CacheApp analysisCacheApp(JSONObject item) {
		// All field parsing is done by analysisApp, which fills and returns this same instance.
		CacheApp app = new CacheApp();
		return analysisApp(item, app);
	}
	/**
	 * 解析推荐APP
	 * 
	 * @param item
	 * @return
	 */
	public static RecoApp analysisRecoApp(JSONObject item) {
		RecoApp recommend = new RecoApp();
		// The cast holds because analysisApp returns the object it was given, which is a RecoApp
		// here.
		recommend = (RecoApp) analysisApp(item,recommend);
		return recommend;
	}
	/**
	 * 解析排行APP
	 * 
	 * @param item
	 * @return
	 */
	public static RankApp analysisRankApp(JSONObject item) {
		RankApp rank = new RankApp();
		// Same pattern as the RecoApp parser: analysisApp hands back the RankApp it was given.
		rank = (RankApp) analysisApp(item,rank);
		return rank;
	}

	/**
	 * 解析服务器数据返回App对象
	 * 
	 * @param item
	 */
	public static CacheApp analysisApp(JSONObject item,CacheApp app) {
		// Fills app in place and returns it. A key read with getString is required: a missing one
		// throws JSONException and a non-numeric value throws NumberFormatException. Either ends
		// parsing at that key, so earlier setters stay applied and later ones are skipped.
		try {
			int isHideActionbar = 0;
			if(item.has("hideNavigationBar")) {
				// hideNavigationBar may come as an empty string, a number or a numeric string;
				// absent or empty means 0, otherwise the value's text is parsed, so 1 and "1" both
				// give 1.
				if(!"".equals(item.get("hideNavigationBar"))) {
					isHideActionbar = Integer.parseInt(item.get("hideNavigationBar").toString());
				}else {
					isHideActionbar = 0;
				}
			}
			app.setHideActionbar(isHideActionbar);
			// id, orginAppId, publishTime and categoryId are parsed as long from their string
			// form; an empty or decimal string throws NumberFormatException.
			app.setId(Long.parseLong(item.getString("id")));
			app.setName(item.getString("name"));
			app.setOrginAppId(Long.parseLong(item.getString("orginAppId")));
			app.setInstallMode(item.getString("installMode"));
			app.setType(Integer.parseInt(item.getString("type")));
			app.setIconUrl(item.getString("iconUrl"));
			String mainUrl=item.getString("mainUrl");
			// mainUrl may pack two URLs as install|main: "a|b" sets installUrl "a" and mainUrl
			// "b". Only the first pipe splits, so "a|b|c" gives mainUrl "b|c". Without a pipe,
			// installUrl is left unset.
			if(mainUrl!=null&&mainUrl.indexOf("|")!=-1){
				app.setInstallUrl(mainUrl.substring(0,mainUrl.indexOf("|")));
				app.setMainUrl(mainUrl.substring(mainUrl.indexOf("|")+1,mainUrl.length()));
			}else{
				app.setMainUrl(mainUrl);
			}
			// The JSON installUrl goes to externalUrl; the installUrl field only comes from the
			// mainUrl split above.
			app.setExternalUrl(item.getString("installUrl"));
			app.setPushShowUrl(item.getString("pushShowUrl"));
			app.setPublishTime(Long.parseLong(item.getString("publishTime")));
			app.setDescription(item.getString("description").trim());
			// Screenshots are joined with a comma before each entry, then the first comma is cut:
			// ["s1","s2"] gives ",s1,s2" and then "s1,s2". An empty array leaves screenshots
			// unset.
			JSONArray screenScots = item.getJSONArray("screenshots");
			StringBuilder sbScreenShots = new StringBuilder();
			for (int i = 0; i < screenScots.length(); i++) {
				// Each entry is cast to String, so the array is expected to hold only strings.
				String screenShot = (String) screenScots.get(i);
				sbScreenShots.append("," + screenShot);
			}
			if (sbScreenShots.length() > 0) {
				app.setScreenshots(sbScreenShots.toString().substring(1));
			}
			// downloadUrl arrives relative and is stored with the Urls.URL_APP_STORE prefix.
			app.setDownloadUrl(Urls.URL_APP_STORE+item.getString("downloadUrl"));
			app.setInstallCount(Integer.parseInt(item.getString("installCount")));
			app.setClickCount(Integer.parseInt(item.getString("clickNum")));
			app.setAppCategoryId(Long.parseLong(item.getString("categoryId")));
			app.setAuthor(item.getString("author"));
			app.setAppSize(item.getString("apkSize"));
			app.setDeveloper(item.getString("developer"));
			app.setCompatibility(item.getString("compatibility"));
			app.setRankAmount(Integer.parseInt(item.getString("rankAmount")));
			app.setRankCount(Integer.parseInt(item.getString("rankCount")));
			app.setVersion(item.getString("version"));
			app.setNewFunction(item.getString("newFunction"));
			app.setAuthType(Integer.parseInt(item.getString("authType")));
			// indexApp defaults to 0 when absent.
			if(item.has("indexApp")){
			    app.setIsIndexApp(Integer.parseInt(item.getString("indexApp")));
			}else{
			    app.setIsIndexApp(0);
			}
			if(item.has("jsPermission")){
				app.setJsPermission(item.getString("jsPermission"));
			}
			if(item.has("urlScope")){
				app.setUrlScope(item.getString("urlScope"));
			}
			// auth holds proxy login settings, and each missing sub-key becomes an empty string.
			// Its authType defaults to 0 and overwrites the top-level authType set above.
			if(item.has("auth")){
				JSONObject jb=item.getJSONObject("auth");
				app.setProxyUrl(jb.has("url")?jb.getString("url"):"");
				app.setProxyEncoding(jb.has("encoding")?jb.getString("encoding"):"");
				app.setProxyMothod(jb.has("method")?jb.getString("method"):"");
				app.setAuthType(Integer.parseInt(jb.has("authType")?jb.getString("authType"):"0"));
				app.setProxyPassword(jb.has("password")?jb.getString("password"):"");
				app.setProxyUserName(jb.has("username")?jb.getString("username"):"");
				app.setPreLoginUrl(jb.has("preLoginUrl")?jb.getString("preLoginUrl"):"");
			}
			
			if(item.has("isTest")){
				app.setTest(item.getBoolean("isTest"));
			}
			if(item.has("testVersion")){
				// getJSONObject throws JSONException when testVersion is not an object; otherwise
				// the object's JSON text is stored.
				JSONObject testJObject = item.getJSONObject("testVersion");
				String testVersionString = testJObject != null ? testJObject.toString() : "";
				app.setTestVersion(testVersionString);
			}
			
			if(item.has("hideStatusBar")){
				app.setHideStatusBar(Integer.parseInt(item.getString("hideStatusBar")));
			}
			
			if(item.has("hideCloseButton")){
				app.setHideCloseButton(Integer.parseInt(item.getString("hideCloseButton")));
			}
			if(item.has("hideBackButton")){
				app.setHideBackButton(Integer.parseInt(item.getString("hideBackButton")));
			}
			if(item.has("title")){
				app.setTitle(item.getString("title"));
			}
			if(item.has("injectJs")){
				app.setInjectJs(item.getString("injectJs"));
			}
			if(item.has("orientation")){
				app.setOrientation(item.getString("orientation"));
			}
			
			if(item.has("appName")){
				app.setPackageName(item.getString("appName"));
			}
			
			if(item.has("permissions")){
				app.setPermissions(item.getString("permissions"));
			}
			
			if(item.has("building")){
				app.setBuilding(item.getBoolean("building"));
			}
			if(item.has("forenotice")){
				app.setForenotice(item.getString("forenotice"));
			}
			if(item.has("recommend")){
				app.setRecommend(item.getBoolean("recommend"));
			}
			if(item.has("top")){
				app.setTop(item.getBoolean("top"));
			}
			if(item.has("categoryTop")){
				app.setCategoryTop(item.getBoolean("categoryTop"));
			}
			
			if(item.has("sort")){
				// sort and indexSort use getInt, which also accepts numeric strings.
				app.setSort(item.getInt("sort"));
			}
			if(item.has("indexSort")){
				app.setIndexSort(item.getInt("indexSort"));
			}
			if(item.has("certSHA1")){
				app.setCertSHA1(item.getString("certSHA1"));
			}
			if(item.has("transactionCountUrl")){
				app.setTransactionCountUrl(item.getString("transactionCountUrl"));
			}
			if(item.has("categoryIds")){
				String categoryIds = item.getString("categoryIds");
				// categoryIds is put in comma-bracketed form, so "3,7" becomes ",3,7,". A value
				// that already starts with a comma is kept unchanged.
				if(!categoryIds.startsWith(",")) {
					categoryIds = "," + categoryIds + ",";
				}
				app.setCategoryIds(categoryIds);
			}
			
		} catch (NumberFormatException e) {
			// Both failure kinds are logged and swallowed, so for these the caller still gets app
			// back, possibly only partly filled.
			e.printStackTrace();
		    SeuLogUtil.error(e);
		} catch (JSONException e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return app;
	}
	/**
	 * 更新解析服务器数据返回App对象
	 * 
	 * @param item
	 */
	public static UpdateApp analysisUpdateApp(JSONObject item) {
		// Uses the same field mapping as analysisApp on a fresh UpdateApp, plus the required
		// oldAppId. It reads no indexApp, jsPermission, urlScope, auth, isTest, testVersion,
		// building, forenotice, recommend, top, categoryTop, sort or indexSort keys, and its
		// authType comes only from the top level.
		UpdateApp app = new UpdateApp();
		try {
			int isHideActionbar = 0;
			if(item.has("hideNavigationBar")) {
				if(!"".equals(item.get("hideNavigationBar"))) {
					isHideActionbar = Integer.parseInt(item.get("hideNavigationBar").toString());
				}else {
					isHideActionbar = 0;
				}
			}
			app.setHideActionbar(isHideActionbar);
			app.setId(Long.parseLong(item.getString("id")));
			app.setName(item.getString("name"));
			app.setOrginAppId(Long.parseLong(item.getString("orginAppId")));
			// oldAppId is required here; if it is absent, parsing stops just as for any other
			// required key.
			app.setOldAppId(Long.parseLong(item.getString("oldAppId")));
			app.setInstallMode(item.getString("installMode"));
			String mainUrl=item.getString("mainUrl");
			if(mainUrl!=null&&mainUrl.indexOf("|")!=-1){
				app.setInstallUrl(mainUrl.substring(0,mainUrl.indexOf("|")));
				app.setMainUrl(mainUrl.substring(mainUrl.indexOf("|")+1,mainUrl.length()));
			}else{
				app.setMainUrl(mainUrl);
			}
			app.setExternalUrl(item.getString("installUrl"));
			app.setType(Integer.parseInt(item.getString("type")));
			app.setIconUrl(item.getString("iconUrl"));
			app.setPushShowUrl(item.getString("pushShowUrl"));
			app.setPublishTime(Long.parseLong(item.getString("publishTime")));
			app.setDescription(item.getString("description").trim());
			JSONArray screenScots = item.getJSONArray("screenshots");
			StringBuilder sbScreenShots = new StringBuilder();
			for (int i = 0; i < screenScots.length(); i++) {
				String screenShot = (String) screenScots.get(i);
				sbScreenShots.append("," + screenShot);
			}
			if (sbScreenShots.length() > 0) {
				app.setScreenshots(sbScreenShots.toString().substring(1));
			}
			app.setDownloadUrl(Urls.URL_APP_STORE+item.getString("downloadUrl"));
			app.setInstallCount(Integer.parseInt(item.getString("installCount")));
			app.setClickCount(Integer.parseInt(item.getString("clickNum")));
			app.setAppCategoryId(Long.parseLong(item.getString("categoryId")));
			app.setAuthor(item.getString("author"));
			app.setAppSize(item.getString("apkSize"));
			app.setDeveloper(item.getString("developer"));
			app.setCompatibility(item.getString("compatibility"));
			app.setRankAmount(Integer.parseInt(item.getString("rankAmount")));
			app.setRankCount(Integer.parseInt(item.getString("rankCount")));
			app.setVersion(item.getString("version"));
			app.setNewFunction(item.getString("newFunction"));
			app.setAuthType(Integer.parseInt(item.getString("authType")));
			
			if(item.has("hideStatusBar")){
				app.setHideStatusBar(Integer.parseInt(item.getString("hideStatusBar")));
			}
			
			if(item.has("hideCloseButton")){
				app.setHideCloseButton(Integer.parseInt(item.getString("hideCloseButton")));
			}
			if(item.has("hideBackButton")){
				app.setHideBackButton(Integer.parseInt(item.getString("hideBackButton")));
			}
			if(item.has("title")){
				app.setTitle(item.getString("title"));
			}
			if(item.has("injectJs")){
				app.setInjectJs(item.getString("injectJs"));
			}
			if(item.has("orientation")){
				app.setOrientation(item.getString("orientation"));
			}
			
			if(item.has("appName")){
				app.setPackageName(item.getString("appName"));
			}
			
			if(item.has("permissions")){
				app.setPermissions(item.getString("permissions"));
			}
			
			if(item.has("certSHA1")){
				app.setCertSHA1(item.getString("certSHA1"));
			}
			
			if(item.has("transactionCountUrl")){
				app.setTransactionCountUrl(item.getString("transactionCountUrl"));
			}
			
			if(item.has("categoryIds")){
				String categoryIds = item.getString("categoryIds");
				if(!categoryIds.startsWith(",")) {
					categoryIds = "," + categoryIds + ",";
				}
				app.setCategoryIds(categoryIds);
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		    SeuLogUtil.error(e);
		} catch (JSONException e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return app;
	}

	/**
	 * Refreshes an existing app object in place from JSON. It works like analysisApp but leaves
	 * hideActionbar, authType, indexApp, jsPermission, urlScope, the auth fields, certSHA1 and
	 * transactionCountUrl untouched, so those keep whatever the object held before.
	 */
	public static CacheApp setApp(JSONObject item, CacheApp app) {
		try {
			app.setId(Long.parseLong(item.getString("id")));
			app.setName(item.getString("name"));
			app.setOrginAppId(Long.parseLong(item.getString("orginAppId")));
			app.setInstallMode(item.getString("installMode"));
			String mainUrl=item.getString("mainUrl");
			if(mainUrl!=null&&mainUrl.indexOf("|")!=-1){
				app.setInstallUrl(mainUrl.substring(0,mainUrl.indexOf("|")));
				app.setMainUrl(mainUrl.substring(mainUrl.indexOf("|")+1,mainUrl.length()));
			}else{
				app.setMainUrl(mainUrl);
			}
			app.setExternalUrl(item.getString("installUrl"));
			app.setType(Integer.parseInt(item.getString("type")));
			app.setIconUrl(item.getString("iconUrl"));
			app.setPushShowUrl(item.getString("pushShowUrl"));
			app.setPublishTime(Long.parseLong(item.getString("publishTime")));
			app.setDescription(item.getString("description").trim());
			JSONArray screenScots = item.getJSONArray("screenshots");
			StringBuilder sbScreenShots = new StringBuilder();
			for (int i = 0; i < screenScots.length(); i++) {
				String screenShot = (String) screenScots.get(i);
				sbScreenShots.append("," + screenShot);
			}
			if (sbScreenShots.length() > 0) {
				app.setScreenshots(sbScreenShots.toString().substring(1));
			}
			app.setDownloadUrl(Urls.URL_APP_STORE+item.getString("downloadUrl"));
			app.setInstallCount(Integer.parseInt(item.getString("installCount")));
			app.setClickCount(Integer.parseInt(item.getString("clickNum")));
			app.setAppCategoryId(Long.parseLong(item.getString("categoryId")));
			app.setAuthor(item.getString("author"));
			app.setAppSize(item.getString("apkSize"));
			app.setDeveloper(item.getString("developer"));
			app.setCompatibility(item.getString("compatibility"));
			app.setRankAmount(Integer.parseInt(item.getString("rankAmount")));
			app.setRankCount(Integer.parseInt(item.getString("rankCount")));
			app.setVersion(item.getString("version"));
			app.setNewFunction(item.getString("newFunction"));
			
			if(item.has("isTest")){
				app.setTest(item.getBoolean("isTest"));
			}
			
			if(item.has("testVersion")){
				JSONObject testJObject = item.getJSONObject("testVersion");
				String testVersionString = testJObject != null ? testJObject.toString() : "";
				app.setTestVersion(testVersionString);
			}
			
			if(item.has("hideStatusBar")){
				app.setHideStatusBar(Integer.parseInt(item.getString("hideStatusBar")));
			}
			
			if(item.has("hideCloseButton")){
				app.setHideCloseButton(Integer.parseInt(item.getString("hideCloseButton")));
			}
			if(item.has("hideBackButton")){
				app.setHideBackButton(Integer.parseInt(item.getString("hideBackButton")));
			}
			if(item.has("title")){
				app.setTitle(item.getString("title"));
			}
			if(item.has("injectJs")){
				app.setInjectJs(item.getString("injectJs"));
			}
			if(item.has("orientation")){
				app.setOrientation(item.getString("orientation"));
			}
			
			if(item.has("appName")){
				app.setPackageName(item.getString("appName"));
			}
			
			if(item.has("permissions")){
				app.setPermissions(item.getString("permissions"));
			}
			
			if(item.has("building")){
				app.setBuilding(item.getBoolean("building"));
			}
			if(item.has("forenotice")){
				app.setForenotice(item.getString("forenotice"));
			}
			if(item.has("recommend")){
				app.setRecommend(item.getBoolean("recommend"));
			}
			if(item.has("top")){
				app.setTop(item.getBoolean("top"));
			}
			if(item.has("categoryTop")){
				app.setCategoryTop(item.getBoolean("categoryTop"));
			}
			
			if(item.has("sort")){
				app.setSort(item.getInt("sort"));
			}
			
			if(item.has("indexSort")){
				app.setIndexSort(item.getInt("indexSort"));
			}
			
			if(item.has("categoryIds")){
				String categoryIds = item.getString("categoryIds");
				if(!categoryIds.startsWith(",")) {
					categoryIds = "," + categoryIds + ",";
				}
				app.setCategoryIds(categoryIds);
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		    SeuLogUtil.error(e);
		} catch (JSONException e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return app;
	}

	/**
	 * 解析应用数据存到数据库里面
	 * 
	 * @param ctx
	 * @param app
	 * @param o
	 */
	public static void analysisAppCom(Context ctx, IportalApp app, JSONObject o) {
		// A fresh instance carries ctx so that the private insert helpers can reach DBHelper.
		JSONObjectUtil util = new JSONObjectUtil();
		util.ctx = ctx;
		// Local HTML entrances below are resolved under this per-app directory.
		String path = SettingManager.getSettingsManager(ctx).getAppDirectory(
				app.getOrginAppId());
		// With no JSON passed in, the app's stored JSON text is parsed instead; if that text is
		// null, the method returns at once and nothing is written.
		if (o == null) {
			if (app.getJson() == null) {
				return;
			}
			try {
				o = new JSONObject(app.getJson());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		try {
			// These optional display keys are re-applied to app from the same JSON before the
			// components are built.
			if(o.has("hideStatusBar")){
				app.setHideStatusBar(Integer.parseInt(o.getString("hideStatusBar")));
			}
			
			if(o.has("hideCloseButton")){
				app.setHideCloseButton(Integer.parseInt(o.getString("hideCloseButton")));
			}
			if(o.has("hideBackButton")){
				app.setHideBackButton(Integer.parseInt(o.getString("hideBackButton")));
			}
			if(o.has("title")){
				app.setTitle(o.getString("title"));
			}
			if(o.has("injectJs")){
				app.setInjectJs(o.getString("injectJs"));
			}
			if(o.has("orientation")){
				app.setOrientation(o.getString("orientation"));
			}
			if(o.has("transactionCountUrl")){
				app.setTransactionCountUrl(o.getString("transactionCountUrl"));
			}
			
			// widget is required: without it, getJSONArray throws, the catch at the end logs the
			// error, and nothing is written to the database.
			JSONArray com = o.getJSONArray("widget");
			
			if(o.has("hideNavigationBar")){
				app.setHideActionbar("".equals(o.get("hideNavigationBar")) ? 0 : Integer.parseInt(o.get("hideNavigationBar").toString()));
			}
			
			List<Component> compmentList = new ArrayList<Component>();
			for (int i = 0; i < com.length(); i++) {
				JSONObject item = com.getJSONObject(i);
				Component component = new Component();
				component.setId(Long.parseLong(item.getString("id")));
				component.setName(item.getString("name"));
				component.setType(Integer.parseInt(item.getString("type")));
				component.setIconUrl(item.getString("iconUrl"));
				// An empty height becomes 0, while a missing height key throws.
				component.setHeight(Integer.parseInt(item.getString("height") != null&&!item.getString("height").equals("") ? item
						.getString("height") : "0"));
				if (component.getType() == Component.Component_LocalHtmlType) {
					if(item.getString("entrance").startsWith("/")){
						component
						.setMainUrl("file:///" + path + "/www"
								+ item.getString("entrance"));
					}else{
						component
						.setMainUrl("file:///" + path + "/www/"
								+ item.getString("entrance"));
					}
				} else {
					component.setMainUrl(item.getString("entrance"));
				}
				component.setVerticalToutchEvent(Boolean.parseBoolean(item
						.getString("verticalTouchEvent")));
				component.setAppId(app.getOrginAppId());
				component.setAppName(app.getName());
				
				// index sets the initial state; when absent, the state is 0.
				if(item.has("index")){
					component.setState(Integer.parseInt(item.getString("index")));
				}else {
					component.setState(0);
				}
				
				Dao<Component,Long> component_dao=DBHelper.getInstance(ctx).getComponentDao();
				// A server sort is offset by 10000, so sort 3 is stored as 10003; with no sort the
				// value is 0.
				if(item.has("sort")) {
					int sort = Integer.parseInt(item.getString("sort"));
					QueryBuilder<Component, Long> queryBuilder = component_dao.queryBuilder();
					queryBuilder.where().eq("state", 1);
					component.setSort(sort + 10000);
				}else {
					component.setSort(0);
				}
				// The component with id 1 is forced to sort -2, though a stored row found below
				// can still replace that value.
				if(component.getId() == 1) {
					component.setSort(-2);
				}
				
				// For a component with state 0, a stored row with the same name decides. A stored
				// state of 1 is kept, and any stored row's sort replaces the computed one. For
				// example, id 1 with a stored sort of 5 ends with sort 5 rather than -2.
				if (component.getState() == 0) {
					Component _com = component_dao.queryBuilder().where()
							.eq("name", component.getName()).queryForFirst();
					if (_com != null && _com.getState() == 1) {
						component.setState(1);
					}else {
						component.setState(0);
					}
					if (_com != null) {
						component.setSort(_com.getSort());
					}
				}
				compmentList.add(component);
			}
			
			// messageComponent is required in the same way as widget.
			JSONArray msgcom = o.getJSONArray("messageComponent");
			
			List<MessageComponent> msgcompmentList = new ArrayList<MessageComponent>();
			for (int i = 0; i < msgcom.length(); i++) {
				JSONObject item = msgcom.getJSONObject(i);
				MessageComponent msgcomponent = new MessageComponent();
				// Message components get a new random id on each parse, so the delete in
				// insertToDb is what keeps old rows from piling up.
				msgcomponent.setId(RandomUtils.nextLong());
				msgcomponent.setBizType(item.getString("bizType"));
				msgcomponent.setType(Integer.parseInt(item.getString("type")));
				msgcomponent.setAppId(app.getOrginAppId());
				msgcomponent.setAppPackageName(app.getPackageName());
				// Orientation defaults to portrait when absent.
				msgcomponent.setOrientation(item.has("orientation")?item.getString("orientation"):"portrait");
				if (msgcomponent.getType() == MessageComponent.MessageComponent_LocalHtmlType) {
					if(item.getString("entrance").startsWith("/")){
						msgcomponent
						.setEntrance("file:///" + path + "/www"
								+ item.getString("entrance"));
					}else{
						msgcomponent
						.setEntrance("file:///" + path + "/www/"
								+ item.getString("entrance"));
					}
				} else {
					msgcomponent.setEntrance(item.getString("entrance"));
				}
				
				// Each message component copies the app-level hideNavigationBar, with absent or
				// empty meaning 0.
				msgcomponent.setHideActionbar(o.has("hideNavigationBar") && !"".equals(o.get("hideNavigationBar")) ? Integer.parseInt(o.get("hideNavigationBar").toString()) : 0);
				
				msgcompmentList.add(msgcomponent);
			}
			
			if(o.has("jsPermission")){
				app.setJsPermission(o.getString("jsPermission"));
			}
			if(o.has("urlScope")){
				app.setUrlScope(o.getString("urlScope"));
			}
			// Same auth mapping as analysisApp: missing sub-keys become empty strings and authType
			// defaults to 0.
			if(o.has("auth")){
				JSONObject jb=o.getJSONObject("auth");
				app.setProxyUrl(jb.has("url")?jb.getString("url"):"");
				app.setProxyEncoding(jb.has("encoding")?jb.getString("encoding"):"");
				app.setProxyMothod(jb.has("method")?jb.getString("method"):"");
				app.setAuthType(Integer.parseInt(jb.has("authType")?jb.getString("authType"):"0"));
				app.setProxyPassword(jb.has("password")?jb.getString("password"):"");
				app.setProxyUserName(jb.has("username")?jb.getString("username"):"");
				app.setPreLoginUrl(jb.has("preLoginUrl")?jb.getString("preLoginUrl"):"");
			}
			if(o.has("certSHA1")){
				app.setCertSHA1(o.getString("certSHA1"));
			}
			if(o.has("categoryIds")){
				String categoryIds = o.getString("categoryIds");
				if(!categoryIds.startsWith(",")) {
					categoryIds = "," + categoryIds + ",";
				}
				app.setCategoryIds(categoryIds);
			}
			// Database writes happen only after both lists are fully built, so a failure on any
			// item leaves the stored rows unchanged.
			util.insertToDb(compmentList,msgcompmentList, app);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Replaces all stored components and message components for the app's orginAppId with the
	 * given lists, then updates the app's own row. Deleting first removes components that are no
	 * longer in the JSON, and createOrUpdate then writes each one by id. An app that is not a
	 * CacheApp is cast to MicroApp. Failures are logged and swallowed.
	 */
	private void insertToDb(List<Component> compmentList, List<MessageComponent> msgcompmentList,IportalApp app) {
		try {
			Dao<Component, Long> component_dao = DBHelper.getInstance(ctx)
					.getComponentDao();	
			Dao<MessageComponent, Long> msgcomponent_dao = DBHelper.getInstance(ctx)
					.getMsgComponentDao();	
			Dao<CacheApp, Long> cacheapp_dao = DBHelper.getInstance(ctx)
					.getCacheAppDao();
			Dao<MicroApp, Long> microapp_dao = DBHelper.getInstance(ctx).getMicroAppDao();
			// The app id is bound to the raw delete as a string parameter.
			component_dao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId()+"");
			msgcomponent_dao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
			insertComponentDB(compmentList,component_dao);
			insertMsgComponentDB(msgcompmentList,msgcomponent_dao);
			if(app instanceof CacheApp) {
			    cacheapp_dao.update((CacheApp) app);
			}else {
			    microapp_dao.update((MicroApp)app);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
	}

	/**
	 * Inserts or updates each component by its id; the first failure propagates to insertToDb and
	 * stops the rest.
	 */
	private void insertComponentDB(List<Component> compmentList, Dao<Component, Long> component_dao) throws Exception{
		for (Component component : compmentList) {
			component_dao.createOrUpdate(component);
		}
	}
	
	/**
	 * Same as insertComponentDB, for message components, which carry the random ids set during
	 * parsing.
	 */
	private void insertMsgComponentDB(List<MessageComponent> msgcompmentList, Dao<MessageComponent, Long> component_dao) throws Exception{
		for (MessageComponent component : msgcompmentList) {
			component_dao.createOrUpdate(component);
		}
	}
	
	
	/**
	 * 获取ContactSomeOneItem
	 * @param obj
	 * @return
	 */
	public static ContactSomeOneItem getContactSomeOneItem(JSONObject obj,String type){
		// Maps a contact JSON entry to an item: id, value (stored as content) and name are
		// required. When shares is present and non-empty, it becomes the permission list with one
		// AttributesItem per string id, so ["a","b"] gives two items with ids a and b. An empty or
		// absent shares leaves permission unset. Any exception is logged, and the partly filled
		// item is returned.
		ContactSomeOneItem goeOnePerson = new ContactSomeOneItem();
		try {
			goeOnePerson.setId(obj.getString("id"));
			goeOnePerson.setContent(obj.getString("value"));
			goeOnePerson.setName(obj.getString("name"));
			goeOnePerson.setType(type);
			
			List<AttributesItem> peoplePermission = new ArrayList<AttributesItem>();
			
			if(obj.has("shares")){
				JSONArray Attributes = obj.getJSONArray("shares");
				if(Attributes != null ){
					if(Attributes.length() > 0){
						for (int i = 0; i < Attributes.length(); i++) {
							AttributesItem item = new AttributesItem();
							item.setId(Attributes.getString(i));
							peoplePermission.add(item);
						}
						goeOnePerson.setPermission(peoplePermission);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return goeOnePerson;
	}
}
