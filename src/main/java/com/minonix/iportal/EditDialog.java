/*
 * Handles the dialog's buttons: the positive button starts AppAddActivity from the stored context,
 * and any other button dismisses the dialog.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.minonix.iportal.app.AppAddActivity;

/**
 * 新应用发布提示框的按钮监听：查看详情进入应用列表（新应用带NEW标记），取消则关闭
 */
public class EditDialog implements DialogInterface.OnClickListener {

	private Context context;

	public EditDialog(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(context, AppAddActivity.class);
			// A non-Activity context, such as the application context, cannot start an activity
			// without FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} else {
			dialog.dismiss();
		}
	}
}
