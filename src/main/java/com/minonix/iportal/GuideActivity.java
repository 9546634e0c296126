/*
 * Full-screen guide of three image pages; only the last page has a start button, which calls
 * enter. Client config may still be loading when start is pressed. The activity therefore listens
 * on the Otto bus for InitClientConfigEvent and calls upgradeAdvert again when it arrives after a
 * press. It registers in onCreate and unregisters in onDestroy, so events arrive only while the
 * activity exists.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.InitClientConfigEvent;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;

/**
 * 首次使用的引导页，看完后继续启动流程（检查更新、广告，进入主界面）
 */
public class GuideActivity extends SudyActivity {

	private static final int[] GUIDE_PAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	private InitUtil initUtil;
	// 用户已点击"立即体验"，等待初始化配置完成
	private boolean entered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		initUtil = new InitUtil(this);
		// The persisted Enter_App_Tag flag is copied into initUtil before any later call on
		// initUtil.
		initUtil.Enter_App_Tag = PreferenceUtil.getInstance(this).queryPersistSysBoolean("Enter_App_Tag");

		ViewPager pager = (ViewPager) findViewById(R.id.guide_view_pager);
		pager.setAdapter(new GuidePagerAdapter());
		// Registered only after initUtil is assigned, so onInitClientConfig never sees it null.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	private void enter() {
		// The guard makes repeated taps on start call upgradeAdvert only once.
		if (!entered) {
			entered = true;
			initUtil.upgradeAdvert();
		}
	}

	// 初始化配置（InitUtil.initClientConfig）返回后继续
	@Subscribe
	public void onInitClientConfig(InitClientConfigEvent event) {
		// Events before the first tap, or while finishing, are ignored. After a tap, upgradeAdvert
		// can run twice: once from enter and once here.
		if (entered && !isFinishing()) {
			initUtil.upgradeAdvert();
		}
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GUIDE_PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false, so addView below attaches the page exactly once.
			View view = LayoutInflater.from(GuideActivity.this).inflate(R.layout.item_guide_page, container, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.guide_page_img);
			imageView.setImageResource(GUIDE_PAGES[position]);
			View start = view.findViewById(R.id.guide_start);
			// Only the final page shows the start button; with three pages that is position 2.
			if (position == GUIDE_PAGES.length - 1) {
				start.setVisibility(View.VISIBLE);
				start.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enter();
					}
				});
			} else {
				start.setVisibility(View.GONE);
			}
			// The page view itself is the key object, matching the identity check in
			// isViewFromObject.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
