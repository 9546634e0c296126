/*
 * Lets a user write a group notice with a subject, content and optional picture for the box whose
 * id arrives in the "boxId" intent extra, and posts it to the server. Tapping the image opens a
 * picture picker whose result sets the local path, and a long press offers to clear it. The send
 * button checks text lengths, then either posts the notice directly or, when a picture is set,
 * checks network and space, uploads the file and posts the notice with the returned resource id.
 * The shared isClicking flag blocks repeat sends while a request runs. On success the built notice
 * goes back to the caller with RESULT_OK and the activity finishes.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeAddActivity extends SudyActivity {
	private String boxId;

	private EditText subjectView;
	private EditText contentView;
	private ImageView noticeImage;
	/**
	 * An empty path means no picture is attached; the send button tests its length to choose
	 * between posting at once and uploading first.
	 */
	private String noticeImagePath = "";
	private TextView editView;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_notice_add);
		boxId = getIntent().getStringExtra("boxId");
		// Shows a placeholder while loading and on failure, caches in memory and on disk, and
		// downsamples by an integer factor to fit the view.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.displayer(new SimpleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		subjectView = (EditText) findViewById(R.id.msg_notice_subject);
		contentView = (EditText) findViewById(R.id.msg_notice_content);
		noticeImage = (ImageView) findViewById(R.id.msg_notice_photo);
		editView = (TextView) findViewById(R.id.msg_notice_photo_edit);
		// Both dialog buttons share one listener that branches on which button was pressed.
		noticeImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(
						DialogClusterNoticeAddActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您确定要移除该图片吗？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterfaceOnClickListener());
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterfaceOnClickListener());
				dialog.show();
				return true;
			}
		});

		noticeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterNoticeAddActivity.this,
						SelectArticlePicWindow.class);
				// Request code 1000 must match the code checked in onActivityResult, or the picked
				// picture is ignored.
				startActivityForResult(intent, 1000);
			}
		});
		initActionBar();
	}

	private class DialogInterfaceOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Confirming restores the add placeholder and clears the path, so the next send skips
			// the upload; cancelling only dismisses.
			if (which == AlertDialog.BUTTON_POSITIVE) {
				noticeImage.setImageResource(R.drawable.photo_add);
				noticeImagePath = "";
				editView.setText("添加照片");
			} else {
				dialog.dismiss();
			}
		}
	}

	/**
	 * The left button finishes the activity and the right text button runs rightListener, which is
	 * the only way a notice gets sent.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("添加群公告", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		builder.rightViewOptions(0, rightListener);
		builder.rightTextViewOptions("发送", 0);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Captured when send is pressed and read later by createNotice, which may run only after an
	 * upload callback returns.
	 */
	private String subject = "";
	private String content = "";
	/**
	 * True from a valid send press until its request chain ends; while set, further presses do
	 * nothing.
	 */
	private boolean isClicking = false;

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isClicking) {
				subject = subjectView.getText().toString();
				content = contentView.getText().toString();
				// Limits are inclusive character counts: subject 4 to 40, content 15 to 500; a
				// 3-character subject is rejected, while 4 passes.
				if (subject.length() < 4) {
					toast("标题字数太少");
					return;
				}
				if (subject.length() > 40) {
					toast("标题字数太多");
					return;
				}
				if (content.length() < 15) {
					toast("内容字数太少");
					return;
				}
				if (content.length() > 500) {
					toast("内容字数太多");
					return;
				}

				// Set before any asynchronous work so a second tap is ignored; every failure
				// callback below resets it.
				isClicking = true;
				if (noticeImagePath.length() == 0) {
					createNotice("");
				} else {
					final File file = new File(noticeImagePath);
					long fileSize = file.length();
					// The converted size is passed to checkNet as its last argument.
					final String size = SeuUtil.changeBtoKb(fileSize);
					SeuMobileUtil
							.checkNet(
									DialogClusterNoticeAddActivity.this,
									new SeuMobileUtil.CheckNetListener() {
										@Override
										public void checkFail() {
											isClicking = false;
										}

										@Override
										public void checkDone() {
											// Assigned before checkLimitAndSpace is called, in the
											// same "b:"-prefixed form that uploadPhoto sends as
											// toUserId.
											SeuMobileUtil.boxId = "b:" + boxId;
											SeuMobileUtil
													.checkLimitAndSpace(
															file.length(),
															new SeuMobileUtil.CheckLimitSpaceListener() {

																@Override
																public void checkFail() {
																	isClicking = false;
																}

																@Override
																public void checkDone() {
																	uploadPhoto();
																}
															});
										}
									}, size);
				}
			}
		}
	};

	/**
	 * Builds a local GroupNotice mirroring what is posted, stamped with the current time in
	 * milliseconds, the current user as creator, and the cluster member count as unread readers.
	 * An empty resId stores pictures as "[]"; otherwise it stores a one-element array whose "pic"
	 * value is the picture object serialized as a string, e.g. resId "r1" gives
	 * [{"pic":"{...\"resId\":\"r1\"}"}] with format jpg and zero width and height.
	 */
	private void createNotice(String resId) {
		final GroupNotice notice = new GroupNotice();
		notice.setContent(content);
		notice.setSubject(subject);
		notice.setIsTop(0);
		notice.setCreateTime(System.currentTimeMillis() + "");
		User user = SeuMobileUtil.getCurrentUser();
		notice.setCreaterName(user.getUserName());
		notice.setCreaterId(user.getId() + "");
		notice.setUnReadersCount(ClusterUtil.getClusterMembers(this, boxId));
		if (resId.equals("")) {
			notice.setPictures("[]");
		} else {
			JSONArray pics = new JSONArray();
			JSONObject temppic = new JSONObject();
			JSONObject pic = new JSONObject();
			try {
				pic.put("format", "jpg");
				pic.put("width", 0);
				pic.put("height", 0);
				pic.put("resId", resId);
				temppic.put("pic", pic.toString());
				pics.put(temppic);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			notice.setPictures(pics.toString());
		}

		RequestParams params;
		params = new RequestParams();
		params.put("boxId", boxId);
		params.put("isTop", 0);
		params.put("subject", subject);
		params.put("content", content);
		// The same pictures string is sent and kept on the local notice, so the returned copy
		// matches what the server received.
		params.put("pictures", notice.getPictures());
		SeuHttpClient.getClient().post(Urls.GROUP_CREATE_NOTICE_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						isClicking = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Cleared first so any response reopens sending. A result of "1" means
						// success, and "data" holds the new notice id, which is set before the
						// notice is returned in the "notice" extra; any other result logs "reason"
						// and leaves the screen open.
						isClicking = false;
						if (response != null) {
							String result;
							try {
								result = response.getString("result");
								if (result.equals("1")) {
									toast("创建成功");
									String data = response.getString("data");
									notice.setNoticeId(data);
									Intent intent = new Intent();
									intent.putExtra("notice", notice);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Posts the picture as a multipart octet-stream upload addressed from "u:" plus the login user
	 * id to "b:" plus the box id; success chains into createNotice with the returned resId.
	 */
	private void uploadPhoto() {
		File file = new File(noticeImagePath);
		RequestParams params = new RequestParams();
		try {
			params.put("upload", file, "application/octet-stream");
			params.put("format", "jpg");
			params.put("fileName", file.getName());
			params.put("toUserId", "b:" + boxId);
			params.put("fromUserId", "u:" + SeuMobileUtil.getLoginUserId(this));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						isClicking = false;
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						isClicking = false;
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									String data = response.getJSONObject(
											"data").getString("resId");
									// Set again after being cleared so sending stays locked across
									// the chained notice request, whose own callbacks clear it.
									isClicking = true;
									createNotice(data);
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK
				&& requestCode == 1000
				&& data != null) {
			String thumbUrl = null;
			String realUrl = null;
			if (data.getStringExtra("thumbUrl") != null) {
				thumbUrl = data.getStringExtra("thumbUrl");
			}
			if (data.getStringExtra("realUrl") != null) {
				realUrl = data.getStringExtra("realUrl");
			}
			noticeImagePath = realUrl;
			ImageLoader.getInstance().displayImage("file:///" + thumbUrl,
					noticeImage, options);
			editView.setText("更改照片");
		}
	}

	@Override
	public void onResume() {
		// Registration here pairs with unregistration in onPause, and image loading is paused
		// while the screen is not in front.
		BusProvider.getInstance().register(this);
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}
