/*
 * Runs playlist loading, expansion and saving as a background intent service that handles one
 * request at a time on its worker thread. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. Each step records its progress through setStatus, which also writes it to private
 * shared preferences so the static readStatus helpers can query it without a service instance.
 * Every outcome goes out as a broadcast with filename, playlist ID or status extras. The playlist
 * in the static currentPlaylist field links the steps: EXPAND and SAVE work on whatever a
 * successful LOAD, EXPAND or setCurrentPlaylist left there, while CANCEL is caught in
 * onStartCommand on the main thread so it can reach an operation already running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320425_PlaylistManager extends IntentService
{

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError reports whatever value it holds.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand writes this flag and only to true, so once a CANCEL arrives it stays set
     * for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with any caller in the
     * process through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // returns the current playlist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // loads a playlist file, rejecting it if it is older than the given maximum age
    private Playlist loadPlaylistFile(String path, long maxAgeInMillisecs)
    {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The clock is read before opening, so the age is measured against the moment of
                // the request, not after the open finishes.
                long now = System.currentTimeMillis();
                this.loader.open(this, path);
                // A cancelled read returns null and leaves the status as it was (LOADING when
                // called from onHandleIntent). A failed read returns null with ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long age = now - this.loader.timestamp;
                    // With the default limit of 86400000 ms, a file stamped 90000000 ms before now
                    // gives an age over the limit and becomes STALE, and a stamp in the future
                    // gives a negative age and is also STALE. A limit of zero or less turns the
                    // check off.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The body is read only after the timestamp check passes, so a stale file
                        // is never parsed.
                        Playlist playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers stale, missing, failed and cancelled files alike, so callers must tell them
        // apart through the status.
        return null;
    }

    // gets the current playlist status
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and STATUS key that setStatus writes. If nothing has been
        // stored yet, the result stays UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // sets the current playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // saves the given playlist to the given file
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below without creating a loader.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                // If save throws, the status is still SAVING until the fall-through below replaces
                // it with ERROR_SAVING.
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(result);
                // Returning here keeps a successful save from also reaching the error broadcast.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for invalid input or a failed write. When the filename is null, the error
        // broadcast carries no FILENAME extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // sets the current status and stores it in a preference
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before the caller
                // sends its broadcast, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    // broadcasts an error with the current status
    private void broadcastError(String filename, String playlistId)
    {
        // Sends this.status as read now, so callers must call setStatus first to report the right
        // reason.
        Intent result = new Intent();
        result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(result);
    }

    // reads the current status to determine if the Playlist Manager is currently expanding a playlist
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value rather than the field, so it works from any component holding
        // a context.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // reads the current status to determine if the Playlist Manager is currently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // reads the current status to determine if the Playlist Manager is currently saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // constructor
    public Audio320425_PlaylistManager()
    {
        // The name is passed to IntentService for its worker thread.
        super("Audio320425_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
        // reach a load or expansion that onHandleIntent is still running.
        if (intent != null)
        {
            // a cancel request stops any running step and then the service
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queueing;
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // stop any loading or expanding operations
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()) )
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()) )
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // The default age limit is 86400000 ms, one day, when the extra is absent.
                long maxAgeInMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylistFile returned null. The expander
                    // check only sees an expander left from an earlier EXPAND in this instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent result = new Intent();
                            result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the newly loaded one.
                            currentPlaylist = loadedPlaylist;
                            result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(result);
                        }
                    }
                    else
                    {
                        Intent result = new Intent();
                        result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING and tells the receiver
                        // why nothing was loaded.
                        result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
                        result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(result);
                    }
                }
                else
                {
                    // A null or empty filename fails at once with ERROR_LOADING, and the error
                    // broadcast carries no FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is set even when there is no current playlist; that case falls through
                // to ERROR_EXPANDING at the end.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expanded = null;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // A missing extra leaves an ID of 0, and getStringArray throws
                    // Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set, saving
                    // is attempted and savePlaylist then reports ERROR_SAVING for it.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
                    // A cancel that arrived before this point is reported before any resources are
                    // read.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                try
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Source, options and version are copied from the current
                                    // playlist so the expanded one keeps them.
                                    this.expander.source = playlist.source;
                                    this.expander.options = playlist.options;
                                    this.expander.version = playlist.version;
                                    // The four arrays are read in full first, so a missing
                                    // resource ID ends the step before expand runs and leaves
                                    // expanded null.
                                    expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion is reported even
                    // when build produced a playlist, and currentPlaylist keeps its old value.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            Intent result = new Intent();
                            result.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, so later SAVE
                            // requests write the expanded version.
                            currentPlaylist = expanded;
                            result.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(result);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread, moving the status from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING and sending a
                            // second broadcast.
                            savePlaylist(expanded, filename);
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist or expansion produced nothing, for
                // example when getStringArray threw.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.SAVE".equals(action))
            {
                // Set here so status readers see SAVING even when savePlaylist then rejects a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.CANCEL".equals(action))
            {
                // no action (this is handled in onStartCommand())
            }
        }
    }

}
