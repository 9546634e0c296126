/*
 * Process-wide static screen sizes; each reads 0 until assigned.
 */
package com.minonix.iportal.util;

/**
 * 屏幕尺寸，由SudyActivity填写
 */
public class DeviceInfo {
	public static int statusHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static int displayHeight;
}
