/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread,
 * and announces each outcome by broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent runs the first three one at a time, while CANCEL is intercepted in onStartCommand
 * on the main thread, so it can flag the running loader or expander while the worker is still
 * busy. Every state change goes through setStatus, which keeps the status both in a field and in a
 * private SharedPreferences file, so the static isLoading, isSaving, isExpanding and readStatus
 * helpers can read it from other components. EXPAND works on the playlist held in the static field
 * that LOAD or setPlaylist filled, and may finish by saving the result.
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
 * Intents are handled one after another on a single worker thread, so a LOAD, EXPAND and SAVE in
 * the same instance never run at the same time.
 */
public class Audio319028_PlaylistManager extends IntentService
{
    /** Actions */
    private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.CANCEL";
    
    /** Broadcasts */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.ERROR";

    /** Extras */
    private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the EXPAND filename is not the empty string; a null filename still reads it
     * and then fails in savePlaylist with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static so the playlist outlives each service instance. LOAD and EXPAND replace it only when
     * they succeed; failures and cancellations leave the previous value in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status. The broadcasts and onDestroy read this field, not
     * the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates the loader and expander, while onStartCommand and
     * onDestroy on the main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset, so once it is true every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio319028_PlaylistManager()
    {
        // The name given to the worker thread.
        super("Audio319028_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     * 
     * @return null if no playlist has been loaded or expanded yet
     */
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setPlaylist(Playlist playlist)
    {
        // The playlist set here becomes the base for the next EXPAND and the one written by SAVE.
        currentPlaylist = playlist;
    }

    /**
     * True for LOADING and also EXPANDING. Reads the persisted value, so it reflects the last
     * status written by any instance, including one that stopped mid-run.
     */
    static boolean isLoading(ContextWrapper context)
    {
        /* Get shared preferences */
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager", Context.MODE_PRIVATE);

        // setStatus is the only writer shown, and it stores enum names, so valueOf below can parse
        // the value; any other string would throw IllegalArgumentException.
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains("STATUS"))
            prevStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", 
                                                    PlaylistStatus.UNKNOWN.name()));
        
        if (prevStatus == PlaylistStatus.LOADING || prevStatus == PlaylistStatus.EXPANDING)
            return true;
        else 
            return false;
    }
    
    /**
     * True for SAVING and also EXPANDING; an EXPAND with the save flag moves on to SAVING once the
     * expansion succeeds.
     */
    static boolean isSaving(ContextWrapper context)
    {
        /* Get shared preferences */
        final SharedPreferences preferences = context.getSharedPreferences(
            "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager", Context.MODE_PRIVATE);
        
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains("STATUS"))
            prevStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", 
                                                    PlaylistStatus.UNKNOWN.name()));
        
        if (prevStatus == PlaylistStatus.SAVING || prevStatus == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }
    
    /**
     * Only EXPANDING counts here, unlike isLoading and isSaving.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        /* Get shared preferences */
        final SharedPreferences preferences = context.getSharedPreferences(
            "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager", Context.MODE_PRIVATE);
        
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains("STATUS"))
            prevStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", 
                                                    PlaylistStatus.UNKNOWN.name()));
        if (prevStatus == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }
    
    /**
     * Returns UNKNOWN when the preference file has no status yet, for example before any intent
     * has been handled.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        /* Get shared preferences */
        final SharedPreferences preferences = context.getSharedPreferences(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager", Context.MODE_PRIVATE);
        
        /* In case of any problem reading status, return unknown (default value) */
        if (preferences == null || !preferences.contains("STATUS"))
            return status;
        
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    
    /**
     * Updates the field first and then persists the value. commit() writes synchronously, so the
     * stored status is already current when the broadcast that follows is received and a listener
     * calls readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        /* Get shared preferences and update status */
        final SharedPreferences preferences = getSharedPreferences(
                    "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        /* Note: onCreate() is called by Android system on service instantiation.
         *       The call is made before the call to onStartCommand() or onHandleIntent().
         */
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so that the playlist still gets written.
        if (status != PlaylistStatus.SAVING)
        {
            // Cancel a running or pending load
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel a running expansion
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    /**
     * Returns the playlist or null, and the status says why. It becomes FRESH on success, STALE
     * for a file that is too old or dated in the future, NOT_FOUND for a missing file, and
     * ERROR_LOADING for a failure. A cancelled loader returns null without a status change, and
     * the caller turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisec)
    {
        Playlist playlist = null;
        // Assigned to the field before open() so a CANCEL arriving meanwhile can mark this loader.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // Taken before opening, so the time spent in open() does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                
                /* Load the playlist data */
                loader.open(this, filename);
                
                // A loader error sets ERROR_LOADING here. The LOAD handler reports a cancelled loader as
                // CANCELLED_LOADING and an error as PLAYLIST_NOT_LOADED.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                /* If last modification check is enabled */
                if (maxAgeInMillisec > 0)
                {
                    /* Calculate the time elapsed since last modification */
                    long agoTime = now - loader.timestamp;
                    // With the default maxAge of 86,400,000 and a timestamp 25 hours old, agoTime
                    // is 90,000,000, which is over the limit and gives STALE. A timestamp in the
                    // future also gives STALE. A maxAge of 0 or less skips this check.
                    if (agoTime < 0 || agoTime > maxAgeInMillisec)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Reading happens only after the age check, so a stale file is never parsed.
                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the given playlist with the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        /* Check we've got a valid playlist and name */
        if (playlist == null || filename == null || "".equals(filename))
        {
            // Invalid input fails before any loader is created; with a null filename the error
            // broadcast carries only the status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // onDestroy checks for SAVING and leaves the loader uncancelled, so a write in progress
        // can finish.
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces any loader left from an earlier LOAD, so a CANCEL from now on targets this
        // save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        /* Save the playlist */
        try
        {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers reading the status see the
            // outcome.
            setStatus(PlaylistStatus.SAVED);
            
            /* Send the broadcast */
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcast.putExtra(EXTRA_FILENAME, filename);
            
            sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so even a rejected request
                // leaves a persisted status.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeInMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Runs on the worker thread and can block on file I/O; cancellation only takes
                // effect through the loader state and the flag checked next.
                Playlist playlist = loadPlaylist(filename, maxAgeInMillisec);
               
                // A CANCEL, a cancelled loader, or a cancelled expander left over from an earlier
                // EXPAND in this instance all end as CANCELLED_LOADING, and currentPlaylist stays
                // unchanged.
                if (cancelled || 
                    (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        /* Send the broadcast */
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The shared playlist changes only after all cancellation checks have
                        // passed.
                        currentPlaylist = playlist;
                        
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    /* Send a broadcast message */
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    
                    sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted before the base playlist is checked, so isLoading and
                // isSaving report true during the whole request, including the early failure
                // paths.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Taken once so the expansion works on one playlist even if setPlaylist is called
                // from another thread meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    Playlist playlist = null;
                    // Kept apart from oldPlaylist so the error broadcasts below can name the
                    // playlist that was being expanded.
                    final String oldPlaylistId = oldPlaylist.id;
                    
                    // All four array ids must be supplied: a missing extra yields 0, and
                    // Resources.getStringArray(0) throws NotFoundException, which ends in
                    // ERROR_EXPANDING.
                    final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    /* Decide if after having expanded the playlist it should be saved */
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off; a null filename does not, see the save
                    // extra.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before the arrays are read, so a CANCEL from now
                            // on can stop this expansion.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null)
                            {
                                /* Load tracks arrays from resources */
                                try
                                {
                                    String[] files = resources.getStringArray(extraFilesResId);
                                    String[] titles = resources.getStringArray(extraTitlesResId);
                                    String[] descriptions = resources.getStringArray(extraDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(extraTrackTypesResId);
                                
                                    // Copies the base playlist's metadata onto the expander before
                                    // expand() and build() produce the new playlist, which keeps
                                    // the base playlist's id and name.
                                    expander.created = oldPlaylist.created;
                                    expander.source = oldPlaylist.source;
                                    expander.description = oldPlaylist.description;
                                    expander.options = oldPlaylist.options;
                                
                                    /* Expand the playlist */
                                    playlist = expander.expand(files, titles, 
                                                                   descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // A missing array leaves playlist null, which leads below to
                                    // ERROR_EXPANDING.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    
                    // A cancelled expander at this point is reported as CANCELLED_EXPANDING, and
                    // the built playlist is dropped.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    
                    if (playlist != null)
                    {
                        // EXPANDED is persisted and broadcast before any save, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            /* Send the broadcast */
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the base one for later EXPAND and
                            // SAVE requests.
                            currentPlaylist = playlist;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            sendBroadcast(broadcast);
                        }
                        
                        // The save runs on the same worker thread and sets its own SAVING, SAVED
                        // or ERROR_SAVING status.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    return;
                }
                else
                {
                    // Without a loaded playlist there is nothing to expand; the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is currently shared; if none was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * The status extra comes from the field, so every caller sets the failing status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        /* Send a broadcast message */
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Receivers tell the kind of failure apart by this name, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL reaches the loader and
     * expander while the worker is still inside a request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Checked by onHandleIntent after loading and before expanding, and also makes any
                // later request in this instance end as cancelled.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop once the current work returns, which also leads to
                // onDestroy running its own cancellation.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
