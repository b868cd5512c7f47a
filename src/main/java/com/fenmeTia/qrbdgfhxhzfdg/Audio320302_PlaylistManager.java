/*
 * Android IntentService that loads, expands and saves playlists on its worker thread and reports
 * each outcome through a broadcast intent instead of a return value. Status is kept in a volatile
 * field and also written to private SharedPreferences, so other components can query it through
 * the static getStatus and isLoading/isSaving/isExpanding helpers even when the service is not
 * running. A loaded or expanded playlist is stored in a static field that receivers read after the
 * broadcast, and EXPAND and SAVE both work on whatever that field holds, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * which sets flags that the worker checks between steps.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320302_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the persisted status. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread. broadcastError copies it into the STATUS extra,
     * so setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only from onStartCommand on the main thread, and it stays true for the rest of this
     * instance's life. LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which each load or save replaces. It is published before the
     * long-running call so the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance and is shared with the receivers of the
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts.
     */
    private static Playlist currentPlaylist;
    /* package */  static Playlist getCurrentPlaylist()
    {
        return Audio320302_PlaylistManager.currentPlaylist;
    }
    /* package */  static void setCurrentPlaylist(Playlist playlist)
    {
        Audio320302_PlaylistManager.currentPlaylist = playlist;
    }
    /* package */ static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs =
                context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS",
                                                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /* package */ static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /* package */ static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /* package */ static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * commit writes synchronously, so the persisted status already matches by the time any
     * broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences playlistManagerPrefs =
                getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null)
        {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null whenever no playlist is read: on cancel, on failure, when the file is stale or
     * missing, or on an I/O error. The status set here says which case applied. Example: with
     * maxAge 86400000 and a file timestamp 90000000 ms old, age > maxAge, so the status becomes
     * STALE and null is returned. A timestamp in the future (negative age) is also STALE, and a
     * maxAge of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Assigned to the field before open so that CANCEL or onDestroy can flag it while it is
        // opening.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // Taken before open, so the time spent opening the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without touching the status and leaves it at LOADING.
                // The caller then replaces it with CANCELLED_LOADING.
                if (loader != null && loader.isCancelled() || loader.hasFailed()) return playlist;

                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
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
     * An invalid playlist or filename skips the save entirely. Both that case and an I/O failure
     * end in ERROR_SAVING plus an error broadcast carrying the filename, which may be null.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename))
        {
            error = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. onDestroy leaves the loader alone while the status is
            // SAVING, so an in-progress save is not flagged cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            playlistErrorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            playlistErrorIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(playlistErrorIntent);
    }

    public Audio320302_PlaylistManager()
    {
        // The name given to the superclass is the name of the worker thread.
        super("Audio320302_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish, while a load or expand that is still pending or
        // running is flagged cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.CANCEL".equals(action))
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

    /* No result is returned directly from this service.  Instead, it is broadcast
        via a broadcast intent when the action completes.
        LOAD broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED if no playlist could be
        read (for example because the stored file is stale).  The receiver can get the
        result from Audio320302_PlaylistManager.getCurrentPlaylist().  EXPAND broadcasts
        PLAYLIST_EXPANDED and can optionally save the expanded playlist.
    */
    @Override
    protected void onHandleIntent(Intent intent)

    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Sets LOADING first, so isLoading reports true to other components while the file is
            // read.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING through the error
                // broadcast, not through PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel flags wins over a successful read, so a playlist
                    // loaded just before a cancel is discarded and the current playlist stays
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so receivers already see the
                            // new playlist.
                            Audio320302_PlaylistManager.setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra says
                        // which one.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist base = currentPlaylist;

                String playlistId = null;
                int expandersId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String destFilename = "";
                boolean saveWhenExpanded = false;

                if (base == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    playlistId = base.id;
                    // Each resource id defaults to 0. getStringArray then throws
                    // Resources.NotFoundException, which is caught below and leaves playlist null,
                    // so the result is ERROR_EXPANDING.
                    expandersId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    destFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // An empty destination turns saving off regardless of the flag. A missing
                    // (null) destination does not, and savePlaylist then reports ERROR_SAVING
                    // after the expand succeeds.
                    saveWhenExpanded = "".equals(destFilename) ? false :
                            (saveWhenExpanded = intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }
                    else if (base != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs so that CANCEL or onDestroy
                            // can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null)
                            {
                                try
                                {
                                    String[] expanders  = resources.getStringArray(expandersId);
                                    String[] titles     = resources.getStringArray(titlesId);
                                    String[] descriptions   = resources.getStringArray(descriptionsId);
                                    String[] trackTypes     = resources.getStringArray(trackTypesId);
                                    // The expanded playlist keeps the base playlist's folder and
                                    // options.
                                    expander.folder = base.folder;
                                    expander.options = base.options;
                                    playlist = expander.expand(expanders, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Cancellation is checked first, so a playlist built by a cancelled expander is
                // discarded and the current playlist stays unchanged.
                if (expander != null && expander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio320302_PlaylistManager.setCurrentPlaylist(playlist);
                        playlistExpandedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED first, and the status then moves on to SAVING and SAVED or
                    // ERROR_SAVING.
                    if (saveWhenExpanded)
                    {
                        savePlaylist(playlist, destFilename);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever the static current playlist holds. If none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
