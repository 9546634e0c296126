/*
 * Supplies a MainView whose initView builds a new centered TextView with fixed text, white on
 * black, on each call.
 */
package com.minonix.iportal.sample;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.minonix.mobile.widget.MainView;

public class TestView implements MainView {

	@Override
	public View initView(Context context) {
		TextView tv=new TextView(context);
		tv.setText("你好，移动微门户!");
		tv.setBackgroundResource(android.R.color.black);
		// The text color must be resolved to a color value, unlike the background, which takes the
		// resource id.
		tv.setTextColor(context.getResources().getColor(android.R.color.white));
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

}
