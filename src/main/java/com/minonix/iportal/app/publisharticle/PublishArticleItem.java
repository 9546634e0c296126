/*
 * Holds one row of the publish tree, which is either a folder (isColumn true) or an article
 * (isColumn false). Each constructor copies only the fields of its own kind and leaves the others
 * at their defaults. convert2Folder and convert2FolderArticle build the database objects back from
 * those same fields.
 */
package com.minonix.iportal.app.publisharticle;

import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;

public class PublishArticleItem {
	private long id;
	private String title;
	/**
	 * isSelected starts false, changes only through setSelected, and neither converter copies it.
	 */
	private boolean isSelected=false;//是否选中
	/**
	 * This flag tells which group of fields is meaningful: the Folder constructor sets it true and
	 * the FolderArticle constructor sets it false.
	 */
	private boolean isColumn=false;//是栏目还是文章
	private long siteId;//栏目所属站点id
	private boolean hasChild=false;//是否有子项
	/**文章个有的字段**/
	private long parentFolderId;//所属文件夹id
	private String articleUrl;//文章URL
	/**
	 * Filled from the article's create timestamp and written back as the create timestamp, so both
	 * directions use the same value.
	 */
	private long lastTimestamp;//最后一次更新时间（创建/修改时间）
	private String status;//文章状态
	private int state;//是否已上、下线
	private boolean isClientCreate;//是否是m站端创建
	
	private boolean canDraft;//是否可以存储草稿
	private boolean canPublish;//是否可以发布
	
	private boolean canDelete;//是否可删除栏目
	private boolean canEdit;//是否可编辑栏目
	
	public PublishArticleItem(){}
	/**
	 * Article-only fields stay at their defaults here: articleUrl and status are null,
	 * lastTimestamp and state are zero, and isClientCreate is false.
	 */
	public PublishArticleItem(Folder folder){
		this.id=folder.getId();
		this.title=folder.getName();
		this.siteId=folder.getSiteId();
		this.hasChild=folder.isHasChild();
		this.parentFolderId=folder.getParentFolderId();
		this.canDelete=folder.isCanDelete();
		this.canDraft=folder.isCanDraft();
		this.canPublish=folder.isCanPublish();
		this.canEdit=folder.isCanEdit();
		
		this.isColumn=true;
	}
	
	/**
	 * siteId, hasChild and the four permission flags keep their defaults (zero and false) for
	 * articles.
	 */
	public PublishArticleItem(FolderArticle article){
		this.id=article.getId();
		this.title=article.getTitle();
		this.articleUrl=article.getArticleUrl();
		this.lastTimestamp=article.getCreateTimestamp();
		this.state=article.getState();
		this.status=article.getStatus();
		this.parentFolderId=article.getFolderId();
		
		this.isColumn=false;
		this.isClientCreate=article.isClientArticle();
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
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public boolean isColumn() {
		return isColumn;
	}
	public void setColumn(boolean isColumn) {
		this.isColumn = isColumn;
	}
	public long getSiteId() {
		return siteId;
	}
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
	public boolean isHasChild() {
		return hasChild;
	}
	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
	public long getParentFolderId() {
		return parentFolderId;
	}
	public void setParentFolderId(long folderId) {
		this.parentFolderId = folderId;
	}
	public String getArticleUrl() {
		return articleUrl;
	}
	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}
	public long getLastTimestamp() {
		return lastTimestamp;
	}
	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	public boolean isCanDraft() {
		return canDraft;
	}
	public void setCanDraft(boolean canDraft) {
		this.canDraft = canDraft;
	}
	public boolean isCanPublish() {
		return canPublish;
	}
	public void setCanPublish(boolean canPublish) {
		this.canPublish = canPublish;
	}
	public boolean isCanDelete() {
		return canDelete;
	}
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	public boolean isCanEdit() {
		return canEdit;
	}
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
	
	public boolean isClientCreate() {
		return isClientCreate;
	}
	public void setClientCreate(boolean isClientCreate) {
		this.isClientCreate = isClientCreate;
	}
	/**
	 * Copies the nine folder fields, so a round trip from the Folder constructor gives back the
	 * same values for them; isSelected and the article fields are dropped.
	 */
	public Folder convert2Folder(){
		Folder folder=new Folder();
		folder.setId(this.id);
		folder.setName(this.title);
		folder.setHasChild(this.hasChild);
		folder.setSiteId(this.siteId);
		folder.setParentFolderId(this.parentFolderId);
		folder.setCanDelete(this.canDelete);
		folder.setCanDraft(this.canDraft);
		folder.setCanPublish(this.canPublish);
		folder.setCanEdit(this.canEdit);
		return folder;
	}
	/**
	 * Builds an article from the article fields only; siteId, hasChild and the permission flags
	 * are not carried.
	 */
	public FolderArticle convert2FolderArticle(){
		FolderArticle article=new FolderArticle();
		article.setId(this.id);
		article.setArticleUrl(this.articleUrl);
		article.setCreateTimestamp(this.lastTimestamp);
		article.setFolderId(this.parentFolderId);
		article.setState(this.state);
		article.setStatus(this.status);
		article.setTitle(this.title);
		// The item keeps no sort value, so every converted article gets sort 1 whatever its
		// source.
		article.setSort(1);
		article.setClientArticle(this.isClientCreate);
		return article;
	}
}
