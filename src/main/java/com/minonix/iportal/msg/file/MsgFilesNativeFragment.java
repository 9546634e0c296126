/*
 * Shows local files as a ViewPager with a sliding tab strip over five category pages, each a
 * MsgFileNativeFragment created with its category name. onCreateView shows a loading layout, then
 * initData fills the category list and page fragments and hides it. The adapter reads both the
 * fragments SparseArray and the data list, so both must be filled before the notifyDataSetChanged
 * calls. The fragment is registered on the bus only while resumed.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.GifMovieView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地文件页面<br/>
 * 
 * 从本地获取文件，进行筛选
 * 
 */
public class MsgFilesNativeFragment extends SudyFragment {
	private SherlockFragmentActivity mCtx;

	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	private PagerSlidingTabStrip indicator;
	private ColumnFragmentAdapter adapter;

	/**
	 * Page fragments are keyed by page index; this map is cleared in each onCreateView so a
	 * rebuilt view gets fresh pages.
	 */
	private SparseArray<MsgFileNativeFragment> fragments = new SparseArray<MsgFileNativeFragment>();
	private ViewPager pager;

	private List<String> data = new ArrayList<String>();

	private final String[] sortNames = { "文档", "视频", "图片", "音乐", "其他" };

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mCtx is used for sp2px in onCreateView, which relies on onAttach having already run.
		mCtx = ((SherlockFragmentActivity) activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 创建一个新的实例
	 */
	public static MsgFilesNativeFragment newInstance() {
		MsgFilesNativeFragment fragment = new MsgFilesNativeFragment();
		return fragment;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msgfile_native, null);
		fragments.clear();
		pager = (ViewPager) view.findViewById(R.id.fragment_view_pager);
		indicator = (PagerSlidingTabStrip) view
				.findViewById(R.id.fragment_pager_sliding);
		indicator.setTextSize(UICommonUtil.sp2px(mCtx, 16));

		// A child fragment manager is used because the pages are nested inside this fragment.
		adapter = new ColumnFragmentAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		emptyView = (GifMovieView) view.findViewById(R.id.empty_gif_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout.setVisibility(View.VISIBLE);

		// 获取数据
		try {
			initData();
		} catch (Exception e) {
			// Errors from initData are only logged; if it fails before hiding the loading layout,
			// that layout stays on screen.
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return view;
	}

	/**
	 * 填充分类数据并刷新界面
	 */
	private void initData() {
		// Arrays.asList gives a fixed-size list backed by sortNames, so adding or removing
		// categories through data throws UnsupportedOperationException.
		data = Arrays.asList(sortNames);
		renderIndicator();

		emptyLayout.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);

	}

	private void renderIndicator() {
		int position = 0;
		// One page is created per category name, for example index 2 gets "图片".
		for (int index = 0; index < data.size(); index++) {
			MsgFileNativeFragment fragement = MsgFileNativeFragment
					.newInstance(data.get(index));
			fragments.put(index, fragement);
		}
		// 默认显示第一栏
		pager.setCurrentItem(position);
		indicator.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
	}

	private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {

		public ColumnFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return data.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// SparseArray.indexOfValue matches by identity, so any fragment instance not in the
			// map reports POSITION_NONE and is dropped by the pager on the next
			// notifyDataSetChanged.
			int index = fragments
					.indexOfValue((MsgFileNativeFragment) object);
			return index == -1 ? POSITION_NONE : index;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
}
