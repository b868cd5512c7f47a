/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, keeping the working playlist in a static field that other code reads and sets through
 * getCurrentPlaylist and setCurrentPlaylist. Each step writes a PlaylistStatus both to a volatile
 * field and to private shared preferences, so the static helpers can report progress from any
 * ContextWrapper without binding to the service. ACTION_EXPAND and ACTION_SAVE act on
 * currentPlaylist, so a load or a setCurrentPlaylist call has to come first. ACTION_CANCEL is
 * handled on the main thread in onStartCommand, where it flags and cancels whatever loader or
 * expander the worker is using. Outcomes are reported by broadcasts in CATEGORY_DEFAULT, with the
 * status name and the filename or playlist id as extras.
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
 * Service that loads, expands and saves playlists in the background,
 * recording its current status in shared preferences.
 */
public class Audio320297_PlaylistManager extends IntentService
{
    /**
     * Used both in the preferences file name and in every action and broadcast string, so changing
     * it changes the names that senders and receivers must match.
     */
    private static final String TAG = "PlaylistManager";

    /**
     * Shared by setStatus, which writes, and readStatus, which reads; both must use the same name
     * and key for the static helpers to see the worker's progress.
     */
    private static final String PREFS_NAME =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG;
    private static final String STATUS_KEY = "STATUS";

    /** Request action to load a playlist. */
    public static final String ACTION_LOAD =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".action.LOAD";

    /** Request action to expand the current playlist. */
    public static final String ACTION_EXPAND =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".action.EXPAND";

    /** Request action to cancel loading or expanding. */
    public static final String ACTION_CANCEL =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".action.CANCEL";

    /** Request action to save the current playlist to a file. */
    public static final String ACTION_SAVE =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".action.SAVE";

    /**
     * Broadcast that loading, expanding or saving has failed or has been
     * cancelled.
     */
    public static final String BROADCAST_ERROR =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".broadcast.ERROR";

    /** Broadcast that a playlist has been loaded into the manager. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".broadcast.PLAYLIST_LOADED";

    /** Broadcast that a playlist has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".broadcast.PLAYLIST_EXPANDED";

    /** Broadcast that a playlist has been saved by the manager. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".broadcast.PLAYLIST_SAVED";

    /** Broadcast that a playlist could not be loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320297." + TAG + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys for outgoing broadcasts: STATUS carries a PlaylistStatus constant name and
     * PLAYLIST_ID a playlist id.
     */
    class BroadcastExtra
    {
        public static final String STATUS =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * LoadAction.FILENAME, SaveAction.FILENAME and ExpandAction.FILENAME hold the same string, so
     * a receiver reads the filename extra the same way whichever constant was used to write it.
     */
    static class LoadAction
    {
        public static final String FILENAME =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
        /**
         * Read with getLongExtra and a default of 86400000 ms (24 hours); a value of zero or less
         * turns off the age check in loadPlaylist.
         */
        public static final String MAX_AGE_MILLISECS =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    static class SaveAction
    {
        public static final String FILENAME =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    }

    /**
     * For ACTION_EXPAND.
     */
    static class ExpandAction
    {
        /**
         * Each resource id defaults to 0 when the extra is missing; 0 is not a valid resource id,
         * so getStringArray throws NotFoundException and the expansion ends as ERROR_EXPANDING.
         */
        public static final String FILES_RES_ID =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String FILENAME =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
        /**
         * Honoured only when FILENAME is not the empty string; a missing (null) filename still
         * passes that test and then fails in savePlaylist with ERROR_SAVING.
         */
        public static final String SAVE_AFTER_EXPANDING =
                "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. The same loader field is used for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for any later intents this
     * service instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. It is assigned on the worker thread after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Only setStatus writes the key, always as
     * a constant name, which valueOf turns back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand request can end with a save of the expanded
     * playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio320297_PlaylistManager()
    {
        // The name is used for the worker thread name.
        super("Audio320297_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader that is running a save, with status SAVING, is left alone so the write can finish.
     * A load is stopped by setting the loader's state directly, while the expander uses its own
     * cancel method.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued behind the
     * request the worker is busy with, which lets a cancel reach an in-progress loader or
     * expander. The intent is still passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Get the requested action.
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Stored before validation, so isLoadingOrExpanding reports true from the start of
                // the request.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(LoadAction.FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(LoadAction.MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename never reaches the loader; the error broadcast carries
                // ERROR_LOADING and no filename extra when it is null.
                if (playlistFilename ==	null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Returns null and leaves a STALE, NOT_FOUND, ERROR_LOADING or unchanged status
                // when no playlist was read; see loadPlaylist.
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);

                // Checked after the read, so a cancel that lands mid-read gives CANCELLED_LOADING
                // even if a playlist came back; loadPlaylist itself sets no status on cancel.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // If the playlist has loaded then trigger broadcast of the result.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist. The status stays FRESH from
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(LoadAction.FILENAME, playlistFilename);
                        sendBroadcast(returnIntent);
                    }
                }
                else
                {
                    // If the playlist has not loaded then return the reason why.
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    returnIntent.putExtra(BroadcastExtra.STATUS, status.name());
                    returnIntent.putExtra(LoadAction.FILENAME, playlistFilename);
                    sendBroadcast(returnIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Start expanding playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a concurrent setCurrentPlaylist does not change which playlist
                // this request expands.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = null;
                if (playlist != null)
                    playlistID = playlist.id;
                Playlist expandedPlaylist = null;
                final int filesResID = intent.getIntExtra(ExpandAction.FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(ExpandAction.TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(
                        ExpandAction.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(ExpandAction.TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFilename = intent.getStringExtra(ExpandAction.FILENAME);
                final boolean saveAfterExpanding =
                        !"".equals(savePlaylistFilename) &&
                        intent.getBooleanExtra(ExpandAction.SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                }
                else if (playlist != null)
                {
                    // Only when resources and the expander both exist is expandedPlaylist set;
                    // otherwise it stays null and the request ends as ERROR_EXPANDING below.
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Initialize the expander.
                        expander = new
                                Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            // Expand the playlist into a new playlist, using string arrays
                            // holding files, titles, descriptions and track types.
                            try
                            {
                                String[] playlistFiles = resources.getStringArray(filesResID);
                                String[] playlistTitles = resources.getStringArray(titlesResID);
                                String[] playlistDescriptions =
                                        resources.getStringArray(descriptionsResID);
                                String[] playlistTrackTypes =
                                        resources.getStringArray(trackTypesResID);
                                // The expander is built from the original id and name, and
                                // description and author are copied over, so the expanded playlist
                                // keeps the original identity and the broadcast id matches
                                // playlistID.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                // Runs on the worker thread and can be interrupted through
                                // expander.cancel from onStartCommand or onDestroy.
                                expandedPlaylist = expander.expand(playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTrackTypes).build();
                            }
                            catch (Resources.NotFoundException e)
                            {
                                // A missing array leaves expandedPlaylist null, which ends as
                                // ERROR_EXPANDING.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // If  expansion has been cancelled then trigger broadcast of error.
                if (expander != null && expander.isCancelled())
                {
                    // The cancel check comes before the result check, so a cancel during expansion
                    // is reported as CANCELLED_EXPANDING even if expand returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // If the playlist has been expanded then trigger broadcast of result.
                if (expandedPlaylist != null)
                {
                    // With saveAfterExpanding, savePlaylist then moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING. The save runs on this same worker thread after
                    // the expanded broadcast has gone out.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null)
                    {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the original before the broadcast, so a
                        // later ACTION_SAVE writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        returnIntent.putExtra(BroadcastExtra.PLAYLIST_ID,
                                expandedPlaylist.id);
                        sendBroadcast(returnIntent);
                    }

                    // If the flag is set then save the expanded playlist.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                }
                else
                {
                    // If the playlist has not expanded then return the reason why.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when expansion produced nothing, for example when a resource array
                    // was not found.
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If the playlist is saved successfully then trigger broadcast.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(SaveAction.FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel action is already handled by onStartCommand above.
            }
        }
    }

    /**
     * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast. A
     * null playlist, a null or empty filename, or an IOException from the write all take the error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = playlist != null && filename != null && !"".equals(filename);
        if (saved)
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so onDestroy can see it; the SAVING status stops
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            else
            {
                try
                {
                    // If this throws, SAVED is never set and no saved broadcast goes out; the
                    // catch clears saved so the error branch below runs.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra(SaveAction.FILENAME, filename);
                    sendBroadcast(returnIntent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    saved = false;
                }
            }
        }

        // If the playlist could not be saved then trigger broadcast of error.
        if (!saved)
        {
            // The filename is passed on even when it is empty, so receivers can tell which save
            // request failed.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before preferences, so broadcasts sent right after this call report the
     * new status even if the preferences could not be obtained.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(STATUS_KEY, status.name());
                // commit writes synchronously on the worker thread, so readStatus from another
                // component sees the new value once this returns.
                edit.commit();
            }
        }
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is stale or missing, or on
     * an IO error. Each case except cancel sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // A fresh loader for every load replaces any earlier loader, so only the newest one can be
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            // FileNotFoundException is a subclass of IOException and must be caught first, to
            // report NOT_FOUND rather than ERROR_LOADING.
            try
            {
                // The time is taken before the file is opened, so time spent reading does not
                // count toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                // Read the playlist file.
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Check playlist has not expired (unless max age is not positive).
                    long memoAge = timeNow - loader.timestamp;
                    // Example: with a maximum age of 86400000 ms and a timestamp 90000000 ms
                    // before timeNow, memoAge exceeds the limit and the result is STALE. A
                    // timestamp later than timeNow gives a negative age, which is also stale.
                    boolean withinMaxAge = maxAgeMilliseconds <= 0 ||
                            (memoAge >= 0 && memoAge <= maxAgeMilliseconds);
                    if (!withinMaxAge)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Return the loaded playlist.
                    playlist = loader.read(this);
                    // Reached only after the age check passes, so FRESH always means the file was
                    // within its maximum age.
                    setStatus(PlaylistStatus.FRESH);
                }
                else if (loader.hasFailed())
                {
                    // When the loader was cancelled but did not fail, neither branch runs and no
                    // status is set here; onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // The playlist file does not exist.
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
     * Either extra may be missing: filename only for load and save errors, playlistID only for
     * expand errors. The STATUS extra is always present.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers must call setStatus before this method for the
        // broadcast to carry the right reason.
        intent.putExtra(BroadcastExtra.STATUS, status.name());
        if (filename != null)
            intent.putExtra(LoadAction.FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(BroadcastExtra.PLAYLIST_ID, playlistID);
        sendBroadcast(intent);
    }
}
