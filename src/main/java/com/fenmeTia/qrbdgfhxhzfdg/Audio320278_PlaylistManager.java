/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome by broadcast. A load opens a saved playlist file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. On success it
 * becomes the process-wide current playlist, which a later expand builds on from string-array
 * resources and a save writes to a file. Every phase goes through setStatus, both into a volatile
 * field and into private shared preferences, so other components can poll it through the static
 * getStatus helpers. A cancel intent is acted on as soon as it arrives, marking the loader and
 * expander cancelled so the worker reports a CANCELLED status instead of a result.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio320278_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance and carries the playlist from a load to a later
     * expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only from onStartCommand; the worker checks it at the load and expand checkpoints.
     */
    private volatile boolean cancelled;
    private final static String NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320278.PlaylistManager";

    public final static String ACTION_LOAD = NAME + ".action.LOAD";
    public final static String ACTION_EXPAND = NAME + ".action.EXPAND";
    public final static String ACTION_SAVE = NAME + ".action.SAVE";
    public final static String ACTION_CANCEL = NAME + ".action.CANCEL";

    public final static String PLAYLIST_LOADED_BROADCAST = NAME + ".broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED_BROADCAST = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED_BROADCAST = NAME + ".broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_EXPANDED_BROADCAST = NAME + ".broadcast.PLAYLIST_EXPANDED";
    public final static String ERROR_BROADCAST = NAME + ".broadcast.ERROR";

    /**
     * Key in the preferences file named NAME; setStatus writes it and getStatus reads it.
     */
    private final static String PREF_STATUS = "STATUS";
    public final static String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, loads use 86400000 ms, which is 24 hours.
     */
    public final static String EXTRA_MAX_AGE_MS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted copy rather than the field, so callers need no running instance; UNKNOWN
     * when nothing has been written yet. setStatus only ever stores enum names, which valueOf maps
     * back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio320278_PlaylistManager.NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers does its own preferences read, so two separate calls can see different
     * values if the worker changes status between them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio320278_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio320278_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone, so only a load is cut short here; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the expander cancel.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist requestedTrackList;
        final String filename;
        int filesResId;
        int descrsResId;
        int titlesResId;
        int typesResId;
        Playlist expandedPlaylist;
        String[] files;
        String[] descrs;
        String[] titles;
        String[] types;
        String playlistId;
        boolean save;
        Intent playlistIntent;
        Resources resources;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
                // A null or empty name fails without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    requestedTrackList = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrived during the read
                // discards any result and replaces whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (requestedTrackList != null) {
                    playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    // Assigned before the broadcast so a receiver calling getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = requestedTrackList;
                    this.sendBroadcast(playlistIntent);
                }
                else {
                    playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(playlistIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an already current playlist; without one it fails at once, with
                // neither a filename nor an id in the error.
                requestedTrackList = currentPlaylist;
                if (requestedTrackList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = requestedTrackList.id;
                // Missing resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, which is caught below and leaves expandedPlaylist
                // null, giving ERROR_EXPANDING.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the emptiness test here; savePlaylist then rejects it and
                // broadcasts ERROR_SAVING after the EXPANDED broadcast.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if ((resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(requestedTrackList.id, requestedTrackList.name);
                    if (expander != null) {
                        try {
                            files = resources.getStringArray(filesResId);
                            descrs = resources.getStringArray(descrsResId);
                            titles = resources.getStringArray(titlesResId);
                            types = resources.getStringArray(typesResId);
                            // The current playlist's metadata is handed to the expander along with
                            // its id and name before the tracks are added.
                            expander.author = requestedTrackList.author;
                            expander.category = requestedTrackList.category;
                            expander.description = requestedTrackList.description;
                            expander.image = requestedTrackList.image;
                            expandedPlaylist = (expander.expand(files, titles, descrs, types)).build();
                        }
                        catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A cancel that arrived during expansion wins over a built playlist, so the result
                // is dropped and currentPlaylist is left as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    currentPlaylist = expandedPlaylist;
                    sendBroadcast(playlistIntent);
                    // The save runs after EXPANDED is broadcast, so listeners get a separate SAVED
                    // or ERROR broadcast, and the stored status moves from EXPANDED to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
            return;
        }
    }

    /**
     * Writes through a new PlaylistLoader that replaces the loader field, so a later cancel or
     * onDestroy sees this save's loader. Success returns early with a SAVED broadcast; bad input
     * and an IOException both fall through to the single error path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here too because the expand path reaches this method without passing through the
            // SAVE action, and SAVING keeps onDestroy from cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            Intent savedPlaylistIntent;
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedPlaylistIntent = new Intent();
                    savedPlaylistIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(savedPlaylistIntent);
                    return;
                }
                catch (IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the header is valid, not cancelled and young enough. Status ends as
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged on a cancel.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to now, taken before open. Example:
                    // with the 24-hour default and a timestamp 25 hours old, age is 90000000,
                    // above 86400000, so STALE and null. A future timestamp gives a negative age
                    // and is also stale; a maximum of zero or less turns the test off.
                    long age = now - loader.timestamp;
                    if (maximumAgeMilliseconds > 0 && (age < 0 || age > maximumAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.read(this);
                        // FRESH is set after read returns, whatever read returned.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    // When open reported a cancel, neither branch sets a status, so it stays
                    // LOADING until the caller's cancel check replaces it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Updates the field and the preferences copy together. commit writes synchronously, so the
     * stored value is in place before any broadcast that follows, and a receiver calling getStatus
     * sees the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(Audio320278_PlaylistManager.NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components install a playlist directly, so an expand or save can run without a
     * load through this service.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio320278_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Puts the current status into EXTRA_STATUS, so callers must call setStatus with the failure
     * reason first; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(errorIntent);
    }
}
