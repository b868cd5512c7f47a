/*
 * Runs playlist load, expand and save requests as an IntentService, so LOAD, EXPAND and SAVE
 * intents are handled one at a time on its worker thread. Each request updates the static
 * in-memory playlist and reports its outcome as a broadcast. Progress is written as a
 * PlaylistStatus name to a private SharedPreferences file, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read it from any ContextWrapper. CANCEL is acted on in
 * onStartCommand on the calling thread, which flags the volatile loader and expander that the
 * worker thread created. EXPAND needs a playlist already in memory, from an earlier LOAD or
 * setPlaylist, and can chain into a save.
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
 * The ACTION strings select the work in onHandleIntent, the BROADCAST strings are the actions of
 * the intents it sends back, and the EXTRA keys are shared by both directions.
 */
public class Audio320351_PlaylistManager extends IntentService {
    /**
     * Private preferences file holding a single PlaylistStatus name under STATUS_PREFS_KEY_STATUS,
     * written by saveStatus and read by getStatus.
     */
    public static final String STATUS_PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager";
    public static final String STATUS_PREFS_KEY_STATUS = "STATUS";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.LOAD";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.EXPAND";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.SAVE";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.action.CANCEL";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320351.PlaylistManager.broadcast.ERROR";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    public static final String COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so a loaded or expanded playlist stays available through getPlaylist after this
     * service instance has stopped.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio320351_PlaylistManager() {
        // The name is passed to IntentService, which gives it to the worker thread.
        super("Audio320351_PlaylistManager");
    }

    /**
     * @return the current Playlist that's in memory.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist Sets the current Playlist that's in memory.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if we're in the middle of expanding a playlist
     *
     * @param cw the Context to look in.
     * @return true if we're in the middle of expanding a playlist
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component without a reference to the service.
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if we're in the middle of loading a playlist
     *
     * @param cw the Context to look in.
     * @return true if we're in the middle of loading a playlist
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING also counts as loading, so callers see one busy state for the whole expand
        // request.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if we're in the middle of saving a playlist
     *
     * @param cw the Context to look in.
     * @return true if we're in the middle of saving a playlist
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING also counts as saving, because an expand sent with SAVE_AFTER_EXPANDING ends
        // by writing a file.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY_STATUS)) {
            // The stored string is always an enum name written by saveStatus, so valueOf maps it
            // back to the same constant.
            ps = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void loadPlaylist(Intent intent) {
        final String filename = intent.getStringExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME);
        // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        final long maxAgeMilliSecs = intent.getLongExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        Playlist playlist = null;

        // Both null and empty names are rejected; the error broadcast carries ERROR_LOADING and
        // has no FILENAME extra when the name is null.
        if (filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_LOADING);

            broadcastError(filename, null);
        } else {
            // load it
            playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked after the load returns, because a CANCEL arriving on the main thread can
            // flag the flag, the loader or the expander while the load is still running.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // The status is left as FRESH from the inner load. The playlist becomes
                    // current before the broadcast is sent, so receivers that call getPlaylist see
                    // the new one.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // save playlist in memory
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }

                return;
            } else {
                // The inner load returned null, and the status field already holds the reason that
                // the inner load recorded.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Sends STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                return;
            }
        }
    }

    private void expandPlaylist(Intent intent) {
        // A snapshot of the static, so a setPlaylist call made during expansion does not change
        // which playlist is expanded or which id is reported.
        final Playlist currentlyLoadedPlaylist = currentPlaylist;
        final String previousPlaylistId;
        Playlist newPlaylist = null;

        if (currentlyLoadedPlaylist != null) {
            previousPlaylistId = currentlyLoadedPlaylist.id;

            // All four ids must be supplied. 0 is never a valid resource id, and getStringArray
            // throws NotFoundException for it, which ends in ERROR_EXPANDING.
            final int filesResId = intent.getIntExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Saving happens only when the flag is set and the filename is not empty; a null
            // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));

            // A CANCEL that arrived before this request started stops it before any resources are
            // read.
            if (cancelled) {
                newPlaylist = null;

                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, (currentlyLoadedPlaylist != null ? currentlyLoadedPlaylist.id : null));
                return;
            } else if (currentlyLoadedPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {

                    // Stored in the field before expand runs, so a CANCEL handled in
                    // onStartCommand or onDestroy can call cancel on it mid-expansion.
                    expander = new Playlist.PlaylistExpander(currentlyLoadedPlaylist
                            .id, currentlyLoadedPlaylist.name);
                    if (expander != null) {
                        try {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // Copies the descriptive fields of the current playlist, so the
                            // expanded playlist keeps them.
                            expander.name = currentlyLoadedPlaylist.name;
                            expander.author = currentlyLoadedPlaylist.author;
                            expander.description = currentlyLoadedPlaylist.description;
                            expander.category = currentlyLoadedPlaylist.category;

                            // the main work!
                            newPlaylist = expander.expand(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray).build();
                        } catch (Resources.NotFoundException e) {
                            // newPlaylist stays null here, which leads to ERROR_EXPANDING below.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Tested before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
            // if build returned a playlist, and the in-memory playlist is left unchanged.
            if (expander != null && expander.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, previousPlaylistId);
                return;
            }

            if (newPlaylist != null) {
                // If a save follows, the status moves on to SAVING and then to SAVED or
                // ERROR_SAVING, and a second broadcast is sent.
                saveStatus(PlaylistStatus.EXPANDED);

                if (newPlaylist != null) {
                    // The expanded playlist replaces the current one before the broadcast, whose
                    // PLAYLIST_ID extra is the new id rather than previousPlaylistId.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // save playlist in memory
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }

                return;
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, previousPlaylistId);
                return;
            }
        } else {
            // There is no playlist in memory, so there is nothing to expand and no id to report.
            saveStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, null);
            return;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch writes the in-progress status first, so getStatus reports LOADING, EXPANDING
        // or SAVING for the whole time the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);

                loadPlaylist(intent);
            } else if (COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                expandPlaylist(intent);
            } else if (COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is in memory; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled here so running work can be stopped right away
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker thread may be inside open, read or
            // expand, so it sets the shared volatile flags that those steps check.
            if (COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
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

        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, which
        // has no work to do for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so a file write in progress is allowed to
        // finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Replaces the shared field, so CANCEL and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started, not from when reading finished.
                final long now = System.currentTimeMillis();
                loader.open(
                        this, filename);

                if (!loader
                        .isCancelled() && !loader
                        .hasFailed()) {
                    // Example: a file stamped 25 hours ago gives an age of 90,000,000 ms, which is
                    // more than 86,400,000, so the file is marked STALE, read is skipped and null
                    // is returned.
                    long age = now - loader.timestamp;

                    // A limit of zero or less turns the age check off. A negative age means the
                    // stamp is later than now, and it counts as stale.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);

                        saveStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // Cancelled and failed opens return null and are told apart by the status they
                    // record.
                    saveStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null
                && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist being saved and replaces the shared field, so
            // onDestroy sees the SAVING status and leaves it running.
            loader = new Playlist.PlaylistLoader(
                    playlist);

            if (loader != null) try {
                loader.save(this, filename);

                // SAVED is recorded before the broadcast, so receivers that read getStatus see the
                // finished state.
                saveStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Covers a null playlist, a null or empty filename, and an IOException, and all three
        // report ERROR_SAVING.
        if (!saved) {
            saveStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void saveStatus(final PlaylistStatus status) {
        // The field is set first, because broadcastError and the NOT_LOADED broadcast read the
        // status from it.
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever saveStatus last recorded, so callers must record the error
        // status before calling this.
        broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(COM_FENMETIA_QRBDGFHXHZFDG_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
