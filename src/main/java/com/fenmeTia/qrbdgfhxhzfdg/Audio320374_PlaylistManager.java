/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and publishes each result as a broadcast. The loaded or expanded playlist is kept in a static
 * field that activities read through getCurrentPlaylist(). Every step writes its PlaylistStatus
 * both to an in-memory field and to private shared preferences, so readStatus() and the isXxx
 * helpers can query progress from another component. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it sets volatile flags and cancels the live loader or expander that
 * the worker thread checks after its long steps.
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

public class Audio320374_PlaylistManager extends IntentService {

	/**
	 *  PlaylistManager Activity/Service Interface
	 *  --------------------------------------------
	 *  Service Actions
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.LOAD
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.EXPAND
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.SAVE
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.CANCEL
	 *
	 *  --------------------------------------------
	 *  Service Extras
	 *
	 *  Extras that are read from the Intent by action.
	 *
	 *  'LOAD':
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS  (default 1 day: 86400000)
	 *
	 *  'EXPAND':
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME
	 *
	 *  'SAVE':
	 *
	 *  Saves the current static playlist to the given file.
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME
	 *
	 *  'CANCEL':
	 *
	 *  --------------------------------------------
	 *  Service Broadcasts
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_LOADED
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_SAVED
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_EXPANDED
	 *  com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.ERROR
	 *
	 *  ***************
	 *
	 *  ERROR:
	 *  ---
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME (if available)
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID (if available)
	 *
	 *  SAVED:
	 *  ---
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME
	 *
	 *  PLAYLIST_LOADED:
	 *  ---
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME
	 *
	 *  PLAYLIST_NOT_LOADED:
	 *  ---
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME
	 *
	 *  PLAYLIST_EXPANDED
	 *  ---
	 *
	 *  com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID
	 *
	 *  ***************
	 */

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVEAFTEREXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the persisted status; both readStatus() and
     * saveStatus() must use this name and the key below, or readers see UNKNOWN.
     */
    private static final String PREFS_PACKAGE_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320374.PlaylistManager";
    private static final String PREF_STATUSTOKEN = "STATUS";

    /**
     * Shared by every instance and by callers of the static accessors; LOAD and EXPAND replace it
     * only on success, so a failed request leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by saveStatus(); broadcasts read EXTRA_STATUS from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio320374_PlaylistManager() {
        super("Audio320374_PlaylistManager");
    }

    /**
     * Set the current static local playlist from any thread that wants to.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

    /**
     * Get the current static local playlist from any thread that wants to.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; otherwise converts the stored enum name
     * back with valueOf, which round-trips because saveStatus() stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper svcOrActivity) {
        PlaylistStatus psRet = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;

        prefs = svcOrActivity.getSharedPreferences(PREFS_PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUSTOKEN)) {
                psRet = PlaylistStatus.valueOf(prefs.getString(PREF_STATUSTOKEN, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return psRet;
    }

    /**
     * Each helper reads the persisted status afresh, so it reflects the last committed
     * saveStatus() call from the service.
     */
    static boolean isExpanding(ContextWrapper svcOrActivity) {
        return (readStatus(svcOrActivity) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper svcOrActivity) {
        PlaylistStatus ps = readStatus(svcOrActivity);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper svcOrActivity) {
        PlaylistStatus ps = readStatus(svcOrActivity);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING first, so isLoadingOrExpanding() is true from here until
            // loadPlaylist() or the error path overwrites it.
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of
                // zero or less turns off the staleness check in loadPlaylist().
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000) ;
                Playlist newPlaylist = null;

                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else { // Have filename to load from
                    newPlaylist = loadPlaylist(filename, maxAge);
                }
                // Cancellation is checked after the load returns, because a CANCEL can arrive on
                // the main thread while loadPlaylist() is running; a cancelled load is reported as
                // an error even if a playlist was read.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if the loader was cancelled.
                    if (newPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist() sees the new playlist; the
                            // status stays FRESH as set by loadPlaylist().
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                return; // Nothing else to do with the found or not found results
            }

            if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local so the whole expand works from one
                // playlist even if setCurrentPlaylist() is called from another thread meanwhile.
                final Playlist thisResourcePlaylist = currentPlaylist;
                if (thisResourcePlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final Resources resources = getResources();

                    String playlistId = thisResourcePlaylist.id;
                    Playlist newPlaylist = null;
                    // All four resource ids are needed. Their default of 0 is never a valid id, so
                    // getStringArray throws Resources.NotFoundException, which ends in
                    // ERROR_EXPANDING.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding happens only when the extra is true and the filename
                    // is not empty; a null filename still reads the extra, and savePlaylist() then
                    // reports ERROR_SAVING.
                    final boolean isSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVEAFTEREXPANDING, false) : false;
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (thisResourcePlaylist != null && resources != null) {
                            // The new expander is stored in the field so onStartCommand() and
                            // onDestroy() can cancel it while expand() runs.
                            expander = new Playlist.PlaylistExpander(thisResourcePlaylist.id, thisResourcePlaylist.version);
                            if (expander != null) {
                                try {
                                    String[] resFiles = resources.getStringArray(filesID);
                                    String[] resTitles = resources.getStringArray(titlesID);
                                    String[] resDescriptions = resources.getStringArray(descriptionsID);
                                    String[] resTrackTypes = resources.getStringArray(trackTypesID);

                                    // Copy the current playlist's settings to the expander
                                    expander.className = thisResourcePlaylist.className;
                                    expander.description = thisResourcePlaylist.description;
                                    expander.name = thisResourcePlaylist.name;
                                    expander.version = thisResourcePlaylist.version;

                                    // If build() gives null, the expand fails below with
                                    // ERROR_EXPANDING.
                                    newPlaylist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before success, so a playlist built by a cancelled
                    // expander is never published or saved.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the persisted status
                        // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING, and
                        // fileLoader is replaced by the saving loader.
                        if (isSave) savePlaylist(newPlaylist, filename);
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current now; with no playlist loaded or expanded yet,
                // savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }

    }

    /**
     * Custom handler to get the CANCEL intent so we know we were cancelled. Then, we
     * call stopSelf() and service shuts down and destroyed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is the only way a CANCEL can
        // reach work that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    // The loader is cancelled by setting its state directly, which its
                    // isCancelled() checks then see.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop, which leads to onDestroy() cancelling any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent() and supplies the return value; CANCEL is a no-op there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * Each case except cancel saves its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Trace for maxAge 86,400,000: a file stamped 100,000 ms before now gives dif 100,000,
        // which is within range, so it is read and marked FRESH; a stamp in the future gives a
        // negative dif and is marked STALE.
        Playlist newPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                fileLoader.open(Audio320374_PlaylistManager.this, filename);
                // open() can end in a cancelled or failed state without throwing, so both states
                // are checked before the timestamp is used.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    if (!fileLoader.isCancelled()) saveStatus(PlaylistStatus.ERROR_LOADING);
                    return newPlaylist;
                }
                long originalLastUpdateLocalMillis = fileLoader.timestamp;
                long dif = now - originalLastUpdateLocalMillis;
                if (maxAge > 0 && (dif < 0 || dif > maxAge)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    newPlaylist = fileLoader.read(this);
                    saveStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException ef) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Validates its inputs, saves with a loader built around the playlist and reports either
     * PLAYLIST_SAVED with the filename or a BROADCAST_ERROR carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);
        // Replaces fileLoader, so a CANCEL during the save marks this saving loader cancelled,
        // while onDestroy() leaves it running because the status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(Audio320374_PlaylistManager.this, filename);
            saveStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store the status and persist it in the shared preferences.
     */
    private void saveStatus(PlaylistStatus status) {
        SharedPreferences.Editor editor = null;

        // The field is updated before the write, so a broadcast sent right after this call carries
        // the new status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUSTOKEN, status.name());
                // commit() writes synchronously, so a readStatus() issued after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Service is shutting down, cancel the running loader (unless saving) and expander.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call saveStatus() first; the
     * filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }
}
