/*
 * Image view that shifts its canvas so the drawable sits in the middle of the view before the
 * normal ImageView drawing runs.
 */
package com.sytetia.fold.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class CenteredImageView extends ImageView {

	public CenteredImageView(FoldView foldView, Context context) {
		super(context);
		this.foldView = foldView;
	}

	final FoldView foldView;

	// Draws the drawable centered in the view
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Uses integer halves of the spare space, so a 100-wide view and a 40-wide drawable
			// shift by 30. A drawable larger than the view gives a negative shift.
			canvas.translate((getWidth() - drawable.getIntrinsicWidth()) / 2, (getHeight() - drawable.getIntrinsicHeight()) / 2);
		}
		super.onDraw(canvas);
		// The restore undoes the translate, so later drawing on this canvas is not offset.
		canvas.restore();
	}

}
