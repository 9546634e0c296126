/*
 * Hides or shows the on-screen keyboard for a given view.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputUtil {
	public static void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The request is matched by the view's window token, so the view must be attached to a
		// window for the keyboard to close.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void openSoftInput(View view) {
		// The view is made focusable and focused first, because the input method only shows for
		// the focused view; SHOW_IMPLICIT is a request that the system may decline.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
