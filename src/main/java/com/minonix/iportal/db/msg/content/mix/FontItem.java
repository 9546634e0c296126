/*
 * An invisible element of mixed text that carries font settings. It has zero width and height,
 * never breaks or forms a line, draws nothing and adds no text. The default size is 12 and the
 * default colour is opaque black in #AARRGGBB form.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;

/**
 * 字体设置, 不显示, 作用于其后的文本
 */
public class FontItem extends BasicItem implements Item {

	private String format;
	private int size = 12;
	private String fontColor = "#FF000000";

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	@Override
	public int getHeight() {
		// Zero size keeps it from taking space in a laid-out line.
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
	public boolean isLineItem() {
		return false;
	}

	@Override
	public Section[] breakLine(int start, int end) {
		// Returns null, matching canBreakLine returning false.
		return null;
	}

	@Override
	public void draw(Canvas canvas) {

	}

	@Override
	public String getTextContent() {
		// The empty string leaves it out of any extracted text.
		return "";
	}

}
