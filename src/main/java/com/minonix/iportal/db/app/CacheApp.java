/*
 * ORMLite entity for table t_m_cacheapp that adds a JSON string and an install-state code to what
 * IportalApp holds.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 存放缓存应用的实体。
 */

@DatabaseTable(tableName = "t_m_cacheapp")
public class CacheApp extends IportalApp implements Serializable {

    /**
     * These codes are the values meant for installState: 0 waiting, 1 installing, 2 installed, 3
     * failed.
     */
    public static final int INSTALL_STATE_WAITING = 0;
    public static final int INSTALL_STATE_INSTALLING = 1;
    public static final int INSTALL_STATE_INSTALLED = 2;
    public static final int INSTALL_STATE_Failed = 3;

    private static final long serialVersionUID = 1L;

    private String json;
    /**
     * New objects start at 0, the waiting code.
     */
    private int installState = 0;

    @Override
    public String getJson() {
        return json;
    }

    @Override
    public void setJson(String json) {
        this.json = json;
    }

    public int getInstallState() {
        return installState;
    }

    public void setInstallState(int installState) {
        this.installState = installState;
    }

}
