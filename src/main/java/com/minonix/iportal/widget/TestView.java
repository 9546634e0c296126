/*
 * Builds a sample widget view from a context that must be an ExtraContext: it reads two extras,
 * creates a button whose click starts an activity from that context, and returns a relative layout
 * of fixed size.
 */
package com.minonix.iportal.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.minonix.mobile.widget.ExtraContext;
import com.minonix.mobile.widget.MainView;

public class TestView implements MainView {

	@Override
	public View initView(final Context context) {

		// The cast throws ClassCastException if the host supplies a context that is not an
		// ExtraContext.
		ExtraContext ec = (ExtraContext) context;
		ec.getExtra("iportal.uname");
		ec.getExtra("iportal.uid");

		RelativeLayout widgetView = new RelativeLayout(context);

		Button btn = new Button(context);
		btn.setText("start new activity");
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent itent = new Intent(context, null);
				context.startActivity(itent);

			}
		});
		// ViewGroup.LayoutParams takes width then height, so the layout is 320 wide by 100 high.
		android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(320, 100);
		widgetView.setLayoutParams(params);
		return widgetView;
	}

}
