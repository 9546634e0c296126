/*
 * An icon drawn inline with text whose bitmap is filled lazily on draw. An embedded base64 image
 * is decoded at once. Otherwise a src URL, or a URL built from resId and the container's message
 * id, is loaded asynchronously through ImageLoader.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.StringUtil;

/**
 * 文字中的小图标: 依次取 embed(base64), src, resId
 */
public class IconItem extends BitmapItem implements Item {

	private String embed;
	private String format;
	private String src;
	private String resId;
	/**
	 * True while an asynchronous load is running, so repeated draws do not start duplicate
	 * requests.
	 */
	private boolean loading;

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Override
	public void draw(Canvas canvas) {
		if (getBitmap() == null) {
			// Base64 decoding runs on the drawing thread and is tried again on each draw until a
			// bitmap is set.
			if (!StringUtil.isEmpty(embed)) {
				setBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
			} else if (!loading && (!StringUtil.isEmpty(src) || !StringUtil.isEmpty(resId))) {
				loading = true;
				// src wins over resId; the resId URL also needs the container's message id.
				String url = !StringUtil.isEmpty(src) ? src : SeuUtil.analyzeThumbUrl(resId, getContainer().getMsgId());
				ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loading = false;
						// A null result leaves the bitmap unset, so a later draw loads again.
						if (loadedImage != null) {
							setBitmap(loadedImage);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Clearing the flag lets the next draw retry.
						loading = false;
					}
				});
			}
		}
		// Always called, even while the bitmap is still missing.
		super.draw(canvas);
	}

}
