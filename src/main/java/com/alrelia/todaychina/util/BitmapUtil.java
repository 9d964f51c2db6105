package com.alrelia.todaychina.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

public class BitmapUtil {

	/**
	 * Decodes a drawable resource into a bitmap.
	 */
	public static Bitmap getBitmap(Context context, int resId) {
		// Returns null if the resource cannot be decoded as a bitmap.
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Shows the default image while loading and on failure, the loaded bitmap otherwise.
	 */
	public static ImageLoader.ImageListener getImageListener(ImageView view, int defaultResId) {
		// The same resource serves as both the loading image and the error image.
		return ImageLoader.getImageListener(view, defaultResId, defaultResId);
	}

	/**
	 * Scales the bitmap to newWidth x newHeight pixels.
	 */
	public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so the aspect ratio is not kept. Going from 200x100 to
		// 100x100 scales by 0.5 and 1.0.
		matrix.postScale((float) newWidth / width, (float) newHeight / height);
		return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
	}
}
