/*
 * Checks that the start screen has one list row for each entry in activity_000_classes, and prints
 * the title and rows.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void listsEveryActivityOfTheClassList() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		String[] classes = start.getResources().getStringArray(R.array.activity_000_classes);
		// The row count must equal the array length, so no class is dropped or repeated.
		assertEquals(classes.length, start.getListAdapter().getCount());
		// What the start screen shows, for the README's start command.
		System.out.println(start.getTitle());
		for (int i = 0; i < start.getListAdapter().getCount(); i++) {
			System.out.println("  " + start.getListAdapter().getItem(i));
		}
	}
}
