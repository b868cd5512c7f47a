/*
 * Runs a real AudioCacheService against a loopback HttpServer that serves a 20,000-byte track,
 * either in full or in two halves with a latch between them. runUntil plays the system's part: it
 * sends FileDownloader intents to one kept ServiceController with rising start ids. It builds
 * AudioCacheSaver and AudioCacheLoader anew for each intent, and idles the main looper so
 * broadcasts land. A receiver registered in setUp records every status name and error file from
 * the service's broadcasts. Tests then compare those lists, the item's fields and the files on
 * disk.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its downloader, saver and loader, which the test starts as the system
 * would, against a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * All zero bytes except one set in setUp, so a file of the right length but wrong content
     * still fails the compare.
     */
    private static final byte[] TRACK = new byte[20000];
    /**
     * Holds /slow.mp3 after its first half until it is counted down, by the cancel test or by
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Status names and error file strings, in the order their broadcasts arrive.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * Rises with each start, so each command gets its own id as the system would give it.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TRACK[123] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Worker threads let a held /slow.mp3 response run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            // The first half is flushed so the client reaches DOWNLOADING. The handler then waits
            // up to ten seconds for release.
            out.write(TRACK, 0, 10000);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 10000, 10000);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered on the application, so these broadcasts reach it whenever the main looper
        // idles.
        IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.ERROR");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("ERROR"))
                    errors.add(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILE"));
                else
                    states.add(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting, so it need not sit out its ten-second wait.
        release.countDown();
        server.stop(0);
    }

    /** Starts the services that were asked for, and delivers broadcasts, until done holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                Thread.sleep(5);
            } else if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                if (downloader == null)
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.withIntent(started).startCommand(0, ++startId);
            } else if (started.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, started).create().handleIntent();
            } else {
                // Any other intent is taken to be for the loader.
                Robolectric.buildIntentService(AudioCacheLoader.class, started).create().handleIntent();
            }
            // Delivers broadcasts and posted status changes before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Callable<Boolean> stateIs(String uri, CacheItem.CacheState state) {
        return () -> service.getStatus(uri) == state;
    }

    @Test
    public void downloadedTrackIsKeptReusedAndDeleted() throws Exception {
        String uri = base + "/track.mp3";
        // true means the request was accepted.
        assertTrue(service.download(uri, false, false));
        runUntil(stateIs(uri, CacheItem.CacheState.DOWNLOADED));
        // Exactly these three statuses arrive, in this order, with nothing between them.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File file = new File(service.getPath(uri));
        // The cached file keeps the uri's .mp3 extension.
        assertTrue(file.getPath().endsWith(".mp3"));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).saved);

        // A kept file is not fetched again.
        assertTrue(service.download(uri, false, true));
        // Because the file is already saved, the item goes straight to READY and no downloader
        // start is queued.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(null, shadowOf(app).getNextStartedService());

        // The file is removed by a started service, and the item stays known after it.
        assertTrue(service.deleteCachedFile(uri));
        runUntil(() -> !file.exists() && !service.isCached(uri));
        assertTrue(service.containsItem(uri));
    }

    @Test
    public void deletionThatEndsAfterTheServiceStopsIsStillReported() throws Exception {
        String uri = base + "/track.mp3";
        File file = File.createTempFile("track", ".mp3");
        // setPath and setSaved stand for a finished download of a real temporary file, with no
        // fetch.
        service.setPath(uri, file.getPath());
        service.setSaved(uri, true);
        List<String> deleted = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH"));
            }
        }, new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.DELETED"));
        assertTrue(service.deleteCachedFile(uri));
        // The service is destroyed right after the delete request, yet the DELETED broadcast must
        // still arrive.
        service.onDestroy();
        runUntil(() -> deleted.size() == 1);
        assertFalse(file.exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        service.download(uri, false, false);
        // Waits until the first half has arrived and the status is DOWNLOADING, then cancels.
        runUntil(stateIs(uri, CacheItem.CacheState.DOWNLOADING));
        service.cancelDownload(uri);
        // Delivers the start that cancel queued before the server is released.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        // Once the rest of the body is sent the item ends as CANCELLED, and both the final and the
        // temporary path are gone.
        runUntil(stateIs(uri, CacheItem.CacheState.CANCELLED));
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // No context serves this path, so the server answers 404, and the error text must carry
        // that code.
        String uri = base + "/missing.mp3";
        service.download(uri, false, false);
        runUntil(stateIs(uri, CacheItem.CacheState.ERROR));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void switchingFilesSavesTheCacheAndLoadsItBack() throws Exception {
        String uri = base + "/track.mp3";
        List<String> loaded = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME"));
            }
        }, new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.LOADED"));
        // Each queued file is loaded in turn, and LOADED carries its file name.
        service.queueFile("a_cache.dat");
        runUntil(() -> loaded.size() == 1);
        service.setPath(uri, "/cached/track.mp3");
        service.setSaved(uri, true);
        // Three properties that must survive a save and a reload.
        service.setProgressAndStatus(uri, 42, CacheItem.CacheState.PAUSED);

        // Another file is loaded only after this one is saved.
        service.queueFile("b_cache.dat");
        runUntil(() -> loaded.size() == 2);
        assertEquals("b_cache.dat", loaded.get(1));
        // b_cache.dat holds no entry for the uri, which shows the map was replaced rather than
        // merged.
        assertFalse(service.containsItem(uri));

        // Reloading a_cache.dat must bring back path, saved flag, progress and state as set above.
        service.queueFile("a_cache.dat");
        runUntil(() -> loaded.size() == 3);
        CacheItem item = service.getItem(uri);
        assertEquals("/cached/track.mp3", item.path);
        assertTrue(item.saved);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);

        // The loaded map reports its status changes too.
        states.clear();
        // A status change on a reloaded item still broadcasts, and it arrives once the looper
        // idles.
        service.setStatus(uri, CacheItem.CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PLAYING"), states);
    }
}
