/*
 * Records a short video message in segments while the user holds the record button, capped at 8000
 * ms in total, then hands one file path back to the caller as the activity result. Each successful
 * press appends an MP4 to paths and allPaths and a cumulative percent to timePoints; the progress
 * bar's cut callback can shrink paths to an earlier boundary, and deleteFiles later removes the
 * cut files and their points. The int state drives initView: 0 nothing kept, 1 recording, 2
 * segments kept under the limit, 3 limit reached, 4 playing back. Playback releases the camera,
 * plays the kept segments in order through the shared MediaPlayer, then reopens the camera;
 * finishing joins several segments with VideoUtils.mux before returning the path.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.MuxOverListener;
import com.minonix.iportal.util.SelectVideoPopupWindow;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.VideoUtils;
import com.minonix.iportal.view.SeekVideoBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

public class DialogVideoActivity extends SudyActivity implements
		SurfaceHolder.Callback {
	/**
	 * Opened in surfaceCreated, replaced by the switch button, released before playback and
	 * reopened after it; startRecord unlocks it for the MediaRecorder and stopRecordMethod locks
	 * it back.
	 */
	@SuppressWarnings("deprecation")
	private Camera mCamera;
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	private SeekVideoBar progressBar;
	private ImageView closeView, changeView, operateView, finishView,
			timeTipView;
	private TextView recordView;
	/**
	 * state is read by initView and the listeners (values 0 to 4); cameraPosition is 1 while the
	 * back camera is in use and 0 for the front one, as changeListener sets them.
	 */
	private int state = 0, cameraPosition = 1;
	/**
	 * Segments kept after any cut; these are what play and mux use.
	 */
	private List<String> paths = new ArrayList<String>();
	/**
	 * Every segment of the current take, including ones cut off on the bar, so onCut(-1) can
	 * restore them until startRecord or deleteFiles drops them.
	 */
	private List<String> allPaths = new ArrayList<String>();
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private TextView timeView;
	private Handler handler;
	/**
	 * Milliseconds shown in timeView, counting earlier kept segments plus the one being recorded.
	 */
	private long time = 0;
	// progress points, in percent of the 8000 ms limit
	private List<Integer> timePoints = new ArrayList<Integer>();
	private LinearLayout timeLayout;

	List<String> list = new ArrayList<String>();

	/**
	 * Switches between back and front cameras: it scans camera ids for the first one facing the
	 * other way, releases the current camera, opens that one with the same 90-degree portrait
	 * rotation and restarts the preview on the current surface.
	 */
	OnClickListener changeListener = new OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View arg0) {
			CameraInfo cameraInfo = new CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraPosition == 1) {
					if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
						mCamera = Camera.open(i);
						mCamera.setDisplayOrientation(90);
						try {
							mCamera.setPreviewDisplay(surfaceHolder);
						} catch (IOException e) {
							e.printStackTrace();
                            SeuLogUtil.error(e);
						}

						mCamera.startPreview();
						cameraPosition = 0;
						return;
					}
				} else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					mCamera = Camera.open(i);
					mCamera.setDisplayOrientation(90);
					try {
						mCamera.setPreviewDisplay(surfaceHolder);
					} catch (IOException e) {
						e.printStackTrace();
                        SeuLogUtil.error(e);
					}
					mCamera.startPreview();
					cameraPosition = 1;
					return;
				}
				// Runs for each scanned camera whose facing is not the one sought, before a match
				// returns; it clears the bar and drops any cut segment files.
				progressBar.setState(0);
				progressBar.setProgress(0);
				deleteFiles();
			}
		}
	};

	/**
	 * With any segment on record, asks through the popup whether to give up; with none, releases
	 * player and camera and closes.
	 */
	OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (allPaths.size() != 0) {
				cancle();
			} else {
				exitActivity();
			}
		}
	};

	/**
	 * Installed in place of a real listener to make a button inert in states where it shows its
	 * disabled icon.
	 */
	OnClickListener blankListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	OnClickListener finishListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mux();
		}
	};

	/**
	 * Only set on operateView in states 2 and 3, where it starts playback; in state 4 the button
	 * carries stopListener instead.
	 */
	OnClickListener playListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (state == 2) {
				play();
			} else if (state == 3) {
				play();
			} else {
				pause();
			}
		}
	};

	/**
	 * Ends playback early: resetting the player drops the current source, index rewinds to the
	 * first segment, the camera released by play is reopened with preview, and pause returns the
	 * UI to state 2 or 3.
	 */
	OnClickListener stopListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			operateView.setImageResource(R.drawable.video_play);
			mediaPlayer.reset();
			index = 0;
			// Camera.open() with no argument opens the first back-facing camera and returns null
			// when there is none.
			mCamera = Camera.open();
			if (mCamera != null) {
				mCamera.setDisplayOrientation(90);
				Parameters params = mCamera.getParameters();
				mCamera.setParameters(params);
				try {
					mCamera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				mCamera.startPreview();
			} else {
				toast("Camera not available!");
				finish();
			}
			pause();
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this and the fullscreen
		// flags come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_video_msg);
		progressBar = (SeekVideoBar) findViewById(R.id.progressBar);
		progressBar.setState(0);
		progressBar.setOnCutListener(new SeekVideoBar.OnCutListener() {

			@Override
			public void onCut(int index) {
				// -1 restores every recorded segment; a smaller index keeps only the segments
				// before it. With timePoints [0, 31, 60] and two segments, -1 gives 60 * 8000 /
				// 100 = 4800 ms shown as 4'', while index 1 keeps one segment and gives 31 * 80 =
				// 2480 ms. Files are not deleted here, so a later -1 can still bring them back.
				if (index == -1) {
					paths.clear();
					paths.addAll(allPaths);
					totalTime = timePoints.get(paths.size()) * 8000 / 100;
					time = totalTime;
					String timeStr = (int) (time / 1000) + "''";
					timeView.setText(timeStr);
					state = 2;
					initView();
				} else {
					if (index < allPaths.size()) {
						paths.clear();
						for (int i = 0; i < index; i++) {
							paths.add(allPaths.get(i));
						}
						// Cutting at index 0 leaves nothing, so the screen goes back to the empty
						// state 0.
						if (paths.size() == 0) {
							state = 0;
							totalTime = 0;
							time = totalTime;
							String timeStr = (int) (time / 1000) + "''";
							timeView.setText(timeStr);
							initView();
							return;
						}
						if (paths.size() < allPaths.size()) {
							state = 2;
							totalTime = timePoints.get(paths.size()) * 8000
									/ 100;
							time = totalTime;
							String timeStr = (int) (time / 1000) + "''";
							timeView.setText(timeStr);
							initView();
						}
					} else {
						// An index at or past the last segment changes nothing.
						return;
					}
				}
			}

		});
		closeView = (ImageView) findViewById(R.id.close);
		recordView = (TextView) findViewById(R.id.record);
		changeView = (ImageView) findViewById(R.id.change);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		operateView = (ImageView) findViewById(R.id.operate);
		finishView = (ImageView) findViewById(R.id.finish);
		timeTipView = (ImageView) findViewById(R.id.video_time_tip);
		timeView = (TextView) findViewById(R.id.video_time);
		timeLayout = (LinearLayout) findViewById(R.id.video_time_layout);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on newer platforms; older ones need
		// it for camera preview.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setFixedSize(640, 480);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		handler = new Handler();
		// Baseline point so timePoints.get(0) is 0 and timePoints.get(n) is the percent reached
		// after n kept segments.
		timePoints.add(0);
		initView();
	}

	/**
	 * Applies the icons, visibility and listeners for the current state; callers set state first
	 * and call this after each change.
	 */
	private void initView() {
		if (state == 0) {
			closeView.setImageResource(R.drawable.video_close);
			changeView.setImageResource(R.drawable.video_switch);
			operateView.setVisibility(View.GONE);
			finishView.setVisibility(View.GONE);
			timeTipView.setImageResource(R.drawable.video_time_tip);
			timeView.setText("0''");
			closeView.setOnClickListener(backListener);
			changeView.setOnClickListener(changeListener);
			recordView.setOnTouchListener(recordListener);
			timeLayout.setVisibility(View.VISIBLE);
			recordView.setText("按住录");
			recordView.setTextColor(Color.parseColor("#ff1686EF"));
			recordView.setBackgroundResource(R.drawable.video_start);
		} else if (state == 1) {
			closeView.setImageResource(R.drawable.video_close_disabled);
			changeView.setImageResource(R.drawable.video_switch_disabled);
			operateView.setVisibility(View.GONE);
			finishView.setVisibility(View.GONE);
			closeView.setOnClickListener(blankListener);
			changeView.setOnClickListener(blankListener);
			timeLayout.setVisibility(View.VISIBLE);
			recordView.setTextColor(Color.parseColor("#FF1E252D"));
			recordView.setBackgroundResource(R.drawable.video_start);
		} else if (state == 2) {
			closeView.setImageResource(R.drawable.video_close);
			changeView.setImageResource(R.drawable.video_switch_disabled);
			operateView.setImageResource(R.drawable.video_play);
			finishView.setImageResource(R.drawable.video_finish);
			operateView.setVisibility(View.VISIBLE);
			finishView.setVisibility(View.VISIBLE);
			closeView.setOnClickListener(backListener);
			changeView.setOnClickListener(blankListener);
			recordView.setOnTouchListener(recordListener);
			operateView.setOnClickListener(playListener);
			finishView.setOnClickListener(finishListener);
			timeLayout.setVisibility(View.VISIBLE);
			timeTipView.setImageResource(R.drawable.video_time_tip);
			recordView.setText("按住录");
			recordView.setTextColor(Color.parseColor("#ff1686EF"));
			recordView.setBackgroundResource(R.drawable.video_start);
		} else if (state == 3) {
			closeView.setImageResource(R.drawable.video_close);
			changeView.setImageResource(R.drawable.video_switch_disabled);
			operateView.setImageResource(R.drawable.video_play);
			finishView.setImageResource(R.drawable.video_finish);
			operateView.setVisibility(View.VISIBLE);
			finishView.setVisibility(View.VISIBLE);
			closeView.setOnClickListener(backListener);
			changeView.setOnClickListener(blankListener);
			recordView.setOnTouchListener(null);
			recordView.setText("已录完");
			recordView.setBackgroundResource(R.drawable.video_start_gray);
			operateView.setOnClickListener(playListener);
			finishView.setOnClickListener(finishListener);
			timeLayout.setVisibility(View.VISIBLE);
		} else if (state == 4) {
			closeView.setImageResource(R.drawable.video_close_disabled);
			changeView.setImageResource(R.drawable.video_switch_disabled);
			operateView.setVisibility(View.VISIBLE);
			finishView.setVisibility(View.VISIBLE);
			closeView.setOnClickListener(blankListener);
			changeView.setOnClickListener(blankListener);
			recordView.setOnTouchListener(null);
			recordView.setText("按住录");
			recordView.setTextColor(Color.parseColor("#ff1686EF"));
			recordView.setBackgroundResource(R.drawable.video_start_gray);
			finishView.setImageResource(R.drawable.video_finish_disabled);
			finishView.setOnClickListener(blankListener);
			operateView.setImageResource(R.drawable.video_pause);
			operateView.setOnClickListener(stopListener);
			timeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts one segment on press. deleteFiles first discards any segments cut on the bar, so the
	 * new file is appended after the kept ones and allPaths is rebuilt as paths plus it. The
	 * MediaRecorder calls follow the order its state machine requires: camera and sources, then
	 * output format, then encoders and sizes, then output file, prepare and start.
	 */
	@SuppressLint("InlinedApi")
	private void startRecord() {
		deleteFiles();
		progressBar.setProgress((int) (100 * time / 8000));

		state = 1;
		initView();

		stop = false;
		progressBar.setState(0);
		// isRecording guards against a second press building another recorder while one runs.
		if (!isRecording) {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();
			// The camera must be unlocked before MediaRecorder.setCamera can take it over.
			mCamera.unlock();
			mediaRecorder.setCamera(mCamera);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mediaRecorder.setOrientationHint(90);
			mediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoSize(1280, 720);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncodingBitRate(7938000);
			mediaRecorder.setVideoFrameRate(50);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			// Each segment gets a random numeric file name inside DIALOG_FILE_PATH, whose
			// directory is created on first use.
			String filePath = SettingManager.DIALOG_FILE_PATH + "/"
					+ RandomUtils.nextLong() + ".mp4";
			File f = new File(filePath);
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			mediaRecorder.setOutputFile(filePath);
			allPaths.clear();
			paths.add(filePath);
			allPaths.addAll(paths);
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
				isStart = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
                SeuLogUtil.error(e);
			} catch (Exception e) {
				e.printStackTrace();
                SeuLogUtil.error(e);
			}
			// When prepare or start threw, the new file and its entries are removed and the state
			// falls back to 2 or 0 depending on whether older segments remain.
			if (!isStart) {
				stopRecordMethod();
				f.delete();
				paths.remove(filePath);
				allPaths.remove(filePath);
				stop = true;
				state = paths.size() > 0 ? 2 : 0;
				initView();
				progressBar.setState(paths.size() > 0 ? 1 : 0);
				return;
			}
			// startTime anchors recordRun's elapsed time; both timers start 10 ms later and run
			// until stop is set.
			startTime = System.currentTimeMillis();
			handler.postDelayed(recordRun, 10);
			handler.postDelayed(showTotalRun, 10);
			isRecording = true;
		}
	}

	/**
	 * Ends the segment on release or when recordRun hits the limit; after an automatic stop the
	 * finger's release finds isRecording false and returns at once.
	 */
	private void stopRecord() {
		if (!isRecording) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		int tempTime = (int) (currentTime - startTime);
		// Segments under one second are discarded: the last entry of allPaths and paths is the one
		// just started, so its file is deleted and removed from both lists, and allPaths.size() >
		// 1 means older segments remain and state 2 applies.
		if (tempTime < 1000) {
			stop = true;
			toast("录制时间太短");
			stopRecordMethod();
			progressBar.setProgress(totalTime * 100 / 8000);
			if (allPaths.size() > 1) {
				state = 2;
				initView();
				progressBar.setState(1);
			} else {
				state = 0;
				initView();
				progressBar.setState(0);
			}
			if (allPaths.size() > 0) {
				File f = new File(allPaths.get(allPaths.size() - 1));
				if (f.exists()) {
					f.delete();
				}
				allPaths.remove(allPaths.size() - 1);
			}
			if (paths.size() > 0) {
				paths.remove(paths.size() - 1);
			}
		} else {
			// Adds the segment to totalTime and records the new boundary as an integer percent.
			// Example: a first 2500 ms segment gives 2500 * 100 / 8000 = 31, and a second of 2300
			// ms gives totalTime 4800 and point 60.
			totalTime += tempTime;
			timePoints.add(totalTime * 100 / 8000);
			progressBar.setPoints(timePoints);
			if (totalTime >= 8000) {
				state = 3;
			} else {
				state = 2;
			}
			initView();
			// stop ends recordRun and showTotalRun at their next tick.
			stop = true;
			progressBar.setState(1);
			stopRecordMethod();
		}
	}

	/**
	 * Stops and releases the recorder and gives the camera back to this activity with lock. stop()
	 * is called only when start succeeded; if it throws, the exception is logged and the release
	 * steps after it are skipped.
	 */
	private void stopRecordMethod() {
		try {
			if (mediaRecorder != null) {
				isRecording = false;
				if (isStart) {
					mediaRecorder.stop();
					isStart = false;
				}
				mediaRecorder.release();
				mediaRecorder = null;
				mCamera.lock();
			}
		} catch (Exception e) {
			e.printStackTrace();
            SeuLogUtil.error(e);
		}
	}

	/**
	 * Returns the take: a single kept segment is sent as is; several are joined by VideoUtils.mux
	 * into a new random-named file, and only if that file exists afterwards are the segment files
	 * deleted (clearing paths makes deleteFiles remove every file in allPaths) and the joined file
	 * sent.
	 */
	private void mux() {
		String filePath = SettingManager.DIALOG_FILE_PATH + "/"
				+ RandomUtils.nextLong() + ".mp4";
		if (paths.size() == 0) {
			toast("未录制视频,发送失败");
		} else if (paths.size() > 1) {
			VideoUtils.mux(this, paths, filePath, new MuxOverListener() {

				@Override
				public void muxOver() {
					File f = new File(filePath);
					if (f.exists()) {
						paths.clear();
						deleteFiles();
						send(filePath);
					} else {
						toast("视频发送失败");
					}
				}
			});
		} else {
			send(paths.get(0));
		}
	}

	/**
	 * Hands the path back to the caller under the "filePath" extra with RESULT_OK and closes.
	 */
	private void send(String filePath) {
		Intent intent = new Intent();
		intent.putExtra("filePath", filePath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * isRecording is true from a successful start until stopRecordMethod; isStart records that
	 * MediaRecorder.start succeeded, so stop() is only called on a started recorder.
	 */
	private boolean isRecording = false;
	private boolean isStart = false;
	/**
	 * Milliseconds of all kept segments; startTime is when the current segment started; stop halts
	 * the recording timers.
	 */
	private int totalTime = 0;
	private long startTime = 0;
	private boolean stop = false;

	/**
	 * Every 10 ms while recording, converts the last boundary back to ms and adds the current
	 * segment's elapsed time. Example: last point 31 gives 2480 ms; 1000 ms later time is 3480,
	 * shown as 3'' with progress 43. At 8000 ms it ends the segment itself.
	 */
	private Runnable recordRun = new Runnable() {

		@Override
		public void run() {
			if (!stop) {
				handler.postDelayed(this, 10);
				long currentTime = System.currentTimeMillis();

				int lastTime = 0;
				// A list holding only the baseline 0 means no earlier segment.
				if (timePoints.size() > 1) {
					lastTime = timePoints.get(timePoints.size() - 1);
				}
				time = (int) (currentTime - startTime) + lastTime * 8000 / 100;

				String timeStr = (int) (time / 1000) + "''";
				timeView.setText(timeStr);

				int progress = (int) (100 * time / 8000);
				progressBar.setProgress(progress);
				if (time >= 8000) {
					stopRecord();
				}
			}
		}
	};

	private boolean timeTip = false;

	/**
	 * Blinks the time tip by swapping its two images every 500 ms while recording.
	 */
	private Runnable showTotalRun = new Runnable() {

		@Override
		public void run() {
			if (!stop) {
				handler.postDelayed(this, 500);
				if (timeTip) {
					timeTipView.setImageResource(R.drawable.video_time_tip);
				} else {
					timeTipView.setImageResource(R.drawable.video_time_tip_red);
				}
				timeTip = !timeTip;
			}
		}
	};

	/**
	 * Press starts a segment and release ends it, each with a grow or shrink animation on the
	 * button. Returning true consumes ACTION_DOWN, which is what lets the view go on to receive
	 * ACTION_UP.
	 */
	private OnTouchListener recordListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Animation animation = AnimationUtils.loadAnimation(
						DialogVideoActivity.this, R.anim.bg_text_anim_to_big);
				animation.setFillAfter(true);
				recordView.startAnimation(animation);
				startRecord();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Animation animation = AnimationUtils.loadAnimation(
						DialogVideoActivity.this,
						R.anim.bg_text_anim_to_little);
				animation.setFillAfter(true);
				recordView.startAnimation(animation);
				stopRecord();
			}
			return true;
		}
	};

	/**
	 * Preview starts here, once the surface has a size, using the camera opened in surfaceCreated.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
		surfaceHolder = holder;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
            SeuLogUtil.error(e);
		}
	}

	/**
	 * Recreates the player when surfaceDestroyed has released it and opens the back camera; a null
	 * camera closes the activity.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		mCamera = Camera.open();
		if (mCamera != null) {
			mCamera.setDisplayOrientation(90);
			Parameters params = mCamera.getParameters();
			mCamera.setParameters(params);
		} else {
			toast("Camera not available!");
			finish();
		}
	}

	/**
	 * Ends any recording in progress before the player and camera are released.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRecord();
		surfaceView = null;
		surfaceHolder = null;
		mediaRecorder = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		mCamera.release();
	}

	/**
	 * Release exceptions are logged so finish is still reached.
	 */
	private void exitActivity() {
		try {
			mediaPlayer.release();
			mCamera.release();
		} catch (Exception e) {
			e.printStackTrace();
            SeuLogUtil.error(e);
		}
		finish();
	}

	/**
	 * Back behaves like the close button.
	 */
	@Override
	public void onBackPressed() {
		if (allPaths.size() != 0) {
			cancle();
		} else {
			exitActivity();
		}
	}

	/**
	 * The camera's preview is stopped and the camera released before the player is given the same
	 * surface holder; playRun then tracks progress while playList plays paths from index.
	 */
	private void play() {
		state = 4;
		playStop = false;
		initView();
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.lock();
		mCamera.release();
		mediaPlayer.setDisplay(surfaceHolder);
		handler.postDelayed(playRun, 10);
		playList();
	}

	/**
	 * Position in paths of the segment being played; rewound to 0 after the last segment or on
	 * stop.
	 */
	private int index = 0;

	/**
	 * Plays paths[index], and on completion resets the player, which must precede another
	 * setDataSource, and advances. Past the last segment it reopens the camera with preview and
	 * calls pause.
	 */
	private void playList() {
		if (index > paths.size() - 1) {
			index = 0;
			mCamera = Camera.open();
			if (mCamera != null) {
				mCamera.setDisplayOrientation(90);
				Parameters params = mCamera.getParameters();
				mCamera.setParameters(params);
				try {
					mCamera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				mCamera.startPreview();
			} else {
				toast("Camera not available!");
				finish();
			}
			pause();
		} else {
			String path = paths.get(index);
			playStartTime = System.currentTimeMillis();
			try {
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
                SeuLogUtil.error(e);
			} catch (IOException e) {
				e.printStackTrace();
                SeuLogUtil.error(e);
			}
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					index++;
					mediaPlayer.reset();
					playList();
				}
			});
		}
	}

	private boolean playStop = false;
	private long playTime = 0, playStartTime = 0;

	/**
	 * Every 10 ms during playback, adds the time since the current segment began to that segment's
	 * start boundary. Example: index 1 with timePoints[1] of 31 starts at 2480 ms; 1200 ms in
	 * gives 3680 ms, progress 46. Progress is capped at the last point, markers are hidden, and
	 * once playStop is set it shows the last point and stops reposting.
	 */
	private Runnable playRun = new Runnable() {

		@Override
		public void run() {
			if (!playStop) {
				long currentTime = System.currentTimeMillis();
				handler.postDelayed(this, 10);

				int lastTime = 0;
				if (timePoints.size() > index)
					lastTime = timePoints.get(index);

				playTime = (int) (currentTime - playStartTime) + lastTime * 8000
						/ 100;
				int progress = (int) (100 * playTime / 8000);
				if (progress > timePoints.get(timePoints.size() - 1)) {
					progress = timePoints.get(timePoints.size() - 1);
				}
				progressBar.setProgress(progress);

				progressBar.setPoints(new ArrayList<Integer>());
				progressBar.setState(2);

			} else {
				int progress = timePoints.get(timePoints.size() - 1);
				progressBar.setProgress(progress);
			}
		}
	};

	/**
	 * Ends playback state: playStop lets playRun finish on its next tick, markers return, the bar
	 * shows the boundary after the kept segments when that point exists, and state becomes 3 at
	 * the limit or 2 otherwise.
	 */
	private void pause() {
		playStop = true;
		progressBar.setState(1);
		progressBar.setPoints(timePoints);
		if (timePoints.size() > paths.size()) {
			progressBar.setProgress(timePoints.get(paths.size()));
		}
		if (totalTime >= 8000) {
			state = 3;
		} else {
			state = 2;
		}
		initView();
	}

	/**
	 * Shows the give-up popup at the bottom of the main layout; its clicks arrive in
	 * itemClickListener.
	 */
	private void cancle() {
		menuWindow = new SelectVideoPopupWindow(this, itemClickListener);
		menuWindow.showAtLocation(findViewById(R.id.video_main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private SelectVideoPopupWindow menuWindow;
	/**
	 * The popup is dismissed first; give_up clears paths so deleteFiles removes every file in
	 * allPaths, then closes. Any other item only dismisses it.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.give_up:
				paths.clear(); // only this recording's segments, not the sent videos beside them
				deleteFiles();
				exitActivity();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Deletes the files listed in allPaths but not in paths, i.e. segments cut on the bar, then
	 * trims timePoints to the baseline plus one point per kept segment. Example: points [0, 31,
	 * 60, 85] with one kept path become [0, 31]. allPaths itself is left as is.
	 */
	private void deleteFiles() {
		List<String> delereFiles = new ArrayList<String>();
		delereFiles.addAll(allPaths);
		delereFiles.removeAll(paths);
		for (String path : delereFiles) {
			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}
		}

		List<Integer> tempPoints = new ArrayList<Integer>();
		tempPoints.addAll(timePoints);
		timePoints.clear();
		for (int i = 0; i < paths.size() + 1; i++) {
			if (i < tempPoints.size()) {
				timePoints.add(tempPoints.get(i));
			}
		}
		progressBar.setPoints(timePoints);
	}

	/**
	 * Deletes depth-first, children before their directory, since File.delete fails on a directory
	 * that is not empty; root itself is kept. For a plain file listFiles returns null, so the
	 * inner call does nothing.
	 */
	private void deleteAllFiles(File root) {
		File files[] = root.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
                        SeuLogUtil.error(e);
					}
				} else {
					if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
                            SeuLogUtil.error(e);
						}
					}
				}
			}
	}
}
