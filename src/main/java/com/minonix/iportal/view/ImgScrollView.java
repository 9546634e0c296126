/*
 * Scroll view whose first child is a LinearLayout topped by a RelativeLayout that holds an
 * ImageView. Pulling down while the content is at the top stretches that header to at most 1.5
 * times its starting height. On release, handler messages shrink it back in steps. Scrolling fades
 * an attached view group's background from transparent to opaque in the action-bar color and
 * reports title visibility and scroll offset to the listener. The header's starting height is read
 * once, on the first move, and the touch, handler and scroll code all share it.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;

/**
 * 带固定高度ImageView的 ScrollView
 */
public class ImgScrollView extends ScrollView {
	private TitleChangeListener listener;
	private ViewGroup viewGroup;
	/**
	 * True when the content's top in the window equals the status-bar height, meaning it is not
	 * scrolled. Only then does pulling down stretch the header.
	 */
	boolean isTop=false;
	boolean hasGetHeight=false;
	/**
	 * Starting header height, captured on the first move. While it is zero, the bar stays
	 * transparent and the shrink loop does nothing.
	 */
	float imageHeight=0;
	/**
	 * Y of the last touch event. It is reset to 0 on release, and a zero value makes the next move
	 * only record its position.
	 */
	float downY=0;
	float moveY=0;

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(ImgScrollView.this.getChildAt(0) instanceof LinearLayout){
					LinearLayout vg=(LinearLayout) ImgScrollView.this.getChildAt(0);
					if(vg.getChildCount()>0){
						RelativeLayout iv=(RelativeLayout)vg.getChildAt(0);
						ViewGroup.LayoutParams lp=iv.getLayoutParams();
						int nowHeight=lp.height;
						int height=(int) (nowHeight-imageHeight);
						if(height>0 && imageHeight>0){
							if((height-imageHeight/6)<0){
								lp.height=(int) imageHeight;
							}else{
								lp.height=(int) (nowHeight-imageHeight/6);
							}
							iv.setLayoutParams(lp);
							mHandler.sendEmptyMessage(1);
						}
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 设置头部图片的背景资源
	 * 
	 * @param resourceId
	 */
	public void setHeadImageResource(int resourceId) {
		if(ImgScrollView.this.getChildAt(0) instanceof LinearLayout){
			LinearLayout vg=(LinearLayout) ImgScrollView.this.getChildAt(0);
			if(vg.getChildCount()>0){
				RelativeLayout iv=(RelativeLayout)vg.getChildAt(0);
				if(iv.getChildCount()>0){
					ImageView im=(ImageView)iv.getChildAt(0);
					im.setBackgroundResource(resourceId);
				}
			}
		}
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 第一次按下的位置
				downY=ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// 离开后原size
				downY=0;
				// The release starts the shrink loop that returns the header to its starting size.
				mHandler.sendEmptyMessage(1);
				break;
			case MotionEvent.ACTION_MOVE:
				if(ImgScrollView.this.getChildAt(0) instanceof LinearLayout){
					int[] location1 = new int[2];
					LinearLayout vg=(LinearLayout) ImgScrollView.this.getChildAt(0);
					vg.getLocationInWindow(location1);
					if (location1[1] == DeviceInfo.statusHeight) {
						isTop=true;
					}else{
						isTop=false;
					}
					// The height is captured only once, so the stretched height is never taken as
					// the new baseline.
					if(vg.getChildCount()>0 && hasGetHeight==false){
						RelativeLayout iv=(RelativeLayout)vg.getChildAt(0);
						ViewGroup.LayoutParams lp=iv.getLayoutParams();
						imageHeight=lp.height;
						hasGetHeight=true;
					}
				}
				
				moveY=ev.getY();
				if(moveY>downY && isTop){
					if(downY==0){
					}else{
						if(ImgScrollView.this.getChildAt(0) instanceof LinearLayout){
							LinearLayout vg=(LinearLayout) ImgScrollView.this.getChildAt(0);
							if(vg.getChildCount()>0){
								RelativeLayout iv=(RelativeLayout)vg.getChildAt(0);
								ViewGroup.LayoutParams lp=iv.getLayoutParams();
								// 判断是否已经放大到最大
								if (lp.height < imageHeight * 1.5) {
									// 修改头像大小
									lp.height += (moveY - downY) / 2;
									if (lp.height > imageHeight * 1.5) {
										lp.height = (int) (imageHeight * 1.5);
									}
									// 重新设置大小
									iv.setLayoutParams(lp);
								}
							}
						}
						
					}
				}
				// Each move is measured from the previous event, not from the original press.
				downY=moveY;
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The code assumes the color text is in #AARRGGBB form. substring(3) drops the '#' and the
		// alpha digits, so start and end share the same RGB with alpha 00 and ff.
		CharSequence s = getResources().getText(R.color.actionbar_bg_normal);
		String s2 = s.toString();
		String startColor = "00" + s2.substring(3);
		String endColor = "ff" + s2.substring(3);
		if(viewGroup!=null){
			if(imageHeight==0){
				viewGroup.setBackgroundColor(Color.parseColor("#"+startColor));
			}else{
				int titleHeight = UICommonUtil.dp2px(getContext(), 50);
				// With a 50dp title bar, the bar stays transparent until the scroll passes half
				// the header minus the bar. It becomes opaque, and the title shows, once the
				// scroll passes the full header minus the bar.
				if(t<(imageHeight/2)-titleHeight){
					viewGroup.setBackgroundColor(Color.parseColor("#"+startColor));
					listener.onTitleChange(false);
				}else if((t-imageHeight+titleHeight)>0){
					viewGroup.setBackgroundColor(Color.parseColor("#"+endColor));
					listener.onTitleChange(true);
				}else{
					// 计算得到当前的 alpha 的比例值
					double def =(t+titleHeight-(imageHeight/2))/(imageHeight/2);
					int currentColor = (int)(Integer.parseInt(startColor.substring(0, 2),16) +
							(Integer.parseInt(endColor.substring(0, 2),16) - Integer.parseInt(startColor.substring(0, 2),16))*def);
					String result = Integer.toHexString(currentColor);
					// toHexString drops leading zeros, so small alphas are padded back to two
					// digits to keep an eight-digit color.
					if (result.length() == 1) {
						result = "0" + result;
					}
					viewGroup.setBackgroundColor(Color.parseColor("#"+ result + endColor.substring(2) ));
					listener.onTitleChange(false);
				}
				// The offset is reported only once a view group is set and the header height is
				// known.
				listener.onScrollChanged(t,imageHeight);
			}
		}
	}

	public interface TitleChangeListener {
		/**
		 * 回调方法，获取ScrollView滑动的距离
		 * 
		 * @param y
		 *            ： 当前ScrollView距离顶部所滑动的距离
		 */
		public void onScrollChanged(int y,float imageHeight);

		/**
		 * 回调方法，设置 title 是否显示
		 * 
		 * @param isShow
		 */
		public void onTitleChange(boolean isShow);
	}

	public void setViewGroup(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	public TitleChangeListener getTitleChangeListener() {
		return listener;
	}

	public void setTitleChangeListener(TitleChangeListener listener) {
		this.listener = listener;
	}
}
