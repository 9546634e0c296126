/*
 * Dialog button handler: the positive button opens the login screen and any other button dismisses
 * the dialog.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class SudyOnClickListener implements DialogInterface.OnClickListener{
	private Context context;
	
	public SudyOnClickListener(Context context){
		this.context=context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which==DialogInterface.BUTTON_POSITIVE){//点了确定按钮
			// context must be an Activity, because it is cast to one to start login for a result.
			SeuMobileUtil.startLoginActivityForResult((Activity)context);//注意，要以activity启动登录界面				
		}else{//点了取消按钮
			dialog.dismiss();
		}
	}
	
}
