/*
 * Declares one method that builds and returns a View from a Context.
 */
package com.minonix.mobile.widget;

import android.content.Context;
import android.view.View;

public interface MainView {
	public View initView(Context context);
}
