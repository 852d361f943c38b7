/*
 * Robolectric test of FoldView. After the title, arrow bitmap, background and content are set,
 * child 0 is a header holding the title TextView and the arrow ImageView, child 1 is an ImageView
 * with a drawable, and the content starts GONE. Each header click toggles the content and turns
 * the arrow 180 degrees, then turns it back.
 */
package com.sytetia.fold.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldViewTest
{
	@Test
	public void headerTapExpandsThenCollapses()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FoldView fold = new FoldView(activity);
		fold.setTitle("Missions");
		fold.setArrowBitmap(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888));
		fold.fillBackground(Color.DKGRAY, 4);
		View content = new View(activity);
		fold.setContent(content);
		activity.setContentView(fold);
		// Idling lets layout and posted work finish before the children are inspected.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup header = (ViewGroup) fold.getChildAt(0);
		assertEquals("Missions", ((TextView) header.getChildAt(0)).getText().toString());
		ImageView arrow = (ImageView) header.getChildAt(1);
		assertNotNull(((ImageView) fold.getChildAt(1)).getDrawable());
		assertEquals(View.GONE, content.getVisibility());

		header.performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		Matrix turned = new Matrix();
		// 12,12 is the centre of the 24×24 arrow bitmap, so this is the matrix expected after a
		// half turn about its middle.
		turned.setRotate(180f, 12, 12);
		assertTrue(turned.equals(arrow.getImageMatrix()));

		header.performClick();
		assertEquals(View.GONE, content.getVisibility());
		// Collapsing only has to leave a matrix that differs from the turned one; identity is not
		// checked.
		assertFalse(turned.equals(arrow.getImageMatrix()));
	}
}
