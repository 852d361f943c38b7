/*
 * One static helper that wraps a bitmap in a BitmapDrawable built with the context's resources.
 */
package com.sytetia.fold.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

	/** Wraps the bitmap in a drawable scaled for the context's screen density. */
	public static Drawable toDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

}
