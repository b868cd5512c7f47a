/*
 * Robolectric tests that render a Playlist through PlaylistAdapter and check row binding, tap and
 * context-menu callbacks, and the cache marks on remote tracks. show builds the adapter with
 * listeners that record events into reported, sets the RecyclerView as the activity's content and
 * then lays it out at 480x800, so that rows exist as child views. The cache test binds an
 * AudioCacheService instance with set states before the list is shown, so the adapter reads those
 * states while binding rows.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	/**
	 * Events from both listeners, in the order they came, as "tap n" or "menu n"; tests compare
	 * its toString.
	 */
	private final List<String> reported = new ArrayList<String>();

	/**
	 * Only track 0 has a description ("First"); the others are empty, which the adapter shows by
	 * hiding the row's description view.
	 */
	private static Playlist playlist(String[] files, String type) {
		return new Playlist.PlaylistExpander("Test/playlist", "Test").expand(files, new String[] {"One", "Two", "Three"},
				new String[] {"First", "", ""}, new String[] {type, type, type}).build();
	}

	/** The list on screen in a RecyclerView of the given activity. */
	private RecyclerView show(Activity activity, Playlist playlist) {
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				reported.add("tap " + position);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, int position) {
				reported.add("menu " + position);
				// Group 6 and item id equal to the position let the test find the item added for
				// row 0 by id 0.
				menu.add(6, position, 0, "Track info");
			}
		}, playlist, R.layout.audio_list_row_audio319013));
		activity.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();
		// The recycler only creates child rows when it is laid out; without measure and layout
		// getChildCount stays 0.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private static String cacheMark(View row) {
		TextView mark = (TextView) row.findViewById(R.id.row_cache);
		// A hidden mark reads as an empty string, so INVISIBLE and GONE both count as no mark.
		return mark.getVisibility() == View.VISIBLE ? mark.getText().toString() : "";
	}

	@Test
	public void bindsRowsAndReportsTapsAndContextMenus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = playlist(new String[] {"tracks/track1.ogg", "tracks/track2.ogg"}, "asset");
		// Track 1 becomes current and paused, so only the second row shows its state view; the
		// others keep theirs INVISIBLE.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		RecyclerView recycler = show(activity, playlist);

		assertEquals(2, recycler.getChildCount());
		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals("First", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
		// Only the current track, here paused, carries the mark.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.row_state).getVisibility());

		second.performClick();
		// The builder collects the items that the context-menu listener adds for row 0.
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		first.createContextMenu(menu);
		assertEquals("[tap 1, menu 0]", reported.toString());
		assertTrue(menu.findItem(0) != null && menu.findItem(0).getGroupId() == 6);
	}

	@Test
	public void marksTheCacheStateOfWebTracks() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
		// Track one is downloading, two is saved and three has no cache entry, giving the three
		// marks checked below.
		cache.setStatus("http://127.0.0.1:9/one.ogg", CacheItem.CacheState.DOWNLOADING);
		cache.setSaved("http://127.0.0.1:9/two.ogg", true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = show(activity, playlist(new String[] {"http://127.0.0.1:9/one.ogg", "http://127.0.0.1:9/two.ogg",
				"http://127.0.0.1:9/three.ogg"}, "remote"));

		assertEquals("Downloading…", cacheMark(recycler.getChildAt(0)));
		assertEquals("Saved", cacheMark(recycler.getChildAt(1)));
		assertEquals("", cacheMark(recycler.getChildAt(2)));
	}
}
