/*
 * A clickable link span that opens links starting with http in the app's web activity and any
 * other URL through an ACTION_VIEW intent. When it is built with hasLink true, a click does
 * nothing here.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.app.HtmlAppActivity;

/**
 * 聊天文字中的链接：在应用内打开网页；消息本身带链接(hasLink)时由气泡的点击处理
 */
public class MyURLSpan extends ClickableSpan {

	private Context ctx;
	private String mUrl;
	private boolean hasLink;

	public MyURLSpan(Context ctx, String url, boolean hasLink) {
		this.ctx = ctx;
		this.mUrl = url;
		this.hasLink = hasLink;
	}

	@Override
	public void onClick(View widget) {
		if (hasLink) {
			return;
		}
		Intent intent;
		// The check is case-sensitive and also matches https.
		if (mUrl.startsWith("http")) {
			intent = new Intent(ctx, HtmlAppActivity.class);
			intent.putExtra("appUrl", mUrl);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
