/*
 * Builds a chat input bar that switches among a text box, a hold-to-talk voice button, a paged
 * smiley grid and a paged grid of extra actions such as photo, file, location and link. The
 * constructor inflates the layout, fills the smiley and action data, builds both pagers, then
 * wires the listeners. The flags isEmotion, isVoice and isMore record which mode is open, and each
 * of the three toggle buttons clears the flags of the other two. Sending text, recording voice and
 * picking members are handed to outside callers through the listener interfaces and the host
 * activity or fragment, which must be set before the matching buttons are used. In group mode,
 * typing "@" opens a member picker, and atOther inserts the chosen members as markup that the
 * smiley parser renders.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ChangeFragmentEvent;
import com.minonix.iportal.msg.cluster.MsgClusterMembersActivity;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogMapActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogVideoActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InflateParams")
public class DialogContentView extends LinearLayout{
	private ImageView imEmotion;
	public ViewPager mPager;
	private MyPageAdapter mAdapter;
	@SuppressWarnings("rawtypes")
	private List<View> viewPages;
	private EditText dialogContent;
	private TextView dialogVoice;
	private ImageView moreView;
	private ImageView voiceSend;
	private LayoutInflater mInflater;
	private CirclePageIndicator cpIndicator,moreIndicator;
	private Context context;
	/**
	 * Smiley cells built by initData, one map per smiley with a Bitmap under "icon" and its index
	 * under "textItem"; MyPageAdapter slices this list 20 cells per page.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SmileyParser parser;
	private SendListerner sendListener;
	private MoreListerner moreListener;
	/**
	 * isEmotion, isVoice and isMore mark the open panel or voice mode and are flipped by the three
	 * toggle buttons; needSend is true while a voice press is held and turns false once the finger
	 * is dragged far enough up to cancel.
	 */
	private boolean isEmotion = false,isVoice = false,isMore = false,needSend = true;
	private ViewPager moreViewPager;
	
	private SherlockFragmentActivity activity;
	private SherlockFragment fragment;
	/**
	 * Start and current touch coordinates of the voice button; only the Y values decide whether
	 * the recording is cancelled.
	 */
	float oldX = 0,oldY = 0,newX = 0,newY = 0;
	/**
	 * Set by the emoji and more buttons on the first tap and cleared when the panel change
	 * finishes, so taps that arrive during the 200 ms delay are dropped.
	 */
	private boolean isClicking = false;
	/**
	 * Group mode is switched on only by setIsGroup; it enables @-mention handling and the notice
	 * action, and boxId is passed to the member picker.
	 */
	private boolean isGroup = false;
	private String boxId;
	/**
	 * Posted 200 ms after the keyboard is asked to hide; it swaps the action pager out for the
	 * smiley pager, puts the keyboard icon on the emoji button and releases the click guard.
	 */
	Runnable showEmotionPanel=new Runnable(){
		@Override
		public void run() {
			moreViewPager.setVisibility(View.GONE);
			moreIndicator.setVisibility(View.GONE);
			imEmotion.setImageResource(R.drawable.text_icon_dialog_msg);
			mPager.setVisibility(View.VISIBLE);
			cpIndicator.setVisibility(View.VISIBLE);
			isClicking = false;
		}};
	/**
	 * Mirror of showEmotionPanel: hides the smiley pager, shows the action pager, puts the
	 * keyboard icon on the more button and releases the click guard.
	 */
	Runnable showMorePanel=new Runnable(){
			@Override
			public void run() {
				mPager.setVisibility(View.GONE);
				cpIndicator.setVisibility(View.GONE);
				moreView.setImageResource(R.drawable.text_icon_dialog_msg);
				moreViewPager.setVisibility(View.VISIBLE);
				moreIndicator.setVisibility(View.VISIBLE);
				isClicking = false;
			}};
	
	public DialogContentView(Context context, AttributeSet attrs) {   
		super(context, attrs);
	    this.context = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view, so findViewById here and in initView finds its
		// children.
		View view = mInflater.inflate(R.layout.dialog_content_view, this, true);
	    
		// initData must run before initView, because MorePageAdapter is built over functionData.
		// The pagers are looked up inside initView, and the remaining views right below.
		initData();
		initView();
		
		imEmotion = (ImageView)view.findViewById(R.id.dialog_emotion_icon);
		dialogContent = (EditText)view.findViewById(R.id.dialog_content);
		dialogVoice = (TextView) view.findViewById(R.id.dialog_voice_btn);
		voiceSend = (ImageView) view.findViewById(R.id.dialog_voice_send);
		moreView = (ImageView) view.findViewById(R.id.dialog_more_icon);
		
		// Tapping the text box while either panel is open brings the keyboard back and collapses
		// that panel and its indicator, restoring the panel's own icon.
		dialogContent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(mPager.getVisibility() == View.VISIBLE){
					SoftInputUtil.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					isEmotion = false;
				}
				if(moreViewPager.getVisibility() == View.VISIBLE){
					SoftInputUtil.openSoftInput(dialogContent);
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);
					isMore = false;
				}
			}
		});
		
		// Same collapse as the click handler, but run when the box gains focus, for example after
		// requestFocus from the toggle buttons.
		dialogContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if(arg1){
					if(mPager.getVisibility() == View.VISIBLE){
						SoftInputUtil.openSoftInput(dialogContent);
						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);
						isEmotion = false;
					}
					if(moreViewPager.getVisibility() == View.VISIBLE){
						SoftInputUtil.openSoftInput(dialogContent);
						moreView.setImageResource(R.drawable.more_icon_dialog_msg);
						moreViewPager.setVisibility(View.GONE);
						moreIndicator.setVisibility(View.GONE);
						isMore = false;
					}
				}
			}
		});
		
		imEmotion.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignore the tap while a panel change is pending or while a voice recording runs.
				if(!isClicking && !DialogPersonActivity.isRecording){
					isClicking = true;
				}else{
					return;
				}
				if(!DialogPersonActivity.isRecording){
					// Opening the smiley panel: leave voice mode first so the text box is shown
					// and focused, hide the keyboard, then show the panel after the delay.
					if(!isEmotion){
						if(isVoice){
							dialogVoice.setVisibility(View.GONE);
							dialogContent.setVisibility(View.VISIBLE);
							voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
							dialogContent.requestFocus();
							isVoice = false;
						}
						SoftInputUtil.hideSoftInput(imEmotion);
						Handler handler=new Handler();   
						handler.postDelayed(showEmotionPanel, 200); 
						
					}else{
						// Closing the panel gives focus and the keyboard back to the text box at
						// once, so the click guard is released here rather than by the runnable.
						dialogContent.requestFocus();
						SoftInputUtil.openSoftInput(dialogContent);
						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);
						isClicking = false;
					}
					// Any smiley toggle ends action-panel mode; on opening, the action pager
					// itself is hidden by showEmotionPanel.
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					isMore = false;
					
					// Flipped after the branch, because the branch reads the old value.
					isEmotion = isEmotion ? false : true;
				}
			}
		});
		dialogContent.addTextChangedListener(new TextWatcher(){  
			// A rewrite computed in beforeTextChanged and applied in afterTextChanged, once the
			// edit has finished.
			private String pendingText;
			private int pendingSelection;
			@Override
			public void afterTextChanged(Editable s) {
				if(pendingText != null){
					String text = pendingText;
					// Cleared before setText, which fires this watcher again; with the field null
					// the nested call does nothing, so there is no loop.
					pendingText = null;
					dialogContent.setText(parser.replace(text, isGroup));
					dialogContent.setSelection(pendingSelection);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// When a deletion in group mode removes a span that starts with "<at" and ends
				// with ">", the whole mention goes: everything from the last "@" before the span
				// through the end of the span. Example: in "hi @Li<at .../> ok", deleting the tag
				// leaves "hi  ok" with the cursor at index 3, where the "@" was.
				if(isGroup){
					String t = s.subSequence(start, start+count).toString();
					if(t.startsWith("<at") && t.endsWith(">")){
						//删除字符
						String pre = s.subSequence(0, start).toString();
						int i = pre.lastIndexOf("@");
						if(i != -1){
							String del = s.subSequence(0, i).toString();
							String left = s.subSequence(start + count, s.length()).toString();
							pendingText = del + left;
							pendingSelection = i;
						}
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The right-hand button is the send button whenever the box has text, or always
				// when Urls.NanWaiTeacher is 1; otherwise it toggles voice mode. Its listener is
				// swapped together with the icon.
				if((dialogContent.getText() != null && !dialogContent.getText().toString().equals(""))){
					voiceSend.setImageResource(R.drawable.send_comment_detail);
					voiceSend.setOnClickListener(_sendListener);
				}else{
					if(Urls.NanWaiTeacher == 1){
						voiceSend.setImageResource(R.drawable.send_comment_detail);
						voiceSend.setOnClickListener(_sendListener);
					}else{
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						voiceSend.setOnClickListener(_voiceListener);
					}
				}
				// A single "@" typed in group mode hides the keyboard and opens the member picker
				// with request code 1; the chosen members come back through atOther.
				if(isGroup && before == 0 && count == 1 
						&& s.subSequence(start, start+1).toString().equals("@")){
					SoftInputUtil.hideSoftInput(imEmotion);
					MsgClusterMembersActivity.startActivity(activity, fragment,
							1, boxId);
				}
			}
		});
		
		moreView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				if(!isClicking && !DialogPersonActivity.isRecording){
					isClicking = true;
				}else{
					return;
				}
				if(!DialogPersonActivity.isRecording){
					// Opening hides the keyboard and shows the action panel after the delay;
					// closing brings the keyboard back and hides the panel at once.
					if(!isMore){
						SoftInputUtil.hideSoftInput(imEmotion);
						Handler handler=new Handler();   
						handler.postDelayed(showMorePanel, 200);
					}else{
						dialogContent.requestFocus();
						SoftInputUtil.openSoftInput(dialogContent);
						moreView.setImageResource(R.drawable.more_icon_dialog_msg);
						moreViewPager.setVisibility(View.GONE);
						moreIndicator.setVisibility(View.GONE);
						isClicking = false;
					}
					
					// Either way, voice mode and smiley mode end: the text box comes back and both
					// icons are reset.
					dialogVoice.setVisibility(View.GONE);
					dialogContent.setVisibility(View.VISIBLE);
					voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					isEmotion = false;
					isVoice = false;
					
					isMore = isMore ? false : true;
				}
			}
		});
		
		// Hold to talk: down starts a recording through voiceListener, up ends it, and each move
		// reports whether the release will send. voiceListener must be set before the first press,
		// and every event is consumed so the move and up events of the press reach this view.
		dialogVoice.setOnTouchListener( new View.OnTouchListener() { 
			Timer timer;
			boolean cancelled;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				 if (action == MotionEvent.ACTION_DOWN) {
					// cancelled marks the press as finished, so the timer and the up handler can't
					// both end the same recording.
					cancelled = false;
					needSend = true;
					oldX = event.getX();
					oldY = event.getY();
					voiceListener.setDown(v, event);
					dialogVoice.setText("松开发送");
					timer = new Timer();
					// After 60000 ms of holding, the recording is ended on the main thread with a
					// null view and event and the current needSend; the later up event is then
					// ignored.
					timer.schedule(new TimerTask(){
						public void run() {
							AsyncUtil.runOnMainThread(new Runnable(){
								@Override
								public void run() {
									if(!cancelled){
										voiceListener.setUp(null, null, needSend);
										dialogVoice.setText("按住说话");
										cancelled = true;
									}
								}});
							
						}},
					 60000);	
	            } else if(action == MotionEvent.ACTION_UP){
	            	if(!cancelled){
	            		// The timer is stopped before ending, so it cannot fire for this press.
	            		timer.cancel();
						voiceListener.setUp(v, event, needSend);
						dialogVoice.setText("按住说话");
	            	}
	            }else if(action == MotionEvent.ACTION_MOVE){
	            	if(!cancelled){
		            	newX = event.getX();
		            	newY = event.getY();
		            	// Dragging more than 150 pixels above the start point arms the cancel.
		            	// Example: down at y=400 and a move to y=230 give 170, so the release will
		            	// not send; moving back to y=300 gives 100, and sending is restored.
		            	if(oldY - newY > 150){
		            		dialogVoice.setText("松开手指，取消发送");
		            		needSend = false;
		            	}else{
		            		dialogVoice.setText("松开发送");
		            		needSend = true;
		            	}
		            	voiceListener.setMove(v, event, needSend);
	            	}
				 }
				return true; 
			}
		});
		// The parser is created here, after the listeners; it is first used when the text watcher
		// or a smiley click runs.
		parser = new SmileyParser(context); 
		
		// With Urls.NanWaiTeacher at 1, the action button is hidden and the right button starts as
		// send; otherwise it starts as the voice toggle.
		if(Urls.NanWaiTeacher == 1){
			moreView.setVisibility(View.GONE);
			voiceSend.setImageResource(R.drawable.send_comment_detail);
			voiceSend.setOnClickListener(_sendListener);
		}else{
			voiceSend.setOnClickListener(_voiceListener);
		}
		
		
	}
	
	public DialogContentView(Context context) {
		this(context, null);
		this.context = context;
	}
	
	/**
	 * Collapses both panels and resets both icons and flags; it does not touch the keyboard or
	 * voice mode.
	 */
	public void hideInputSoft(){
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		moreView.setImageResource(R.drawable.more_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);
		moreViewPager.setVisibility(View.GONE);
		moreIndicator.setVisibility(View.GONE);
		isEmotion = false;
		isMore = false;
	}
	/**
	 * Shows the keyboard for the text box and collapses the smiley panel, clearing both panel
	 * flags.
	 */
	public void openInputSoft(){
		SoftInputUtil.openSoftInput(dialogContent);
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);
		isEmotion = false;
		isMore = false;
	}
	/**
	 * Actions shown in the extra panel, built by initData and read through MorePageAdapter, which
	 * holds this same list rather than a copy.
	 */
	private List<MoreFunction> functionData = new ArrayList<MoreFunction>();
	
	/**
	 * Clears both lists before filling them, so a second call, as from setIsGroup, leaves no
	 * duplicates. The smileys are drawables named smiley_0 to smiley_99, looked up in the package
	 * named by SeuUtil.SUDY_TAG.
	 */
	private void initData() {
		items.clear();
		functionData.clear();
		
		for (int i = 0; i < 100; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			int templateId = getResources().getIdentifier("smiley_" + i,"drawable", SeuUtil.SUDY_TAG);
			Bitmap bt = BitmapFactory.decodeResource(getResources(), templateId);
			item.put("icon", bt);
			item.put("textItem", String.valueOf(i));//显示文字
			items.add(item);
		}
		
		// Each action pairs a title, a drawable resource id stored as a decimal string and parsed
		// back in MoreGridAdapter, and a click listener. Photo, location, link and video start an
		// activity for a result from the fragment if one is set, otherwise from the activity.
		MoreFunction function = new MoreFunction();
		function.setTitle("照片");
		function.setListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Photo picking is blocked while a recording runs; the result comes back with
				// request code 1000.
				if(!DialogPersonActivity.isRecording){
					if(fragment != null){
						fragment.startActivityForResult(new Intent(getContext(), SelectArticlePicWindow.class),1000);
					}else{
						activity.startActivityForResult(new Intent(getContext(), SelectArticlePicWindow.class),1000);
					}
				}
			}
		});
		function.setIconUrl("2130837765");
		functionData.add(function);
		
		function = new MoreFunction();
		function.setTitle("文件");
		function.setListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The file picker is started through the activity in both branches; only the
				// fragment argument differs.
				if(fragment != null){
					MsgFileSelectActivity.startActivity(activity, 1, fragment);
				}else{
					MsgFileSelectActivity.startActivity(activity, 1, null);
				}
			}

		});
		function.setIconUrl("2130837762");
		functionData.add(function);
		
		function = new MoreFunction();
		function.setTitle("位置");
		function.setListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(fragment != null){
					Intent intent = new Intent(activity, DialogMapActivity.class);
					fragment.startActivityForResult(intent,5019);
				}else{
					Intent intent = new Intent(activity, DialogMapActivity.class);
					activity.startActivityForResult(intent, 5019);
				}
			
			}
		});
		function.setIconUrl("2130837766");
		functionData.add(function);
		
		function = new MoreFunction();
		function.setTitle("链接");
		function.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fragment != null){
					Intent intent = new Intent(activity, DialogLinkActivity.class);
					fragment.startActivityForResult(intent,5020);
				}else{
					Intent intent = new Intent(activity, DialogLinkActivity.class);
					activity.startActivityForResult(intent, 5020);
				}
			}
		});
		function.setIconUrl("2130837763");
		functionData.add(function);
		
		//视频按钮是否显示
				String videoIsOpen = PreferenceUtil.getInstance(context).queryPersistSysString("videoIsOpen");
				// The video action is added only when the persisted setting videoIsOpen equals
				// "1".
				if(videoIsOpen != null && videoIsOpen.equals("1")){
					function = new MoreFunction();
					function.setTitle("视频");
					function.setListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(fragment != null){
								Intent intent = new Intent(activity, DialogVideoActivity.class);
								fragment.startActivityForResult(intent,5023);
							}else{
								Intent intent = new Intent(activity, DialogVideoActivity.class);
								activity.startActivityForResult(intent, 5023);
							}
						}
					});
					function.setIconUrl("2130837763");
					functionData.add(function);	
				}
		// The notice action is added only in group mode, so it joins the list only after
		// setIsGroup rebuilds it, because the constructor runs first. Its click posts a
		// ChangeFragmentEvent on the event bus.
		if(isGroup){
			function = new MoreFunction();
			function.setTitle("公告");
			function.setListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BusProvider.getInstance().post(new ChangeFragmentEvent());
				}
			});
			function.setIconUrl("2130837764");
			functionData.add(function);
		}
	}
	
	/**
	 * The smiley pager's page count is the size of viewPages, five, which at 20 smileys per page
	 * covers all 100; the views in that list only set the count, because MyPageAdapter inflates
	 * fresh pages.
	 */
	private void initView() {
		viewPages = new ArrayList<View>();
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i = 0;i < 5;i++){
			viewPages.add(mInflater.inflate(R.layout.item_view_pager_app,null));
		}
		mAdapter = new MyPageAdapter(viewPages);
		mPager = (ViewPager) findViewById(R.id.dialog_imageview_pager_apps);
		mPager.setAdapter(mAdapter);  
		mPager.setCurrentItem(0);
		
		cpIndicator = (CirclePageIndicator)findViewById(R.id.dialog_imageview_indicator_apps);
        cpIndicator.setViewPager(mPager);
        
        //更多设置 加号
        moreViewPager = (ViewPager)findViewById(R.id.dialog_view_pager_more);
		// The adapter keeps the functionData reference itself, so it reads whatever the list holds
		// when the pager asks for pages.
		MorePageAdapter morePageAdapter =  new MorePageAdapter(getContext(), functionData);
		moreViewPager.setAdapter(morePageAdapter);
		moreIndicator = (CirclePageIndicator)findViewById(R.id.dialog_indicator_more);
		moreIndicator.setViewPager(moreViewPager);
	}
	@SuppressWarnings("rawtypes")
	private class MyPageAdapter extends PagerAdapter {
			private List<View> mListViews;
			public MyPageAdapter(List<View> mListViews) {
				this.mListViews = mListViews;
			}

			@Override
			public int getCount() {
				return mListViews.size();
			}
			
			@Override
			public boolean isViewFromObject(View container, Object object) {
				return container == object;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Object instantiateItem(final View container, final int position) {
				List<Map<String, Object>> pageitems = new ArrayList<Map<String, Object>>();
				// Page p takes items p*20 to p*20+19, cut off at the end of the list; page 2 gets
				// smileys 40 to 59.
				for(int i = position*20; i < position*20 +20 && i < items.size();i++){
					Map<String, Object> hash = items.get(i);
					pageitems.add(hash);
				}
				// The Delete cell is appended after the page's smileys, which puts it at cell 20
				// on each full page; the click handler tests for that position.
				Map<String, Object> item = new HashMap<String, Object>();
				int templateId = getResources().getIdentifier(
						"del_btn_nor", "drawable", SeuUtil.SUDY_TAG);
				Bitmap bt = BitmapFactory.decodeResource(getResources(),
						templateId);
				item.put("icon", bt);
				item.put("textItem", "Delete");// 按钮文字
				pageitems.add(item);
				
				View view = mInflater.inflate(R.layout.item_view_pager_app, null);
				GridView emotionGrid = (GridView) view.findViewById(
						R.id.article_create_emotion);
				
				SimpleAdapter sadapter = new SimpleAdapter(getContext(),
						pageitems, R.layout.item_app_emotion, new String[] {
								"icon", },
						new int[] { R.id.item_app_emotion_image,  });
				// Binds only the "icon" key: the Bitmap is set on the image view, and returning
				// true stops SimpleAdapter from binding it itself.
				sadapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					
					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						if ((view instanceof ImageView)) {
							ImageView iv = (ImageView) view;
							Bitmap bmp = (Bitmap) data;
							iv.setImageBitmap(bmp);
						}
						return true;
					}
				});
						emotionGrid.setAdapter(sadapter);
						final int page = position;
						emotionGrid
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> arg0,
											View v, int position, long id) {
										// The grid position maps back to the smiley index: page 2,
										// cell 5 gives 45, used as an index into the
										// R.array.smiles strings.
										int emo_id = page*20 + position ;
										if(position != 20){
											// 将点击的表情插入文本框光标位置
											int index = dialogContent.getSelectionStart(); // 获取光标所在位置
											String iconStr = getResources()
													.getStringArray(R.array.smiles)[emo_id]
													.toString();
											// The smiley code is inserted at the cursor, the whole
											// text is re-parsed so the new code is drawn, and the
											// cursor is placed after the inserted code.
											dialogContent.getText().insert(index,iconStr );
											dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
											
											dialogContent.setSelection(index + iconStr.length());
										}else{
											//删除表情
											int index = dialogContent.getSelectionStart(); // 获取光标所在位置
											String s = dialogContent.getText().toString();
											// Delete removes the text just before the cursor: a
											// whole smiley code if that text ends with one, else
											// one character. Nothing happens at the start of the
											// text or in an empty box.
											if(s != null && s.length() >0){
												String prevs = s.substring(0, index);
												if(prevs != null && prevs.length() > 0){
													String afters = s.substring(index, s.length());
													
													String[] emotions = getResources().getStringArray(R.array.smiles);
													int length = 1; //删除文字的个数（表情长度）
													// Every code is checked, and the last matching one
													// in R.array.smiles sets the length.
													for(String str : emotions){
														if(prevs.endsWith(str)){
															length = str.length();
														}
													}
													prevs = prevs.substring(0, prevs.length() - length);
													s = prevs + afters;
													// Example: with "ab" and then a four-character code
													// before the cursor at 6, length is 4 and the cursor
													// moves to 2.
													index = index - length;
													dialogContent.setText(parser.replace(s, isGroup));
													dialogContent.setSelection(index);
												}
											}
										}
									}
								});
	
						((ViewPager) container).addView(emotionGrid, 0);
						return emotionGrid;
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return super.getPageTitle(position);
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
			}
		};
	
	/**
	 * The send callback receives the box text when send is pressed and must be set before that.
	 */
	public void setSendListerner(SendListerner sendListener){
		this.sendListener = sendListener;
	}
	public void setMoreListerner(MoreListerner moreListener){
		this.moreListener = moreListener;
	}
	public void setVoiceListener(VoiceListener voiceListener){
		this.voiceListener = voiceListener;
	}
	
	public static interface SendListerner{
		public void sendClick(String content);
	}
	
	public static interface MoreListerner{
		public void moreClick();
	}
	private VoiceListener voiceListener;
	/**
	 * Receives the hold-to-talk gesture: setDown on press, setMove with the current send decision,
	 * and setUp once per press, from the finger release or from the 60-second timer with a null
	 * view and event.
	 */
	public static interface VoiceListener{
		public void setDown(View v,MotionEvent event);
		public void setUp(View v,MotionEvent event,boolean needSend);
		public void setMove(View v,MotionEvent event,boolean needSend);
	}
	
	
	OnClickListener _sendListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Text longer than 500 characters after trimming is refused with a toast; otherwise
			// the untrimmed text goes to sendListener and the box is cleared.
			if(dialogContent.getText().toString().trim().length() > 500){
				ToastUtil.show("输入的长度超过最大长度");
			}else{
				sendListener.sendClick(dialogContent.getText().toString());
				dialogContent.setText("");
			}
		}
	};
	
	/**
	 * Unless a recording runs, toggles between voice and text mode. Entering voice mode hides the
	 * smiley panel and the keyboard and shows the hold-to-talk button; leaving it shows and
	 * focuses the text box with the keyboard. Both ways close the action panel.
	 */
	OnClickListener _voiceListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!DialogPersonActivity.isRecording){
				if(isVoice){
					dialogVoice.setVisibility(View.GONE);
					dialogContent.setVisibility(View.VISIBLE);
					voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);
				}else{
					if(isEmotion){
						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);
					}
					SoftInputUtil.hideSoftInput(imEmotion);
					dialogVoice.setVisibility(View.VISIBLE);
					dialogContent.setVisibility(View.GONE);
					voiceSend.setImageResource(R.drawable.text_icon_dialog_msg);
				}
				
				moreViewPager.setVisibility(View.GONE);
				moreIndicator.setVisibility(View.GONE);
				moreView.setImageResource(R.drawable.more_icon_dialog_msg);
				isEmotion = false;
				isMore = false;
				
				isVoice = isVoice ? false : true;
			}
		}
	};
	
	/**
	 * The activity starts the action screens and the member picker, so it must be set before those
	 * are used.
	 */
	public void setActivity(SherlockFragmentActivity context){
		activity = context;
	}
	public void setFragment(SherlockFragment context){
		fragment = context;
	}
	/**
	 * Enables group mode, then rebuilds the data lists so that the notice action is included.
	 */
	public void setIsGroup(String _boxId){
		isGroup = true;
		boxId = _boxId;
		initData();
		requestLayout();
	}
	public void atOther(ArrayList<ClusterMember> members){
		if(members != null){
			boolean first = true;
			for(ClusterMember member : members){
				int selectionStart = dialogContent.getSelectionStart(); 
				String userName = "@" + member.getUserName();
				String text = "<at uid=\"" + member.getUserId() + "\" uxid=\"" + member.getUxId() + "\" name=\"" + member.getUserName() + "\"/>";
				if(first){
					dialogContent.getText().replace(selectionStart - 1,selectionStart,userName+text);
				}else{
					dialogContent.getText().insert(selectionStart, userName+text);
				}
				dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
				if(first){
					// Example: "@" typed at index 4 leaves the cursor at 5; for the name "Li" and
					// a 40-character tag, the cursor goes to 5+3+40-1 = 47.
					dialogContent.setSelection(selectionStart + userName.length() + text.length() - 1);
				}else{
					dialogContent.setSelection(selectionStart + userName.length() + text.length());	
				}
				first = false;
			}
		}
	}
	public EditText getEditText(){
		return dialogContent;
	}
	/**
	 * One entry in the action panel; iconUrl holds a drawable resource id as a decimal string, not
	 * a web address.
	 */
	class MoreFunction{
		private String title;
		private String iconUrl;
		private View.OnClickListener listener;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getIconUrl() {
			return iconUrl;
		}
		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}
		public View.OnClickListener getListener() {
			return listener;
		}
		public void setListener(View.OnClickListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Action pager adapter that shows eight actions per page.
	 */
	class MorePageAdapter extends PagerAdapter {
		
		private List<MoreFunction> functions;
		private Context ctx;
		private LayoutInflater inflater;
		
		public MorePageAdapter(Context ctx,List<MoreFunction> data) {
			this.ctx = ctx;
			this.functions = data;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// Rounds up: 4 actions give 3/8+1 = 1 page and 9 give 8/8+1 = 2; an empty list gives
			// -1/8+1, which is also 1 because integer division gives 0.
			return (functions.size() - 1) / 8 + 1;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}
		
		@Override
		public Object instantiateItem(final View container,final int position) {
			List<MoreFunction> subFunctions = new ArrayList<MoreFunction>();
			// Page p takes actions p*8 to p*8+7, stopping at the end of the list; with 9 actions,
			// page 1 gets only index 8.
			for(int i = position * 8;i < (position + 1) * 8 ? (i < functions.size()?true:false):false;i++){
				MoreFunction function = functions.get(i);
				subFunctions.add(function);
			}
			View view = inflater.inflate(R.layout.item_view_pager_more_func, null);
			GridView moreFuncView = (GridView)view.findViewById(R.id.item_more_func_gridview);
			moreFuncView.setAdapter(new MoreGridAdapter(ctx,subFunctions));
			((ViewPager) container).addView(view);
			return view;
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page whenever its data set is
			// reported changed.
			return POSITION_NONE;
		}
		@Override
		public void destroyItem(final View container, final int position, final Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
	
	class MoreGridAdapter extends BaseAdapter{
		private List<MoreFunction> functions;
		private LayoutInflater inflater;
		
		public MoreGridAdapter(Context ctx,List<MoreFunction> data){
			this.functions = data;
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return functions.size();
		}
		@Override
		public Object getItem(int position) {
			return functions.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View covertView, ViewGroup parent) {
			MoreFunction function = functions.get(position);
			View v;
			MoreHolder holder;
			// A recycled cell reuses the holder stored in its tag; the tag is written on every
			// call, so a new cell gets its holder too. The click listener is reattached each time
			// because a recycled cell may have shown another action.
			if(covertView == null){
				v = inflater.inflate(R.layout.item_more_func, null,false);
				holder = new MoreHolder();
				holder.iconView = (ImageView)v.findViewById(R.id.item_icon_more);
				holder.titleView = (TextView)v.findViewById(R.id.item_title_more);
			}else{
				v = covertView;
				holder = (MoreHolder)covertView.getTag();
			}
			holder.titleView.setText(function.getTitle());
			v.setOnClickListener(function.getListener());
			// The icon string is parsed back to an int resource id; a non-numeric string throws
			// NumberFormatException.
			holder.iconView.setImageResource(Integer.parseInt(function.getIconUrl()));
			v.setTag(holder);
			return v;
		}
		
		class MoreHolder{
			ImageView iconView;
			TextView titleView;
		}
		
	}
	public String getContent() {
		return dialogContent.getText().toString();
	}
	public void setContent(String input){
		// Null or empty input is ignored and the current text is kept; otherwise the text is
		// replaced and the cursor moved to its end.
		if(!TextUtils.isEmpty(input)){
			dialogContent.setText(input);
			dialogContent.setSelection(input.length());		
		}
	}

}
