/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * with a broadcast. onHandleIntent dispatches on the Intent action to loadPlaylist, the expander
 * code or savePlaylist. Every step goes through setStatus, which updates the in-memory status and
 * mirrors it to SharedPreferences so the static helpers can read it even when the service is not
 * running. The loaded or expanded playlist lives in a static field, so EXPAND and SAVE work on
 * whatever the last LOAD, EXPAND or setPlaylist stored. CANCEL is handled in onStartCommand: it
 * sets a flag and cancels the active loader or expander, and onHandleIntent checks both after its
 * work.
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
 * Intents are queued and handled one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what the two threads share.
 */
public class Audio320462_PlaylistManager extends IntentService {
    
    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // cancellation flag
    private volatile boolean cancelled;
    
    // currently loaded playlist
    private static Playlist currentPlaylist;
    
    // playlist loader
    private volatile Playlist.PlaylistLoader loadTask;
    
    // playlist expander
    private volatile Playlist.PlaylistExpander expandTask;
    
    
    // constructor
    public Audio320462_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(
            Audio320462_PlaylistManager.class.getSimpleName()
        );
    }
    
    // ask if the playlist is being expanded
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component whether or not the service is alive; only EXPANDING counts.
        if(Audio320462_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }
    
    // ask if the playlist is being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio320462_PlaylistManager.readStatus(context);
        
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }
    
    // ask if the playlist is being saved or expanded
    // (saving is invoked after expanding)
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio320462_PlaylistManager.readStatus(context);
        
        // During EXPAND with saving, the status runs EXPANDING, EXPANDED, SAVING, then SAVED or
        // ERROR_SAVING.
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    // get the ContextWrapper's Shared Preferences, and read the service's last status, or return UNKNOWN if it doesn't exist
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The preferences name and the "STATUS" key must match those used in setStatus, or this
        // always returns UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager", MODE_PRIVATE);
        
        if(preferences != null && preferences.contains("STATUS")) {
            // Stored values come from name() in setStatus, so they round-trip; a value that no
            // longer names a constant would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    // get the current playlist from this service
    static Playlist getPlaylist() {
        // Static, so it is shared by every instance of the service and by callers; it is null
        // until a successful load, a successful expansion or setPlaylist.
        return currentPlaylist;
    }
    
    // set the current playlist
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    
    // manage the service's lifecycle
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // stop the loader, unless the playlist is being saved
        if(status != PlaylistStatus.SAVING && loadTask != null && loadTask.isPending()) {
            // An in-progress save also uses loadTask, so the loader is left alone while the status
            // is SAVING.
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // The expander is cancelled whether it has not started or is mid-run, so a running EXPAND
        // sees isCancelled() and reports CANCELLED_EXPANDING.
        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        
        super.onDestroy();
    }
    
    // cancel via an Intent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the Intent arrives, so cancellation takes effect
        // at once instead of waiting behind the queued jobs.
        if(intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            // stop loading and expanding
            if(loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expandTask != null) {
                expandTask.cancel();
            }
            
            // stopSelf() without a start id stops the service, which leads to onDestroy.
            stopSelf();
        }
        // Every Intent, CANCEL included, is still queued for onHandleIntent; CANCEL is ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Intent handler
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            
            // action is LOAD
            if("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the extras are read, so status readers see the job at
                // once.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // The default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, i.e. 24 hours.
                long expiryMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                
                Playlist playlist = null;
                
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, expiryMillis);
                    
                    // Cancellation is checked before the result, so a playlist that was read
                    // before a CANCEL arrived is still reported as cancelled, not loaded. An
                    // expander left over from an earlier EXPAND also counts here.
                    if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        // The status stays FRESH as set by loadPlaylist; the broadcast helper also
                        // stores the playlist in currentPlaylist.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else { // loading failed
                        // A failure that was not a cancellation gets its own broadcast action
                        // rather than the generic ERROR.
                        Intent reportFailIntent = new Intent();
                        reportFailIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reportFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        reportFailIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                        reportFailIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(reportFailIntent);
                    }
                }
                else { // filename is empty or null
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            // action is EXPAND
            else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND does not load anything itself; it works on the static currentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = currentPlaylist;
                
                if(playlist != null) {
                    
                    // The id is captured before the local playlist is replaced or nulled, so error
                    // broadcasts can still name it.
                    String playlistId = playlist.id;
                    
                    // All four ids default to 0, which is never a valid resource, so a missing
                    // extra makes getStringArray throw Resources.NotFoundException and the job
                    // ends as ERROR_EXPANDING.
                    int prototypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    boolean mustSave = !"".equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A CANCEL received earlier by this service instance stops the expansion
                    // before any resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if(playlist != null) {
                        
                        Resources resources = getResources();
                        
                        if(resources != null) {
                            // The expander gets the id and name here; the remaining metadata is
                            // copied onto it before expand runs, so the built playlist keeps it.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            
                            if(expandTask != null) {
                                // expand!
                                try {
                                    // All four arrays are read before expansion, so any missing
                                    // one aborts the whole job.
                                    String[] pFiles = resources.getStringArray(prototypesResId);
                                    String[] pTitles = resources.getStringArray(titlesResId);
                                    String[] pDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] pTypes = resources.getStringArray(trackTypesResId);
                                
                                    expandTask.description = playlist.description;
                                    expandTask.created = playlist.created;
                                    expandTask.author = playlist.author;
                                    expandTask.version = playlist.version;
                                
                                    // build() yields a new Playlist that replaces the local one;
                                    // currentPlaylist only changes if the expansion succeeds.
                                    playlist = expandTask.expand(pFiles, pTitles, pDescriptions, pTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                    playlist = null;
                                }
                            }
                            else { // couldn't create expandTask
                                playlist = null;
                            }
                        }
                        else { // resources is null
                            playlist = null;
                        }
                    }
                    else { // playlist is null
                        playlist = null;
                    }
                    
                    // Cancellation takes precedence over a result, so a cancel during expand()
                    // gives CANCELLED_EXPANDING even if a playlist was built.
                    if(expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    // Saving only runs after a successful expansion, because every failure path
                    // above returns.
                    if(mustSave) {
                        savePlaylist(playlist, filename);
                    }
                }
                else { // playlist is null
                    // There is no playlist to name, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            
            // action is SAVE
            else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and switches to ERROR_SAVING if currentPlaylist
                // is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
            }
            
            // action is CANCEL
            else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled by onStartCommand
            }
        }
    }
    
    
    
    // playlist creation
    
    
    // load the playlist file
    private Playlist loadPlaylist(String filename, long expiryMillis) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it from the main thread
        // while open runs here.
        loadTask = new Playlist.PlaylistLoader();
        
        if(loadTask != null) {
            
            // The time is taken before the file is opened, so time spent reading does not add to
            // the age.
            try {
                // record the time
                long now = System.currentTimeMillis();
                
                // read the file
                loadTask.open(this, filename);
                
                // stop here if the loader was cancelled or failed
                if(loadTask.isCancelled() || loadTask.hasFailed()) {
                    // Returns null; a failure sets ERROR_LOADING, and the caller tells
                    // cancellation from failure.
                    if(loadTask.hasFailed()) {
                        // A cancel leaves the status as LOADING; onHandleIntent sets
                        // CANCELLED_LOADING once it sees the loader's cancelled state.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // calculate age of playlist
                long age = now - loadTask.timestamp;
                
                // if it's too stale, don't return it (return null)
                if(expiryMillis <= 0L || (age >= 0L && age <= expiryMillis)) {
                    // it's new enough: get the decoded playlist
                    playlist = loadTask.read(this);
                    
                    // Reached when expiryMillis <= 0 (no limit) or 0 <= age <= expiryMillis. For
                    // example, with the default of 86,400,000 and a timestamp 3,600,000 ms before
                    // now, the age is 3,600,000 and the playlist is read.
                    setStatus(PlaylistStatus.FRESH);
                }
                else { // stale playlist
                    // This covers an age above the limit, e.g. 90,000,000 > 86,400,000, and also a
                    // negative age from a timestamp later than now.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // The result is non-null only on the fresh path; the status tells the caller why
        // otherwise.
        return playlist;
    }
    
    // save the playlist file
    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is rejected before the status moves to SAVING.
        if(playlist == null || filename == null || "".equals(filename)) { // no playlist or error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // The loader object also does the writing; keeping it in loadTask while the status is
        // SAVING is what makes onDestroy leave it alone.
        setStatus(PlaylistStatus.SAVING);
        
        // prepare the loader
        loadTask = new Playlist.PlaylistLoader(playlist);
        
        if(loadTask != null) {
            
            try {
                loadTask.save(this, filename);
                
                // SAVED is persisted before the broadcast, so receivers that call readStatus
                // already see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    
    
    // manage status and status broadcasts
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves onDestroy and broadcastError within this instance; the preferences
        // serve the static readers.
        status = newStatus;
        
        // write to shared preferences to be able to read if the service isn't running
        SharedPreferences preferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager", MODE_PRIVATE);
        
        if(preferences != null) {
            
            SharedPreferences.Editor editor = preferences.edit();
            
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }
    
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist == null) {
            return;
        }
        
        // announce the load, with the filename
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // set private variable
        currentPlaylist = playlist;
        
        // currentPlaylist is set before sending, so receivers that call getPlaylist() get the new
        // playlist; the Intent itself carries only the filename.
        loadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        
        sendBroadcast(loadedIntent);
    }
    
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }
        
        // announce the expansion, with the playlist ID
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // set private variable
        currentPlaylist = playlist;
        
        // Only the id travels in the Intent; receivers get the expanded playlist through
        // getPlaylist().
        expandedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        
        sendBroadcast(expandedIntent);
    }
    
    
    /**
     * The status has already been set to SAVED by the caller.
     */
    private void broadcastPlaylistSaved(String filename) {
        // announce the save, with the filename
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
    }
    
    
    private void broadcastError(String filename, String playlistId) {
        // broadcast an error
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320462.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so callers must call setStatus before this; filename
        // and id are added only when non-null.
        errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
}
