/*
 * Lays out a chat news article card from item_dialog_model_news_right, holding the thumbnail,
 * title, source row and spec view found after inflation. Calling setChatArticle saves the article
 * and chat id and draws them straight away; setBubble resizes and setSpecVisibility hides parts of
 * the card after that.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;

public class ItemDialogNewsRightLayout extends LinearLayout {
	
	/**
	 * A fresh empty article keeps getChatArticle from returning null before any article is set.
	 */
	private ChatArticle article = new ChatArticle();
	/**
	 * Handed to the article's image loading; null until setChatArticle is called.
	 */
	private String chatId;

	private View specView;
	private ImageView headView;
	private TextView nameView;
	private LinearLayout fromLayout;
	private TextView fromView;
	
	public ItemDialogNewsRightLayout(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View msgView = inflater.inflate(R.layout.item_dialog_model_news_right, this, true);
		
		headView = (ImageView) msgView.findViewById(R.id.msg_dialog_detail_news_right_thumb);
		nameView = (TextView) msgView.findViewById(R.id.msg_dialog_detail_news_right_title);
		fromLayout = (LinearLayout) msgView.findViewById(R.id.msg_dialog_detail_news_right_from_layout);
		fromView = (TextView) msgView.findViewById(R.id.msg_dialog_detail_news_right_from);
		specView = msgView.findViewById(R.id.msg_dialog_detail_news_spec);
	}

	public ItemDialogNewsRightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View msgView = inflater.inflate(R.layout.item_dialog_model_news_right, this, true);
		
		headView = (ImageView) msgView.findViewById(R.id.msg_dialog_detail_news_right_thumb);
		nameView = (TextView) msgView.findViewById(R.id.msg_dialog_detail_news_right_title);
		fromLayout = (LinearLayout) msgView.findViewById(R.id.msg_dialog_detail_news_right_from_layout);
		fromView = (TextView) msgView.findViewById(R.id.msg_dialog_detail_news_right_from);
		specView = msgView.findViewById(R.id.msg_dialog_detail_news_spec);
	}

	public ChatArticle getChatArticle() {
		return article;
	}

	public void setChatArticle(ChatArticle article, String chatId) {
		this.article = article;
		this.chatId = chatId;
		showArticle();
	}
	
	/**
	 * Works on the thumbnail's current params, so repeated true calls compound: 200 px becomes
	 * 150, then 112 with integer division. Passing false resets only the title size to 16 sp, not
	 * the thumbnail.
	 */
	public void setBubble(boolean isBubble) {
		if (isBubble) {
			nameView.setTextSize(14.5f);
			
			ViewGroup.LayoutParams lp = headView.getLayoutParams();
			// Multiplying first keeps integer precision: 3 * 102 / 4 is 76, whereas 102 / 4 * 3
			// would be 75.
			lp.height = 3 * lp.height / 4;
			lp.width = 3 * lp.width / 4;
			headView.setLayoutParams(lp);
		}
		else {
			nameView.setTextSize(16f);
		}
	}
	
	private void showArticle() {
		
		DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true)
		.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		
		// The article does the loading itself, using the placeholder options and the chat id given
		// to setChatArticle.
		article.showImage(headView, this.getContext(), photoOptions, chatId);

		nameView.setText(article.getTitle());

		String from = article.getFrom();
		// The source row is shown only for a non-empty source; otherwise GONE collapses its space.
		if (from!=null && from.length()>0) {
			fromLayout.setVisibility(View.VISIBLE);
			fromView.setText(from);
		} else {
			fromLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * One-way: hides the spec view and nothing in this class restores it.
	 */
	public void setSpecVisibility() {
		specView.setVisibility(View.GONE);
	}
}
