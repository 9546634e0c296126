/*
 * Bottom navigation bar inflated from the footer_view layout: a RadioGroup whose checked button id
 * is passed to the listener, and a BadgeView showing the unread message count.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.minonix.iportal.R;

/**
 * 主界面底部的导航栏（首页、资讯、消息、应用）
 */
public class FooterView extends LinearLayout {

	private FooterOnSelectedListerner footerOnSelectedListerner;
	private BadgeView badgeView;

	public FooterView(Context context) {
		this(context, null);
	}

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.footer_view, this, true);
		badgeView = (BadgeView) findViewById(R.id.msg_footer_badge);
		((RadioGroup) findViewById(R.id.radioGroup_footer)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// -1 is what RadioGroup reports when the check is cleared, so it is skipped;
				// changes made before a listener is set are dropped, not queued.
				if (footerOnSelectedListerner != null && checkedId != -1) {
					// The listener receives the checked RadioButton's view id, not an index.
					footerOnSelectedListerner.onNavSelected(checkedId);
				}
			}
		});
	}

	public void setFooterOnSelectedListerner(FooterOnSelectedListerner listener) {
		this.footerOnSelectedListerner = listener;
	}

	/** 消息未读数角标 */
	public void setBadgeViewText(long count) {
		if (count <= 0) {
			badgeView.hide();
		} else {
			// Counts above 99 show as "99+": 150 shows "99+", 7 shows "7"; zero or a negative
			// count hides the badge.
			badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
			badgeView.show();
		}
	}

	public interface FooterOnSelectedListerner {
		public void onNavSelected(int itemId);
	}
}
