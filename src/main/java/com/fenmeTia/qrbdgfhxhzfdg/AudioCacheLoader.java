/*
 * An IntentService that restores a saved AudioCacheMap. onHandleIntent reads the whole private
 * file named by the FILENAME extra into a byte array, unmarshalls it into a Parcel and rebuilds
 * the map with AudioCacheMap.CREATOR. The map goes out in a LOADED broadcast that carries FILENAME
 * and AUDIO_CACHE. A missing file gives an empty map, and any read or parse failure turns the
 * broadcast into ERROR, still carrying FILENAME.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app's private file named by FILENAME and broadcasts LOADED
 * with it in AUDIO_CACHE; a file not written yet loads as an empty map. An unreadable file gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
        Intent result = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", filename);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUDIO_CACHE", new AudioCacheMap());
            sendBroadcast(result);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(openFileInput(filename));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so without this rewind
            // CREATOR would read past the map and fail.
            parcel.setDataPosition(0);
            result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // A short or foreign file fails in the parcel or in CacheState.valueOf.
            result.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The parcel is recycled on every path, after the map has been read out of it.
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
