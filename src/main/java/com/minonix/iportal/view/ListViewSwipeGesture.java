/*
 * Holds a callback interface through which a tapped text view reports its list position.
 */
package com.minonix.iportal.view;

/**
 * 列表条目滑动手势的回调
 */
public class ListViewSwipeGesture {

	public interface TouchCallbacks {
		public void textViewClick(int position);
	}
}
