/*
 * Touch handling for TextView links that consumes only down and up over a link: down highlights
 * the link and records the time, up clicks it if released before the long-press timeout;
 * everything else returns false so the view's own long press still works.
 */
package com.minonix.iportal.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * 链接可点击，同时不拦截TextView的长按
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
	/**
	 * One shared instance, created on first call, so downTime is shared by every TextView using
	 * it.
	 */
	private static LinkMovementClickMethod instance;
	private long downTime;

	public static MovementMethod getInstance_2() {
		if (instance == null) {
			instance = new LinkMovementClickMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = System.currentTimeMillis();
		}
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
			return false;
		}
		// The touch point is moved into text coordinates by removing padding and adding scroll
		// before the character offset is looked up.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
		if (link.length == 0) {
			Selection.removeSelection(buffer);
			return false;
		}
		if (action == MotionEvent.ACTION_UP) {
			if (System.currentTimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()) {
				link[0].onClick(widget);
			}
		} else {
			Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
		}
		return true;
	}
}
