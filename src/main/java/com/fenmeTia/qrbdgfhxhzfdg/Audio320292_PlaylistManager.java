/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each result by broadcast. Load reads a file into a static current playlist that
 * every instance shares. Expand builds a new playlist from four string-array resources and
 * replaces the current one, and save writes the current one out, so both need a prior successful
 * load or a setCurrentPlaylist call. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll progress through the static isLoading,
 * isSaving and isExpanding checks. A cancel intent is caught in onStartCommand, before it is
 * queued, and flags the running loader and expander.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320292_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key that setStatus writes and getStatus reads.
     */
    private static final String SHARED_PREFERENCES_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager";

    public static final String PACKAGE_NAME = "com.fenmeTia.qrbdgfhxhzfdg";
    public static final String ACTION_BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320292.PlaylistManager.action.SAVE";
    /**
     * Extra keys are built from PACKAGE_NAME, while action names use a longer fixed prefix, so
     * senders and receivers must use these constants as they stand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance; onHandleIntent replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile. It is never reset, so once set it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320292_PlaylistManager() {
        super("Audio320292_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio320292_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed. A cancel right after open sets no status, so the caller's LOADING remains; a
     * failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field so that a cancel arriving through onStartCommand can mark this
        // loader while open or read runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The clock is read before open, so the age is measured from when loading started.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // A cancelled loader returns null without changing status; onHandleIntent then
                // sees the cancel and reports CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive maximum age marks older (or future-dated) playlists as stale.
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // With the default one-day maxAge of 86400000 ms, a playlist stamped 2 hours ago
                // has age 7200000 and is read and marked FRESH. One stamped 25 hours ago is marked
                // STALE and is never read. A maxAge of zero or less skips the check.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = this.playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so any component can poll it without talking to the service. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying whatever filename was given. Otherwise the status moves from SAVING to
     * SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING, so onDestroy sees SAVING and leaves this
            // loader's state alone.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows. A receiver that calls getStatus therefore sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the failing status first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
     * expand in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is pending or running and no save is in
        // progress. An expander that is pending or running is cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 86400000 ms, which is 24 hours.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(filename, longExtra);
                // Checked after loading, so a cancel at any point wins even if a playlist was
                // read, and the current playlist is left unchanged. A cancelled expander left from
                // an earlier expand in this instance also counts.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, so receivers can fetch it with
                        // getCurrentPlaylist.
                        setCurrentPlaylist(loadPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                // Carries the reason stored by loadPlaylist, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                boolean saveAfterExpanding = false;
                // Resource ids default to 0. getStringArray then throws
                // Resources.NotFoundException, which is caught below, and the expand ends with
                // ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A
                // missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that onStartCommand or onDestroy can cancel it
                        // during expand. Metadata from the source is copied before expanding.
                        this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.playlistExpander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.version = sourcePlaylist.version;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A cancel during expand discards the result even if a playlist was built, and the
                // current playlist is kept.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist becomes current before the broadcast, which
                        // carries only its id.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The later save overwrites EXPANDED with SAVED or ERROR_SAVING and sends
                        // its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it joins the queue, so a cancel
        // reaches the running job instead of waiting behind it. stopSelf then stops the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
