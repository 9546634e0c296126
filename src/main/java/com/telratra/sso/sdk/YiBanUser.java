/*
 * Profile of a signed-in user kept in public fields. saveUser writes each field under its own key
 * in the default SharedPreferences, and loadUser reads them back. The context given to the
 * constructor is the one saveUser writes through.
 */
package com.telratra.sso.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class YiBanUser {

	/**
	 * 创建一个YiBanUser实例
	 * @param context 上下文参数
	 */
	public YiBanUser(Context context) {
		ctx = context;
	}
	/**
	 * 用户身份唯一标识
	 */
	public int id = 0;	
	/**
	 * 易班联合账号用户名
	 */
	public String user_name = "";	
	/**
	 * 昵称
	 */
	public String nick_name = "";
	/**
	 * Email
	 */
	public String email = "";
	/**
	 * 小头像
	 */
	public String small_avatar = "";	
	/**
	 * 大头像
	 */
	public String large_avatar = "";	
	/**
	 * 手机号码
	 */
	public String phone = "";
	/**
	 * 性别 2：保密 1:男 0:女
	 */
	public int gender = 2;
	/**
	 * 是否已通过教育邮箱验证
	 */
	public int college_verify = 0;
	/**
	 * 如果用户已完成学校信息认证,则显示所在学校id
	 */
	public int school_id = 0;	
	/**
	 * 如果用户已完成学校信息认证,则显示所在学校名称
	 */
	public String school_name = "";
	/**
	 * 用来缓存Activity上下文对象
	 */
	private Context ctx;
	/**
	 * 将当前YiBanUser对象保存起来
	 */
	public void saveUser(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);	
		SharedPreferences.Editor e = sp.edit();
		// The keys carry a prefix that keeps them apart from Token's keys in the same default
		// preferences file.
		e.putInt("yiban_user_id", id);
		e.putString("yiban_user_name", user_name);
		e.putString("yiban_nick_name", nick_name);
		e.putString("yiban_email", email);
		e.putString("yiban_small_avatar", small_avatar);
		e.putString("yiban_large_avatar", large_avatar);
		e.putString("yiban_phone", phone);
		e.putInt("yiban_gender", gender);
		e.putInt("yiban_college_verify", college_verify);
		e.putInt("yiban_school_id", school_id);
		e.putString("yiban_school_name", school_name);
		
		// commit blocks until the values are written, so a following loadUser sees them.
		e.commit();
	}
	/**
	 * 将保存的YiBanUser对象加载起来
	 * @param context 上下文参数，不能为null哦
	 * @return YiBanUser
	 */
	public static YiBanUser loadUser(Context context){
		// The defaults here equal the field initializers, for instance gender 2 and school_id 0,
		// so with nothing saved the result matches a new YiBanUser.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);	
		
		YiBanUser user = new YiBanUser(context);
		user.id = sp.getInt("yiban_user_id", 0);
		user.user_name = sp.getString("yiban_user_name", "");
		user.nick_name = sp.getString("yiban_nick_name", "");
		user.email = sp.getString("yiban_email", "");
		user.small_avatar = sp.getString("yiban_small_avatar", "");
		user.large_avatar = sp.getString("yiban_large_avatar", "");
		user.phone = sp.getString("yiban_phone", "");
		user.gender = sp.getInt("yiban_gender", 2);
		user.college_verify = sp.getInt("yiban_college_verify", 0);
		user.school_id = sp.getInt("yiban_school_id", 0);
		user.school_name = sp.getString("yiban_school_name", "");
		return user;
	}
}
