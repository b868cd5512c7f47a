/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. The loaded or expanded
 * playlist is kept in a static field, so other components in the same process can read it with
 * getCurrentPlaylist once the broadcast arrives. Every status change is also written to private
 * shared preferences, so the static isLoading/isExpanding helpers can query progress from any
 * context without holding this service. A cancel request is acted on in onStartCommand on the main
 * thread, through flags and the loader and expander that the worker thread is using.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
*/
public class Audio320338_PlaylistManager extends IntentService {
    /*
     Service to manage playlists; the current playlist is kept in static memory,
     outside any activity.
    */

    // Intent actions, broadcasts and extras

    static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by incoming requests and outgoing broadcasts; EXTRA_FILENAME, for
     * instance, names the file to load or save and is echoed back in the result.
     */
    static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day in milliseconds
    static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

	// Static members

    private static Playlist currentPlaylist;

    /**
     * Shared by every caller in the process; inside this class it is replaced only when a load or
     * expansion succeeds, just before the matching broadcast is sent.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting on a load is told to wait while an
     * expansion is still running.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the name that setStatus last committed; UNKNOWN is returned only when the key has
     * never been written, otherwise the stored name is mapped back through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences
                ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


	// Instance members

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both are created on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel request; nothing in this class clears it afterwards, so later load and
     * expand requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;



	// Service methods

    public Audio320338_PlaylistManager() {
        super("Audio320338_PlaylistManager");
    }

    /**
     * The volatile field feeds the status extra of broadcasts and onDestroy; the preference copy
     * feeds readStatus. commit() writes synchronously, so the value is already stored when this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Update the status in shared preferences too
        SharedPreferences sharedPreferences = getSharedPreferences
                ("com.fenmeTia.qrbdgfhxhzfdg.Audio320338.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This runs on the main thread before the intent is queued, which lets a cancel reach a load
     * or expansion that is still blocking the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Short-circuit and get out of the way if we're cancelling
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // We had better get these long-running tasks sorted
        if (status != PlaylistStatus.SAVING) {
            // A loader is left alone while saving so that onDestroy does not cut off a save; the
            // expander is cancelled whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent the request to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Status becomes LOADING before anything else, so readStatus reports progress while
            // the file is opened.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                // An empty or missing filename fails at once with ERROR_LOADING; the error
                // broadcast carries no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try to load the playlist and broadcast the result
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the loading has been cancelled, set cancelled status
                    if (cancelled || (loader != null && loader.state == Playlist.PlaylistLoader.LoaderState.CANCELLED) || (expander != null && expander.isCancelled())) {
                        // Only a loader in the CANCELLED state counts as cancelled here. A failed
                        // loader is reported with the status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means loadPlaylist left STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING, and the not-loaded broadcast carries that
                        // status.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion reads the current playlist in memory; if there is none, it ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);
                // Try to expand the current playlist and broadcast its ID
                // There should be a current playlist in memory
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = null;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    // All four IDs must be supplied. The default 0 is not a valid resource, and
                    // getStringArray throws for it; the expansion then ends in ERROR_EXPANDING.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; with the save flag set, savePlaylist then
                    // rejects it and the final status is ERROR_SAVING rather than EXPANDED.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before the resources are read, so a cancel that arrived earlier
                    // stops the work and reports CANCELLED_EXPANDING with the playlist ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                try {
                                    String[] tracks = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // The expander is built from the ID and name only, so the
                                    // remaining metadata of the current playlist is copied in
                                    // before expanding.
                                    expander.created = currentPlaylist.created;
                                    expander.sourceUrl = currentPlaylist.sourceUrl;
                                    expander.version = currentPlaylist.version;
                                    expander.folder = currentPlaylist.folder;
                                    playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel during expand() takes priority over any result; otherwise a null
                    // playlist, including one left by a missing resource, gives ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpanded(playlist);
                            // Saving comes after the expanded broadcast, so receivers first see
                            // EXPANDED and then SAVED or an ERROR_SAVING error broadcast for the
                            // same request.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Try to save a playlist
                // There should be a current playlist in memory
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING if the loader is still running.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader is published to the field before opening, so a cancel or onDestroy arriving
        // during open() can mark it cancelled.
        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        if (loader != null) {
            try {
                // The time is taken before open(), so the age is measured from the moment the
                // request started, not from when the file was read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader is still running after open(), neither branch sets a status, so it
                // stays LOADING and null is returned.
                if (!loader.hasFailed() && !loader.isRunning()) {
                    // Check age unless the maximum age is zero or less
                    long loadedAt = loader.timestamp;
                    long age = now - loadedAt;
                    // A maxAge of zero or less accepts any timestamp. With the default 86400000
                    // and a file stamped 3600000 ms earlier, age is 3600000 and the playlist is
                    // read as FRESH; a timestamp later than now gives a negative age and STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Status moves to SAVED or ERROR_SAVING and each outcome is broadcast with the filename; a
     * null playlist, or a null or empty filename, fails without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
            // The field now refers to the saving loader, so a cancel request marks this loader
            // cancelled, while onDestroy leaves it alone because the status is SAVING.
            this.loader = loader;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending so receivers reading getCurrentPlaylist see
        // the new playlist; only the filename goes in the broadcast.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        sendBroadcast(intent);
    }

    /**
     * The status extra is always present; filename and playlist ID are added only when non-null,
     * so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
