/*
 * Handles each request in turn on the IntentService's worker thread. It picks the label and folder
 * from the sound type, checks storage, the track kind and the phone, copies the bytes, registers
 * the copy in the media store and makes it the default. Every failure ends with one ERROR
 * broadcast whose message names the kind of sound, and success sends one RINGTONE_SET. After an
 * I/O failure it removes the row or file it made.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets the track of AUDIO_ITEM as the sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): copies it (an asset under AUDIO_FOLDER, or a remote file) to
 * the public folder of that kind of sound, adds it to the media store and makes it the default.
 * It broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the request is a ringtone.
        int type = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String kind;
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            kind = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            kind = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            // Any value other than TYPE_NOTIFICATION or TYPE_ALARM gets the ringtone label and
            // folder. The raw type still feeds the IS_* flags and setActualDefaultRingtoneUri.
            kind = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, kind));
            return;
        }
        if (item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, kind));
            return;
        }
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE cannot set a ringtone, so only that type is
        // refused there; a null TelephonyManager passes.
        if (type == RingtoneManager.TYPE_RINGTONE
                && telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            broadcastError(getString(R.string.unable_to_set_ringtone_on_wifi));
            return;
        }

        // The file name is the uri's last path segment, so "sounds/bell.mp3" gives "bell.mp3". A
        // null or empty segment falls back to the title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = item.title;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // The file path is used only before Android 10 and for cleanup.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        try {
            InputStream in;
            if (item.isAsset())
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            else
                in = new URL(item.uri).openStream();
            OutputStream out = null;
            try {
                // From Android 10 on, the media store makes the file; before, it lists the copy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // Inserting first yields the content uri to write into. Once uri is set, the
                    // catch deletes that row rather than a file.
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException("The media store refused " + name);
                    out = resolver.openOutputStream(uri);
                } else {
                    // The result of mkdirs is not checked; a folder that still doesn't exist makes
                    // FileOutputStream throw, and the catch handles it.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                // out is still null if the insert or the opening of a stream threw, so only in is
                // sure to be open.
                if (out != null)
                    out.close();
                in.close();
            }
            // Before Android 10, uri is still null here, and the finished copy is registered by
            // its DATA path.
            if (uri == null)
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException("The media store refused " + name);
        } catch (IOException e) {
            if (uri != null)
                resolver.delete(uri, null, null);
            else
                file.delete();
            broadcastError(getString(R.string.unable_to_set_sound, kind));
            return;
        }
        // The default is set only after the copy is written and registered.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent set = new Intent("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
        // Every category of a broadcast must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        set.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(set);
    }

    private void broadcastError(String message) {
        Intent error = new Intent("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}
