/*
 * Robolectric tests that drive the playlist manager service through intents and check the Playlist
 * model's expansion, saving, loading, advancing and shuffling. Resource arrays come from a
 * per-test map through an overriding Resources object, which is handed to TestManager through a
 * static field before Robolectric builds the service. Remote feeds and playlists are served by a
 * loopback HttpServer started inside the test. Results are read from the manager's static current
 * playlist and status, and from the broadcast actions the application shadow records. tearDown
 * stops the server and clears the static current playlist, because that state outlives each test
 * instance.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix for the manager's intents: action() appends ".action.NAME" to it, and broadcasts()
	 * strips it plus ".broadcast." from received actions.
	 */
	private static final String MANAGER = "com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager";
	private static final String EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Resource arrays keyed by the ids the tests pass: 1 files, 2 titles, 3 descriptions, 4 track
	 * types. An id with no entry yields null from getStringArray.
	 */
	private final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();
	private HttpServer server;

	/** The PlaylistManager, reading its resource arrays from the test's map. */
	public static class TestManager extends Audio319013_PlaylistManager {
		/**
		 * Static because Robolectric creates the service instance itself, so manager() must set
		 * this before calling buildService.
		 */
		static Resources resources;

		@Override
		public Resources getResources() {
			return resources;
		}
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		// The current playlist is static on the manager, so without this reset the next test would
		// start with this test's playlist. loadReportsMissingStaleAndUnreadableFiles relies on it
		// being null.
		Audio319013_PlaylistManager.setCurrentPlaylist(null);
	}

	private Resources resources() {
		Resources base = app.getResources();
		// Shares the real assets, metrics and configuration but replaces getStringArray. It reads
		// the map on every call, so later puts, as in
		// buildsFromResourcesWhenNoTrackNeedsExpansion, take effect without building a new object.
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays.get(id);
			}
		};
	}

	private void putArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
		arrays.put(1, files);
		arrays.put(2, titles);
		arrays.put(3, descriptions);
		arrays.put(4, types);
	}

	/**
	 * The same generated array serves as files, titles and descriptions. For example, two types
	 * give tracks t0.mp3 and t1.mp3.
	 */
	private static Playlist list(Playlist.RepeatMode mode, String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = "t" + i + ".mp3";
		}
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types).build();
		playlist.repeatMode = mode;
		return playlist;
	}

	private void serve(final String path, final int code, final String body) {
		// Requires startServer to have run first. With a zero length, as for the empty 404 body,
		// HttpServer switches to chunked encoding, and closing the stream ends the response.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
	}

	private String startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the base URL the
		// tests embed in their arrays and feed bodies.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private TestManager manager() {
		TestManager.resources = resources();
		// create() runs the service's onCreate. The tests then call onHandleIntent directly, so
		// each intent is fully handled on the test thread before the asserts.
		return Robolectric.buildService(TestManager.class).create().get();
	}

	private Intent action(String name) {
		return new Intent(MANAGER + ".action." + name);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// For example, a PLAYLIST_SAVED broadcast becomes "PLAYLIST_SAVED". Intents accumulate
			// over the whole test in the order they were sent.
			actions.add(intent.getAction().replace(MANAGER + ".broadcast.", ""));
		}
		return actions;
	}

	@Test
	public void buildsFromResourcesWhenNoTrackNeedsExpansion() {
		// The padded, upper-case " LIVE " type is still expected to give a live stream, so type
		// names are matched after trimming and ignoring case.
		putArrays(new String[] { "a.mp3", "http://h/b.mp3", "http://h/live" }, new String[] { "A", "B", "C" },
				new String[] { "dA", "dB", "dC" }, new String[] { "asset", "remote", " LIVE " });
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources();
			}
		};
		// Asset, remote and live tracks need no expansion. Swapping in a podcast type below makes
		// the same check return true.
		assertFalse(Playlist.isExpandable(context, 4, 1));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = "Audio319013/playlist";
		Playlist playlist = expander.fromResources(context, 1, 2, 3, 4).build();

		assertEquals(3, playlist.size());
		assertEquals("Audio319013/playlist", playlist.id);
		assertTrue(playlist.getItem(0).isAsset());
		assertFalse(playlist.getItem(0).isCacheable());
		assertTrue(playlist.getItem(1).isCacheable());
		assertFalse(playlist.getItem(1).type.isLiveStream());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		assertEquals("dB", playlist.getItem(1).description);
		assertEquals(1, playlist.indexOfUri("http://h/b.mp3"));
		// An index past the end yields null rather than an exception.
		assertNull(playlist.getItem(3));

		arrays.put(4, new String[] { "asset", "podcast", "live" });
		assertTrue(Playlist.isExpandable(context, 4, 1));
	}

	@Test
	public void expandsRemotePlaylistsAndSavesTheResult() throws Exception {
		String base = startServer();
		// The feed has three items, and the middle one has no enclosure. Only Ep 2 and Ep 1 are
		// expected, so items without audio are dropped. Artist comes from itunes:author, album
		// from the channel title, and year from pubDate.
		serve("/feed.xml", 200, "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title><itunes:author>Host</itunes:author>"
				+ "<item><title>Ep 2</title><description>Second</description><pubDate>Tue, 02 Jan 2018 10:00:00 GMT</pubDate>"
				+ "<enclosure url=\"" + base + "/ep2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>No audio</title></item>"
				+ "<item><title>Ep 1</title><enclosure url=\"" + base + "/ep1.mp3\"/></item></channel></rss>");
		// Entries appear out of order and File1 is a relative path. The test expects File1 first,
		// resolved against the server base, with Title1. File2 has no title, so it takes the
		// resource title and description and is a live stream.
		serve("/radio.pls", 200, "[playlist]\nNumberOfEntries=2\nFile2=http://s2/live\nFile1=/one\nTitle1=Station One\n");
		// The #EXTINF line titles the first stream and the blank line is skipped. The second
		// stream has no #EXTINF, so it takes the resource title "M3U". Together: 1 asset, 2
		// episodes, 2 pls entries and 2 m3u entries give 7 tracks.
		serve("/radio.m3u", 200, "#EXTM3U\n#EXTINF:-1,Jazz\nhttp://s3/jazz\n\nhttp://s4/rock\n");
		putArrays(new String[] { "a.mp3", base + "/feed.xml", base + "/radio.pls", base + "/radio.m3u" },
				new String[] { "A", "Feed", "Radio", "M3U" }, new String[] { "", "", "Streams", "" },
				new String[] { "asset", "podcast", "playlist", "playlist" });
		// The existing playlist's description is expected to survive expansion; see the "kept"
		// assertion below.
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("Audio319013/playlist", "Name");
		empty.description = "kept";
		Audio319013_PlaylistManager.setCurrentPlaylist(empty.build());

		Intent expand = action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager().onHandleIntent(expand);

		Playlist expanded = Audio319013_PlaylistManager.getCurrentPlaylist();
		assertEquals(PlaylistStatus.SAVED, Audio319013_PlaylistManager.getStatus(app));
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals("kept", expanded.description);
		assertEquals(7, expanded.size());
		AudioItem episode = expanded.getItem(1);
		assertEquals(base + "/ep2.mp3", episode.uri);
		assertEquals("Ep 2", episode.title);
		assertEquals("Second", episode.description);
		assertEquals("Host", episode.artist);
		assertEquals("Show", episode.album);
		assertEquals("2018", episode.year);
		assertTrue(episode.isCacheable() && !episode.type.isLiveStream());
		assertEquals("Ep 1", expanded.getItem(2).title);
		assertEquals(base + "/one", expanded.getItem(3).uri);
		assertEquals("Station One", expanded.getItem(3).title);
		assertEquals("Radio", expanded.getItem(4).title);
		assertEquals("Streams", expanded.getItem(4).description);
		assertTrue(expanded.getItem(4).type.isLiveStream());
		assertEquals("Jazz", expanded.getItem(5).title);
		assertEquals("http://s4/rock", expanded.getItem(6).uri);
		assertEquals("M3U", expanded.getItem(6).title);
	}

	@Test
	public void failedFetchKeepsTheCurrentPlaylist() throws Exception {
		String base = startServer();
		// A 404 is expected to give ERROR_EXPANDING and a single ERROR broadcast. The identity
		// check confirms the manager did not replace the current playlist.
		serve("/gone.pls", 404, "");
		putArrays(new String[] { base + "/gone.pls" }, new String[] { "" }, new String[] { "" }, new String[] { "playlist" });
		Playlist current = new Playlist.PlaylistExpander("id", "n").build();
		Audio319013_PlaylistManager.setCurrentPlaylist(current);

		manager().onHandleIntent(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4));

		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio319013_PlaylistManager.getStatus(app));
		assertEquals("[ERROR]", broadcasts().toString());
		assertTrue(current == Audio319013_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void savesThenLoadsBackThroughTheManager() {
		// Three tracks: current index 2, shuffle on and repeat all, so every persisted field has a
		// non-default value to check after the round trip.
		Playlist saved = list(Playlist.RepeatMode.ALL_TRACKS, "asset", "remote", "live");
		saved.name = "Name";
		saved.folder = "tracks";
		saved.getItem(1).artist = "Artist";
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(2);
		Audio319013_PlaylistManager.setCurrentPlaylist(saved);
		TestManager manager = manager();
		manager.onHandleIntent(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
		// Clearing the playlist forces LOAD to rebuild it from the file. assertNotSame below
		// confirms a new instance.
		Audio319013_PlaylistManager.setCurrentPlaylist(null);

		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));

		Playlist loaded = Audio319013_PlaylistManager.getCurrentPlaylist();
		assertEquals(PlaylistStatus.FRESH, Audio319013_PlaylistManager.getStatus(app));
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts().toString());
		assertNotSame(saved, loaded);
		assertTrue(loaded.matches(saved));
		assertEquals("Name", loaded.name);
		assertEquals("tracks", loaded.folder);
		assertEquals("Artist", loaded.getItem(1).artist);
		assertTrue(loaded.getItem(2).type.isLiveStream());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
		TestManager manager = manager();
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio319013_PlaylistManager.getStatus(app));

		OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE);
		// The saved timestamp is 90,000,000 ms, which is 25 hours, in the past. That age is
		// expected to give STALE, while a file written just now gives FRESH.
		out.write(("{\"saved\":" + (System.currentTimeMillis() - 90000000L) + ",\"playlist\":{\"items\":[]}}").getBytes(StandardCharsets.UTF_8));
		out.close();
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
		assertEquals(PlaylistStatus.STALE, Audio319013_PlaylistManager.getStatus(app));

		out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes(StandardCharsets.UTF_8));
		out.close();
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio319013_PlaylistManager.getStatus(app));
		// Each of the three failures broadcasts PLAYLIST_NOT_LOADED, and none of them sets a
		// current playlist.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]", broadcasts().toString());
		assertNull(Audio319013_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void unreadableFileEndsTheLoadWithAnError() throws Exception {
		OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes(StandardCharsets.UTF_8));
		out.close();
		// A second manager class built without injected resources. Its action uses its own prefix
		// but shares the EXTRA key prefix.
		Audio320288_PlaylistManager manager = Robolectric.buildService(Audio320288_PlaylistManager.class).create().get();

		manager.onHandleIntent(new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.action.LOAD")
			.putExtra(EXTRA + "FILENAME", "bad.json"));

		assertFalse(Audio320288_PlaylistManager.isLoading(app));
		// This manager reports the outcome as a STATUS string extra on its first broadcast, and
		// the loading flag must already be cleared.
		assertEquals("ERROR_LOADING", shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void advancesInListOrderUnderEachRepeatMode() {
		// The first advance on a new list lands on index 0. Later advances step forward until the
		// last track, where an advance with repeat off returns false and the index stays at 2.
		// previous() at index 0 also returns false.
		Playlist off = list(Playlist.RepeatMode.OFF, "asset", "asset", "asset");
		assertTrue(off.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, off.getCurrentIndex());
		off.advance(Playlist.AdvanceReason.MANUAL);
		off.advance(Playlist.AdvanceReason.AUTOMATIC);
		assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		// Repeat one: an automatic advance replays index 2, a manual advance wraps to 0, and
		// previous() wraps back to 2.
		Playlist one = list(Playlist.RepeatMode.ONE_TRACK, "asset", "asset", "asset");
		one.setCurrentIndex(2);
		assertTrue(one.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.previous());
		assertEquals(2, one.getCurrentIndex());

		// Repeat all: an automatic advance wraps from the last track to 0, and previous() wraps
		// from 0 back to the last track.
		Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, "asset", "asset", "asset");
		all.setCurrentIndex(2);
		assertTrue(all.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
		// Five tracks with current index 3. After shuffle(), five manual advances must visit every
		// index once and end back on 3, so the shuffled order starts at the current track and
		// wraps under repeat all.
		Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS, "asset", "asset", "asset", "asset", "asset");
		Playlist other = list(Playlist.RepeatMode.ALL_TRACKS, "asset", "asset", "asset", "asset", "asset");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		playlist.shuffle();

		HashSet<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 5; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			seen.add(playlist.getCurrentIndex());
		}
		assertEquals(5, seen.size());
		assertEquals(3, playlist.getCurrentIndex());
		playlist.previous();
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, playlist.getCurrentIndex());

		// matches ignores play order, while hasSameOrder compares it. Up to 50 reshuffles keep one
		// unlucky identical shuffle from failing the test.
		assertTrue(playlist.matches(other));
		boolean differs = false;
		for (int i = 0; i < 50 && !differs; i++) {
			other.shuffle();
			differs = !playlist.hasSameOrder(other);
		}
		assertTrue(differs);
		// Once both lists are sequential their orders compare equal again, so hasSameOrder follows
		// the shuffle mode rather than the last shuffled order.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		other.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue(playlist.hasSameOrder(other));
	}
}
