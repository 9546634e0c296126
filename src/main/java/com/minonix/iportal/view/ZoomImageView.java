/*
 * Image view that drives its own image matrix. Pinch zooms around the fingers, double tap toggles
 * between 2x and fitted, and drags pan only while zoomed. mScale tracks zoom relative to the
 * fitted image and stays between 1 and MAX_SCALE. Reaching 1 rebuilds the fit and discards any
 * pan. New drawables and size changes also reset to the fit.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、双击放大/还原、放大后拖动的图片
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoom(mScale > 1f ? 1f / mScale : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mScale > 1f) {
					// GestureDetector reports distance as previous minus current position, so
					// negating it moves the image with the finger.
					mMatrix.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}
		});
	}

	private void zoom(float factor, float x, float y) {
		float target = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		// Rescales the factor to what the clamp allows. For example, mScale 3 and factor 2 give
		// target 4, so the matrix is scaled by 4/3.
		factor = target / mScale;
		mScale = target;
		if (mScale == 1f) {
			fitCenter();
		} else {
			mMatrix.postScale(factor, factor, x, y);
			apply();
		}
	}

	private void fitCenter() {
		Drawable d = getDrawable();
		mMatrix.reset();
		mScale = 1f;
		if (d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0) {
			// Uniform fit centered in the view. For example, a 540x540 image in a 1080x1920 view
			// gives s = 2 and a vertical offset of 420.
			float s = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
			mMatrix.postScale(s, s);
			mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2, (getHeight() - d.getIntrinsicHeight() * s) / 2);
		}
		apply();
	}

	private void apply() {
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor can call this before field initializers run, while mMatrix is
		// still null.
		if (mMatrix != null) {
			fitCenter();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// 放大时自己处理拖动，不让ViewPager翻页
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
		}
		// Always true so that both detectors receive the whole gesture.
		return true;
	}
}
