/*
 * Base fragment that keeps its host as a SudyActivity and offers the same toast helpers as that
 * activity.
 */
package com.minonix.iportal;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;
import com.minonix.iportal.util.ToastUtil;

public class SudyFragment extends SherlockFragment {
	protected SudyActivity activity;
	protected String TAG = this.toString();
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not extend SudyActivity, and the
		// field stays null until onAttach runs.
		this.activity = (SudyActivity) activity;
	}
	protected void toast(String content){
		ToastUtil.show(content);
	}
	protected void toast(int content){
		ToastUtil.show(content);
	}
}
