/*
 * Item that paints a weakly held bitmap scaled to the width and height set on it, as a fixed box
 * that layout never splits. Each setter drops the cached Paint and asks the host view to redraw.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.lang.ref.WeakReference;

public class BitmapItem extends BasicItem implements Item {
	/**
	 * Weak, so the bitmap may be collected; getBitmap then returns null and draw paints nothing.
	 */
	private WeakReference<Bitmap> bitmap;
	private int width;
	private int height;
	private Paint paint;
	public BitmapItem() {
		super();
	}
	public BitmapItem(boolean acceptEvent) {
		super(acceptEvent);
	}
	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public Bitmap getBitmap() {
		return bitmap != null ? bitmap.get() : null;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = new WeakReference<Bitmap>(bitmap);
		reset();
	}

	public void setWidth(int width) {
		this.width = width;
		reset();
	}


	public void setHeight(int height) {
		this.height = height;
		reset();
	}
	

	@Override
	public boolean canBreakLine() {
		return false;
	}

	@Override
	public Section[] breakLine(int start, int end) {
		return null;
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			Matrix matrix = new Matrix();

			// Scales the source to the item box: a 200x100 bitmap with width 100 and height 50
			// gives factors 0.5 and 0.5, and the scaled copy is drawn at the item canvas origin.
			matrix.postScale((float) getWidth() / (float) bitmap.getWidth(),
					(float) getHeight() / (float) bitmap.getHeight());

			Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			Paint paint = getPaint();
			paint.setAntiAlias(true); 
			canvas.drawBitmap(dstbmp,0, 0, paint);
		}
	}

	/**
	 * Clearing paint makes getPaint build a fresh one on the next draw.
	 */
	private void reset() {
		paint = null;
		invalidate();
	}

	
	private Paint getPaint() {
		Paint paint;
		if (this.paint != null) {
			paint = this.paint;
		} else {
			this.paint = new Paint();
			this.paint.setAntiAlias(true);
			paint = this.paint;
		}
		return paint;
	}

	private boolean lineItem;
	
	public boolean isLineItem() {
		return lineItem;
	}
	
	public void setLineItem(boolean lineItem) {
		this.lineItem = lineItem;
		reset();
	}
	
	@Override
	public String getTextContent() {
		return "[图片]";
	}

}
