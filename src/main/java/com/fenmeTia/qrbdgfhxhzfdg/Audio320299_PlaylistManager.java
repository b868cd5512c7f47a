/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, around a single static current playlist that the jobs read and replace. Load opens a file
 * through a PlaylistLoader and rejects it as stale when it is older than the requested age. Expand
 * builds a fuller playlist from four string-array resources through a PlaylistExpander and can
 * chain a save, while save writes the current playlist. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components can check progress through the
 * static read helpers. Outcomes go out as broadcasts, and cancel intents are acted on in
 * onStartCommand when they arrive rather than when dequeued.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background, records its status in shared preferences
 * and reports the results by broadcast.
 */
public class Audio320299_PlaylistManager extends IntentService {

    /**
     * Actions accepted in start intents; onHandleIntent dispatches on these, while CANCEL takes
     * effect earlier in onStartCommand.
     */
    static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.action.CANCEL";

    /**
     * Extras read from start intents; the four resource-id extras name string-array resources used
     * by expand and default to 0 when absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status name attached to error and not-loaded broadcasts, taken from PlaylistStatus.name() so
     * receivers can turn it back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts are sent with CATEGORY_DEFAULT; loaded and saved carry EXTRA_FILENAME, expanded
     * carries EXTRA_PLAYLIST_ID, and error carries EXTRA_STATUS plus whichever of filename or
     * playlist id is known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file and key holding the last status name written by setStatus, read
     * back by readStatus from any context.
     */
    static final String PREFS_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320299.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance: load and expand replace it on success, expand
     * and save read it, and other code can set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent updates it on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader or expander of the job in progress; volatile so onStartCommand and onDestroy on
     * the main thread see the instances the worker created and can cancel them.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent; load checks it after reading, and expand checks it before starting.
     */
    private volatile boolean cancelled;

    /**
     * Returns whatever load, expand or setCurrentPlaylist last stored, or null if none has run in
     * this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Gets the saved status of the playlist manager service (it may not actually still be running).
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_STATUS)) {
                String valueAsString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name; setStatus only ever writes enum names.
                statusValue = PlaylistStatus.valueOf(valueAsString);
            }
        }

        return statusValue;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last
     * write even after the service has stopped; a process killed mid-load leaves LOADING behind.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = readStatus(contextWrapper);
        return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = readStatus(contextWrapper);
        return (statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = readStatus(contextWrapper);
        return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio320299_PlaylistManager() {
        super("Audio320299_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is writing, so it is left alone; the expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel the loader while the playlist is being saved.
            if (null != fileLoader && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns null when opening fails, the load is cancelled or the file is stale, setting STALE,
     * NOT_FOUND or ERROR_LOADING along the way, except on cancel, which the caller detects.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before opening so a cancel arriving during open or read can mark
        // this loader.
        fileLoader = new Playlist.PlaylistLoader();
        if (null != fileLoader) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                fileLoader.open(this, filename);

                // Check if cancelling.
                if (fileLoader.hasFailed() || fileLoader.isCancelled()) {
                    // A failure without a cancel sets ERROR_LOADING. On a cancel this returns null
                    // without setting a status, and the cancel check in onHandleIntent then
                    // reports CANCELLED_LOADING.
                    if (!fileLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Check that the loaded playlist is not too old.
                long fileAge = currentTime - fileLoader.timestamp;
                // maxAgeMillis of zero or less turns the check off. With the default of one day
                // (86,400,000 ms), a file stamped 25 hours ago has age 90,000,000 and is STALE; a
                // timestamp ahead of the clock gives a negative age and is also STALE.
                if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                    // File is too old so report it without actually loading the playlist.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // File is not too old so go ahead and load it.
                playlist = fileLoader.read(this);
                // FRESH is set only after read returns, so an exception from read leaves NOT_FOUND
                // or ERROR_LOADING instead.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e1) {
                // FileNotFoundException extends IOException, so it must be caught first to be told
                // apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it, then broadcasts PLAYLIST_SAVED; a null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so cancel targets this saving loader, which onDestroy leaves
            // alone while status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                // SAVED is written before the broadcast, so a receiver calling readStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);

                Intent saveCompleteIntent = new Intent();
                saveCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveCompleteIntent.putExtra(
                        EXTRA_FILENAME, filename);
                sendBroadcast(saveCompleteIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached from the failed precondition and from a caught IOException, since the success
        // path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences copy together: the field feeds broadcast extras, the
     * preferences copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers set the error status first; a null filename or
     * id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent or an unknown action does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; passing 0 or less loads the file
                // regardless of age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // Rejected before any loader exists, so loadPlaylist always receives a non-empty
                // name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Did someone cancel?
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Overwrites any status loadPlaylist set, so a cancelled load reports
                    // CANCELLED_LOADING even if the file was already read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The result becomes the current playlist before the broadcast, so a
                        // receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, letting receivers tell a stale file from a missing one.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, so a load or setCurrentPlaylist must
                // come first; without one the job ends with ERROR_EXPANDING and an error carrying
                // no ids.
                final Playlist unexpanded = currentPlaylist;
                String playlistId = null;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // A missing resource id stays 0, which getStringArray rejects with
                // Resources.NotFoundException; that is caught below and ends in ERROR_EXPANDING.
                final int playlistFilesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename other than the empty string; a
                // missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel that arrived before this job started stops it here without building an
                // expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else {
                    if (unexpanded != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Assigned to the field before expand runs so a cancel or onDestroy
                            // during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (null != expander) {
                                try {
                                    // The four arrays are read in order; any missing one throws
                                    // before expand is called, leaving playlist null.
                                    String[] files = resources.getStringArray(playlistFilesResId);
                                    String[] titles = resources.getStringArray(playlistTitlesResId);
                                    String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);

                                    // Playlist properties.
                                    expander.version = unexpanded.version;

                                    // expand receives the four arrays and build returns the new
                                    // Playlist; the old one stays current until the success branch
                                    // below.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Cancellation is checked first, so a cancel during expansion reports
                // CANCELLED_EXPANDING even if a playlist was built, and that playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before broadcasting, and
                        // the save below writes this same object.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                    }

                    // Save runs only after EXPANDED is broadcast, so listeners see EXPANDED and
                    // then SAVING followed by SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before reading the extra so isSavingOrExpanding reports true as soon as this
                // job starts; savePlaylist sets it again on its valid path.
                setStatus(PlaylistStatus.SAVING);

                Intent saveIntent = intent;
                final String filename = saveIntent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at this moment, which may be the result of an
                // earlier expand.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests here, before they are queued, so that a running job sees them.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives, while a queued job
            // may still be running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so if this instance handles a later load
                // or expand, that job also ends as cancelled.
                cancelled = true;
                if (null != fileLoader) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the loader or expander
                // again unless a save is in progress.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and later reaches onHandleIntent,
        // where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
