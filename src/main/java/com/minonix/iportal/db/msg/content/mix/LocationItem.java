/*
 * A text element labelled "[位置]" followed by the address. Clicking it opens a geo: URI in a map
 * app at the stored coordinates, with an optional zoom level.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 位置: 显示地址, 点击用地图打开
 */
public class LocationItem extends TextItem implements Item {

	private float x;
	private float y;
	private String address;
	private float scale;

	public LocationItem() {
		super(true);
		setColor("#FF1B91C9");
		setText("[位置]");
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setAddress(String address) {
		this.address = address;
		// A null address leaves just "[位置]" as the label.
		setText("[位置]" + (address == null ? "" : address));
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	protected void onClick() {
		// x 为经度, y 为纬度
		Context ctx = getContainer().getContext();
		// Latitude comes first: with x=118.5, y=32.0, address "A" and scale 15.6, the URI is
		// "geo:32.0,118.5?q=32.0,118.5(A)&z=15".
		String uri = "geo:" + y + "," + x + "?q=" + y + "," + x + "(" + Uri.encode(address == null ? "" : address) + ")";
		// Zoom is added only for a positive scale, and is cut to an int.
		if (scale > 0) {
			uri += "&z=" + (int) scale;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NEW_TASK allows starting from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no map app installed the click does nothing.
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// 没有可用的地图应用
		}
	}

	@Override
	public boolean canIgnoreFont() {
		return false;
	}

}
