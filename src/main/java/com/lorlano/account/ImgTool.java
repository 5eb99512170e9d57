/*
 * Turns resources, drawables and the images of views into bitmaps resized by scale. Every path
 * ends in getBitmap(Bitmap). At scale 1 it returns the same bitmap untouched; otherwise it returns
 * a new scaled copy. A drawable that is not a BitmapDrawable is first drawn onto a bitmap of its
 * intrinsic size.
 */
package com.lorlano.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Images scaled from the 1280-pixel-wide design to this screen (scale).
 */
public class ImgTool {

	/** Screen width / 1280, set by GSYJActivity. */
	public static float scale = 1.0F;

	public static Bitmap getBitmap(Context context, int resId) {
		// The themed getDrawable overload needs API 21.
		return getBitmap(context, context.getResources().getDrawable(resId, context.getTheme()));
	}

	/** The drawable's image, scaled; null when it has none or no size. */
	public static Bitmap getBitmap(Context context, Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is passed on, so at scale 1 the caller gets that bitmap
			// itself, not a copy.
			return getBitmap(((BitmapDrawable) drawable).getBitmap());
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Drawables such as plain colours report -1 as their intrinsic size, so they give null.
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return getBitmap(bitmap);
	}

	public static Bitmap getBitmap(Bitmap bitmap) {
		if (bitmap == null || scale == 1.0F) {
			return bitmap;
		}
		// Example: at scale 1.5, a 100x40 image becomes 150x60. The max(1, …) keeps a tiny image
		// from rounding to 0, which createScaledBitmap rejects.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/** The image the view shows. */
	public static Bitmap getBitmap(ImageView view) {
		return getBitmap(view.getContext(), view.getDrawable());
	}

	/** The view's background. */
	public static Bitmap getBitmap(TextView view) {
		// The background is what is turned into a bitmap, not the text; the result is null when
		// there is no background.
		return getBitmap(view.getContext(), view.getBackground());
	}

	public static void adaptLowAPI(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
