/*
 * Defines the contract for every element in a mixed text-and-image message. Each element reports
 * its size, can be split into Sections when it breaks across lines, draws itself, is attached to
 * its container view, and handles touch and show events. getTextContent gives its plain text.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图文混排消息中的一个元素
 */
public interface Item {

	/** 宽度, -1 表示占满整行 */
	int getWidth();

	int getHeight();

	boolean canBreakLine();

	boolean isLineItem();

	/**
	 * Returns the pieces of this element over the range start to end. FontItem returns null here,
	 * paired with canBreakLine being false.
	 */
	Section[] breakLine(int start, int end);

	void draw(Canvas canvas);

	void onAttachView(View container);

	boolean onTouchEvent(MotionEvent event);

	void onShow();

	String getTextContent();

	/**
	 * 元素在一行中所占的一段: start 到 end 为元素自身内的横向范围
	 */
	public static class Section {
		/**
		 * A range within its own element, plus a link back to that element.
		 */
		private int start;
		private int end;
		private Item item;

		public Section(int start, int end, Item item) {
			this.start = start;
			this.end = end;
			this.item = item;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public int getLength() {
			// For example, Section(3, 10, item) has a length of 7.
			return end - start;
		}

		public Item getItem() {
			return item;
		}
	}
}
