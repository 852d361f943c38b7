/*
 * Collapsible section laid out vertically. At the top is a clickable header row with a title and
 * an arrow, then a stretched background image, then an optional content view. A header click
 * toggles between expand and collapse. Collapsing hides the content with GONE and resets the arrow
 * matrix. Expanding shows the content and rotates the arrow 180 degrees about the drawable's
 * centre. The view starts collapsed.
 */
package com.sytetia.fold.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetia.fold.util.DrawableUtil;

public class FoldView extends LinearLayout implements View.OnClickListener {

	private TextView title;

	private ImageView arrow;

	private ImageView background;

	private View contentView;

	/**
	 * setContent reads this flag, so content added later matches the current state.
	 */
	private boolean collapsed = true;

	public FoldView(Context context) {
		this(context, null);
	}

	public FoldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout topLayout = new LinearLayout(context);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Only the header row listens, so clicks on the background or content do not toggle.
		topLayout.setOnClickListener(this);
		addView(topLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		title = new TextView(context);
		// Weight 1 gives the title all width the arrow leaves, which pushes the arrow to the right
		// edge.
		topLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f));

		arrow = new CenteredImageView(this, context);
		// MATRIX scale type makes the setImageMatrix calls in expand and collapse take effect. The
		// matrix is applied after CenteredImageView's centering shift.
		arrow.setScaleType(ImageView.ScaleType.MATRIX);
		topLayout.addView(arrow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		background = new ImageView(context);
		// FIT_XY stretches the background bitmap to the view's full width.
		background.setScaleType(ImageView.ScaleType.FIT_XY);

		addView(background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void fillBackground(int color, int height) {
		// The bitmap is only 10 pixels wide because FIT_XY stretches it sideways. Its height sets
		// the strip's height, since the view wraps its content.
		Bitmap backBitmap = Bitmap.createBitmap(10, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(backBitmap);
		canvas.drawColor(color);
		setBackgroundBitmap(backBitmap);
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		Drawable drawable = DrawableUtil.toDrawable(getContext(), bitmap);
		background.setImageDrawable(drawable);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTitleColor(int color) {
		title.setTextColor(color);
	}

	public void setArrowBitmap(Bitmap bitmap) {
		Drawable drawable = DrawableUtil.toDrawable(getContext(), bitmap);
		arrow.setImageDrawable(drawable);
	}

	public void setTitleSize(int titleSize) {
		title.setTextSize(titleSize);
	}

	public void setContent(View content) {
		if (contentView != null) {
			// Removes the previous content, so only one content view is attached at a time.
			removeView(contentView);
		}

		contentView = content;
		// content must not be null, since setVisibility is called on it. It goes after the
		// background, so it sits at the bottom.
		contentView.setVisibility(collapsed? View.GONE : View.VISIBLE);
		addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		if (collapsed) {
			expand();
		} else {
			collapse();
		}
	}

	public void expand() {
		collapsed = false;
		if (contentView != null) {
			contentView.setVisibility(View.VISIBLE);
		}
		
		Drawable drawable = arrow.getDrawable();
		if(drawable != null){
			Matrix m = new Matrix();
			// Pivots on the drawable's integer centre, so a 24x16 arrow turns about (12, 8). If no
			// arrow drawable is set yet, no rotation is applied.
			m.setRotate(180f, drawable.getIntrinsicWidth()/2, drawable.getIntrinsicHeight()/2);

			arrow.setImageMatrix(m);
		}
	}

	public void collapse() {
		collapsed = true;
		if (contentView != null) {
			contentView.setVisibility(View.GONE);
		}
		
		// An identity matrix undoes the rotation made in expand.
		Matrix m = new Matrix();
		arrow.setImageMatrix(m);
	}

}
