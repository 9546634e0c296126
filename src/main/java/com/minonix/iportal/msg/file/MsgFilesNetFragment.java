/*
 * Hosts a tabbed file browser: a ViewPager with a sliding tab strip, one child page per fixed
 * category title. On view creation it shows a loading animation, then initData fills the title
 * list, primes file-type suffixes, builds one MsgFileNetFragment per title keyed by position, and
 * swaps the loading layout for the pager. The adapter reads both data (count, titles) and
 * fragments (pages), so the two must be filled in step before it is notified. The fragment is
 * registered on the event bus only while resumed.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.minonix.iportal.R;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.GifMovieView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的文件夹fragment，用于封装更多的与文件夹相关操作
 */
public class MsgFilesNetFragment extends SherlockFragment{
    /**
     * Set in onAttach and used as the Context for sp2px and FileUtil, so it is ready before
     * onCreateView runs.
     */
    private SherlockFragmentActivity mCtx;

    /**
     * Pages keyed by tab position 0..n-1; getItem and getItemPosition both read it.
     */
    private SparseArray<MsgFileNetFragment> fragments = new SparseArray<MsgFileNetFragment>();

    private ViewPager pager;
    private PagerSlidingTabStrip indicator;
    private ColumnFragmentAdapter adapter;

    private LinearLayout emptyLayout;
    private GifMovieView emptyView;

    /**
     * Empty at first, so getCount returns 0 until initData replaces it.
     */
    private List<String> data = new ArrayList<String>();

    /**
     * Tab titles, also passed to each page; their order is the tab order.
     */
    private final String[] sortNames = {"全部", "文档", "图片", "视频", "音乐"};

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mCtx = (SherlockFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static MsgFilesNetFragment newInstance() {
        MsgFilesNetFragment fragment = new MsgFilesNetFragment();
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msgfile_net, null);

        // Drops pages built for an earlier view so a recreated view starts with a fresh set.
        fragments.clear();

        pager = (ViewPager) view.findViewById(R.id.fragment_view_pager);
        indicator = (PagerSlidingTabStrip) view.findViewById(R.id.fragment_pager_sliding);
        // 整体字号确定
        indicator.setTextSize(UICommonUtil.sp2px(mCtx, 16));
        // Child manager, because the pages are nested inside this fragment.
        adapter = new ColumnFragmentAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // 列表的滚动
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // 初始化empty加载
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) view.findViewById(R.id.empty_gif_view);
        emptyView.setMovieResource(R.drawable.iportal_loading);

        // Stays visible until initData hides it; if initData throws first, the catch below only
        // logs, so the loading layout can stay shown.
        emptyLayout.setVisibility(View.VISIBLE);

        // 数据源，目录按照以下开始，全部文件夹无默认
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }


        return view;
    }


    /**
     * initData:获取数据源
     */
    private void initData(){
        // Arrays.asList gives a fixed-size list backed by sortNames, so adding or removing entries
        // would throw.
        data = Arrays.asList(sortNames);
        // 需要初始化一下，不然列表老是不显示内容。
        FileUtil.initFileTypePostFixs(mCtx);
        renderIndicator();
        emptyLayout.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * renderIndicator:渲染列表，重新设置数据
     */
    private void renderIndicator(){
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            // 纯字符列表即可
            MsgFileNetFragment fragement = MsgFileNetFragment.newInstance(data.get(i));
            // For example, i = 2 stores the page for the third title under key 2, which getItem(2)
            // returns.
            fragments.put(i, fragement);
        }
        // index stays 0, so each render returns the pager to the first tab.
        pager.setCurrentItem(index);
        indicator.notifyDataSetChanged();
        // Called after the loop so getItem finds every page once the adapter refreshes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume, so bus events reach this fragment only while
        // resumed.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {

        public ColumnFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Yields null for a position that was never put.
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
            // SparseArray.indexOfValue compares by identity; a page no longer stored gets
            // POSITION_NONE and is removed, while a stored one gets its index, which equals its
            // key because keys run 0..n-1 without gaps.
            int index = fragments.indexOfValue((MsgFileNetFragment)object);
            return index == -1 ? POSITION_NONE : index;
        }
    }
}
