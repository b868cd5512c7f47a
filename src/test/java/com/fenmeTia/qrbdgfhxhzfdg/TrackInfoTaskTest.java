/*
 * Tests the TrackInfoTask subclasses through one listener that stores the last metadata and error
 * in fields. StreamMetadataTask reads a status page served at /7.html by a local HTTP server.
 * AssetInfoTask and StreamInfoTask read tags through ShadowMediaMetadataRetriever. fetch runs a
 * task, waits for its background work and then idles the main looper so the callbacks run. Error
 * codes -1, -2 and -3 stand for a page that is not a status page, a failed fetch and an error
 * status. Each error is followed by the shared empty metadata.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Kept in a field so that stopServer can shut it down after each test.
	 */
	private HttpServer server;
	private TrackMetadata result;
	private String errorHtml;
	private int errorCode;
	/**
	 * errorCode stays 0 and errorHtml stays null unless onError is called, which the success tests
	 * rely on.
	 */
	private final TrackInfoListener listener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackMetadata info) {
			result = info;
		}

		@Override
		public void onError(String html, int code) {
			errorHtml = html;
			errorCode = code;
		}
	};

	/** Serves page at /7.html with the given status; returns a stream url on that server. */
	private String serve(int status, String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void fetch(TrackInfoTask task, Object... params) throws Exception {
		AsyncTask<Object, Void, TrackMetadata> running = task.execute(params);
		// Waits up to ten seconds for the background work and throws TimeoutException if it takes
		// longer.
		running.get(10, TimeUnit.SECONDS);
		// The listener is called from the main looper, so idling it delivers the callbacks before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusIsReadIntoFields() throws Exception {
		// The fields are, in order: current, online, peak, max, unique, bitrate and title. The
		// title keeps its own comma, and &amp; is decoded to &.
		String url = serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,30,100,9,128,Band &amp; Co - Song, Live</body></html>");
		fetch(new StreamMetadataTask(listener), url);
		assertEquals(0, errorCode);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band & Co - Song, Live", result.getSongTitle());
	}

	@Test
	public void errorPageIsReportedWithItsCodeThenEmptyMetadata() throws Exception {
		String url = serve(404, "<html><body>Not found</body></html>");
		fetch(new StreamMetadataTask(listener), url);
		// onError receives the URL passed to the task, not the page body.
		assertEquals(url, errorHtml);
		assertEquals(-3, errorCode);
		// assertSame requires the single shared empty instance, not an equal copy.
		assertSame(TrackMetadata.empty(), result);
	}

	@Test
	public void pageThatIsNoStatusPageIsReportedAsBad() throws Exception {
		// The non-numeric third field makes the page count as not a status page.
		String url = serve(200, "<html><body>12,1,thirty,100,9,128,Song</body></html>");
		fetch(new StreamMetadataTask(listener), url);
		assertEquals(-1, errorCode);
		assertSame(TrackMetadata.empty(), result);
	}

	@Test
	public void unreachableServerIsReportedAsFailedFetch() throws Exception {
		String url = serve(200, "");
		// Once the server is stopped the port refuses connections. server is set to null so that
		// stopServer does not stop it a second time.
		server.stop(0);
		server = null;
		fetch(new StreamMetadataTask(listener), url);
		assertEquals(-2, errorCode);
		assertSame(TrackMetadata.empty(), result);
	}

	@Test
	public void assetTagsAreRead() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The 64 bytes are zeros because the shadow answers by data source and never reads the
			// content.
			out.write(new byte[64]);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The shadow matches on this descriptor, offset and length, so the task must pass the same
		// values to the retriever.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		fetch(new AssetInfoTask(listener), asset);
		assertEquals("Song", result.getSongTitle());
		assertEquals("Band", result.artist);
		// A missing album tag becomes an empty string, not null.
		assertEquals("", result.album);
		assertEquals("1999", result.year);
		// The empty album is left out, so the description is only the artist and the year joined
		// by the line separator.
		assertEquals("Band" + System.getProperty("line.separator") + "1999", result.getTrackDescription());
		assertNull(errorHtml);
	}

	@Test
	public void remoteFileThatCannotBeReadIsReportedAsFailedFetch() throws Exception {
		String url = "http://127.0.0.1:9/track.mp3";
		// The shadow throws for this URL with empty headers, and the task must turn that into
		// error code -2 carrying the URL.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
		fetch(new StreamInfoTask(listener), url);
		assertEquals(url, errorHtml);
		assertEquals(-2, errorCode);
		assertSame(TrackMetadata.empty(), result);
	}
}
