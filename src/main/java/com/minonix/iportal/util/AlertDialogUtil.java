/*
 * Shows a confirm dialog with a fixed title and two buttons; only the positive button calls the
 * listener, while cancel just dismisses the dialog.
 */
package com.minonix.iportal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogUtil {
	public static void confirm(Context context, String message, final AlertDialogConfirmListener listener) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirm();
					}
				}).setNegativeButton("取消", null).show();
	}
}
