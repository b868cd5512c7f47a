/*
 * Runs playlist work in the background for four intent actions: LOAD reads a saved playlist and
 * checks its age, EXPAND builds a new playlist from the in-memory one plus four string-array
 * resources, SAVE writes the in-memory playlist to a named file, and CANCEL stops work in
 * progress. Intents are handled one at a time on the IntentService worker thread, and each outcome
 * is sent as a broadcast carrying filename, playlist id or status extras. Every status change goes
 * both to a field and to private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can read progress from any context. The current playlist lives in a static
 * field, so EXPAND and SAVE only work after a successful LOAD, EXPAND or setCurrentPlaylist call.
 * CANCEL takes effect in onStartCommand, which runs on the main thread and reaches the loader or
 * expander while the worker thread is still using it.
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
 * A service that loads, expands and saves playlists.
 *
 * Loads and saves playlists from and to files, and expands playlists from string array resources.
 */

public class Audio320354_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; holds the result of the last successful
     * load or expand, and is null until one happens or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing here sets it back to false, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320354_PlaylistManager() {
        super("Audio320354_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Try to load a playlist from internal storage.
     * @param persistedPlaylistName The filename associated with the playlist (eg 'MyPlaylist')
     * @param maxAgeMillisecs If positive and greater than zero, check if the playlist is older than this limit, and if so, return null
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String persistedPlaylistName, final long maxAgeMillisecs) {
        // Stays null when loading is cancelled, the header has an error, or the file is stale; on
        // a cancel the status is left as the caller set it.
        Playlist playlist = null;

        // A fresh loader is stored in the field so that a CANCEL arriving during open or read
        // marks this loader and not an older one.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the header is read, so the age is measured from the
                // start of the load.
                long now = System.currentTimeMillis();
                // Read the saved playlist's header from file storage
                store.open(this, persistedPlaylistName);
                // Only go on if loading was not cancelled and did not fail
                if (!store.isCancelled() && !store.hasFailed()) {
                    // With the default limit of 86400000 ms, a file saved 25 hours ago gives an
                    // age of 90000000 and becomes STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A limit of 0 or less skips the check.
                    long ageMillisecs = now - store.timestamp;
                    // If requested, check if the persisted playlist is older than a maximum age.
                    // If it is then return.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the persisted playlist
                        playlist = store.read(this);
                        // If read throws an IOException, this line is not reached and the catch
                        // below sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved by setStatus, so it works from any context even when the service is
     * not running. It returns UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if save throws.
     */
    private void savePlaylist(Playlist playlist, String persistedPlaylistName) {
        if ((playlist == null) || (persistedPlaylistName == null) || ("".equals(persistedPlaylistName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(persistedPlaylistName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so a CANCEL in onStartCommand can reach this loader;
            // onDestroy leaves it alone while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, persistedPlaylistName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", persistedPlaylistName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(persistedPlaylistName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that follows
     * it, and receivers that call getStatus see the matching value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first. The
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String persistedPlaylistName, String newPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (persistedPlaylistName != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", persistedPlaylistName);
        }
        if (newPlaylistId != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
        }
        sendBroadcast(intent);
    }

    //region Static Methods

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below, because an expand
     * can be followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //endregion

    //region Service Methods

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is only pending or running is marked CANCELLED when the service is
        // destroyed, unless a save is under way.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each branch sets a working status first, then a final status, and ends with exactly one
        // result broadcast, or two when an expand is followed by a save.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String persistedPlaylistName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the limit defaults to 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((persistedPlaylistName == null) || ("".equals(persistedPlaylistName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(persistedPlaylistName, null);
                } else {
                    Playlist playlist = loadPlaylist(persistedPlaylistName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces the current playlist, even if read finished. The expander check
                    // also covers an expander left over from an earlier EXPAND on this instance.
                    if (cancelled || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(persistedPlaylistName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers can fetch
                            // it with getCurrentPlaylist; the status stays FRESH.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", persistedPlaylistName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", persistedPlaylistName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String newPlaylistId = null;

                // Get the playlist held in memory
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist !=  null) {
                    // The source playlist's id is kept so error broadcasts can say which playlist
                    // failed to expand.
                    newPlaylistId = currentPlaylist.id;
                    // All four resource ids must be supplied; 0 is never a valid resource id and
                    // getStringArray() throws for it, which ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String persistedPlaylistName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING extra and a non-empty name. A missing
                    // name is null, which passes this test, so save can still be true and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(persistedPlaylistName) ?
                            intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    Playlist playlist = null;
                    // Returns early without reading any resources once a CANCEL has been received.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source playlist's id and name, and the lines
                            // below copy its author, category, description and image.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {

                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.author = currentPlaylist.author;
                                    expander.category = currentPlaylist.category;
                                    expander.description = currentPlaylist.description;
                                    expander.image = currentPlaylist.image;
                                    // The expanded and built playlist is kept in a local; it
                                    // becomes the current playlist only if the expander was not
                                    // cancelled.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel reported by the expander wins even if a playlist was built, so the
                    // current playlist stays unchanged.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, persistedPlaylistName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing as this is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while an intent already in onHandleIntent keeps the worker thread busy.
        // It marks the loader, cancels the expander and calls stopSelf. The intent is still passed
        // to super and queued, and onHandleIntent then ignores it.
        if ((intent != null) && ("com.fenmeTia.qrbdgfhxhzfdg.Audio320354.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion
}
