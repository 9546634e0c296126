/*
 * Turns a Column, an Article or a bare title string into one flat row model for a mixed news list,
 * and type records which of the three constructors filled it. Each constructor copies only the
 * fields its source has, so the rest stay at Java defaults (null or 0) and readers must check type
 * before trusting a field. The setters let callers adjust any field after construction.
 */
package com.minonix.iportal.news;

import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;

import java.util.List;

public class ColumnArticleItem {
	private long id;
	private String name;
	private long timeStamp;
	private String from;
	private List<String> iconUrlList;
	private int type;  //0: 代表栏目      1：代表.文章    2:代表签收文章列表的头
	/**
	 * Set only by the Column constructor; it is 0 for article and header rows.
	 */
	private int columnType;
	private String articleUrl;
	/**
	 * Both comment flags start at 0 and only the Article constructor overwrites them, so column
	 * and header rows always report 0.
	 */
	private int commentNeedConfirm=0;
	private int commentState=0;
	/**
	 * Column and header rows pin this to 0L, so only article rows carry a real database row id.
	 */
	private long rowId;
	private String dateFormat;
	
	/**
	 * Builds a column row; timestamp, source, icons, URL and date format stay null or 0.
	 */
	public ColumnArticleItem(Column column){
		this.id = column.getId();
		this.name = column.getColumnName();
		this.columnType = column.getColumnType();
		this.type = 0;
		
		this.rowId = 0L;
	}
	
	/**
	 * Builds an article row, copying the icon list reference as the Article returns it rather than
	 * a copy.
	 */
	public ColumnArticleItem(Article article){
		this.id = article.getId();
		this.name = article.getTitle();
		this.timeStamp = article.getPublishTimestamp();
		this.from = article.getFrom();
		this.iconUrlList = article.getIconUrlList();
		this.articleUrl = article.getArticleUrl();
		
		this.commentNeedConfirm = article.getCommentNeedConfirm();
		this.commentState = article.getCommentState();
		
		this.type = 1;
		this.dateFormat = article.getDateFormat();
		
		this.rowId = article.getRowId();
	}
	/**
	 * Builds a header row whose only content is the given text, with id 0 so it never matches a
	 * real column or article id.
	 */
	public ColumnArticleItem(String topArticle){
		this.id = 0L;
		this.name =topArticle;
		
		this.type = 2;
		
		this.rowId = 0L;
	}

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

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public List<String> getIconUrlList() {
		return iconUrlList;
	}

	public void setIconUrlList(List<String> iconUrlList) {
		this.iconUrlList = iconUrlList;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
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

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
}
