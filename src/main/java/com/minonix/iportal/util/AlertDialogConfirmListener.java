/*
 * Single-method callback for reacting to a confirm action.
 */
package com.minonix.iportal.util;

public interface AlertDialogConfirmListener {
	
	/**
	 * 确定事件
	 */
	public void onConfirm();
	
}
