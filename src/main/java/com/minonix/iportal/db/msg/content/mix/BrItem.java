/*
 * Zero-size line item that pushes what follows onto a new row; layout gives it a row of its own,
 * which adds no height, and drawing skips it.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;

public class BrItem extends BasicItem implements Item {
	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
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
		
	}
	
	@Override
	public boolean isLineItem() {
		return true;
	}
	
	@Override
	public String getTextContent() {
		return "";
	}
	
}
