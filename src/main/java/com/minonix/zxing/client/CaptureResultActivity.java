/*
 * Shows a text result passed in by the launching intent inside an editable field, beneath a custom
 * action bar whose only button closes the screen.
 */
package com.minonix.zxing.client;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.edu.dhu.iportal.R;

import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

public class CaptureResultActivity extends SudyActivity {

	private EditText contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_result);
		contentView = (EditText) this.findViewById(R.id.capture_content);
		initActionBar();
		// The launcher must put the text under the "result" extra; without it getStringExtra
		// returns null.
		String content = this.getIntent().getStringExtra("result");
		contentView.setText(content);
	}
	
	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("提示", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this,null);
		barView.init(builder);
		// The bar is built first, then installed with the same background drawable that was given
		// to the builder.
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	/**
	 * Being a field initializer, this listener already exists when onCreate calls initActionBar,
	 * so the builder never receives null.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
