/*
 * Runs a single conversation screen, for a user peer or a message box. Chats load page by page
 * from the local ORMLite table, and older pages are pulled from the HTTP message-list service,
 * merged into the table and shown through DialogPersonAdapter over the shared chatData list.
 * Outgoing text, photo, position, link, file, video and recorded voice chats are saved with a
 * random local id and uploaded first when they carry a file. They are then sent over XMPP, and the
 * server reply sets their status and swaps in the server id. Otto bus events deliver received
 * chats, adapter resend requests and upload progress, and are registered only between onResume and
 * onPause.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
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
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.samsung.sample.lame4android.LameActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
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
import com.minonix.iportal.db.user.Friend;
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
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileMetaUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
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
import com.minonix.iportal.view.SeuActionBarView;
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
 * Screen for one conversation that also acts as the list's pull-to-load listener through
 * onLoadMore. Loading, sending and receiving all change chatData and then call render or
 * notifyDataSetChanged to redraw.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonActivity extends SudyActivity implements DownMoreListView.IDListViewListener {

    private DownMoreListView listView;// 聊天的列表
    private DialogPersonAdapter dialogAdapter;
    /**
     * Shown chats in oldest-first order. Older pages are inserted at index 0 and sent or received
     * chats are appended, so the last index holds the newest row.
     */
    private List<Chat> chatData = new ArrayList<Chat>();

    /**
     * Peer address taken from the intent. A "u:" prefix marks a user conversation, while "b:0" and
     * other "b:" values mark boxes. The prefix decides the toolbar icons, the input bar and which
     * server lookups run.
     */
    private String targetId = "";
    /**
     * Address built from the stored login JSON in onCreate. It stays empty when that JSON is
     * missing or unreadable, and getMsgDataFromNet then sends no request.
     */
    private String userId = "";
    private String userName = "";
    private String targetName = "";
    /**
     * Upper time bound for the next local page: MyReadChatTask loads only chats strictly older
     * than this. After each non-empty page it moves to that page's oldest timestamp, so repeated
     * loads walk backward in time.
     */
    private long lastMsgTime = System.currentTimeMillis();
    /**
     * Timestamp of the newest chat known here. MyReadNewChatTask loads only chats strictly newer
     * than this value after a pause, and onSendChat and onReciveChat advance it so those chats are
     * not loaded twice.
     */
    private long newMsgTime = System.currentTimeMillis();
    private Dao<Chat, String> chatDao;

    /**
     * Scroll state that render reads. isLastRow jumps to the bottom. Otherwise, when
     * needToPosition is set, position (the count of chats just prepended) keeps the rows the user
     * was reading in view.
     */
    private boolean needToPosition = true;
    private int position = 0;
    private boolean isLastRow = true;
    /**
     * Set in onPause so the next onResume only appends newer chats instead of clearing and
     * reloading everything.
     */
    private boolean fromPause = false;
    /**
     * Id of the oldest chat loaded so far, used as the server paging anchor. It is empty until the
     * first non-empty local page, and an empty value makes MyReadChatTask fetch from the server.
     */
    private String messageId = "";
    /**
     * True from the moment a server page is requested until the next onLoadMore. While true,
     * MyReadChatTask starts no further fetch and first removes the rows it showed before the
     * fetch.
     */
    private boolean useNetMethod = false;
    /**
     * Age in milliseconds after which initData turns a chat still at deliverStatus 1 into status
     * 3.
     */
    private static final long timeout = 50000;

    private Dao<Friend, Long> friendDao;

    // 底部输入框 start
    private DialogContentView emotionView;
    /**
     * Image path returned by the photo or map picker in onActivityResult. It is renamed to the
     * chat id before upload.
     */
    private String filePath;

    // 录音 start
    public static boolean isRecording;
    private RecordHelper mRecorder;
    private ImageView voiceImage;
    // 录音是否出错了
    private boolean isError;
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Length of the last recording in milliseconds, endTime minus startTime. For example, a press
     * at 10000 and a release at 10800 give 800, which is under the 1000 ms minimum in
     * stopRecording, so the clip is dropped.
     */
    private long voiceLength = 0;
    private String audioFileName;
    /**
     * Sample rate, channel mask and sample width shared by getMinBufferSize and the AudioRecord,
     * so the raw file holds one channel of 16-bit samples at 16000 per second.
     */
    private static final int FREQUENCY = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING_BIT = AudioFormat.ENCODING_PCM_16BIT;
    private Handler mHandler = new Handler();
    /**
     * Decibel level of the latest buffer, written by the recording thread and read by mPollTask to
     * pick the volume image.
     */
    private double dB;
    private AudioRecord mAudioRecorder;
    /**
     * Reused by every read in the write thread. Its length is set once in initRecorder from
     * getMinBufferSize.
     */
    private short[] mBuffer;
    private LinearLayout areaCancel;
    private TextView voiceTip;
    /**
     * Raw PCM file of the current recording, named after the start time in startRecording. It is
     * passed to LameActivity when recording stops and deleted when the recording failed.
     */
    private String fullPath;
    /**
     * Head results per key, handed to the adapter by reference in onCreate. putAll in
     * MyReadChatTask is therefore seen by the adapter without building a new one.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

    /**
     * Photo chats of chatData, rebuilt on each render and cleared in finish. It is static, so it
     * can be read without a reference to this activity.
     */
    public static ArrayList<Chat> photoChatList = new ArrayList<Chat>();

    //外部引用
    private Chat refChat;
    /**
     * Intent flag read only when refChat exists. Value 1 makes refSend treat the chat's document
     * as a local file that must be uploaded again.
     */
    private int isNative;

    /**
     * Posted once, two seconds after onCreate, when a refChat extra exists. isNative 1 sends the
     * attached file through sendFiles as a local file. deliverStatus 2 means the content already
     * has a server resource, so its resId is read from the content object matching the type and
     * sent directly. Otherwise the local path of the content goes to sendMsg, which uploads before
     * sending, and types without a file are sent as they are.
     */
    Runnable refSend = new Runnable() {

        @Override
        public void run() {
            refChat.setMyId(userId);
            refChat.setChatterId(targetId);
            refChat.setChatterName(targetName);
            if (isNative == 1) {
                ChatFile item = refChat.getChatDocument().getFile();
                // 按本地文件发送
                if (item != null) {
                    // localNet 0 sends sendFiles down its local branch, which saves a new document
                    // chat and uploads the file. A null item still reaches sendFiles.
                    item.setLocalNet(0);
                }
                sendFiles(item);
            } else if (refChat.getDeliverStatus() == 2) {
                // uploadState 1 is the value sendFiles and the server page parser also set for
                // content whose resource already exists on the server.
                refChat.setUploadState(1);
                // Status 1 makes onSendChat append refChat to chatData, so it is visible before
                // the send completes.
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
                // Content types other than the four listed keep an empty resId and are sent with
                // no attachment.
                sendChat(refChat, resId);
            } else {
                // Same append as above, before the upload-then-send path in sendMsg starts.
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
    };

    /**
     * Upload-then-send for a chat that may carry a local file. A missing file only shows a toast.
     * A voice file goes through the quota and space check straight to uploadToServer, while other
     * types go through checkFileExist, which can reuse a copy already on the server. A null or
     * empty path means there is nothing to upload, so the chat is sent as it is.
     */
    private void sendMsg(final Chat item, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            final File file = new File(filePath);
            if (!file.exists()) {
                toast("获取文件失败");
            } else {
                if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
                    SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {

                        // A failed quota or space check does nothing here, and the chat keeps its
                        // current status.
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
            }
        } else {
            sendChat(item, "");
        }
    }

    /**
     * Posts periodicSyncTask. onStop sets it to null, which ends the 20-second loop at its next
     * run.
     */
    private Handler handler;// 周期性的查询消息
    /**
     * Runs every 20 seconds. It reposts itself first, so one failing fetch does not stop the loop.
     * When a delivered chat without a preMessageId exists and the screen is not paused, it asks
     * the server for the page that starts at that chat so the missing link gets filled in.
     */
    Runnable periodicSyncTask = new Runnable() {

        @Override
        public void run() {
            if (handler != null) {
                handler.postDelayed(this, 20000);
                // 本地有前置id为空的消息时，从服务器拉取消息
                if (checkPreMessage() && !stop) {
                    // index is set by checkPreMessage as a side effect, so it must be read only
                    // after that call returned true.
                    String _messageId = chatData.get(index).getId();
                    getMsgDataFromNet(_messageId);
                }
            }
        }
    };

    /**
     * True between onPause and onResume. It suppresses the periodic server fetch while the screen
     * is in the background.
     */
    private boolean stop = false;
    /**
     * Position in chatData found by the last successful checkPreMessage.
     */
    private int index = 0;
    /**
     * Banner for chats from other conversations. runnable hides it again five seconds after the
     * latest one.
     */
    private TextView otherMsgView;

    /**
     * Whether the read-all action is enabled for this box. httpQueryBox sets it, and rightListener
     * calls httpReadMessage only when it is true.
     */
    private boolean isVisible = false;
    /**
     * Blocks overlapping pull-to-load requests. It is set in onLoadMore and cleared at the end of
     * render.
     */
    private boolean isLoadingMore = false;

    private TextView rightText;
    private GifMovieView rightImage;
    private GifMovieView emptyView;
    private LinearLayout emptyLayout;

    /**
     * Cached by getHelper, which fetches the DBHelper singleton on first use.
     */
    private DBHelper dbHelper;

    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * For user conversations it refreshes the friend list from the server and opens the detail
     * screen with request code 5013. An OK result from that screen clears chatData. For boxes it
     * marks the whole session read, only when the read-all action is enabled.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (targetId.startsWith("u:")) {
                FriendUtil.initFriendFomeNet(DialogPersonActivity.this);
                Intent intent = new Intent(DialogPersonActivity.this, DialogPersonDetailActivity.class);
                intent.putExtra("targetId", targetId);
                intent.putExtra("targetName", targetName);
                startActivityForResult(intent, 5013);
            } else {
                if (isVisible) {
                    httpReadMessage();
                }
            }
        }
    };

    /**
     * Number of chats MyReadChatTask showed just before starting a server fetch. The same number
     * is removed from the front when the fetched page is merged, so those rows are not shown
     * twice.
     */
    private int length = 0;

    private Handler hideHandler = new Handler();

    /**
     * Hides the other-conversation banner; onReciveChat schedules it for five seconds and cancels
     * a pending one first.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            otherMsgView.setVisibility(View.GONE);
        }
    };

    /**
     * Reads the target from the intent, builds the owner address from the stored login JSON, and
     * sets up the list, the input bar and the recording views. It then starts the periodic sync,
     * the box lookup and the optional reference send. Loading chats waits for onResume, which
     * calls initData on first entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Keeps the keyboard hidden when the screen opens and resizes the layout when it appears,
        // so the input bar stays above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        targetId = intent.getStringExtra("targetId");
        targetName = intent.getStringExtra("targetName");
        // Records the open conversation in a static field of SeuMobileUtil.
        SeuMobileUtil.boxId = targetId;
        String user = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
        // Values of length 0 or 1 are skipped. A JSON error leaves userId and userName empty,
        // which makes later queries match nothing and stops the server page fetch.
        if (user != null && user.length() > 1) {
            try {
                JSONObject obj = new JSONObject(user);
                // Address type "u" puts the raw user id into the same form as targetId, and myId
                // is compared with this form in the chat queries.
                userId = new Address("u", obj.get("userId").toString()).toString();
                userName = obj.getString("username").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        initActionBar();
        // 初始化 start
        // 初始化录制路径 没内存卡 无法录音
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.toast("内存卡不可用,部分消息无法发送！");
        }
        listView = (DownMoreListView) this.findViewById(R.id.dialogListView);
        listView.setPullLoadMoreEnable(true);
        listView.setDListViewListener(this);
        // The adapter gets chatData and map by reference, so later changes to both only need
        // notifyDataSetChanged.
        dialogAdapter = new DialogPersonAdapter(DialogPersonActivity.this, chatData, map);
        listView.setAdapter(dialogAdapter);

        emotionView = (DialogContentView) findViewById(R.id.dialog_content_layout);
        // Restores the draft text that exitActivity saved for this target.
        emotionView.setContent(SeuMobileUtil.queryLastContent(DialogPersonActivity.this, targetId));
        emotionView.setActivity(DialogPersonActivity.this);
        // User and box targets start with the input bar hidden. For users, checkUserBlack shows it
        // again unless the peer is blocked. Boxes keep it hidden, and targets without either
        // prefix keep it visible.
        if (targetId.equals("b:0")) {
            emotionView.setVisibility(View.GONE);
        } else if (targetId.startsWith("u:")) {
            emotionView.setVisibility(View.GONE);
            checkUserBlack();
        } else if (targetId.startsWith("b:") && !targetId.equals("b:0")) {
            emotionView.setVisibility(View.GONE);
        }
        emotionView.setSendListerner(new DialogContentView.SendListerner() {
            @Override
            public void sendClick(String content) {
                // Whitespace-only input shows a toast instead of sending. Otherwise saveChat
                // stores the text and appends it to the list, and sendChat sends it with no
                // attachment.
                if (content.trim().length() == 0) {
                    toast(getResources().getString(R.string.tip_gmsg_nocontent));
                } else {
                    Chat chat = saveChat(content, Chat.CONTENT_TYPE_PLAIN_TEXT);
                    sendChat(chat, "");
                }
            }
        });

        // Hold-to-talk handling. Pressing starts recording, and moving the finger switches the
        // hint between send and cancel according to needSend. Releasing stops and sends, stops and
        // discards, or cleans up after a failed recording.
        emotionView.setVoiceListener(new DialogContentView.VoiceListener() {
            @Override
            public void setDown(View v, MotionEvent event) {
                if (mRecorder == null) {
                    mRecorder = RecordHelper.getInstance();
                }
                // Stops any voice message that is playing so it does not overlap the new
                // recording.
                mRecorder.stopPlayback();
                voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                voiceTip.setBackgroundDrawable(null);
                areaCancel.setVisibility(View.VISIBLE);
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    toast("内存卡不可用！");
                } else if (!isRecording) {
                    isRecording = true;
                    startRecording();
                    // Reset after the start. The write thread sets it to true if a read fails
                    // during this recording.
                    isError = false;
                }
            }

            @Override
            public void setUp(View v, MotionEvent event, boolean needSend) {
                areaCancel.setVisibility(View.INVISIBLE);
                // 松开手指发送消息
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 内存满没内存卡等原因
                } else {
                    // A failed recording is not handed to stopRecording. The raw file is removed
                    // and both flags are reset so the next press can start again.
                    if (isError) {
                        File f = new File(fullPath);
                        if (f.exists()) {
                            f.delete();
                        }
                        isStopped = true;
                        isRecording = false;
                    } else {
                        // With needSend false (finger slid into the cancel area) the recorder is
                        // still stopped, but the resulting file is deleted instead of sent.
                        stopRecording(needSend);
                    }
                }
            }

            @Override
            public void setMove(View v, MotionEvent event, boolean needSend) {
                // Updates the hint while the finger moves: the normal tip when releasing would
                // send, the cancel tip on a warning background when it would discard.
                if (needSend) {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                    voiceTip.setBackgroundDrawable(null);
                } else {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
                    voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
                }
            }
        });
        // 录音上滑取消界面
        areaCancel = (LinearLayout) findViewById(R.id.dialog_cancel_layout);
        voiceImage = (ImageView) findViewById(R.id.dilaog_voice_volumn_img);
        voiceTip = (TextView) findViewById(R.id.chat_sound_tip);
        emptyView = (GifMovieView) findViewById(R.id.dialog_empty_view);
        emptyView.setMovieResource(R.drawable.native_app_state_loading);
        emptyLayout = (LinearLayout) findViewById(R.id.dialog_empty_layout);
        otherMsgView = (TextView) findViewById(R.id.other_msg_tip);
        // 录音 end

        initRecorder();
        // 周期性检查消息，主要用来获取前置key
        handler = new Handler();
        // The first sync run happens 20 seconds after creation, and each run then schedules the
        // next.
        handler.postDelayed(periodicSyncTask, 20000);
        httpQueryBox();
        // Requires the launching intent to carry an extras bundle.
        refChat = (Chat) getIntent().getExtras().get("refChat");
        if (refChat != null) {
            isNative = getIntent().getExtras().getInt("isNative");
            // Posted two seconds later on a new main-thread Handler, so the send starts after the
            // first onResume has run.
            new Handler().postDelayed(refSend, 2000);
        }
    }

    // 查找最近一条前置id为空的已发送消息
    private boolean checkPreMessage() {
        boolean hasNull = false;
        for (int i = chatData.size() - 1; i > 0; i--) {
            Chat chat = chatData.get(i);
            if (chat.getPreMessageId() == null || chat.getPreMessageId().equals("")) {
                if (chat.getDeliverStatus() == 2) {
                    hasNull = true;
                    index = i;
                    break;
                }
            }
        }
        return hasNull;
    }

    private void initRecorder() {
        // 参数：采样率，录制通道 （MONO单声道，STEREO立体声），编码 （此处是每次采样数据的位数，8位或者16位），采样大小（一般 通道数*2*采样时间）
        int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING_BIT); // 计算最小缓冲区
        // 参数：录制源头，采样率，录制通道 （MONO单声道，STEREO立体声），编码 （此处是每次采样数据的位数，8位或者16位），采样大小 （一般 通道数2采样时间）
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING_BIT, bufferSize); // 构造AudioRecord
        mBuffer = new short[bufferSize];
    }

    /**
     * The title is the friend's remark from the local table when the target is a user and a
     * non-empty remark exists, otherwise the targetName extra; a database error also keeps
     * targetName. The right icon appears only for user targets. The read-all text starts hidden,
     * and httpQueryBox reveals it for boxes that enable it.
     */
    private void initActionBar() {
        String _targetName = targetName;
        try {
            friendDao = DBHelper.getInstance(DialogPersonActivity.this).getFriendDao();
            if (targetId.startsWith("u:")) {
                // Matching on both the peer's path and the owner's path picks this user's own
                // friend entry for that peer.
                List<Friend> rs = friendDao.queryBuilder().where().eq("userId", new Address(targetId).getPath()).and().eq("ownerId", new Address(userId).getPath()).query();
                if (rs != null && rs.size() > 0) {
                    Friend item = rs.get(0);
                    if (item.getRemark() != null && item.getRemark().length() > 0) {
                        _targetName = item.getRemark();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions(_targetName, 0);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("全部已读", 0);
        builder.rightImageViewOptions(R.drawable.person_head_icon);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));

        rightText = (TextView) findViewById(R.id.right_actionbar_text_base);
        rightImage = (GifMovieView) findViewById(R.id.right_actionbar_icon_base);
        if (targetId.startsWith("u:")) {
            rightText.setVisibility(View.GONE);
            rightImage.setVisibility(View.VISIBLE);
        } else {
            rightText.setVisibility(View.GONE);
            rightImage.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-load callback. isLastRow false keeps the rows the user was reading in view instead
     * of jumping to the bottom. useNetMethod false lets MyReadChatTask decide again whether a
     * server fetch is needed, and isLoadingMore stays set until render runs.
     */
    @Override
    public void onLoadMore() {
        if (!isLoadingMore) {
            isLoadingMore = true;
            isLastRow = false;
            useNetMethod = false;
            new MyReadChatTask().execute();
        }
    }

    /**
     * Full reload. It empties chatData and marks stale pending chats as failed. For the system box
     * "b:0" it also flags the chat with id "-1" as dealt with, then starts the first page read.
     */
    private void initData() {
        chatData.clear();
        try {
            chatDao = getHelper().getChatDao();
            // Any chat still at deliverStatus 1 with a timestamp more than 50000 ms old becomes 3.
            // For example, with now at 1,000,000 the cutoff is 950,000, so a pending chat stamped
            // 940,000 is marked failed while one at 960,000 stays pending.
            chatDao.executeRaw("update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?", String.valueOf(3), String.valueOf(1),
                    String.valueOf(System.currentTimeMillis() - timeout));
            if (targetId.equals("b:0")) {

                Chat sysChat = chatDao.queryForId("-1");
                if (sysChat != null) {
                    sysChat.setDeal(true);
                    chatDao.update(sysChat);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Runs even when the SQL above fails. The task fetches chatDao again before querying.
        new MyReadChatTask().execute();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Hides the keyboard, stores the current input as this target's draft, and returns to
     * MainActivity with showType 1 before finishing. Both back paths go through here.
     */
    public void exitActivity() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        if (emotionView.getContent() != null || emotionView.getContent().length() > 0) {
            SeuMobileUtil.saveLastMsg(this, targetId, emotionView.getContent());
        }
        Intent intent = new Intent(DialogPersonActivity.this, MainActivity.class);
        MainActivity.showType = 1;
        startActivity(intent);
        finish();
    }

    /**
     * Pages arrive newest first from the query, so inserting each at index 0 turns them into
     * oldest-first order ahead of what is already shown. For example, [t9, t8, t7] prepended to
     * [t10] gives [t7, t8, t9, t10]. position becomes the number prepended so render can keep the
     * old first rows in place. A page shorter than PageSize turns off pull-to-load.
     */
    private void handlerChats(final List<Chat> chats) {
        if (chats.size() != 0) {
            for (final Chat chat : chats) {
                chatData.add(0, chat);
            }
            position = chats.size();

            if (position != 0) {
                render();
            }
            if (chats.size() < SettingManager.PageSize) {
                listView.setPullLoadMoreEnable(false);
            } else {
                listView.setPullLoadMoreEnable(true);
            }
            needToPosition = true;
        } else {
            // 没消息
            listView.setSelection(0);
            dialogAdapter.notifyDataSetChanged();
            listView.setPullLoadMoreEnable(false);
            listView.stopLoadMore();
        }
    }

    /**
     * Requests up to PageSize messages from the server, starting at _messageId, and turns each
     * JSON record into a delivered Chat. The list goes to MyInsertChatDBTask to be stored.
     * useNetMethod is set before the request so the next MyReadChatTask starts no second fetch. On
     * HTTP failure only the local read is repeated.
     */
    private void getMsgDataFromNet(String _messageId) {
        useNetMethod = true;
        if (!userId.equals("")) {
            RequestParams params = new RequestParams();
            params.put("ownerId", userId);
            params.put("targetId", targetId);
            params.put("count", SettingManager.PageSize);
            params.put("messageId", _messageId);
            // 调用查询消息列表接口
            SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                JSONArray data = response.getJSONArray("data");
                                List<Chat> chats = new ArrayList<Chat>();
                                for (int i = 0; i < data.length(); i++) {
                                    Chat chat = new Chat();
                                    JSONObject obj = data.getJSONObject(i);
                                    String preMsgId = "";
                                    // Each record's preMessageId is the messageId of the record
                                    // after it in the response, and the last gets an empty string.
                                    // For records A, B and C this gives A→B, B→C and C→"". An
                                    // empty link is what checkPreMessage later looks for to fetch
                                    // the next page.
                                    if ((i + 1) < data.length()) {
                                        JSONObject _obj = data.getJSONObject(i + 1);
                                        preMsgId = _obj.getString("messageId");
                                    }
                                    chat.setPreMessageId(preMsgId);
                                    chat.setContent(obj.getString("content"));
                                    chat.setContentType(Integer.parseInt(obj.getString("contentType")));
                                    // Server records are stored as delivered (status 2) with
                                    // uploadState 1, the same values refSend relies on to skip
                                    // uploading.
                                    chat.setDeliverStatus(2);
                                    chat.setId(obj.getString("messageId"));
                                    // A businessType given as the literal string "null" becomes 0.
                                    chat.setBusinessType(obj.getString("businessType") != null && !obj.getString("businessType").equals("null") ? Integer.parseInt(obj.getString("businessType")) : 0);
                                    if (obj.has("businessTypeName")) {
                                        chat.setBusinessTypeName(obj.getString("businessTypeName"));
                                    }
                                    if (obj.has("messageType")) {
                                        chat.setMessageType(obj.getInt("messageType"));
                                    } else {
                                        chat.setMessageType(Chat.MESSAGETYPE_SYSTEM);
                                    }
                                    // isRecent "0" marks the chat as already dealt with. Any other
                                    // value leaves it unread.
                                    chat.setDeal(obj.getString("isRecent") != null && obj.getString("isRecent").equals("0"));

                                    int inout = Integer.parseInt(obj.getString("inout"));
                                    chat.setInOut(inout);
                                    // inout 0 maps toUserId to myId and fromUserId to chatterId.
                                    // Any other value maps them the other way round, and the name
                                    // is taken from fromName or toUserName to match.
                                    if (inout == 0) {
                                        chat.setMyId(obj.getString("toUserId"));
                                        chat.setChatterId(obj.getString("fromUserId"));
                                        if (obj.has("fromName")) {
                                            chat.setChatterName(obj.getString("fromName"));
                                        }
                                    } else {
                                        chat.setMyId(obj.getString("fromUserId"));
                                        chat.setChatterId(obj.getString("toUserId"));
                                        if (obj.has("toUserName")) {
                                            chat.setChatterName(obj.getString("toUserName"));
                                        }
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

                                // _messageId goes with the list so MyInsertChatDBTask can tell a
                                // fetch for the current anchor from one started by
                                // periodicSyncTask.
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
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    new MyReadChatTask().execute();
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Runs as one ORMLite batch. When the activity already has an anchor, the chat with id
     * _messageId gets the first fetched chat's id as its preMessageId, linking the local rows to
     * the fetched page. Each fetched chat is then created or updated. A non-empty preMessageId
     * already stored for the same id is kept, so the page's last record, whose computed link is
     * empty, does not erase an existing link.
     */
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

    /**
     * Builds an XMPP Message from the chat, attaches resId when it is not empty, and sends it.
     * onRecieveResponse maps the JSON reply to a deliverStatus and timestamp and stores the chat.
     * On success it also replaces the local random id with the server messageid in the table, in
     * renamed media files and in chatData. success then shows that status through onSendChat, and
     * a transport failure shows status 3.
     */
    private void sendChat(final Chat chat, String resId) {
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
        // contentVersion is fixed at 1 for outgoing messages.
        msg.setContentVersion(1);
        if (resId != null && !resId.equals("")) {
            msg.addAttachment(resId);
        }
        try {
            // The chat's attributes must parse as JSON. A JSONException is logged and the message
            // goes out without attributes.
            msg.setAttributes(new JSONObject(chat.getAttributes()));
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler() {
            private String info = "";

            @Override
            protected void onRecieveResponse(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    if (obj != null && obj.length() != 0) {
                        String result = obj.getString("result");
                        // Result "1" stores the server timestamp. Any other result picks a status
                        // from the error code and stamps the local time.
                        if (result.equals("1")) {
                            chat.setDeliverStatus(2);
                            if (obj.getString("timeStamp") != null) {
                                chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
                            } else {
                                chat.setTimeStamp(System.currentTimeMillis());
                            }

                        } else {
                            int code = obj.getInt("code");
                            // These seven codes and any code not listed give status 3, and only
                            // these seven show the server reason as a toast in success. 20005
                            // gives 6, 20001 gives 7, and 20004 is kept as delivered (2).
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
                            // A failed reply stores "failed" as the preMessageId. This non-empty
                            // value keeps checkPreMessage and the periodic sync from treating the
                            // chat as an unlinked page start.
                            String error = "failed";
                            chat.setPreMessageId(error);
                        }
                        // Stored under the local id first. The id is the table key, so it is
                        // changed afterwards with a raw update instead of through the object.
                        chatDao.createOrUpdate(chat);

                        if (result.equals("1")) {
                            String messageId = "";
                            if (obj.getString("messageid") != null) {
                                messageId = obj.getString("messageid");
                            }
                            // 成功了替换原来的id
                            if (messageId != null && !messageId.equals("0")) {
                                chatDao.executeRaw("update t_m_chat set id=? where id=?", messageId, String.valueOf(chat.getId()));
                                if (chat.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
                                    // Media saved under the local id is renamed to the server id
                                    // so paths built from the id keep working. Sound uses .mp3 and
                                    // photo and position use .jpg in their folders, while files
                                    // and news are left alone. A video moves from its recorded
                                    // path into the file folder as <id>.mp4.
                                    ZipUtil.renameFile(
                                            new StringBuilder(String.valueOf(SettingManager.DIALOG_VOICE_PATH)).append("/").append(chat.getId()).append(".mp3").toString(),
                                            new StringBuilder(String.valueOf(SettingManager.DIALOG_VOICE_PATH)).append("/").append(messageId).append(".mp3").toString());
                                } else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
                                    ZipUtil.renameFile(
                                            new StringBuilder(String.valueOf(SettingManager.DIALOG_IMAGE_PATH)).append("/").append(chat.getId()).append(".jpg").toString(),
                                            new StringBuilder(String.valueOf(SettingManager.DIALOG_IMAGE_PATH)).append("/").append(messageId).append(".jpg").toString());
                                } else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_FILE || chat.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {
                                    // 文件类消息不重命名
                                } else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {
                                    ZipUtil.renameFile(
                                            new StringBuilder(String.valueOf(SettingManager.DIALOG_IMAGE_PATH)).append("/").append(chat.getId()).append(".jpg").toString(),
                                            new StringBuilder(String.valueOf(SettingManager.DIALOG_IMAGE_PATH)).append("/").append(messageId).append(".jpg").toString());
                                } else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
                                    String path = chat.getChatVideo().getVideo().getPath();
                                    if (path != null && path.length() > 0) {
                                        File f = new File(path);
                                        if (f.exists()) {
                                            ZipUtil.renameFile(path, new StringBuilder(String.valueOf(SettingManager.DIALOG_FILE_PATH)).append("/").append(messageId).append(".mp4").toString());
                                        }
                                    }
                                }
                                // chatData may hold a different object for this chat, so entries
                                // are matched while chat still has its old id. chat's own id is
                                // changed only after this loop.
                                for (Chat _chat : chatData) {
                                    if (_chat.getId().equals(chat.getId())) {
                                        _chat.setId(messageId);
                                    }
                                }
                                chat.setId(messageId);

                            }
                        }
                        // Runs for both success and error replies, so the conversation summary
                        // reflects the new status.
                        ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }

            @Override
            protected void success(String content) {
                // info is only filled for the seven codes above, so other failures show no toast.
                if (info != null && info.length() > 0) {
                    toast(info);
                }

                // Statuses 3, 6 and 7 are passed through, and every other value, including 2, is
                // shown as 2.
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
                // Transport failure: the summary is refreshed and the row shows status 3. The
                // stored row keeps its status from saveChat.
                ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
                onSendChat(chat, 3);
            }
        });

    }

    private Chat saveChat(String content, int _type) {
        // The temporary id is a random long as a string, kept until sendChat swaps in the server
        // id.
        return saveChat(content, String.valueOf(RandomUtils.nextLong()), _type);
    }

    /**
     * Creates an outgoing chat at deliverStatus 1 with uploadState 0. onSendChat appends it to the
     * list before it is stored, so it appears even if the insert fails. Callers that add content
     * objects afterwards store it a second time.
     */
    private Chat saveChat(String content, String chatId, int _type) {
        final Chat chat = new Chat();
        chat.setId(chatId);
        chat.setContentType(_type);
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
        try {
            onSendChat(chat, 1);
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return chat;
    }

    /**
     * Marks this conversation as current and hooks download progress and the event bus. After a
     * pause it only appends chats newer than newMsgTime; on first entry it runs the full initData
     * load. A Handler is recreated if onStop cleared it, but periodicSyncTask is not posted again
     * here.
     */
    @Override
    protected void onResume() {
        // 设置当前对话
        MessageSaveUtil.setCurrentConversation(userId, targetId);
        FileDownMngr.getInstance().addListenner(progressChange);
        MNotification.clearNotification(getApplicationContext());
        ImageLoader.getInstance().resume();// 重新加载图片
        BusProvider.getInstance().register(this);
        if (fromPause) {
            new MyReadNewChatTask().execute();

        } else {
            initData();
        }
        fromPause = false;
        stop = false;
        if (handler == null) {
            handler = new Handler();
        }
        super.onResume();
    }

    /**
     * Undoes onResume's registrations, pauses image loading and stops voice playback. stop
     * suppresses the periodic fetch, and fromPause selects the incremental load on return.
     */
    @Override
    protected void onPause() {
        MessageSaveUtil.setCurrentConversation("", "");// 去掉当前对话
        FileDownMngr.getInstance().removeListenner(progressChange);
        BusProvider.getInstance().unregister(this);
        ImageLoader.getInstance().pause();// 暂停加载图片
        fromPause = true;
        if (mRecorder == null) {
            mRecorder = RecordHelper.getInstance();
        }
        mRecorder.stopPlayback();
        stop = true;
        super.onPause();
    }

    /**
     * Status 1 appends the chat. Any other status is copied, with uploadState, onto each entry in
     * chatData that has the same id. In both cases the view jumps to the bottom, and newMsgTime
     * moves to this chat's timestamp so MyReadNewChatTask will not load it again.
     */
    public void onSendChat(Chat chat, int status) {
        if (status == 1) {
            chatData.add(chat);
        } else {
            for (Chat _chat : chatData) {
                if (_chat.getId().equals(chat.getId())) {
                    _chat.setDeliverStatus(status);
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

    /**
     * Chats for this owner and target are appended and shown. Chats for other conversations raise
     * the banner unless ChatOperationUtil.checkTroubleFree returns true for them. Each new banner
     * cancels the pending hide, so it stays up five seconds after the latest one, and tapping it
     * opens that chat's conversation.
     */
    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent event) {
        final Chat chat = event.chat;
        // With needToPosition false, render jumps to the bottom only if isLastRow is still true
        // from the last load or send, and otherwise leaves the scroll position alone.
        needToPosition = false;
        if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
            chatData.add(chat);
            newMsgTime = chat.getTimeStamp();
            this.render();
        } else {
            // 收到其他会话的消息时进行提示
            if (!ChatOperationUtil.checkTroubleFree(chat)) {
                hideHandler.removeCallbacks(runnable);
                final CharSequence tip = ChatOperationUtil.getOtherMsgTip(this, chat);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        otherMsgView.setText(tip);
                        otherMsgView.setVisibility(View.VISIBLE);
                    }
                });
                otherMsgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ChatOperationUtil.startDialog(DialogPersonActivity.this, chat);
                    }
                });
                hideHandler.postDelayed(runnable, 5000);
            }
        }
    }

    /**
     * Refreshes the conversation summary and the adapter, then scrolls. isLastRow jumps to the
     * last row. Otherwise, with needToPosition, row position + 1 is placed 90 dp from the top when
     * it and row position are within fifteen minutes of each other, else 60 dp. For example, after
     * 20 older chats are prepended, row 21 is placed. It also rebuilds photoChatList and clears
     * isLoadingMore.
     */
    public void render() {
        MessageSaveUtil.updateCurrentConversation(userId, targetId, this.getApplicationContext());
        listView.stopLoadMore();
        runOnUiThread(new Runnable() {
            public void run() {
                dialogAdapter.notifyDataSetChanged();
                if (isLastRow) {
                    listView.setSelection(chatData.size() - 1); // 移动到最后一行
                } else {
                    if (needToPosition) {
                        if (position + 1 < chatData.size()) {
                            long littleTime = chatData.get(position).getTimeStamp();
                            long bigTime = chatData.get(position + 1).getTimeStamp();
                            int plusHeight = 0;
                            if (DateUtil.isInFifteenMinutes(littleTime, bigTime)) {
                                plusHeight = UICommonUtil.dp2px(DialogPersonActivity.this, 90);
                            } else {
                                plusHeight = UICommonUtil.dp2px(DialogPersonActivity.this, 60);
                            }
                            listView.setSelectionFromTop(position + 1, plusHeight);
                        } else {
                            listView.setSelection(chatData.size() - 1); // 移动到最后一行
                        }
                    }
                }
                emptyLayout.setVisibility(View.GONE);

                photoChatList.clear();
                for (Chat chat : chatData) {
                    if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO || chat.getContentType() == Chat.CONTENT_TYPE_PHOTO) {
                        photoChatList.add(chat);
                    }
                }
            }
        });
        isLoadingMore = false;
    }

    /**
     * Handles picker results by request code. 1000 brings a photo path, 999 a list of files, and
     * 3031 only refreshes. 5013 clears the list after the detail screen, 5019 brings a map
     * snapshot with a position, 5020 a link, and 5023 a video path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == 1000) {
            if (intent == null || intent.getStringExtra("realUrl") == null) {

            } else {
                filePath = intent.getStringExtra("realUrl");
                try {
                    final ChatPhoto chatPhoto = new ChatPhoto();
                    final ChatThumb thumb = new ChatThumb();
                    // The bitmap from readBitmapAutoSize becomes the thumbnail, stored as Base64
                    // along with its width and height. Any exception in this block shows a memory
                    // toast.
                    Bitmap bitmap = ImageUtil.readBitmapAutoSize(filePath);
                    if (bitmap == null) {
                        this.toast("获取图片失败");
                    } else {
                        final String data = ImageUtil.imgToBase64(bitmap);
                        thumb.setEmbed(data);
                        thumb.setWidth(bitmap.getWidth());
                        thumb.setHeight(bitmap.getHeight());
                        chatPhoto.setThumb(thumb);
                        runOnUiThread(new Runnable() {
                            public void run() {

                                // The content JSON is written before the thumb path is set. The
                                // path reaches the stored row through setChatPhoto and the
                                // createOrUpdate that follows.
                                final Chat chat = saveChat(ReflectUtil.toJsonString(chatPhoto), Chat.CONTENT_TYPE_IM_PHOTO);
                                // The picked file moves to <DIALOG_IMAGE_PATH>/<chat id>.jpg, the
                                // name sendChat later renames to the server id.
                                File newFile = ZipUtil.renameFile(filePath, new StringBuilder(String.valueOf(SettingManager.DIALOG_IMAGE_PATH)).append("/").append(chat.getId()).append(".jpg").toString());
                                thumb.setPath(new StringBuilder(String.valueOf(SettingManager.DIALOG_IMAGE_PATH)).append("/").append(chat.getId()).append(".jpg").toString());
                                chat.setChatPhoto(chatPhoto);
                                try {
                                    chatDao.createOrUpdate(chat);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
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
        } else if (resultCode == RESULT_OK && requestCode == 999) {

            @SuppressWarnings("unchecked")
            ArrayList<ChatFile> imgs = (ArrayList<ChatFile>) intent.getSerializableExtra("fileItemSelectList");
            // Each selected file becomes its own chat through sendFiles, so a local file is
            // uploaded and a server file is sent by reference.
            for (ChatFile item : imgs) {
                Log.e("RESULT_OK", JSON.toJSONString(item));
                sendFiles(item);
            }
        } else if (requestCode == 3031) {
            dialogAdapter.notifyDataSetChanged();
        } else if (requestCode == 5013 && resultCode == RESULT_OK) {
            // The list is only cleared here. It is not reloaded until the next load runs.
            chatData.clear();
            dialogAdapter.notifyDataSetChanged();
        } else if (requestCode == 5019 && resultCode == RESULT_OK) {
            filePath = intent.getStringExtra("realUrl");
            try {
                ChatPosition chatPosition = (ChatPosition) intent.getExtras().get("chatPosition");
                String chatId = intent.getStringExtra("chatId");
                ChatThumb thumb = new ChatThumb();
                BitmapFactory.Options o = new BitmapFactory.Options();
                // inSampleSize 2 decodes the snapshot at half width and half height, a quarter of
                // the pixels, before it is embedded.
                o.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, o);
                if (bitmap == null) {
                    toast("获取地图照片失败");
                } else {
                    final String data = ImageUtil.imgToBase64(bitmap);
                    thumb.setEmbed(data);
                    thumb.setWidth(bitmap.getWidth());
                    thumb.setHeight(bitmap.getHeight());
                    chatPosition.setThumb(thumb);
                    // Uses the chat id supplied by the map screen instead of a random one, so the
                    // image that sendChat renames for a position chat is <chatId>.jpg.
                    final Chat chat = saveChat(ReflectUtil.toJsonString(chatPosition), chatId, Chat.CONTENT_TYPE_IM_POSITION);
                    chat.setChatPosition(chatPosition);
                    try {
                        chatDao.createOrUpdate(chat);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                    sendChat(chat, "");
                }
            } catch (Exception e) {
                toast("手机内存不够，获取地图照片失败");
                SeuLogUtil.error(e);
            }
        } else if (requestCode == 5020 && resultCode == RESULT_OK) {
            String linkUrl = intent.getStringExtra("linkUrl");
            String chatId = String.valueOf(RandomUtils.nextLong());
            // HtmlUtil fetches the link preview, and its serialized result becomes the chat
            // content. The link is sent without an upload.
            final Chat chat = saveChat(ReflectUtil.toJsonString(new HtmlUtil(linkUrl).grabLink()), chatId, Chat.CONTENT_TYPE_IM_LINK);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            sendChat(chat, "");
        } else if (requestCode == 5023 && resultCode == RESULT_OK) {
            String path = intent.getStringExtra("filePath");
            Log.e("path", "path:" + path);
            // Builds the thumbnail and chat in the background, then uploads through
            // checkFileExist.
            new VideoTask().execute(path);

        }
    }

    /**
     * localNet 0 means the file is on the device: it is saved as a document chat and goes through
     * checkFileExist for reuse or upload. Any other value means it is already on the server. In
     * that case resId becomes "ref:<chatId>:<resId>" unless it is empty or already starts with
     * "ref", and after the quota check it is sent with no upload. For example, chatId 55 and resId
     * abc give ref:55:abc.
     */
    private void sendFiles(final ChatFile item) {
        if (item.getLocalNet() == 0) {
            String filePath = item.getPath();
            final File file = new File(filePath);
            item.setPath(filePath);
            final ChatDocument document = new ChatDocument();
            document.setFile(item);
            document.setName(file.getName());
            final Chat chat = saveChat(ReflectUtil.toJsonString(document), Chat.CONTENT_TYPE_IM_FILE);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            checkFileExist(chat, file);
        } else {
            final ChatDocument document = new ChatDocument();
            if (item.getResId().length() > 0 && !item.getResId().startsWith("ref")) {
                item.setResId("ref:" + item.getChatId() + ":" + item.getResId());
            }
            document.setFile(item);
            document.setName(item.getName());
            final Chat chat = saveChat(ReflectUtil.toJsonString(document), Chat.CONTENT_TYPE_IM_FILE);
            // Marked as uploaded because no upload happens for a server-side file. The row stored
            // by saveChat still shows 0.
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

    /**
     * Two checks run in a row: the quota and free-space check on the file size, then
     * SeuMobileUtil.checkFileExist. Its doUpload callback sends the whole file, and doSecondUpload
     * supplies an existing resId so only the file signature is posted.
     */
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

    /**
     * Multipart upload. Photo and video also send their Base64 thumbnail and its size, while sound
     * and file send only the file. On success the resource and thumbnail ids are stored in the
     * content, and a ProgressEvent with state 1 makes acceptProgressEvent call sendChat. Any
     * failure marks the chat 3 and stores it.
     */
    private void uploadToServer(final Chat chat, final File file) {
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
            // format is the extension without the dot, so "clip.mp4" gives "mp4", and a name
            // without a dot sends an empty format.
            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                params.put("format", file.getName().substring(index + 1));
            } else {
                params.put("format", "");
            }
            params.put("fileName", file.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        params.put("toUserId", targetId);
        // fromUserId 为当前用户
        params.put("fromUserId", userId);
        SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {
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
                    // Percent done for file chats: 512000 of 2048000 bytes gives 25. The value is
                    // stored in FILE_PROCESS under the chat id, and a state-0 ProgressEvent makes
                    // acceptProgressEvent update the bar tagged with that id.
                    int process = bytesWritten * 100 / totalSize;
                    SettingManager.FILE_PROCESS.put(chat.getId(), process);
                    BusProvider.getInstance().post(new ProgressEvent(chat.getId(), 0));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The entry is removed on any response, so a later state-0 event shows 100.
                if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
                    SettingManager.FILE_PROCESS.remove(chat.getId());
                }
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            String resId = data.getString("resId");
                            String thumbId = data.getString("thumbId");
                            ChatOperationUtil.setResId(chat, resId);
                            ChatOperationUtil.setThumbResId(chat, thumbId);
                            if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
                                ChatPhoto chatPhoto = chat.getChatPhoto();
                                ChatThumb thumb = chatPhoto.getThumb();
                                // Once the server has returned a thumbId, the embedded Base64
                                // thumbnail is emptied before the chat is sent.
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
                            // State 1 hands the chat to acceptProgressEvent, which reads the new
                            // resId and calls sendChat.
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
                            // A non-success result leaves the chat at status 3 and logs the server
                            // reason; no message is sent.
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

    /**
     * Posts only a file signature and an empty thumb so the server can attach a copy it already
     * has. The signature is the full, head and tail MD5 from FileMetaUtil plus the name and
     * format. Here the format keeps the dot, so "clip.mp4" gives ".mp4". Responses are handled
     * exactly as in uploadToServer.
     */
    private void secondUploadToServer(final Chat chat, final File file) {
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
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
                    SettingManager.FILE_PROCESS.remove(chat.getId());
                }
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            String resId = data.getString("resId");
                            String thumbId = data.getString("thumbId");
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

    /**
     * Stores a fetched page off the main thread, then picks the reload. If the page was requested
     * for the current anchor (result equals messageId), MyReadChatTask reads the next local page,
     * which now includes the fetched rows. A request for any other anchor, such as one from
     * periodicSyncTask, reloads the whole visible range with BackReadChatTask.
     */
    class MyInsertChatDBTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {
            List<Chat> chats = (List<Chat>) params[0];
            String _messageId = (String) params[1];
            try {
                chatDao = getHelper().getChatDao();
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
     * doInBackground returns an empty list. The page query runs in onPostExecute and loads chats
     * older than lastMsgTime for this owner and target, newest first. With a network and no merge
     * in progress, a short page or a missing anchor is shown and more is asked from the server.
     * Otherwise the page is shown, head results are loaded, and the anchors advance.
     */
    class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chats = new ArrayList<Chat>();
            return chats;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> chats1) {
            List<Chat> chats = new ArrayList<Chat>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                builder.limit(Long.valueOf(SettingManager.PageSize));
                builder.orderBy("timeStamp", false);
                builder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                chats = builder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            // 有网络且本地消息不足一页时从服务器拉取
            if (!useNetMethod && NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
                // Example with PageSize 20 and 12 local rows. length becomes 12, the 12 rows are
                // shown, and the server fetch starts. When its merge runs this task again, those
                // 12 rows are removed before the refreshed page is prepended.
                if (chats.size() < SettingManager.PageSize || messageId.equals("")) {
                    length = chats.size();
                    if (chats.size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                    handlerChats(chats);
                    getMsgDataFromNet(messageId);
                    super.onPostExecute(chats);
                    return;
                }
            }

            // handlerChats put the earlier rows at the front, so they are removed from index 0.
            // The size check stops early if the list empties.
            if (useNetMethod) {
                for (int i = 0; i < length; i++) {
                    if (chatData.size() > 0) {
                        chatData.remove(0);
                    }
                }
            }
            emptyLayout.setVisibility(View.GONE);
            handlerChats(chats);
            String[] ids = new String[chatData.size()];
            for (int i = 0; i < chatData.size(); i++) {
                // Head lookups are keyed by each chatter's address path, one per shown row.
                ids[i] = new Address(chatData.get(i).getChatterId()).getPath();
            }
            map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));
            // Only a non-empty page moves the anchors, so an empty page leaves the next request
            // where it was.
            if (chats != null && chats.size() > 0 && chatData != null && chatData.size() > 0) {
                lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
                messageId = chats.get(chats.size() - 1).getId();
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }
            super.onPostExecute(chats);
        }

    }

    /**
     * Reloads the newest chatData.size() chats, counted before the list is cleared, and replaces
     * the list. Rows changed by the merge then show their stored values. The anchors move to the
     * oldest and newest rows of the new list.
     */
    class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chats = new ArrayList<Chat>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                long pageSize = chatData.size();
                builder.limit(pageSize);
                builder.orderBy("timeStamp", false);
                builder.where().lt("timeStamp", System.currentTimeMillis()).and().eq("myId", userId).and().eq("chatterId", targetId);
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
            chatData.clear();
            if (chats.size() != 0) {
                for (final Chat chat : chats) {
                    chatData.add(0, chat);
                }
                dialogAdapter.notifyDataSetChanged();
            } else {
                // 没消息
                listView.setSelection(0);
                dialogAdapter.notifyDataSetChanged();
                listView.setPullLoadMoreEnable(false);
                listView.stopLoadMore();
            }
            if (chats != null && chats.size() > 0 && chatData != null && chatData.size() > 0) {
                lastMsgTime = chats.get(chats.size() - 1).getTimeStamp();
                messageId = chats.get(chats.size() - 1).getId();
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }
            super.onPostExecute(chats);
        }
    }

    /**
     * Loads chats newer than newMsgTime in ascending time order and appends them. newMsgTime moves
     * to the last row, and render runs without repositioning only when something arrived.
     */
    class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {

        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chats = new ArrayList<Chat>();
            try {
                chatDao = getHelper().getChatDao();
                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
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
            for (final Chat chat : chats) {
                chatData.add(chat);
            }
            if (chatData != null && chatData.size() > 0) {
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }

            needToPosition = false;
            if (chats.size() != 0) {
                render();
            }

            super.onPostExecute(chats);
        }

    }

    /**
     * 停止录音
     */
    private void stopRecording(final boolean sendFile) {
        // isStopped is set before the work starts, so this runs at most once per recording;
        // startRecording clears it again. On an AsyncUtil thread it measures the length, stops and
        // releases the recorder, and passes the raw path to LameActivity.init. It then looks for
        // recording.mp3 in the voice folder.
        if (!isStopped) {
            isStopped = true;
            AsyncUtil.execute(new Runnable() {

                @Override
                public void run() {
                    endTime = System.currentTimeMillis();
                    voiceLength = endTime - startTime;
                    isRecording = false;
                    try {
                        if (mAudioRecorder != null) {
                            mAudioRecorder.stop();
                            mAudioRecorder.release();
                        }
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                        // If stop or release throws, the task ends here and nothing is sent, and
                        // mAudioRecorder keeps its reference.
                        return;
                    }
                    // Cleared so startRecording builds a fresh AudioRecord next time.
                    mAudioRecorder = null;
                    LameActivity la = new LameActivity();
                    la.init(fullPath);
                    File directory = new File(new StringBuilder(String.valueOf(SettingManager.DIALOG_VOICE_PATH)).append("/").toString());
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    final File f = new File(directory, "recording.mp3");
                    // Clips under one second, such as 800 ms, are discarded with a toast, and
                    // their mp3 is deleted.
                    if (voiceLength < 1000) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast("录音时间太短！");
                            }
                        });

                        if (f.exists()) {
                            f.delete();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only an existing mp3 counts. With sendFile, the chat is saved
                                // and ZipUtil renames the file to <chat id>.mp3 so sendChat can
                                // later rename it to the server id. It is then uploaded after the
                                // quota check. Without sendFile the file is deleted.
                                if (f.exists()) {
                                    if (sendFile) {
                                        ChatSound chatSound = new ChatSound();
                                        ChatAudio audio = new ChatAudio();
                                        audio.setTimeLength((int) voiceLength);
                                        chatSound.setAudio(audio);
                                        final Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), Chat.CONTENT_TYPE_IM_SOUND);
                                        final File newFile = ZipUtil.renameFile(f, new StringBuilder(String.valueOf(chat.getId())).append(".mp3").toString());
                                        audio.setPath(newFile.getAbsolutePath());
                                        try {
                                            chat.setChatSound(chatSound);
                                            chatDao.createOrUpdate(chat);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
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
                                        f.delete();
                                    }

                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        try {
            // isStopped is cleared so the next release reaches stopRecording. The raw file is
            // named after the current time with a .raw suffix in the voice folder, and the folder
            // is created if it is missing. The write thread starts only after recording has begun.
            // An exception here, for example when the microphone cannot start, is logged and shown
            // as a toast.
            isStopped = false;
            startTime = System.currentTimeMillis();
            if (mAudioRecorder == null) {
                initRecorder();
            }
            mAudioRecorder.startRecording();// recording

            audioFileName = new StringBuilder(String.valueOf(String.valueOf(System.currentTimeMillis()))).append(".raw").toString();
            fullPath = new StringBuilder(String.valueOf(SettingManager.DIALOG_VOICE_PATH)).append("/").append(audioFileName).toString();
            File f = new File(fullPath);
            File det = f.getParentFile();
            if (!det.exists()) {
                det.mkdirs();
            }
            startBufferedWrite(f);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            toast("获取录音权限失败，无法录音");

        }
    }

    /**
     * Turns the latest decibel value into a volume level with amp = |dB - 40| / 2. For example, 62
     * dB gives 11, the sixth image, and 40 dB gives 0, the first. It repeats every 500 ms while
     * recording. The write thread also reposts it after each buffer, removing the pending one
     * first so only one is queued.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = Math.abs(dB - 40) / 2;
            updateDisplay(amp);
            if (isRecording) {
                mHandler.postDelayed(mPollTask, 500);
            }
        }
    };

    /**
     * The value is truncated and mapped to seven images in steps of two: 0–1 the first, 2–3 the
     * second, up to 10–11 the sixth. Anything else, including 12 and above, gets the seventh.
     */
    private void updateDisplay(double signalEMA) {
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

    /**
     * Own thread that runs while isRecording holds. It reads a buffer of samples, works out its
     * mean power for the volume display, and appends each sample as a big-endian 16-bit value to
     * the raw file. A negative read count becomes an IOException, which shows a toast, sets
     * isError for the release handler and drops the recorder reference. The stream is flushed and
     * closed in all cases.
     */
    private void startBufferedWrite(final File file) {
        new Thread(new Runnable() {
            public void run() {
                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    while (isRecording) {
                        int readSize = 0;
                        if (mAudioRecorder != null) {
                            readSize = mAudioRecorder.read(mBuffer, 0, mBuffer.length);
                        }
                        if (readSize >= 0) {
                            int v = 0;
                            for (int i = 0; i < readSize; i++) {
                                v += mBuffer[i] * mBuffer[i];
                            }
                            // dB = 10 · log10 of the mean squared sample. For example, samples of
                            // ±100 give a mean of 10000 and 40 dB, which mPollTask maps to the
                            // lowest image.
                            dB = 10 * Math.log10(Math.abs(v / (double) readSize));
                            mHandler.removeCallbacks(mPollTask);
                            mHandler.post(mPollTask);
                        } else {
                            throw new IOException("录制失败");
                        }
                        for (int i = 0; i < readSize; i++) {
                            output.writeShort(mBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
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
        }).start();// startBufferedWrite

    }

    /**
     * True once stopRecording has started for the current recording, or after a failed one.
     * startRecording sets it back to false.
     */
    private boolean isStopped;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static MainActivity.isLogin flag. onRestoreInstanceState puts it back and
        // reruns the block check, since a recreated process starts with static defaults.
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLogin", MainActivity.isLogin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
        checkUserBlack();
    }

    /**
     * With handler null, periodicSyncTask stops reposting at its next run. onResume creates a new
     * Handler but does not post the task again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler = null;
        periodicSyncTask = null;
    }

    /**
     * Decides whether the input bar shows for a user target. A local friend with groupId -10 hides
     * it with a toast. Otherwise, a server check within the last day (cached per owner and target)
     * just shows it. An older or missing check calls the server, which stores the check time on
     * any successful response and hides the bar only when data.isBlack is "1". Every failure path
     * shows the bar.
     */
    private void checkUserBlack() {
        boolean isBlack = false;
        try {
            Dao<Friend, Long> friendDao = getHelper().getFriendDao();
            QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
            Friend friend = queryBuilder.where().eq("userId", new Address(targetId).getPath()).queryForFirst();
            if (friend != null && friend.getGroupId() == -10) {
                isBlack = true;
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        if (!isBlack) {
            long lastTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong("check_user_in_black" + userId + "_" + targetId);
            if (DateUtil.isInOneDay(lastTime, System.currentTimeMillis())) {
                emotionView.setVisibility(View.VISIBLE);
            } else {
                // 检查服务器是否被拉黑
                RequestParams params = new RequestParams();
                params.put("userId", new Address(targetId).getPath());
                params.setNeedLogin(true);
                SeuHttpClient.getClient().post(Urls.CheckBlack_URL, params, new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        emotionView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("check_user_in_black" + userId + "_" + targetId, System.currentTimeMillis());
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    JSONObject result = response.getJSONObject("data");
                                    String isBlack = result.getString("isBlack");
                                    if (isBlack != null && isBlack.equals("1")) {
                                        toast(getResources().getString(R.string.tip_friend_is_black));
                                        emotionView.setVisibility(View.GONE);
                                    } else {
                                        emotionView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    emotionView.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                emotionView.setVisibility(View.VISIBLE);
                                SeuLogUtil.error(e);
                            }
                        } else {
                            emotionView.setVisibility(View.VISIBLE);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
            }
        } else {
            toast(getResources().getString(R.string.tip_friend_is_black));
            emotionView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only for box targets other than "b:0". When both the package name and the read-all flag
     * are cached for this box, they are applied without a request. Otherwise the box attributes
     * are fetched: the package name is stored and the box id added to the APP_PACKAGE_NAME_ID
     * list, and the read-all flag is applied and cached.
     */
    private void httpQueryBox() {
        // 去调用箱子的信息
        if (targetId.startsWith("u:") || targetId.equals("b:0")) {
            return;
        }
        final String chatterId = new Address(targetId).getPath();
        String boxPackageName = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_PACKAGE_NAME_" + chatterId);
        String show = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_SHOW_READALL_" + chatterId);
        if (boxPackageName != null && boxPackageName.length() > 0 && show != null && show.length() > 0) {
            if (show.equals("1")) {
                isVisible = true;
                rightText.setVisibility(View.VISIBLE);
            } else {
                isVisible = false;
                rightText.setVisibility(View.GONE);
            }
        } else {
            RequestParams params = new RequestParams();
            params.put("boxId", chatterId);
            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                JSONObject result = response.getJSONObject("data");
                                JSONObject attr = result.getJSONObject("attributes");
                                if (attr.has("im_box_appName")) {
                                    String appPackageName = attr.getString("im_box_appName");
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_PACKAGE_NAME_" + chatterId, appPackageName);
                                    String cacheIds = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_PACKAGE_NAME_ID");
                                    // The list keeps commas at both ends so a lookup matches whole
                                    // ids. An empty list becomes ",", adding 42 gives ",42,",
                                    // adding 7 gives ",42,7,", and 42 is not added twice.
                                    if (cacheIds.length() == 0) {
                                        cacheIds = ",";
                                    }
                                    if (cacheIds.indexOf("," + chatterId + ",") == -1) {
                                        cacheIds += chatterId + ",";
                                    }
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_PACKAGE_NAME_ID", cacheIds);
                                }
                                if (attr.has("im_box_showReadALLBtn")) {
                                    String show = attr.getString("im_box_showReadALLBtn");
                                    if (show.equals("1")) {
                                        isVisible = true;
                                        rightText.setVisibility(View.VISIBLE);
                                    } else {
                                        isVisible = false;
                                        rightText.setVisibility(View.GONE);
                                    }
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_SHOW_READALL_" + chatterId, show);
                                }
                            } else {
                                String fail = response.getString("reason");
                                Log.e("onSuccess", "JSON_FAILREASON:" + fail);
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

    /**
     * Once the server accepts the session read, every stored chat in this conversation is marked
     * dealt with. The conversation summary is refreshed, and the shown rows are flagged and
     * redrawn. The table work runs inside the response callback.
     */
    private void httpReadMessage() {
        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.SET_SESSION_READ_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            List<Chat> chats = new ArrayList<Chat>();
                            try {
                                chatDao = getHelper().getChatDao();
                                QueryBuilder<Chat, String> builder = chatDao.queryBuilder();
                                builder.where().eq("myId", userId).and().eq("chatterId", targetId);
                                chats = builder.query();
                                for (Chat chat : chats) {
                                    if (!chat.isDeal()) {
                                        chat.setDeal(true);
                                        chatDao.update(chat);
                                    }
                                }
                                MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
                                for (Chat chat : chatData) {
                                    chat.setDeal(true);
                                }
                                dialogAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * In the background it makes a mini thumbnail of the video, scales it with resizeImage to 200,
     * and embeds it as Base64. The chat is then created on the UI thread and uploaded through
     * checkFileExist. The video stays at its original path until sendChat moves it into the file
     * folder under the server id.
     */
    class VideoTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            String path = (String) params[0];
            final File file = new File(path);
            final ChatVideo video = new ChatVideo();
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MINI_KIND);
            Bitmap bitmap2 = ImageUtil.resizeImage(bitmap, 200);
            String data = ImageUtil.imgToBase64(bitmap2);
            ChatThumb thumb = new ChatThumb();
            thumb.setEmbed(data);
            thumb.setWidth(bitmap2.getWidth());
            thumb.setHeight(bitmap2.getHeight());
            video.setThumb(thumb);

            ChatVideoObj v = new ChatVideoObj();
            v.setFormat("mp4");
            v.setPath(path);
            video.setVideo(v);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Chat chat = saveChat(ReflectUtil.toJsonString(video), Chat.CONTENT_TYPE_IM_VIDEO);
                    try {
                        chatDao.createOrUpdate(chat);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                    checkFileExist(chat, file);
                }
            });
            return null;
        }
    }

    /**
     * Events from the adapter. Type 0 moves newMsgTime. Type 1 resends a chat the way sendMsg
     * does: a voice file is uploaded after the quota check, other files through checkFileExist,
     * and a chat without a path is sent directly.
     */
    @Subscribe
    public void acceptAdapterEvent(final MsgAdapterEvent event) {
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

    /**
     * State 0 shows upload progress on the bar tagged with the chat id, showing 100 when no
     * percentage is stored. State 1 sends a chat after its upload, using the resId of its content
     * type, or null for other types. State 2 hides the bar.
     */
    @Subscribe
    public void acceptProgressEvent(ProgressEvent event) {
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
            sendChat(chat, resId);
        } else if (event.state == 2) {
            String chatId = event.id;
            ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(chatId);
            if (fileDownloadProcess != null) {
                fileDownloadProcess.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The static photo list is emptied when this screen finishes.
        photoChatList.clear();
    }

    /**
     * Download listener added in onResume and removed in onPause. It drives the same tagged
     * progress bars as uploads, and a failed download leaves its bar as it is.
     */
    FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

        @Override
        public void onSuccess(String id) {
            ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(id);
            if (fileDownloadProcess != null) {
                fileDownloadProcess.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressChange(String id, int process) {
            ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(id);
            if (fileDownloadProcess != null) {
                fileDownloadProcess.setVisibility(View.VISIBLE);
                fileDownloadProcess.setProgress(process);
            }
        }

        @Override
        public void onFailure(String id) {

        }
    };
}
