/*
 * ExpandableListView whose adapter fades in the children of a group opened through
 * expandGroupWithAnimation. The view marks the group on the adapter before expanding, and while
 * the list builds that group's child views each one gets a 300 ms alpha fade; the mark is dropped
 * when the last child is built. Adapter subclasses supply children through the getReal methods,
 * because getChildView and getChildrenCount are final.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 展开、收起分组时子项淡入的ExpandableListView
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final int ANIMATION_DURATION = 300;
	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The adapter must be set through this overload before either animation method is called; the
	 * inherited setAdapter(ExpandableListAdapter) does not store the reference, and the animation
	 * methods would then dereference null.
	 */
	public void setAdapter(AnimatedExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter;
	}

	public boolean expandGroupWithAnimation(int groupPos) {
		// The mark is set before expanding so that getChildView sees it during the layout the
		// expansion triggers.
		adapter.animatingGroup = groupPos;
		return expandGroup(groupPos);
	}

	public boolean collapseGroupWithAnimation(int groupPos) {
		// Collapsing has no animation; clearing the mark stops a fade that has not finished its
		// pass.
		adapter.animatingGroup = -1;
		return collapseGroup(groupPos);
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		private int animatingGroup = -1;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View v = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// If the group's last child is never built, for example because it is off screen or
			// the group has no children, the mark stays, and later rebinds of that group's
			// children fade again until the last child is built or the group is collapsed with
			// animation.
			if (groupPosition == animatingGroup) {
				AlphaAnimation a = new AlphaAnimation(0f, 1f);
				a.setDuration(ANIMATION_DURATION);
				v.startAnimation(a);
				if (isLastChild) {
					// Clearing on the last child limits the fade to one pass over the group.
					animatingGroup = -1;
				}
			}
			return v;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
