/*
 * Holds a shared link's title, summary, target URL and thumbnail, and binds the thumbnail into an
 * ImageView. showImage uses the same source order as document previews but has no file-type icon
 * fallback.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 链接分享内容
 *
 */
public class ChatLink implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String title;
	
	private String summary;
	
	private String href;
	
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

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}
	
	/**
	 * 数据绑定到显示
	 * 
	 * @param imageView
	 * @param context
	 * @param photoOptions
	 * @param accountId
	 */
	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions photoOptions, String accountId) {
		
		// With no thumbnail the view is not touched, so it keeps whatever image it already showed.
		if (getThumb() == null) {
			return;
		}
		String embed = getThumb().getEmbed();
		// Inline base64 data wins over a URL, and null and empty strings count as absent.
		if (embed != null && !embed.equals("")) {
			imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
		} else {
			String src = getThumb().getSrc();
			if (src != null && !src.equals("")) {
				ImageLoader.getInstance().displayImage(src, imageView,
						photoOptions, null);
			} else {
				// Last resort is a resource id resolved to a URL for this account; if that is
				// empty too, nothing is displayed.
				String resid = getThumb().getResId();
				if (resid != null && !resid.equals("")) {
					String url = SeuUtil.analyzeThumbUrl(resid, accountId);
					ImageLoader.getInstance().displayImage(url, imageView,
							photoOptions, null);
				} 
			}
		}


	}
	
	
	
	
	

}
