/*
 * Measures AspectRatioImageView instances built from attribute sets, each holding a ShapeDrawable
 * of chosen intrinsic size. The tests check the measured size when width alone is fitted, when
 * width and height are fitted, and when a parent carrying the referenced id caps the size.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String fit, String widthRatio, int imageWidth, int imageHeight) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, fit).addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.referenceView, "@id/toolbar").build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(imageWidth);
		image.setIntrinsicHeight(imageHeight);
		view.setImageDrawable(image);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void sizesToTheImagesAspectRatio() {
		AspectRatioImageView wide = view("width", "1", 100, 50);
		wide.setPadding(10, 10, 10, 10);
		measure(wide, 300, 1000);
		assertEquals(300, wide.getMeasuredWidth());
		// The content width is 300 minus 20 padding, or 280. A 2:1 image needs 140 of height, and
		// adding 20 padding gives 160.
		assertEquals(160, wide.getMeasuredHeight());

		AspectRatioImageView both = view("width|height", "1", 100, 200);
		measure(both, 300, 500);
		// At width 300 a 1:2 image would need 600, which is over the 500 limit. Height stays at
		// 500 and width follows as 250.
		assertEquals(250, both.getMeasuredWidth());
		assertEquals(500, both.getMeasuredHeight());
	}

	@Test
	public void referenceViewCapsTheSize() {
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(R.id.toolbar);
		reference.setLayoutParams(new FrameLayout.LayoutParams(400, 600));
		AspectRatioImageView view = view("width|height", "0.5", 100, 200);
		reference.addView(view);
		measure(view, 1000, 1000);
		// The parent is 400 by 600. 200 is 0.5 times the parent's 400 width, and 400 is that width
		// doubled for the 1:2 image.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(400, view.getMeasuredHeight());
	}
}
