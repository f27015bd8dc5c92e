/*
 * Static bitmap helpers with no state, used to load, round and shrink images. Each returns a new
 * bitmap, except adapteBitmap, which returns the input itself when it already fits.
 */
package com.quadelor.walkwebclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;

/**
 * Bitmap helpers: loading an image file, rounding the corners, fitting into bounds.
 */
public class ImageHelper {

	/**
	 * Loads the image file at the path; null when there is no file there or it is not an image.
	 */
	public static Bitmap getExternalBitmap(String path) {
		// The check skips decoding a missing path or a folder; decodeFile itself returns null for
		// a file that is not an image.
		if (!new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Returns a copy with corners of the given radius cut away; a square bitmap with radius half its
	 * size becomes a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle is drawn first as a mask; SRC_IN then keeps the bitmap's pixels
		// only inside it, leaving the corners transparent in the ARGB_8888 output.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Scales the bitmap down, aspect kept, so that it fits within width x height; one that already
	 * fits is returned unchanged.
	 */
	public static Bitmap adapteBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
			return bitmap;
		}
		// The smaller ratio keeps both sides within bounds: 400x200 into 100x100 gives min(0.25,
		// 0.5) = 0.25 and so 100x50; Math.max keeps any side from rounding to 0.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
