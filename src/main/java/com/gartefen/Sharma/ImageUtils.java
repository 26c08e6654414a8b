package com.gartefen.Sharma;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads images no larger than the views that show them.
 */
class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Decodes the drawable resId sampled down to the view's size (the screen's before layout)
	 * and shows it in the view.
	 */
	static void loadImage(ImageView imageView, Resources resources, int resId) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int width = imageView.getWidth() > 0 ? imageView.getWidth() : metrics.widthPixels;
		int height = imageView.getHeight() > 0 ? imageView.getHeight() : metrics.heightPixels;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
	}
}
