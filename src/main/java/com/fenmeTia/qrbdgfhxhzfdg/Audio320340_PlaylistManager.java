/*
 * Runs playlist loading, expansion and saving as queued background jobs, one at a time on a worker
 * thread, and reports each outcome to the app by broadcast. A LOAD reads a saved playlist if it is
 * young enough and makes it the shared current playlist. An EXPAND rebuilds that current playlist
 * from four string-array resources and can then save it, and a SAVE writes the current playlist to
 * a file. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll progress through the static helpers. A LOAD, or a call to
 * setCurrentPlaylist, has to come before an EXPAND or SAVE, because both start from the current
 * playlist.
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
 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, which is
 * why the job fields are volatile and why a CANCEL can reach a job that is still running.
 */
public class Audio320340_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the last status under the DATA_STATUS key; every
     * instance and the static readers share it.
     */
    private static final String DATA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320340.PlaylistManager";
    private static final String DATA_STATUS = "STATUS";

    /**
     * In-memory copy of the latest status; broadcasts read this field, not the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so that a CANCEL on the main thread or onDestroy can mark the running LOAD
     * or SAVE job as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL and never cleared, so it affects every later job that this service instance
     * handles.
     */
    private volatile boolean cancelled;
    
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(DATA_FILENAME, Context.MODE_PRIVATE);
        if(settings != null && settings.contains(DATA_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a component that reads the preferences after a following
     * broadcast already sees the new status.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(DATA_FILENAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(DATA_STATUS, status.name());
                editor.commit();
            }
        }
    }

    public Audio320340_PlaylistManager() {
        super("Audio320340_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because intents are queued, and a CANCEL
        // handled there would only run after the job it is meant to stop. The loader is cancelled
        // by setting its state directly, the expander through cancel().
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                long maxAgeMillis;
                final Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // milliseconds in a 24 hour day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // An empty or missing filename ends the job at once with ERROR_LOADING; an empty
                // name is still sent as the filename extra, while a null one is left out.
                if(filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel can arrive while loadPlaylist runs, so three signals are checked: the
                // service flag, the loader state, and any expander left over from an earlier
                // EXPAND in this instance.
                if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if(playlist != null) {
                        if (playlist != null) {
                            Intent intentToSend = new Intent();;
                            intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast so that
                            // receivers can fetch it with getCurrentPlaylist; the status stays
                            // FRESH.
                            setCurrentPlaylist(playlist);

                            intentToSend.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentToSend);
                        }
                    } else {
                        Intent intentToSend = new Intent();;
                        intentToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // On this path the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentToSend.putExtra(EXTRA_STATUS, status.name());
                        intentToSend.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentToSend);
                    }
                } else {
                    // Even if a playlist was read, a cancel discards it and leaves the current
                    // playlist unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename;

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                savePlaylist(Audio320340_PlaylistManager.getCurrentPlaylist(), filename);
            } else if(ACTION_EXPAND.equals(action)) {
                final Playlist unexpandedPlaylist;
                Playlist playlist;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                final String playlistId;
                
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier LOAD or EXPAND, and fails at
                // once without one.
                unexpandedPlaylist = Audio320340_PlaylistManager.getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so that the failure broadcasts below can name the playlist even
                // when expansion produces nothing.
                playlistId = unexpandedPlaylist.id;
                // All four IDs are required. A missing extra yields 0, which is not a valid
                // resource ID, and getStringArray throws for it, which ends in ERROR_EXPANDING.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename does not, so if the extra
                // is true the save runs and ends in ERROR_SAVING after the EXPANDED broadcast.
                saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // Only the service-wide flag is checked here; a cancel that lands during expand()
                // is caught by the isCancelled check after this block.
                if(!cancelled) {
                    if (unexpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.playlistExpander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Creation time and version are copied so the expanded
                                    // playlist keeps those of the playlist it replaces.
                                    this.playlistExpander.created = unexpandedPlaylist.created;
                                    this.playlistExpander.version = unexpandedPlaylist.version;

                                    playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                
                // Cancellation wins over a result: if the expander was cancelled, any playlist it
                // built is dropped and the current playlist is kept.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // The status is set to EXPANDED before any save; savePlaylist then moves it
                    // through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if(playlist != null) {
                        Intent intentToSend = new Intent();;
                        intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(intentToSend);
                    }

                    // The save runs in the same job but after the broadcast, so receivers learn of
                    // the expansion without waiting for the write.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Used by SAVE and by EXPAND when it saves afterwards. A null playlist, a null filename or an
     * empty filename fails before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so that onDestroy sees it; onDestroy leaves it alone while the
        // status is SAVING, but a CANCEL still sets its state.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader != null) {
            try {   
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intentToSend = new Intent();;
                intentToSend.setAction(BROADCAST_PLAYLIST_SAVED);
                intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                intentToSend.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentToSend);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the saved playlist only when it opens cleanly and is not older than maxAgeMillis;
     * every other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;

        playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                long lastModifiedInHoursAgo;
                long now;

                // Taken before open, so the time spent opening the file is not counted in the
                // playlist's age.
                now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // A cancel returns null without changing the status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if(playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Holds the age in milliseconds. With the default maximum of 86,400,000, a file
                // written two hours ago gives 7,200,000 and is FRESH, while one written thirty
                // hours ago gives 108,000,000 and is STALE. A timestamp in the future gives a
                // negative age, which is STALE unless the maximum is non-positive.
                lastModifiedInHoursAgo = now - playlistLoader.timestamp;
                // a non-positive maximum age accepts a saved playlist of any age
                if(maxAgeMillis <= 0 || (lastModifiedInHoursAgo >= 0 && lastModifiedInHoursAgo <= maxAgeMillis)) {
                    playlist = playlistLoader.read(this);

                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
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

    @Override
    public void onDestroy() {
        // A loader is left alone on destroy while the status is SAVING; any other pending or
        // running loader or expander is cancelled, so its work stops with the service.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Carries the current status name, so receivers tell failures apart by EXTRA_STATUS; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intentToSend = new Intent();;
        intentToSend.setAction(BROADCAST_ERROR);
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        intentToSend.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intentToSend.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentToSend);
    }
}
