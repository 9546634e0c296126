/*
 * Full-width horizontal rule: a line item 7 pixels tall whose width of -1 makes layout and
 * rendering use the view width.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class LineItem extends BasicItem implements Item {
	
	@Override
	public int getHeight() {
		return 7;
	}

	@Override
	public int getWidth() {
		return -1;
	}
	
	@Override
	public boolean isLineItem() {
		return true;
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
		// Draws a gray line across the item bitmap at y = 4, inside the 7-pixel height; the paint
		// is built once and reused.
		canvas.drawLine(0, 4, canvas.getWidth(), 4, getPaint());
	}
	
	private Paint paint;
	
	private Paint getPaint() {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true); 
			paint.setColor(Color.GRAY);
		}
		return paint;
	}
	
	@Override
	public String getTextContent() {
		return "";
	}
	
}
