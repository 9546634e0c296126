/*
 * Adapts a list of chat file items for a list or grid and binds each one either as a document row
 * or as a picture thumbnail; the constructor flag picks one layout for every row. What a row shows
 * and does on click depends on static state read from MsgFileSelectActivity (fromType, isEdit,
 * fileItemSelectList). Selection clicks also change the shared FileUtil counters allFilesCount and
 * allFilesSize, then post a MsgFilesSelectEvent on the bus. In browse mode, document rows offer
 * download, cancel or view according to checkFile, which reads FileState records and the local
 * file. Downloads go through FileDownMngr, and both starting and finishing one call
 * notifyDataSetChanged so the row is bound again.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesSelectEvent;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.download.FileDownMngr.TaskHanlder;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuMobileUtil.CheckNetListener;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;

public class MsgFileNetAdapter extends BaseAdapter {

	private SherlockFragmentActivity ctx;

	private LayoutInflater inflater;

	/**
	 * The constructor keeps the caller's list reference, so changes the owner makes to it appear
	 * after notifyDataSetChanged.
	 */
	private List<FileItem> data;

	/**
	 * Built once in the constructor and reused for every thumbnail load.
	 */
	private DisplayImageOptions options;

	private final int PIC_TYPE = 0;

	private final int NOT_PIC_TYPE = 1;

	/**
	 * Fixed at construction; getItemViewType returns the same type for every position based on it.
	 */
	private boolean isPicFile;

	public MsgFileNetAdapter(SherlockFragmentActivity ctx, List<FileItem> data,
			boolean isPicFile) {
		super();
		this.ctx = ctx;
		this.data = data;
		this.inflater = LayoutInflater.from(this.ctx);
		// Thumbnails show app_icon_bg while loading and on failure, are cached in memory and on
		// disk, and are decoded as RGB_565 after the pre-processor below has shrunk them.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheOnDisk(true)
				.cacheInMemory(true).preProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bitmap) {
						// Re-encodes the bitmap as JPEG at quality 30, then decodes those bytes
						// again with a sample size chosen from the longer side.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
						ByteArrayInputStream isBm = new ByteArrayInputStream(
								baos.toByteArray());
						int what = bitmap.getWidth();
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						// what ends up as the longer side; when width equals height it takes the
						// height, which is the same value.
						what = (what > h) ? w : h;
						BitmapFactory.Options o = new BitmapFactory.Options();
						// Sample size by longer side: under 400 keeps full size, 400 to 999 halves
						// it, 1000 or more quarters it. For example, a 1200x800 image gets
						// inSampleSize 4 and decodes at about 300x200.
						if (what < 400)
							o.inSampleSize = 1;
						else if (what < 1000) {
							o.inSampleSize = 2;
						} else {
							o.inSampleSize = 4;
						}
						return BitmapFactory.decodeStream(isBm, null, o);
					}
				}).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new SimpleBitmapDisplayer()).build();
		this.isPicFile = isPicFile;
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
	public int getItemViewType(int position) {
		return isPicFile ? PIC_TYPE : NOT_PIC_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		// Two types are declared so the list hands a recycled view only to a row of the same
		// layout, which keeps the ViewHolder cast in getView valid.
		return 2;
	}

	@SuppressLint({ "SimpleDateFormat", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileItem item = (FileItem) getItem(position);
		final ChatFile chatFile = item.getChatDocument().getFile();
		final ChatDocument chatDoc = item.getChatDocument();
		int type = getItemViewType(position);
		View view = convertView;
		if (type == NOT_PIC_TYPE) {
			ViewHolder holder;
			// Views are inflated and their children looked up only when nothing is recycled; the
			// holder is stored in the view's tag and reused on later binds.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_manage_wordfile, null);
				holder = new ViewHolder();
				holder.fileIcon = (ImageView) view.findViewById(R.id.file_icon);
				holder.selectIcon = (ImageView) view
						.findViewById(R.id.select_icon);
				holder.fileName = (TextView) view.findViewById(R.id.file_name);
				holder.modifyTime = (TextView) view
						.findViewById(R.id.modify_time);
				holder.fileLength = (TextView) view.findViewById(R.id.file_size);
				holder.fileOpen = (TextView) view.findViewById(R.id.file_open);
				holder.progressBar = (ProgressBar) view
						.findViewById(R.id.msg_file_download_dialog);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.fileName.setText(chatDoc.getName());
			// An inOut of 0 gets the "from" prefix before the chatter name, and any other value
			// gets the "sent to" prefix.
			if (item.getInOut() == 0) {
				holder.modifyTime.setText(DateUtil
						.getDateStr2(new Date(item.getTimeStamp()))
						+ "  来自"
						+ item.getChatterName());
			} else {
				holder.modifyTime.setText(DateUtil
						.getDateStr2(new Date(item.getTimeStamp()))
						+ "  发给"
						+ item.getChatterName());
			}
			holder.fileLength.setText(item.getFileSize());
			FileUtil.showFileImage(holder.fileIcon, chatFile.getFormat(), ctx);
			final ImageView selectIcon = holder.selectIcon;
			// With fromType 1 the row is always in selection mode: the open button is hidden and
			// the check icon reflects membership in the shared selection list.
			if (MsgFileSelectActivity.fromType == 1) {

				holder.selectIcon.setVisibility(View.VISIBLE);
				holder.fileOpen.setVisibility(View.GONE);

				if (MsgFileSelectActivity.fileItemSelectList.contains(item)) {
					holder.selectIcon.setImageResource(R.drawable.selecte_y);
				} else {
					holder.selectIcon.setImageResource(R.drawable.selecte_b);
				}
				// The listener is set on every bind, which replaces the one left by the item this
				// recycled view showed before. Adding is refused with a toast once allFilesCount
				// equals 20, while removing is always allowed. allFilesSize and allFilesCount are
				// changed together with the list, so the totals must stay paired with add and
				// remove.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!MsgFileSelectActivity.fileItemSelectList
								.contains(item)) {
							if (FileUtil.allFilesCount == 20) {
								ToastUtil.show("最多只能选择20个文件!");
								return;
							}
							selectIcon.setImageResource(R.drawable.selecte_y);
							FileUtil.allFilesSize += chatFile.getSize();
							FileUtil.allFilesCount += 1;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						} else {
							selectIcon.setImageResource(R.drawable.selecte_b);
							FileUtil.allFilesSize -= chatFile.getSize();
							FileUtil.allFilesCount -= 1;
							MsgFileSelectActivity.fileItemSelectList
									.remove(item);
						}
						// Posted after each toggle so subscribers can refresh the selection count
						// and size.
						MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});
			} else if (MsgFileSelectActivity.fromType == 2) {

				// With fromType 2, edit mode behaves like fromType 1; otherwise the row shows
				// download, cancel or view controls.
				if (MsgFileSelectActivity.isEdit) {
					holder.fileOpen.setVisibility(View.GONE);
					holder.selectIcon.setVisibility(View.VISIBLE);

					if (MsgFileSelectActivity.fileItemSelectList
							.contains(item)) {
						holder.selectIcon.setImageResource(R.drawable.selecte_y);
					} else {
						holder.selectIcon.setImageResource(R.drawable.selecte_b);
					}

					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							if (!MsgFileSelectActivity.fileItemSelectList
									.contains(item)) {
								if (FileUtil.allFilesCount == 20) {
									ToastUtil.show("最多只能选择20个文件!");
									return;
								}
								selectIcon
										.setImageResource(R.drawable.selecte_y);
								FileUtil.allFilesSize += chatFile.getSize();
								FileUtil.allFilesCount += 1;
								MsgFileSelectActivity.fileItemSelectList
										.add(item);
							} else {
								selectIcon
										.setImageResource(R.drawable.selecte_b);
								FileUtil.allFilesSize -= chatFile.getSize();
								FileUtil.allFilesCount -= 1;
								MsgFileSelectActivity.fileItemSelectList
										.remove(item);
							}
							MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(event);
						}
					});

				} else {

					holder.selectIcon.setVisibility(View.GONE);
					holder.fileOpen.setVisibility(View.VISIBLE);
					final ProgressBar bar = holder.progressBar;
					bar.setVisibility(View.GONE);
					String format = chatFile.getFormat();
					final String remoteUrl = SeuUtil.analyzeFileUrl(
							chatFile.getResId(), item.getId());
					String filePath = FileUtil.getFilePathByFormat(ctx, format);
					String msgResId;
					// The FileState key is imFileId plus "_" plus imFileResId when imFileId is
					// non-empty, and otherwise item id plus "_" plus the file's resId; for example
					// ids "a" and "b" give "a_b". The click handler and checkFile build the same
					// key, and all three must match for lookups to succeed.
					if (item.getImFileId().length() > 0) {
						msgResId = item.getImFileId() + "_"
								+ item.getImFileResId();
					} else {
						msgResId = item.getId() + "_"
								+ item.getChatDocument().getFile().getResId();
					}
					// A name stored in FileState is preferred because checkDone saves the name
					// returned by FileState.reNameFile, which can differ from the document name.
					String fileName = FileState.loadFileName(ctx, msgResId);
					if (fileName == null || fileName.length() == 0) {
						fileName = chatDoc.getName();
					}
					bar.setTag(item.getId());

					// Download target path: the format-specific folder plus the document name
					// reduced to its last path segment by fileNameOf.
					final String localUrlTemp = filePath
							+ fileNameOf(chatDoc.getName());
					holder.fileName.setText(fileName);
					// Status 2 shows the view label, 1 the cancel label and 0 the download label;
					// the progress bar is hidden in every case.
					int existStatus = checkFile(item);
					if (existStatus == 2) {
						holder.fileOpen.setText("查看");
						holder.progressBar.setVisibility(View.GONE);
					} else if (existStatus == 1) {
						holder.fileOpen.setText("取消");
						holder.progressBar.setVisibility(View.GONE);
					} else {
						holder.fileOpen.setText("下载");
						holder.progressBar.setVisibility(View.GONE);
					}
					holder.fileOpen.setTag(item.getId() + "_" + "fileOpen");

					TextView fileOpen = holder.fileOpen;

					// Clicking the row itself always opens the detail activity, whatever the
					// download state.
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx,
									DialogFileNetDetailActivity.class);
							intent.putExtra("chatId", item.getId());
							intent.putExtra("doc", item.getChatDocument());
							ctx.startActivity(intent);
						}
					});

					fileOpen.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The status is computed again at click time because the file or its
							// FileState record may have changed since the row was bound.
							int existStatus = checkFile(item);
							String msgResId;
							if (item.getImFileId().length() > 0) {
								msgResId = item.getImFileId() + "_"
										+ item.getImFileResId();
							} else {
								msgResId = item.getId()
										+ "_"
										+ item.getChatDocument().getFile()
												.getResId();
							}
							if (existStatus == 2) {
								Intent intent = new Intent(ctx,
										DialogFileNetDetailActivity.class);
								intent.putExtra("chatId", item.getId());
								intent.putExtra("doc", item.getChatDocument());
								ctx.startActivity(intent);
							} else if (existStatus == 1) {
								// Cancel stops the task keyed by item id, the same id used by
								// downLoadTask. It then deletes the file at the stored-name path
								// and rebinds so the label is recomputed.
								FileDownMngr.getInstance().stopTask(item.getId());
								bar.setProgress(0);
								bar.setVisibility(View.GONE);
								String filePath = FileUtil.getFilePathByFormat(ctx,
										chatFile.getFormat());
								String fileName = FileState.loadFileName(ctx,
										msgResId);
								if (fileName == null || fileName.length() == 0) {
									fileName = chatDoc.getName();
								}
								File file = new File(filePath + fileNameOf(fileName));
								if (file.exists()) {
									file.delete();
								}
								notifyDataSetChanged();
							} else {
								final String size = item.getFileSize();
								final String resId = msgResId;
								// The download only starts in checkDone; checkFail does nothing,
								// so the row stays in the not-downloaded state.
								SeuMobileUtil.checkNet(ctx,
										new CheckNetListener() {
											@Override
											public void checkFail() {
											}

											@Override
											public void checkDone() {
												// The name after the last '/' of the renamed path is
												// saved in FileState under resId before the task
												// starts, so checkFile and cancel resolve to the
												// same file. If the path has no '/', lastIndexOf
												// gives -1 and the whole string is kept.
												String pathTemp = FileState
														.reNameFile(localUrlTemp);
												final File f = new File(pathTemp);
												String fileName = pathTemp
														.substring(pathTemp
																.lastIndexOf("/") + 1);
												FileState fileState = new FileState();
												fileState.setMsgId(resId);
												fileState.setFileName(fileName);
												FileState.saveFileState(ctx, fileState);
												// The file item id serves as the task id, and
												// onTaskOK rebinds so the label can switch to view
												// once the file is complete.
												FileDownMngr.getInstance()
														.downLoadTask(
																item.getId(),
																remoteUrl,
																f,
																new TaskHanlder() {
																	@Override
																	public void onTaskOK(
																			String id,
																			String url,
																			File file) {
																		MsgFileNetAdapter.this
																				.notifyDataSetChanged();
																	}
																});
												// Rebinds right away so the row reflects the newly
												// started download.
												MsgFileNetAdapter.this.notifyDataSetChanged();
											}
										}, size);
							}
						}
					});

				}

			}
		} else {
			ViewHolder holder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_picfile, null);
				holder = new ViewHolder();
				holder.picFileView = (ImageView) view
						.findViewById(R.id.pic_file_icon);
				holder.picSelectView = (ImageView) view
						.findViewById(R.id.pic_select_icon);
				// Cell side is the screen width minus five 5dp gaps, divided by four, giving
				// square cells for four columns. For example, a 1080px-wide screen where 5dp is
				// 15px gives (1080 - 75) / 4 = 251px.
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
				ViewGroup.LayoutParams params = holder.picFileView
						.getLayoutParams();
				params.width = (dm.widthPixels - UICommonUtil
						.dp2px(ctx, 5) * 5) / 4;
				params.height = (dm.widthPixels - UICommonUtil
						.dp2px(ctx, 5) * 5) / 4;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			String downloadUrl = SeuUtil.analyzeFileUrl(chatFile.getResId(),
					item.getId());
			String filePath = FileUtil.getFilePathByFormat(ctx,
					chatFile.getFormat());
			String localUrlTemp = filePath + fileNameOf(chatDoc.getName());
			// The thumbnail is always loaded from the remote URL through ImageLoader with the
			// shared options, not from a local copy.
			ImageLoader.getInstance().displayImage(downloadUrl,
					holder.picFileView, options);
			final ImageView picView = holder.picFileView;
			final ImageView selectView = holder.picSelectView;

			// The overlay is visible only for items already in the shared selection list, so a
			// recycled cell shows the state of its new item.
			if (MsgFileSelectActivity.fromType == 1) {
				if (MsgFileSelectActivity.fileItemSelectList.contains(item)) {
					selectView.setVisibility(View.VISIBLE);
				} else {
					selectView.setVisibility(View.GONE);
				}
				// Selecting dims the picture to alpha 100 and shows the overlay; unselecting
				// restores alpha 255. The same 20-file limit and counter updates apply as for
				// document rows.
				holder.picFileView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!MsgFileSelectActivity.fileItemSelectList
								.contains(item)) {
							if (FileUtil.allFilesCount == 20) {
								ToastUtil.show("最多只能选择20个文件!");
								return;
							}
							picView.setAlpha(100);
							selectView.setVisibility(View.VISIBLE);
							FileUtil.allFilesSize += chatFile.getSize();
							FileUtil.allFilesCount += 1;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						} else {
							picView.setAlpha(255);
							selectView.setVisibility(View.GONE);
							FileUtil.allFilesSize -= chatFile.getSize();
							FileUtil.allFilesCount -= 1;
							MsgFileSelectActivity.fileItemSelectList
									.remove(item);
						}
						MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});
			} else {
				// For any fromType other than 1, edit mode allows selection like above; otherwise
				// a tap opens the detail activity.
				if (MsgFileSelectActivity.isEdit) {
					if (MsgFileSelectActivity.fileItemSelectList.contains(item)) {
						selectView.setVisibility(View.VISIBLE);
					} else {
						selectView.setVisibility(View.GONE);
					}
					holder.picFileView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!MsgFileSelectActivity.fileItemSelectList
									.contains(item)) {
								if (FileUtil.allFilesCount == 20) {
									ToastUtil.show("最多只能选择20个文件!");
									return;
								}
								picView.setAlpha(100);
								selectView.setVisibility(View.VISIBLE);
								FileUtil.allFilesSize += chatFile.getSize();
								FileUtil.allFilesCount += 1;
								MsgFileSelectActivity.fileItemSelectList
										.add(item);
							} else {
								picView.setAlpha(255);
								selectView.setVisibility(View.GONE);
								FileUtil.allFilesSize -= chatFile.getSize();
								FileUtil.allFilesCount -= 1;
								MsgFileSelectActivity.fileItemSelectList
										.remove(item);
							}
							MsgFilesSelectEvent event = new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(event);
						}
					});
				} else {
					holder.picFileView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(ctx,
									DialogFileNetDetailActivity.class);
							intent.putExtra("chatId", item.getId());
							intent.putExtra("doc", item.getChatDocument());
							ctx.startActivity(intent);

						}
					});
				}
			}
		}
		return view;
	}

	// 0: not downloaded, 1: download incomplete, 2: file available locally
	private int checkFile(FileItem item) {
		// Status 2 needs both a downloaded flag in FileState and a local file at least as long as
		// the declared size; a shorter file gives 1. For example, a declared size of 5000 with
		// 3000 bytes on disk gives 1. Without the flag, an item with inOut 1 counts as available
		// when its original local path exists. A null item gives 0.
		int status = 0;
		if (item == null) {
			return status;
		}
		ChatDocument chatDoc = item.getChatDocument();
		ChatFile chatFile = chatDoc.getFile();
		String msgResId;
		if (item.getImFileId().length() > 0) {
			msgResId = item.getImFileId() + "_" + item.getImFileResId();
		} else {
			msgResId = item.getId() + "_"
					+ item.getChatDocument().getFile().getResId();
		}
		boolean downState = FileState.downLoadState(ctx, msgResId);
		String filePath = FileUtil.getFilePathByFormat(ctx, chatFile.getFormat());
		String name = FileState.loadFileName(ctx, msgResId);
		if (name == null || name.length() == 0) {
			name = chatDoc.getName();
		}
		String path = filePath + fileNameOf(name);
		File f = new File(path);
		File dir = f.getParentFile();
		// Creating the folder here, as a side effect of the status check, makes sure it exists
		// before a later download writes into it.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (downState && f.exists()) {
			status = f.length() >= chatFile.getSize() ? 2 : 1;
		} else {
			if (item.getInOut() == 1) {
				String localPath = chatFile.getPath();
				if (localPath == null) {
					status = 0;
				} else {
					File ff = new File(localPath);
					status = ff.exists() ? 2 : 0;
				}
			} else {
				status = 0;
			}
		}
		return status;
	}

	private static String fileNameOf(String name) {
		// Null passes through unchanged, so callers that concatenate the result get the text
		// "null" appended.
		if (name == null) {
			return name;
		}
		// Takes whichever separator, '/' or '\\', comes last. When neither is present, idx is -1
		// and the whole name is kept; for example "a/b\\c.txt" gives "c.txt".
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String result = name.substring(idx + 1);
		// A bare "." or ".." becomes "_" or "__", so the result is never the current or parent
		// directory name.
		if ("..".equals(result) || ".".equals(result)) {
			result = result.replace('.', '_');
		}
		return result;
	}

	/**
	 * One holder class serves both layouts: document rows fill the icon, text and progress fields,
	 * and picture cells fill only the two picture fields. The other fields stay null, which is
	 * safe because a view is only reused for rows of its own type.
	 */
	private class ViewHolder {
		ImageView fileIcon;
		ImageView selectIcon;
		ImageView picFileView;
		ImageView picSelectView;
		TextView fileName;
		TextView modifyTime;
		TextView fileLength;
		TextView fileOpen;
		ProgressBar progressBar;
	}

}
