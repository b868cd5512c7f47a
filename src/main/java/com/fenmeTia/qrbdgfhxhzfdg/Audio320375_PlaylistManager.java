/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file if it is young
 * enough. EXPAND builds a fuller playlist from the current one plus string-array resources named
 * in the intent. SAVE writes the current playlist to a file. A single static playlist is shared by
 * these jobs and by other classes, so a LOAD or EXPAND normally comes before an EXPAND or SAVE.
 * Each step records a status in a field and in private SharedPreferences, which the static
 * readStatus and is* helpers query, and each outcome is announced by broadcast; CANCEL is acted on
 * in onStartCommand on the main thread through volatile fields the worker checks.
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
 * An IntentService that manages Playlists.
 *
 * @see android.app.IntentService
 */
public class Audio320375_PlaylistManager extends IntentService {

    /**
     * Currently loaded Playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the current Playlist.
     * 
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
    
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores one. EXPAND and SAVE
        // both read this value, so each reports an error while it is null.
        return currentPlaylist;
        
    }

    /**
     * Playlist file reader/writer.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status of the last task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * True if the current task has been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Loads a Playlist from a file.
     * 
     * @param filename the name of the file 
     * @param maxAgeMillisecs maximum age in milliseconds of a 
     *             file that can be loaded
     * @return the loaded Playlist
     */
    private Playlist loadPlaylist(final String filename, 
                    final long maxAgeMillisecs) {

        // Stays null for every outcome except a fresh file that reads without error; the caller
        // tells the cases apart through the status.
        Playlist result = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread,
        // can mark this loader cancelled while it works.
        this.playlistFile = new Playlist.PlaylistLoader();

        if (this.playlistFile != null) {

            try {

                // The file's age is measured from this moment, taken before open.
                long now = System.currentTimeMillis();

                this.playlistFile.open(this, filename);
                
                // A cancelled or failed open returns null and sets CANCELLED_LOADING or
                // ERROR_LOADING, so the status does not stay at LOADING.
                if (this.playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.playlistFile.isCancelled()) {
                
                    if (!this.playlistFile.hasFailed()) {
                    
                        // Example: a timestamp two hours old gives 7,200,000 ms. A negative age
                        // means the timestamp lies after now.
                        long fileAge = now - this.playlistFile.timestamp;
                        
                        // A limit of zero or less turns the age check off. Otherwise, with the
                        // default of 86,400,000 ms (24 hours), an age of 7,200,000 passes and the
                        // file is read, while an age of 90,000,000 (25 hours) or any negative age
                        // falls to STALE.
                        if (maxAgeMillisecs <= 0L
                                        || ((fileAge >= 0L) 
                                                        && (fileAge <= maxAgeMillisecs))) {
                            
                            // If read throws, FRESH is never set and the IOException handler below
                            // records ERROR_LOADING instead.
                            result = this.playlistFile.read(this);
                            
                            setStatus(PlaylistStatus.FRESH);
                            
                        } else {
                            
                            // A stale file is reported but not read, so the result stays null and
                            // onHandleIntent sends PLAYLIST_NOT_LOADED carrying this status.
                            setStatus(PlaylistStatus.STALE);
                        
                        }
    
                    }
                
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for NOT_FOUND to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                
                e.printStackTrace();
                
                // Also reached when read fails after a successful open.
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return result;

    }

    /**
     * Reads the current status from the central SharedPreferences 
     * repository.
     * 
     * @param context the current context
     * @return the current status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        
        // Returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // The same preferences file and STATUS key that setStatus writes, so any component can
        // read the worker's progress without binding to the service.
        SharedPreferences prefs = 
                        context.getSharedPreferences(
                                        "com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                                                        + "PlaylistManager", 
                                        Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains("STATUS")) {
            
            // setStatus stores each constant's name(), which valueOf turns back into that same
            // constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                            PlaylistStatus.UNKNOWN.name()));
            
        }
        
        return result;
        
    }

    /**
     * Sets the currently loaded Playlist.
     * 
     * @param newPlaylist Playlist to set
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        
        // Lets other classes replace the playlist that the next EXPAND or SAVE works on.
        currentPlaylist = newPlaylist;
        
    }

    /**
     * Saves a Playlist to a file.
     * 
     * @param playlist the Playlist to save
     * @param filename the filename of the file to save it to
     */
    private void savePlaylist(final Playlist playlist, 
                    final String filename) {

        // A null playlist, a null filename and an empty filename are each rejected before any
        // loader is made, giving ERROR_SAVING.
        if (playlist == null 
                        || filename == null 
                        || "".equals(filename)) {
        
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            // Called after setStatus so the broadcast carries ERROR_SAVING; the filename extra is
            // left out when the name is null.
            broadcastError(filename, null);
            
        } else {
            
            // Stored before writing so isSaving reports true while save runs, and so onDestroy
            // leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            
            // The loader wraps the playlist to be written; the field is replaced so onDestroy and
            // onStartCommand see this loader.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            
            if (this.playlistFile != null) {
                
                try {
                    
                    this.playlistFile.save(this, filename);
                    
                    // Reached only if save returned without throwing, so PLAYLIST_SAVED is sent
                    // only for a completed write.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                                    + "PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Extra keys use a prefix without the Audio320375 part that action names
                    // carry, so receivers must read them by these exact strings.
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager"
                                    + ".extra.FILENAME", filename);
                    sendBroadcast(intent);
                    
                } catch (IOException e) {
                
                    e.printStackTrace();
                    
                    // Replaces SAVING so isSaving stops reporting a save in progress.
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);

                }
            
            }
            
        }
        
    }

    /**
     * Sets the status.
     * 
     * @param newStatus new status
     */
    private void setStatus(final PlaylistStatus newStatus) {

        // The field is written first because broadcastError and the PLAYLIST_NOT_LOADED broadcast
        // read it, not the preferences.
        this.status = newStatus;
        
        SharedPreferences prefs =
                        getSharedPreferences(
                                        "com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                                                        + "PlaylistManager", 
                                        Context.MODE_PRIVATE);

        if (prefs != null) {
        
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                
                editor.putString("STATUS", newStatus.name());
                
                // commit writes before returning, so the status is stored by the time setStatus
                // returns and the next step begins.
                editor.commit();
                
            }
            
        }
        
    }

    /**
     * Broadcasts an error status.
     * 
     * @param filename file name or null
     * @param playlistId playlist ID or null
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        
        // Callers set the status first, since the STATUS extra is taken from the in-memory field
        // at this point.
        Intent intent = new Intent();
        
        intent.setAction(
                        "com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                                        + "PlaylistManager.broadcast.ERROR");
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager"
                        + ".extra.STATUS", status.name());
        
        // Each optional extra is added only when given: LOAD errors pass a filename, EXPAND errors
        // a playlist id, and a missing current playlist passes neither.
        if (filename != null) {
            
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager"
                            + ".extra.FILENAME", filename);
            
        }
        
        if (playlistId != null) {
            
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager"
                            + ".extra.PLAYLIST_ID", playlistId);
            
        }
        
        sendBroadcast(intent);

    }

    /**
     * Returns true if playlist expanding is is progress.
     * 
     * @param ctx the current context
     * @return true if playlist expanding is in progress
     */
    static boolean isExpanding(final android.content.ContextWrapper ctx) {
        
        // Reads the stored status, so it answers for the last job any instance recorded.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
        
    }

    /**
     * Returns true if playlist loading is in progress.
     * 
     * @param ctx the current context
     * @return true if playlist loading or expanding is in progress
     */
    static boolean isLoading(final android.content.ContextWrapper ctx) {
        
        PlaylistStatus status = readStatus(ctx);
        
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // helpers return true.
        return ((status == PlaylistStatus.LOADING) 
                        || (status == PlaylistStatus.EXPANDING));
        
    }

    /**
     * Returns true if playlist saving is in progress.
     * 
     * @param ctx the current context
     * @return true if playlist saving or expanding is in progress
     */
    static boolean isSaving(final android.content.ContextWrapper ctx) {
        
        PlaylistStatus status = readStatus(ctx);
        
        return ((status == PlaylistStatus.SAVING) 
                        || (status == PlaylistStatus.EXPANDING));
        
    }

    /**
     * Default constructor.
     */
    public Audio320375_PlaylistManager() {
        
        // The name passed up labels the worker thread that runs onHandleIntent.
        super("Audio320375_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
        
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        
        // A save in progress is left to finish; any other pending or running load has its state
        // set to CANCELLED.
        if ((this.status != PlaylistStatus.SAVING)) {
            
            if ((this.playlistFile != null)
                            && (this.playlistFile.isPending()
                                 || this.playlistFile.isRunning())) {
             
                this.playlistFile.state = 
                                Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
            }
            
        }
        
        // The expander is cancelled whatever the status, through its own cancel method.
        if ((this.expander != null) 
                        && (this.expander.isPending()
                                        || this.expander.isRunning())) {
            
                this.expander.cancel();
            
        }
        
        // Called last so the cancel marks above are in place before IntentService shuts down its
        // worker.
        super.onDestroy();

    }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE do not
     * overlap each other; only onStartCommand and onDestroy run alongside them.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        Playlist loadedPlaylist;
        Intent broadcastIntent;
        String filename;
        
        if (intent != null) {

            final String action = intent.getAction();

            if (("com.fenmeTia.qrbdgfhxhzfdg.Audio320375.PlaylistManager.action."
                                            + "LOAD").equals(action)) {
                
                // Stored before the filename is checked, so isLoading reports true from the moment
                // the job starts.
                setStatus(PlaylistStatus.LOADING);
                
                filename = 
                                intent.getStringExtra(
                                                "com.fenmeTia.qrbdgfhxhzfdg."
                                                                + "PlaylistManager.extra"
                                                                + ".FILENAME");

                // Without this extra, files up to 86,400,000 ms (24 hours) old are accepted; a
                // value of zero or less accepts any age.
                long maxAge = 
                                intent.getLongExtra(
                                                "com.fenmeTia.qrbdgfhxhzfdg."
                                                                + "PlaylistManager.extra."
                                                                + "MAX_AGE_MILLISECS", 
                                                86400000L);
                
                // A missing or empty filename fails at once, before any loader is made.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    
                    // && binds tighter than ||, so the expander test forms one term. The flag, a
                    // cancelled loader or a cancelled expander left from an earlier EXPAND each
                    // turn the result into CANCELLED_LOADING, even when a playlist was read.
                    if (this.cancelled
                             || (this.playlistFile != null
                                     && this.playlistFile.isCancelled())
                             || (this.expander != null) 
                                            && this.expander.isCancelled()) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else {

                        if (loadedPlaylist != null) {
                        
                            if (loadedPlaylist != null) {

                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                                "com.fenmeTia.qrbdgfhxhzfdg."
                                                                + "Audio320375.PlaylistManager."
                                                                + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared one only here, after the
                                // cancel checks, so a cancelled or failed load leaves the previous
                                // playlist in place.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(
                                                "com.fenmeTia.qrbdgfhxhzfdg."
                                                                + "PlaylistManager.extra"
                                                                + ".FILENAME",
                                                filename);
                                sendBroadcast(broadcastIntent);
                        
                            }
                            
                        } else {
                            
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fenmeTia."
                                            + "qrbdgfhxhzfdg.Audio320375."
                                            + "PlaylistManager.broadcast"
                                            + ".PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded. The status may be STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.fenmeTia."
                                            + "qrbdgfhxhzfdg.PlaylistManager."
                                            + "extra.STATUS",
                                            status.name());
                            broadcastIntent.putExtra("com.fenmeTia."
                                            + "qrbdgfhxhzfdg.PlaylistManager."
                                            + "extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                            
                        }
                        
                    }
                    
                }
                
            } else if (("com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                            + "PlaylistManager.action.EXPAND").equals(action)) {
                
                // Set before the source is checked, so isLoading and isSaving both report true for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a setCurrentPlaylist call from another thread cannot
                // swap the source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                
                if (sourcePlaylist != null) {

                    // Captured up front so the error broadcasts below can name the source
                    // playlist.
                    String playlistId = sourcePlaylist.id;

                    Playlist expandedPlayList = null;

                    // Each resource id defaults to 0, which is not a valid resource id. A missing
                    // extra makes getStringArray throw Resources.NotFoundException below, and the
                    // job ends with ERROR_EXPANDING.
                    int filesResId = 
                            intent.getIntExtra(
                                            "com.fenmeTia.qrbdgfhxhzfdg."
                                                 + "PlaylistManager.extra.FILES_RES_ID", 
                                            0);
                    int titlesResId = 
                            intent.getIntExtra(
                                            "com.fenmeTia.qrbdgfhxhzfdg."
                                                            + "PlaylistManager.extra."
                                                            + "TITLES_RES_ID", 0);
                    int descriptionsResId = 
                            intent.getIntExtra(
                                            "com.fenmeTia.qrbdgfhxhzfdg."
                                                            + "PlaylistManager.extra."
                                                            + "DESCRIPTIONS_RES_ID", 
                                            0);
                    int trackTypesResId = 
                            intent.getIntExtra(
                                            "com.fenmeTia.qrbdgfhxhzfdg."
                                                            + "PlaylistManager.extra."
                                                            + "TRACK_TYPES_RES_ID", 
                                            0);

                    
                    filename =
                                    intent.getStringExtra(
                                                    "com.fenmeTia."
                                                                    + "qrbdgfhxhzfdg.PlaylistManager."
                                                                    + "extra.FILENAME");
                    
                    boolean saveAfterExpanding = false;
                    
                    // A null filename passes this test too. If SAVE_AFTER_EXPANDING is set,
                    // savePlaylist later rejects the null name with ERROR_SAVING, after the
                    // PLAYLIST_EXPANDED broadcast.
                    if (!"".equals(filename)) {
                        
                        saveAfterExpanding = 
                                        intent.getBooleanExtra(
                                                        "com.fenmeTia."
                                                                        + "qrbdgfhxhzfdg.PlaylistManager."
                                                                        + "extra.SAVE_AFTER_EXPANDING", 
                                                        false);
                        
                    }
                    
                    // A cancel received before the resources are read stops the job here, before
                    // any expander is created.
                    if (this.cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else {

                        if (sourcePlaylist != null) {

                            Resources resources = getResources();

                            if (resources != null) {

                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs; it replaces any expander from an earlier
                                // job.
                                this.expander = new Playlist.PlaylistExpander(
                                                sourcePlaylist.id,
                                                sourcePlaylist.name);

                                if (this.expander != null) {

                                    try {
                                        String[] urls = resources
                                                        .getStringArray(
                                                                        filesResId);
                                        String[] titles = resources
                                                        .getStringArray(
                                                                        titlesResId);
                                        String[] descriptions = resources
                                                        .getStringArray(
                                                                        descriptionsResId);
                                        String[] trackTypes = resources
                                                        .getStringArray(
                                                                        trackTypesResId);

                                        // The expander is created with only the id and name, so
                                        // the rest of the source's metadata is copied across
                                        // before expanding.
                                        this.expander.description = 
                                                        sourcePlaylist.description;
                                        this.expander.author = 
                                                        sourcePlaylist.author;
                                        this.expander.version = 
                                                        sourcePlaylist
                                                                        .version;

                                        expandedPlayList = 
                                                        this.expander
                                                                        .expand(urls,
                                                                                        titles,
                                                                                        descriptions,
                                                                                        trackTypes)
                                                                        .build();
                                    } catch (Resources.NotFoundException e) {
                                        // A missing resource leaves expandedPlayList null, which
                                        // is reported below as ERROR_EXPANDING.
                                        e.printStackTrace();
                                    }

                                }

                            }

                        }
                        
                    }

                    // A cancel that arrived during the expansion is reported here
                    if ((this.expander != null) 
                                    && (this.expander.isCancelled())) {
                      
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                      
                    } else if (expandedPlayList != null) {
                      
                        // Set before the optional save, which then moves the status on to SAVING,
                        // and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
            
                        if (expandedPlayList != null) {

                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                          "com.fenmeTia.qrbdgfhxhzfdg."
                                                         + "Audio320375.PlaylistManager."
                                                         + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers are
                            // told, so a receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = expandedPlayList;
                            broadcastIntent.putExtra(
                                          "com.fenmeTia.qrbdgfhxhzfdg."
                                                        + "PlaylistManager.extra"
                                                        + ".PLAYLIST_ID",
                                        expandedPlayList.id);
                            sendBroadcast(broadcastIntent);

                        }
                      
                        if (saveAfterExpanding) {
                       
                            // Saves the expanded playlist within this same job rather than through
                            // a separate SAVE intent.
                            savePlaylist(expandedPlayList, filename);
                      
                        }
                        
                    } else {
                      
                        // Reached when no expanded playlist was built, for example when a resource
                        // array is missing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                      
                    }
                    
                } else {
                    
                    // There is no current playlist to expand, so the error broadcast carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    
                }
                
                
            } else if (("com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                            + "PlaylistManager.action.SAVE").equals(action)) {
                
                // savePlaylist sets SAVING again for a valid name, or replaces it with
                // ERROR_SAVING otherwise.
                setStatus(PlaylistStatus.SAVING);
                
                filename = 
                                intent.getStringExtra(
                                                "com.fenmeTia.qrbdgfhxhzfdg."
                                                                + "PlaylistManager.extra"
                                                                + ".FILENAME");

                // Saves whatever the shared playlist is at this moment, so a null one ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                
                
            } else if (("com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                            + "PlaylistManager.action.CANCEL").equals(action)) {
                
                // Handled in onStartCommand
                
            }
            
        }

    }

    /**
     * Runs on the main thread for each start, before the intent is queued, which lets CANCEL reach
     * a job the worker is busy with.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, 
                    final int startId) {

        if ((intent != null)) {
            
            final String action = intent.getAction();
            
            if (("com.fenmeTia.qrbdgfhxhzfdg.Audio320375."
                            + "PlaylistManager.action.CANCEL").equals(action)) {
                
                // Volatile, so the worker sees it; onHandleIntent checks it after a load and
                // before an expansion.
                this.cancelled = true;
                
                if (this.playlistFile != null) {

                    // Marks the loader cancelled through its state; loadPlaylist and
                    // onHandleIntent test isCancelled on it afterwards.
                    this.playlistFile.state = 
                                    Playlist.PlaylistLoader.LoaderState.CANCELLED;                        

                }
                
                if (this.expander != null) {
                    
                    this.expander.cancel();
                    
                }
                
                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // step.
                stopSelf();
                
            }
            
        }
        
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent keeps an
        // empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
        
    }

}
