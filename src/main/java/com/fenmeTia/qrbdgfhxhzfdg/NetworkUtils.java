/*
 * Static checks that read system state at each call and cache nothing: connectivity from the
 * connectivity service, storage from Environment.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the cache may do now: reach the network, and keep its files on external storage. Its
 * callers hold no Context, so the application's is used.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network leaves info null, which counts as offline.
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }

    /** Queued tracks may be downloaded without being asked for: a network is connected. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /** Cached files can be kept and read: external storage, where the cache lives, is mounted. */
    public static boolean isCacheAvailable() {
        // Only the exact MEDIA_MOUNTED state passes; storage mounted read-only reports a different
        // state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
