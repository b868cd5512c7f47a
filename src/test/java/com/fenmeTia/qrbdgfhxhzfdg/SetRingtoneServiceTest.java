/*
 * Robolectric tests that start SetRingtoneService once per case and record every broadcast it
 * sends. setUp registers a receiver that adds one string per broadcast to results. setSound builds
 * the service intent, runs handleIntent on the test thread and then idles the main looper, so all
 * broadcasts are in results before a test asserts. One test serves five bytes from a local HTTP
 * server and checks that the notification default now points at a copy of them. The other checks
 * that a live stream is refused for the alarm.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Filled by the receiver registered in setUp and read by the tests, so it holds exactly the
     * broadcasts sent during one test.
     */
    private final List<String> results = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // An error message takes precedence over the action, so a successful run shows up
                // as the RINGTONE_SET action string and a failure shows up as its message.
                results.add(message != null ? message : intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
        // The folder extra is always an empty string here.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the work on the calling thread, so the service has finished before
        // this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Broadcasts go through the main looper, so without this idle the receiver would not have
        // run and results would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteTrackBecomesTheNotificationSound() throws Exception {
        byte[] track = {1, 2, 3, 4, 5};
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chime.mp3", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        try {
            setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/chime.mp3", "Chime", "",
                    AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // The server is stopped in finally so it is shut down even if setSound throws; the
            // download has already finished inside handleIntent.
            server.stop(0);
        }
        // Exactly one broadcast is expected, the success action, and no error message.
        assertEquals(List.of("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET"), results);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // Reading the new default through the content resolver must return the five served bytes.
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(track, copy.readAllBytes());
        }
        // Only the notification default changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() {
        // No server listens at this address.
        setSound(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);
        // The refusal must be the only broadcast, and it must name the alarm type.
        assertEquals(List.of("A live stream can't be set as the alarm sound."), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
