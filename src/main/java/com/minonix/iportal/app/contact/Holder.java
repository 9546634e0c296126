/*
 * Caches a list row's child views so they are not looked up again on reuse.
 */
package com.minonix.iportal.app.contact;

import android.widget.ImageView;
import android.widget.TextView;

class Holder {
	public ImageView headView;
	public TextView titleView;
	public TextView addView;
	public TextView addedView;
	public ImageView msgView;
}
