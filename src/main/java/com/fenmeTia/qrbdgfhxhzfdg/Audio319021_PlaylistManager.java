package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService worker thread.  The current playlist is kept
 * in a static field, the service status is stored in shared preferences, and results are sent as broadcasts.
 */
public class Audio319021_PlaylistManager extends IntentService {
    
    /**
     * Set after a successful load or expand, or through setPlaylist; a failed, stale or cancelled
     * request leaves the previous playlist in place.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Mirrors the last status written by setStatus; other components read the shared preferences
     * copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is only ever set
     * to true, so later load and expand requests on this instance report cancellation.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader fileTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;
    
    public Audio319021_PlaylistManager() {
        super("Audio319021_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
        return cachedPlaylist;
    }
    
    static void setPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it too, because an expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    // Loads a playlist from the given file.  When maxAge is positive, a file older than maxAge
    // milliseconds (or with a modification time in the future) is reported as stale and not loaded.
    private Playlist loadPlaylist(String fileName, long maxAge) {
        
        Playlist playlist = null;
        
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                long newTime = System.currentTimeMillis();
                fileTask.open(this, fileName);
                // A cancelled read that throws nothing sets no status here and returns null, so
                // the caller's LOADING status remains; a failed one sets ERROR_LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long fileChangedTime = fileTask.timestamp;
                    long oldTime = fileChangedTime;
                    long fileAge = newTime - oldTime;
                    
                    // With the one-day default of 86,400,000 ms, a file changed 25 hours ago has
                    // fileAge 90,000,000 and is STALE. A negative age, from a modification time in
                    // the future, is also STALE.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = fileTask.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Carries the current status so receivers can tell which failure happened, which means callers
     * set the status first. The file name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(Audio319021_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        
        if (playlist_id != null) {
            intent.putExtra(Audio319021_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        
        sendBroadcast(intent);
    }
    
    // Saves a Playlist object to the given file.
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING.
        if (playlist != null && fileName != null && !(("").equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver calling isSaving already
                // gets false.
                this.setStatus(PlaylistStatus.SAVED);
                
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.sendBroadcast(savedIntent);
                
                // Skips the error path below. An IOException from write falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, fileTask is not marked cancelled, so a write in progress
        // keeps its state.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Requests are handled one at a time on the worker thread. Each branch stores its in-progress
     * status before doing any work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Load playlist case
                this.setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra(Audio319021_PlaylistManager.EXTRA_FILENAME);
                // The default is 60*60*24*1000 = 86,400,000 ms, one day. Zero or less turns the
                // age check off.
                long maxAge = intent.getLongExtra(Audio319021_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                
                if (fileName != null && !(("").equals(fileName))) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is dropped and not cached.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(Audio319021_PlaylistManager.EXTRA_FILENAME, fileName);
                            
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra holds what loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        broadcastIntent.putExtra(Audio319021_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio319021_PlaylistManager.EXTRA_FILENAME, fileName);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name goes out as an ERROR broadcast, not as
                    // PLAYLIST_NOT_LOADED.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist case
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getPlaylist();
                if (playlist != null) {
                    // Each id must name a string array resource. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. savePlaylist then reports ERROR_SAVING
                    // for it.
                    final boolean saveAfterExpanding = !("").equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Kept for the error broadcasts below, where expandedPlaylist may be null.
                    String lastStationId = playlist.id;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expandTask != null) {
                                try {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    // Copies the metadata the expander constructor does not take, so
                                    // the expanded playlist keeps it.
                                    expandTask.author = playlist.author;
                                    expandTask.created = playlist.created;
                                    expandTask.description = playlist.description;
                                    expandTask.version = playlist.version;
                                    expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    
                    // A cancel that arrives during the expand overrides its result, and the cache
                    // keeps the unexpanded playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastStationId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast. With saveAfterExpanding, the
                        // status then moves on to SAVING and ends at SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = expandedPlaylist;
                            expandedBroadcastIntent.putExtra(Audio319021_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            this.sendBroadcast(expandedBroadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastStationId);
                    }
                } else {
                    // Without a cached playlist there is nothing to expand, and no id for the
                    // error broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intent.getAction())) {
                // Save playlist case
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the cached playlist, not one carried by the intent. An empty cache ends in
                // ERROR_SAVING.
                Playlist playlist = getPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null && Audio319021_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }
    
    /** Shared preferences file holding the service status. */
    private static final String PREFERENCES_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager";
    
    /** Shared preferences key of the service status. */
    private static final String PREFERENCE_STATUS = "STATUS";
    
    /** An intent action to load a Playlist from a file. */
    private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.LOAD";
    
    /** An intent action to expand the current Playlist with the tracks from string array resources. */
    private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.EXPAND";

    /** An intent action to save a Playlist to a file. */
    private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.SAVE";
    
    /** An intent action to cancel any loading, expanding, or saving; i.e. stop service. */
    private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.action.CANCEL";

    /** Broadcast sent when a playlist has been saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast sent when loading, expanding or saving failed or was cancelled. */
    private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.ERROR";

    /** Broadcast sent when a playlist has been loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast sent when a playlist could not be loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast sent when a playlist has been expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** An intent extra field containing a playlist file name. */
    private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

    /** An intent extra field containing the ID of a playlist. */
    private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    /** The status of the playlist manager. */
    private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    /** An intent extra field containing a resource ID of a string array of audio files. */
    private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";

    /** An intent extra field containing a resource ID of a string array of audio titles. */
    private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    
    /** An intent extra field containing a resource ID of a string array of audio descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** An intent extra field containing a resource ID of a string array of track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** An intent extra field used to determine whether a playlist should be saved upon successful expansion. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** Maximum age in milliseconds of a playlist file before it is considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
}
