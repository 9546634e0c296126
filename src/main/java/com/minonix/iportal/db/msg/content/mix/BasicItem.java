/*
 * Base for mix-message items: it keeps a weak link to the host view for repaints. When built with
 * acceptEvent true, it turns touches the host forwards into click, double-click and long-press
 * callbacks. A DOWN posts a long-press task for 1500 ms, which a move, UP or CANCEL marks as
 * cancelled. An UP without movement opens a 400 ms click window, or adds a tap to the window
 * already open.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class BasicItem implements Item {
	/**
	 * Held weakly so an item does not keep its view alive; invalidate does nothing before
	 * onAttachView or once the view has been collected.
	 */
	private WeakReference<View> container;

	public BasicItem() {
		this(false);
	}

	public BasicItem(boolean acceptEvent) {
		this.acceptEvent = acceptEvent;
	}

	private boolean acceptEvent;

	@Override
	public void onAttachView(View container) {
		this.container = new WeakReference<View>(container);
	}

	protected void invalidate() {
		if (container != null) {
			View view = container.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	/**
	 * Requires onAttachView to have run with an ItemDialogMixLayout as the host, since the stored
	 * view is cast to that type.
	 */
	public ItemDialogMixLayout getContainer() {
		return (ItemDialogMixLayout) container.get();
	}

	class LongPress implements Runnable {
		boolean cancle;

		@Override
		public void run() {
			if (!cancle) {
				start = false;
				startX = 0;
				startY = 0;
				onLongPress();
			}
		}
	}

	class Click implements Runnable {
		boolean cancle;
		int count;

		@Override
		public void run() {
			// Only the window still stored in click reports, so each window fires at most once: a
			// count of 1 gives onClick, 2 gives onDblClick, and 3 or more gives no callback.
			if (click == this) {
				click = null;
				if (count == 1) {
					onClick();
				}
				if (count == 2) {
					onDblClick();
				}
			}
		}
	}

	private LongPress longPress;
	private boolean start;
	private float startX;
	private float startY;

	private Click click;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (acceptEvent) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				start = true;
				startX = event.getX();
				startY = event.getY();
				longPress = new LongPress();
				new Handler().postDelayed(longPress, 1500);
				return true;
			} else if (start) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getX() - startX >= 1 || event.getY() - startY >= 1) {
						startX = 0;
						startY = 0;
						if (longPress != null)
							longPress.cancle = true;
					}
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						start = false;
						if (longPress != null)
							longPress.cancle = true;
						if (event.getX() - startX >= 1 || event.getY() - startY >= 1) {
							startX = 0;
							startY = 0;
						} else {
							startX = 0;
							startY = 0;
							if (click != null) {
								++click.count;
							} else {
								click = new Click();
								click.count = 1;
								new Handler().postDelayed(click, 400);
							}
						}
					}
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						start = false;
						startX = 0;
						startY = 0;
						if (longPress != null)
							longPress.cancle = true;
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onShow() {

	}

	protected void onClick() {
		System.out.println("--onClick---");
	}

	protected void onDblClick() {
		System.out.println("--onDblClick---");
	}

	protected void onLongPress() {
		System.out.println("--onLongPress---");
	}
	
}
