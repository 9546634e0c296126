/*
 * Holds one contact entry shown in a person's details (a phone, email or messaging value) along
 * with its edit and share permission flags. The class is a plain serializable bean with no logic
 * of its own. ContactSomeOneAdapter reads type, content, name, id and extra to decide how a row
 * behaves.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.my.AttributesItem;

import java.io.Serializable;
import java.util.List;

/**
 * 个人详情中的一条联系方式(电话, 邮箱, 即时通讯)
 */
public class ContactSomeOneItem implements Serializable {
	/**
	 * Must stay fixed, or instances serialized earlier will fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * For base entries the adapter compares this to "mobilePhone" in any case to tell a mobile
	 * number.
	 */
	private String id;
	private String name;
	/**
	 * The adapter treats null or whitespace-only content as empty.
	 */
	private String content;
	/**
	 * The adapter matches "联系方式" for phone rows and "邮箱" for email rows.
	 */
	private String type;
	private boolean extra = true; // entries not marked as base attributes are the user's own (a new one too)
	/**
	 * Stored as given, with no copy.
	 */
	private List<AttributesItem> permission;
	private boolean canEdit;
	private boolean canUpdateContent;
	private boolean canUpdateShare;
	private String cannotUpdateContentTip;
	/**
	 * Only stored here; no method in this class sets it on its own.
	 */
	private boolean dataChangeFlag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExtra() {
		return extra;
	}

	public void setExtra(boolean extra) {
		this.extra = extra;
	}

	public List<AttributesItem> getPermission() {
		return permission;
	}

	public void setPermission(List<AttributesItem> permission) {
		this.permission = permission;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanUpdateContent() {
		return canUpdateContent;
	}

	public void setCanUpdateContent(boolean canUpdateContent) {
		this.canUpdateContent = canUpdateContent;
	}

	public boolean isCanUpdateShare() {
		return canUpdateShare;
	}

	public void setCanUpdateShare(boolean canUpdateShare) {
		this.canUpdateShare = canUpdateShare;
	}

	public String getCannotUpdateContentTip() {
		return cannotUpdateContentTip;
	}

	public void setCannotUpdateContentTip(String cannotUpdateContentTip) {
		this.cannotUpdateContentTip = cannotUpdateContentTip;
	}

	public boolean isDataChangeFlag() {
		return dataChangeFlag;
	}

	public void setDataChangeFlag(boolean dataChangeFlag) {
		this.dataChangeFlag = dataChangeFlag;
	}
}
