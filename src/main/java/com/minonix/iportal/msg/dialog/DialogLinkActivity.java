package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

public class DialogLinkActivity extends SudyActivity {

	private TextView msgLinkContent;
	private EditText linkEdittext; // 链接编辑框
	
	private ImageView clearImgView; // @ 清除
	private TextView effectPreview; // @ 效果预览
	
	private LinearLayout msgLinkLayout; // @ 效果预览 链接布局
	private TextView msgLinkTitle; // @ 效果预览 链接标题
	private TextView msgLinkSummary; // @ 效果预览 链接概要
	private ImageView msgLinkIcon; // @ 效果预览 链接缩略图
	
	private DisplayImageOptions photoOptions;
	/**
	 * Set each time the preview button is pressed with a valid URL; holds the fetched title,
	 * summary, href and thumbnail.
	 */
	private ChatLink chatLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because findViewById returns views only from the
		// inflated content.
		setContentView(R.layout.activity_link_select);
		initActionBar();

		//View、监听初始化
		initView();
		// Runs after initView, since the listeners are attached to views that initView looks up.
		initEvent();
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		msgLinkContent = (TextView) findViewById(R.id.msg_link_content);
		linkEdittext = (EditText) findViewById(R.id.link_edittext);
		
		clearImgView = (ImageView) findViewById(R.id.clear_sc);
		effectPreview = (TextView) findViewById(R.id.effect_preview);
				
		msgLinkLayout = (LinearLayout) findViewById(R.id.msg_link_layout);
		msgLinkTitle = (TextView) findViewById(R.id.msg_link_title);
		msgLinkSummary = (TextView) findViewById(R.id.msg_link_summary);
		msgLinkIcon = (ImageView) findViewById(R.id.msg__link_icon);
		
		// The same placeholder is shown while a thumbnail loads and when it fails. Loaded images
		// are kept in memory and on disk.
		photoOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.app_icon_bg) // resource or drawable
        .showImageOnFail(R.drawable.app_icon_bg) // resource or drawable
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(new SimpleBitmapDisplayer())
        .build();
		

		// 从剪切板中获取url，若获取不到，则默认填充“http://”
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);   
		// The description is null when the clipboard is empty. Only plain-text clips are read, and
		// only their first item.
		if( clipboard.getPrimaryClipDescription() != null &&
			clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){   
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			// Copied only when the text is non-empty and passes SeuUtil.isUrl, so other copied
			// text is ignored.
			if(item.getText()!=null && !item.getText().toString().equals("") && SeuUtil.isUrl(item.getText().toString())){
				linkEdittext.setText(item.getText().toString());
			}
	    }
		
		// Applies only when nothing was copied. The cursor is put after the prefix, at position 7,
		// so typing continues the address.
		if(linkEdittext.getText().toString().length() == 0){
			String pre = "http://";
			linkEdittext.setText(pre);
			linkEdittext.setSelection(pre.length());
		}
	}

	// 按键事件
	private void initEvent() {
		clearImgView.setOnClickListener(clearListener);
		// 点击“效果预览”
		effectPreview.setOnClickListener(effectPreviewListener);

	}

	private View.OnClickListener effectPreviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Trimmed so that surrounding spaces do not fail the URL check. The send button uses
			// the same check.
			String linkUrl = linkEdittext.getText().toString().trim();
			if (SeuUtil.isUrl(linkUrl)) {
				HtmlUtil htmlUtil = new HtmlUtil(linkUrl);
				chatLink = htmlUtil.grabLink();
				// A thumbnail source picks the card layout. Empty title or summary falls back to
				// the href, so a page without a title shows its address in the title row.
				if (chatLink.getThumb().getSrc() != null) {
					effectPreview.setVisibility(View.GONE);
					msgLinkContent.setVisibility(View.GONE);
					msgLinkLayout.setVisibility(View.VISIBLE);
					String title;
					if (chatLink.getTitle() != null && chatLink.getTitle().length() > 0) {
						title = chatLink.getTitle();
					} else {
						title = chatLink.getHref();
					}
					msgLinkTitle.setText(title);
					
					String summary;
					if (chatLink.getSummary() != null && chatLink.getSummary().length() > 0) {
						summary = chatLink.getSummary();
					} else {
						summary = chatLink.getHref();
					}
					msgLinkSummary.setText(summary);
					
					ImageLoader.getInstance().displayImage(chatLink.getThumb().getSrc(), msgLinkIcon, photoOptions, null);
				} else {
					effectPreview.setVisibility(View.GONE);
					msgLinkLayout.setVisibility(View.GONE);
					msgLinkContent.setVisibility(View.VISIBLE);
					// Text mode tries the title first, then the summary, then the URL as typed.
					if (chatLink.getTitle() != null && chatLink.getTitle().length() > 0) {
						msgLinkContent.setText(chatLink.getTitle());
					} else if (chatLink.getSummary() != null && chatLink.getSummary().length() > 0) {
						msgLinkContent.setText(chatLink.getSummary());
					} else {
						msgLinkContent.setText(linkUrl);
					}
					msgLinkContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				}
			} else {
				toast("请输入正确的URL");
			}
		}
	};

	// 点击“重置”
	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			linkEdittext.setText("");
			effectPreview.setVisibility(View.VISIBLE);
			msgLinkContent.setVisibility(View.GONE);
			msgLinkLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * The left button finishes the screen, the centre shows the title text, and the right "send"
	 * text triggers rightListener.
	 */
	private void initActionBar(){
		//ActionBar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("发链接 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("发送", 0);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener rightListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			String linkUrl = linkEdittext.getText().toString().trim();
			// Validated again because the text may have been edited after the preview. An invalid
			// URL shows a toast and keeps the screen open.
			if (SeuUtil.isUrl(linkUrl)) {
				intent.putExtra("linkUrl", linkUrl);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				toast("请输入正确的URL");
			}
		}
	};
	
	/**
	 * 与activity生命周期一致
	 */
	@Override
	protected void onResume() {
		// Image loading is resumed and paused together with the activity, so thumbnails do not
		// load while the screen is in the background.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}
