/*
 * Holds a group notice, meant to be passed around serialized rather than stored through ORMLite.
 * It keeps the subject, content, creator, top flag, unread count and pictures.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;

public class GroupNotice implements Serializable {
	private static final long serialVersionUID = 1L;

	private String noticeId;
	private String subject;
	private String content;
	/**
	 * An int flag, not a boolean.
	 */
	private int isTop;
	private String createTime;
	private String createrId;
	private String createrName;
	/**
	 * A count held as sent; nothing here keeps it up to date.
	 */
	private int unReadersCount;
	/**
	 * All pictures are kept in a single string; this class does not split it.
	 */
	private String pictures;

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public int getUnReadersCount() {
		return unReadersCount;
	}

	public void setUnReadersCount(int unReadersCount) {
		this.unReadersCount = unReadersCount;
	}

	public String getPictures() {
		return pictures;
	}

	public void setPictures(String pictures) {
		this.pictures = pictures;
	}
}
