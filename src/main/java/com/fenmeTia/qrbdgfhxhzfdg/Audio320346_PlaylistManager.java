/*
 * Runs playlist jobs on an IntentService worker thread: loading from a file, expanding from
 * string-array resources and saving. Each outcome is reported by broadcast and also written as a
 * status to shared preferences, which the static helpers read back. onHandleIntent dispatches the
 * LOAD, EXPAND and SAVE actions, using Playlist.PlaylistLoader for file input and output and
 * Playlist.PlaylistExpander for building tracks. The static currentPlaylist passes results between
 * calls: LOAD and EXPAND set it, and EXPAND and SAVE read it, so those two need an earlier LOAD,
 * EXPAND or setCurrentPlaylist. CANCEL is handled in onStartCommand, which sets flags that the
 * worker-thread code checks.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320346_PlaylistManager
    extends IntentService {
    /**
     * Static and unsynchronized, so it is shared by every instance; it holds the last playlist
     * that was loaded, expanded or set.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch it from the main thread while
     * onHandleIntent runs on the worker. It is replaced on each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL start command and never cleared here. Once set, later LOAD requests on
     * this instance report CANCELLED_LOADING and later EXPAND requests report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio320346_PlaylistManager() {
        super("Audio320346_PlaylistManager");
        // The preferences keep whatever status was committed earlier until this instance first
        // calls setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return Audio320346_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. A cancelled
     * loader returns without changing status, so it stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long age) {
        Playlist pl = null;
        // A new loader is stored in the field on each call, so a cancel from onStartCommand or
        // onDestroy reaches the operation currently running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return pl;
        }
        try {
            // The time is taken before open, so the file's timestamp is measured against the
            // moment the load began.
            final long curTime = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (this.loader.isCancelled()) {
                return pl;
            }
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return pl;
            }
            final long loadedTime = this.loader.timestamp;
            // Example with the default age of 86400000 ms: a timestamp 90000000 ms before curTime
            // gives delta 90000000, which is greater than age, so the result is STALE. A future
            // timestamp gives a negative delta and is also STALE.
            final long delta = curTime - loadedTime;
            // A positive age limits how old the stored playlist may be
            if (age > 0L && (delta < 0L || delta > age)) {
                this.setStatus(PlaylistStatus.STALE);
                pl = null;
                return pl;
            }
            // read is only reached after the age check passes, so a stale file is opened but never
            // read.
            pl = this.loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            return pl;
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            pl = null;
            return pl;
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            pl = null;
            return pl;
        }
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so the result is the last
     * status any instance committed. valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Lets other components provide the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio320346_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes to SAVING and then to either SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The saving loader is kept in the field; onDestroy leaves it uncancelled while status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager" + ".broadcast" + ".PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from elsewhere sees the new value as soon
     * as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the error status before calling this.
     * The filename and id extras are left out when null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager" + ".broadcast" + ".ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * This and the next two helpers read the persisted status, so they report the last committed
     * value even when no instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Otherwise a pending or running loader
        // is marked CANCELLED, and a pending or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without changing the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME");
            // With no extra given, the maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000.
            final long maxAgeMs = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist pl = this.loadPlaylist(filename, maxAgeMs);
            // Cancellation is checked after the load returns, so it overrides even a successful
            // result. An expander left cancelled by an earlier EXPAND on this instance also makes
            // the load report CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // On success the status stays FRESH, as set by loadPlaylist. currentPlaylist is
            // assigned before the broadcast, so receivers can fetch it through getCurrentPlaylist.
            if (pl != null) {
                if (pl != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager" + ".broadcast" + ".PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    Audio320346_PlaylistManager.currentPlaylist = pl;
                    broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME", filename);
                    this.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // The broadcast carries the status loadPlaylist left behind, such as STALE, NOT_FOUND
            // or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager" + ".broadcast" + ".PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".STATUS", this.status.name());
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
        }
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist pl = Audio320346_PlaylistManager.currentPlaylist;
            if (pl == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The source id is kept so that failure broadcasts still name the playlist that was
            // being expanded.
            final String playlistId = pl.id;
            // All four ids must name string-array resources; otherwise getStringArray throws
            // Resources.NotFoundException, which ends in ERROR_EXPANDING.
            final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".TITLES_RES_ID", 0);
            final int descResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".DESCRIPTIONS_RES_ID", 0);
            final int typesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".TRACK_TYPES_RES_ID", 0);
            final String outFilename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME");
            // Only an empty filename is excluded here. If the flag is true and the filename is
            // null, savePlaylist later reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(outFilename) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            // The cancel flag is checked once, before expanding. A cancel that arrives during
            // expand is caught through the expander's own state further down.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, pl.id);
                return;
            }
            else if (pl != null) {
                final Resources res = this.getResources();
                if (res != null) {
                    // The expander starts from the source id and name and copies its description,
                    // author, category and image. The tracks come from the resource arrays.
                    this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (this.expander != null) {
                        try {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titleResNames = res.getStringArray(titlesResId);
                            final String[] descResNames = res.getStringArray(descResId);
                            final String[] typesStr = res.getStringArray(typesResId);
                            this.expander.description = pl.description;
                            this.expander.author = pl.author;
                            this.expander.category = pl.category;
                            this.expander.image = pl.image;
                            final Playlist.PlaylistExpander expanderT = this.expander;
                            // expand and build run on the worker thread, and onStartCommand may
                            // cancel the expander while they run.
                            expandedPlaylist = expanderT.expand(files, titleResNames, descResNames, typesStr).build();
                        }
                        catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A cancelled expander takes priority over any result. A null result, for example
            // after Resources.NotFoundException, leads to ERROR_EXPANDING.
            if (this.expander == null || !this.expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320346" + ".PlaylistManager" + ".broadcast" + ".PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Replacing currentPlaylist here means a later SAVE writes the expanded
                        // playlist rather than the source one.
                        Audio320346_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, outFilename);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and writes whatever currentPlaylist holds, failing
            // with ERROR_SAVING if it is null.
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager" + ".extra" + ".FILENAME");
            this.savePlaylist(Audio320346_PlaylistManager.currentPlaylist, filename);
        }
        else {
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL can
            // flag a LOAD or EXPAND that is still running on the worker. stopSelf then asks the
            // service to stop, which leads to onDestroy.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320346.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // super still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
