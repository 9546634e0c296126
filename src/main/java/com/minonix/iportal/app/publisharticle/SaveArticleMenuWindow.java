/*
 * Shows a full-screen dialog in which the user chooses to save or to publish an article. Checking
 * a radio button returns the matching SettingManager state under "state" with result code -1 and
 * closes the window. Touches that no view handles close it with no result. When the caller passes
 * a Folder whose isCanPublish is false, the publish button is hidden.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.util.SettingManager;

public class SaveArticleMenuWindow extends SudyActivity{
	private RadioGroup layout;
	
	/**
	 * Checking an id other than the two listed still closes the window, but with no result set, so
	 * the caller gets the default cancel.
	 */
	private RadioGroup.OnCheckedChangeListener listener=new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Intent data=new Intent();
			switch(checkedId){
			case R.id.save_pop_pa:
				data.putExtra("state", SettingManager.STATE_SAVE);
				// -1 is the value of Activity.RESULT_OK.
				SaveArticleMenuWindow.this.setResult(-1, data);
				break;
			case R.id.publish_pop_pa:
				data.putExtra("state", SettingManager.STATE_PUBLISH);
				SaveArticleMenuWindow.this.setResult(-1, data);
				break;
			}
			SaveArticleMenuWindow.this.exitActivity();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_article_dialog);
		// The window fills the whole screen, so taps outside the buttons reach onTouchEvent.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout=(RadioGroup)findViewById(R.id.pop_layout_pa);
		RadioButton publishBtn=(RadioButton)findViewById(R.id.publish_pop_pa);
		layout.setOnCheckedChangeListener(listener);
		
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			// Any caller that passes extras must include the folder; otherwise currentFolder is
			// null and the next line throws.
			Folder currentFolder=(Folder)bundle.getSerializable(PublishArticleActivity.FOLDER);
			//隐藏发布按钮
			if(!currentFolder.isCanPublish()){
				publishBtn.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closes without setResult, so the caller sees a cancel.
		finish();
		return true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	private void exitActivity(){
		finish();
	}
	
}
