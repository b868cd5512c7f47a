/*
 * Runs playlist load, expand, save and cancel requests as queued intents on a background worker
 * and reports each outcome by broadcast. A load opens a stored playlist, rejects it as stale when
 * it is older than a maximum age, and on success publishes it in the static current-playlist slot.
 * An expand builds a new playlist from four string-array resources plus the current playlist's id,
 * name, folder, category and options, replaces the current playlist, and can then save it; a save
 * writes the current playlist to a named file. Progress is recorded as a PlaylistStatus both in a
 * field and in private shared preferences, which the static query methods read from any context.
 * Cancel arrives through onStartCommand on the main thread and marks the running loader or
 * expander cancelled while the worker is still busy.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320412_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.action.CANCEL";

    private static final String PREFS_NAME
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; load and expand replace it only on success, and save reads it.
     */
    private static Playlist currentPlaylist;

    public static final String PLAYLIST_SAVED_BROADCAST
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_LOADED_BROADCAST
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_BROADCAST
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED_BROADCAST
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ERROR_BROADCAST
            = "com.fenmeTia.qrbdgfhxhzfdg.Audio320412.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLIS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * this field, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    // helper methods -------------------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio320412_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio320412_PlaylistManager");
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maxAgeMillis turns the age check off, and a negative age
                    // means the stored timestamp is later than now. With the default of 86,400,000
                    // ms, a playlist saved two days ago has an age of 172,800,000, is marked STALE
                    // and is not read, so the method returns null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            // Checking contains first makes an absent key yield UNKNOWN; otherwise the name
            // written by setStatus is turned back into its constant.
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Reaching the failure path below takes a null playlist, a null or empty filename, or an
        // IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Writing SAVING before the write lets isSaving report true while it runs.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            } else {
                return;
            }
        }
        // failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError copies the status field, so receivers get ERROR_SAVING; no playlist id is
        // sent.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows a setStatus call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present; filename and playlist id are added only when
        // non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading and also as saving, since an expand can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // public interface - lifecycle methods -----------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is in progress, while a pending or
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // if it was cancelled while loading or expanding, broadcast an error
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // can fetch it at once; the status stays FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Copying the static reference keeps this run on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {

                    String playlistId = originalPlaylist.id;

                    // A missing array id leaves 0, which is never a valid resource id for
                    // getStringArray, and the expand ends in ERROR_EXPANDING.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag set still
                    // gives true; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding
                            = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(saveAfterExpandingFilename);

                    // A cancel received earlier ends the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                try {
                                    // A NotFoundException from any of the four lookups leaves
                                    // playlist null, which leads to ERROR_EXPANDING below.
                                    String[] files = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);

                                    // Folder, category and options are carried over from the
                                    // original playlist; only the tracks come from the resource
                                    // arrays.
                                    expander.folder = originalPlaylist.folder;
                                    expander.category = originalPlaylist.category;
                                    expander.options = originalPlaylist.options;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // if it was cancelled while expanding, broadcast an error and return
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, and its SAVING, SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set here and again inside savePlaylist; a null current playlist still
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel acts
            // immediately instead of waiting behind the work in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // expander again.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a cancel intent does nothing
        // further, and returns IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }


}
