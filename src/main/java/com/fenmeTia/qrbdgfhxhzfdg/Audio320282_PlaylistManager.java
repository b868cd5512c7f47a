package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands playlists in the background and broadcasts
 * notifications and errors if appropriate.
 */
@SuppressWarnings({"nls", "boxing", "SuppressionAnnotation"})
public class Audio320282_PlaylistManager extends IntentService {
    /** Action to load a playlist from the file named in EXTRA_FILENAME. If the
     * file name is missing or loading was cancelled, this will broadcast
     * ACTION_ERROR; if no playlist could be loaded, it will broadcast
     * ACTION_PLAYLIST_NOT_LOADED; otherwise, it will broadcast
     * ACTION_PLAYLIST_LOADED. Set EXTRA_MAX_AGE_MILLISECS to control whether a
     * loaded playlist will be considered too old to return as usable. */
    private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager.action.LOAD";

    /** Action to expand the current playlist with the tracks given by the
     * array resources in EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID. After expanding,
     * it will broadcast ACTION_PLAYLIST_EXPANDED. If there is no current
     * playlist, or it can't be expanded, this broadcasts ACTION_ERROR. Set
     * EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME if you wish to save the
     * expanded playlist to file after completing the expansion. */
    private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager.action.EXPAND";

    /** Action to save the current playlist to the file named in
     * EXTRA_FILENAME. If there is no playlist or file name, or the playlist
     * can't be saved, this will broadcast ACTION_ERROR; otherwise, it will
     * broadcast ACTION_PLAYLIST_SAVED. */
    private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager.action.SAVE";

    /** Action to cancel any current loading or expanding task and stop the
     * service. */
    private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager.action.CANCEL";

    /** Broadcasts ACTION_PLAYLIST_LOADED after successfully loading a playlist.
     * EXTRA_FILENAME will tell you from where it was loaded. */
    private static final String ACTION_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager."
            + "broadcast.PLAYLIST_LOADED";

    /** Broadcasts ACTION_PLAYLIST_NOT_LOADED if the playlist could not be
     * loaded. EXTRA_STATUS will be provided to help identify the cause of this. */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager."
            + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcasts ACTION_PLAYLIST_EXPANDED after successfully expanding a
     * playlist, before it is saved if it will also be saved. The playlist ID
     * will be in EXTRA_PLAYLIST_ID. */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager."
            + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcasts ACTION_PLAYLIST_SAVED after successfully saving a playlist to
     * a file. EXTRA_FILENAME will contain the file name. */
    private static final String ACTION_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager."
            + "broadcast.PLAYLIST_SAVED";

    /** Broadcasts ACTION_ERROR errors. EXTRA_STATUS will contain the error
     * status. If known, EXTRA_FILENAME may contain the file name and
     * EXTRA_PLAYLIST_ID the ID of the playlist in use. */
    private static final String ACTION_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager.broadcast.ERROR";

    /** Extra to contain the status name in the broadcast notifications of
     * failed or cancelled operations. */
    private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    /** Extra to contain the file name of a playlist to load or save. */
    private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

    /** Extra to contain the playlist ID for an expanded list of tracks. */
    private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra to contain an age in milliseconds to check against when loading
     * a playlist (if it is older than this, it will be disregarded; zero or
     * less disables the check). */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra."
            + "MAX_AGE_MILLISECS";

    /** Extra to contain the resource ID of the file names array resource. */
    private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra."
            + "FILES_RES_ID";

    /** Extra to contain the resource ID of the titles array resource. */
    private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra."
            + "TITLES_RES_ID";

    /** Extra to contain the resource ID of the descriptions array resource. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra."
            + "DESCRIPTIONS_RES_ID";

    /** Extra to contain the resource ID of the track types array resource. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra."
            + "TRACK_TYPES_RES_ID";

    /** Extra containing a flag to signal that an additional save should be done
     * after an expansion task completes. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra."
            + "SAVE_AFTER_EXPANDING";

    /** The playlist object that is currently loaded, expanded, or being saved. */
    private static Playlist currentPlaylist = null;

    /** Get the playlist currently being loaded, expanded, or saved. */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance and is shared with any code in
        // the same process that reads or sets it.
        return currentPlaylist;
    }

    /** The status of this playlist manager, to be retained for queries after
     * this service terminates. Whenever the status changes, it will be saved in
     * its preferences and can be accessed from these methods.
     * @see #getStatus(ContextWrapper) */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist loader (used for loading and saving), or null if not
     * used. */
    private volatile Playlist.PlaylistLoader loader = null;

    /** The playlist expander, or null if not used. */
    private volatile Playlist.PlaylistExpander expander = null;

    /** Set to true when cancel has been requested, or false if not. The
     * current task should finish or abandon its work as soon as possible. */
    private volatile boolean cancelled = false;

    // IntentService uses this name for its worker thread; every action below runs on that one
    // thread, one intent at a time.
    public Audio320282_PlaylistManager() {
        super("Audio320282_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled. The loader's state is set directly rather than through a method.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day (DateUtils.DAY_IN_MILLIS, 86,400,000
            // ms) are treated as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // A missing or empty name ends as ERROR_LOADING; a null name is left out of the error
            // broadcast.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

            // Any of the three cancel flags counts, including one on an expander left from an
            // earlier expansion.
            if (!cancelled && (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                if (loadedPlaylist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only a successful, uncancelled load replaces the current playlist; otherwise
                    // the previous one stays.
                    currentPlaylist = loadedPlaylist;

                    loaded.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(loaded);
                } else {
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);

                    sendBroadcast(playlistNotLoaded);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts can name the playlist even when no expanded playlist is
            // produced.
            String playlistId = playlist.id;

            Playlist expanded = null;

            // All four array extras are needed. An ID of 0 is not a valid resource, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name turns saving off. A null name still passes here, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so a CANCEL in onStartCommand, or onDestroy, can reach it
                    // while addTracks runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] otherTrackTypes = resources.getStringArray(trackTypesResId);

                            // Playlist-level details are copied so the expanded playlist keeps them.
                            expander.author = playlist.author;
                            expander.sourceUrl = playlist.sourceUrl;
                            expander.description = playlist.description;
                            expander.image = playlist.image;

                            expanded = expander.expand(files, titles, descriptions, otherTrackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Cancellation wins over a result: even if a playlist was built, the current playlist
            // is not replaced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, so receivers calling getCurrentPlaylist see
                    // the expanded list.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    sendBroadcast(expandedIntent);
                }

                // The save runs after the EXPANDED broadcast, so status then moves on to SAVING
                // and SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expanded, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // A null playlist or a missing file name is reported by savePlaylist as ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    // This runs on the main thread as the intent arrives, so CANCEL takes effect while a task is
    // still running on the worker thread, instead of waiting in the queue behind it. The intent is
    // still passed on and queued, and does nothing in onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service; onDestroy then runs its own cancel checks as well.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /** Load a playlist from a file.
     *
     * <p>If loading fails, is cancelled or the playlist is too old, this will
     * return null; otherwise, it will return the new Playlist object.
     *
     * @param fileName the file name of the playlist to be loaded.
     * @param maxAgeMillis the oldest age allowed for a playlist; older ones
     * will not be used. Zero or less allows any age.
     * @return the loaded Playlist object or null if that failed. */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist newList = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes is not added to the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.open(this, fileName);
                // A cancel leaves the status LOADING; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long modifiedTimeMillis = loader.timestamp;
                long ageMillis = currentTimeMillis - modifiedTimeMillis;

                // && binds before ||. Example: with a max age of 86,400,000 and a file modified
                // 90,000,000 ms ago, the playlist is STALE. A negative age (a modified time in the
                // future) is also STALE unless the check is turned off.
                if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    newList = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException fileNotFoundError) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newList;
    }

    // Read from preferences, so the last status is available from other components after the
    // service has stopped. A stored name that matches no constant makes valueOf throw
    // IllegalArgumentException.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager",
                Context.MODE_PRIVATE);

        // No stored status reads as UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    // Based on the stored status, so a service stopped mid-task keeps reporting LOADING or
    // EXPANDING until the next setStatus.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Lets a playlist be supplied for EXPAND or SAVE without a LOAD.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Save a playlist to a file, and broadcast the result.
     *
     * @param playlist the Playlist to save.
     * @param fileName is the filename to save to. */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because the expand path arrives with status EXPANDED; onDestroy relies on
        // SAVING to leave this save running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a CANCEL can still set this loader's state.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            // Set before the broadcast, so receivers calling getStatus already see SAVED.
            setStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction(ACTION_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);

            saved.putExtra(EXTRA_FILENAME, fileName);

            sendBroadcast(saved);
        } catch (IOException ioError) {
            ioError.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /** Sets the status in memory and in its shared preferences.
     *
     * @param newStatus the status to update */
    private void setStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously, so the stored status matches before any broadcast that
        // follows.
        status = newStatus;

        // This preference file name and the "STATUS" key must match those in getStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320282.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /** Broadcast an error notification with the current status.
     *
     * @param fileName the file in use, or null.
     * @param playlistId the playlist ID for context, or null. */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the broadcast carries the reason.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(errorIntent);
    }
}
