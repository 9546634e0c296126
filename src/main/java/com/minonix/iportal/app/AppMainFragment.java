/*
 * My Apps screen: a ViewPager with a tab strip whose first page is an All category with id -1.
 * AppCategoryUtil then fetches the other categories and appends them as pages. Each page is an
 * AppFragment created on demand for its category id and cached by position. The static appEdit map
 * holds per-category edit mode for AppAdapter. Selecting any page resets edit mode on every cached
 * page.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppCategoryUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的应用：按应用分类分页（"全部"及各分类），每页一个 AppFragment
 */
public class AppMainFragment extends SudyFragment {

	/** 各分类页是否处于编辑（删除）状态，key 为分类id */
	public static Map<Integer, Boolean> appEdit = new HashMap<Integer, Boolean>();

	/**
	 * Set by newInstance, so it refers to the most recently created instance.
	 */
	private static AppMainFragment appMainFragment;
	private List<AppCategory> categorys = new ArrayList<AppCategory>();
	private SparseArray<AppFragment> fragments = new SparseArray<AppFragment>();
	private ViewPager pager;
	private PagerSlidingTabStrip indicator;
	private AppPagerAdapter adapter;

	public static AppMainFragment newInstance() {
		appMainFragment = new AppMainFragment();
		return appMainFragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_main, null);
		initActionBar();
		// These are cleared each time the view is created, so a rebuilt screen starts with no page
		// in edit mode and only the All category until the query returns.
		appEdit.clear();
		fragments.clear();
		categorys.clear();
		AppCategory all = new AppCategory();
		// Narrowed to int in getItem, the All page's category id is -1.
		all.setId(-1L);
		all.setName("全部");
		categorys.add(all);

		pager = (ViewPager) view.findViewById(R.id.app_main_view_pager);
		indicator = (PagerSlidingTabStrip) view.findViewById(R.id.app_main_pager_sliding);
		adapter = new AppPagerAdapter();
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				recoverAppEdit();
			}
		});

		AppCategoryUtil util = new AppCategoryUtil(activity, 1);
		util.setQueryNetListener(new QueryNetListener<AppCategory>() {
			@Override
			public void queryDone(List<AppCategory> result) {
				// If the fragment is no longer added when the query returns, the result is
				// dropped. A null or empty result leaves only the All page.
				if (result != null && result.size() > 0 && isAdded()) {
					categorys.addAll(result);
					// The tab strip rebuilds its tabs only when notified, so both the pager
					// adapter and the indicator are updated.
					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
				}
			}
		});
		util.queryCategorys();
		return view;
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(activity);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("我的应用", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("更新", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(activity, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(activity, barView, activity.getResources().getDrawable(R.drawable.actionbar_bg_app)).show();
	}

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, AppUpdateActivity.class);
			startActivityForResult(intent, 3050);
		}
	};

	private AppFragment currentFragment() {
		// Keyed by pager position; returns null before the pager exists or when that page's
		// fragment has not been created.
		return pager == null ? null : fragments.get(pager.getCurrentItem());
	}

	public boolean getAppEdit() {
		AppFragment fragment = currentFragment();
		return fragment != null && fragment.getAppEdit();
	}

	public void recoverAppEdit() {
		// Covers every cached page, not only the visible one.
		for (int i = 0; i < fragments.size(); i++) {
			fragments.valueAt(i).recoverAppEdit();
		}
	}

	private class AppPagerAdapter extends FragmentStatePagerAdapter {

		public AppPagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// If a position already has a fragment, the cached instance is reused, so the same
			// AppFragment backs that page each time the pager asks for it.
			AppFragment fragment = fragments.get(position);
			if (fragment == null) {
				// The category id is a long narrowed to int, the key type of appEdit.
				fragment = new AppFragment((int) categorys.get(position).getId());
				fragments.put(position, fragment);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The count starts at 1 for All and becomes 1 + n once n categories arrive.
			return categorys.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return categorys.get(position).getName();
		}
	}
}
