/*
 * Plays an animated GIF resource centred in the view, or shows the resource as a still bitmap when
 * Movie cannot decode it. setMovieResource decodes the resource and resets the start time.
 * onMeasure sizes the view to whichever image was decoded. onDraw picks the frame from the elapsed
 * uptime and keeps redrawing while the view is visible. Every constructor switches the view to a
 * software layer, so Movie frames are drawn on a software canvas.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放gif资源的视图（加载中、无数据等提示）
 */
public class GifMovieView extends View {

	/**
	 * After setMovieResource, at most one of mMovie and mBitmap is non-null.
	 */
	private Movie mMovie;
	private Bitmap mBitmap;
	/**
	 * Uptime in ms when the current animation began; 0 means not started, so the next onDraw sets
	 * it.
	 */
	private long mMovieStart;

	public GifMovieView(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int movieResId) {
		mMovie = Movie.decodeStream(getResources().openRawResource(movieResId));
		// 不是gif时按静态图片显示
		mBitmap = mMovie == null ? BitmapFactory.decodeResource(getResources(), movieResId) : null;
		// Resetting to 0 makes the next draw restart the animation from its first frame.
		mMovieStart = 0;
		// The new image may have a different size, so layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With nothing loaded both sizes are 0, so resolveSize yields 0 unless the spec is
		// EXACTLY.
		int w = mMovie != null ? mMovie.width() : (mBitmap != null ? mBitmap.getWidth() : 0);
		int h = mMovie != null ? mMovie.height() : (mBitmap != null ? mBitmap.getHeight() : 0);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie != null) {
			long now = SystemClock.uptimeMillis();
			if (mMovieStart == 0) {
				mMovieStart = now;
			}
			// A duration of 0 would make the modulo below divide by zero, so 1000 ms is used
			// instead. Example: duration 800 and 2000 ms elapsed give frame time 400.
			int dur = mMovie.duration() == 0 ? 1000 : mMovie.duration();
			mMovie.setTime((int) ((now - mMovieStart) % dur));
			// Subtracting the image size and halving centres the frame; a view smaller than the
			// image gives negative offsets and crops both sides.
			mMovie.draw(canvas, (getWidth() - mMovie.width()) / 2f, (getHeight() - mMovie.height()) / 2f);
			// Invalidating on every frame keeps the animation running; it stops while the view is
			// hidden or gone, and the next onDraw continues from the elapsed time.
			if (getVisibility() == View.VISIBLE) {
				invalidate();
			}
		} else if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, (getWidth() - mBitmap.getWidth()) / 2f, (getHeight() - mBitmap.getHeight()) / 2f, null);
		}
	}
}
