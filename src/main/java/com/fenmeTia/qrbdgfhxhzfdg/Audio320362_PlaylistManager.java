/*
 * Runs playlist loading, expansion and saving as intents queued to this service's worker thread.
 * The current playlist lives in a static field shared with the package accessors. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll progress through readStatus and the is… helpers without binding. Results go
 * out as broadcasts: loaded, not loaded, expanded, saved, or a generic error that carries the
 * status name. EXPAND and SAVE work on whatever playlist an earlier LOAD or setPlaylist left in
 * memory, and CANCEL is acted on in onStartCommand.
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
 * Loads playlists from source file (asynchronously).
 * Expands playlists using string array resources.
 * Saves playlists (asynchronously).
 * Keeps in-memory copy of current playlist.
 */
public class Audio320362_PlaylistManager extends IntentService {

    // actions
    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.SAVE";
    /**
     * Unlike the other actions, CANCEL takes effect in onStartCommand as soon as it is delivered,
     * not when its turn comes in the intent queue.
     */
    public static final String ACTION_CANCEL =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.action.CANCEL";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a cancel but yields no playlist, with EXTRA_STATUS and
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used for cancels, missing parameters, and expand or save failures; the filename or playlist
     * id is attached only when known.
     */
    public static final String BROADCAST_ERROR =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager.broadcast.ERROR";

    // broadcast parameters
    private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    // intent parameters
    private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read by LOAD, which defaults it to 86,400,000 ms (24 hours); zero or a negative value turns
     * the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * If EXPAND gets no value for any of the four resource-id extras, the id is 0, getStringArray
     * throws NotFoundException, and the expansion ends as ERROR_EXPANDING unless it was cancelled.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename is not the empty string; a null filename passes this test,
     * and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // preferences
    private static final String PREF_FILE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320362.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel command and never cleared in this instance, so every later LOAD or EXPAND
     * handled by the same instance reports a cancel.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives.
     */
    private static Playlist playlist;

    /*
	 * Properties
	 */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    /*
     * Utility methods
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the preference is missing or holds "UNKNOWN". Otherwise it uses
        // valueOf, which needs a constant name; setStatus writes only name() values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusAsString;
            // The assignment inside the condition keeps the stored text for valueOf, so the
            // preference is read once.
            if (prefs.contains(PREF_STATUS)
                    && !PlaylistStatus.UNKNOWN.name().equals(statusAsString = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()))) {
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Constructor
     */
    public Audio320362_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio320362_PlaylistManager");
    }

    /*
     * Overrides
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // saving is left to finish
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                // The loader is cancelled by writing its state directly, as onStartCommand does;
                // loadPlaylistFile and the LOAD branch then see it through isCancelled.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within one service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the extras are checked, so observers see the attempt
                // even when the filename is missing.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Any of three cancel signals gives CANCELLED_LOADING and discards a playlist
                    // that was read. One signal is an expander cancelled during an earlier EXPAND
                    // in this instance.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The in-memory playlist is replaced only on success; a failed or
                                // cancelled load keeps the previous one. loadPlaylistFile has
                                // already stored FRESH.
                                playlist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // filename param missing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here; broadcastError then leaves out the filename
                    // extra.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local reference keeps expansion on one playlist even if setPlaylist runs
                // meanwhile.
                Playlist playlistToExpand = this.playlist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    // The id is captured early because the error broadcasts after expansion need
                    // it.
                    String id = playlistToExpand.id;
                    final int resourcesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel already requested skips all resource reading.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            // read input arrays from resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // while expand runs.
                                expander =
                                        new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    try {
                                        // All four arrays are read before expand is called, so one
                                        // bad id skips expansion and leaves expandedPlaylist null.
                                        // Author, description and image are carried over from the
                                        // source playlist.
                                        String[] tmpFiles = resources.getStringArray(resourcesId);
                                        String[] tmpTitles = resources.getStringArray(titlesResId);
                                        String[] tmpDescriptions = resources.getStringArray(descriptionsResId);
                                        String[] tmpTrackTypes = resources.getStringArray(trackTypesResId);
                                        expander.author = playlistToExpand.author;
                                        expander.description = playlistToExpand.description;
                                        expander.image = playlistToExpand.image;
                                        expandedPlaylist = expander.expand(tmpFiles, tmpTitles, tmpDescriptions, tmpTrackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    }
                    // A cancelled expander beats a result, so a playlist that was built is still
                    // discarded and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            // When saving follows, savePlaylist replaces EXPANDED with SAVING and
                            // then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no playlist in memory there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the in-memory playlist; a null playlist or a missing or empty filename
                // ends as ERROR_SAVING.
                savePlaylist(this.playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a job
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Command to cancel all operations of this service
                this.cancelRequested = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a pending or running loader
                // (unless saving) or expander.
                stopSelf();
            }
        }
        // The superclass still queues every intent, including CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Implementation methods
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts built afterwards carry the new status; commit
        // writes synchronously, so readStatus sees the value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each load, kept in the field so cancel requests can reach it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before opening, so the file's age is measured from the start
                // of the load.
                final long currentTime = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A failed header sets ERROR_LOADING; a cancel returns null with the status unchanged.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // cancelled or failed
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // The difference is compared with a millisecond limit. For example, a
                    // timestamp 25 hours old gives 90,000,000, which is above the default
                    // 86,400,000, so the result is STALE and null.
                    final long secondsSinceLastUpdate = (currentTime - this.loader.timestamp);
                    if (maxAgeMillisecs > 0 && (secondsSinceLastUpdate < 0 || secondsSinceLastUpdate > maxAgeMillisecs)) {
                        // the file is too old (or dated in the future)
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        // FRESH follows whatever read returns, so a null result would be broadcast
                        // as NOT_LOADED with status FRESH.
                        playlist = this.loader.read(this);
                    }
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means onDestroy, which sees SAVING, lets this save finish.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell cancels, missing
     * input and failures apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
