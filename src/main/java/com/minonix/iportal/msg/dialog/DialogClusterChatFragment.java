package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.samsung.sample.lame4android.LameActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileMetaUtil;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.DialogContentView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.DownMoreListView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IDListViewListener lets the pull-to-load gesture on the list call onLoadMore, which
 * reads the next older page.
 */
@SuppressLint({ "InflateParams", "UseSparseArrays" })
public class DialogClusterChatFragment extends SudyFragment implements DownMoreListView.IDListViewListener {

	// Static, so it is shared by every instance; render clears and refills it with each photo chat
	// in chatData, in list order.
	public static ArrayList<Chat> photoChatList = new ArrayList<Chat>();

	// Static recording flag: setDown sets it before startRecording, stopRecording's worker and the
	// cancel-on-error path clear it, and both the writer thread's loop and mPollTask stop when it
	// turns false.
	public static boolean isRecording;

	private SherlockFragmentActivity mCtx;

	private DialogClusterChatAdapter dialogAdapter;

	private LinearLayout areaCancel;
	private ImageView voiceImage;
	private TextView voiceTip;
	private LinearLayout emptyLayout;
	private GifMovieView emptyView;
	private TextView otherMsgView;
	private TextView unreadMsgView;

	// Chat to forward, taken from the host intent's extras; refSend sends it two seconds after the
	// view is built.
	private Chat refChat;
	private int isNative;

	private String targetId;
	private String targetName;
	private String userId;
	private String userName;

	// Head display results keyed by id, handed to the adapter at construction and filled with
	// putAll after each local page read, so the adapter sees new entries without being rebuilt.
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	// Timestamp of the newest chat shown; MyReadNewChatTask reads only rows strictly later than
	// it.
	private long newMsgTime = System.currentTimeMillis();
	// Exclusive upper bound for the next older page; it starts at now, so the first read returns
	// the newest rows, and it moves to the oldest timestamp of each locally handled page.
	private long lastMsgTime = System.currentTimeMillis();

	private Dao<Chat, String> chatDao = null;

	// Scroll controls read by render: isLastRow jumps to the last row, otherwise needToPosition
	// keeps the view anchored at index position + 1, the first row that was already shown before a
	// page was prepended.
	private boolean needToPosition = true;
	private int position = 0;
	private boolean isLastRow = true;

	// Ordered oldest first and shared by reference with the adapter, so every change here must be
	// followed by notifyDataSetChanged or render.
	private List<Chat> chatData = new ArrayList<Chat>();
	// Set by onPause; when true onResume only appends newer rows instead of clearing and reloading
	// the page.
	private boolean fromPause = false;
	// Id of the oldest chat from the last locally handled page, sent to the server as the paging
	// anchor; empty until a page has been read.
	private String messageId = "";
	// True once the current page has already been through a network fetch, so the next
	// MyReadChatTask uses local rows only instead of fetching again.
	private boolean useNetMethod = false;

	private DownMoreListView listView;

	public DialogContentView emotionView;

	private RecordHelper mRecorder;

	private long voiceLength = 0;
	private AudioRecord mAudioRecorder;
	private Handler mHandler = new Handler();
	private short[] mBuffer;
	// Written by the writer thread once per buffer and read by mPollTask to pick the volume image.
	private double dB;

	private long startTime = 0;
	private long endTime = 0;
	private String audioFileName;
	private String fullPath;
	private String filePath;
	private boolean isStopped;

	// Stores both ids in the arguments bundle so onCreate can restore them after the framework
	// recreates the fragment.
	public static DialogClusterChatFragment newInstance(String mTargetId, String mTargetName) {
		final DialogClusterChatFragment msgFragment = new DialogClusterChatFragment();
		Bundle args = new Bundle();
		args.putString("targetId", mTargetId);
		args.putString("targetName", mTargetName);
		msgFragment.setArguments(args);
		return msgFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be a SherlockFragmentActivity; any other activity makes this cast throw.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			targetId = getArguments().getString("targetId");
			targetName = getArguments().getString("targetName");
		}

	}

	// Start time used only by the timing log lines in onCreateView.
	long start = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		start = System.currentTimeMillis();
		View view = inflater.inflate(R.layout.activity_dialog, null);

		// Publishes the open conversation's id through a static field of SeuMobileUtil.
		SeuMobileUtil.boxId = targetId;

		Log.e("end-start0", "_____" + (System.currentTimeMillis() - start));

		listView = (DownMoreListView) view.findViewById(R.id.dialogListView);
		listView.setPullLoadMoreEnable(true);
		listView.setDListViewListener(this);

		dialogAdapter = new DialogClusterChatAdapter(mCtx, chatData, map);
		dialogAdapter.setFragment(this);
		listView.setAdapter(dialogAdapter);

		Log.e("end-start1", "_____" + (System.currentTimeMillis() - start));

		emotionView = (DialogContentView) view.findViewById(R.id.dialog_content_layout);
		// Refills the input box with the draft stored for this target.
		emotionView.setContent(SeuMobileUtil.queryLastContent(mCtx, targetId));
		emotionView.setFragment(this);
		emotionView.setActivity(mCtx);
		emotionView.setIsGroup(new Address(targetId).getPath());
		emotionView.setSendListerner(new DialogContentView.SendListerner() {

			@Override
			public void sendClick(String content) {
				// Whitespace-only input is rejected with a tip and nothing is saved.
				if (content.trim().length() == 0) {
					toast(getResources().getString(R.string.tip_gmsg_nocontent));
				} else {
					// saveChat already shows and stores the chat; when the text contains @
					// mentions the ids are attached and the row saved again before the XMPP send,
					// which passes an empty resId because text has no attachment.
					Chat chat = saveChat(content, Chat.CONTENT_TYPE_PLAIN_TEXT);
					String userIds = ChatOperationUtil.getAtUserIds(content);
					if (userIds.length() > 0) {
						chat.setImAt(userIds);
						try {
							chatDao.createOrUpdate(chat);
						} catch (SQLException e1) {
							e1.printStackTrace();
							SeuLogUtil.error(e1);
						}
					}
					sendChat(chat, "");
				}
			}
		});

		emotionView.setVoiceListener(new DialogContentView.VoiceListener() {

			@Override
			public void setUp(View v, MotionEvent event, boolean needSend) {

				// On release the cancel overlay is hidden; if the writer thread flagged an error
				// the raw file is deleted and the flags reset, otherwise stopRecording decides
				// from needSend whether to send or discard.
				areaCancel.setVisibility(View.INVISIBLE);

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					if (isError) {
						File f = new File(fullPath);
						if (f.exists()) {
							f.delete();
						}
						isStopped = true;
						isRecording = false;
					} else {
						stopRecording(needSend);
					}
				}
			}

			@Override
			public void setMove(View v, MotionEvent event, boolean needSend) {
				// needSend tracks whether the finger is still in the send area; outside it the tip
				// switches to the second text on the cancel background.
				if (needSend) {
					voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
					voiceTip.setBackgroundDrawable(null);
				} else {
					voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
					voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
				}
			}

			@Override
			public void setDown(View v, MotionEvent e) {
				// RecordHelper is created lazily and any playing voice message is stopped before
				// recording starts.
				if (mRecorder == null)
					mRecorder = RecordHelper.getInstance();
				mRecorder.stopPlayback();

				voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
				voiceTip.setBackgroundDrawable(null);
				areaCancel.setVisibility(View.VISIBLE);

				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					toast("内存卡不可用！");
				} else {
					// The static isRecording guard means a second press while recording does not
					// start a second AudioRecord session; isError is cleared after the session and
					// its writer thread have been started.
					if (!isRecording) {
						isRecording = true;
						startRecording();
						isError = false;
					}
				}
			}
		});

		Log.e("end-start2", "_____" + (System.currentTimeMillis() - start));

		areaCancel = (LinearLayout) view.findViewById(R.id.dialog_cancel_layout);
		voiceImage = (ImageView) view.findViewById(R.id.dilaog_voice_volumn_img);
		voiceTip = (TextView) view.findViewById(R.id.chat_sound_tip);
		emptyView = (GifMovieView) view.findViewById(R.id.dialog_empty_view);
		emptyView.setMovieResource(R.drawable.native_app_state_loading);
		emptyLayout = (LinearLayout) view.findViewById(R.id.dialog_empty_layout);
		otherMsgView = (TextView) view.findViewById(R.id.other_msg_tip);
		unreadMsgView = (TextView) view.findViewById(R.id.dialog_unread_msg_tip);

		emptyLayout.setVisibility(View.GONE);

		Log.e("end-start3", "_____" + (System.currentTimeMillis() - start));

		try {
			// If the DAO cannot be obtained it stays null and later database calls on it fail.
			chatDao = DBHelper.getInstance(mCtx).getChatDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		// The numeric user id is wrapped as an Address with type "u", and this string is the myId
		// used in every query and in outgoing chats.
		userId = String.valueOf(SeuMobileUtil.getCurrentUser(mCtx).getId());
		userId = new Address("u", userId).toString();

		userName = SeuMobileUtil.getCurrentUser(mCtx).getUserName();

		initRecorder();

		Log.e("end-start4", "_____" + (System.currentTimeMillis() - start));

		// getExtras() must be non-null here, since no check is made before reading refChat.
		refChat = (Chat) mCtx.getIntent().getExtras().get("refChat");
		if (refChat != null) {
			isNative = mCtx.getIntent().getExtras().getInt("isNative");
			// The two-second delay runs refSend after onResume has started loading the list.
			new Handler().postDelayed(refSend, 2000);
		}

		Log.e("end-start5", "_____" + (System.currentTimeMillis() - start));

		// Runs in parallel with the first page load; its result may raise pageSize to the unread
		// count.
		new QueryUnreadTask().execute();

		Log.e("end-start6", "_____" + (System.currentTimeMillis() - start));

		return view;
	}

	// Forwards refChat as a message from the current user to this target; isNative == 1 means a
	// local file that is uploaded again through sendFiles with localNet set to 0.
	Runnable refSend = new Runnable() {

		@Override
		public void run() {
			refChat.setMyId(userId);
			refChat.setChatterId(targetId);
			refChat.setChatterName(targetName);
			refChat.setImSpeakerId(userId);
			refChat.setImSpeakerName(userName);
			if (isNative == 1) {
				ChatFile item = refChat.getChatDocument().getFile();
				if (item != null) {
					item.setLocalNet(0);
				}
				sendFiles(item);
			} else {
				// deliverStatus 2 marks a chat whose attachment is already on the server, so its
				// resource id is reused and sendChat is called directly with uploadState 1;
				// otherwise the attachment is uploaded again from its local path through sendMsg.
				if (refChat.getDeliverStatus() == 2) {
					refChat.setUploadState(1);
					onSendChat(refChat, 1);
					String resId = "";
					if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
						resId = refChat.getChatPhoto().getPic().getResId();
					} else if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
						resId = refChat.getChatSound().getAudio().getResId();
					} else if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
						resId = refChat.getChatDocument().getFile().getResId();
					} else if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
						resId = refChat.getChatVideo().getVideo().getResId();
					}
					sendChat(refChat, resId);
				} else {
					onSendChat(refChat, 1);
					if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
						sendMsg(refChat, refChat.getChatPhoto().getThumb().getPath());
					} else if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
						sendMsg(refChat, refChat.getChatSound().getAudio().getPath());
					} else if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
						sendMsg(refChat, refChat.getChatDocument().getFile().getPath());
					} else if (refChat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
						sendMsg(refChat, refChat.getChatVideo().getVideo().getPath());
					} else {
						sendMsg(refChat, "");
					}
				}
			}
		}
	};

	// Voice files skip checkFileExist and go straight to a full upload after the space check;
	// other files may take the signature-only upload; an empty path means no attachment and the
	// chat is sent at once; a missing file only shows a toast.
	private void sendMsg(final Chat item, String filePath) {

		if (filePath != null && filePath.length() > 0) {
			final File file = new File(filePath);
			if (file.exists()) {
				if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
					SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {

						@Override
						public void checkFail() {

						}

						@Override
						public void checkDone() {
							uploadToServer(item, file);
						}
					});
				} else {
					checkFileExist(item, file);
				}
			} else {
				toast("获取文件失败");
			}
		} else {
			sendChat(item, "");
		}
	}

	// Sets up 16 kHz mono 16-bit PCM capture from the microphone with the platform's minimum
	// buffer size; startRecording calls it again after stopRecording has released and nulled the
	// recorder.
	private void initRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		mBuffer = new short[bufferSize];
	}

	private void initData() {
		chatData.clear();
		try {
			chatDao = DBHelper.getInstance(mCtx).getChatDao();
			// Any chat still at deliverStatus 1 whose timestamp is more than 50 000 ms old is
			// marked 3 before loading; for example a send started 60 s ago that never got a reply
			// shows as failed.
			chatDao.executeRaw("update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?",
					String.valueOf(3), String.valueOf(1),
					String.valueOf(System.currentTimeMillis() - 50 * 1000));
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		new MyReadChatTask().execute();
	}

	/**
	 * 下拉加载
	 */
	private long pageSize = 10;
	private boolean isLoadingMore = false;

	// isLoadingMore blocks overlapping loads until render clears it; isLastRow false keeps the
	// scroll position instead of jumping to the bottom, and useNetMethod false lets the read fetch
	// from the server again.
	@Override
	public void onLoadMore() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			isLastRow = false;
			useNetMethod = false;
			new MyReadChatTask().execute();
		}
	}

	// The query returns newest first, so inserting each row at index 0 leaves chatData oldest
	// first: rows t5, t4, t3 become t3, t4, t5 ahead of the existing rows, and position = 3
	// anchors render on the old rows.
	private void handlerChats(List<Chat> chats) {
		if (chats.size() != 0) {
			for (Chat chat : chats) {
				chatData.add(0, chat);
			}
			position = chats.size();
			if (position != 0) {
				render();
			}
			// A page shorter than pageSize means no older local rows remain, so pull-to-load is
			// turned off.
			if (chats.size() < pageSize) {
				listView.setPullLoadMoreEnable(false);
			} else {
				listView.setPullLoadMoreEnable(true);
			}
			needToPosition = true;
		} else {
			// With no rows the list is scrolled to the top and pull-to-load is turned off, without
			// calling render.
			listView.setSelection(0);
			dialogAdapter.notifyDataSetChanged();
			listView.setPullLoadMoreEnable(false);
			listView.stopLoadMore();
		}
	}

	/**
	 * 本地读取的条数，取网络数据后先从列表中移除
	 */
	private int length = 0;

	// Asks the server for up to pageSize messages anchored at _messageId; does nothing when userId
	// is empty.
	private void getMsgDataFromNet(final String _messageId) {

		useNetMethod = true;
		if (!userId.equals("")) {
			RequestParams params = new RequestParams();
			params.put("ownerId", userId);
			params.put("targetId", targetId);
			params.put("count", pageSize);
			params.put("messageId", _messageId);

			SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// On failure the page is read from the database again; useNetMethod is already
					// true, so that read does not fetch again.
					new MyReadChatTask().execute();
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (response != null) {
						try {
							if (response.getString("result").equals("1")) {
								JSONArray data = response.getJSONArray("data");
								List<Chat> chats = new ArrayList<Chat>();
								for (int i = 0; i < data.length(); i++) {

									Chat chat = new Chat();

									JSONObject obj = data.getJSONObject(i);
									String preMsgId = "";
									// Each chat's preMessageId is the id of the next array entry,
									// and the last entry gets an empty value.
									if (i + 1 < data.length()) {
										preMsgId = data.getJSONObject(i + 1).getString("messageId");
									}

									chat.setPreMessageId(preMsgId);
									chat.setContent(obj.getString("content"));
									chat.setContentType(Integer.parseInt(obj.getString("contentType")));
									chat.setDeliverStatus(2);
									chat.setId(obj.getString("messageId"));
									// A missing or literal "null" businessType becomes 0; a
									// message without messageType is treated as a system message.
									chat.setBusinessType(obj.getString("businessType") == null
											|| obj.getString("businessType").equals("null") ? 0
											: Integer.parseInt(obj.getString("businessType")));
									if (obj.has("businessTypeName")) {
										chat.setBusinessTypeName(obj.getString("businessTypeName"));
									}
									if (obj.has("messageType")) {
										chat.setMessageType(obj.getInt("messageType"));
									} else {
										chat.setMessageType(Chat.MESSAGETYPE_SYSTEM);
									}
									chat.setDeal(obj.getString("isRecent") != null && obj.getString("isRecent").equals("0"));

									int inout = Integer.parseInt(obj.getString("inout"));
									chat.setInOut(inout);
									// inout 0 is an incoming message, so the sender is the
									// chatter; otherwise the receiver is.
									if (inout == 0) {
										chat.setMyId(obj.getString("toUserId"));
										chat.setChatterId(obj.getString("fromUserId"));
										chat.setChatterName(obj.getString("fromName"));
									} else {
										chat.setMyId(obj.getString("fromUserId"));
										chat.setChatterId(obj.getString("toUserId"));
										chat.setChatterName(obj.getString("toUserName"));
									}

									if (obj.has("attributes")) {
										chat.setAttributes(obj.getString("attributes"));
									}

									if (obj.has("contentVersion")) {
										chat.setVersion(obj.get("contentVersion").toString());
									}

									chat.setUploadState(1);
									chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));

									chats.add(chat);
								}
								// Server results are stored and the page re-read rather than shown
								// directly, so local and server rows appear merged and in database
								// order.
								new MyInsertChatDBTask().execute(chats, _messageId);
							} else {
								SeuLogUtil.error(TAG, response.getString("reason"));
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
	}

	// Runs inside one batch; when the field messageId is non-empty, the row with id _messageId
	// gets the first fetched chat's id as its preMessageId, and an existing non-empty preMessageId
	// in the database wins over the value computed from the server list.
	private void insertChatDB(final List<Chat> chats, final String _messageId) throws Exception {
		chatDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {

				if (messageId.length() > 0) {
					Chat chat = chatDao.queryForId(_messageId);
					if (chat != null && chats.size() > 0) {
						chat.setPreMessageId(chats.get(0).getId());
						chatDao.update(chat);
					}
				}

				for (Chat _chat : chats) {
					Chat chat = chatDao.queryForId(_chat.getId());
					if (chat != null && chat.getPreMessageId() != null && chat.getPreMessageId().length() > 0) {
						_chat.setPreMessageId(chat.getPreMessageId());
					}
					chatDao.createOrUpdate(_chat);
				}
				return null;
			}
		});
	}

	// Ids are random longs as strings and may be negative; sendChat later replaces them with the
	// server's messageid.
	private Chat saveChat(String content, int type) {
		String chatId = "" + RandomUtils.nextLong();
		return saveChat(content, chatId, type);
	}

	// Builds an outgoing chat with deliverStatus 1 and uploadState 0, adds it to the visible list
	// through onSendChat before writing it, and still returns it if the database write fails.
	private Chat saveChat(String content, String chatId, int type) {
		final Chat chat = new Chat();
		chat.setId(chatId);
		chat.setContentType(type);
		chat.setInOut(Chat.OUT);
		chat.setMyId(userId);
		chat.setChatterId(targetId);
		chat.setChatterName(targetName);
		chat.setDeliverStatus(1);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(Chat.MESSAGETYPE_NORMAL);
		chat.setVersion("1");
		chat.setContent(content);
		chat.setImReadtype("0");
		chat.setImLinkUrl("");

		chat.setUploadState(0);
		chat.setImSpeakerId(userId);
		chat.setImSpeakerName(userName);
		try {
			onSendChat(chat, 1);
			chatDao.createOrUpdate(chat);
		} catch (SQLException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		return chat;
	}

	@Override
	public void onResume() {
		// The current conversation is recorded, then the bus and download listeners are registered
		// before loading, so events arriving during the load are handled.
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		FileDownMngr.getInstance().addListenner(progressChange);
		MNotification.clearNotification(mCtx);
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);

		// First show or return from onActivityResult code 5005 clears and reloads; a plain resume
		// only appends rows newer than newMsgTime.
		if (!fromPause) {
			initData();
		} else {
			new MyReadNewChatTask().execute();
		}

		fromPause = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		// Undoes what onResume registered and sets fromPause so the next resume loads
		// incrementally.
		MessageSaveUtil.setCurrentConversation("", "");
		FileDownMngr.getInstance().removeListenner(progressChange);
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		fromPause = true;

		if (mRecorder == null)
			mRecorder = RecordHelper.getInstance();
		mRecorder.stopPlayback();

		if (mCtx.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCtx.getCurrentFocus().getWindowToken(), 0);
		}
		super.onPause();
	}

	// deliverStatus 1 appends a new chat; any other value copies status and uploadState onto list
	// entries with the same id; either way the list scrolls to the last row.
	public void onSendChat(final Chat chat, int deliverStatus) {

		if (deliverStatus == 1) {
			chatData.add(chat);
		} else {
			for (Chat _chat : chatData) {
				if (_chat.getId().equals(chat.getId())) {
					_chat.setDeliverStatus(deliverStatus);
					_chat.setUploadState(chat.getUploadState());
				}
			}
		}
		newMsgTime = chat.getTimeStamp();
		needToPosition = true;
		position = chatData.size();
		isLastRow = true;
		render();
	}

	// Chats for this conversation are appended and shown; others raise the tip banner for 5 s
	// unless ChatOperationUtil.checkTroubleFree returns true, and a click opens that chat's
	// dialog.
	@Subscribe
	public void onReciveChat(final ReceiveChatMsgEvent event) {

		final Chat chat = event.chat;

		needToPosition = false;
		if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
			chatData.add(chat);
			newMsgTime = chat.getTimeStamp();
			render();
		} else {
			if (!ChatOperationUtil.checkTroubleFree(chat)) {
				// Removing the pending hide first restarts the 5 s timer when messages arrive in a
				// row.
				hideHandler.removeCallbacks(runnable);
				final CharSequence tip = ChatOperationUtil.getOtherMsgTip(mCtx, chat);
				mCtx.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						otherMsgView.setText(tip);
						otherMsgView.setVisibility(View.VISIBLE);
					}
				});
				otherMsgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ChatOperationUtil.startDialog(mCtx, chat);
					}
				});
				hideHandler.postDelayed(runnable, 5000);
			}
		}

	}

	private Handler hideHandler = new Handler();

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			otherMsgView.setVisibility(View.GONE);
		}
	};

	// The conversation record is updated, then list changes and scrolling run on the UI thread;
	// isLoadingMore is cleared right away, possibly before that runnable has run.
	public void render() {
		MessageSaveUtil.updateCurrentConversation(userId, targetId, mCtx);
		listView.stopLoadMore();
		mCtx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialogAdapter.notifyDataSetChanged();
				if (isLastRow) {
					listView.setSelection(chatData.size() - 1);
				} else {
					if (needToPosition) {
						// The offset from the top is 90 dp when DateUtil.isInFifteenMinutes
						// returns true for the two rows, else 60 dp; if position + 1 is past the
						// end, the last row is shown instead.
						if (position + 1 < chatData.size()) {
							int plusHeight;
							long littleTime = chatData.get(position).getTimeStamp();
							long bigTime = chatData.get(position + 1).getTimeStamp();
							if (DateUtil.isInFifteenMinutes(littleTime, bigTime)) {
								plusHeight = UICommonUtil.dp2px(mCtx, 90);
							} else {
								plusHeight = UICommonUtil.dp2px(mCtx, 60);
							}
							listView.setSelectionFromTop(position + 1, plusHeight);
						} else {
							listView.setSelection(chatData.size() - 1);
						}
					}
				}

				emptyLayout.setVisibility(View.GONE);

				photoChatList.clear();
				for (Chat chat : chatData) {
					if (chat.getContentType() == Chat.CONTENT_TYPE_PHOTO || chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
						photoChatList.add(chat);
					}
				}
			}
		});
		isLoadingMore = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request codes map to pickers: 1000 photo, 999 files, 3031 refresh, 5009 @ members, 5005
		// reset, 5019 position, 5020 link, 5023 video.
		if (resultCode == Activity.RESULT_OK && requestCode == 1000) {

			if (intent != null && intent.getStringExtra("realUrl") != null) {
				filePath = intent.getStringExtra("realUrl");

				try {
					final ChatPhoto chatPhoto = new ChatPhoto();
					final ChatThumb thumb = new ChatThumb();
					Bitmap bitmap = ImageUtil.readBitmapAutoSize(filePath);

					// A thumbnail is built from the scaled bitmap and embedded as base64 with its
					// size, and uploadToServer sends it next to the full image.
					if (bitmap == null) {
						toast("获取图片失败");
					} else {
						String data = ImageUtil.imgToBase64(bitmap);
						thumb.setEmbed(data);
						thumb.setWidth(bitmap.getWidth());
						thumb.setHeight(bitmap.getHeight());

						chatPhoto.setThumb(thumb);

						mCtx.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								final Chat chat = saveChat(ReflectUtil.toJsonString(chatPhoto), Chat.CONTENT_TYPE_IM_PHOTO);

								// The picked file is moved to DIALOG_IMAGE_PATH/<chat id>.jpg, the
								// name sendChat renames once the server assigns an id.
								final File newFile = ZipUtil.renameFile(filePath, SettingManager.DIALOG_IMAGE_PATH + "/"
										+ chat.getId() + ".jpg");

								thumb.setPath(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg");
								chat.setChatPhoto(chatPhoto);

								try {
									chatDao.createOrUpdate(chat);
								} catch (SQLException e1) {
									e1.printStackTrace();
									SeuLogUtil.error(e1);
								}

								checkFileExist(chat, newFile);
							}
						});
					}
				} catch (Exception e) {
					toast("手机内存不够，获取图片失败");
					SeuLogUtil.error(e);
				}
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 999) {
			ArrayList<ChatFile> fileItemSelectList = (ArrayList<ChatFile>) intent.getSerializableExtra("fileItemSelectList");
			for (ChatFile item : fileItemSelectList) {
				Log.e("RESULT_OK", JSON.toJSONString(item));
				sendFiles(item);
			}
		} else if (requestCode == 3031) {
			dialogAdapter.notifyDataSetChanged();
		} else if (requestCode == 5009) {
			if (intent != null) {
				ArrayList<ClusterMember> users = (ArrayList<ClusterMember>) intent.getSerializableExtra("dataSelect");
				emotionView.atOther(users);
			}
			// The keyboard is reopened after 500 ms whether or not members were chosen.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					emotionView.openInputSoft();
				}
			}, 500);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 5005) {
			// Resetting the paging cursors and fromPause makes the onResume that follows reload
			// the list from the newest row.
			fromPause = false;
			lastMsgTime = System.currentTimeMillis();
			useNetMethod = false;
			messageId = "";
		} else if (requestCode == 5019 && resultCode == Activity.RESULT_OK) {
			filePath = intent.getStringExtra("realUrl");
			try {
				final ChatPosition chatPosition = (ChatPosition) intent.getExtras().get("chatPosition");
				final String chatId = intent.getStringExtra("chatId");
				final ChatThumb thumb = new ChatThumb();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 2 halves both dimensions of the map image before it is encoded into
				// the position content.
				options.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

				if (bitmap == null) {
					toast("获取地图照片失败");
				} else {
					String data = ImageUtil.imgToBase64(bitmap);
					thumb.setEmbed(data);
					thumb.setWidth(bitmap.getWidth());
					thumb.setHeight(bitmap.getHeight());

					chatPosition.setThumb(thumb);
					// The thumbnail is set before serializing, so it travels inside the message
					// content and no upload is made.
					Chat chat = saveChat(ReflectUtil.toJsonString(chatPosition), chatId, Chat.CONTENT_TYPE_IM_POSITION);
					chat.setChatPosition(chatPosition);
					try {
						chatDao.createOrUpdate(chat);
					} catch (SQLException e1) {
						e1.printStackTrace();
						SeuLogUtil.error(e1);
					}
					sendChat(chat, "");
				}
			} catch (Exception e) {
				toast("手机内存不够，获取地图照片失败");
				SeuLogUtil.error(e);
			}
		} else if (requestCode == 5020 && resultCode == Activity.RESULT_OK) {
			String linkUrl = intent.getStringExtra("linkUrl");
			String chatId = "" + RandomUtils.nextLong();
			Chat chat = saveChat(ReflectUtil.toJsonString(new HtmlUtil(linkUrl).grabLink()), chatId, Chat.CONTENT_TYPE_IM_LINK);
			try {
				chatDao.createOrUpdate(chat);
			} catch (SQLException e1) {
				e1.printStackTrace();
				SeuLogUtil.error(e1);
			}
			sendChat(chat, "");
		} else if (requestCode == 5023 && resultCode == Activity.RESULT_OK) {
			String path = intent.getStringExtra("filePath");
			Log.e("path", "path:" + path);
			new VideoTask().execute(path);
		}
	}

	// localNet 0 means a local file that is uploaded; otherwise the file is already on the server
	// and its resource id is reused.
	private void sendFiles(final ChatFile item) {

		if (item.getLocalNet() == 0) {
			String filePath = item.getPath();
			final File file = new File(filePath);
			item.setPath(filePath);
			ChatDocument document = new ChatDocument();
			document.setFile(item);
			document.setName(file.getName());

			final Chat chat = saveChat(ReflectUtil.toJsonString(document), Chat.CONTENT_TYPE_IM_FILE);

			try {
				chatDao.createOrUpdate(chat);
			} catch (SQLException e1) {
				e1.printStackTrace();
				SeuLogUtil.error(e1);
			}
			checkFileExist(chat, file);
		} else {
			ChatDocument document = new ChatDocument();

			// Reused ids get the form ref:<chatId>:<resId>, for example chatId 42 and resId abc
			// give ref:42:abc; empty ids or ids already starting with ref are kept.
			if (item.getResId().length() > 0 && !item.getResId().startsWith("ref")) {
				item.setResId("ref:" + item.getChatId() + ":" + item.getResId());
			}
			document.setFile(item);
			document.setName(item.getName());
			final Chat chat = saveChat(ReflectUtil.toJsonString(document), Chat.CONTENT_TYPE_IM_FILE);
			chat.setUploadState(1);

			SeuMobileUtil.checkLimitAndSpace(item.getSize(), new SeuMobileUtil.CheckLimitSpaceListener() {

				@Override
				public void checkFail() {

				}

				@Override
				public void checkDone() {
					sendChat(chat, item.getResId());
				}
			});

		}
	}

	// After the space check, SeuMobileUtil.checkFileExist chooses between a full upload and a
	// signature-only upload with the resource id it found.
	private void checkFileExist(final Chat chat, final File file) {
		SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {

			@Override
			public void checkFail() {

			}

			@Override
			public void checkDone() {
				SeuMobileUtil.checkFileExist(file, new SeuMobileUtil.CheckFileExistListener() {
					@Override
					public void doUpload() {
						uploadToServer(chat, file);
					}

					@Override
					public void doSecondUpload(String resId) {
						ChatOperationUtil.setResId(chat, resId);
						secondUploadToServer(chat, file);
					}
				});
			}
		});
	}

	// isStopped lets only the first call per recording go on; the stop, length check and file
	// handling run on a background thread from AsyncUtil.
	private void stopRecording(final boolean sendFile) {

		if (!isStopped) {
			isStopped = true;

			AsyncUtil.execute(new Runnable() {

				@Override
				public void run() {
					endTime = System.currentTimeMillis();
					voiceLength = endTime - startTime;
					// Clearing the flag here ends the writer thread's loop and the volume polling.
					isRecording = false;

					try {
						if (mAudioRecorder != null) {
							mAudioRecorder.stop();
							mAudioRecorder.release();
						}
					} catch (Exception e) {
						SeuLogUtil.error(e);
						// If stopping the recorder throws, nothing is sent and the recorder is not
						// nulled.
						return;
					}

					mAudioRecorder = null;
					// The raw file path is passed to LameActivity.init, and the code then looks
					// for recording.mp3 in the voice directory.
					LameActivity la = new LameActivity();
					la.init(fullPath);

					File directory = new File(SettingManager.DIALOG_VOICE_PATH + "/");
					if (!directory.exists()) {
						directory.mkdirs();
					}

					File f = new File(directory, "recording.mp3");
					// Recordings under 1000 ms are dropped with a tip.
					if (voiceLength < 1000) {
						mCtx.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								toast("录音时间太短！");
							}
						});
						if (f.exists()) {
							f.delete();
						}
					} else {
						final File file = f;
						mCtx.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (file.exists()) {
									if (sendFile) {
										ChatSound chatSound = new ChatSound();
										ChatAudio audio = new ChatAudio();
										// Length is stored in milliseconds, so a 3.2 s recording
										// gives 3200.
										audio.setTimeLength((int) voiceLength);

										chatSound.setAudio(audio);
										final Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), Chat.CONTENT_TYPE_IM_SOUND);

										final File newFile = ZipUtil.renameFile(file, chat.getId() + ".mp3");

										audio.setPath(newFile.getAbsolutePath());
										try {
											chat.setChatSound(chatSound);
											chatDao.createOrUpdate(chat);
										} catch (SQLException e1) {
											e1.printStackTrace();
											SeuLogUtil.error(e1);
										}

										// Voice files take a full upload after the space check,
										// never the signature-only one.
										SeuMobileUtil.checkLimitAndSpace(newFile.length(), new SeuMobileUtil.CheckLimitSpaceListener() {

											@Override
											public void checkFail() {

											}

											@Override
											public void checkDone() {
												uploadToServer(chat, newFile);
											}
										});
									} else {
										file.delete();
									}
								}
							}
						});

					}

				}
			});
		}
	}

	// The raw file is named after the start time in milliseconds; any exception, such as a denied
	// microphone, is reported by a toast.
	private void startRecording() {

		try {
			isStopped = false;

			startTime = System.currentTimeMillis();

			if (mAudioRecorder == null) {
				initRecorder();
			}
			mAudioRecorder.startRecording();

			audioFileName = String.valueOf(System.currentTimeMillis()) + ".raw";

			fullPath = SettingManager.DIALOG_VOICE_PATH + "/" + audioFileName;

			File f = new File(fullPath);
			File parent = f.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}

			startBufferedWrite(f);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			toast("获取录音权限失败，无法录音");
		}
	}

	private Runnable mPollTask = new Runnable() {

		public void run() {
			// Maps the last level to an image index, for example dB 60 gives |60 - 40| / 2 = 10
			// and dB 46 gives 3; it posts itself every 500 ms while recording.
			double amp = Math.abs(dB - 40) / 2;
			updateDisplay(amp);
			if (isRecording) {
				mHandler.postDelayed(mPollTask, 500);
			}
		}
	};

	private void updateDisplay(double signalEMA) {

		// Levels are truncated and grouped in pairs, 0–1 up to 10–11, and 12 or more shows the
		// last image.
		switch ((int) signalEMA) {
		case 0:
		case 1:
			voiceImage.setImageResource(R.drawable.recordingbkg0012x);
			break;
		case 2:
		case 3:
			voiceImage.setImageResource(R.drawable.recordingbkg0022x);
			break;

		case 4:
		case 5:
			voiceImage.setImageResource(R.drawable.recordingbkg0032x);
			break;
		case 6:
		case 7:
			voiceImage.setImageResource(R.drawable.recordingbkg0042x);
			break;
		case 8:
		case 9:
			voiceImage.setImageResource(R.drawable.recordingbkg0052x);
			break;
		case 10:
		case 11:
			voiceImage.setImageResource(R.drawable.recordingbkg0062x);
			break;

		default:
			voiceImage.setImageResource(R.drawable.recordingbkg0072x);
			break;
		}
	}

	// Set by the writer thread when a read fails; setUp then discards the file instead of stopping
	// normally.
	private boolean isError = false;

	// Reads the recorder on its own thread and writes each sample with
	// DataOutputStream.writeShort, high byte first, until isRecording turns false.
	private void startBufferedWrite(final File file) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DataOutputStream output = null;
				try {

					output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					// Removing first keeps a single volume poll running across recordings.
					mHandler.removeCallbacks(mPollTask);
					mHandler.postDelayed(mPollTask, 500);
					while (isRecording) {
						int readSize = 0;
						if (mAudioRecorder != null) {
							readSize = mAudioRecorder.read(mBuffer, 0, mBuffer.length);
						}
						if (readSize < 0) {
							throw new IOException("录制失败");
						} else {
							int v = 0;
							for (int i = 0; i < readSize; i++) {
								v += mBuffer[i] * mBuffer[i];
							}
							// Level is 10·log10 of the buffer's mean square, for example samples
							// of ±100 give 10000 and 40 dB.
							dB = 10 * Math.log10(Math.abs((double) v / readSize));

							for (int i = 0; i < readSize; i++) {
								output.writeShort(mBuffer[i]);
							}
						}
					}
				} catch (IOException e) {

					// A failed read shows the permission tip, flags the error and drops the
					// recorder so the next press creates a new one.
					mCtx.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							toast("录音失败，请打开录音权限再试");
							areaCancel.setVisibility(View.INVISIBLE);
						}
					});

					isError = true;
					mAudioRecorder = null;
					e.printStackTrace();
					SeuLogUtil.error(e);
				} finally {
					// The stream is flushed and closed on both success and failure, so the raw
					// file holds everything written.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						}
					}
				}
			}
		}).start();
	}

	// Type 0 moves newMsgTime; type 1 resends a chat from the adapter the same way sendMsg does,
	// but without checking that the file exists.
	@Subscribe
	public void acceptAdapterEvent(MsgAdapterEvent event) {
		if (event.type == 0) {
			newMsgTime = event.timeStamp;
		} else if (event.type == 1) {
			final String filePath = event.filePath;
			final Chat item = event.chat;
			if (filePath != null && filePath.length() > 0) {
				final File file = new File(filePath);
				if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
					SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {

						@Override
						public void checkFail() {

						}

						@Override
						public void checkDone() {
							uploadToServer(item, file);
						}
					});
				} else {
					checkFileExist(item, file);
				}
			} else {
				sendChat(item, "");
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops the volume polling so it does not run after the fragment is gone.
		mHandler.removeCallbacks(mPollTask);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// Download progress is shown on the list's ProgressBar tagged with the download id; the bar is
	// hidden on success, and a failure leaves it unchanged.
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

		@Override
		public void onSuccess(String id) {
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(id);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.GONE);
			}
		}

		@Override
		public void onProgressChange(String id, int progress) {

			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(id);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.VISIBLE);
				fileDownloadProcess.setProgress(progress);
			}

		}

		@Override
		public void onFailure(String id) {

		}
	};

	// Builds a multipart upload: photos and videos also send their base64 thumbnail and size, and
	// format is the extension after the last dot, so 123.mp3 gives mp3.
	private void uploadToServer(final Chat chat, File file) {

		final int type = chat.getContentType();

		RequestParams params = new RequestParams();
		try {
			if (type == Chat.CONTENT_TYPE_IM_PHOTO) {
				params.put("upload", file, "application/octet-stream");

				ChatPhoto chatPhoto = chat.getChatPhoto();
				ChatThumb thumb = chatPhoto.getThumb();
				params.put("thumb", thumb.getEmbed());
				params.put("thumbFormat", "jpg");
				params.put("thumbWidth", thumb.getWidth());
				params.put("thumbHeight", thumb.getHeight());
			} else if (type == Chat.CONTENT_TYPE_IM_SOUND) {
				params.put("upload", file, "application/octet-stream");
			} else if (type == Chat.CONTENT_TYPE_IM_FILE) {
				params.put("upload", file, "application/octet-stream");
			} else if (type == Chat.CONTENT_TYPE_IM_VIDEO) {
				params.put("upload", file, "application/octet-stream");

				ChatVideo chatVideo = chat.getChatVideo();
				ChatThumb thumb = chatVideo.getThumb();
				params.put("thumb", thumb.getEmbed());
				params.put("thumbFormat", "jpg");
				params.put("thumbWidth", thumb.getWidth());
				params.put("thumbHeight", thumb.getHeight());
			}

			int index = file.getName().lastIndexOf(".");
			if (index != -1) {
				params.put("format", file.getName().substring(index + 1));
			} else {
				params.put("format", "");
			}

			params.put("fileName", file.getName());
			params.put("toUserId", targetId);
			params.put("fromUserId", userId);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Any HTTP failure marks the chat failed (status 3), saves it and refreshes the
				// list.
				chat.setDeliverStatus(3);
				dialogAdapter.notifyDataSetChanged();
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}

				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);

				if (type == Chat.CONTENT_TYPE_IM_FILE) {
					// Only file messages report progress: 512000 of 1024000 bytes gives 50, stored
					// under the chat id for acceptProgressEvent to read.
					int process = bytesWritten * 100 / totalSize;
					SettingManager.FILE_PROCESS.put(chat.getId(), process);
					BusProvider.getInstance().post(new ProgressEvent(chat.getId(), 0));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
					SettingManager.FILE_PROCESS.remove(chat.getId());
				}
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							final JSONObject data = response.getJSONObject("data");
							final String resId = data.getString("resId");
							final String thumbId = data.getString("thumbId");

							// The returned resource and thumbnail ids are stored in the chat and
							// the embedded thumbnail is blanked before the chat goes on to
							// sendChat through acceptProgressEvent.
							ChatOperationUtil.setResId(chat, resId);
							ChatOperationUtil.setThumbResId(chat, thumbId);

							if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
								ChatPhoto chatPhoto = chat.getChatPhoto();
								ChatThumb thumb = chatPhoto.getThumb();
								thumb.setEmbed("");
								chatPhoto.setThumb(thumb);
								chat.setChatPhoto(chatPhoto);
							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
								ChatVideo chatVideo = chat.getChatVideo();
								ChatThumb thumb = chatVideo.getThumb();
								thumb.setEmbed("");
								chatVideo.setThumb(thumb);
								chat.setChatVideo(chatVideo);
							}

							BusProvider.getInstance().post(new ProgressEvent(chat, 1));
						} else {
							chat.setDeliverStatus(3);
							try {
								chatDao.createOrUpdate(chat);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							dialogAdapter.notifyDataSetChanged();
							SeuLogUtil.error(TAG, response.getString("reason"));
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

	// Asks the server to reuse a file it already holds, identified by full, head and tail MD5
	// values; here format keeps the dot, so a.jpg gives .jpg.
	private void secondUploadToServer(final Chat chat, File file) {

		final int type = chat.getContentType();

		RequestParams params = new RequestParams();
		String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
		String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
		String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
		JSONObject fileSign = new JSONObject();
		try {
			fileSign.put("fullMD5", fullMd5);
			fileSign.put("headMD5", headMd5);
			fileSign.put("tailMD5", footMd5);
			int index = file.getName().lastIndexOf(".");
			if (index != -1) {
				fileSign.put("format", file.getName().substring(index));
			} else {
				fileSign.put("format", "");
			}
			fileSign.put("name", file.getName());
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		params.put("fileSign", fileSign.toString());
		// An empty JSON object is sent as the thumbnail; the response is handled in the same way
		// as a full upload.
		params.put("thumb", "{}");

		SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				chat.setDeliverStatus(3);
				dialogAdapter.notifyDataSetChanged();
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}

				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {

				super.onProgress(bytesWritten, totalSize);

				if (type == Chat.CONTENT_TYPE_IM_FILE) {
					int process = bytesWritten * 100 / totalSize;
					SettingManager.FILE_PROCESS.put(chat.getId(), process);
					BusProvider.getInstance().post(new ProgressEvent(chat.getId(), 0));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
					SettingManager.FILE_PROCESS.remove(chat.getId());
				}
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							final JSONObject data = response.getJSONObject("data");
							final String resId = data.getString("resId");
							final String thumbId = data.getString("thumbId");

							ChatOperationUtil.setResId(chat, resId);
							ChatOperationUtil.setThumbResId(chat, thumbId);

							if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
								ChatPhoto chatPhoto = chat.getChatPhoto();
								ChatThumb thumb = chatPhoto.getThumb();
								thumb.setEmbed("");
								chatPhoto.setThumb(thumb);
								chat.setChatPhoto(chatPhoto);
							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
								ChatVideo chatVideo = chat.getChatVideo();
								ChatThumb thumb = chatVideo.getThumb();
								thumb.setEmbed("");
								chatVideo.setThumb(thumb);
								chat.setChatVideo(chatVideo);
							}

							BusProvider.getInstance().post(new ProgressEvent(chat, 1));
						} else {
							chat.setDeliverStatus(3);
							try {
								chatDao.createOrUpdate(chat);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							dialogAdapter.notifyDataSetChanged();
							SeuLogUtil.error(TAG, response.getString("reason"));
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

	// Maps the chat onto an XMPP Message; version must parse as an integer, and invalid attributes
	// JSON is logged while the message is still sent.
	private void sendChat(final Chat chat, final String resId) {

		Message msg = new Message();
		msg.setId(String.valueOf(chat.getId()));
		msg.setFrom(chat.getMyId());
		msg.setTo(chat.getChatterId());
		msg.setFromName(userName);
		msg.setToName(chat.getChatterName());
		msg.setMessageType(chat.getMessageType());
		msg.setBusinessType(chat.getBusinessType());
		msg.setBusinessTypeName(chat.getBusinessTypeName());
		msg.setContentType(chat.getContentType());
		msg.setContent(chat.getContent());
		msg.setTimeStamp(chat.getTimeStamp());
		msg.setContentVersion(Integer.parseInt(chat.getVersion()));

		// Null or empty resId means no attachment.
		if (resId != null && !resId.equals("")) {
			msg.addAttachment(resId);
		}

		try {
			msg.setAttributes(new JSONObject(chat.getAttributes()));
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler() {
			private String info = "";

			@Override
			protected void success(String content) {
				// success applies the deliverStatus and info that onRecieveResponse sets: 3, 6 and
				// 7 are kept, anything else is shown as 2.
				if (info != null && info.length() > 0) {
					toast(info);
				}

				if (chat.getDeliverStatus() == 3) {
					onSendChat(chat, 3);
				} else if (chat.getDeliverStatus() == 6) {
					onSendChat(chat, 6);
				} else if (chat.getDeliverStatus() == 7) {
					onSendChat(chat, 7);
				} else {
					onSendChat(chat, 2);
				}
			}

			@Override
			protected void failure(int code, String message) {
				// An XMPP failure marks the chat failed in the list.
				ChatOperationUtil.updateThisConversation(mCtx, chat);
				onSendChat(chat, 3);
			}

			@Override
			protected void onRecieveResponse(String content) {

				try {
					JSONObject obj = new JSONObject(content);

					if (obj == null || obj.length() == 0) {
						return;
					}

					String result = obj.getString("result");
					if (result.equals("1")) {

						chat.setDeliverStatus(2);
						if (obj.getString("timeStamp") != null) {
							chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
						} else {
							chat.setTimeStamp(System.currentTimeMillis());
						}
					} else {
						int code = obj.getInt("code");
						// Server codes map to statuses: 2003–2006 and 30001–30003 give 3 plus a
						// toast of the reason, 20005 gives 6, 20004 gives 2, 20001 gives 7, and
						// others give 3.
						if (code == 2003 || code == 2004 || code == 2005 || code == 2006 || code == 30001 || code == 30002 || code == 30003) {
							chat.setDeliverStatus(3);
							chat.setTimeStamp(System.currentTimeMillis());
							info = obj.getString("reason");
						} else if (code == 20005) {
							chat.setDeliverStatus(6);
							chat.setTimeStamp(System.currentTimeMillis());
						} else if (code == 20004) {
							chat.setDeliverStatus(2);
							chat.setTimeStamp(System.currentTimeMillis());
						} else if (code == 20001) {
							chat.setDeliverStatus(7);
							chat.setTimeStamp(System.currentTimeMillis());
						} else {
							chat.setDeliverStatus(3);
							chat.setTimeStamp(System.currentTimeMillis());
						}

						String s = chat.getContent().length() > 20 ? chat.getContent().substring(0, 20) : chat.getContent();

						SeuLogUtil.error(SeuUtil.SUDY_TAG, content + "消息内容" + s);

						// Marks the chat as failed through its preMessageId field.
						chat.setPreMessageId("failed");// 发送失败时添加的标志
					}
					// The chat is saved under its local id first; the raw UPDATE below then moves
					// that row to the server id.
					chatDao.createOrUpdate(chat);

					if (result.equals("1")) {
						String messageId = "";
						if (obj.getString("messageid") != null) {
							messageId = obj.getString("messageid");
						}
						// A messageid of "0" leaves the local id as is.
						if (messageId != null && !messageId.equals("0")) {

							chatDao.executeRaw("update t_m_chat set id=? where id=?", messageId,
									String.valueOf(chat.getId()));

							// Media files named after the old id are renamed so paths built from
							// the id still match: voice/-12.mp3 becomes voice/456.mp3; videos are
							// moved to DIALOG_FILE_PATH/<id>.mp4.
							if (chat.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
								String oldFile = SettingManager.DIALOG_VOICE_PATH + "/" + chat.getId() + ".mp3";
								String newFile = SettingManager.DIALOG_VOICE_PATH + "/" + messageId + ".mp3";
								ZipUtil.renameFile(oldFile, newFile);
							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
								String oldFile = SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg";
								String newFile = SettingManager.DIALOG_IMAGE_PATH + "/" + messageId + ".jpg";
								ZipUtil.renameFile(oldFile, newFile);
							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {

							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {

							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {

							} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
								String path = chat.getChatVideo().getVideo().getPath();
								if (path != null && path.length() > 0) {
									File f = new File(path);
									if (f.exists()) {
										String newFile = SettingManager.DIALOG_FILE_PATH + "/" + messageId + ".mp4";
										ZipUtil.renameFile(path, newFile);
									}
								}
							}

							// List entries still carrying the old id are switched so later status
							// updates by id find them.
							for (Chat _chat : chatData) {
								if (_chat.getId().equals(chat.getId())) {
									_chat.setId(messageId);
								}
							}
							chat.setId(messageId);
						}
					}

					ChatOperationUtil.updateThisConversation(mCtx, chat);

				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		});
	}

	@Subscribe
	public void acceptProgressEvent(ProgressEvent event) {
		// State 0 shows upload progress, using 100 when no value is stored; state 1 sends the
		// uploaded chat with its resource id; state 2 hides the bar.
		if (event.state == 0) {
			String chatId = event.id;
			int process = 100;
			if (SettingManager.FILE_PROCESS.containsKey(chatId)) {
				process = SettingManager.FILE_PROCESS.get(chatId);
			}
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(chatId);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.VISIBLE);
				fileDownloadProcess.setProgress(process);
			}

		} else if (event.state == 1) {

			Chat chat = event.chat;
			String resId = null;
			if (chat.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
				resId = chat.getChatDocument().getFile().getResId();
			} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
				resId = chat.getChatPhoto().getPic().getResId();
			} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
				resId = chat.getChatSound().getAudio().getResId();
			} else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
				resId = chat.getChatVideo().getVideo().getResId();
			}
			// Types outside the four media types leave resId null, which sendChat treats as no
			// attachment.
			sendChat(chat, resId);
		} else if (event.state == 2) {
			String chatId = event.id;
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(chatId);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.GONE);
			}
		}
	}

	// The background step returns an empty list; the database query runs in onPostExecute on the
	// UI thread.
	class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... param) {

			List<Chat> chats = new ArrayList<Chat>();
			return chats;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> result) {
			List<Chat> chats = new ArrayList<Chat>();
			try {
				chatDao = DBHelper.getInstance(mCtx).getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();

				builder.limit(pageSize);
				builder.orderBy("timeStamp", false);

				// Reads up to pageSize rows of this conversation strictly older than lastMsgTime,
				// newest first.
				builder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and()
						.eq("chatterId", targetId);
				chats = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			// 已走过网络、无网络或本地数据足够时直接使用本地数据，否则先显示本地数据再从网络补全
			if (useNetMethod || !NetWorkHelper.isNetworkAvailable(mCtx)
					|| (chats.size() >= pageSize && !messageId.equals(""))) {
				// Back to the default page size once the unread-sized first page has been served.
				pageSize = 10;
				// The re-read after a fetch covers the same range, so the length rows shown before
				// it are removed first; 4 rows shown, then 10 read, gives 10 rows, not 14.
				if (useNetMethod) {
					for (int i = 0; i < length; i++) {
						if (chatData.size() > 0) {
							chatData.remove(0);
						}
					}
				}
				emptyLayout.setVisibility(View.GONE);
				handlerChats(chats);

				// Head results are looked up by the path of each shown chatter id.
				String[] ids = new String[chatData.size()];
				for (int i = 0; i < chatData.size(); i++) {
					ids[i] = new Address(chatData.get(i).getChatterId()).getPath();
				}
				Map<Long, ShowHeadResult> headResult = ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(ids);
				if (headResult != null) {
					map.putAll(headResult);
				}
				dialogAdapter.notifyDataSetChanged();

				if (chats != null && chats.size() > 0 && chatData != null && chatData.size() > 0) {
					// The last row is the oldest, so it becomes the next page's bound and server
					// anchor; newMsgTime takes the newest row shown.
					lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
					messageId = chats.get(chats.size() - 1).getId();
					newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
				}
			} else {
				// Shows local rows at once and records how many, then fetches from the server
				// anchored at messageId.
				length = chats.size();
				if (chats.size() > 0) {
					emptyLayout.setVisibility(View.GONE);
				}
				handlerChats(chats);
				getMsgDataFromNet(messageId);
			}
			super.onPostExecute(chats);
		}
	}

	// Writes fetched chats in the background, then re-reads the page when the anchor still equals
	// messageId, and reloads the whole list through BackReadChatTask otherwise.
	class MyInsertChatDBTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected String doInBackground(Object... param) {

			List<Chat> chats = (List<Chat>) param[0];
			final String _messageId = (String) param[1];

			try {
				chatDao = DBHelper.getInstance(mCtx).getChatDao();
				insertChatDB(chats, _messageId);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return _messageId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals(messageId)) {
				new MyReadChatTask().execute();
			} else {
				new BackReadChatTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 读取 newMsgTime 之后的新消息
	 */
	class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... param) {

			List<Chat> chats = new ArrayList<Chat>();
			try {
				chatDao = DBHelper.getInstance(mCtx).getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
				// Oldest first, so the rows can be appended in order.
				builder.orderBy("timeStamp", true);
				builder.where().gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
				chats = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return chats;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> chats) {
			for (Chat chat : chats) {
				chatData.add(chat);
			}

			if (chatData != null && chatData.size() > 0) {
				newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
			}

			// New rows are shown without moving to the paging anchor.
			needToPosition = false;
			if (chats.size() != 0) {
				render();
			}
			super.onPostExecute(chats);
		}
	}

	// Rebuilds chatData from the newest rows, as many as it held before; the local pageSize hides
	// the field of that name.
	class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... arg0) {

			List<Chat> chats = new ArrayList<Chat>();

			try {
				chatDao = DBHelper.getInstance(mCtx).getChatDao();
				QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
				long pageSize = chatData.size();
				builder.limit(pageSize);
				builder.orderBy("timeStamp", false);

				builder.where().lt("timeStamp", System.currentTimeMillis()).and().eq("myId", userId).and()
						.eq("chatterId", targetId);
				chats = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return chats;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> chats) {

			// The list is cleared before the rows are re-added at index 0, which leaves it oldest
			// first.
			chatData.clear();
			if (chats.size() != 0) {

				pageSize = 10;
				for (Chat chat : chats) {
					chatData.add(0, chat);
				}

				dialogAdapter.notifyDataSetChanged();

				if (chats != null && chats.size() > 0 && chatData != null && chatData.size() > 0) {
					lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
					messageId = chats.get(chats.size() - 1).getId();
					newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
				}
				super.onPostExecute(chats);
			} else {
				listView.setSelection(0);
				dialogAdapter.notifyDataSetChanged();
				listView.setPullLoadMoreEnable(false);
				listView.stopLoadMore();
			}
		}
	}

	// Written in the background step and read in onPostExecute.
	private int unreadCount;

	private class QueryUnreadTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
			unreadCount = MessageSaveUtil.getUnreadCount(userId, targetId, mCtx);
			return null;
		}

		@Override
		protected void onPostExecute(Object obj) {

			// Over 10 unread makes the first page hold all of them: 25 unread gives pageSize 25
			// and the label 25条未读; the label stops at 999.
			if (unreadCount > 10) {
				pageSize = unreadCount;
				if (unreadCount > 999) {
					unreadMsgView.setText("999条未读");
				} else {
					unreadMsgView.setText(unreadCount + "条未读");
				}
				unreadMsgView.setVisibility(View.VISIBLE);
				unreadMsgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						listView.setSelection(0);
						unreadMsgView.setVisibility(View.GONE);
					}
				});
				// After the first scroll state change, reaching the top row hides the label.
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
						isFirst = false;
					}

					@Override
					public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2, int arg3) {
						if (firstVisibleItem == 0 && !isFirst) {
							unreadMsgView.setVisibility(View.GONE);
						}
					}
				});
			} else {
				pageSize = 10;
				unreadMsgView.setVisibility(View.GONE);
			}

			super.onPostExecute(obj);
		}
	}

	private boolean isFirst = true;

	// Builds a mini-kind video thumbnail, resized by ImageUtil with 200, embeds it as base64, then
	// saves the chat and starts the upload on the UI thread with the video's original path.
	class VideoTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			String path = (String) params[0];
			final File file = new File(path);
			final ChatVideo video = new ChatVideo();
			Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

			thumbBitmap = ImageUtil.resizeImage(thumbBitmap, 200);
			String data = ImageUtil.imgToBase64(thumbBitmap);

			ChatThumb thumb = new ChatThumb();
			thumb.setEmbed(data);
			thumb.setWidth(thumbBitmap.getWidth());
			thumb.setHeight(thumbBitmap.getHeight());

			video.setThumb(thumb);

			ChatVideoObj obj = new ChatVideoObj();
			obj.setFormat("mp4");
			obj.setPath(path);
			video.setVideo(obj);
			mCtx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final Chat chat = saveChat(ReflectUtil.toJsonString(video), Chat.CONTENT_TYPE_IM_VIDEO);

					try {
						chatDao.createOrUpdate(chat);
					} catch (SQLException e1) {
						e1.printStackTrace();
						SeuLogUtil.error(e1);
					}

					checkFileExist(chat, file);
				}
			});

			return null;
		}

	}

}
