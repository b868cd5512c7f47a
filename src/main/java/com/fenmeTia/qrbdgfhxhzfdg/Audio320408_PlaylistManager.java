/*
 * Runs playlist requests on the worker thread of an IntentService, which handles queued intents
 * one at a time: load a playlist file, expand the current playlist from string-array resources,
 * and save it back to a file. Each outcome goes out as a broadcast carrying the filename, playlist
 * id or status name. The status is also persisted to shared preferences, so other components can
 * query it through the static helpers without binding to the service. Expand and save act on the
 * static current playlist, so a successful load or a setCurrentPlaylist call must come first.
 * Cancel requests arrive on the main thread and reach the worker only through the volatile fields.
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
 * Service that loads, expands and saves playlists on a worker thread and reports the results as broadcasts.
 */
public class Audio320408_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance as long as the process lives. A successful
     * load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    // Volatile variables used by multiple threads within this class.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save. It is kept in a field so that onStartCommand and onDestroy
     * can mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared. Every later load or expand handled by this
     * same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio320408_PlaylistManager() {
        super("Audio320408_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context. A
     * missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPrefs = context
            .getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        
        if (sharedPrefs != null && sharedPrefs.contains(PLAYLIST_STATUS_KEY)) {
            currentStatus = PlaylistStatus.valueOf(PlaylistStatus.class, 
                sharedPrefs.getString(
                    PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        } 
        return currentStatus;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus  currentStatus = getStatus(context); 
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus  currentStatus = getStatus(context); 
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus  currentStatus = getStatus(context); 
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save request will use without
     * loading a file first. There is no synchronization beyond the plain static field.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is busy on the worker. The loader is
     * stopped by setting its state directly, and the expander through cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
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
        // Every intent, including cancel, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {  // Signal the loader and/or expander to stop immediately but do not wait for them to actually stop.
        // While the status is SAVING, the loader is left untouched, so destroying the service does
        // not interrupt a save in progress.
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * Each branch first records a working status so that getStatus reflects it. Any failure is
     * collected in error and reported once at the end, through setStatus followed by
     * broadcastError.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus error = null;
        String filename = null;
        String id = null;
        Playlist playlist = null;
        Intent playlistIntent = null;
        
        if (intent != null) {
            String action = intent.getAction();

            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day. A value of zero or less makes loadPlaylist skip the age
                // check.
                long duration = intent.getLongExtra(MAX_PLAYLIST_AGE_MILLISECS_EXTRA, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    error = PlaylistStatus.ERROR_LOADING;
                }
                if (error == null) {
                    playlist = loadPlaylist(filename, duration);
                    // A cancel that lands during the load wins even if a playlist was read. The
                    // result is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
                        error = PlaylistStatus.CANCELLED_LOADING; 
                    } 
                }
                if (error == null) {
                    if (playlist != null) {
                        playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(FILENAME_EXTRA, filename);
                        sendBroadcast(playlistIntent);
                    } else {
                        playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistIntent.putExtra(STATUS_EXTRA, this.status.name());
                        playlistIntent.putExtra(FILENAME_EXTRA, filename);
                        sendBroadcast(playlistIntent);
                    }
                } else {
                    // The error broadcast reads this.status, so the status must be set before it
                    // is sent.
                    setStatus(error);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever load or setCurrentPlaylist left. When that is
                // null, the error broadcast carries neither an id nor a filename.
                playlist = currentPlaylist;
                boolean save = false;
                if (playlist == null) {
                    error = PlaylistStatus.ERROR_EXPANDING;
                } else {
                    // The id is captured before expansion so that the error broadcast can name the
                    // playlist even if expansion fails.
                    id = playlist.id;
                    // A missing extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException, reported as ERROR_EXPANDING.
                    int filesResId        = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId       = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId   = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename  = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename still passes this test, because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING for it.
                    save = !"".equals(filename) 
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        error = PlaylistStatus.CANCELLED_EXPANDING;
                    } 

                    Resources resources = null;
                    if (error == null) {
                        resources = (playlist != null) ? getResources() : null;
                        if (resources == null) {
                            error = PlaylistStatus.ERROR_EXPANDING;
                        }
                    }
                    if (error == null) {
                        // The expander is stored in the field before it runs, so a cancel or
                        // onDestroy can stop it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander == null) { 
                            error = PlaylistStatus.ERROR_EXPANDING;
                        }
                    }
                    if (error == null) {
                        try {
                            // If any of the four ids is missing, the NotFoundException is caught
                            // below and becomes ERROR_EXPANDING.
                            String[] files        = resources.getStringArray(filesResId);
                            String[] titles       = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes   = resources.getStringArray(trackTypesResId);

                            // The expander is built from only the id and name, so these fields are
                            // copied over from the current playlist.
                            expander.category = playlist.category;
                            expander.source  = playlist.source;
                            expander.version = playlist.version;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            error = PlaylistStatus.ERROR_EXPANDING;
                        }
                        if (playlist == null) {
                            error = PlaylistStatus.ERROR_EXPANDING;
                        }
                    }
                    // A cancel during expansion overrides any other error, and the expanded result
                    // is discarded.
                    if (expander != null && expander.isCancelled()) { 
                        error = PlaylistStatus.CANCELLED_EXPANDING; 
                    }                       
                }
                if (error == null) {
                    if (playlist != null) {
                        // When save is set, savePlaylist then moves the status from EXPANDED to
                        // SAVING, and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        sendBroadcast(playlistIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(error);
                    broadcastError(null, id);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename is reported by savePlaylist as
                // ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opens and is fresh enough to read. Otherwise it
     * returns null and leaves its reason in the status: STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader is cancelled without failing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long duration) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();             
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not add
                // to the measured age.
                long now = System.currentTimeMillis();                  
                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // With now = 90,000,000 and timestamp = 3,600,000, the age is 86,400,000
                    // ms, exactly one day, which still counts as fresh. A negative age (modified
                    // later than now) is stale unless duration is zero or less.
                    long timestamp = now - loader.timestamp;
                    if (duration <= 0 || 
                        (timestamp >= 0 && timestamp <= duration)) 
                    {
                        // If read throws an IOException, the catch below sets ERROR_LOADING and
                        // FRESH is never recorded.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else { 
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or an empty filename up front. A successful write sends the saved
     * broadcast, and a failed one sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field while the status is SAVING, which onDestroy checks
            // so that it does not cancel the write.
            loader = new Playlist.PlaylistLoader(playlist);              
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(FILENAME_EXTRA, filename);
                    sendBroadcast(playlistIntent);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Adds the filename and playlist id extras only when they are non-null. The status name comes
     * from the last setStatus call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(errorIntent);
    }
        
    /**
     * commit writes synchronously, so any getStatus call made after this returns sees the new
     * value. The write happens on the calling thread, which here is the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
            
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Shared by getStatus and setStatus.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager";
    /**
     * The value stored under this key is PlaylistStatus.name(). Renaming an enum constant makes
     * values already stored unreadable by getStatus.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    // one day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * These request actions are matched in onHandleIntent, and CANCEL_ACTION also in
     * onStartCommand.
     */
    private static final String LOAD_PLAYLIST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320408.PlaylistManager.broadcast.ERROR";

    /**
     * This key is used both in request intents and in every broadcast that names a file.
     */
    private static final String FILENAME_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long number of milliseconds. A value of zero or less disables the age check.
     */
    private static final String MAX_PLAYLIST_AGE_MILLISECS_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a boolean that defaults to false. It is honoured only when the filename extra is not
     * empty.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
