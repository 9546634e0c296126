/*
 * Turns the device's connectivity state into a short display label and reads the current Wi-Fi
 * name; both methods keep no state and use the Context only to reach system services.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtil {
	/**
	 * 当前网络类型的显示文字
	 */
	public static String getCurrentNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is handled like having no active network, so the method
		// returns the no-network label instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "无网络";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Only connected non-Wi-Fi networks get here. The five older radio subtypes give 2G and
		// LTE gives 4G; every other subtype, unknown ones included, is reported as 3G.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		default:
			return "3G";
		}
	}

	public static String getWifiName(Context context) {
		WifiInfo info = NetWorkHelper.wifiInfo(context);
		String ssid = info == null ? null : info.getSSID();
		// Android reports the placeholder "<unknown ssid>" when the name cannot be read, so it is
		// mapped to an empty string just like a null SSID.
		if (ssid == null || ssid.equals("<unknown ssid>")) {
			return "";
		}
		// Names readable as UTF-8 come back wrapped in double quotes, so "\"campus\"" becomes
		// campus; every quote character is removed, including any inside the name.
		return ssid.replace("\"", "");
	}
}
