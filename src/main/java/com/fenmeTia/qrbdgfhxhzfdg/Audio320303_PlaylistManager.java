/*
 * Runs playlist requests one at a time on a background worker thread: loading a playlist file,
 * expanding the current playlist with track data from string-array resources, and saving it to a
 * file. Results reach other components only as broadcasts with the default category. Each outcome
 * is also stored as a PlaylistStatus name in private SharedPreferences, so the static status
 * helpers can query progress from any context. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist call left
 * there. A CANCEL intent is handled in onStartCommand before it is queued: it sets a flag and
 * cancels the loader and expander, which the worker thread then checks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320303_PlaylistManager extends IntentService
{
    /**
     * Name of the SharedPreferences file that holds the status; readStatus and setStatus must use
     * the same file name and key or the helpers will always see UNKNOWN.
     */
    public static final String PREF_NAMESPACE                   = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name() string.
     */
    public static final String PREF_STATUS                      = "STATUS";

    // Intent actions
    public static final String ACTION_LOAD                      = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.LOAD";
    /**
     * Requires a current playlist from an earlier successful load or from setCurrentPlaylist;
     * without one the request fails with ERROR_EXPANDING.
     */
    public static final String ACTION_EXPAND                    = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                      = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL                    = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.action.CANCEL";

    // Extra constants
    public static final String EXTRA_FILENAME                   = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras default to 0 when absent, which no string array resolves to, so
     * expansion then fails.
     */
    public static final String EXTRA_FILES_RES_ID               = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long in onHandleIntent, defaulting to 86400000 ms (one day); zero or a negative
     * value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when a filename extra is also given; the save then goes through savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in not-loaded and error broadcasts so receivers can tell failures from
     * cancellations.
     */
    public static final String EXTRA_STATUS                     = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure and cancellation; only EXTRA_STATUS distinguishes loading, expanding
     * and saving errors.
     */
    public static final String BROADCAST_ERROR                  = "com.fenmeTia.qrbdgfhxhzfdg.Audio320303.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it mirrors the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so cancellation in onStartCommand or onDestroy acts
     * on whichever loader was created most recently.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this service
     * instance reports cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with any code in the process that
     * calls the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio320303_PlaylistManager()
    {
        super("Audio320303_PlaylistManager");
        return;
    }

    /**
     * Static helper method to read the manager's current status from its status SharedPreferences entry.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // With no stored entry the method returns UNKNOWN rather than reading a default from the
        // preferences.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAMESPACE, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant, for example after a constant is renamed.
        if ( prefs != null && prefs.contains(PREF_STATUS) )
            storedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    /**
     * Convenience method to indicate if the manager is currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        // EXPANDING also counts as loading, so callers see a busy state for the whole expand.
        return storedStatus == PlaylistStatus.LOADING  ||  storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to indicate if the manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to indicate if the manager is currently saving a playlist.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        // EXPANDING counts as saving too, since an expand request can end with a save.
        return storedStatus == PlaylistStatus.SAVING  ||  storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
        return;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        return;
    }

    /**
     * If the service is destroyed, cancel all loading/expanding.
     */
    @Override
    public void onDestroy()
    {
        // While a save is running the loader is left alone, so destroying the service does not
        // mark a save as cancelled; otherwise a pending or running load is cancelled by writing
        // its state directly.
        if ( status != PlaylistStatus.SAVING  &&  playlistStore != null  &&
                (playlistStore.isPending()  ||  playlistStore.isRunning()) )
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled whatever the current status is.
        if ( playlistExpander != null  &&
                (playlistExpander.isPending()  ||  playlistExpander.isRunning()) )
            playlistExpander.cancel();

        super.onDestroy();
        return;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals(action) )
            {
                // LOADING is persisted before the extras are read, so isLoading reports true for
                // the whole request, including the failure paths below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading entirely: status becomes ERROR_LOADING
                // and the error broadcast carries the filename only if it is not null.
                if ( filename != null  &&  !"".equals(filename) )
                {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAge);
                    // Three cancellation sources are checked; the expander check also catches an
                    // expander left over from an earlier EXPAND on this instance.
                    if ( ! cancelled  &&
                            (playlistStore == null  ||  ! playlistStore.isCancelled())  &&
                            (playlistExpander == null  ||  ! playlistExpander.isCancelled()) )
                    {
                        Intent broadcast;
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status names why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // CANCELLED_LOADING overwrites whatever loadPlaylist set, even FRESH after
                        // a successful read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                // The whole expand, including any save, runs under EXPANDING until a final status
                // is set.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if ( playlist != null )
                {
                    String playlistId = playlist.id;
                    // Each array holds one resource id from the intent, so the loop below runs
                    // exactly once.
                    int[] filesArrayResIds = null, titlesArrayResIds = null, descriptionsArrayResIds = null, trackTypesArrayResIds = null;
                    String filename;
                    boolean needsSaved = false;
                    Playlist exPlaylist = null;

                    filesArrayResIds = new int[] { intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0) };
                    titlesArrayResIds = new int[] { intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0) };
                    descriptionsArrayResIds = new int[] { intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0) };
                    trackTypesArrayResIds = new int[] { intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0) };

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is true; savePlaylist
                    // then reports ERROR_SAVING.
                    needsSaved = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resource lookup, so a CANCEL received
                    // earlier stops the expand at once.
                    if ( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        // Resources used to look up the track arrays
                        final Resources resources = getResources();
                        String[] files, titles, descriptions, trackTypes;

                        if ( resources != null )
                        {
                            int n = filesArrayResIds.length;

                            // Stored in the field before use so onStartCommand and onDestroy can
                            // cancel it while expand() runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null ) {
                                try
                                {
                                    for (int i = 0; i < n; i++) {
                                        // getStringArray throws Resources.NotFoundException for an
                                        // id that names no string array, including the default 0.
                                        files = resources.getStringArray(filesArrayResIds[i]);
                                        titles = resources.getStringArray(titlesArrayResIds[i]);
                                        descriptions = resources.getStringArray(descriptionsArrayResIds[i]);
                                        trackTypes = resources.getStringArray(trackTypesArrayResIds[i]);

                                        // Author and source URL are copied from the current
                                        // playlist so the expanded playlist keeps them.
                                        playlistExpander.author = playlist.author;
                                        playlistExpander.sourceUrl = playlist.sourceUrl;

                                        // Each pass overwrites exPlaylist, so only the last pass's
                                        // result survives.
                                        exPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                } catch ( Resources.NotFoundException e ) {
                                    // A missing array ends the loop with exPlaylist still null,
                                    // which leads to ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        } // if resources
                    }

                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ( playlistExpander != null  &&  playlistExpander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if ( exPlaylist != null )
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast;
                        if ( exPlaylist != null )
                        {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist is set before broadcasting so
                            // receivers can fetch it.
                            setCurrentPlaylist(exPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, exPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Save the playlist
                        if ( needsSaved )
                            savePlaylist(exPlaylist, filename);
                    }
                    else
                    {
                        // Reached when resources are unavailable or an array lookup failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists, so no id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                // Saves whatever the static playlist holds; a null playlist or a missing filename
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
                // Cancelling is handled in onStartCommand()
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when startService is called, before the intent is queued, so a
        // cancel takes effect while the worker is still busy with an earlier request.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) )
            {
                cancelled = true;
                if ( playlistStore != null )
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( playlistExpander != null )
                    playlistExpander.cancel();
                // Stopping the service also triggers onDestroy, which repeats the cancellation for
                // any loader or expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, so it is queued and later reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file, compares the loader's timestamp with the time just before opening, and reads
     * the playlist only if it is fresh enough; for example, started 1,000,000,000 and timestamp
     * 999,000,000 give an age of 1,000,000 ms, within a one-day limit, so the result is FRESH.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Assigned to the field before opening so a concurrent cancel can mark this loader as
        // cancelled.
        playlistStore = new Playlist.PlaylistLoader();
        if ( playlistStore != null )
        {
            try
            {
                final long started = System.currentTimeMillis();
                playlistStore.open(this, filePath);
                // A cancelled load sets no status here, so status stays LOADING and the playlist
                // stays null; a failed one sets ERROR_LOADING.
                if ( !playlistStore.isCancelled() && !playlistStore.hasFailed() ) {
                    final long ageMillis
                            = started - playlistStore.timestamp;
                    // A timestamp later than the start gives a negative age, which counts as STALE
                    // unless the limit is zero or negative; a STALE result returns null.
                    if (maxAgeMillis <= 0L ||
                            (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } // if cancelled
                else if ( playlistStore.hasFailed() )
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch ( FileNotFoundException e )  {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    } // loadPlaylist

    /**
     * Checks its inputs, wraps the playlist in a new loader, writes it to the file, then
     * broadcasts PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ( playlist == null  ||  filename == null  ||  "".equals(filename) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistStore with the saving loader; with status SAVING, onDestroy leaves it
        // uncancelled.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if ( playlistStore == null )
            return;

        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
        catch ( IOException e )
        {
            // Status is set before broadcastError because that method reads the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
            broadcastError(filename, null);
        }
        return;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Set our status field and persist it for readStatus()
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREF_NAMESPACE, MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so a readStatus call from another thread after
                // this returns sees the new value.
                editor.commit();
            }
        }
        return;
    }

    /**
     * Reports the current status field, so callers must set the status first; every caller in this
     * class does so.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // An empty filename is still attached; only null values are left out.
        if ( filename != null )
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null )
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
        return;
    }

} // class Audio320303_PlaylistManager
