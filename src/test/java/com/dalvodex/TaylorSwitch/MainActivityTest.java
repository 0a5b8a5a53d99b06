/*
 * Checks the launcher screen: its ListView lists five titles in order, and a click on the fourth
 * row starts the Audio570440 activity. It also checks that the header keeps the 320 by 120 dp
 * proportion of its picture until a third of the layout's height caps it, measuring the root twice
 * at each of two exact sizes.
 */
package com.dalvodex.TaylorSwitch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheFiveScreensAndOpensTheOneChosen()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.list);
		String[] titles = {"Sample Tones", "Chimes", "Bells", "Scales", "Drones"};
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], list.getAdapter().getItem(i));
		}
		View row = list.getChildAt(3);
		// The row view is itself a TextView.
		assertEquals("Scales", ((TextView) row).getText().toString());
		list.performItemClick(row, 3, 3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.dalvodex.TaylorSwitch.Audio570440", started.getComponent().getClassName());
	}

	@Test
	public void headerKeepsItsAspectRatioAndIsCappedByTheLayout()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View root = activity.findViewById(R.id.main_layout);
		View header = activity.findViewById(R.id.header);
		float density = activity.getResources().getDisplayMetrics().density;
		// The picture's size in pixels at this density; at density 1 it is 320 by 120.
		int pictureWidth = Math.round(320 * density);
		int pictureHeight = Math.round(120 * density);

		// Room enough: the picture fills the width at its own aspect ratio.
		measure(root, header, 2 * pictureWidth, 10 * pictureHeight);
		assertEquals(2 * pictureWidth, header.getMeasuredWidth());
		assertEquals(2 * pictureHeight, header.getMeasuredHeight());

		// A third of a short layout caps the height, and the width follows the ratio.
		measure(root, header, 2 * pictureWidth, 3 * pictureHeight);
		assertEquals(pictureHeight, header.getMeasuredHeight(), 1);
		assertEquals(pictureWidth, header.getMeasuredWidth(), 3);
	}

	/** Measures twice: the cap reads the size the layout measured before. */
	private static void measure(View root, View header, int width, int height)
	{
		for (int pass = 0; pass < 2; pass++)
		{
			// Clearing the header's cached measurement makes each pass measure it anew.
			header.requestLayout();
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		}
	}
}
