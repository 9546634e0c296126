/*
 * Holds two flags for whether an attribute's content and share settings may change, plus the tip
 * shown when content cannot change. Both flags default to false, and the tip defaults to null.
 */
package com.minonix.iportal.my;

public class CanUpdateTool {
	/**可以更新内容吗？*/
	private boolean canUpdateContent;
	/**可以更新共享值吗？*/
	private boolean canUpdateShare;
	/**如果不可以更新内容:则提示信息是什么*/
	private String cannotUpdateContentTip;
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

}
