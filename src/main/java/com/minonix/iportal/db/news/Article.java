/*
 * An ORMLite row for table t_m_article, keyed by id, holding an article's column and site ids,
 * title, link, publish data, icon links, ordering, source and comment settings. Icon links exist
 * twice: iconUrls is a stored string, while iconUrlList is an in-memory list. No code here keeps
 * the two in step. The publish time is also kept twice, as the long publishTimestamp and the
 * string publishTime, with no conversion between them. Nothing here validates values; every
 * accessor reads or replaces a field directly.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "t_m_article")
public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key; rowId below is a separate stored value that nothing here ties to id.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private long columnId;

    @DatabaseField
    private long siteId;

    @DatabaseField
    private long rowId;

    /**
     * 文章标题
     */

    @DatabaseField
    private String title;

    /**
     * 文章链接
     */
    @DatabaseField
    private String articleUrl;

    /**
     * Stored separately from publishTime; setting one does not update the other.
     */
    @DatabaseField
    private long publishTimestamp;

    @DatabaseField
    private String publishTime;

    /**
     * 图标链接路径
     */
    @DatabaseField
    private String iconUrls;

    /**
     * Not a DatabaseField, so a row loaded by ORMLite starts with an empty list. Nothing here
     * fills it from iconUrls.
     */
    private List<String> iconUrlList = new ArrayList<String>();

    /**
     * 是否是置顶文章
     */
    @DatabaseField
    private boolean top;

    /**
     * 文章是否属于专题
     */
    private boolean specialTopic;

    @DatabaseField
    private int sort;

    @DatabaseField
    private String from;

    @DatabaseField
    private int commentCount;

    /**
     * The explicit 0 defaults here and for commentState equal Java's default int value.
     */
    @DatabaseField
    private int commentNeedConfirm = 0;

    @DatabaseField
    private int commentState = 0;

    /**
     * Only stored; no date formatting happens in this class.
     */
    @DatabaseField
    private String dateFormat;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getIconUrls() {
        return iconUrls;
    }

    public void setIconUrls(String iconUrls) {
        this.iconUrls = iconUrls;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isSpecialTopic() {
        return specialTopic;
    }

    public void setSpecialTopic(boolean specialTopic) {
        this.specialTopic = specialTopic;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Returns the article's own list, so a caller that adds or removes items changes the article
     * directly.
     */
    public List<String> getIconUrlList() {
        return iconUrlList;
    }

    /**
     * Replaces the list reference, so after passing null the getter returns null rather than an
     * empty list.
     */
    public void setIconUrlList(List<String> iconUrlList) {
        this.iconUrlList = iconUrlList;
    }

    public long getColumnId() {
        return columnId;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public void setColumnId(long columnId) {
        this.columnId = columnId;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public int getCommentNeedConfirm() {
        return commentNeedConfirm;
    }

    public void setCommentNeedConfirm(int commentNeedConfirm) {
        this.commentNeedConfirm = commentNeedConfirm;
    }

    public int getCommentState() {
        return commentState;
    }

    public void setCommentState(int commentState) {
        this.commentState = commentState;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }


}
