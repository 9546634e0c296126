/*
 * Persistable navigation entry, mapped by ORMLite to table t_m_navigationrss, with plain getters
 * and setters. Each annotated field is one column. The selection flag has no annotation, so it is
 * never stored and every instance starts selected.
 */
package com.minonix.iportal.db.rss;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_navigationrss")
public class NavigationRss implements Serializable {
    /**
     * Fixed serial version, so Java serialization keeps accepting stored instances while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marks the primary key column. Its value comes from the caller, not the database, and ORMLite
     * matches on it for updates and lookups.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String iconUrl;

    @DatabaseField
    private int sort;

    @DatabaseField
    private int queryType;

    @DatabaseField
    private long columnId;

    @DatabaseField
    private long siteId;

    @DatabaseField
    private String linkUrl;

    @DatabaseField
    private String topArticles;

    private boolean isSelected = true;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getQueryType() {
        return queryType;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public long getColumnId() {
        return columnId;
    }

    public void setColumnId(long columnId) {
        this.columnId = columnId;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getTopArticles() {
        return topArticles;
    }

    public void setTopArticles(String topArticles) {
        this.topArticles = topArticles;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

}
