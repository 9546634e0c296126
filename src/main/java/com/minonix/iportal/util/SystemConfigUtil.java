/*
 * Answers per-user configuration questions from two JSON strings held by PreferenceUtil:
 * login_user, which carries the user's identity bits and groups, and systemConfig, which maps
 * user-type keys to arrays of property entries. getIdentity feeds getType, and
 * getPropertyNamesByType passes the key that getType picks to analyzeSystemConfig. getPropertysCan
 * reads the same arrays for edit rules. All reads go through the static context, so getInstance
 * must run first. Parse failures are logged and become empty, null or zero results instead of
 * exceptions.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.my.CanUpdateTool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigUtil {
	
	/**
	 * 教师、正式生和研究生
	 */
	public static final String SYSTEM_CONFIG_TEACHER = "teacher";
	public static final String SYSTEM_CONFIG_STUDENT = "student";
	public static final String SYSTEM_CONFIG_GRADUATE = "graduate";
	/**
	 * Together with the three constants above, parents and other equal the strings getType returns
	 * and key the arrays in systemConfig; getType never returns anonymous.
	 */
	public static final String SYSTEM_CONFIG_PARENTS = "parents";
	public static final String SYSTEM_CONFIG_ANYUSER = "anonymous";
	public static final String SYSTEM_CONFIG_OTHER = "other";
	
	public static final String SYSTEM_CONFIG_PROPERTY_EDIT = "canEdit";
	public static final String SYSTEM_CONFIG_CANNOT_EDIT_TIP = "tip";
	
	
	public static final String SYSTEM_CONFIG_PROPERTY_UPDATE_SHAER = "canUpdateShare";
	
	
	/**
	 * Replaced on every getInstance call, even when the instance already exists, so preference
	 * reads use the most recent caller's Context.
	 */
	private static Context context;
	
	private static SystemConfigUtil util;
	
	public static SystemConfigUtil getInstance(Context context){
		SystemConfigUtil.context = context; 
		if (util == null){
			util = new SystemConfigUtil();
		}
		return util;
		
	}
	/**
	 * 根据用户身份获取该用户特有的属性集合
	 */
	public Set<String> getPropertyNamesByType(){
		Set<String> result = new HashSet<String>();
		if (getType().equals(SystemConfigUtil.SYSTEM_CONFIG_TEACHER)){
			result = getTeacherPropertyNames();
		}else if (getType().equals(SystemConfigUtil.SYSTEM_CONFIG_STUDENT)){
			result = getStudentPropertyNames();
		}else if (getType().equals(SystemConfigUtil.SYSTEM_CONFIG_GRADUATE)){
			result = getStudentPropertyNames();
		}else if (getType().equals(SystemConfigUtil.SYSTEM_CONFIG_PARENTS)){
			result = getParentsPropertyNames();
		}else{
			result = getOtherPropertyNames();
		}
		return result;
	}
	/**
	 * 获取教师属性集合
	 */
	public  Set<String> getTeacherPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SystemConfigUtil.SYSTEM_CONFIG_TEACHER,result);
		return result;
	}
	/**
	 * 获取学生属性集合
	 */
	public  Set<String> getStudentPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SystemConfigUtil.SYSTEM_CONFIG_STUDENT,result);
		return result;
	}
	/**
	 * 获取研究生属性集合
	 */
	public  Set<String> getGraduatePropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SystemConfigUtil.SYSTEM_CONFIG_GRADUATE,result);
		return result;
	}
	/**
	 * 获取家长属性集合
	 */
	public  Set<String> getParentsPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SystemConfigUtil.SYSTEM_CONFIG_PARENTS,result);
		return result;
	}
	/**
	 * 获取其他用户属性集合
	 */
	public  Set<String> getOtherPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SystemConfigUtil.SYSTEM_CONFIG_OTHER,result);
		return result;
	}
	
	
	/**
	 * Adds the propertyName of each entry under productName to collection. A missing array or
	 * field is caught and logged, and collection keeps only the names added before the failure. A
	 * null systemConfig adds nothing.
	 */
	public void analyzeSystemConfig(String productName,Set<String> collection){
		try {
			JSONObject sobj = getSystemConfigJsonObject();
			if (sobj != null) {
				JSONArray array = sobj.getJSONArray(productName);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String key = obj.getString("propertyName");
					collection.add(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	public JSONObject getSystemConfigJsonObject(){
		String systemConfig = PreferenceUtil.getInstance(context).queryPersistSysString("systemConfig");
		JSONObject sobj = null;
		try {
			sobj = new JSONObject(systemConfig);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return sobj;
	}
	
	
	/**
	 * Checks identity bits in the priority order 1, 2, 4, 128. For example, identity 6 gives
	 * student, 129 gives teacher, and 0 gives other.
	 */
	public String getType(){
		int identity = getIdentity();
		String type = "";
		if ((identity & 1) == 1) {// 老师
			type = "teacher";
		} else if ((identity & 2) == 2) {
			type = "student";
		} else if ((identity & 4) == 4) {// 研究生
			type = "graduate";
		} else if ((identity & 128) == 128) {//家长
			type = "parents";
		} else {// other
			type = "other";
		}
		return type;
	}
	
	/**
	 * An unparseable login_user, or an identity field that is missing or not numeric, yields 0,
	 * which getType maps to other.
	 */
	public int getIdentity(){
		String str = PreferenceUtil.getInstance(context).queryPersistSysString("login_user");
		JSONObject object;
		int identity = 0;
		try {
			object = new JSONObject(str);
		} catch (JSONException e1) {
			SeuLogUtil.error(e1);
			return identity;
		}
		try{
			String identityStr = object.getString("identity");
			identity = Integer.parseInt(identityStr);
		}catch(Exception e){
			SeuLogUtil.error(e);
		}
		return identity;
	}
	
	/**
	 * 获取用户所属组，没有则返回空串
	 */
	public String getAppOpenType(){
		String str = getGroups();
		if(str==null){
			str = "";
		}
		return str;
	}
	
	/**
	 * 获取指定身份下各属性的可修改配置
	 */
	public  Map<String,CanUpdateTool> getPropertysCan(String productName){
		Map<String,CanUpdateTool> map = new HashMap<String,CanUpdateTool>();
		try {
			JSONObject sobj = getSystemConfigJsonObject();
			if (sobj != null) {
				JSONArray array = sobj.getJSONArray(productName);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					CanUpdateTool tool = new CanUpdateTool();
					if(obj.getString("canEdit").equals("1")){
						tool.setCanUpdateContent(true);
					}else{
						tool.setCanUpdateContent(false);
					}
					
					if(obj.getString("canUpdateShare").equals("1")){
						tool.setCanUpdateShare(true);
					}else{
						tool.setCanUpdateShare(false);
					}
					tool.setCannotUpdateContentTip(obj.getString("tip"));
					String key = obj.getString("propertyName");
					map.put(key, tool);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return map;
	}
	
	/**
	 * Returns null when login_user is empty, cannot be parsed, or has no groups field.
	 */
	public String getGroups() {
		String group = PreferenceUtil.getInstance(context).queryPersistSysString("login_user");
		String group2 = null;
		if(group==null||group.length()==0){
			group2 = null;
		}else{
			try {
				JSONObject obj = new JSONObject(group);
				group2 = obj.getString("groups");
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		return group2;
	}
	
	/**
	 * 判断app是否具有呼出安装，升级接口的权限
	 */
	public boolean hasAppInstallPerm(String appPerm){
		boolean limit = false;
		String appOpenType = getGroups();
		if(appOpenType == null){
			return limit;
		}
		String[] groups = appOpenType.split(",");
		for(String groupStr : groups){
			if(appPerm.toLowerCase().contains(groupStr.toLowerCase())){
				limit = true;
				break;
			}
		}
		return limit;
	}
	
}
