/*
 * Runs a file picker with two tabs, recent files and local files, each held as a fragment and
 * swapped under a custom action bar. It either returns the chosen files to the caller as a
 * ChatFile list (FROM_TYPE_1) or lets the user delete them in edit mode (FROM_TYPE_2). Selection
 * state is kept in static fields (fileItemSelectList, fromType, isEdit) and in FileUtil's
 * allFilesSize and allFilesCount, and this class only reads and clears it. MsgFilesSelectEvent
 * posts from the bus refresh the send and delete bars from those totals. exitActivity resets the
 * static state on every exit path.
 */
package com.minonix.iportal.msg.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesDeleteEvent;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.events.MsgFilesSelectEvent;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ChatOperationUtil.DeleteMsgListener;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuMobileUtil.CheckNetListener;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 文件选择界面的入口Activity <br />
 */
public class MsgFileSelectActivity extends SudyActivity {
	public static final int FROM_TYPE_1 = 1;// 从聊天页面跳转过来
	public static final int FROM_TYPE_2 = 2;// 仅浏览和删除文件

	/**
	 * Static, so it outlives any single activity instance; clearData empties it whenever edit mode
	 * toggles or the screen exits.
	 */
	public static ArrayList<FileItem> fileItemSelectList = new ArrayList<FileItem>();

	private LinearLayout leftll, rightll; // 左侧和右侧按钮部分
	private ImageView leftImageView; // 左侧按钮的图标
	private TextView centerTextView1, centerTextView2; // 中间部分的两个文字控件
	private TextView rightTextView; // 右侧按钮的文字

	private LinearLayout deleteFilesLayout, sendFilesLayout;
	private TextView filesizeViewDelete, fileSizeViewSend;
	private TextView btnDelete, btnSend;

	private boolean leftChose = true; // 左侧按钮是否被选中
	private boolean rightChose = false; // 右侧按钮是否被选中

	private MsgFilesNetFragment msgFileNetFragment; // Fragment1，网络文件
	private MsgFilesNativeFragment msgNativeFragment; // Fragment，本地文件
	private SherlockFragment currentFragment;

	/**
	 * Static and overwritten by initIntent on every onCreate; initViews, initActionBar and the
	 * listeners branch on it.
	 */
	public static int fromType = FROM_TYPE_1; // 要执行的动作
	/**
	 * Static, toggled only by validateView and reset to false by exitActivity; initViews reads it,
	 * so a stale true would open the screen with the delete bar showing.
	 */
	public static boolean isEdit = false;

	/**
	 * 开启该Activity
	 * <p>
	 * 如果是从聊天界面进入的，就需要加个requestcode
	 * 
	 * @param currentActivity
	 * @param fromType
	 */
	public static void startActivity(SherlockFragmentActivity currentActivity,
			int fromType, SherlockFragment fragment) {
		// With FROM_TYPE_1 the picker is started for a result with request code 999, and sendFiles
		// hands the selection back through that result. When a fragment is passed, the fragment
		// starts it so that the fragment receives the result. Any fromType other than 1 or 2
		// starts nothing.
		Intent intent = new Intent(currentActivity, MsgFileSelectActivity.class);
		intent.putExtra("fromType", fromType);

		if (fromType == FROM_TYPE_1) {
			if (fragment == null) {
				currentActivity.startActivityForResult(intent, 999);
			} else {
				fragment.startActivityForResult(intent, 999);
			}
		} else if (fromType == FROM_TYPE_2) {
			currentActivity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_file_select);

		FileUtil.createFileStore(); // 创建所需文件夹

		// Order matters: fromType must be set before initViews reads it, and the fragments must
		// exist before initViews shows one. initEvents must run last because leftll, rightll and
		// the title views are assigned inside initActionBar.
		initIntent();
		loadFragments();
		initViews();
		initEvents();

	}

	private void initIntent() {
		// A missing extra falls back to browse-and-delete mode.
		fromType = this.getIntent().getIntExtra("fromType", FROM_TYPE_2);
	}

	/**
	 * 加载Fragment
	 */
	private void loadFragments() {
		loadMsgFileNetFragment();
		loadMsgFileNativeFragment();
	}

	/**
	 * 加载Fragment1
	 */
	private void loadMsgFileNetFragment() {
		msgFileNetFragment = MsgFilesNetFragment.newInstance();
	}

	/**
	 * 加载Fragment2
	 */
	private void loadMsgFileNativeFragment() {
		msgNativeFragment = MsgFilesNativeFragment.newInstance();
	}

	/**
	 * 加载"当前"要显示的Fragment
	 */
	private void loadCurrentFragment(SherlockFragment fragment) {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.layout_for_replace, fragment);
		// commitAllowingStateLoss does not throw if the activity state has already been saved.
		ft.commitAllowingStateLoss();
		// switchFragment compares against this reference, so it must track whatever is on screen.
		currentFragment = fragment;
	}

	/**
	 * 
	 * Fragment切换
	 * 
	 * @param from
	 *            当前Fragment
	 * @param to
	 *            将要切换的Fragment
	 */
	public void switchFragment(SherlockFragment from, SherlockFragment to) {
		// Tapping the tab that is already shown does nothing.
		if (currentFragment == to) {
			return;
		} else {
			currentFragment = to;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			if (!to.isAdded()) { // 先判断是否被add过
				// Hiding rather than replacing keeps each fragment instance and its view alive, so
				// switching back does not rebuild the list.
				ft.hide(from).add(R.id.layout_for_replace, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				ft.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	private void initViews() {

		// The recent-files fragment is shown first, which matches leftChose starting true and the
		// pressed left-tab background set in initActionBar.
		loadCurrentFragment(msgFileNetFragment);

		btnSend = (TextView) findViewById(R.id.btn_send);
		fileSizeViewSend = (TextView) findViewById(R.id.filesize_textview);
		filesizeViewDelete = (TextView) findViewById(R.id.filesize_textview_delete);
		btnDelete = (TextView) findViewById(R.id.btn_delete);
		sendFilesLayout = (LinearLayout) findViewById(R.id.send_files_layout);
		deleteFilesLayout = (LinearLayout) findViewById(R.id.delete_files_layout);

		if (fromType == FROM_TYPE_1) {
			sendFilesLayout.setVisibility(View.VISIBLE);
			deleteFilesLayout.setVisibility(View.GONE);
		} else if (fromType == FROM_TYPE_2) {
			if (isEdit) {
				deleteFilesLayout.setVisibility(View.VISIBLE);
			} else {
				deleteFilesLayout.setVisibility(View.GONE);
			}
			sendFilesLayout.setVisibility(View.GONE);
		}

		initActionBar();
	}

	/**
	 * 选中的数据全部清零
	 */
	private static void clearData() {
		// The size and count totals are reset together with the list so that the button labels
		// rebuilt from them start from zero.
		fileItemSelectList.clear();
		FileUtil.allFilesSize = 0;
		FileUtil.allFilesCount = 0;
	}

	private void initEvents() {
		btnSend.setOnClickListener(sendMsgListener);
		leftll.setOnClickListener(backListener);
		rightll.setOnClickListener(editListener);
		centerTextView1.setOnClickListener(centerTextView1Listener);
		centerTextView2.setOnClickListener(centerTextView2Listener);
		btnDelete.setOnClickListener(deleteListener);
	}

	private void validateView() {
		// Each call flips the mode and then discards the current selection. For example, tapping
		// "编辑" enters edit mode, shows "取消" and an empty "删除(0)" bar.
		isEdit = !isEdit;
		if (isEdit) {
			rightTextView.setText("取消");
		} else {
			rightTextView.setText("编辑");
		}

		clearData();
		if (fromType == FROM_TYPE_1) {
			sendFilesLayout.setVisibility(View.VISIBLE);
			deleteFilesLayout.setVisibility(View.GONE);
		} else if (fromType == FROM_TYPE_2) {
			if (isEdit) {
				deleteFilesLayout.setVisibility(View.VISIBLE);
			} else {
				deleteFilesLayout.setVisibility(View.GONE);
			}
			sendFilesLayout.setVisibility(View.GONE);
		}

		filesizeViewDelete.setVisibility(View.INVISIBLE);
		btnDelete.setText("删除(0)");
		btnDelete.setBackgroundResource(R.drawable.corner_view_login_gray);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setCustomView(R.layout.actionbar_base_2);

		leftll = (LinearLayout) findViewById(R.id.left_actionbar_base_2);
		rightll = (LinearLayout) findViewById(R.id.right_actionbar_base_2);

		leftImageView = (ImageView) findViewById(R.id.leftFun_actionbar_base_2);
		centerTextView1 = (TextView) findViewById(R.id.title_actionbar_base_2);
		centerTextView2 = (TextView) findViewById(R.id.title_actionbar_icon_base_2);
		rightTextView = (TextView) findViewById(R.id.right_actionbar_text_base_2);
		rightTextView.setVisibility(View.VISIBLE);

		leftll.setBackgroundResource(R.drawable.app_bg);
		rightll.setBackgroundResource(R.drawable.app_bg);

		// This is the fallback label; FROM_TYPE_1 keeps "取消" because its right button closes the
		// picker, and FROM_TYPE_2 shows "编辑" to enter edit mode.
		rightTextView.setText("取消");
		if (fromType == FROM_TYPE_1) {
			rightTextView.setText("取消");
		} else if (fromType == FROM_TYPE_2) {
			rightTextView.setText("编辑");
		}
		leftImageView.setImageResource(R.drawable.nav_back_white);

		centerTextView1.setText("最近文件");
		centerTextView1
				.setBackgroundResource(R.drawable.msg_header_bg2_left_pressed);
		centerTextView2.setText("本机文件");
		centerTextView2
				.setBackgroundResource(R.drawable.msg_header_bg2_right_normal);

	}

	public static void exitActivity(Context contex) {
		((SherlockFragmentActivity) contex).finish();
		clearData();
		isEdit = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This ensures that leaving with the back key also resets the static selection and edit
		// flag.
		exitActivity(this);
	}

	private OnClickListener deleteListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// With nothing selected, only a toast is shown and no dialog opens.
			if (fileItemSelectList.size() == 0) {
				toast("还未选择文件！");
			} else {
				AlertDialog dialog = new AlertDialog.Builder(
						MsgFileSelectActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("确认删除文件吗？");
				dialog.setCancelable(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Net items are gathered into a comma-separated id string, so ids
								// 12 and 15 give "12,15," with a trailing comma. Local items are
								// deleted from disk right away, and only if the file still exists.
								String msgIds = "";
								for (FileItem item : fileItemSelectList) {
									if (item.isNet()) {
										msgIds += item.getId() + ",";
									} else {
										File file = new File(item
												.getChatDocument().getFile()
												.getPath());
										if (file.exists()) {
											file.delete();
										}
									}
								}

								// If any net ids were collected, the delete event and view reset
								// wait for the server call's onDone. With only local files they
								// happen at once.
								if (msgIds.length() > 0) {
									// The owner id sent with the delete is the login user id with
									// the prefix "u:".
									String ownerId = "u:"
											+ SeuMobileUtil
													.getLoginUserId(getApplicationContext());
									ChatOperationUtil
											.deleteMsgFromNet(
													getApplicationContext(),
													msgIds,
													ownerId,
													new DeleteMsgListener() {

														@Override
														public void onDone() {

															MsgFilesDeleteEvent event = new MsgFilesDeleteEvent(
																	"ok");
															BusProvider
																	.getInstance()
																	.post(event);

															// validateView also flips isEdit, so a completed
															// delete leaves edit mode and clears the selection.
															validateView();
														}
													});
								} else {
									MsgFilesDeleteEvent event = new MsgFilesDeleteEvent(
											"ok");
									BusProvider.getInstance().post(event);

									validateView();
								}

								// The dialog closes without waiting for the server delete, which
								// finishes later in onDone.
								dialog.dismiss();
							}
						});

				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				dialog.show();
			}
		}
	};

	private OnClickListener centerTextView1Listener = new OnClickListener() { // 中间框左侧textView的监听

		@Override
		public void onClick(View v) {

			// This acts only when the left tab is not already chosen. Both flags are flipped, so
			// left becomes true and right false, keeping exactly one tab chosen.
			if (!leftChose) {
				leftChose = !leftChose;
				rightChose = !rightChose ? true : false;

				centerTextView1
						.setBackgroundResource(R.drawable.msg_header_bg2_left_pressed);
				centerTextView2
						.setBackgroundResource(R.drawable.msg_header_bg2_right_normal);

				switchFragment(currentFragment, msgFileNetFragment);
			}

		}
	};

	private OnClickListener centerTextView2Listener = new OnClickListener() { // 中间框右侧textView的监听

		@Override
		public void onClick(View v) {

			// This mirrors the left-tab listener: it acts only when the right tab is not chosen
			// and flips both flags.
			if (!rightChose) {
				leftChose = !leftChose;
				rightChose = !rightChose ? true : false;

				centerTextView2
						.setBackgroundResource(R.drawable.msg_header_bg2_right_pressed);
				centerTextView1
						.setBackgroundResource(R.drawable.msg_header_bg2_left_normal);

				switchFragment(currentFragment, msgNativeFragment);
			}

		}
	};

	private OnClickListener backListener = new OnClickListener() { // 左侧按钮监听

		@Override
		public void onClick(View v) {

			exitActivity(MsgFileSelectActivity.this);
		}
	};

	private OnClickListener sendMsgListener = new OnClickListener() { // 发送按钮监听

		@Override
		public void onClick(View v) {

			// Sending with an empty selection only shows a toast.
			if (fileItemSelectList.size() == 0) {
				toast("还未选择文件！");
			} else {
				checkNet();
			}
		}
	};

	private OnClickListener editListener = new OnClickListener() { // 右侧按钮监听

		@Override
		public void onClick(View v) {
			// When picking for a chat, the right button is "取消" and closes without setting a
			// result. In browse mode it toggles edit mode and posts MsgFilesEditEvent.
			if (fromType == FROM_TYPE_1) {
				exitActivity(MsgFileSelectActivity.this);
			} else if (fromType == FROM_TYPE_2) {
				validateView();
				MsgFilesEditEvent event = new MsgFilesEditEvent("ok");
				BusProvider.getInstance().post(event);
			}
		}
	};

	private void checkNet() {

		// Only local items count toward the size passed to the network check. For example, two
		// local files of 1000 and 3000 bytes give length 4000, and any net items add nothing.
		boolean hasLocal = false;
		long length = 0;
		for (FileItem item : fileItemSelectList) {
			if (!item.isNet()) {
				hasLocal = true;
				length += item.getChatDocument().getFile().getSize();
			}
		}
		final String size = SeuUtil.changeBtoKb(length);

		if (hasLocal) {
			// sendFiles runs only from checkDone; checkFail is empty, so the picker stays open
			// with the selection kept.
			SeuMobileUtil.checkNet(this, new CheckNetListener() {
				@Override
				public void checkDone() {

					sendFiles();
				}

				@Override
				public void checkFail() {

				}
			}, size);
		} else {
			// A selection of net items only skips the network check.
			sendFiles();
		}
	}

	private void sendFiles() {
		Intent data = new Intent();
		ArrayList<ChatFile> intentData = new ArrayList<ChatFile>();

		// Each selected item becomes a ChatFile. Net items get localNet 1 with resId, src, name
		// and the item id as chatId for forwarding, while local items get localNet 0 and only a
		// path. Format and size are copied for both.
		for (FileItem item : fileItemSelectList) {
			ChatFile chatFile = new ChatFile();
			chatFile.setFormat(item.getChatDocument().getFile().getFormat());
			chatFile.setSize(item.getChatDocument().getFile().getSize());

			if (item.isNet()) { // 网络文件
				chatFile.setLocalNet(1);
				chatFile.setResId(item.getChatDocument().getFile().getResId());
				chatFile.setSrc(item.getChatDocument().getFile().getSrc());
				chatFile.setChatId(item.getId()); // 网络文件id赋给chatId用以转发
				chatFile.setName(item.getChatDocument().getName());
			} else { // 本地文件
				chatFile.setLocalNet(0);
				chatFile.setPath(item.getChatDocument().getFile().getPath());
			}

			intentData.add(chatFile);
		}

		data.putExtra("fileItemSelectList", intentData);
		// The result is set before exitActivity finishes and clears fileItemSelectList, which has
		// already been copied into intentData.
		this.setResult(RESULT_OK, data);
		exitActivity(MsgFileSelectActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The activity is registered with the bus only while resumed, so selection updates reach
		// it only in the foreground.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Subscribe
	public void onReciveChat(MsgFilesSelectEvent event) {
		// View updates are posted to the UI thread because the bus delivers on whatever thread
		// posted the event.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The bars are rebuilt from the FileUtil totals, not from the event. For example,
				// three files selected give "发送(3)" and "删除(3)" with the selected size shown, and
				// a zero total sets both bars back to gray with a count of 0.
				if (FileUtil.allFilesSize == 0) {
					fileSizeViewSend.setVisibility(View.INVISIBLE);
					btnSend.setText("发送(0)");
					btnSend.setBackgroundResource(R.drawable.corner_view_login_gray);

					filesizeViewDelete.setVisibility(View.INVISIBLE);
					btnDelete.setText("删除(0)");
					btnDelete.setBackgroundResource(R.drawable.corner_view_login_gray);
				} else {
					fileSizeViewSend.setVisibility(View.VISIBLE);
					fileSizeViewSend.setText("已选"
							+ FileUtil.changeBtoKb(FileUtil.allFilesSize));
					btnSend.setText("发送(" + FileUtil.allFilesCount + ")");
					btnSend.setBackgroundResource(R.drawable.login_bg);

					filesizeViewDelete.setVisibility(View.VISIBLE);
					filesizeViewDelete.setText("已选"
							+ FileUtil.changeBtoKb(FileUtil.allFilesSize));
					btnDelete.setText("删除(" + FileUtil.allFilesCount + ")");
					btnDelete.setBackgroundResource(R.drawable.login_bg);
				}
			}
		});
	}
}
