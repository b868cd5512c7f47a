/*
 * Runs playlist jobs on a background worker thread, one intent at a time: LOAD reads a playlist
 * file, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. The current playlist lives in a static field that
 * other components reach through getSharedPlaylist and setSharedPlaylist. Each step records a
 * status name in SharedPreferences, and the static query methods read it back from there. Each
 * outcome is announced by a broadcast. A CANCEL intent is handled on the main thread by setting
 * flags on the loader, the expander and the cancelled field, which the worker checks after each
 * step.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320458_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. SAVE and EXPAND read it, and a successful LOAD
     * or EXPAND replaces it just before its broadcast.
     */
    private static Playlist sharedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander in use so that onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader in use, for both loading and saving, so that a cancel on the main thread
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name as an extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel
     * reported by open sets no status, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The loader is stored in the field before open so that a CANCEL arriving during the read
        // can reach it.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before open, so the file's age is measured from the start of the
            // request.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A non-positive max age disables the staleness check
            long age = currentTimeMillis - this.loader.timestamp;
            // Example with the default of 86400000 ms (one day): a timestamp 90000000 ms old gives
            // an age above the limit, so the result is STALE. A timestamp in the future gives a
            // negative age, which is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The file is read only after the cancel, failure and age checks have passed.
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException unused) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preference file and key that setStatus writes. If the key is absent it
     * returns UNKNOWN, and valueOf throws IllegalArgumentException for a stored name that matches
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    /**
     * Lets callers install the playlist that later SAVE and EXPAND intents will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
        // broadcast carrying that name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the loader is created, so onDestroy sees it and leaves a save in
        // progress alone.
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist to write and replaces any earlier loader in the field.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            // SAVED is recorded before the broadcast, so a receiver that polls the status sees the
            // final value.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step sends its broadcast.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the failure status first. The file name
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Static checks read the stored status, so they work from any component without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left as it is. Otherwise a pending or running loader is
        // marked CANCELLED through its state field.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio320458_PlaylistManager() {
        super("Audio320458_PlaylistManager");
    }

    /**
     * Runs on the IntentService worker thread. A null intent or any other action, CANCEL included,
     * does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        long maxAgeMillis;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is 86400000 ms, that is 24 hours.
                maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel signal overrides the load result, even a playlist that was read
                    // successfully.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getSharedPlaylist get the new one.
                            sharedPlaylist = loadPlaylist;
                            loadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local reference, so a later setSharedPlaylist does not change the
                // playlist being expanded.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // Only a file name equal to "" turns saving off. A null name with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(stringExtra) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandFilePlaylist;
                    // A cancel that came before expansion starts ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandFilePlaylist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before the resources are
                            // read, so a CANCEL can reach it. It keeps the source id and name.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;
                                // Expands the four parallel resource arrays and builds a new
                                // Playlist carrying the copied metadata.
                                expandFilePlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                expandFilePlaylist = null;
                            }
                        } else {
                            expandFilePlaylist = null;
                        }
                    }
                    // A cancelled expander wins over a result that was built.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandFilePlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandFilePlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                sharedPlaylist = expandFilePlaylist;
                                expandedIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandFilePlaylist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandFilePlaylist, stringExtra);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist, which sets it again once its arguments
                // pass the checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, which is why CANCEL is handled
        // here rather than in onHandleIntent.
        if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320458.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancel of any pending or
            // running loader or expander.
            stopSelf();
        }
        // Every intent, CANCEL included, still goes to IntentService so that it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
