/*
 * Binds a list of group files to rows showing an icon, name, uploader, upload time and download
 * state. Rows are recycled through a ViewHolder kept in the row's tag, so every text, visibility
 * and tag is set again on each bind. The state text comes from two sources in priority order:
 * first an active download reported by the shared download manager, then a persisted downloaded
 * flag looked up by a key built from the file id and its resource id.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Date;
import java.util.List;

/**
 * 群文件列表适配器
 */
public class DialogClusterFileAdapter extends BaseAdapter {

	private SherlockFragmentActivity mCtx;
	private List<GroupFile> files;
	private LayoutInflater inflater;
	/**
	 * Shared by every row's icon load: the app icon background is shown while loading and on
	 * failure, and loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions photoOptions;

	public DialogClusterFileAdapter(SherlockFragmentActivity mCtx, List<GroupFile> files) {
		this.mCtx = mCtx;
		this.files = files;
		inflater = LayoutInflater.from(mCtx);
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled one is offered; its child views are looked up
		// once and cached in the holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_dialog_cluster_file, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.cluster_file_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.cluster_file_name);
			holder.remarkView = (TextView) convertView.findViewById(R.id.cluster_file_remark);
			holder.timeView = (TextView) convertView.findViewById(R.id.cluster_file_time);
			holder.stateView = (TextView) convertView.findViewById(R.id.cluster_file_state);
			holder.progressView = (ProgressBar) convertView.findViewById(R.id.cluster_file_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupFile file = files.get(position);
		file.showImage(holder.iconView, mCtx, photoOptions, file.getFileId());
		holder.nameView.setText(file.getName());
		holder.remarkView.setText("来自   " + file.getCreaterName());
		// createTime is a string: when it holds epoch milliseconds it is formatted as a date,
		// otherwise the raw text is shown unchanged.
		try {
			holder.timeView.setText(DateUtil.getDateStr2(new Date(Long.parseLong(file.getCreateTime()))));
		} catch (NumberFormatException e) {
			holder.timeView.setText(file.getCreateTime());
		}
		// Key for the downloaded lookup is fileId, an underscore, then the attached file's resId,
		// or nothing when no file is attached; e.g. fileId 12 with no file gives "12_".
		String msgResId = file.getFileId() + "_" + (file.getFile() == null ? "" : file.getFile().getResId());
		boolean downloading = FileDownMngr.getInstance().isDownLoading(file.getFileId());
		// An active download takes priority over the stored flag, so a file being downloaded again
		// shows the cancel label rather than the downloaded one.
		if (downloading) {
			holder.stateView.setText("取消");
		} else if (FileState.downLoadState(mCtx, msgResId)) {
			holder.stateView.setText("已下载");
		} else {
			holder.stateView.setText("未下载");
		}
		holder.progressView.setVisibility(downloading ? View.VISIBLE : View.GONE);
		// The tags tie the progress bar and the state label to the current file id, the label with
		// a "_file" suffix; they are reset here because a recycled row may still carry an earlier
		// file's id.
		holder.progressView.setTag(file.getFileId());
		holder.stateView.setTag(file.getFileId() + "_file");
		return convertView;
	}

	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView remarkView;
		TextView timeView;
		TextView stateView;
		ProgressBar progressView;
	}
}
