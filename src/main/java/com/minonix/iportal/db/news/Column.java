/*
 * An ORMLite row for table t_m_column, keyed by id, holding a column's name, icon link, site,
 * parent column id, sort order, flags, type, top-article text and link. Every field is read or
 * replaced directly, with no validation or derivation. hasChild, for example, is a stored flag and
 * is never computed from other rows. The explicit initial values false, false and 0 equal Java's
 * defaults, so a new instance matches an unset row.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_column")
public class Column implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key that ORMLite uses to identify the row.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String columnName;
    @DatabaseField
    private String iconUrl;
    @DatabaseField
    private long siteId;
    @DatabaseField
    private long parentColumnId;
    @DatabaseField
    private int sort;
    @DatabaseField
    private boolean hasChild = false;
    /**
     * ORMLite names the column after the field, isRss, while the accessors are isRss() and
     * setRss().
     */
    @DatabaseField
    private boolean isRss = false;
    @DatabaseField
    private int columnType = 0;
    /**
     * A plain string; nothing here parses or splits it.
     */
    @DatabaseField
    private String topArticles;

    @DatabaseField
    private String linkUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getParentColumnId() {
        return parentColumnId;
    }

    public void setParentColumnId(long parentColumnId) {
        this.parentColumnId = parentColumnId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public boolean isRss() {
        return isRss;
    }

    public void setRss(boolean isRss) {
        this.isRss = isRss;
    }

    public int getColumnType() {
        return columnType;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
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
