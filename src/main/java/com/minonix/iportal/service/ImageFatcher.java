/*
 * Queues requests to show a user's round avatar in an ImageView, keyed by user id, and drains the
 * queue with up to maxWorkers concurrent Looper loops. Each loop polls the next task and looks up
 * the user's icon URL in the local user table. If no URL is stored, it fetches one from the server
 * before handing it to ImageUtil. The task queue and the worker count are shared by every loop. A
 * loop moves to its next task only after continueLoop is called, and afterLoop lowers the worker
 * count when it ends.
 */
package com.minonix.iportal.service;

import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFatcher {
	public static final int HEADER_MODE = 0;
	public static final int TAIL_MODE = 1;

	/**
	 * Shared instance: size 0 leaves the queue unbounded, HEADER_MODE serves the newest request
	 * first, and at most 10 loops run at once.
	 */
	private static final ImageFatcher instance = new ImageFatcher(0,
			ImageFatcher.HEADER_MODE, 10);

	public static ImageFatcher getInstance() {
		return instance;
	}

	/**
	 * Queue limit; 0 disables the check in addTask.
	 */
	private int size;
	private int mode;
	private int maxWorkers;
	private LinkedList<LoaderTask> tasks;

	/**
	 * Number of running loops: raised before each Looper.doWhile call and lowered in afterLoop,
	 * then compared with maxWorkers to decide whether another loop may start.
	 */
	private int currentWorkers;

	/**
	 * @param size
	 *            if set zero means not limit size
	 */
	public ImageFatcher(int size, int mode, int maxWorkers) {
		this.size = size;
		this.mode = mode;
		this.maxWorkers = maxWorkers;
		tasks = new LinkedList<LoaderTask>();
	}

	private void asyncFatchImageById(String id, ImageView view,
			DisplayImageOptions options) {
		LoaderTask task = new LoaderTask(id, view, options);
		// LoaderTask equality uses only the id, so this drops any pending request for the same
		// user, and the new view and options take its place.
		tasks.remove(task);
		addTask(task);
		// Starts loops until the limit is reached or the queue is empty; e.g. with maxWorkers 10
		// and 3 loops running, at most 7 more start here.
		while (currentWorkers < maxWorkers && tasks.size() > 0) {
			currentWorkers++;
			Looper.doWhile(new Looper.LoopBlock() {
				private LoaderTask task;
				private String iconUrl;

				@Override
				public boolean testCondition() {
					// poll returns null on an empty queue, which makes the loop stop.
					task = tasks.poll();
					return task != null;
				}

				@Override
				public void loop(final Looper looper) {
					String userId = task.getId();
					iconUrl = null;
					Dao<User, Long> dao;
					try {
						dao = DBHelper.getInstance(null).getUserDao();
						User u = dao.queryForId(Long.parseLong(userId));
						if (u != null)
							iconUrl = u.getIconUrl();
					} catch (Exception e) {
						SeuLogUtil.error(e);
					}
					// Taken when the user row is missing, has no icon URL, or the lookup threw;
					// continueLoop sits in onFinish so the loop advances whether the request
					// succeeded or failed.
					if (iconUrl == null) {
						SeuHttpClient.getClient().get("api", null,
								new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {
										try {
											iconUrl = response
													.getString("iconUrl");
											ImageUtil.showNetWorkRoundImage(
													iconUrl, task.getImageView(),
													task.getOptions());
										} catch (JSONException e) {
											SeuLogUtil.error(e);
										}
									};

									@Override
									public void onFinish() {
										looper.continueLoop();
									}

								});
					} else {
						ImageUtil.showNetWorkRoundImage(iconUrl,

						task.getImageView(), task.getOptions());
						// The URL was already known, so the loop can advance right away.
						looper.continueLoop();
					}

				}

				@Override
				public void afterLoop() {
					currentWorkers--;
				}

			});

		}
	}

	protected boolean addTask(LoaderTask loaderTask) {
		boolean result = true;
		if (size == 0) {
			add(loaderTask);
		} else {
			// Example with size 5: adds go through while the queue holds 0 to 5 tasks and are
			// refused at 6, so up to 6 tasks can be pending.
			if (tasks.size() > size) {
				result = false;
			} else {
				add(loaderTask);
			}
		}

		return result;
	}

	private void add(LoaderTask task) {
		switch (mode) {
		// HEADER_MODE pushes to the front so the latest request is polled first; TAIL_MODE and any
		// other value append, giving first-in first-out order.
		case HEADER_MODE:
			tasks.addFirst(task);
			break;
		case TAIL_MODE:
			tasks.add(task);
			break;
		default:
			tasks.add(task);
			break;
		}
	}

	private static class LoaderTask {
		private String id;
		private ImageView imageView;
		private DisplayImageOptions options;

		public LoaderTask(String id, ImageView view,
				DisplayImageOptions options) {
			this.id = id;
			this.imageView = view;
			this.options = options;
		}

		public DisplayImageOptions getOptions() {
			return options;
		}

		public String getId() {
			return id;
		}

		public ImageView getImageView() {
			return imageView;
		}

		/**
		 * Hash and equality look only at id, which is what lets tasks.remove find an older request
		 * for the same user.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LoaderTask other = (LoaderTask) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}
	}
}
