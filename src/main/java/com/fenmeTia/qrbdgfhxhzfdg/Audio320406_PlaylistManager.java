/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the intent action. Loading goes through
 * loadPlaylist. Expanding builds a new Playlist from four string-array resources and can chain
 * into savePlaylist. Saving writes the static currentPlaylist. Each step records a PlaylistStatus
 * both in an instance field, which the broadcasts carry, and in private SharedPreferences, so the
 * static getStatus helpers can check progress from any ContextWrapper without a service instance.
 * A CANCEL intent is caught in onStartCommand, before it is queued, so it can flag a job the
 * worker thread is already running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320406_PlaylistManager extends IntentService
{
    /**
     * Name of the private SharedPreferences file whose single "STATUS" entry is written by
     * setStatus and read by getStatus.
     */
    private static final String PLAYLIST_MGR_SP_KEY = "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager";

    /**
     * Actions of the outgoing broadcasts; each is sent with CATEGORY_DEFAULT and some of the
     * EXTRA_ keys below.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.broadcast.ERROR";

    /**
     * Actions this service accepts; CANCEL takes effect in onStartCommand, the other three in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320406.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus constant name, EXTRA_MAX_AGE_MILLISECS a long.
     */
    public static final String EXTRA_FILENAME =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the playlist outlives any one service instance; it is replaced only by a
     * successful load or expand broadcast and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL intent it stays true for the rest of this service instance, so later
     * queued jobs on the same instance also see it.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the last status persisted by setStatus, or UNKNOWN when the preferences are missing
     * or hold no STATUS entry; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences
            (PLAYLIST_MGR_SP_KEY, MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
            {
                String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand with EXTRA_SAVE_AFTER_EXPANDING set goes on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio320406_PlaylistManager()
    {
        super("Audio320406_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Skipped while status is SAVING, because the loader field then holds the saver that
        // savePlaylist created, and cancelling it would target the write.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL reaches a job
        // onHandleIntent is still working on; the intent still goes to super afterwards, is
        // queued, and ends in the empty CANCEL branch of onHandleIntent.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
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

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
        
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 hours; loadPlaylist treats a value of zero or less
                // as no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A result is reported only if neither the flag, the loader nor the expander
                    // shows a cancel; a null playlist here means loadPlaylist already set
                    // NOT_FOUND, STALE or ERROR_LOADING, which the not-loaded broadcast passes on.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a null or empty filename; no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Captured in a local so this branch works on one playlist even if currentPlaylist
                // is replaced while it runs.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null)
                {
                    String srcPlaylistId = srcPlaylist.id;
                    // Resource ids default to 0, which is not a valid resource id; the expand then
                    // ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the extra set this
                    // becomes true and savePlaylist later rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(outputFilename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false) ? true : false;
                    Playlist resultPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
                    else if (srcPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes id and name from the source and the next lines
                            // copy author, version, description and image; getStringArray throws
                            // NotFoundException for an id that names no array, such as 0, which
                            // leaves resultPlaylist null and leads to ERROR_EXPANDING.
                            expander = new Playlist.PlaylistExpander(
                                srcPlaylist.id, srcPlaylist.name);
                            if (expander != null)
                            {
                                try
                                {
                                    String[] audioFiles = resources.getStringArray(filesResId);
                                    String[] trackTitles = resources.getStringArray(titlesResId);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = srcPlaylist.author;
                                    expander.version = srcPlaylist.version;
                                    expander.description = srcPlaylist.description;
                                    expander.image = srcPlaylist.image;

                                    resultPlaylist = expander.expand(
                                        audioFiles, trackTitles,
                                        trackDescriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                    else if (resultPlaylist != null)
                    {
                        // EXPANDED is set and broadcast before any chained save, so a save that
                        // follows moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(resultPlaylist);

                        if (saveAfterExpanding)
                        {
                            savePlaylist(resultPlaylist, outputFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for valid input, or ERROR_SAVING when
                // currentPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component straight after
     * sees the new value; the field copy is what the broadcasts put in EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;

        SharedPreferences sp = getSharedPreferences(PLAYLIST_MGR_SP_KEY, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("STATUS", value.name());
                e.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file opens and its timestamp is fresh; every other outcome
     * returns null with the status set to say why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel during open returns null without changing the status; onHandleIntent
                // then sees loader.isCancelled and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age = now - loader.timestamp;
                // && binds tighter than ||, so a limit of zero or less accepts any age. Example:
                // timestamp 1000, now 5000, limit 3000 gives age 4000 > 3000, so STALE is set and
                // null returned; a timestamp later than now gives a negative age, which is also
                // STALE.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
                {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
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

        return playlist;
    }

    /**
     * Shared by ACTION_SAVE and the save after an expand; the loader field is reused for a loader
     * wrapping the playlist, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Assigning currentPlaylist here means only a load that was not cancelled replaces the shared
     * playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename); 
            sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS lets receivers tell why no playlist came back, for example NOT_FOUND against
     * STALE.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); 
        intent.putExtra(EXTRA_FILENAME, filename); 
        sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, it makes the expanded playlist the shared current one, so a
     * following ACTION_SAVE writes the expanded version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename); 
        sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are attached only when non-null; load and save errors pass the
     * filename and expand errors the source playlist id, so receivers can tell which job failed
     * from the extras present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); 
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename); 
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        }
        sendBroadcast(intent);
    }
}
