/*
 * Started service that runs download requests on a single worker thread, so files arrive strictly
 * one after another in request order. onStartCommand runs on the main thread, counts queued
 * requests in pending and hands each to download(); a main-thread Handler decrements the count
 * after each one and stops the service once none remain. A cancel only marks a URI in a
 * synchronized set that the worker polls between chunks. download() reports each stage through
 * broadcasts built by result().
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through TO_PATH.tmp. It broadcasts
 * DOWNLOADING with PROGRESS (percent, -1 while the length is unknown) as data arrives, then
 * DOWNLOADED, CANCELLED or ERROR with ERROR_MESSAGE, each with FROM_URI and TO_PATH. The CANCEL
 * action stops the download of its FROM_URI. An existing file is kept unless OVERWRITE is set,
 * and a reply whose MIME type is in UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends Service {
    /**
     * Created on the main thread with the service, so its posts run there and pending is only ever
     * touched on that thread.
     */
    private final Handler handler = new Handler();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because the main thread adds marks and the worker thread removes them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private int pending, lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String uri = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI");
        if ("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // With nothing queued there is nothing to cancel, so the service just stops itself for
            // this start id.
            if (pending > 0)
                cancelled.add(uri);
            else
                stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Intent request = intent;
        // A fresh request clears any stale cancel mark for the same URI, so an old cancel cannot
        // kill it.
        cancelled.remove(uri);
        pending++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // stopSelf(lastStartId) only stops when no newer start command has
                        // arrived, so a request queued in between keeps the service alive.
                        if (--pending == 0)
                            stopSelf(lastStartId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and discards requests not yet started.
        executor.shutdownNow();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI");
        String path = request.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH");
        File dest = new File(path);
        if (dest.exists() && !request.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx status passes: 206 gives 2 and goes on, while 404 gives 4 and is reported as
            // an error.
            if (code / 100 != 2) {
                broadcast(request, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so a header like text/html;
            // charset=UTF-8 is checked as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcast(request, "ERROR", "Unacceptable content type: " + type);
                return;
            }
            long length = connection.getContentLength();
            long done = 0;
            // -1 tells receivers that the length is unknown (no or zero Content-Length), and no
            // further progress is sent in that case.
            int percent = (length > 0 ? 0 : -1);
            broadcastProgress(request, percent);
            dest.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel takes effect at the next chunk;
                    // remove() also clears the mark.
                    if (cancelled.remove(uri)) {
                        out.close();
                        temp.delete();
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Broadcasts only when the whole percent changes: with length 200000, 8192
                    // bytes give 819200 / 200000 = 4, and the next chunk at 16384 bytes gives 8.
                    if (length > 0 && done * 100 / length != percent) {
                        percent = (int) (done * 100 / length);
                        broadcastProgress(request, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename goes through the IOException path below, which deletes the temp file
            // and reports ERROR.
            if (!temp.renameTo(dest))
                throw new IOException("Unable to write " + path);
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            temp.delete();
            broadcast(request, "ERROR", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, int percent) {
        Intent intent = result(request, "DOWNLOADING");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PROGRESS", percent);
        sendBroadcast(intent);
    }

    private void broadcast(Intent request, String kind, String errorMessage) {
        Intent intent = result(request, kind);
        if (errorMessage != null)
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    private Intent result(Intent request, String kind) {
        // Every result carries the FROM_URI, TO_PATH and AUTOPLAY of its request, so receivers can
        // match it to what they asked for; the action suffix names the outcome.
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", request.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI"));
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH", request.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH"));
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", request.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false));
        return intent;
    }
}
