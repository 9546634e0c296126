/*
 * Callbacks a draggable grid sends for a reorder drop, the end of a drag, clicks, long clicks and
 * taps on an item's edit mark, each identified by position.
 */
package com.minonix.iportal.view;

/**
 * 可拖动排序的应用网格的回调
 */
public interface DragReorderListener {

	public void onReorder(int fromPosition, int toPosition);

	public void onDragEnded();

	public void onItemLongClicked(int position);

	public void onItemClicked(int position);

	/** 点击了条目上的编辑（删除）标记 */
	public void onEditAction(int position);
}
