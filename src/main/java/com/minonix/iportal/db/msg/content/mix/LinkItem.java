/*
 * A text element shown as a blue, underlined link that opens its href in the in-app HTML activity
 * when clicked.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.content.Intent;

public class LinkItem extends TextItem implements Item {

	private String href;

	public LinkItem() {
		// Passes true to the TextItem constructor, as LocationItem does.
		super(true);
		setColor("#FF1B91C9");
		setFormat("u");
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	@Override
	protected void onClick() {
		// A null or empty href makes the click do nothing.
		if (href == null || href.length() == 0) {
			return;
		}
		// 与聊天中的链接一样用应用内浏览器打开
		Context ctx = getContainer().getContext();
		Intent intent = new Intent();
		// The activity is named by a string, so renaming that class is not caught at compile time.
		intent.setClassName(ctx, "com.minonix.iportal.app.HtmlAppActivity");
		intent.putExtra("appUrl", href);
		// The link's visible text becomes the page title.
		intent.putExtra("appName", getText());
		ctx.startActivity(intent);
	}

	@Override
	public boolean canIgnoreFont() {
		return false;
	}

}
