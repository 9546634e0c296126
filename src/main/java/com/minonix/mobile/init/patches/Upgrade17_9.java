/*
 * Adds an orientation column to t_m_msgcomponent only when the table lacks one, so running it a
 * second time does not fail.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_9 extends AbstractUpgrade implements IUpgrader {

    private Dao<MessageComponent, Long> msgComDao = null;

    @Override
    protected void doUpdate(Context ctx) {

        try {
            msgComDao = DBHelper.getInstance(ctx).getMsgComponentDao();
            // The where 1=2 clause matches no rows, so the query yields the table's column names
            // without reading any data.
            GenericRawResults<String[]> rawResults = msgComDao.queryRaw("select * from t_m_msgcomponent where 1=2");
            boolean isExisted = false;
            for (String name : rawResults.getColumnNames()) {
                // The match ignores case, so a column named Orientation or ORIENTATION also counts
                // as present and no ALTER is issued.
                if (name.equalsIgnoreCase("orientation")) {
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                msgComDao.executeRaw("alter table t_m_msgcomponent add COLUMN orientation VARCHAR");
                // This is logged only when the column was actually added.
                Log.e("Upgrade17_9", "Upgrade17_9");
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
            Log.e("Upgrade17_9", "Upgrade17_9" + e.getMessage());
        }
    }
}
