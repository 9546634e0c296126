/*
 * Decides whether the app behind a web window may use a given script interface. The window id is
 * parsed into a JSAddress. Protocols "a" and "m" look up the app row by id; "w" looks up the
 * component row and joins it to its app. The jsPermission text of the row found is then searched
 * for the permission key, and the keys are the public strings below.
 */
package com.minonix.iportal.service.js;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

public class JSCheckPermission {
	private static JSCheckPermission instance;
	
	// 判断是否有权限使用js接口的权限标识
	// 拨打电话
	public static String PermCall_Phone = "iapp.perm.Call_Phone";
	// 发送短信
	public static String PermSend_SMS = "iapp.perm.Send_SMS";
	// 发送邮件
	public static String PermSend_Email = "iapp.perm.Send_Email";
	// 照相
	public static String PermTake_Photo = "iapp.perm.Take_Photo";
	// 录制音频
	public static String PermRecord_Audio = "iapp.perm.Record_Audio";
	// 读取好友
	public static String PermRead_Friends = "iapp.perm.Read_Friends";
	// 聊天
	public static String PermOpen_IM = "iapp.perm.Open_IM";
	// 获取地理位置
	public static String PermAccess_Location = "iapp.perm.Access_Location";
	// 振动
	public static String PermVibrate = "iapp.perm.Vibrate";
	
	
	/**
	 * Creates the shared instance on first use and returns the same object afterwards.
	 */
	public static JSCheckPermission getInstance() {
		if (instance == null) {
			instance = new JSCheckPermission();
		}
		return instance;
	}
	
	/**
	 * Returns false when no row is found, the column is null or empty, or the protocol is none of
	 * "a", "m" or "w".
	 */
	public boolean hasPermission(Context context, String permType, String windowId)  {
		boolean result = true;
		JSAddress address = new JSAddress(windowId);
		String jsPermissions = "";
		// 按窗口地址的协议查询应用的js权限
		if (address.getProtocol().equals("a") || address.getProtocol().equals("m")) {
			String sql = "select jsPermission from t_m_microapp where id=?";
			try {
				GenericRawResults<String[]> rawResults = DBHelper.getInstance(context).getMicroAppDao().queryRaw(sql,
						address.getPath());
				// If several rows match, the last one read wins.
				for (String[] row : rawResults) {
					jsPermissions = row[0];
				}
				rawResults.close();
			} catch (SQLException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			} finally {
				DBHelper.getInstance(context).close();
			}
		} else if (address.getProtocol().equals("w")) {
			String sql = "select a.jsPermission from t_m_microapp a join t_m_component ac on a.id=ac.appId where ac.id=?";
			try {
				GenericRawResults<String[]> rawResults = DBHelper
						.getInstance(context).getMicroAppDao()
						.queryRaw(sql, address.getPath());
				for (String[] row : rawResults) {
					jsPermissions = row[0];
				}
				rawResults.close();
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} finally {
				DBHelper.getInstance(context).close();
			}
		}
		
		if (jsPermissions == null || jsPermissions.length() == 0) {
			result = false;
		} else if (jsPermissions.indexOf(permType) == -1) {
			result = false;
		}

		return result;
	}
}
