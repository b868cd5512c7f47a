/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a broadcast. Every status change goes into an instance field and into private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. The current
 * playlist is held in a static field. LOAD sets it, EXPAND reads and replaces it, and SAVE writes
 * it to a file, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist call. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag the loader or expander while an
 * intent is still being processed.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320469_PlaylistManager extends IntentService {
    private static final String _PREF_STATUS_NAME = "STATUS";

    private static final String _PLAYLIST_MANAGER_PKG = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager";

    private static final String _ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.action.LOAD";
    private static final String _ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.action.EXPAND";
    private static final String _ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.action.SAVE";
    private static final String _ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.action.CANCEL";

    private static final String _BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String _BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String _BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String _BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String _BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320469.PlaylistManager.broadcast.ERROR";

    private static final String _PLAYLIST_MANAGER_EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String _PLAYLIST_MANAGER_EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    private static final String _PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    private static final String _PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String _PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    private static final String _PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String _PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String _PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String _PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours in milliseconds (24 * 60 * 60 * 1000). LOAD uses it when the intent has no max-age
     * extra.
     */
    private static final long _DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with any code that calls the
     * static accessors.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio320469_PlaylistManager() {
        super("Audio320469_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Stored values always come from
     * setStatus via status.name(), so valueOf gets a valid constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(_PLAYLIST_MANAGER_PKG, MODE_PRIVATE);

        if (prefs != null && prefs.contains(_PREF_STATUS_NAME)) {
            String status = prefs.getString(_PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pls) {
        loadedPlaylist = pls;
    }

    /**
     * EXPANDING counts here and also in isLoading, so an expansion in progress reports both as
     * saving and as loading.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not interrupted. A pending or
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, _DEFAULT_MAX_AGE_MILLISECS);

                // With a null filename, the error broadcast carries only the ERROR_LOADING status
                // and no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                Intent broadcast;

                // This is checked after the load, so a playlist read before a cancel arrived is
                // thrown away and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is set before sendBroadcast, so receivers can fetch
                        // it with getLoadedPlaylist.
                        setLoadedPlaylist(loadedPlaylist);

                        broadcast.putExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                } else {
                    broadcast = new Intent();
                    broadcast.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    broadcast.putExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                    sendBroadcast(broadcast);
                }
            } else if (_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already loaded. Without one the result is
                // ERROR_EXPANDING with no id extra.
                Playlist before = getLoadedPlaylist();

                if (before == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = before.id;

                // Missing extras default to 0. getStringArray(0) then throws
                // Resources.NotFoundException, which is caught below and leaves pls null, giving
                // ERROR_EXPANDING.
                final int filesResourceId = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                final int titlesResourceID = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceID = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceID = intent.getIntExtra(_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Only an empty string disables saving. A null filename with the flag set still
                // reaches savePlaylist, which rejects it and reports ERROR_SAVING after the
                // EXPANDED broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist pls = null;

                // A CANCEL that arrived before this point skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, before.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The new expander keeps the loaded playlist's id and name. Author,
                        // description and image are copied across below so the expanded playlist
                        // keeps them.
                        expander = new Playlist.PlaylistExpander(before.id, before.name);

                        if (expander != null) {
                            try {
                                final String[] filesArray = resources.getStringArray(filesResourceId);
                                final String[] titlesArray = resources.getStringArray(titlesResourceID);
                                final String[] trackDescriptionsArray = resources.getStringArray(descriptionsResourceID);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResourceID);

                                expander.author = before.author;
                                expander.description = before.description;
                                expander.image = before.image;

                                pls = expander.expand(filesArray, titlesArray, trackDescriptionsArray, trackTypesArray).build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // A cancel during expand discards the built playlist, and the old one stays in the
                // static field.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pls != null) {
                    // EXPANDED is stored and the static playlist is replaced before any save.
                    // Receivers therefore see PLAYLIST_EXPANDED first, then SAVED or an error.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (pls != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        setLoadedPlaylist(pls);

                        broadcast.putExtra(_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, pls.id);

                        sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(pls, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (_ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds. A null playlist or filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME);

                savePlaylist(getLoadedPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // The loader is flagged by setting its state directly, and the expander through
                // cancel(). onHandleIntent checks both after its long-running step.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. All but a
     * cancel set a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loaded = null;

        // Replacing the field lets onDestroy and CANCEL reach the loader that this load is using.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the playlist's age.
                long timeBefore = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled open returns null without changing the status. onHandleIntent then
                // detects the cancel and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // This is the playlist's age when loading began. Example: maxAge 86400000 and
                    // a timestamp 90000000 ms before timeBefore give a delta of 90000000, which is
                    // larger, so the result is STALE. A timestamp in the future gives a negative
                    // delta and is also STALE. A maxAge of 0 or less turns the check off.
                    long deltaTime = timeBefore - loader.timestamp;

                    // if a maximum age has been set then check to see if the loaded
                    // playlist has expired

                    if (maxAgeMilliSecs > 0 && (deltaTime < 0 || deltaTime > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is read. A stale one returns null without a read.
                        loaded = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it. Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Every broadcastError call comes after a setStatus, because the error intent carries the
     * current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // keep the status in shared preferences
        // so that it can be read with getStatus

        SharedPreferences sharedPref = getSharedPreferences(_PLAYLIST_MANAGER_PKG, MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null ) {
                editor.putString(_PREF_STATUS_NAME, status.name());

                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null. Receivers must
     * treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Setting SAVING first makes onDestroy leave the new loader running while the file is written.
     */
    private void savePlaylist(Playlist pls, String filename) {
        if (pls != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader that wraps pls replaces the field, so a later CANCEL targets this save.
            loader = new Playlist.PlaylistLoader(pls);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                sendBroadcast(broadcast);
                // A successful save returns here. Invalid input and an IOException both fall
                // through to the ERROR_SAVING broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
