/*
 * Turns a text into a square black-on-white QR code bitmap; loadQRcode calls encode and returns
 * null when ZXing throws a WriterException.
 */
package com.minonix.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成个人二维码图片
 */
public class QRCodeEvents {
	private static final int SIZE = 400;

	public static Bitmap loadQRcode(String content, String userId){
		try {
			return encode(content);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap encode(String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 lets non-ASCII content be encoded, and a margin of 1 keeps a quiet zone one module
		// wide.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		// ZXing scales the code to the requested 400 by 400, so each matrix cell maps to exactly
		// one pixel below.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
		int[] pixels = new int[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				// Pixels are stored row by row: (x, y) goes to index y*400+x, so (3, 2) lands at
				// 803; set cells become black.
				pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
		return bitmap;
	}
}
