/*
 * When a connectivity broadcast arrives and a network is available, calls
 * ChatOperationUtil.httpQueryCons for the logged-in user, skipping the call when the user id reads
 * as "0".
 */
package com.minonix.iportal.service.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SeuMobileUtil;

public class NetWorkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(NetWorkHelper.isNetworkAvailable(context)){
            // StringBuilder.append renders the id as text whatever its type, e.g. a numeric 0
            // becomes "0".
            String userId =new StringBuilder().append(SeuMobileUtil.getLoginUserId(context)).toString();
            if(!userId.equals("0"))
            ChatOperationUtil.httpQueryCons(context, userId);
        }
    }

}
