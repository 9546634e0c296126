/*
 * Shrinks, crops and displays images for the app's views. compress() first reads a file's bounds
 * with decodeBoundsInfo(), then either decodes it directly or goes through getResizedImageData(),
 * which decodes, downscales and re-encodes to JPEG under a byte limit. All three pass the source
 * path, source dimensions and size caps through static fields, so every call shares and overwrites
 * that state. The other helpers stand alone: round cropping, Base64 conversion, thumbnailing,
 * sampled decoding, and picking file-type icons from resource arrays by name.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
	/**
	 * 设置图片最大高度
	 */
	public static int MAX_IMAGE_HEIGHT = 1000;
	/**
	 * 设置图片最大宽度
	 */
	public static int MAX_IMAGE_WIDTH = 1000;

	/**
	 * The counter starts at 1 and loops run while it is below this value, so each retry loop gets
	 * at most three passes.
	 */
	private static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;
	public static final int IMAGE_COMPRESSION_QUALITY = 60;
	public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
	public static final int MAX_ARTICLE_SIZE = 333333;
	/**
	 * Set by decodeBoundsInfo() and read by the resize step, so compress() must call them in that
	 * order.
	 */
	private static int srcWidth; // image width before resize
	private static int srcHeight; // image height before resize

	private static String srcImagePath;
	private static String TAG = "cilentforwebplus/imageHandle";

	/**
	 * Holds the result of the most recent compress() call; true means the file went through the
	 * resize path.
	 */
	public static boolean isNeedCompress = false;

	public static Bitmap compress(String img) {
		// Resets the caps because decodeBoundsInfo() shrinks one of them to match the previous
		// image's aspect ratio.
		MAX_IMAGE_HEIGHT = 1000;
		MAX_IMAGE_WIDTH = 1000;

		srcImagePath = img;

		Bitmap bitmap = null;
		isNeedCompress = decodeBoundsInfo();
		if (!isNeedCompress) {
			bitmap = BitmapFactory.decodeFile(img);
		} else {
			// Returns null when decoding fails or no pass gets the JPEG under MAX_ARTICLE_SIZE;
			// compress() then returns null.
			byte[] imgByte = getResizedImageData();
			if (imgByte != null) {
				bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
			}
		}

		return bitmap;
	}

	private static byte[] getResizedImageData() {
		int photoResizeAttemptNumber = 1;
		int suggestedSampleSize = 1;
		float scaleFactor = 1.0f;
		int jpegCompressionQuality = IMAGE_COMPRESSION_QUALITY;
		Bitmap bm = null;
		ByteArrayOutputStream byte_arr_0 = null;
		InputStream is_0 = null;
		try {
			BitmapFactory.Options optionsForOrg = new BitmapFactory.Options();
			{
				try {
					// Each OutOfMemoryError doubles the sample size, so decoding tries 1, 2 and 4.
					while (photoResizeAttemptNumber < NUMBER_OF_RESIZE_ATTEMPTS) {
						optionsForOrg.inSampleSize = suggestedSampleSize;
						try {
							bm = BitmapFactory.decodeFile(srcImagePath, optionsForOrg);
							break;
						} catch (OutOfMemoryError e) {
							suggestedSampleSize = suggestedSampleSize * 2;
							photoResizeAttemptNumber++;
							SeuLogUtil.error(e);
						}
					}
				} finally {
					if (is_0 != null) {
						try {
							is_0.close();
						} catch (IOException ex) {
							SeuLogUtil.error(ex);
						}
					}
				}
				if (bm == null) {
					return null;
				}
				// scale photo, try until we get an image with acceptable
				// resolution
				while (true) {
					if ((srcWidth * scaleFactor) > MAX_IMAGE_WIDTH || (srcHeight * scaleFactor) > MAX_IMAGE_HEIGHT) {
						scaleFactor = scaleFactor * 0.75f;
						continue;
					} else {
						break;
					}
				}

			}
			photoResizeAttemptNumber = 1;
			boolean doneResizingImage = false;
			// Each pass rescales to the source size times the current factor, encodes, then cuts
			// the factor by a further 0.75. The loop repeats while the output is null or still
			// over the limit.
			do {
				try {
					// check if image resolution is acceptable and it fits into
					// size limit
					if (optionsForOrg.outWidth > MAX_IMAGE_WIDTH || optionsForOrg.outHeight > MAX_IMAGE_HEIGHT
							|| (byte_arr_0 != null && byte_arr_0.size() > MAX_ARTICLE_SIZE)) {
						bm = Bitmap.createScaledBitmap(bm, (int) (srcWidth * scaleFactor),
								(int) (srcHeight * scaleFactor), false);
						if (bm == null) {
							return null;
						}
					}
					byte_arr_0 = new ByteArrayOutputStream();

					bm.compress(Bitmap.CompressFormat.JPEG, jpegCompressionQuality, byte_arr_0);

					int jpgFileSize = byte_arr_0.size();
					if (jpgFileSize > MAX_ARTICLE_SIZE) {
						// Cuts quality in proportion to the overshoot. At quality 60 and 500000
						// bytes, this gives 333333*60/500000 = 39, which is then raised to 50.
						jpegCompressionQuality = (MAX_ARTICLE_SIZE * jpegCompressionQuality) / jpgFileSize;
						if (jpegCompressionQuality < MINIMUM_IMAGE_COMPRESSION_QUALITY) {
							jpegCompressionQuality = MINIMUM_IMAGE_COMPRESSION_QUALITY;
						}
						byte_arr_0 = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, jpegCompressionQuality, byte_arr_0);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				scaleFactor = scaleFactor * 0.75f;
				photoResizeAttemptNumber++;
				doneResizingImage = byte_arr_0 == null || byte_arr_0.size() > MAX_ARTICLE_SIZE;
			} while (doneResizingImage && photoResizeAttemptNumber < NUMBER_OF_RESIZE_ATTEMPTS);

			bm.recycle();
			// The flag is true when the last pass still failed, so null is returned instead of
			// oversized bytes.
			return doneResizingImage ? null : byte_arr_0.toByteArray();
		} catch (OutOfMemoryError e) {
			SeuLogUtil.error(e);
		}
		return null;
	}

	/**
	 * Read image resolution from file
	 */
	private static boolean decodeBoundsInfo() {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcImagePath, bfo);
		srcWidth = bfo.outWidth;
		srcHeight = bfo.outHeight;
		if (srcWidth == 0) {
			return false;
		}
		if (srcWidth < srcHeight) {
			// Portrait 3000x4000 gives a width cap of 1000*3000/4000 = 750 and returns true.
			// Landscape 800x600 gives a height cap of 750 and returns false, because 800 is not
			// above 1000.
			MAX_IMAGE_WIDTH = MAX_IMAGE_HEIGHT * srcWidth / srcHeight;
		} else {
			MAX_IMAGE_HEIGHT = MAX_IMAGE_WIDTH * srcHeight / srcWidth;
		}
		return srcWidth > MAX_IMAGE_WIDTH;
	}

	/**
	 * 转换图片成圆角
	 * 
	 * @param bitmap
	 *            传入Bitmap对象
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		Bitmap output;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float roundPx;
		float left;
		float top;
		float right;
		float bottom;
		float dstLeft;
		float dstTop;
		float dstRight;
		float dstBottom;
		// crop the centre square of the image
		if (width <= height) {
			// Integer division runs before the float conversion, so a 301-pixel side gives a
			// radius of 150.
			roundPx = width / 2;
			left = 0;
			top = 0;
			right = width;
			bottom = width;
			height = width;
			dstLeft = 0;
			dstTop = 0;
			dstRight = width;
			dstBottom = width;
		} else {
			roundPx = height / 2;
			// For 300x200 the clip is 50, so the source region runs from x 50 to 250. In portrait
			// images the square is taken from the top instead.
			float clip = (width - height) / 2;
			left = clip;
			top = 0;
			right = width - clip;
			bottom = height;
			width = height;
			dstLeft = 0;
			dstTop = 0;
			dstRight = height;
			dstBottom = height;
		}

		output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();

		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dstLeft, (int) dstTop, (int) dstRight, (int) dstBottom);
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN, the bitmap is drawn only where the opaque circle was painted, leaving
		// transparent corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 图片转换成字符串
	 * 
	 * @param bitmap
	 *            原图
	 * @return base64字符串
	 */
	public static String imgToBase64(Bitmap bitmap) {
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();
			os.close();
			byte[] bt = os.toByteArray();
			return Base64.encodeToString(bt, Base64.DEFAULT);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		} finally {
			try {
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		return null;
	}

	/**
	 * 字符串转换成图片
	 * 
	 * @param strImg
	 *            base64字符串
	 * @return 图片
	 */
	public static Bitmap base64ToBitmap(String strImg, String fileName, String fileExt) {
		// DEFAULT accepts the line-wrapped output that imgToBase64() produces.
		byte[] bt = Base64.decode(strImg, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bt, 0, bt.length);
	}

	/**
	 * Sets the longer side to scale and keeps the aspect ratio. A 400x200 bitmap with scale 100
	 * becomes 100x50.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int scale) {
		int bH = bitmap.getHeight();
		int bW = bitmap.getWidth();
		int newH;
		int newW;
		if (bH > bW) {
			newH = scale;
			newW = scale * bW / bH;
		} else {
			newW = scale;
			newH = scale * bH / bW;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, newW, newH, 4);
	}

	/** 以最省内存的方式读取本地资源的图片 */
	public static Bitmap readBitmapAutoSize(String imgRoad) {

		FileInputStream fs = null;
		BufferedInputStream bs = null;
		Bitmap bitmap = null;
		try {
			fs = new FileInputStream(imgRoad);
			bs = new BufferedInputStream(fs);
			BitmapFactory.Options options = setBitmapOption(imgRoad);
			bitmap = BitmapFactory.decodeStream(bs, null, options);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} finally {
			try {
				bs.close();
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		return bitmap;
	}

	/**
	 * Targets a 100dp box on the longer side and averages the two side ratios into a sample size.
	 */
	private static BitmapFactory.Options setBitmapOption(String file) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);

		int bW = opt.outWidth;
		int bH = opt.outHeight;

		int newH;
		int newW;
		int pp = UICommonUtil.dp2px(SeuMobileUtil.getContext(), 100);
		if (bH > bW) {
			newH = pp;
			newW = pp * bW / bH;
		} else {
			newW = pp;
			newH = pp * bH / bW;
		}

		opt.inDither = false;
		// RGB_565 uses two bytes per pixel, half of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 1;
		{
			if (bW != 0 && bH != 0 && newW != 0 && newH != 0) {
				// For 2000x1000 with a 300px target (300x150), the result is (6+6)/2 = 6.
				int j = (bW / newW + bH / newH) / 2;
				opt.inSampleSize = j;
			}
		}
		// Must be cleared, or the stream decode would return only bounds and no bitmap.
		opt.inJustDecodeBounds = false;
		return opt;
	}

	/**
	 * The loader sets the image itself, and the completion callback then replaces it with the
	 * round-cropped copy. The other callbacks do nothing, so a failed load leaves whatever the
	 * display options show.
	 */
	public static void showNetWorkRoundImage(String iconUrl, ImageView headView, DisplayImageOptions displayImageOptions) {
		ImageLoader.getInstance().displayImage(iconUrl, headView, displayImageOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView roundIcon = (ImageView) view;
				Bitmap roundBitmap = toRoundCorner(loadedImage);
				roundIcon.setImageBitmap(roundBitmap);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * 通过资源名获取文档后缀的icon
	 * 
	 * @param imageView
	 *            ImageView
	 * @param fileFormat
	 *            文档后缀名
	 * @param context
	 */
	public static void showFileImage(ImageView imageView, String fileFormat, Context context) {
		boolean found = false;
		String[] fileFormats = context.getResources().getStringArray(R.array.fileFormat);
		for (String formatPrifix : fileFormats) {
			int aid = context.getResources().getIdentifier(formatPrifix, "array", SeuUtil.SUDY_TAG);
			String[] tempFileFormats = context.getResources().getStringArray(aid);
			for (String tempFormat : tempFileFormats) {
				if (tempFormat.equals(fileFormat)) {
					int sid = context.getResources().getIdentifier("icon_" + tempFormat, "drawable", SeuUtil.SUDY_TAG);
					Bitmap bt = BitmapFactory.decodeResource(context.getResources(), sid);
					imageView.setImageBitmap(bt);
					found = true;
					// break leaves only the inner loop, so later groups are still scanned and a
					// later match sets the image again.
					break;
				}
			}
		}

		if (found == false) {
			imageView.setImageResource(R.drawable.icon_unknown);
		}
	}

	/**
	 * 通过资源名获取文档后缀的icon
	 * 
	 * @param imageView
	 *            ImageView
	 * @param fileFormat
	 *            文档后缀名
	 * @param context
	 */
	public static void showFileImage(ImageView imageView, String fileFormat, Context context, String prifix) {
		boolean found = false;
		String[] fileFormats = context.getResources().getStringArray(R.array.fileFormat);
		for (String formatPrifix : fileFormats) {
			int aid = context.getResources().getIdentifier(formatPrifix, "array", SeuUtil.SUDY_TAG);
			String[] tempFileFormats = context.getResources().getStringArray(aid);
			for (String tempFormat : tempFileFormats) {
				if (tempFormat.equals(fileFormat)) {
					int sid = context.getResources().getIdentifier("icon_60_" + tempFormat, "drawable", SeuUtil.SUDY_TAG);
					Bitmap bt = BitmapFactory.decodeResource(context.getResources(), sid);
					imageView.setImageBitmap(bt);
					found = true;
					break;
				}
			}
		}

		if (found == false) {
			imageView.setImageResource(R.drawable.icon_unknown);
		}
	}

}
