package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetWorkHelper {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getWifiIp(Context context) {
		WifiInfo info = wifiInfo(context);
		int ip = info == null ? 0 : info.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public static String getCurrentWifiName(Context context) {
		WifiInfo info = wifiInfo(context);
		// The SSID is returned as the platform reports it, which may include surrounding quotes.
		return info == null ? null : info.getSSID();
	}

	static WifiInfo wifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : wm.getConnectionInfo();
	}
}
