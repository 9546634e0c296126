/*
 * Renders one styled run of text in a mixed message and splits it across lines. A Paint is built
 * lazily from the format letters, the color string and the size scaled by the container's
 * scaledDensity, then cached. Every style or text setter drops that cache and calls invalidate, so
 * the next measure or draw rebuilds it. Height comes from the font metrics, width from the
 * measured text, and breakLine turns the text into Sections of pixel offsets.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;

import java.util.ArrayList;
import java.util.List;

public class TextItem extends BasicItem implements Item {

	private String text;
	/**
	 * Opaque black, which getPaint also restores if the color is set to null.
	 */
	private String color = "#FF000000";
	private int size = 12;
	private String format;
	private Paint paint;

	
	public TextItem() {
		super();
	}

	public TextItem(boolean acceptEvent) {
		super(acceptEvent);
	}

	@Override
	public int getHeight() {
		Paint paint = getPaint();
		FontMetrics fm = paint.getFontMetrics();
		return (int) (fm.bottom - fm.top);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		reset();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
		reset();
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		reset();
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
		reset();
	}

	@Override
	public int getWidth() {
		Paint paint = getPaint();
		float mesar = paint.measureText(text);
		return (int) mesar;
	}
	

	@Override
	public boolean canBreakLine() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = getPaint();
		FontMetrics fm = paint.getFontMetrics();
		// Using -fm.top as the baseline puts the top of the tallest glyphs at y = 0, matching the
		// height reported by getHeight.
		canvas.drawText(text, 0, 0 - fm.top, paint);
	}
	
	@Override
	public boolean isLineItem() {
		return false;
	}

	/**
	 * Discards the cached Paint so that the next getPaint applies the new text, color, size or
	 * format.
	 */
	private void reset() {
		paint = null;
		invalidate();
	}
	
	/**
	 * Needs a container with resources, because getContainer() is dereferenced when the Paint is
	 * rebuilt.
	 */
	private Paint getPaint() {
		Paint paint;
		if (this.paint != null) {
			paint = this.paint;
		} else {
			this.paint = new Paint();
			if (format != null) {
				// The letters u, b, i and d can appear in any combination, for example "bu" gives
				// bold underlined text.
				if (format.indexOf('u') != -1) {
					this.paint.setUnderlineText(true);
				}
				if (format.indexOf('b') != -1) {
					this.paint.setFakeBoldText(true);
				}
				if (format.indexOf('i') != -1) {
					this.paint.setTextSkewX(-0.5f);
				}
				if (format.indexOf('d') != -1) {
					this.paint.setStrikeThruText(true);
				}
			}
			this.paint.setAntiAlias(true);
			// The size is in scaled pixels, so size 12 at a scaledDensity of 2 gives a 24 px font.
			float sDensity = getContainer().getResources().getDisplayMetrics().scaledDensity;
			this.paint.setTextSize(size * sDensity);
			if (color == null) {
				color = "#FF000000";
			}
			this.paint.setColor(Color.parseColor(color));
			paint = this.paint;
		}

		return paint;
	}

	/**
	 * start is the pen offset on the first line and end is the full line width, so start 30 and
	 * end 100 leave 70 px for the first line. Section bounds are pixel offsets measured from the
	 * start of the text.
	 */
	@Override
	public Section[] breakLine(int start, int end) {
		List<Section> list = new ArrayList<Section>();
		Paint paint = getPaint();
		int j = 0;
		int maxWidth = end - start;
		int i = 0;
		// Running to i == length lets the last measurement cover the whole remaining text, and the
		// loop exits with i at length + 1.
		for (; i <= text.length(); i++) {
			int f =(int)paint.measureText(text, j, i);
			if (f > maxWidth) {
				// a single character wider than a full line is placed on a line of its own
				int k = (i - 1 > j || maxWidth < end) ? i - 1 : i;
				Section section = new Section((int) paint.measureText(text, 0, j), (int) paint.measureText(text, 0, k), this);
				list.add(section);
				// only the first line starts at an offset; later lines get the full width
				maxWidth = end;
				i = k;
				j = i;
			} 
		}
		// Adds the tail that fits on the last line. Here i - 1 equals the text length.
		if (i > j) {
			Section section = new Section((int) paint.measureText(text, 0, j), (int) paint.measureText(text, 0, i - 1), this);
			list.add(section);
		}
		return list.toArray(new Section[list.size()]);
	}
	
	public boolean canIgnoreFont() {
		return true;
	}
	
	/**
	 * Builds a new FontItem that carries this run's format, color and size.
	 */
	public FontItem getFont() {
		FontItem font = new FontItem();
		font.setFormat(format);
		font.setFontColor(color);
		font.setSize(size);
		return font;
	}
	
	@Override
	public String getTextContent() {
		return text; 
	}
	
	

}
