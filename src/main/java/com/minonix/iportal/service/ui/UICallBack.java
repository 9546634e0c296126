/*
 * Base result callback. doSuccess and doError run onSuccess and onError synchronously on the
 * calling thread, and the default onError shows the description as a toast.
 */
package com.minonix.iportal.service.ui;

import com.minonix.iportal.util.ToastUtil;

public abstract class UICallBack<K> {

	protected void onError(String description, Throwable t) {
		ToastUtil.show(description);
	}

	protected abstract void onSuccess(K k);

	public void doSuccess(K k) {
		onSuccess(k);
	}

	public void doError(String description, Throwable t) {
		onError(description, t);
	}

}
