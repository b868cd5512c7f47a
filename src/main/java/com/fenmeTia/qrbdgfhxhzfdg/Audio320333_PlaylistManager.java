/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. Every status change is committed to
 * SharedPreferences, so other components can read it through the static query methods without
 * holding the service. A static field holds the working playlist: load or expand replaces it on
 * success, and expand and save read it, so an expand needs an earlier load or setPlaylist. A
 * cancel request is handled on the main thread in onStartCommand, which raises flags that the
 * worker checks and then stops the service.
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

public class Audio320333_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file holding the one persisted status value under PREF_STATUS; getStatus
     * reads it back, so status survives the service instance.
     */
    private static final String PREF_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320333.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance. A successful load or expand assigns it
     * before broadcasting, so receivers calling getPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus on this instance only; a new instance starts at UNKNOWN even when
     * the preferences still hold an older value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader file;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread and never cleared here, so it lasts for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio320333_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio320333_PlaylistManager");
    }

    // access from other classes in package members
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit() writes synchronously, so by the time this returns a getStatus call from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // access from other classes in package members
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preference key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio320333_PlaylistManager.PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio320333_PlaylistManager.PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Callers set the status just before calling, so EXTRA_STATUS tells receivers which failure or
     * cancellation happened.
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
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the playlist is stale, not found or fails to load, and the status says
     * which. If the loader reports failed without throwing, the status is ERROR_LOADING. If it
     * reports cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus status;
        // Stored in the field rather than a local so a cancel or onDestroy can mark it CANCELLED
        // while open or read is in progress.
        file = new Playlist.PlaylistLoader();
        if (file != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                file.open(this, filename);
                if (!file.isCancelled() && !file.hasFailed()) {
                    // check if playlist file age exceeds max allowed age
                    long ageInMilliseconds = now - file.timestamp;
                    // A maximum age of zero or less turns the check off. With the 86400000 ms
                    // default, a timestamp 90000000 ms old gives an age over the limit, and the
                    // playlist is STALE. A timestamp later than now gives a negative age and is
                    // also treated as stale.
                    if (maxAgeInMilliseconds > 0
                            && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return null;
                    }
                    playlist = file.read(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                } else if (!file.isCancelled()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, ends the save straight away with ERROR_SAVING
        // and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            // nothing to save ... notify interested parties and bow out
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is assigned, so onDestroy, which checks status first,
        // leaves this save alone.
        setStatus(PlaylistStatus.SAVING);
        file = new Playlist.PlaylistLoader(playlist);
        if (file != null) {
            try {
                file.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // access from other classes in package members
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This and the two checks below read the persisted status rather than the instance field, so
     * they answer even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        status = Audio320333_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        status = Audio320333_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status;
        status = Audio320333_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save is allowed to finish, but a pending or running load is marked cancelled. A pending or
     * running expand is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // don't interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            if (file != null && (file.isPending() || file.isRunning())) {
                file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age, 86400000 ms, is 24 hours.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename never reaches the loader; it is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Any one of the three cancellation signals counts. In that case the result is
                    // discarded, even a playlist that did load, and the status becomes
                    // CANCELLED_LOADING.
                    if (!cancelled
                            && (file == null || !file.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // notify receiver that playlist was not loaded
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String currentPlaylistId;
                Playlist expandedPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    // A missing resource ID defaults to 0. getStringArray then throws
                    // NotFoundException, which ends as ERROR_EXPANDING below.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after the expand. A null filename still
                    // allows it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylistAfterExpanding = ("".equals(filename)) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // check if user cancelled expand playlist operation
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current ID, name, author, description
                            // and image. Its tracks come from the four parallel arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                try {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.image = playlist.image;
                                    expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation takes priority: a finished expanded playlist is discarded if
                    // the expander was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast. If
                        // saving was requested, the status then moves from EXPANDED to SAVING and
                        // on to SAVED or ERROR_SAVING.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        if (saveExpandedPlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. If there is no current playlist, the
                // status changes straight away to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
                // cancelled processing done in onStartCommand
            }
        }
    }

    // Delivers task to be worked on. Work gets done on separate thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // don't set playlist manager status here
                // status will be set when operation aborts

                // want to interrupt file load operation if it's running
                if (file != null) {
                    // The loader's state is set directly rather than through a call; the load path
                    // checks it with isCancelled after open.
                    file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // want to interrupt expand operation if it's running
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where a cancel
        // has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
