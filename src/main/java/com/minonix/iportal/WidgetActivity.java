/*
 * Builds a widget view by class name through WidgetClassLoader, with a WidgetContext holding the
 * application context and an app id, and shows it as this screen's content; if creation throws,
 * the error is logged and no content view is set.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;

public class WidgetActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String widgetClassName = "com.minonix.iportal.sample.TestView";
		String appId = "123";
		WidgetContext wContext = new WidgetContext(getApplicationContext(),
				appId);

		try {
			View v = WidgetClassLoader.newWidget(wContext, widgetClassName);
			setContentView(v);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}

	}

}
