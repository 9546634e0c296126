/*
 * Shows the image at the path from the "photoPath" extra in a crop view with a square frame. On
 * confirm it writes the cropped bitmap back over that same file as JPEG at quality 30 and returns
 * the path with RESULT_OK. Cancel only finishes, so no result is set. The aspect ratio fields are
 * saved to and read from the instance state bundle.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片剪切的activity
 * 
 */
public class CropImageActivity extends SudyActivity {

	private final static String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private final static String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	/**
	 * Both sides get this value, so the 10:10 ratio gives a square crop frame.
	 */
	private final static int DEFAULT_ASPECT_RATIO_VALUES = 10;
	Bitmap croppedImage;
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	private String filePath;

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
		bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
		mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			filePath = extras.getString("photoPath");
		}
		setContentView(R.layout.activity_cropimage);
		final CropImageView cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
				DEFAULT_ASPECT_RATIO_VALUES);
		// The crop view gets the bitmap returned by ImageUtil.compress rather than the file, so
		// the crop is cut from that bitmap.
		Bitmap bitmap = ImageUtil.compress(filePath);
		cropImageView.setImageBitmap(bitmap);
		TextView tv_can = (TextView) findViewById(R.id.cancel_crop);
		tv_can.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitActivity();
			}
		});
		TextView tv_sel = (TextView) findViewById(R.id.select_crop);
		tv_sel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				croppedImage = cropImageView.getCroppedImage();
				FileOutputStream fos = null;
				try {
					// Opening the stream truncates the source file, so the picked photo is
					// replaced by the crop rather than saved beside it.
					fos = new FileOutputStream(new File(filePath));
					// Quality 30 of 100 keeps the written file small at the cost of visible JPEG
					// artefacts.
					croppedImage.compress(Bitmap.CompressFormat.JPEG, 30, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}
				}
				Intent intent = new Intent();
				// Uses the same key as the incoming extra, so the caller reads the path back with
				// the key it sent.
				intent.putExtra("photoPath", filePath);
				setResult(RESULT_OK, intent);
				exitActivity();
			}

		});
	}

	private void exitActivity() {

		finish();
	}

}
