/*
 * Runs playlist jobs (load from file, expand from resource arrays, save to file) as a queued
 * background service and reports each outcome by broadcast. Start intents carry an action and
 * extras; each job runs on the service's worker thread, one at a time, while a cancel request is
 * handled at once in onStartCommand. The job's progress is kept in a status value that is also
 * stored in shared preferences, so other code can query it through the static helpers. The loaded
 * or expanded playlist is held in a static field that lives for the whole process.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Relies on IntentService queueing: a load, expand or save only starts after the previous job has
 * returned from onHandleIntent.
 */
public class Audio320313_PlaylistManager extends IntentService {

    private static final String TAG = "Audio320313_PlaylistManager";

    private static final String STICKY_PKG = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager";

    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String NOTIFY_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String NOTIFY_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String NOTIFY_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String NOTIFY_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String NOTIFY_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320313.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist set by a load or expand outlives this service instance and is read
     * by later jobs and by other classes in the package.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent assigns it on the worker thread, while onStartCommand and
     * onDestroy read it on the main thread to cancel it; it holds either the load or the save
     * loader, whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only on the main thread by a cancel request; the worker thread checks it after a load
     * finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so a status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320313_PlaylistManager() {
        super(TAG);
    }

    static Playlist currentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable. It also returns null when the
     * loader is cancelled after open; in that case no status is set and the status stays LOADING.
     */
    private Playlist loadFile(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus = null;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        try {
            if (null != loader) {
                // The time is taken before open, so a slow open does not add to the measured age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default max age of 86400000 and a file stamped two hours
                    // earlier, age is 7200000, which is within the limit, so the file is read.
                    long age = now - loader.timestamp;

                    // A max age of zero or less turns the age check off; a negative age, meaning a
                    // timestamp later than now, is treated as stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        result = null;

                        errorStatus = PlaylistStatus.STALE;

                    } else {
                        result = loader.read(this);

                        // FRESH is written even if read returns null; the caller then reports not
                        // loaded, with FRESH as the status.
                        setStatus(PlaylistStatus.FRESH);
                    }

                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }

            }

        } catch (FileNotFoundException fnf) {
            errorStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException ioe) {
            // Any IOException other than a missing file is reported as a load error, not as
            // NOT_FOUND.
            ioe.printStackTrace();

            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Status is written once, at the end, so a failure caught in either catch block still ends
        // up stored.
        if (null != errorStatus) {
            setStatus(errorStatus);
        }

        return result;
    }

    /**
     * Reads the status stored by setStatus from the preferences file, so it works from any
     * component without holding a reference to the service; UNKNOWN is returned until the first
     * status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STICKY_PKG,
                Context.MODE_PRIVATE);

        if ((null != prefs) && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // The stored string is always an enum constant name written by setStatus, so valueOf
            // maps it back to the same constant.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename fails here before a loader is created, so no file is touched.
        boolean badParms = ((null == playlist) || (null == filename) || ("".equals(filename)));

        if (badParms) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        } else if (null != playlist) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field, so a cancel request or onDestroy can reach the save in
            // progress.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if (null != loader) {
                    loader.save(this, filename);

                    // SAVED is written only after save returns without throwing, and the saved
                    // broadcast comes after it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(NOTIFY_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(intent);
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                // No playlist id is sent on a save error; receivers get only the filename and the
                // ERROR_SAVING status.
                broadcastError(filename, null);
            }

        }

    }

    /**
     * Sets the field and the stored copy together, so the in-memory status and the one seen
     * through readStatus match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(STICKY_PKG,
                Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();

            if (null != edit) {
                edit.putString("STATUS", newStatus.name());

                // commit writes at once rather than later, so a receiver of the broadcast sent
                // right after can already read the new status through readStatus.
                edit.commit();
            }

        }

    }

    /**
     * Every error goes out under one action; receivers tell the kind of failure apart by the
     * status extra, which is why callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so this is true during both a load and an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Example: while an expansion with save-after runs, the status goes EXPANDING, EXPANDED, then
     * SAVING, and this returns false only while it is EXPANDED.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its write can finish; any load still running or pending
        // is marked cancelled.
        boolean writing = (status == PlaylistStatus.SAVING);

        if (!writing && (null != loader) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is.
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // default maximum age: one day
                long periodMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                boolean validFilename = ((null != filename) && !"".equals(filename));

                if (validFilename) {
                    Playlist playlist = loadFile(filename, periodMillis);

                    // The shared cancelled flag is checked as well as the loader, since a cancel
                    // that arrives during open sets both.
                    boolean cancelling = cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled());

                    if (cancelling) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (null != playlist) {
                        if (null != playlist) {
                            // Broadcast
                            Intent intentNotify = new Intent();
                            intentNotify.setAction(NOTIFY_PLAYLIST_LOADED);
                            intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call currentPlaylist() get the new one.
                            currentPlaylist = playlist;
                            intentNotify.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(intentNotify);
                        }

                    } else {
                        // Broadcast
                        Intent intentNotify = new Intent();
                        intentNotify.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                        intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status set by loadFile (STALE, NOT_FOUND or ERROR_LOADING).
                        intentNotify.putExtra(EXTRA_STATUS, status.name());
                        intentNotify.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(intentNotify);
                    }

                } else {
                    // A missing or empty filename is reported as a load error without any attempt
                    // to open a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last load or expand left in the static
                // field; with none, it fails at once with ERROR_EXPANDING and no id.
                Playlist original = currentPlaylist;

                String saveFilename = null;

                boolean sufficientInfo = (null != original);

                if (sufficientInfo) {
                    // The original playlist's id serves both as the expander's prefix and as the
                    // id sent in error broadcasts.
                    String filenamePrefix = original.id;

                    // All four resource ids are needed. The default of 0 is not a valid resource
                    // id, and getStringArray throws on it, which ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check, because only the empty string is
                    // excluded; savePlaylist then rejects it and sends a save error.
                    boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, filenamePrefix);

                        return;

                    } else if (null != original) {
                        Resources res = getResources();

                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(filenamePrefix, original.name);

                            if (null != expander) {
                                try {
                                    String[] files = res.getStringArray(filesResId);

                                    String[] titles = res.getStringArray(titlesResId);

                                    String[] descriptions = res.getStringArray(descriptionsResId);

                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copies these fields from the original so the expanded
                                    // playlist keeps its creation time, name, source and options.
                                    expander.created = original.created;

                                    expander.name = original.name;

                                    expander.source = original.source;

                                    expander.options = original.options;

                                    // Only Resources.NotFoundException is caught; when it is
                                    // thrown, expanded stays null and the job falls through to
                                    // ERROR_EXPANDING below.
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }

                    // Cancellation is checked first, so a cancelled expander is reported as
                    // cancelled even when it still returned a playlist.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, filenamePrefix);

                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != expanded) {
                            Intent intentNotify = new Intent();
                            intentNotify.setAction(NOTIFY_PLAYLIST_EXPANDED);
                            intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            intentNotify.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            sendBroadcast(intentNotify);
                        }

                        // The save runs on this same worker thread, so the saved broadcast always
                        // follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFilename);

                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, filenamePrefix);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a running job at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (null != intent) ? intent.getAction() : null;
        if (null != action) {
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    // The loader's state is set directly; the worker thread sees it through
                    // isCancelled after open returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super and queued; when it reaches
                // onHandleIntent, that branch does nothing.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

}
