/*
 * Runs playlist work on a worker thread. A load intent reads a playlist file through
 * PlaylistLoader and caches it. An expand intent combines the cached playlist with four
 * string-array resources through PlaylistExpander. A save intent writes the cached playlist back
 * through PlaylistLoader. Each step records a PlaylistStatus in the volatile field and in private
 * shared preferences, so other components can poll it through the static getters, and each step
 * ends by sending a broadcast. The static cachedPlaylist links the steps: expand and save act on
 * whatever the last successful load, the last successful expand or setPlaylist left there, so a
 * playlist must be cached first. Cancel requests arrive on the main thread in onStartCommand and
 * flag the worker objects while queued work runs.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist.
 *
 * Progress is reported with the broadcasts PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR.
 * The current status is also stored in the shared preferences.
 */
public class Audio320366_PlaylistManager extends IntentService {

    /**
     * The four action strings select the branch in onHandleIntent; ACTION_CANCEL is also checked
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.SAVE";

    /**
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only written into outgoing broadcasts, EXTRA_FILENAME
     * is read from requests and echoed back in broadcasts, and the rest are only read from
     * requests.
     */
    private static final String EXTRA_STATUS =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts go out with CATEGORY_DEFAULT; PLAYLIST_NOT_LOADED and ERROR carry the status name
     * so receivers can tell which failure happened.
     */
    private static final String PLAYLIST_LOADED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.ERROR";

    /**
     * Holds the value last persisted by setStatus; it is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each of these is replaced whenever a load, save or expansion creates a new one, and is kept
     * afterwards, so a cancel flags whichever object was created last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so every later load or expand
     * handled by the same service instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives service instances; it is the output of a successful load or expand and
     * the input to expand and save.
     */
    private static Playlist cachedPlaylist;

    public Audio320366_PlaylistManager() {
        super("Audio320366_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return cachedPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Reads the preferences file that setStatus writes and falls back to UNKNOWN when nothing is
     * stored; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers reads preferences once, so it reflects the last status that setStatus
     * committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);    
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running instead of waiting behind it. The intent is still passed to the superclass, which
     * queues it, and onHandleIntent then ignores the cancel action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any worker that is still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time; each branch records a starting
     * status before doing work, so pollers see LOADING, EXPANDING or SAVING while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                handleLoad(filename, maxAge);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static cache once, so the expansion works on one snapshot even if
                // setPlaylist replaces the cache meanwhile.
                Playlist playlist = cachedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No file name or playlist id is available here, so the error broadcast
                    // carries only the status.
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Missing resource ids default to 0, which names no resource, so getStringArray
                // then throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off here, but a null name passes this check and
                // then makes savePlaylist report ERROR_SAVING.
                boolean save = (!"".equals(filename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                handleExpand(playlist, playlistId, filesResId, titlesResId, descResId, typesResId, filename, save);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleSave(cachedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IOException. Status
     * becomes ERROR_LOADING on loader failure and STALE, NOT_FOUND or ERROR_LOADING for the last
     * three; on cancel it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        // Stored in the field so onStartCommand and onDestroy can reach this load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel during open leaves the status at LOADING, so handleLoad can turn it
                // into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loaded;
                }
                // Age counts from the time taken before opening. With maxAge 86400000 and a file
                // timestamp 90000000 ms before now, staleAge exceeds maxAge and the file is STALE.
                // A future timestamp (negative age) is also STALE, and a maxAge of 0 or less skips
                // the check.
                long staleAge = now - loader.timestamp;
                if (maxAge > 0 && (staleAge < 0 || staleAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return loaded;
                }
                // The playlist data is only read after the file has passed both the cancel check
                // and the age check.
                loaded = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void handleLoad(String filename, long maxAge) {
        // A null or empty name fails before any file is touched.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);            
            broadcastError(filename, null);
            return;
        }
        Playlist loaded = loadPlaylist(filename, maxAge);        
        // Cancellation is checked after loading, so a load cancelled midway ends as
        // CANCELLED_LOADING with an ERROR broadcast even if data was read, and the cache is left
        // unchanged.
        if (cancelled || 
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);            
            broadcastError(filename, null);
            return;
        }
        if (loaded != null) {
            if (loaded != null) {
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The cache is replaced only here, so a failed load keeps the previous playlist.
                cachedPlaylist = loaded;
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            }
        }
        else {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist last set, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Copies id, name, description and category from the stored playlist and adds four string
     * arrays read from resources. It returns null when there is no stored playlist or resources,
     * or when any array resource is missing; the caller turns null into ERROR_EXPANDING.
     */
    private Playlist expandStoredPlaylist(Playlist stored, int filesResId,
        int titlesResId, int descResId, int typesResId) {

        Playlist expanded = null;
        if (stored != null) {
            Resources res = getResources();
            if (res != null) {
                // Kept in the field so a cancel from onStartCommand or onDestroy can reach the
                // expander while expand runs.
                expander = new PlaylistExpander(
                    stored.id, stored.name);
                if (expander != null) {
                    try {
                        // All four arrays are fetched before the expander is filled, so one
                        // missing resource stops the work before expansion starts.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] desc = res.getStringArray(descResId);
                        String[] types = res.getStringArray(typesResId);
                        expander.description = stored.description;
                        expander.category = stored.category;
                        expanded = expander.expand(files, titles, desc, types).build();
                    }
                    catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return expanded;
    }

    /**
     * Shared by the save action and by expand-with-save; it reports PLAYLIST_SAVED on success, or
     * ERROR_SAVING with an ERROR broadcast on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);            
            broadcastError(filename, null);
            return;
        }
        // Set again because expand-with-save arrives here with status EXPANDED; onDestroy checks
        // for SAVING so that it leaves a loader that is writing alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the failure report below, which is reached after an
                // IOException.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);            
        broadcastError(filename, null);
    }

    /**
     * Checks for a cancel both before and after expansion; a cancel seen at either point reports
     * CANCELLED_EXPANDING instead of a result.
     */
    private void handleExpand(Playlist stored, String playlistId, int filesResId, int titlesResId,
        int descResId, int typesResId, String filename, boolean save) {

        Playlist expanded = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);            
            broadcastError(null, stored.id);
            return;
        }
        else {
            expanded = expandStoredPlaylist(stored, filesResId, titlesResId, descResId, typesResId);
        }

        // A cancel that arrives while expand runs is seen through the expander's own flag, set by
        // onStartCommand or onDestroy.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);            
            broadcastError(null, playlistId);
            return;
        }
        if (expanded != null) {
            // The status and cache are updated before any save, so a failed save leaves the
            // expanded playlist cached while the status ends as ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedPlaylist = expanded;
                intent.putExtra(EXTRA_PLAYLIST_ID,
                    expanded.id);
                sendBroadcast(intent);
            }
            if (save) {
                savePlaylist(expanded, filename);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);            
            broadcastError(null, playlistId);
        }    
    }

    private void handleSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left to finish writing, but an expander that is
        // running or pending is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ((loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so
     * getStatus sees the new value at once. Broadcasts read the field, so this must run before
     * them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name and adds the file name or playlist id only when
     * given, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
