/*
 * Drives Audio319013's screen through a real AppServices, opened from the start screen at the
 * index where the class is listed. A loopback HttpServer serves a podcast feed with one episode, a
 * .pls playlist pointing at a live stream, and a status page that always answers 404. Tests that
 * need other tracks swap in ExpandingManager through services.replacements. They then select the
 * refresh item, so the list is rebuilt from arrays the test sets. tearDown stops the server and
 * clears the static current playlist so runs stay independent.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the reference activity's screen, opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio319013Test {
	/**
	 * Served as the episode body, and the cached file must match it byte for byte.
	 */
	private static final byte[] EPISODE = "OggS episode".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Counts requests for /7.html, so a test can tell whether a stream's status page was asked
	 * again.
	 */
	private final AtomicInteger statusPages = new AtomicInteger();
	private AppServices services;
	private Audio319013 activity;
	private RecyclerView list;
	private HttpServer server;
	private String base;

	/** The manager reading the activity's track arrays from the test. */
	public static class ExpandingManager extends Audio319013_PlaylistManager {
		/**
		 * Static because the manager is built by class inside runUntil. Its order is files,
		 * titles, descriptions, types, and refresh sets it before each use.
		 */
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources real = super.getResources();
			return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// An id outside these four gives index -1, and arrays[-1] throws
					// ArrayIndexOutOfBoundsException.
					int index = Arrays.asList(R.array.Audio319013_track_files, R.array.Audio319013_track_titles,
							R.array.Audio319013_track_descriptions, R.array.Audio319013_track_types).indexOf(id);
					return arrays[index];
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The feed's only enclosure points back at this server, so the download test stays on
		// loopback.
		serve("/feed.xml", 200, ("<rss><channel><title>Show</title><item><title>Episode</title><enclosure url=\"" + base
				+ "/episode.ogg\" type=\"audio/ogg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		serve("/episode.ogg", 200, EPISODE);
		// One entry titled Radio pointing at /live, for which no handler is created.
		serve("/radio.pls", 200, ("[playlist]\nFile1=" + base + "/live\nTitle1=Radio\n").getBytes(StandardCharsets.UTF_8));
		server.createContext("/7.html", exchange -> {
			// Counted before answering, so even a failed fetch shows up in the count.
			statusPages.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// The server must be running before the activity opens.
		services = new AppServices();
		int position = Arrays.asList(services.app.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(Audio319013.class.getName());
		activity = (Audio319013) services.open(position);
		list = (RecyclerView) activity.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The current playlist is static, so without this a later test would start with this
		// test's playlist.
		Audio319013_PlaylistManager.setCurrentPlaylist(null);
	}

	private void serve(String path, int code, byte[] body) {
		server.createContext(path, exchange -> {
			// The length is sent up front, so the client can read the body to its end.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Delivers the service intents the click started, so the service state is settled before
		// the asserts.
		services.run();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The options menu as the activity builds it. */
	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Prepare runs after create, as on a device, so items it removes or checks show up as the
		// toolbar would have them.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(Menu menu, int id) throws Exception {
		activity.onOptionsItemSelected(menu.findItem(id));
		services.run();
	}

	/** Shows the info of row position; returns dialog 2 once it is shown. */
	private Dialog trackInfo(int position) throws Exception {
		// After the progress dialog, trackInfo waits for the AlertDialog that replaces it.
		activity.onContextItemSelected(AppServices.contextItem(list.getChildAt(position), R.string.audio_context_menu_track_info));
		services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return ShadowDialog.getLatestDialog();
	}

	/** Refreshes the list through the refresh item, the manager expanding these tracks (files, titles and types). */
	private void refresh(String[] files, String[] titles, String[] types) throws Exception {
		// The descriptions slot is an array of the files' length holding only nulls.
		ExpandingManager.arrays = new String[][] {files, titles, new String[files.length], types};
		// From here on, intents for the playlist manager build ExpandingManager instead.
		services.replacements.put(Audio319013_PlaylistManager.class.getName(), ExpandingManager.class);
		// The list needs no expansion, so the menu drops the item; its handler is the job.
		MenuBuilder menu = new MenuBuilder(activity);
		// Inflating the menu resource without onPrepareOptionsMenu yields a refresh item that can
		// be selected.
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// Waits for one row per file, which also holds for the feed, since its one episode takes
		// one row.
		services.runUntil(() -> list.getChildCount() == files.length);
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStop() throws Exception {
		// The app's own list is three tracks, whose titles and descriptions are read off the row
		// views.
		assertEquals(3, list.getChildCount());
		assertEquals("Track 1", text(list.getChildAt(0).findViewById(R.id.row_title)));
		assertEquals("A high tone", text(list.getChildAt(2).findViewById(R.id.row_description)));
		View time = activity.findViewById(R.id.time_current);

		click(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals("Track 1", text(activity.findViewById(R.id.track_title)));
		// While playing, play is gone and pause shows in its place.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The time blinks while paused, and only then.
		assertEquals(View.INVISIBLE, time.getVisibility());
		// After 500 ms the blink has turned the time label back on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());

		click(R.id.next);
		assertEquals(1, services.audio.getPlaylist().getCurrentIndex());
		assertTrue(services.audio.isPlaying());
		assertEquals("Track 2", text(activity.findViewById(R.id.track_title)));
		// Playing again stops the blink, so the label is visible after the same wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.prev);
		assertEquals(0, services.audio.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		// fromUser true is how a drag reaches the service. The 2000 maximum is the two-second
		// length AppServices gives every track.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
		// 100 ms of slack on the player's position. 1500 ms shows as "0:01" because TimeFormatter
		// truncates to whole seconds.
		assertEquals(1500, services.audio.getPosition(), 100);
		assertEquals("0:01", text(activity.findViewById(R.id.time_current)));

		// Stop clears the title and brings the play button back.
		select(optionsMenu(), R.id.stop);
		assertTrue(services.audio.isStopped());
		assertEquals("", text(activity.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void menuSetsShuffleAndRepeatAndTheIndicatorsShowThem() throws Exception {
		Menu menu = optionsMenu();
		// Neither item is present once the menu is prepared for this list.
		assertNull(menu.findItem(R.id.refresh));
		assertNull(menu.findItem(R.id.share));
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		ImageView play = (ImageView) activity.findViewById(R.id.play);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// With shuffle off, its indicator's filter differs from the play button's, because the
		// indicator takes the inactive colour.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		select(menu, R.id.shuffle_mode_on);
		select(menu, R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
		// An indicator that is on takes the controls' colour.
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		// getCreatedFromResId tells which drawable the indicator was set from: repeat-one for
		// ONE_TRACK here and plain repeat for ALL_TRACKS below.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// A fresh menu is built to show the checked items now follow the service's modes.
		menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		select(menu, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		select(menu, R.id.shuffle_mode_off);
		select(menu, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, services.audio.getRepeatMode());
		// Both indicators go back to the inactive colour once the modes are off.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
	}

	@Test
	public void trackInfoShowsTheTrackFields() throws Exception {
		Dialog dialog = trackInfo(1);
		assertEquals("Track 2", text(dialog.findViewById(R.id.title_text)));
		assertEquals("A middle tone", text(dialog.findViewById(R.id.description_text)));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_heading).getVisibility());
		// Only title and description are shown for this track; the artist, album, year and
		// stream-status views are hidden.
		for (int id : new int[] {R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_text}) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
	}

	@Test
	public void refreshOfTheListThatPlaysKeepsItsTrack() throws Exception {
		// Row 1 is played first, so the refresh replaces the very playlist the service is playing.
		list.getChildAt(1).performClick();
		services.run();
		Playlist playing = services.audio.getPlaylist();
		refresh(new String[] {"tracks/track1.ogg", "tracks/track2.ogg", "tracks/track3.ogg"},
				new String[] {"Track 1", "Track 2", "Track 3"}, new String[] {"asset", "asset", "asset"});
		services.run();
		// The service holds a new playlist object yet stays on index 1, the track that was
		// playing.
		assertNotSame(playing, services.audio.getPlaylist());
		assertEquals(1, services.audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void trackInfoFetchGoesOnAfterRotationWhileTheListExpands() throws Exception {
		// The fetch is requested, and the activity is recreated before the fetch can finish.
		activity.onContextItemSelected(AppServices.contextItem(list.getChildAt(0), R.string.audio_context_menu_track_info));
		// The manager's worker is expanding the list when the screen turns, so no list is built at once.
		services.app.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		services.controller.recreate();
		// The restored getting-info dialog is prepared again, as showDialog prepares it.
		services.controller.get().showDialog(3);
		services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The fetch begun before the rotation still fills the new activity's dialog with Track 1.
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
	}

	@Test
	public void refreshedPodcastEpisodeDownloadsToTheCache() throws Exception {
		// The second file is the feed URL with type podcast, which expansion turns into the
		// Episode row.
		refresh(new String[] {"tracks/track1.ogg", base + "/feed.xml"}, new String[] {"Track 1", "Feed"},
				new String[] {"asset", "podcast"});
		assertEquals("Episode", text(list.getChildAt(1).findViewById(R.id.row_title)));
		// An asset row offers no download item.
		assertNull(AppServices.contextItem(list.getChildAt(0), R.string.audio_context_menu_download));

		activity.onContextItemSelected(AppServices.contextItem(list.getChildAt(1), R.string.audio_context_menu_download));
		String uri = base + "/episode.ogg";
		// Waits on the real cache service until the episode's uri counts as cached.
		services.runUntil(() -> services.cache.isCached(uri));
		assertArrayEquals(EPISODE, Files.readAllBytes(new File(services.cache.getPath(uri)).toPath()));
		// Once cached, the row offers deletion instead of download.
		assertNotNull(AppServices.contextItem(list.getChildAt(1), R.string.audio_context_menu_delete_download));

		// On the next start the cache check forgets a saved track whose file is gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(services.cache.getPath(uri)).delete();
		// Passing through restart and start is what runs the cache check on this activity.
		services.controller.pause().stop().restart().start().resume();
		// saved turns false once the check finds the file gone, and the row offers download again.
		services.runUntil(() -> !services.cache.getItem(uri).saved);
		assertNotNull(AppServices.contextItem(list.getChildAt(1), R.string.audio_context_menu_download));
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		// One stream entry from radio.pls, whose status page request always gets 404.
		refresh(new String[] {base + "/radio.pls"}, new String[] {"Streams"}, new String[] {"playlist"});
		Dialog dialog = trackInfo(0);
		assertEquals("Radio", text(dialog.findViewById(R.id.title_text)));
		// The first request asked the status page once, and the title still comes from the
		// playlist's Title1 entry.
		assertEquals(1, statusPages.get());
		dialog.dismiss();

		assertEquals("Radio", text(trackInfo(0).findViewById(R.id.title_text)));
		// Still 1: the failed html was kept, so the second request skipped the status page.
		assertEquals(1, statusPages.get());
	}
}
