/*
 * Runnable base that stores a UI callback for subclasses; its own run only looks up the main
 * looper and does nothing with it, so the work lives in an overriding run.
 */
package com.minonix.iportal.service.async;

import android.os.Looper;

import com.minonix.iportal.service.ui.AsyncUICallBack;
import com.minonix.iportal.service.ui.UICallBack;

@SuppressWarnings("rawtypes")
public abstract class UIRunnable implements Runnable {
	UICallBack callback;
	public UIRunnable(AsyncUICallBack callback) {
		this.callback = callback;
	}
	
	public void run() { 
		Looper looper = Looper.getMainLooper();
	}
}
