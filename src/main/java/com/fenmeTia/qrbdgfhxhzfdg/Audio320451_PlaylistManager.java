/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome as a broadcast and recording a status in private shared preferences so other
 * components can poll it through the static readStatus helpers. A LOAD reads a file into the
 * static loadedPlaylist. EXPAND rebuilds that playlist from four string-array resources and can
 * then save it, and SAVE writes the current loadedPlaylist to a file. loader and expander hold the
 * operation in flight so that a CANCEL intent, caught in onStartCommand on the main thread, or
 * onDestroy can stop it. Receivers read the playlist itself through getLoadedPlaylist, since the
 * broadcasts carry only filenames, IDs and status names.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320451_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name, so callers set it before broadcasting, and onDestroy reads it to leave a save
     * running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the operation in flight; they are written on the worker thread and read on the main
     * thread by onStartCommand and onDestroy, hence volatile. savePlaylist replaces loader with a
     * saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND handlers check it to
     * report a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by callers of the static accessors. LOAD and EXPAND replace it
     * before broadcasting success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    public Audio320451_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio320451_PlaylistManager");
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        Audio320451_PlaylistManager.loadedPlaylist = playlist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand counts as loading as well, so this is true for LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand also counts as saving, since an EXPAND request can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value setStatus wrote, using the same preferences file name and STATUS key, so
     * those strings must match setStatus. Returns UNKNOWN when the key is absent, for example
     * before any request has run. The stored string comes from status.name() in setStatus, so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing. The status
     * records which of these happened, except a cancel, which the caller reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so the age check measures against the moment
                // the load began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open returns null with no status change, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (loader.isCancelled() ||
                        loader.hasFailed())
                {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off, and a timestamp in
                    // the future (negative age) also counts as stale. Example: with the one-day
                    // default of 86400000 and a file written two days ago, age is 172800000, above
                    // the limit, so the status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status so the not-loaded broadcast can tell it
                // apart. FileNotFoundException is an IOException, so this catch must come first.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }





    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty filename, or an IOException each leave saved false and fall through to
     * ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist == null ||
                filename == null || ("").equals(filename))
        {
            ;
        }
        else
        {
            // Status becomes SAVING before the saving loader is swapped in, so onDestroy, which
            // checks status first, leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    // SAVED is set before the broadcast so a receiver polling readStatus sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(doneIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preference together. commit writes synchronously on the
     * calling thread, so the new value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the error status first.
     * Filename and playlistID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        if ( playlistID != null)
            errorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save is left to finish; a pending or running load is marked cancelled directly through
        // its state field.
        if ( status != PlaylistStatus.SAVING &&             // unless we're saving, cancel any on-going operation
                loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expander is cancelled whatever the status.
        if ( expander!= null  &&
                (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || ("").equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel wins over the load result, whether it comes from the service
                    // flag, the loader, or an expander left from an earlier EXPAND on this
                    // instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist; the status extra tells receivers which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver calling getLoadedPlaylist
                            // finds the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.action.EXPAND".equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works on whatever loadedPlaylist holds. With none, it fails with an error
                // broadcast carrying no extras.
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistID = playlist.id;

                    // A missing resource ID extra defaults to 0, which getStringArray rejects with
                    // NotFoundException, so the expand ends as ERROR_EXPANDING.
                    int filesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // Saves only when the extra is set and the filename is not the empty string. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("").equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before any work returns at once, skipping the result
                    // checks below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if ((playlist != null))
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    try
                                    {
                                        String[] files = resources.getStringArray(filesResID);
                                        String[] titles = resources.getStringArray(titlesResID);
                                        String[] descriptions = resources.getStringArray(descriptionsResID);
                                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                                        // The constructor takes only the id and name, so the
                                        // remaining metadata is copied from the source playlist.
                                        expander.description = playlist.description;
                                        expander.source = playlist.source;
                                        expander.version = playlist.version;
                                        expander.created = playlist.created;

                                        // Any NotFoundException leaves expandedPlaylist null,
                                        // which the checks below report as ERROR_EXPANDING.
                                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                    catch (Resources.NotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // A cancel that arrived during expand() takes precedence over its result.
                    if ((expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        if (expandedPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                        else
                        {
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                {
                                    if (expandedPlaylist != null)
                                    {
                                        Intent expandedIntent = new Intent();
                                        expandedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // Replaces the loaded playlist before broadcasting, so
                                        // later SAVE and EXPAND requests use the expanded one.
                                        loadedPlaylist = expandedPlaylist;
                                        expandedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                        sendBroadcast(expandedIntent);
                                    }
                                }
                            }

                            if (saveAfterExpanding)
                            {
                                // The save runs in the same worker call and moves the status on
                                // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.action.SAVE".equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.action.CANCEL".equals(action) )
            {
            }
        }
    }

    /**
     * Handles cancellation requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives, before the intent
        // is queued for the worker, so a cancel reaches the running operation instead of waiting
        // behind it. The CANCEL intent is still passed to super and reaches onHandleIntent, which
        // ignores it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320451.PlaylistManager.action.CANCEL".equals(action) )
            {
                // The flag covers the gap before loader or expander is created, when there is
                // nothing yet to mark cancelled.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
