/*
 * Image item of a mix message that records source and thumbnail metadata and shows the thumbnail,
 * fetched lazily through the shared ImageLoader. It accepts touch events and takes a row of its
 * own. The thumbnail width and height double as the drawn size, because the width and height
 * setters store both. Drawing with no bitmap starts a load, and its completion stores the bitmap,
 * which invalidates the host and triggers another draw.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.StringUtil;

public class ImageItem extends BitmapItem implements Item {

	@Override
	protected void onClick() {
		super.onClick();
	}
	
	public ImageItem() {
		super(true);
		setLineItem(true);
	}

	private String format;
	private String src;
	private String resId;
	private int srcWidth;
	private int srcHeight;
	private String thumbSrc;
	private String thumbResId;
	private int thumbWidth;
	private int thumbHeight;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public int getSrcWidth() {
		return srcWidth;
	}

	public void setSrcWidth(int srcWidth) {
		this.srcWidth = srcWidth;
	}

	public int getSrcHeight() {
		return srcHeight;
	}

	public void setSrcHeight(int srcHeight) {
		this.srcHeight = srcHeight;
	}

	public String getThumbSrc() {
		return thumbSrc;
	}

	public void setThumbSrc(String thumbSrc) {
		this.thumbSrc = thumbSrc;
	}

	public String getThumbResId() {
		return thumbResId;
	}

	public void setThumbResId(String thumbResId) {
		this.thumbResId = thumbResId;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int thumbWidth) {
		setWidth(thumbWidth);
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int thumbHeight) {
		setHeight(thumbHeight);
	}
	
	/**
	 * These overrides keep thumbHeight and thumbWidth equal to the drawn size whichever setter is
	 * used; setThumbHeight and setThumbWidth route through them.
	 */
	@Override
	public void setHeight(int height) {
		this.thumbHeight = height;
		super.setHeight(height);
	}
	
	@Override
	public void setWidth(int width) {
		this.thumbWidth = width;
		super.setWidth(width);
	}
	

	public void draw(android.graphics.Canvas canvas) {
		super.draw(canvas);
		// Each draw while no bitmap is held starts a load, including after the weakly held bitmap
		// has been collected.
		if (getBitmap() == null && (!StringUtil.isEmpty(thumbSrc) || !StringUtil.isEmpty(thumbResId))) {
			String url =null;
			if (!StringUtil.isEmpty(thumbResId)) {
				// Needs the item attached to a host view, whose msgId goes into the thumbnail
				// address.
				url = SeuUtil.analyzeThumbUrl(thumbResId, getContainer().getMsgId());
			}
			 // Checked after the resource id, so a non-empty thumbSrc wins over the address built
			 // from thumbResId.
			 if (!StringUtil.isEmpty(thumbSrc)) {
				url = thumbSrc;
			} 
			
			ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null) {
						setBitmap(loadedImage);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			
		}
	}
	
	
	
	
	

}
