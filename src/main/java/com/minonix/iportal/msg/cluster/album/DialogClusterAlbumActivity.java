/*
 * Shows the photos of one group album as date sections, each holding a grid of thumbnails, and
 * lets album managers upload photos, edit the album or batch-delete photos. On each resume,
 * initData either fetches the album from the server or reads the local table. Fetched photos are
 * written to the database by InsertDBTask, and the screen is then rebuilt from the database by
 * localQueryAlbums, so every display path ends in that method. The data list is shared with the
 * outer adapter. The isEdit flag and the dataPicsSelect list are shared with the grid adapters,
 * which rebind their tap behaviour whenever isEdit changes.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterAlbum;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;
import com.minonix.iportal.view.xlistview.XListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so pull-to-refresh reaches onRefresh; pull-to-load is switched
 * off in initView, so onLoadMore never does anything.
 */
public class DialogClusterAlbumActivity extends SudyActivity implements XListView.IXListViewListener {
	private XListView listview;
	private MsgClusterAlbumDetailAdapter adapter;
	private String boxId;
	private String albumId;
	private long ownerId;
	/**
	 * The adapter holds this same list instance, and it is always cleared and refilled in place;
	 * reassigning the field would leave the adapter showing a stale list.
	 */
	private List<ClusterAlbum> data = new ArrayList<ClusterAlbum>();
	private GifMovieView emptyView;
	private ImageView rightActionBarImageView;
	private TextView rightActionBarTextView;
	private TextView uploadPicTextView;
	private LinearLayout uploadPicLayout;
	private ImageView uploadPicImageview;
	/**
	 * MyGridViewAdapter reads this flag when a cell is bound, so a change only takes effect after
	 * adapter.notifyDataSetChanged() rebinds the cells.
	 */
	private boolean isEdit = false;// 是否编辑状态
	private String groupAlbumName;
	/**
	 * Filled and emptied by grid taps in edit mode; cleared when a delete is confirmed or when
	 * edit mode is left.
	 */
	private List<AlbumPicture> dataPicsSelect = new ArrayList<AlbumPicture>();
	/**
	 * Set when the confirm dialog opens; reset by the negative button, by cancel, or when the
	 * delete request returns with either success or failure.
	 */
	private boolean deleting = false;// 是否正在删除动作未完成
	/**
	 * Reassigned before use in several places, including the background thread of InsertDBTask;
	 * insertDB relies on the caller having set it.
	 */
	private Dao<AlbumPicture, String> picDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_cluster_album);
		// Order matters: initAlbumName needs the albumId read here, and initView builds the action
		// bar from groupAlbumName.
		initIntent();
		initAlbumName();
		initView();
		initEvent();
	}

	private void initAlbumName() {
		GroupAlbum groupAlbum;
		try {
			// Looks up the album row by albumId; its subject becomes the action bar title.
			groupAlbum = DBHelper.getInstance(this).getGroupAlbumDao().queryBuilder().where()
					.eq("albumId", albumId).queryForFirst();
			groupAlbumName = groupAlbum.getSubject();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void initIntent() {
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getLoginUserId(this);
	}

	private void initView() {
		initActionBar();
		rightActionBarTextView = (TextView) findViewById(R.id.dialog_group_album_title_right_text);
		rightActionBarImageView = (ImageView) findViewById(R.id.dialog_group_album_title_right_image);
		listview = (XListView) findViewById(R.id.cluster_album_listview);
		// The empty view starts as a loading animation; localQueryAlbums swaps it for the no-data
		// image when no sections are found.
		emptyView = SeuUtil.setListEmptyView(this, listview, R.drawable.iportal_loading);
		adapter = new MsgClusterAlbumDetailAdapter(this, data);
		listview.setAdapter(adapter);
		// Only pull-to-refresh is active, which calls onRefresh.
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(this);

		uploadPicLayout = (LinearLayout) findViewById(R.id.upload_pic_layout);
		uploadPicImageview = (ImageView) findViewById(R.id.upload_pic_imageview);
		uploadPicTextView = (TextView) findViewById(R.id.upload_pic_textview);
		if (!ClusterUtil.checkClusterManagerOrMaster(this, boxId)) {// 不是管理员或创建者则隐藏管理员操作模块
			rightActionBarTextView.setVisibility(View.GONE);
			rightActionBarImageView.setVisibility(View.GONE);
			uploadPicLayout.setVisibility(View.GONE);
		}
	}

	private void initEvent() {
		uploadPicLayout.setOnClickListener(uploadPicListener);
	}

	/** 底部动作栏事件 **/
	private View.OnClickListener uploadPicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The bottom bar does two jobs: upload when not editing, delete when editing;
			// rightTextListener switches its label and colour to match.
			if (!isEdit) {
				uploadPic();
			} else {
				deletePic();
			}
		}
	};

	// 上传
	private void uploadPic() {
		Intent intent = new Intent(this, DialogClusterAlbumUploadActivity.class);
		intent.putExtra("boxId", boxId);
		intent.putExtra("albumId", albumId);
		// Request code 5016 is matched in onActivityResult to reload after an upload.
		startActivityForResult(intent, 5016);
	}

	private void deletePic() {
		// With nothing selected, only a toast is shown and no dialog opens.
		if (dataPicsSelect.size() == 0) {
			toast("还未选择相片！");
		} else {
			// The deleting flag stops a second dialog or request from starting while one is
			// pending.
			if (!deleting) {
				deleting = true;
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您正在删除这些相片，确认继续？");
				dialog.setCancelable(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								// Builds a comma-joined id list: ids 12 and 15 give "12,15,", and
								// the trailing comma is cut to give "12,15"; the selection is
								// known to be non-empty here, so the cut is in range.
								String photoIds = "";
								for (AlbumPicture it : dataPicsSelect) {
									photoIds += (it.getPhotoId() + ",");
								}
								photoIds = (String) photoIds.subSequence(0, photoIds.length() - 1);

								// The selection is emptied before the request is sent, while
								// deleting stays true until the response arrives.
								dataPicsSelect.clear();
								deleteAlbumPicNet(photoIds);// 删除服务器上的图片
							}
						});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								deleting = false;
							}
						});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						deleting = false;
					}
				});
				dialog.show();
			}
		}
	}

	// 删除相册的相文
	private void deleteAlbumPicNet(final String photoIds) {
		// Posts the ids to the server; only after the server confirms are the local rows removed
		// and the screen reloaded.
		RequestParams params = new RequestParams();
		params.put("photoIds", photoIds);
		params.put("albumId", albumId);
		params.put("boxId", boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						toast(getString(R.string.networkerror));
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Resetting the flag on failure lets the user try again, though the
						// selection was already cleared.
						deleting = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								// Only a result of "1" is treated as success; any other value logs
								// the server's reason and leaves the local rows as they are.
								if (response.getString("result").equals("1")) {
									String info = "刪除成功";
									try {
										picDao = DBHelper.getInstance(getApplicationContext())
												.getAlbumPictureDao();
										// Splits "12,15" back into single ids and deletes each
										// local row by photoId before reloading from the table.
										String[] photoIds1 = photoIds.split(",");
										for (int i = 0; i < photoIds1.length; i++) {
											picDao.executeRaw(
													"delete from t_m_albumpicture where photoId=?",
													photoIds1[i]);
										}
										toast(info);
										localQueryAlbums();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} else {
									String info = response.getString("reason");
									SeuLogUtil.error(getApplicationContext().getClass().getName(),
											info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
						// Reached after any success response, whatever the result value, so the
						// next delete can start.
						deleting = false;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After an upload returns OK, the list is rebuilt from the local table, not fetched from
		// the server.
		if (requestCode == 5016 && resultCode == RESULT_OK) {
			localQueryAlbums();// 上传后直接本地重新加载
		}
	}

	/**
	 * With a network, the server is queried and every path of that request ends in
	 * localQueryAlbums; without one, only the local table is read.
	 */
	private void initData() {
		if (NetWorkHelper.isNetworkAvailable(this.activity)) {
			httpQueryAlbums();
		} else {
			localQueryAlbums();
		}
	}

	private void initUpload() {
		try {
			// Counts this album's rows with a nonzero state, which the state=0 wipe in
			// InsertDBTask never removes; if any exist, the upload-list icon is shown.
			List<AlbumPicture> rs = DBHelper.getInstance(this).getAlbumPictureDao().queryBuilder()
					.where().ne("state", 0).and().eq("albumId", albumId).query();
			if (rs.size() > 0) {
				rightActionBarImageView.setVisibility(View.VISIBLE);
			} else {
				rightActionBarImageView.setVisibility(View.GONE);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private View.OnClickListener rightImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			DialogClusterAlbumUploadListActivity.startActivity(DialogClusterAlbumActivity.this,
					boxId, albumId);
		}
	};

	private View.OnClickListener rightTextListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Outside edit mode this button opens a choice dialog; in edit mode it acts as cancel
			// and restores the normal bar.
			if (!isEdit) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DialogClusterAlbumActivity.this);
				builder.setTitle("操作");
				final String[] items = { "编辑相册", "批量管理照片" };
				builder.setSingleChoiceItems(items, 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choice 0 opens the album editor. Choice 1 enters batch mode: it
								// relabels the buttons, sets isEdit and rebinds the grids so that
								// taps select photos.
								if (which == 0) {
									Intent intent = new Intent(
											DialogClusterAlbumActivity.this,
											DialogClusterAlbumAddActivity.class);
									intent.putExtra("boxId", boxId);
									intent.putExtra("albumId", albumId);
									startActivity(intent);
								} else if (which == 1) {
									rightActionBarTextView.setText("取消");
									uploadPicImageview.setVisibility(View.GONE);
									uploadPicTextView.setText("删除");
									uploadPicTextView.setTextColor(getResources().getColor(
											R.color.red_tip));
									isEdit = true;
									adapter.notifyDataSetChanged();
								}
								dialog.dismiss();
							}

						});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				isEdit = false;
				rightActionBarTextView.setText("管理");
				uploadPicImageview.setVisibility(View.VISIBLE);
				uploadPicTextView.setText("上传照片");
				uploadPicTextView.setTextColor(Color.parseColor("#42BFEF"));
				// Leaving edit mode drops the whole selection and rebinds the cells to their
				// open-viewer taps.
				dataPicsSelect.clear();
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void initActionBar() {
		// The title comes from initAlbumName; onResume also writes the subject into the centre
		// title view, so a rename shows after returning.
		CommonActionBar.getInstance().setActionBar(this, groupAlbumName, rightImageListener,
				rightTextListener);
	}

	// 异步更新到数据库
	class InsertDBTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			List<AlbumPicture> albums = (List<AlbumPicture>) params[0];
			try {
				picDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
				// Wiping the state-0 rows first means photos that are gone from the server also
				// vanish locally; rows with other states are kept.
				picDao.executeRaw("delete from t_m_albumpicture where state=0 and albumId=?",
						albumId);
				insertDB(albums);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			localQueryAlbums();
			super.onPostExecute(result);
		}
	}

	// 从服务器查询相册照片
	private void httpQueryAlbums() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("albumId", albumId);
		params.put("beginIndex", 0);
		params.put("count", 0);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_PHOTO_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						localQueryAlbums();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// Records the time of this fetch under a per-album key; onRefresh writes 0
						// to the same key.
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(
								"DIALOG_GROUP_ALBUM_LIST_" + albumId,
								System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray array = response.getJSONArray("data");
									List<AlbumPicture> albumPictures = new ArrayList<AlbumPicture>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = array.getJSONObject(i);
										// Each JSON object maps to an AlbumPicture. Its nested
										// picture is turned back into a JSON string for
										// picContent, or "{}" if it is absent. boxId and albumId
										// are stamped on the row because the local queries filter
										// by them.
										AlbumPicture albumPicture = ReflectUtil.fromJsonString(
												obj.toString(), AlbumPicture.class);
										String content;
										if (albumPicture.getPicture() != null) {
											content = ReflectUtil.toJsonString(albumPicture
													.getPicture());
										} else {
											content = "{}";
										}
										albumPicture.setPicContent(content);
										albumPicture.setBoxId(boxId);
										albumPicture.setAlbumId(albumId);
										// subCreateTime is derived from createTime; it is the key
										// localQueryAlbums groups the date sections by.
										albumPicture.setSubCreateTime(DateUtil.getSubTime(obj.get(
												"createTime").toString()));
										albumPictures.add(albumPicture);
									}
									// On success, the screen reload happens in
									// InsertDBTask.onPostExecute, so this branch alone does not
									// call localQueryAlbums directly.
									new InsertDBTask().execute(albumPictures);
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
									// Every non-success path falls back to local data, so the
									// refresh indicator is still stopped.
									localQueryAlbums();
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
								localQueryAlbums();
							}
						} else {
							localQueryAlbums();
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	// 将解析出来的相文存到数据库
	private void insertDB(final List<AlbumPicture> pics) throws Exception {
		// Runs all the createOrUpdate calls as one DAO batch; a row whose id already exists is
		// updated rather than duplicated.
		picDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (AlbumPicture pic : pics) {
					picDao.createOrUpdate(pic);
				}
				return null;
			}
		});
	}

	/** 从本地中查询群相册数据 */
	private void localQueryAlbums() {
		// Also refreshes the upload-list icon, so every reload path keeps it in sync.
		initUpload();
		data.clear();
		try {

			int count = 0;
			picDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
			// Gets the distinct subCreateTime values, newest first. Each one becomes one dated
			// section, whose photos are then queried ordered by createTime, newest first.
			String sql = "select subCreateTime from t_m_albumpicture where albumId=?"
					+ " group by subCreateTime order by subCreateTime desc";
			GenericRawResults<String[]> rawResults = picDao.queryRaw(sql, albumId);

			for (String[] resultArray : rawResults) {
				ClusterAlbum albumItem = new ClusterAlbum();
				// The stored value is parsed as a long and formatted by DateUtil into the
				// section's date text.
				albumItem.setDate(DateUtil.convertLongToDateStringDd(Long
						.parseLong(resultArray[0])));
				List<AlbumPicture> albumPicList = picDao.queryBuilder().orderBy("createTime", false)
						.where().eq("subCreateTime", resultArray[0]).and().eq("albumId", albumId)
						.query();
				albumItem.setList(albumPicList);
				if (albumPicList.size() > 0) {
					// Sums the photos of all sections: two days holding 3 and 5 photos give a
					// count of 8, which is written to t_m_groupalbum.count for this album and box.
					count += albumPicList.size();
				}
				data.add(albumItem);
			}

			// With no sections found, the empty view changes from the loading animation to the
			// no-data image.
			if (data.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}

			// 更新GroupAlbum中count字段
			Dao<GroupAlbum, String> groupAlbumDao = DBHelper.getInstance(getApplicationContext())
					.getGroupAlbumDao();
			groupAlbumDao
					.executeRaw(
							"update t_m_groupalbum set count=? where albumId=? and boxId=?", count
									+ "", albumId, boxId);
			adapter.notifyDataSetChanged();
			// Clearing this flag at the end of the shared reload path lets the next
			// pull-to-refresh start.
			isRefreshing = false;
			listview.stopRefresh();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void onPause() {
		// Paired with onResume: image loading pauses and bus events stop while the screen is
		// hidden.
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// While the screen is visible, registration lets acceptNetWorkEvent receive upload
		// notices.
		BusProvider.getInstance().register(this);
		initUpload();
		// Every resume refetches the album, so the list is rebuilt each time the screen comes
		// back.
		initData();
		TextView center = (TextView) findViewById(R.id.dialog_group_album_title_center_text);
		GroupAlbum groupAlbum;
		try {
			// Re-reads the subject so that a rename made in the album editor shows when this
			// screen returns.
			groupAlbum = DBHelper.getInstance(this).getGroupAlbumDao().queryBuilder().where()
					.eq("albumId", albumId).queryForFirst();
			groupAlbumName = groupAlbum.getSubject();
			center.setText(groupAlbumName);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@SuppressLint("InflateParams")
	class MsgClusterAlbumDetailAdapter extends BaseAdapter {
		private List<ClusterAlbum> data;
		private LayoutInflater inflater;
		private Context ctx;

		private class ViewHolder {
			TextView dateView;
			SimpleScrollGridView albumGridview;
		}

		public MsgClusterAlbumDetailAdapter(Context ctx, List<ClusterAlbum> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClusterAlbum item = (ClusterAlbum) getItem(position);
			ViewHolder holder;
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_cluster_album_detail, null);
				holder = new ViewHolder();
				holder.dateView = (TextView) view.findViewById(R.id.album_date_view);
				holder.albumGridview = (SimpleScrollGridView) view.findViewById(R.id.album_gridview);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.dateView.setText(item.getDate());
			// A new grid adapter is made on every bind, so the outer notifyDataSetChanged() is
			// enough to push isEdit changes into every grid.
			MyGridViewAdapter adapter = new MyGridViewAdapter(ctx, item.getList());
			holder.albumGridview.setAdapter(adapter);
			return view;
		}
	}

	@SuppressLint("InflateParams")
	class MyGridViewAdapter extends BaseAdapter {
		private List<AlbumPicture> data;
		private LayoutInflater inflater;
		private Context ctx;
		private DisplayImageOptions options;

		private class ViewHolder {
			ImageView picFileView;
			ImageView picSelectView;
		}

		public MyGridViewAdapter(Context ctx, List<AlbumPicture> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
			// Thumbnails show a placeholder while loading and on failure, are cached on disk and
			// in memory, and are shrunk by the preprocessor before display.
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg)
					.showImageOnFail(R.drawable.icon_album_bg).cacheOnDisk(true)
					.cacheInMemory(true).preProcessor(new BitmapProcessor() {
						@Override
						public Bitmap process(Bitmap bitmap) {
							// Re-encodes as JPEG at quality 30, then decodes with a sample size
							// picked from the longer side: under 400 gives 1, under 1000 gives 2,
							// otherwise 4. For example, 1200x800 gives 4, which yields about
							// 300x200.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
							ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							int what = w > h ? w : h;
							BitmapFactory.Options o = new BitmapFactory.Options();
							if (what < 400) {
								o.inSampleSize = 1;
							} else if (what < 1000) {
								o.inSampleSize = 2;
							} else {
								o.inSampleSize = 4;
							}
							return BitmapFactory.decodeStream(isBm, null, o);
						}
					}).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.displayer(new SimpleBitmapDisplayer()).build();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AlbumPicture item = (AlbumPicture) getItem(position);
			ViewHolder holder;
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_picfile, null);
				holder = new ViewHolder();
				holder.picFileView = (ImageView) view.findViewById(R.id.pic_file_icon);
				holder.picSelectView = (ImageView) view.findViewById(R.id.pic_select_icon);
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
				ViewGroup.LayoutParams params = holder.picFileView.getLayoutParams();
				// Fits four square cells per row with five 5dp gaps: on a 1080px-wide screen where
				// 5dp is 15px, (1080 - 75) / 4 = 251px per side.
				params.width = (dm.widthPixels - UICommonUtil.dp2px(ctx, 5) * 5) / 4;
				params.height = (dm.widthPixels - UICommonUtil.dp2px(ctx, 5) * 5) / 4;
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			item.showImage(holder.picFileView, ctx, options);
			final ImageView picView = holder.picFileView;
			final ImageView selectView = holder.picSelectView;
			// In edit mode, a tap toggles the photo's selection and keeps dataPicsSelect in step;
			// otherwise a tap opens the picture viewer at that photo.
			if (isEdit) {
				holder.picFileView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						item.setFileSelect(!item.isFileSelect());
						if (item.isFileSelect()) {
							dataPicsSelect.add(item);
							// setAlpha(int) uses the range 0 to 255, so 100 dims a selected photo
							// and 255 restores it.
							picView.setAlpha(100);
							selectView.setVisibility(View.VISIBLE);
						} else {
							picView.setAlpha(255);
							selectView.setVisibility(View.GONE);
							dataPicsSelect.remove(item);
						}
					}
				});
			} else {
				holder.picFileView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(DialogClusterAlbumActivity.this,
								DialogClusterAlbumPictureActivity.class);
						intent.putExtra("albumId", albumId);
						intent.putExtra("boxId", boxId);
						intent.putExtra("currentPhotoId", item.getPhotoId());
						startActivity(intent);
					}
				});
			}
			return view;
		}

	}

	@Subscribe
	public void acceptNetWorkEvent(NetWorkEvent event) {
		Log.e("acceptNetWorkEvent", "上传成功了一个");
		// Only an "upload_success" event triggers a reload; localQueryAlbums also calls initUpload
		// itself.
		if (event.obj.toString().equals("upload_success")) {
			initUpload();
			localQueryAlbums();
		}
	}

	private boolean isRefreshing = false;

	@Override
	public void onRefresh() {
		// Ignores pulls while a refresh is running; the flag is cleared at the end of
		// localQueryAlbums.
		if (!isRefreshing) {
			isRefreshing = true;
			data.clear();
			adapter.notifyDataSetChanged();
			// Writes 0 to the per-album fetch-time key, then reloads through initData.
			PreferenceUtil.getInstance(this).saveCacheUser(
					"DIALOG_GROUP_ALBUM_LIST_" + albumId, 0L);
			initData();
		}
	}

	@Override
	public void onLoadMore() {

	}
}
