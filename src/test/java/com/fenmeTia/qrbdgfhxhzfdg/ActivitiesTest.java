/*
 * Parameterised Robolectric test with one run per item of the start screen's class array, read
 * straight from arrays.xml in the source tree. Each run builds fresh AppServices and opens the
 * activity at that index through the start screen. It then clicks the first row and pumps services
 * until playback starts. Next it asks for track info and waits until the progress dialog is
 * replaced by the info dialog. Finally it checks that the up button starts StartActivity.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Opens each activity that the start screen lists (R.array.activity_000_classes), plays its first
 * track, shows that track's info and goes up to the start screen. An activity joins by being listed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivitiesTest {
	private final int position;

	/**
	 * className feeds only the "{1}" run name; position alone drives the test.
	 */
	public ActivitiesTest(int position, String className) {
		this.position = position;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> listed() throws Exception {
		List<Object[]> listed = new ArrayList<Object[]>();
		// The path is relative, so the tests must run with the module directory as the working
		// directory.
		NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
		for (int i = 0; i < arrays.getLength(); i++) {
			Element array = (Element) arrays.item(i);
			// Only the array of that name contributes runs. If none matches, the test has no runs
			// at all.
			if (array.getAttribute("name").equals("activity_000_classes")) {
				NodeList items = array.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					// j is the row index on the start screen, the same number AppServices.open
					// clicks.
					listed.add(new Object[] {j, items.item(j).getTextContent().trim()});
				}
			}
		}
		return listed;
	}

	@Test
	public void opensPlaysAndShowsTrackInfo() throws Exception {
		AppServices services = new AppServices();
		AndromoActivity activity = services.open(position);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertTrue(list.getAdapter().getItemCount() > 0);

		// The click asks for the track to play. run then hands the resulting start intents to
		// AudioService so isPlaying can be checked.
		list.getChildAt(0).performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals(0, services.audio.getPlaylist().getCurrentIndex());
		// The playlist records the class of the activity that built it, so a playlist from another
		// screen would fail here.
		assertEquals(activity.getClass().getName(), services.audio.getPlaylist().className);

		activity.onContextItemSelected(AppServices.contextItem(list.getChildAt(0), R.string.audio_context_menu_track_info));
		// The info fetch runs in the background, so a progress dialog shows first. runUntil waits
		// for a different dialog to become the latest.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		// The shown title must equal the first playlist item's title.
		assertEquals(services.audio.getPlaylist().getItem(0).title, title);

		// The home item is the up button, and it must start StartActivity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
