package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Message;

import com.viewpagerindicator.RoundCirclePageIndicator;

public class RoundHandler extends Handler {
    RoundCirclePageIndicator mIndicator;

    public RoundHandler(RoundCirclePageIndicator indicator) {
        mIndicator = indicator;
    }
    @Override
    public void handleMessage(Message msg) {
        if (1 == msg.what) {
            //自动轮播：当前位置加2后对总页数取模
            int count = mIndicator.getViewPagerCount();
            int currentIndex = mIndicator.getCurrentItem();
            mIndicator.setPosition((currentIndex + 2) % count);
        }
        super.handleMessage(msg);
    }
}
