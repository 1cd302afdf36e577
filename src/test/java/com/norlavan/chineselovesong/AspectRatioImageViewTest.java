/*
 * Checks how AspectRatioImageView measures itself around a 200 x 100 drawable under exact size
 * specs. It covers each adjust setting, and a size limit taken as a fraction of a named ancestor.
 * Each view is built from attribute name/value pairs, as layout inflation would pass them.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/**
	 * A view as XML makes it, showing a 200 x 100 drawable.
	 */
	private AspectRatioImageView view(String... attributes) {
		Robolectric.AttributeSetBuilder xml = Robolectric.buildAttributeSet();
		// Arguments alternate name and value, so an odd count fails on the missing value; names
		// resolve to the app's own attr ids.
		for (int i = 0; i < attributes.length; i += 2) {
			xml.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName()),
					attributes[i + 1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, xml.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view, int width, int height) {
		// Both specs are EXACTLY, so any size other than the one given comes from the view
		// overriding its measurement.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void sizesItselfToTheDrawablesAspectRatio() {
		// The drawable is twice as wide as it is tall, so a width of 300 gives a height of 300 / 2
		// = 150.
		AspectRatioImageView both = view("adjust", "width|height");
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		AspectRatioImageView width = view("adjust", "width");
		measure(width, 120, 500);
		assertEquals(120, width.getMeasuredWidth());
		assertEquals(60, width.getMeasuredHeight());

		// Adjusting height only keeps the given 80 and derives the width as 80 * 2 = 160.
		AspectRatioImageView height = view("adjust", "height");
		measure(height, 500, 80);
		assertEquals(160, height.getMeasuredWidth());
		assertEquals(80, height.getMeasuredHeight());
	}

	@Test
	public void keepsWithinTheFractionOfTheAncestorItNames() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// Half of the 400 x 400 ancestor allows at most 200 x 200, so the 300 width is capped at
		// 200 and the height follows at 200 / 2 = 100.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = view("adjust", "width|height", "relativeTo", "@id/recycler",
				"widthRatio", "0.5", "heightRatio", "0.5");
		ancestor.addView(view);
		measure(view, 300, 300);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
