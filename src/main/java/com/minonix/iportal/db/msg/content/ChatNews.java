/*
 * Holds a news message's list of articles together with its top-mode and bubble settings.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatArticle;

import java.util.ArrayList;
import java.util.List;

public class ChatNews {
	
	private int topMode = 0;
	
	private int bubble = 1;
	
	/**
	 * Starts as an empty list, so getArticles returns non-null unless setArticles is given null.
	 */
	private List<ChatArticle> articles = new ArrayList<ChatArticle>();
	
	

	public int getTopMode() {
		return topMode;
	}

	public void setTopMode(int topMode) {
		this.topMode = topMode;
	}


	public int getBubble() {
		return bubble;
	}

	public void setBubble(int bubble) {
		this.bubble = bubble;
	}

	public List<ChatArticle> getArticles() {
		return articles;
	}

	public void setArticles(List<ChatArticle> articles) {
		this.articles = articles;
	}
	
	

}
