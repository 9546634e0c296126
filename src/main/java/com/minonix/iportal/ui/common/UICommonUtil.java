/*
 * Converts between dp, sp and pixels using the display density; adding 0.5 before truncating
 * rounds, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
 */
package com.minonix.iportal.ui.common;

import android.content.Context;

public class UICommonUtil {
	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
