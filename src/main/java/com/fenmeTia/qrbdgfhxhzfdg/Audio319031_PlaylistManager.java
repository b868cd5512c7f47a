/*
 * Runs playlist jobs one intent at a time on a background worker: loading a saved playlist from a
 * file, expanding the current playlist from string-array resources, and saving it back to a file.
 * The result is kept in a single static playlist that other components read through getPlaylist().
 * Each step records a status in memory and in private SharedPreferences, so the static helpers can
 * report progress without binding to the service. Outcomes are announced by broadcasts that carry
 * the status, filename or playlist id but never the playlist itself. Cancel requests are caught in
 * onStartCommand on the main thread and flag the loader, the expander and a cancelled field, which
 * the worker checks.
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

public class Audio319031_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent. CANCEL is acted on in onStartCommand, before the intent
     * reaches the work queue.
     */
    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT. Receivers must fetch the playlist itself
     * through getPlaylist().
     */
    public static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts. EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file and key under which setStatus() stores the status name.
     */
    private static final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio319031.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * Shared by every instance in the process. It is replaced only when a load or expand succeeds,
     * and EXPAND and SAVE operate on whatever it currently holds.
     */
    private static Playlist playlist;
    /**
     * In-memory copy of the persisted status. Broadcasts report it, and onDestroy() uses it to
     * leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand() and onDestroy() write them on the main thread
     * while onHandleIntent() reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist list) {
        playlist = list;
    }

    /**
     * Reads the status another component last persisted. It returns UNKNOWN when nothing has been
     * stored yet. Stored values always come from name(), so valueOf() gets a matching constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving(), because an expand can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        boolean ret = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        boolean ret = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    public Audio319031_PlaylistManager() {
        super("Audio319031_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged, so it can finish writing. A pending or running load
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: status goes to LOADING first. It ends in exactly one broadcast: error
            // (cancelled or no filename), loaded, or not loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist list = loadPlaylist(filename, maxAge);
                    // Any cancellation source overrides the result, even a playlist that was read.
                    // The error broadcast then carries CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (list != null) {
                            broadcastPlaylistLoaded(filename, list);
                        } else {
                            // This covers STALE, NOT_FOUND, ERROR_LOADING and a read that returned
                            // null. The broadcast's status tells them apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalList = playlist;
                Playlist list = null;
                // The id is captured up front so the error broadcasts below can name the source
                // playlist.
                String playlistId = originalList != null ? originalList.id : null;
                if (originalList != null) {
                    // All four resource-id extras must be supplied. A missing one becomes 0, which
                    // getStringArray() rejects with Resources.NotFoundException, ending in
                    // ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename forces the save flag off. A null one does not, and
                    // savePlaylist() then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the work started ends the intent early, without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalList != null ? originalList.id : null);
                        return;
                    } else if (originalList != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so onStartCommand() or
                            // onDestroy() can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(originalList.id, originalList.name);
                            if (expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);
                                    // The volatile field is read once, so every call below uses
                                    // the same expander instance.
                                    Playlist.PlaylistExpander activeExpander = expander;
                                    activeExpander.author = originalList.author;
                                    activeExpander.description = originalList.description;
                                    activeExpander.description = originalList.description;
                                    activeExpander.image = originalList.image;
                                    list = activeExpander.expand(files, titles, descriptions, types)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancellation wins over a built list. When it does, the static playlist
                    // stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (list != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(null, list);
                        // The save runs only after the expanded list has been published, so
                        // SAVING/SAVED or ERROR_SAVING follows EXPANDED in the status.
                        if (saveAfterExpanding) {
                            savePlaylist(list, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current static playlist. A null playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough. Every other path returns null, with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the slow open does not inflate the computed
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled read leaves the status at LOADING and returns null. A failed read
                // sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less disables the check. A future timestamp (negative
                    // age) counts as stale. Example: with maxAge 86,400,000 and a file stamped
                    // 90,000,000 ms ago, age > maxAge, so the status is STALE and the method
                    // returns null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = loader.read(this);
                        // FRESH is set even if read() returns null, so the not-loaded broadcast
                        // can carry FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Validates first and reports ERROR_SAVING without a broadcast of success. Otherwise it wraps
     * the list in a new loader and writes it, ending in SAVED or ERROR_SAVING with a matching
     * broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // It replaces the loader field, so a later cancel or onDestroy() acts on this save's
            // loader.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status sent is the one set just before the call. Filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist list) {
        if (list != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is published before the broadcast, so receivers calling
            // getPlaylist() see the new list.
            playlist = list;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers distinguish STALE, NOT_FOUND, ERROR_LOADING and FRESH.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(String filename, Playlist list) {
        if (list != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // This publishes the expanded list in place of the original before notifying. Only the
            // id travels in the broadcast.
            playlist = list;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
            sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent. The saved playlist is the one in the static field or the
        // freshly expanded list.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    // Keeps the current status in memory and persists it for getStatus().
    private void setStatus(PlaylistStatus newStatus) {
        // The memory copy is set first so broadcasts read the new value. commit() writes
        // synchronously, so getStatus() in a receiver already sees this status.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

}
