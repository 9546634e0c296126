/*
 * Contract for components that build their view from a Context.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.view.View;

public interface ViewInterface {
	View getView();
	void initView(Context context);
}
