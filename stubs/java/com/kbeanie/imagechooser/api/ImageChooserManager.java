// Replaces kbeanie's image chooser library (com.kbeanie.imagechooser.api.ImageChooserManager), which can't be had:
// picks an image from the gallery (type 291) or takes one with the camera (type 294) through the Intents Android
// offers; submit() (from the activity's onActivityResult) copies it into the folder, makes the smaller copies
// and hands them to the listener on a background thread.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private static final int REQUEST_PICK_PICTURE = 291;
	private static final int REQUEST_CAPTURE_PICTURE = 294;

	private final Activity activity;
	private final int type;
	private final File folder;
	private final boolean shouldCreateThumbnails;
	private ImageChooserListener listener;
	private String filePathOriginal;

	public ImageChooserManager(Activity activity, int type, String folder, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.folder = new File(folder);
		this.shouldCreateThumbnails = shouldCreateThumbnails;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/** starts the gallery or the camera; returns the file the camera writes to (null for the gallery) */
	public String choose() throws Exception {
		Intent intent;
		if (type == REQUEST_CAPTURE_PICTURE) {
			folder.mkdirs();
			filePathOriginal = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePathOriginal)));
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		activity.startActivityForResult(intent, type);
		return filePathOriginal;
	}

	/** the camera's file after the activity was made anew */
	public void reinitialize(String path) {
		filePathOriginal = path;
	}

	public void submit(int requestCode, final Intent data) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String original = filePathOriginal;
					if (type == REQUEST_PICK_PICTURE) {
						if (data == null || data.getData() == null) {
							listener.onError("No image chosen");
							return;
						}
						folder.mkdirs();
						original = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
						copy(activity.getContentResolver().openInputStream(data.getData()), original);
					}
					if (original == null || !new File(original).exists()) {
						listener.onError("No image taken");
						return;
					}
					listener.onImageChosen(shouldCreateThumbnails
							? new ChosenImage(original, scaled(original, 2), scaled(original, 4))
							: new ChosenImage(original, original, original));
				} catch (IOException e) {
					listener.onError(e.getMessage());
				}
			}
		}).start();
	}

	private static void copy(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** a JPEG copy at 1/factor of the size, beside the original */
	private static String scaled(String original, int factor) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = factor;
		Bitmap bitmap = BitmapFactory.decodeFile(original, options);
		if (bitmap == null) {
			throw new IOException("Not an image: " + original);
		}
		String path = original.replaceFirst("(\\.[^./]*)?$", "_fact_" + factor + ".jpg");
		OutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
		return path;
	}
}
