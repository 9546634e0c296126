/*
 * Holds an article card for chat, with title, summary, source, publish date, thumbnail position
 * and thumbnail. showImage puts the thumbnail into an ImageView, trying the embedded base64 data
 * first, then the src URL, then a URL built from resId.
 */
package com.minonix.iportal.db.msg.content.obj;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.util.Date;

public class ChatArticle {

	private String title;
	private String summary;
	private String from;
	/**
	 * A Date object, unlike the string times used by other classes.
	 */
	private Date pubDate;
	/**
	 * Only stored here; nothing in this class uses it.
	 */
	private int thumbPosition;
	private ChatThumb thumb;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public int getThumbPosition() {
		return thumbPosition;
	}

	public void setThumbPosition(int thumbPosition) {
		this.thumbPosition = thumbPosition;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	/**
	 * 数据绑定到显示
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions photoOptions, String accountId) {
		// A null thumb, or one with all three sources empty, leaves the ImageView as it was, so a
		// recycled view keeps its old image.
		if (thumb == null) {
			return;
		}
		String embed = thumb.getEmbed();
		if (embed != null && !embed.equals("")) {
			// Decoded synchronously on the calling thread.
			imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
		} else if (thumb.getSrc() != null && !thumb.getSrc().equals("")) {
			// src and resId images load asynchronously with the given display options.
			ImageLoader.getInstance().displayImage(thumb.getSrc(), imageView, photoOptions, null);
		} else if (thumb.getResId() != null && !thumb.getResId().equals("")) {
			// The resId URL is built with accountId; the context parameter is not used.
			ImageLoader.getInstance().displayImage(SeuUtil.analyzeThumbUrl(thumb.getResId(), accountId), imageView, photoOptions, null);
		}
	}
}
