/*
 * Runs queued playlist requests (load, expand, save, cancel) on a background worker thread,
 * keeping one static current playlist and reporting each outcome by broadcast. onHandleIntent
 * dispatches by action: load reads a file through Playlist.PlaylistLoader subject to an age limit,
 * expand rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it, and save writes the current playlist out. Cancel
 * requests are caught in onStartCommand on the main thread while work continues on the worker,
 * which is why the flag, loader and expander are volatile. Progress is written by setStatus to
 * private shared preferences, where the static getStatus helpers read it.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is used to asynchronously load, expand and save playlists
 * used by the application.
 */
public class Audio320428_PlaylistManager extends IntentService {

    // Current playlist, if any.
    private static Playlist currentPlaylist;

    // Task (if any) currently processing playlist files
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only while handling an expand request, then read from the main thread by onDestroy and
     * onStartCommand to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Flag indicating whether service has been cancelled
    private volatile boolean cancelled;

    // Indicates overall status of service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Intent broadcasts sent by the service
    private static final String ACTION_MOD_BROADCAST = "com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.broadcast.";
    /**
     * Every broadcast built from these actions also gets Intent.CATEGORY_DEFAULT, so receivers
     * must filter on both the action and that category.
     */
    private static final String ACTION_ERROR = ACTION_MOD_BROADCAST + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_MOD_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_MOD_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_MOD_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_MOD_BROADCAST + "PLAYLIST_EXPANDED";

    // Service actions
    private static final String ACTION_MOD_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager.action.";
    private static final String ACTION_EXPAND = ACTION_MOD_ACTION + "EXPAND";
    private static final String ACTION_LOAD = ACTION_MOD_ACTION + "LOAD";
    private static final String ACTION_SAVE = ACTION_MOD_ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION_MOD_ACTION + "CANCEL";

    // Extra parameters can be provided by start command
    private static final String EXTRA_MOD_PARAM = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.";
    /**
     * This prefix lacks the Audio320428 segment that the action prefixes use, so senders and
     * receivers must use these constants rather than rebuild the key strings.
     */
    private static final String EXTRA_FILENAME =  EXTRA_MOD_PARAM + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =  EXTRA_MOD_PARAM + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_MOD_PARAM + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_MOD_PARAM + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_MOD_PARAM + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_MOD_PARAM + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_MOD_PARAM + "STATUS";
    /**
     * The value is in milliseconds; onHandleIntent defaults it to one day when the extra is
     * absent.
     */
    private static final String EXTRA_MAX_AGE_MILLIS =  EXTRA_MOD_PARAM + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_MOD_PARAM + "SAVE_AFTER_EXPANDING";

    // To keep track of the status of the service, we use shared
    // preferences as a storage facility
    private static final String PREFS_MOD_FILE =  "com.fenmeTia.qrbdgfhxhzfdg.Audio320428.PlaylistManager";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio320428_PlaylistManager() {
        super("Audio320428_PlaylistManager");
    }

    /**
     * Gets the current playlist, if any.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives a single service instance until a load or
        // expand succeeds or setCurrentPlaylist replaces it.
        return currentPlaylist;
    }

    /**
     * Loads a playlist.
     *
     * @return The playlist (if successfully loaded)
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Opens the file first to get its timestamp and reads the body only if it is young enough.
        // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
        // exceeds the limit, giving STALE and null. A timestamp in the future (negative age) is
        // also STALE, and a limit of zero or less turns the check off.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
                try {
                    // The time is taken before open, so the time spent opening does not count
                    // toward the playlist's age.
                    long currentTime = System.currentTimeMillis();
                    loader.open(this, filename);
                    // If the loader was cancelled or failed, this returns null; a cancel leaves the
                    // status at LOADING and a failure sets ERROR_LOADING.
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        long playlistAge = currentTime - loader.timestamp;
                        if (maxAgeInMillisecs > 0L
                                && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            // If read throws an IOException, FRESH is never set and the catch
                            // below records ERROR_LOADING instead.
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
        }
        return playlist;
    }

    /**
     * Gets the playlist status from storage.
     *
     * @return The playlist status (if stored); otherwise {@code PlaylistStatus.UNKNOWN}<br>
     * You can check the returned status against PlaylistStatus values EXPANDING,
     * LOADING, or SAVING to see if the service is currently doing that work.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The stored value survives across service instances, so it reflects the last setStatus
        // call until the next one. valueOf throws IllegalArgumentException if the stored string is
        // not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
                = context.getSharedPreferences(PREFS_MOD_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast. A null filename is left out of that broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy checks for SAVING so that it does
            // not cancel this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The early return after this broadcast keeps a successful save from falling
                // through to the error path.
                Intent saved = new Intent();
                saved.setAction(ACTION_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field, which broadcastError and the not-loaded broadcast read, and the
     * preferences, which other components poll. commit writes synchronously, so the new value is
     * stored before the worker moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_MOD_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the final status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(error);
    }

    /**
     * Indicates whether service is expanding its current playlist.
     *
     * @return true if expanding; false if not expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it can be called from any component with a context, not just
        // the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether service is loading a playlist.
     *
     * @return true if loading or expanding; false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading as well as LOADING itself.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether service is saving a playlist.
     *
     * @return true if saving or expanding; false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts here too, whether or not the expand request asked to save afterwards.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the worker has drained its queue or after stopSelf.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1000*60*60*24 is 86,400,000 ms, one day, which fits in an int before
                // widening to long. Despite the variable name, the value is in milliseconds.
                final long maxAgeInDays = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInDays);
                    // Any cancellation takes precedence: even a successfully read playlist is
                    // dropped, and CANCELLED_LOADING is reported instead.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(ACTION_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);                            
                        }
                    } else {
                        Intent failed = new Intent();
                        failed.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        failed.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        failed.putExtra(EXTRA_STATUS, status.name());
                        failed.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(failed);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local so that setCurrentPlaylist from another
                // thread cannot swap the playlist partway through expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist expanded = null;
                    final String playlistId = current.id;
                    // All four resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply each one; a missing
                    // one ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename, !"".equals(null) is true, so only the boolean extra
                    // decides; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean isSavingAfterExpansion = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes its id and name from the current playlist, and
                            // the success broadcast reports the id of the built playlist.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Carries the creation time and source over from the current
                                    // playlist.
                                    expander.created = current.created;
                                    expander.source = current.source;
                                    // build yields a new Playlist; the original stays current
                                    // until the success branch replaces it.
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Checked before success, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if a result was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent success = new Intent();
                            success.setAction(ACTION_PLAYLIST_EXPANDED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped in before the broadcast, in the same order as the load path.
                            currentPlaylist = expanded;
                            success.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(success);
                        }
                        // Runs after the EXPANDED broadcast, so the stored status goes from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (isSavingAfterExpansion)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // When currentPlaylist is null, savePlaylist goes straight to ERROR_SAVING, so
                // SAVING is stored only briefly.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander still running rather than waiting its turn behind them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to the IntentService queue; a queued cancel
        // does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
