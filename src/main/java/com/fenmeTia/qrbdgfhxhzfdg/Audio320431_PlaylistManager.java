/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * queued intent at a time, and reports each outcome by broadcast. LOAD reads a file into the
 * static loaded playlist, EXPAND rebuilds that playlist from four string-array resources and can
 * then save it, and SAVE writes the loaded playlist to a file. Each step records its progress
 * through setStatus, which both keeps it in a field and persists it to shared preferences so other
 * components can query it through readStatus and the static is-helpers. A CANCEL intent is acted
 * on in onStartCommand on the main thread, flagging the running loader or expander while the
 * worker is busy.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320431_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread,
     * hence volatile; nothing here clears it, so every later intent this instance handles sees it
     * set.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * volatile keeps the reference visible across threads.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so the playlist outlives a single service instance and is what EXPAND and SAVE work
     * on after an earlier LOAD or a call to setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320431_PlaylistManager() {
        super("Audio320431_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the read was cancelled or
     * failed. A failed read sets ERROR_LOADING; a cancelled one sets no status here, so the
     * caller's LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        // Assigned to the field before open so a CANCEL arriving mid-read can flag this loader.
        this.loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (this.loader != null) {
            try {
                // Taken before open, so the time spent opening does not count towards the file's
                // age.
                long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    long ageInMillisecs = now - this.loader.timestamp;
                    // A maxAge of zero or less turns the check off; a negative age, where the
                    // stored timestamp is ahead of the clock, also counts as stale. With the
                    // default max of 86400000 and a file written 90000000 ms ago, the age exceeds
                    // the max and STALE is returned.
                    if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return loadedPlaylist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the value persisted by setStatus rather than the field, so it works from any context
     * even when no service instance exists; UNKNOWN is returned until a status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws on a string that is not an enum name, but setStatus only ever stores
            // name() values.
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null file name fails at once with ERROR_SAVING and an error
     * broadcast carrying whatever file name was given.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so onDestroy sees this loader; because the status is SAVING,
        // onDestroy leaves it to finish.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
                playlistSavedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the persisted status is in place before any broadcast sent
     * after this call and readers polling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers report the last persisted status, which may still read LOADING, EXPANDING or
     * SAVING if the service stopped without writing a later status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when it is pending or running and no save is in progress, so a
        // write under way is not interrupted by the service shutting down.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.LOAD".equals(action)) {
                // Written before validation so a query during the load sees LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller supplies no max age.
                long maxAgeInMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMillisecs);
                // Cancellation is checked before the result, so a CANCEL during the read ends as
                // CANCELLED_LOADING even if some playlist was returned.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        setLoadedPlaylist(loadedPlaylist);
                        playlistLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(playlistLoadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND as set in loadPlaylist.
                    playlistNotLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(playlistNotLoadedIntent);
                    return;
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD; without one it ends in
                // ERROR_EXPANDING with no playlist id at the bottom of this branch.
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // All four ids must be supplied, because 0 is not a valid resource id for
                    // getStringArray; a missing one ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its remaining metadata below, so only the track lists come
                            // from the resources.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.image = playlist.image;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel arriving while expand ran wins over any result it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent;
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                            setLoadedPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion first; savePlaylist then moves the status on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING when no playlist is
                // loaded or no file name was given.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread even while onHandleIntent is busy, so the
        // flags set here reach a load or expand already under way instead of waiting in the queue.
        if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service once the queue drains, and onDestroy then cancels anything
            // still pending.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
