/*
 * Renders the news items of one chat message as a vertical stack of article rows. setChatData
 * stores the Chat and the bubble flag, then calls showNews. showNews clears the inner container
 * and picks a row type for each article from the article count and the news top mode. Each row
 * then receives the article, the chat id and the bubble flag, and each call replaces whatever was
 * shown before.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;

public class ItemDialogNewsLayout extends LinearLayout {
	
	private Chat chatData = new Chat();
	private boolean isBubble = false;

	private LinearLayout newsLayout;
	
	public ItemDialogNewsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newsView = inflater.inflate(R.layout.item_dialog_model_news, this, true);
		// Rows go into this inner container rather than into this layout itself, so removeAllViews
		// in showNews clears only the article rows.
		newsLayout = (LinearLayout) newsView.findViewById(R.id.msg_dialog_detail_news_layout);
	}

	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData, boolean isBubble) {
		this.chatData = chatData;
		this.isBubble = isBubble;
		showNews();
	}
	
	private void showNews() {
		
		// Clearing first lets the same view be rebound to another Chat without stacking rows from
		// an earlier one.
		newsLayout.removeAllViews();
		int mode = chatData.getChatNews().getTopMode();
		int size = chatData.getChatNews().getArticles().size();
		
		// With several articles and top mode 0, the first article gets the top view and the rest
		// get left or right rows; for 3 articles that is top, row, row, and only index 2 gets
		// setSpecVisibility.
		if (size>1 && mode==0) {
			for (int i=0; i<size; i++) {
				ChatArticle chatArticle = chatData.getChatNews().getArticles().get(i);
				if (i==0) {
					ItemDialogNewsTopLayout itemNewsTop = new ItemDialogNewsTopLayout(this.getContext());
					itemNewsTop.setChatArticle(chatArticle, chatData.getId());
					itemNewsTop.setBubble(isBubble);
					newsLayout.addView(itemNewsTop);
				} else {
					// A thumb position of 0 picks the left-thumb row; any other value picks the
					// right one.
					if (chatArticle.getThumbPosition()==0) {
						ItemDialogNewsLeftLayout itemNewsLeft = new ItemDialogNewsLeftLayout(this.getContext());
						itemNewsLeft.setChatArticle(chatArticle, chatData.getId());
						itemNewsLeft.setBubble(isBubble);
						// Only the last row calls setSpecVisibility.
						if (i==size-1) {
							itemNewsLeft.setSpecVisibility();
						}
						newsLayout.addView(itemNewsLeft);
					} else {
						ItemDialogNewsRightLayout itemNewsright = new ItemDialogNewsRightLayout(this.getContext());
						itemNewsright.setChatArticle(chatArticle, chatData.getId());
						itemNewsright.setBubble(isBubble);
						if (i==size-1) {
							itemNewsright.setSpecVisibility();
						}
						newsLayout.addView(itemNewsright);
					}
				}
			}
		} else if (size>1 && mode==1) {
			for (int i=0; i<size; i++) {
				ChatArticle chatArticle = chatData.getChatNews().getArticles().get(i);
				if (chatArticle.getThumbPosition()==0) {
					ItemDialogNewsLeftLayout itemNewsLeft = new ItemDialogNewsLeftLayout(this.getContext());
					itemNewsLeft.setChatArticle(chatArticle, chatData.getId());
					itemNewsLeft.setBubble(isBubble);
					if (i==size-1) {
						itemNewsLeft.setSpecVisibility();
					}
					newsLayout.addView(itemNewsLeft);
				} else {
					ItemDialogNewsRightLayout itemNewsright = new ItemDialogNewsRightLayout(this.getContext());
					itemNewsright.setChatArticle(chatArticle, chatData.getId());
					itemNewsright.setBubble(isBubble);
					if (i==size-1) {
						itemNewsright.setSpecVisibility();
					}
					newsLayout.addView(itemNewsright);
				}
			}
		} else if (size==1 && mode==0) {
			ChatArticle chatArticle = chatData.getChatNews().getArticles().get(0);
			ItemDialogNewsMiddleLayout itemNewsMiddle = new ItemDialogNewsMiddleLayout(this.getContext());
			itemNewsMiddle.setChatArticle(chatArticle, chatData.getId());
			itemNewsMiddle.setBubble(isBubble);
			newsLayout.addView(itemNewsMiddle);
		} else if (size==1 && mode==1) {
			ChatArticle chatArticle = chatData.getChatNews().getArticles().get(0);
			if (chatArticle.getThumbPosition()==0) {
				ItemDialogNewsLeftLayout itemNewsLeft = new ItemDialogNewsLeftLayout(this.getContext());
				itemNewsLeft.setChatArticle(chatArticle, chatData.getId());
				itemNewsLeft.setBubble(isBubble);
				itemNewsLeft.setSpecVisibility();
				newsLayout.addView(itemNewsLeft);
			} else {
				ItemDialogNewsRightLayout itemNewsright = new ItemDialogNewsRightLayout(this.getContext());
				itemNewsright.setChatArticle(chatArticle, chatData.getId());
				itemNewsright.setBubble(isBubble);
				itemNewsright.setSpecVisibility();
				newsLayout.addView(itemNewsright);
			}
		}
	}
}
