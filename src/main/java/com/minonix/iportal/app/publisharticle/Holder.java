/*
 * Caches the child views of one list row so a recycled row can be rebound without looking them up
 * again; column rows fill only the image and title.
 */
package com.minonix.iportal.app.publisharticle;

import android.widget.ImageView;
import android.widget.TextView;

class Holder{
	public ImageView selectedView;
	public TextView titleView;
	public TextView timeView;
	public TextView stateIconView;
	public TextView stateView;
}
