/*
 * Shows a menu of picture actions over the current screen: save a cached image to a local folder,
 * delete an album photo on the server, or forward the picture into a conversation. onCreate wires
 * the buttons, then initIntent copies the ids from the launching intent into fields that the
 * delete and send handlers read later. Save takes "imgUrl" from the intent, copies that image's
 * file out of the image loader's disk cache and asks the media scanner to index it. Send builds a
 * reference chat from either a stored chat or an album picture and passes it to
 * DialogRefSelectConvActivity. Delete posts the ids to the server and, when the result is "1",
 * removes the local row and closes with RESULT_OK.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSavePicActivity extends SudyActivity {
	/**
	 * Action sent by scanDirAsync, kept here as a string literal.
	 */
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
	private RadioButton savePicture;
	private RadioButton conceOption;
	private RadioButton deleteButton;
	private RadioButton sendButton;
	/**
	 * These ids stay null when the launching intent lacks the matching extra, so the send and
	 * delete paths may run with null values.
	 */
	private String currentPhotoId;
	private String albumId;
	private String boxId;
	private String chatId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The color's alpha byte is 0x02, so the status bar is left almost fully transparent.
		setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_photos);
		SeuUtil.hideActionBar(this);
		savePicture = (RadioButton) findViewById(R.id.btn_save_pic);
		conceOption = (RadioButton) findViewById(R.id.btn_cancel_pic);
		savePicture.setOnClickListener(savePicListener);
		conceOption.setOnClickListener(conceOptionListener);
		deleteButton = (RadioButton) findViewById(R.id.btn_delete_pic);
		deleteButton.setOnClickListener(deletePicListener);
		sendButton = (RadioButton) findViewById(R.id.btn_send_pic);
		sendButton.setOnClickListener(sendPicListener);
		// Must run after deleteButton is looked up, because initIntent may change its visibility.
		initIntent();
	}

	private void initIntent() {
		Intent intent = getIntent();
		// Unless "hasDelete" is true, the delete button keeps the visibility set in the layout.
		if (intent.getBooleanExtra("hasDelete", false)) {// 控制是否弹出删除
			deleteButton.setVisibility(View.VISIBLE);
		}
		if (intent.getStringExtra("currentPhotoId") != null) {// 图片id
			currentPhotoId = intent.getStringExtra("currentPhotoId");
		}
		if (intent.getStringExtra("albumId") != null) {// 相册id
			albumId = intent.getStringExtra("albumId");
		}
		if (intent.getStringExtra("boxId") != null) {// 部落id
			boxId = intent.getStringExtra("boxId");
		}
		if (intent.getStringExtra("chatId") != null) {// 聊天id
			chatId = intent.getStringExtra("chatId");
		}
	}

	private View.OnClickListener savePicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 当前加载到内存的图片存储的位置
			Intent intent = getIntent();
			// Requires an "imgUrl" extra; the trimmed value is both the disk cache key and the
			// input to the MD5 file name.
			String path = intent.getExtras().get("imgUrl").toString().trim();
			// 由图片URI从磁盘缓存获得文件
			File file = ImageLoader.getInstance().getDiskCache().get(path);
			String format = "jpg";
			// Hashing the URL maps the same image to the same name every time, giving
			// DIALOG_OTHER_APK_PATH/<md5>.jpg; the extension is always jpg whatever the source
			// format is.
			String filePath = String.format("%s/%s.%s", SettingManager.DIALOG_OTHER_APK_PATH, MdUtil.MD5(path), format);
			File newFile = new File(filePath);
			if (!newFile.getParentFile().exists()) {
				// mkdir creates only the last folder level, so the folder above it must already
				// exist.
				newFile.getParentFile().mkdir();
			}

			// 先检查文件是否已经复制过了
			if (!newFile.exists()) {
				try {
					SeuUtil.copyFile(file, newFile);
					toast("图片已成功保存至：" + filePath);
					// Both scan broadcasts receive the path of the new copy, not the cache file.
					scanPhoto(filePath);
					scanDirAsync(filePath);
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} finally {
					// The dialog closes whether the copy succeeded or threw.
					finish();
				}
			} else {
				toast("图片已保存过了");
			}

		}
	};
	private View.OnClickListener deletePicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deleteAlbumPicNet();
		}
	};
	private View.OnClickListener sendPicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Chat refChat = null;
			String content = "";
			String resId = "";
			String thumbResId = "";

			// A null or empty chatId selects the album path, which looks the picture up by
			// currentPhotoId.
			if (chatId == null || chatId.equals("")) {//不是从对话分享，而是从群相册
				ChatPhoto chatPhoto = new ChatPhoto();
				try {
					AlbumPicture ap = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().queryForId(currentPhotoId);
					// If no row is found, the handler returns and nothing is forwarded.
					if (ap == null) {
						return;
					}

					GroupPicture groupPicture = ReflectUtil.fromJsonString(ap.getPicContent(), GroupPicture.class);
					ChatPic chatPic = new ChatPic();
					chatPic.setResId(groupPicture.getPic().getResId());
					chatPic.setFormat("jpg");
					chatPhoto.setPic(chatPic);
					ChatThumb chatThumb = new ChatThumb();
					// A missing thumbnail gives an empty id, which is later skipped when ids are
					// set on refChat.
					chatThumb.setResId(groupPicture.getThumb() == null ? "" : groupPicture.getThumb().getResId());
					chatThumb.setFormat("jpg");
					chatPhoto.setThumb(chatThumb);
					content = ReflectUtil.toJsonString(chatPhoto);
					resId = groupPicture.getPic().getResId();
					thumbResId = groupPicture.getThumb() == null ? "" : groupPicture.getThumb().getResId();
					// For example, resId "abc" with photo id "p1" becomes "ref:p1:abc"; ids that
					// already start with "ref" are kept as they are, so a reference is not wrapped
					// twice.
					if (resId.length() > 0 && !resId.startsWith("ref")) {
						resId = "ref" + ":" + currentPhotoId + ":" + resId;
					}
					if (thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
						thumbResId = "ref" + ":" + currentPhotoId + ":" + thumbResId;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} else {
				try {
					Chat chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
					if (chat == null) {
						return;
					}
					// The stored chat's content JSON is reused unchanged; only the ids get the ref
					// prefix.
					content = chat.getContent();
					resId = ChatOperationUtil.getResId(chat);
					thumbResId = ChatOperationUtil.getThumbResId(chat);
					if (resId.length() > 0 && !resId.startsWith("ref")) {
						resId = "ref" + ":" + chatId + ":" + resId;
					}
					if (thumbResId.length() > 0) {
						if (!thumbResId.startsWith("ref")) {
							thumbResId = "ref" + ":" + chatId + ":" + thumbResId;
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			// The reference is typed as a photo; the ids are applied only when non-empty, so empty
			// strings never replace what refChat already holds.
			refChat = ChatOperationUtil.refChat(getApplicationContext(), content, Chat.CONTENT_TYPE_IM_PHOTO);
			if (resId.length() > 0) {
				ChatOperationUtil.setResId(refChat, resId);
			}
			if (thumbResId.length() > 0) {
				ChatOperationUtil.setThumbResId(refChat, thumbResId);
			}
			refChat.setDeliverStatus(2);
			Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
			// Because refChat travels as an intent extra, Chat must be Serializable or Parcelable.
			intent.putExtra("refChat", refChat);
			startActivity(intent);
		}
	};
	private View.OnClickListener conceOptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Asks the media scanner to index a single file so the saved copy appears in gallery apps.
	 */
	private void scanPhoto(String imgFileName) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imgFileName);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		this.getApplicationContext().sendBroadcast(mediaScanIntent);
	}

	/**
	 * 让系统扫描该目录.
	 */
	public void scanDirAsync(String imgFileName) {
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		// The data Uri points at the saved file itself, not at its parent folder.
		scanIntent.setData(Uri.fromFile(new File(imgFileName)));
		this.getApplicationContext().sendBroadcast(scanIntent);
	}

	private void deleteAlbumPicNet() {
		RequestParams params = new RequestParams();
		// The single current photo id is sent under the plural key "photoIds".
		params.put("photoIds", currentPhotoId);
		params.put("albumId", albumId);
		params.put("boxId", boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						// "1" means the server deleted the photo; any other value has its "reason"
						// logged, and the dialog stays open.
						if (result.equals("1")) {
							result = "刪除成功";
							try {
								Dao<AlbumPicture, String> albumPictureDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
								// The local row is removed by photoId with raw SQL; a failure here
								// is only logged, and RESULT_OK and finish still follow.
								albumPictureDao.executeRaw("delete from t_m_albumpicture where photoId=?", currentPhotoId);
								DialogSavePicActivity.this.toast(result);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							result = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), result);
						}

					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				// The parent handler runs after the local handling, whatever the result was.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
