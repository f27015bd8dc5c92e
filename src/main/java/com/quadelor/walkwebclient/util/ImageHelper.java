package com.quadelor.walkwebclient.util;

import android.graphics.Bitmap;

/** SKELETON: to be written (issue 4). */
public class ImageHelper {
	public static Bitmap getExternalBitmap(String path) { return null; }
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) { return bitmap; }
	public static Bitmap adapteBitmap(Bitmap bitmap, int width, int height) { return bitmap; }
}
