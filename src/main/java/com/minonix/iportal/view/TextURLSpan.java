/*
 * Makes a span of text clickable and hands each click to the listener given to the constructor;
 * the stored URL and context are not passed along.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.util.OnUrlClickListener;

/**
 * 可点击的链接文本，点击时回调 OnUrlClickListener
 */
public class TextURLSpan extends ClickableSpan implements OnUrlClickListener{

	private CharSequence mUrl;
	private Context mCt;
	private OnUrlClickListener mTouchInvalidPosListener;

	public TextURLSpan(CharSequence url , Context content,OnUrlClickListener li) {
		mUrl = url;
		mCt=content;
		this.mTouchInvalidPosListener = li;
	}

	@Override
	public void onClick(View widget) {
		// The listener is called without a null check, so a non-null li is required.
		mTouchInvalidPosListener.onClickUrl();
	}

	@Override
	public void onClickUrl() {
		
	}
}
