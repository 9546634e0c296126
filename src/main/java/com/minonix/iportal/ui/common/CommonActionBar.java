/*
 * Configures the activity's support action bar to show a custom layout in place of the standard
 * home, logo and title, then finds that layout's child views by id to set title text, images,
 * visibility and click listeners. getInstance lazily creates one shared instance. Each overload
 * applies the same display flags and differs only in the layout it installs and the child views it
 * wires.
 */
package com.minonix.iportal.ui.common;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

public class CommonActionBar {

	/**
	 * Created on the first getInstance call and reused afterward; the class has no other field, so
	 * every call behaves the same on it.
	 */
	private static CommonActionBar actionBar;

	public static CommonActionBar getInstance() {
		if (actionBar == null) {
			actionBar = new CommonActionBar();
		}
		return actionBar;
	}

	/**
	 * Installs the layout given by actionbarResourceId and wires four of its children: leftId must
	 * be an ImageView, centerId a TextView, rightImageId a LinearLayout and rightTextId an
	 * ImageView. An id missing from the layout gives a null view and a NullPointerException, and a
	 * view of another type gives a ClassCastException.
	 */
	public void setActionBar(SherlockFragmentActivity act,
			int actionbarResourceId, Drawable drawable, String title,
			int centerId, int leftId, OnClickListener leftOnClickListener,
			int rightImageId, OnClickListener rightImageOnClickListener,
			int rightTextId, OnClickListener rightTextOnClickListener) {
		ActionBar actionBar = act.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true); // 设置显示自定义view
		actionBar.setCustomView(actionbarResourceId);
		actionBar.setBackgroundDrawable(drawable);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// getCustomView returns the view inflated by setCustomView above, so that call must come
		// first.
		View v = actionBar.getCustomView();

		ImageView leftImage = (ImageView) v.findViewById(leftId);
		leftImage.setOnClickListener(leftOnClickListener);

		TextView centerText = (TextView) v.findViewById(centerId);
		centerText.setText(title);

		LinearLayout rightImageLinear = (LinearLayout) v
				.findViewById(rightImageId);
		rightImageLinear.setOnClickListener(rightImageOnClickListener);

		ImageView moreImage = (ImageView) v.findViewById(rightTextId);
		moreImage.setOnClickListener(rightTextOnClickListener);
	}

	/**
	 * Variant with a center image instead of a title: rightImageId is a marker ImageView toggled
	 * by toShow, rightImageId1 is the clickable LinearLayout, and leftId must be a FrameLayout.
	 */
	public void setActionBar(SherlockFragmentActivity act,
			int actionbarResourceId, Drawable drawable, int centerImageId,
			int centerImageResource, int rightImageId, boolean toShow,
			int leftId, OnClickListener leftOnClickListener, int rightImageId1,
			OnClickListener rightImageOnClickListener) {

		ActionBar actionBar = act.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true); // 设置显示自定义view
		actionBar.setCustomView(actionbarResourceId);
		actionBar.setBackgroundDrawable(drawable);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View v = actionBar.getCustomView();
		ImageView seuCenterImage = (ImageView) v.findViewById(centerImageId);
		seuCenterImage.setImageResource(centerImageResource);

		FrameLayout goBack = (FrameLayout) v.findViewById(leftId);
		goBack.setOnClickListener(leftOnClickListener);

		LinearLayout newNotifyToLayout = (LinearLayout) v
				.findViewById(rightImageId1);
		newNotifyToLayout.setOnClickListener(rightImageOnClickListener);

		ImageView dot = (ImageView) v.findViewById(rightImageId);
		// GONE also frees the marker's space in the layout, unlike the INVISIBLE used below.
		if (toShow) {
			dot.setVisibility(View.VISIBLE);
		} else {
			dot.setVisibility(View.GONE);
		}

		// The layout is shown only when Urls.Need_Suggest equals 1; otherwise INVISIBLE keeps its
		// space so neighbouring items do not shift.
		if (Urls.Need_Suggest == 1) {
			newNotifyToLayout.setVisibility(View.VISIBLE);
		} else {
			newNotifyToLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Uses a SeuActionBarView built by the caller instead of a layout id, looks up no children,
	 * and returns the ActionBar so the caller can adjust it further.
	 */
	public ActionBar setActionBar(SherlockFragmentActivity act,
			SeuActionBarView seuActionBarView, Drawable drawable) {
		ActionBar actionBar = act.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true); // 设置显示自定义view
		actionBar.setBackgroundDrawable(drawable);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(seuActionBarView);
		actionBar.setDisplayShowTitleEnabled(false);
		return actionBar;
	}

	/**
	 * 默认左边图标是返回按钮，点击退出当前页面
	 * 
	 * @param act
	 * @param title
	 * @param rightImageOnClickListener
	 * @param rightTextOnClickListener
	 * @return
	 */
	public ActionBar setActionBar(final SherlockFragmentActivity act,
			String title, OnClickListener rightImageOnClickListener,
			OnClickListener rightTextOnClickListener) {
		// Always installs R.layout.actionbar_base_3, and its left item finishes act, which is why
		// act is final for the anonymous listener.
		ActionBar actionBar = act.getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_base_3);
		actionBar.setDisplayShowCustomEnabled(true); // 设置显示自定义view
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		View v = actionBar.getCustomView();

		TextView centerText = (TextView) v
				.findViewById(R.id.dialog_group_album_title_center_text);
		centerText.setText(title);

		LinearLayout leftImage = (LinearLayout) v
				.findViewById(R.id.dialog_group_album_title_left_image);
		leftImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				act.finish();
			}
		});

		ImageView rightImage = (ImageView) v
				.findViewById(R.id.dialog_group_album_title_right_image);
		rightImage.setOnClickListener(rightImageOnClickListener);

		TextView rightText = (TextView) v
				.findViewById(R.id.dialog_group_album_title_right_text);
		rightText.setOnClickListener(rightTextOnClickListener);

		return actionBar;
	}
}
