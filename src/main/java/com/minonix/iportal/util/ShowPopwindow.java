/*
 * Shows a caller-supplied view as a focusable popup filling the activity window, and returns the
 * popup so the caller can dismiss it.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class ShowPopwindow {
	private PopupWindow popWindow = null;  
	  
    /** 
     * 显示结果 
     */  
    public PopupWindow showPopWindow(final Context context , final View vPopWindow){   
        popWindow = new PopupWindow(vPopWindow, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);  
        // The context must be an Activity, or this cast throws ClassCastException.
        popWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.LEFT,  0,0);
         
        return popWindow;  
    } 
}
