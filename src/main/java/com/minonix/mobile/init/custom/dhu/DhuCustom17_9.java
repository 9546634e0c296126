/*
 * Builds one configuration string and stores it under the persistent system key "systemConfig"
 * through PreferenceUtil. The string has four role groups (teacher, student, graduate, other),
 * each a list of profile properties with canEdit and canUpdateShare flags and a tip. Flags and
 * tips depend on Urls.IndexCardType as read when the step runs, so that setting fixes the stored
 * value.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.ICustomUpgrader;

/**
 * 写入个人信息各字段（按身份区分）的可编辑、可共享及提示配置
 */
public class DhuCustom17_9 implements ICustomUpgrader {

	@Override
	public void doUpdate(Context context) {
		try {
			// Both tips stay empty unless IndexCardType is 0; then teachers get one tip and
			// student, graduate and other share the second.
			String tipTeacher = "";
			String tipStudentOther = "";
			if(Urls.IndexCardType==0){
				tipTeacher = "请进入my.campus.example->个人详细信息维护->工号->非常用信息页面中修改。"
						+ "联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），"
						+ "有利于校内工作联系，学校也可通过短信、微信、邮件、校园移动APP等通道向您发待办提醒消息及各部门通知。";
				tipStudentOther = "请进入my.campus.example->基本信息维护中修改。";
			}
			// can sets canEdit for mobilePhone and Email in every group, plus ContactTel for
			// teachers. For example, with IndexCardType 0 they become '0' with tips, and with 1
			// they become '1' with empty tips.
			String can = "1";
			if(Urls.IndexCardType==0){
				can = "0";
			}
			// Quotes are single, which standard JSON does not allow, so the reader must accept
			// them. loginName and userName are never editable or shareable, selfIntro is always
			// editable, dormitoryTel appears only for student and graduate, and ContactTel and
			// Field4 only for teacher.
			String value = "{'teacher': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0','tip':'"+tipTeacher+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"+can+"','tip':'"+tipTeacher+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'ContactTel','canEdit': '"+can+"','tip':'"+tipTeacher+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'Field4','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"+can+"','tip':'"+tipTeacher+"','canUpdateShare': '1'}],"
					+ "'student': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0','tip':'"+tipStudentOther+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"+can+"','tip':'"+tipStudentOther+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"+can+"','tip':'"+tipStudentOther+"','canUpdateShare': '1'}], "
					+ "'graduate': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0','tip':'"+tipStudentOther+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"+can+"','tip':'"+tipStudentOther+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"+can+"','tip':'"+tipStudentOther+"','canUpdateShare': '1'}], "
					+ "'other': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0','tip':'"+tipStudentOther+"','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"+can+"','tip':'"+tipStudentOther+"','canUpdateShare': '1'},"
					+ "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"+can+"','tip':'"+tipStudentOther+"','canUpdateShare': '1'}]"
					+ "}";
			
			PreferenceUtil.getInstance(context).savePersistSys("systemConfig", value);
			Log.e("DhuCustom17_9", "DhuCustom17_9");
		} catch (Exception e) {
			// Any exception, including one from saving, is logged and not rethrown, so the caller
			// is not told.
			SeuLogUtil.error(e);
			Log.e("DhuCustom17_9", "DhuCustom17_9" + e.getMessage());
		}
	}

	
}
