/*
 * Shows short toast messages using the context returned by SeuMobileUtil.getContext().
 */
package com.minonix.iportal.util;

import android.widget.Toast;

public class ToastUtil {
	public static void show(String info){
		Toast.makeText(SeuMobileUtil.getContext(), info, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Android reads the int as a string resource id, so it is not shown as a number.
	 */
	public static void show(int info){
		Toast.makeText(SeuMobileUtil.getContext(), info, Toast.LENGTH_SHORT).show();
	}
}
