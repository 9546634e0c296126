/*
 * Maps one row of the ORMLite table t_m_hparticle to a home-page article entry. Each entry holds
 * its title, links, publish time, flags and ordering value, plus the column and site it belongs
 * to. The class holds no logic: each field is a column, and each getter and setter reads or writes
 * that field directly. ORMLite builds instances through the no-argument constructor and then fills
 * the annotated fields from the row. Serializable lets whole entries travel through Java
 * serialization.
 */
package com.minonix.iportal.db.homepage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_hparticle")
public class HomePageArticle implements Serializable {

    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key with id = true rather than generatedId, so ORMLite never assigns it; the caller
     * must set it before create, and createOrUpdate with an existing id updates that row instead
     * of adding one.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String articleUrl;

    /**
     * Kept as text in its own column; nothing here keeps it consistent with publishTimestamp.
     */
    @DatabaseField
    private String publishTime;

    @DatabaseField
    private String iconUrl;

    @DatabaseField
    private boolean top;

    @DatabaseField
    private boolean specialTopic;

    @DatabaseField
    private int sort;

    @DatabaseField
    private String from;

    @DatabaseField
    private int commentCount;

    @DatabaseField
    private long columnId;

    @DatabaseField
    private long siteId;

    @DatabaseField
    private long publishTimestamp;

    @DatabaseField
    private int linkType;

    @DatabaseField
    private String columnPath;

    @DatabaseField
    private String siteName;

    /**
     * With no columnName given, ORMLite takes the column name from the field, so this column is
     * isDisplayTitle; renaming the field renames the column and existing tables would then no
     * longer match.
     */
    @DatabaseField
    private boolean isDisplayTitle;

    /**
     * This and commentState start at 0 on a freshly constructed object; rows read from the table
     * overwrite them with the stored values, so the 0 only matters for entries built in code
     * before saving.
     */
    @DatabaseField
    private int commentNeedConfirm = 0;

    @DatabaseField
    private int commentState = 0;

    /**
     * 文章
     */
    @DatabaseField
    private long articleId;

    /**
     * ORMLite needs this to create an empty instance reflectively before setting the column fields
     * from a query result.
     */
    public HomePageArticle() {

    }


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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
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

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getColumnPath() {
        return columnPath;
    }

    public void setColumnPath(String columnPath) {
        this.columnPath = columnPath;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public boolean isDisplayTitle() {
        return isDisplayTitle;
    }

    public void setDisplayTitle(boolean isDisplayTitle) {
        this.isDisplayTitle = isDisplayTitle;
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

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

}
