/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the current playlist in a static field that every instance shares. Each step records a
 * PlaylistStatus name in private SharedPreferences, so other components can query progress through
 * the static helpers. Cancel requests arrive through onStartCommand on the main thread and set
 * volatile flags and loader or expander state, which the worker checks after loading or expanding.
 * Each outcome goes out as a broadcast with the default category, carrying the filename, playlist
 * id or status name. Expanding reads the static playlist, so a successful load or a setPlaylist
 * call must come before it.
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
 * An {@link IntentService} subclass for managing playlists in
 * a background thread.
 * <p/>
 * <p>
 * <b>Implemented actions</b>
 * <ul>
 * <li><i>ACTION_LOAD_PLAYLIST</i>: load a playlist from filesystem</li>
 * <li><i>ACTION_SAVE_PLAYLIST</i>: save the managed playlist to filesystem</li>
 * <li><i>ACTION_EXPAND_PLAYLIST</i>: expand static playlist definitions from app resources</li>
 * <li><i>ACTION_CANCEL_PLAYLIST_MANAGER</i>: cancel running work and stop the service</li>
 * </ul>
 */
public class Audio320422_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions; the cancel action is acted on in onStartCommand,
     * before its intent is queued.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.action.CANCEL";

    /**
     * Name of the preferences file whose "STATUS" key setStatus writes and getStatus reads.
     */
    final static String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager";

    /**
     * Broadcast actions sent by the worker; ERROR always carries EXTRA_STATUS, plus EXTRA_FILENAME
     * or EXTRA_PLAYLIST_ID when the caller passes them.
     */
    final static String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320422.PlaylistManager.broadcast.ERROR";

    final static String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * makes the write visible; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so onDestroy and cancel act on whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; the persisted copy in preferences can outlive this
     * instance.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so the loaded or expanded playlist remains available after the service is destroyed,
     * for as long as the process lives.
     */
    private static Playlist playlist;


    public Audio320422_PlaylistManager() {
        super("Audio320422_PlaylistManager");

        // Only the in-memory field starts as UNKNOWN; preferences still hold the value from any
        // earlier run.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        Audio320422_PlaylistManager.playlist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio320422_PlaylistManager.getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so while expanding all three
        // helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio320422_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio320422_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the save loader and is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is persisted before the filename is checked, so observers see LOADING
                // even when the request ends at once in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that was read is
                    // discarded and CANCELLED_LOADING overwrites the FRESH status set by
                    // loadPlaylist; a cancelled expander left over from an earlier expand also
                    // leads here.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, and the status
                            // stays FRESH as loadPlaylist set it.
                            playlist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // broadcast an event when a playlist has been loaded
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // p is null here, so EXTRA_STATUS carries the reason loadPlaylist
                        // recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // broadcast an event when a playlist has not been loaded
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // no filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // we expand playlist definitions stored
                // in application resources
                Playlist p = playlist;
                if (p != null) {
                    // The id is kept apart from p so the error broadcasts after expansion can
                    // still name the source playlist.
                    final String playlistId = p.id;
                    // Each id defaults to 0 and must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an unknown id, which ends in
                    // ERROR_EXPANDING.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check; with the save flag true,
                    // savePlaylist(expanded, null) then rejects it and broadcasts ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request without
                    // touching the shared playlist.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander for each request is stored in the field so that
                            // onStartCommand and onDestroy can cancel it while it runs.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (this.expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] tracktypes = resources.getStringArray(tracktypesId);
                                    // Metadata is copied from the source playlist so the built
                                    // playlist keeps its created time, version, name and class
                                    // name.
                                    this.expander.created = p.created;
                                    this.expander.version = p.version;
                                    this.expander.name = p.name;
                                    this.expander.className = p.className;
                                    expandedPlaylist = this.expander
                                            .expand(files, titles, descriptions, tracktypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, so a cancelled expansion
                    // never replaces the shared playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is swapped before the broadcast, so receivers
                            // that call getPlaylist get the expanded one.
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // broadcast an event when a playlist has been expanded
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast on the same thread; it moves
                        // the status on to SAVED or ERROR_SAVING and sends its own broadcast.
                        if (shouldSave) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist holds; a null playlist or a null or empty
                // filename yields ERROR_SAVING.
                this.savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can reach work already running on the worker;
            // the cancel intent still goes to super and is queued, but onHandleIntent matches no
            // branch for it.
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // The state field is set directly, which marks a load or save in progress as
                    // cancelled.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only if the file opens, the loader is neither cancelled nor failed, and
     * the file is fresh enough. For example, with maxAge 86400000 and a timestamp two days old,
     * the delta of 172800000 exceeds it, so the status is STALE and null is returned. A maxAge of
     * zero or less turns the age check off, and a timestamp in the future counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is read before open, and the file timestamp is compared against it.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long modifiedDelta = now - this.loader.timestamp;
                    if (maxAgeMillisecs > 0 && (modifiedDelta < 0 || modifiedDelta > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends exactly one broadcast per call: SAVED on success, or ERROR with ERROR_SAVING when the
     * input is missing or the save throws IOException. The new loader replaces the field, and
     * onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // broadcast an event when the playlist has been saved
            this.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus called elsewhere sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

}
