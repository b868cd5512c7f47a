/*
 * Robolectric tests that drive AudioService with start-command intents and check the broadcasts it
 * sends along with its state, position and foreground status. setUp makes every data source a 2000
 * ms track, so preparing and finishing a track happen as the main looper is idled or advanced. The
 * service helper always creates the service with auto-play off and start index 0, so nothing plays
 * until a play intent arrives. send delivers an intent and then idles the main looper, so posted
 * work and broadcasts happen before the asserts. broadcasts reads and clears the recorded
 * broadcasts, so each assertion sees only what the steps since the last call produced.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Length reported for every track; tests idle for TRACK_MILLIS + 100 ms to get past the end of
	 * a track.
	 */
	private static final int TRACK_MILLIS = 2000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The host decodes nothing: every data source reads as a track of two seconds, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
	}

	/**
	 * Every track gets the same type and a null description; titles come by position, so tracks 0,
	 * 1 and 2 are "One", "Two" and "Three", which is the text the now-playing broadcasts carry.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode, String[] files, String type) {
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, type);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist", "Test");
		expander.repeatMode = repeatMode;
		return expander.expand(files, new String[] {"One", "Two", "Three"}, new String[files.length], types).build();
	}

	private static Playlist assets(Playlist.RepeatMode repeatMode) {
		return playlist(repeatMode, new String[] {"tracks/track1.ogg", "tracks/track2.ogg", "tracks/track3.ogg"}, "asset");
	}

	/**
	 * The playlist is set before the start index and auto-play, and the service never receives a
	 * play intent here.
	 */
	private AudioService service(Playlist playlist) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);
		return service;
	}

	/**
	 * An index below zero sends no track extra, as the pause, next, previous and stop actions
	 * need.
	 */
	private void send(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
		}
		// onStartCommand is called directly with flags 0 and start id 1, and the idle then runs
		// whatever it posted to the main looper.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts sent since the last call, as "ACTION extra", and forgets them. */
	private List<String> broadcasts() {
		List<String> seen = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			// Broadcasts from outside the app's broadcast prefix are ignored.
			if (!action.startsWith("com.fenmeTia.qrbdgfhxhzfdg.broadcast.")) {
				continue;
			}
			// The short name is the text after the last dot, e.g. "…broadcast.STATE_CHANGED" gives
			// "STATE_CHANGED"; its payload is then appended, with a missing int extra read as -1.
			String name = action.substring(action.lastIndexOf('.') + 1);
			if (name.equals("STATE_CHANGED")) {
				name += " " + intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
			}
			else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
				name += " " + intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
			}
			else if (name.equals("TRACK_CHANGED")) {
				name += " " + intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", -1);
			}
			else if (name.equals("POSITION_CHANGED")) {
				name += " " + intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", -1);
			}
			else if (name.equals("ERROR")) {
				name += " " + intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
			}
			seen.add(name);
		}
		// Clearing here keeps the next call from repeating broadcasts it already returned.
		shadowOf(app).clearBroadcastIntents();
		return seen;
	}

	private static List<String> list(String... names) {
		return java.util.Arrays.asList(names);
	}

	@Test
	public void playsPausesSkipsAndStopsAnAssetPlaylist() {
		Playlist playlist = assets(Playlist.RepeatMode.OFF);
		AudioService service = service(playlist);

		// Playing index 1 starts "Two": preparing, track change and text come before the Playing
		// state.
		send(service, service.getPlayAction(), 1);
		assertEquals(list("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Playing"),
				broadcasts());
		assertTrue(service.isPlaying());
		assertEquals(TRACK_MILLIS, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// seekTo bypasses send, so the looper is idled by hand before the position broadcast is
		// read.
		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list("POSITION_CHANGED 500"), broadcasts());

		send(service, service.getPauseAction(), -1);
		assertEquals(list("STATE_CHANGED Paused"), broadcasts());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Play on the paused track resumes it where it was.
		send(service, service.getPlayAction(), 1);
		assertEquals(list("STATE_CHANGED Playing"), broadcasts());
		assertEquals(500, service.getPosition());

		// Next goes from 1 to 2 and previous back to 1; broadcasts is not called between them, so
		// the next check expects both tracks' four broadcasts in order.
		send(service, service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Three", service.getNowPlayingText());
		send(service, service.getPrevAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(list("STATE_CHANGED Preparing", "TRACK_CHANGED 2", "NOW_PLAYING_TEXT_CHANGED Three", "STATE_CHANGED Playing",
				"STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Playing"), broadcasts());

		send(service, service.getStopAction(), -1);
		assertEquals(list("STATE_CHANGED Stopped"), broadcasts());
		assertTrue(service.isStopped());
		// Once stopped, the position reads -1 and there is no current item.
		assertEquals(-1, service.getPosition());
		assertEquals(null, service.getCurrentItem());
	}

	@Test
	public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
		Playlist playlist = assets(Playlist.RepeatMode.OFF);
		AudioService service = service(playlist);
		send(service, service.getPlayAction(), 1);
		// Idling past the end of track 1 lets completion move on to track 2 under repeat off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// After the last track with repeat off, playback stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
		assertTrue(service.isStopped());

		// With ONE_TRACK, the end of track 0 starts track 0 again instead of track 1.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service, service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotBeOpenedReportsAnError() {
		// A single asset path with no file behind it; the error message uses the track title
		// "One".
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, new String[] {"missing.ogg"}, "asset");
		AudioService service = service(playlist);
		send(service, service.getPlayAction(), 0);
		assertEquals(list("ERROR Unable to play One."), broadcasts());
		assertTrue(service.isStopped());
	}

	@Test
	public void aRemoteTrackPlaysItsCachedCopyAndStreamsOtherwise() throws Exception {
		// The shadow returns this cache's binder for any bind to AudioCacheService, so the audio
		// service sees the temp file recorded as a saved copy of the first URL only.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		File copy = File.createTempFile("cached", ".ogg");
		cache.setPath("http://127.0.0.1:9/one.ogg", copy.getPath());
		cache.setSaved("http://127.0.0.1:9/one.ogg", true);
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, new String[] {"http://127.0.0.1:9/one.ogg", "http://127.0.0.1:9/two.ogg"}, "remote");
		AudioService service = service(playlist);
		// Runs work posted while the service was set up before the first play.
		shadowOf(Looper.getMainLooper()).idle();

		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// Track 0 plays from its saved copy; track 1 has no copy and is streamed.
		assertFalse(service.isStreaming());
		send(service, service.getNextAction(), -1);
		assertTrue(service.isStreaming());
	}
}
