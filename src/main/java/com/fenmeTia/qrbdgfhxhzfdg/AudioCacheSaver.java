/*
 * An IntentService that writes one AudioCacheMap to disk. The map from the AUDIO_CACHE extra is
 * written into a Parcel, marshalled to bytes and stored in the private file named by FILENAME,
 * replacing its old contents. The action starts as SAVED and becomes ERROR only when an
 * IOException occurs.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app's private file named by FILENAME,
 * then broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUDIO_CACHE");
        String action = "com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            action = "com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        // The result is broadcast on both paths and always carries the file name, so a receiver
        // can match it to its request.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
