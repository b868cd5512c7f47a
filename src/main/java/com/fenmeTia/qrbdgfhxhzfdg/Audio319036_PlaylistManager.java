/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist shared by every instance and caller in the
 * process. Each request records a status in private shared preferences so other components can
 * poll it through readStatus and the is-helpers, and each outcome is announced by a broadcast that
 * carries a filename or playlist id rather than the playlist itself. Expanding starts from the
 * current playlist, so a load or set must come first, and a save writes whatever is current. A
 * cancel intent is intercepted in onStartCommand on the main thread, where it raises a flag and
 * cancels the active loader or expander while the worker is still busy.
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
 * an IntentService subclass for loading, expanding and saving playlists on a background thread,
 * which can be cancelled with the CANCEL action
 */
public class Audio319036_PlaylistManager extends IntentService {

    /**
     *  currently loaded playlist, null until a playlist is loaded or set.
     */
    private static Playlist  currentPlaylist = null;

    // helpers that do the actual loading, saving and expanding
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Loader and expander are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    // latest status of this instance, also stored in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // this flag is set by ACTION_CANCEL
    private volatile boolean cancelled;

    public Audio319036_PlaylistManager() {
        super("Audio319036_PlaylistManager");
    }

    /**
     *
     * @return the current playlist, or null if none has been set
     */
    static Playlist getCurrentPlaylist() {
        // Being static, the playlist outlives a single service instance and is what receivers of
        // the LOADED and EXPANDED broadcasts read.
        return currentPlaylist;
    }

    /**
     * Given a filename, loads the stored playlist.
     * @param playlistName file to load from
     * @param maxAgeMillisecs maximum accepted age, 0 or less to accept any age
     * @return loaded Playlist object, or null if missing, stale, cancelled or not loadable.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
        Playlist  playlist = null;
        // Each call replaces the field, so a cancel from onStartCommand reaches only the loader of
        // the load now running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long  timeNow = System.currentTimeMillis();
                playlistLoader.open(this, playlistName);
                // The single-pass do/while lets each early exit break straight to the return with
                // playlist still null.
                do {
                    // On cancel no status is set here and null is returned. The caller decides
                    // what to report. A loader error stores ERROR_LOADING.
                    if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                        if (playlistLoader.hasFailed())
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        break;
                    }
                    // Age is measured from the time taken before opening, so time spent opening
                    // does not count against the limit.
                    long  playlistAge = (timeNow - playlistLoader.timestamp);
                    // Example with the default limit of 86400000 ms: a timestamp 90000000 ms old
                    // gives an age above the limit and STALE; a timestamp in the future gives a
                    // negative age and STALE too; a limit of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        // playlist too old or has invalid timestamp
                        setStatus(PlaylistStatus.STALE);
                        break;
                    }
                    // The contents are read only after the age check passes, and FRESH is stored
                    // after the read.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    break;
                } while (false);
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException aex) {
                aex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Use this method to get the latest status the background service stored
     * while loading, expanding and saving playlists.
     * @return service status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the STATUS key must match those written by setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // The getString default is not reached in practice because contains was checked
                // first; with no stored key the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * sets the current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Given a Playlist object and a filename, saves the Playlist to the file.
     * @param playlist playlist to save
     * @param playlistName file to save to
     */
    private void savePlaylist(Playlist playlist, String playlistName) {
        // A null playlist, null name or empty name skips saving and falls through to ERROR_SAVING
        // plus an error broadcast.
        if (playlist != null && playlistName != null && !"".equals(playlistName)) {
            try {
                // While the status is SAVING, onDestroy leaves the loader running so the file
                // write can finish.
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null)
                    return;
                playlistLoader.save(this, playlistName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", playlistName);
                // The broadcast goes out after SAVED is committed, so a receiver calling
                // readStatus sees SAVED.
                sendBroadcast(broadcast);
                return;
            } catch (IOException aex) {
                aex.printStackTrace();
            }
        }
        // Reached for invalid arguments or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistName, null);
    }

    /**
     * Keeps the in-memory field and the stored value in step so readStatus in another component
     * sees the same status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The second parameter is a playlist id, sent as PLAYLIST_ID; null arguments are left out of
     * the intent.
     */
    private void broadcastError(String filename, String playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename); }
        if (playlist != null) { broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist); }
        sendBroadcast(broadcast);
    }

    /**
     * @return true if the stored status is EXPANDING, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * @return true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus last = readStatus(context);
        // EXPANDING counts as loading as well, so callers treat an expansion as a load in
        // progress.
        return (last == PlaylistStatus.LOADING || last == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * @return true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus last = readStatus(context);
        // EXPANDING also counts as saving, since an EXPAND request may save once it finishes.
        return (last == PlaylistStatus.SAVING || last == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress; the expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // default maximum age is one day
            final long maxAgeMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            do {
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    break;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel check comes before the null check, so a cancelled load sends an ERROR
                // broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED; an expander
                // left from an earlier EXPAND in this instance also counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break;
                }
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    break;
                }
                if (playlist != null) {
                    do {
                        if (playlist == null)
                            break;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast so receivers can fetch the
                        // playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;             // the playlist is not put in the broadcast,
                        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);   // it is kept in currentPlaylist
                        sendBroadcast(broadcast);
                        break;
                    } while (false);
                }
                break;
            } while (false);
        }
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The local copy keeps the base fixed for this expansion even if setCurrentPlaylist
            // runs meanwhile.
            Playlist base = currentPlaylist;
            String playlistID = null;
            if (base != null) {
                playlistID = base.id;

                // A missing resource extra defaults to 0, which getStringArray rejects with
                // NotFoundException; that leaves playlist null and ends in ERROR_EXPANDING.
                int filesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // An empty filename forces saving off; a null filename does not, and the later
                // save then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                do {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        break;
                    } else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (playlistExpander != null) {

                                try {
                                    String[] fileNames = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);

                                    // The four string arrays are handed to the expander together,
                                    // and build yields the expanded playlist under the base's id
                                    // and name.
                                    Playlist.PlaylistExpander expander = playlistExpander.expand(fileNames, titles, descriptions, trackTypes);
                                    playlist = expander.build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during expansion wins even if build returned a
                    // playlist, which is then discarded.
                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                            break;
                        }
                    }
                    if (playlist != null) {
                        // EXPANDED is stored and broadcast first; a following save then overwrites
                        // the status with SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        do {
                            if (playlist == null)
                                break;
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;                             // the playlist is not put in the broadcast,
                            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);        // it is kept in currentPlaylist
                            sendBroadcast(broadcast);
                            break;
                        } while (false);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    break;
                } while (false);
            }
            else {
                // Without a current playlist there is nothing to expand, so the error broadcast
                // carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelled flag set in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread as soon as the cancel arrives, before the worker
                // reaches it, so the flag and cancellation reach the load or expansion that is
                // still running.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand, which queues it for
                // the worker, where its branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }
}
