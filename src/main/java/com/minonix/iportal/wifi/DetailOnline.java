/*
 * Holds one Wi-Fi online record as plain mutable fields: a numeric id plus address, date and time
 * kept as strings, each set and read without validation.
 */
package com.minonix.iportal.wifi;

public class DetailOnline {

	private long id;
	private String wifiAddress;
	private String wifiDate;
	private String wifiTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getWifiAddress() {
		return wifiAddress;
	}

	public void setWifiAddress(String wifiAddress) {
		this.wifiAddress = wifiAddress;
	}

	public String getWifiDate() {
		return wifiDate;
	}

	public void setWifiDate(String wifiDate) {
		this.wifiDate = wifiDate;
	}

	public String getWifiTime() {
		return wifiTime;
	}

	public void setWifiTime(String wifiTime) {
		this.wifiTime = wifiTime;
	}
}
