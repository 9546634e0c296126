/*
 * Hosts a two-tab messaging screen: a custom action bar holds two center tabs that switch a
 * child-fragment container between a conversation list and a contacts list, plus side buttons that
 * open the zxing capture activity or a contact search / add-friend screen. onCreateView sets up
 * the action bar, creates both child fragments, shows one according to the static loadType, then
 * wires the click listeners. leftChose and rightChose are kept opposite, and each tab click flips
 * both, restyles the tabs and calls switchFragment. While resumed, a ReloadConvFragmentEvent from
 * the bus returns the screen to the conversation tab. Urls.NanWaiTeacher == 1 changes tab labels,
 * the contacts fragment type and the right button.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.msg.Launch;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class MsgMainFragment extends SudyFragment {
	private SherlockFragment currentFragment;
	private ConversationFragment msgFragment;
	private SudyFragment contactFragment;
	private LinearLayout lay1;
	private LinearLayout leftll;
	private LinearLayout rightll;
	private ImageView leftImageView;
	private TextView centerTextView1;
	private TextView centerTextView2;
	private ImageView rightImageView;
	private boolean leftChose = true;
	private boolean rightChose = false;
	private SherlockFragmentActivity mCtx;
	/**
	 * Static, so it is shared by every instance and can be set before the view is built: 1 shows
	 * conversations and 2 shows contacts, and onCreateView resets it to 1 so the choice affects
	 * only one view creation.
	 */
	public static int loadType = 1;
	private PopupWindow showPopwindow;
	private List<Launch> data = new ArrayList<Launch>();
	private MsgLaunchAdapter adapter;

	public static MsgMainFragment newInstance() {
		MsgMainFragment fragment = new MsgMainFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity or this cast throws; mCtx is later used both
		// for the action bar and for finding the action bar's views.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so layout parameters on the XML root are ignored.
		View view = inflater.inflate(R.layout.fragment_msg_temp, null);
		initActionBar();
		loadFragments();
		if (loadType == 1) {
			loadCurrentFragment(msgFragment);
		} else if (loadType == 2) {
			loadCurrentFragment(contactFragment);
			// Repeats the contacts-tab click handling, but the fragment was already placed with
			// loadCurrentFragment, because nothing has been added to the container yet and
			// switchFragment would have nothing to hide.
			if (!rightChose) {
				leftChose = !leftChose;
				rightChose = !rightChose;
				centerTextView2
						.setBackgroundResource(R.drawable.msg_header_bg2_right_pressed);
				centerTextView1
						.setBackgroundResource(R.drawable.msg_header_bg2_left_normal);
				if (Urls.NanWaiTeacher == 1) {
					rightll.setVisibility(View.VISIBLE);
				}
			}
		}
		loadType = 1;
		// Must run after initActionBar, which assigns the views that get the listeners.
		initEvents();
		return view;
	}

	private void initActionBar() {
		ActionBar actionBar = mCtx.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_base_2);

		// The custom action bar view belongs to the activity, not to this fragment's layout, so
		// lookups go through mCtx.
		leftll = (LinearLayout) mCtx
				.findViewById(R.id.left_actionbar_base_2);
		rightll = (LinearLayout) mCtx
				.findViewById(R.id.right_actionbar_base_2);
		leftImageView = (ImageView) mCtx
				.findViewById(R.id.leftFun_actionbar_base_2);
		centerTextView1 = (TextView) mCtx
				.findViewById(R.id.title_actionbar_base_2);
		centerTextView2 = (TextView) mCtx
				.findViewById(R.id.title_actionbar_icon_base_2);
		rightImageView = (ImageView) mCtx
				.findViewById(R.id.rightFun_actionbar_base_2);

		leftll.setBackgroundResource(R.drawable.app_bg);
		rightll.setBackgroundResource(R.drawable.app_bg);
		
		rightImageView.setVisibility(View.VISIBLE);
		rightImageView.setImageResource(R.drawable.start_somthing_btn);
		leftImageView.setImageResource(R.drawable.search_add_friend_btn);

		centerTextView1.setText("消息");
		centerTextView1.setBackgroundResource(R.drawable.msg_header_bg2_left_pressed);
		
		if (Urls.NanWaiTeacher == 1) {
			centerTextView2.setText("通讯录");
		}else{
			centerTextView2.setText("联系人");
		}
		centerTextView2
				.setBackgroundResource(R.drawable.msg_header_bg2_right_normal);
		// In teacher mode both side buttons start hidden; the right one is shown only while the
		// contacts tab is selected.
		if (Urls.NanWaiTeacher == 1) {
			leftll.setVisibility(View.INVISIBLE);
			rightll.setVisibility(View.INVISIBLE);
			rightImageView.setImageResource(R.drawable.search);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registering in onResume and unregistering here means bus events reach this fragment only
		// while it is resumed, and each register is paired with one unregister.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Subscribe
	public void onReciveEvent(ReloadConvFragmentEvent event) {
		// The listener ignores its view argument, so null is passed; nothing happens if the
		// conversation tab is already selected.
		centerTextView1Listener.onClick(null);
	}

	private void loadFragments() {
		loadMsgFragment();
		loadContactFragment();
	}

	/**
	 * A new instance is made on every onCreateView, so each view creation starts with fresh child
	 * fragments.
	 */
	private void loadMsgFragment() {
		msgFragment = ConversationFragment.newInstance();
	}

	private void loadContactFragment() {
		if (Urls.NanWaiTeacher == 1) {
			contactFragment = ContactsFragmentTeacher.newInstance();
		} else {
			contactFragment = ContactsFragment.newInstance();
		}
	}

	/**
	 * replace removes whatever is in the container, and commitAllowingStateLoss lets the commit go
	 * through even after state was saved, at the risk of the change not being restored.
	 */
	private void loadCurrentFragment(SherlockFragment fragment) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.layout_for_replace, fragment);
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}

	/**
	 * @param from
	 *            要隐藏的frame
	 * @param to
	 *            要显示的frame
	 */
	public void switchFragment(SherlockFragment from, SherlockFragment to) {
		// Hiding rather than removing keeps the hidden fragment's views and state; the target is
		// added on its first use and only shown afterwards, and switching to the current fragment
		// does nothing.
		if (currentFragment != to) {
			currentFragment = to;
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			if (!to.isAdded()) {
				ft.hide(from).add(R.id.layout_for_replace, to).commit(); // 隐藏当前的frame，添加下一个到Activity的布局容器层
			} else {
				ft.hide(from).show(to).commit(); // 隐藏当前的frame，显示下一个
			}
		}
	}

	public SherlockFragment getCurrentFragment() {
		return currentFragment;
	}

	private void initEvents() {
		leftll.setOnClickListener(backListener);
		rightll.setOnClickListener(rightListener);
		centerTextView1.setOnClickListener(centerTextView1Listener);
		centerTextView2.setOnClickListener(centerTextView2Listener);
	}

	private View.OnClickListener centerTextView1Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only acts when the left tab is not already selected, which keeps leftChose and
			// rightChose opposite after the flip.
			if (!leftChose) {
				leftChose = !leftChose;
				rightChose = !rightChose;
				centerTextView1
						.setBackgroundResource(R.drawable.msg_header_bg2_left_pressed);
				centerTextView2
						.setBackgroundResource(R.drawable.msg_header_bg2_right_normal);
				switchFragment(currentFragment, msgFragment);
				if (Urls.NanWaiTeacher == 1) {
					rightll.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	private View.OnClickListener centerTextView2Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mirror of the left tab handler: it flips both flags, marks the right tab pressed and
			// shows the contacts fragment.
			if (!rightChose) {
				leftChose = !leftChose;
				rightChose = !rightChose;
				centerTextView2
						.setBackgroundResource(R.drawable.msg_header_bg2_right_pressed);
				centerTextView1
						.setBackgroundResource(R.drawable.msg_header_bg2_left_normal);
				switchFragment(currentFragment, contactFragment);
				if (Urls.NanWaiTeacher == 1) {
					rightll.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Bound to the left action bar button by initEvents.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
			mCtx.startActivity(intent);
		}
	};

	/**
	 * Tracks which way the right icon was last rotated; closePopWindow toggles it after each
	 * rotation.
	 */
	private boolean isOpen = false;
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Urls.NanWaiTeacher == 1) {
				Intent intent = new Intent(mCtx,
						SearchContactActivity.class);
				// Teacher mode opens contact search with a deptId of 0 and request code 3032,
				// otherwise the add-friend screen opens with 5012; onActivityResult only forwards
				// to the superclass, so neither result is handled here.
				intent.putExtra("deptId", 0L);
				startActivityForResult(intent, 3032);
			} else {
				Intent intent = new Intent(mCtx, MsgFriendsAddActivity.class);
				startActivityForResult(intent, 5012);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取弹出菜单的数据
	 */
	private void initDataPopWindow() {
		// Clearing first means repeated calls rebuild the same seven entries instead of appending
		// duplicates; the adapter is notified only after all of them are added.
		data.clear();
		Launch item = new Launch();
		item.setName("添加好友");
		item.setLogo(R.drawable.icon_add_friend);
		data.add(item);

		item = new Launch();
		item.setName("发起聊天");
		item.setLogo(R.drawable.icon_add_conv);
		data.add(item);

		item = new Launch();
		item.setName("发起文件");
		item.setLogo(R.drawable.icon_add_file);
		data.add(item);

		item = new Launch();
		item.setName("发起公告");
		item.setLogo(R.drawable.icon_add_notice);
		data.add(item);

		item = new Launch();
		item.setName("发起投票");
		item.setLogo(R.drawable.icon_add_vote);
		data.add(item);

		item = new Launch();
		item.setName("发起活动");
		item.setLogo(R.drawable.icon_add_activity);
		data.add(item);

		item = new Launch();
		item.setName("发起问卷");
		item.setLogo(R.drawable.icon_add_question);
		data.add(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 关闭窗口
	 */
	private void closePopWindow() {
		// The rotation direction depends on isOpen before it flips: for example, with isOpen false
		// the icon turns left 45 degrees and isOpen becomes true, so the next call turns it right.
		showPopwindow.dismiss();
		if (!isOpen) {
			AnimationUtil.rotateLeft45(rightImageView);
		} else {
			AnimationUtil.rotateRight45(rightImageView);
		}
		isOpen = !isOpen;
	}

	private View.OnClickListener dismissPopListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			closePopWindow();
		}
	};

	/**
	 * Holds a reference to the list it is given, so changes made to that list show up after
	 * notifyDataSetChanged.
	 */
	private class MsgLaunchAdapter extends BaseAdapter {

		private List<Launch> data;
		private LayoutInflater inflater;
		private Context ctx;

		public MsgLaunchAdapter(Context ctx, List<Launch> data) {
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids follow list order and change when entries
			// move.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = null;
			Launch item = (Launch) getItem(position);
			// A new row is inflated and its child views cached in a ViewHolder tag only when there
			// is no recycled row; recycled rows reuse the cached views and are just rebound below.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_launch, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) view
						.findViewById(R.id.item_icon_launch);
				holder.name = (TextView) view
						.findViewById(R.id.item_title_launch);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(item.getName());
			holder.headImg.setImageResource(item.getLogo());
			return view;
		}

		private class ViewHolder {
			ImageView headImg;
			TextView name;

		}

	}

	/**
	 * doInBackground does no work, so onPostExecute runs on the UI thread almost at once.
	 */
	class SaveScreenShotTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The background is set to SeuUtil.blur(mCtx) only when lay1 has been assigned;
			// otherwise the task ends without changing anything.
			if (null != lay1) {
				lay1.setBackgroundDrawable(SeuUtil.blur(mCtx));
			}
		}

	}
}
