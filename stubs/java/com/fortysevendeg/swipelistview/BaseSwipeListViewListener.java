// Replaces the SwipeListView library (com.fortysevendeg.swipelistview.BaseSwipeListViewListener), which can't be
// had: what a SwipeListView tells of its rows; override what is needed.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

	/** a row was tapped while not swiped open */
	public void onClickFrontView(int position) {
	}

	/** rows were removed by SwipeListView.dismiss, positions from the last to the first */
	public void onDismiss(int[] reverseSortedPositions) {
	}
}
