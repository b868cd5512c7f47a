/*
 * Runs playlist load, save and expand requests one at a time on a background worker, then reports
 * each outcome through broadcasts whose action names the result. Every step writes a
 * PlaylistStatus both to a volatile field and to private shared preferences, so other components
 * can poll it through readStatus, isLoading, isSaving and isExpanding. A successfully loaded or
 * expanded playlist is kept in a static field, which later save and expand requests read. Cancel
 * intents are acted on in onStartCommand, before they are queued, by flagging the current loader
 * and expander, which the worker checks after each step.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320430_PlaylistManager extends IntentService {
    /**
     * Last status written by persistStatus. broadcastError and the not-loaded broadcast read it,
     * so a status must be persisted before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save; replaced on each one and read from onStartCommand and
     * onDestroy, which run outside the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Process-wide playlist shared by every request: set after a fresh load or a successful
     * expand, read by save and expand.
     */
    private static Playlist loadedPlaylist;

    public Audio320430_PlaylistManager() {
        super("Audio320430_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read;
                // loadPlaylist then replaces it with the outcome.
                persistStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, which is 24 hours.
                final long maxDownloadAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                    86400000L);
                Playlist playlist = null;
                // A null or empty name cannot be opened, so it fails at once without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxDownloadAgeMS);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and never becomes the loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Audio320430_PlaylistManager.setLoadedPlaylist(playlist);
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(bcastIntent);
                    } else {
                        // Reached when loadPlaylist returns null without a cancel; the status
                        // extra tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(bcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                persistStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = Audio320430_PlaylistManager.getLoadedPlaylist();
                savePlaylist(playlist, fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist =
                    Audio320430_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The source id is captured here so the error broadcasts below can name the
                    // playlist that failed to expand.
                    final String parsedPlaylistId = loadedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource. The default of 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it, which ends in
                    // ERROR_EXPANDING.
                    final int itemFileResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int itemTitlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newPlaylistFileName = intent.getStringExtra(
                            EXTRA_FILENAME);
                    boolean savePlaylistAfterExpanding = false;
                    // The save flag is read only when the file name is not the empty string.
                    if (!"".equals(newPlaylistFileName)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion starts ends the request before any
                    // resource is read.
                    if (cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null) {
                                try {
                                    // The four arrays are passed in this order to expand; any
                                    // missing id jumps to the catch and leaves expandedPlaylist
                                    // null.
                                    final String[] itemFiles =
                                        resources.getStringArray(itemFileResId);
                                    final String[] itemTitles =
                                        resources.getStringArray(itemTitlesResId);
                                    final String[] itemDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] itemTrackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    // The expander receives only id and name in its constructor,
                                    // so author, description and image are copied over separately
                                    // before expanding.
                                    expander.author = loadedPlaylist.author;
                                    expander.description = loadedPlaylist.description;
                                    expander.image = loadedPlaylist.image;

                                    expandedPlaylist = expander.expand(itemFiles, itemTitles,
                                                    itemDescriptions, itemTrackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, so a playlist finished
                    // after a cancel is reported as cancelled and not stored.
                    if (expander != null && expander.isCancelled()) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        persistStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Audio320430_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the persisted status then
                        // moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, newPlaylistFileName);
                        }
                    } else {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parsedPlaylistId);
                    }
                } else {
                    // No playlist has been loaded yet, so the error broadcast carries neither a
                    // file name nor an id.
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its cancel method.
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, the cancel intent included, is still passed on to the superclass for
        // queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the status is
        // SAVING, so a save in progress is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens the file, checks its age, and reads it only when it is fresh. On every path it either
     * persists the outcome as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or returns after a cancel
     * without changing the status. It returns the playlist only in the FRESH case and null
     * otherwise.
     */
    private Playlist loadPlaylist(final String filename, long maxDownloadAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when loading began
                // and does not include the time spent opening.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A failure is recorded as ERROR_LOADING. A cancellation returns without changing
                // the persisted status.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        persistStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    // Example with the default maximum of 86,400,000 ms: a timestamp 90,000,000 ms
                    // old gives STALE, and one 3,600,000 ms old is read and gives FRESH. A
                    // timestamp later than now gives a negative age, which counts as STALE unless
                    // the maximum is zero or less.
                    final long ageMS = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxDownloadAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxDownloadAgeMS)) {
                        playlist = loader.read(this);
                        persistStatus(PlaylistStatus.FRESH);
                    } else {
                        persistStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than as ERROR_LOADING.
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string must be the name of a
     * constant, or valueOf throws IllegalArgumentException; persistStatus always writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(CONTEXT_PREFERENCES_KEY,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the field and the preference together. commit writes before returning, which blocks
     * the worker thread rather than the main thread.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(CONTEXT_PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING is counted as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is also counted as saving, so during an expand isLoading, isSaving and isExpanding
     * all return true.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio320430_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist under the name, ending with SAVED and a saved broadcast, or with
     * ERROR_SAVING and an error broadcast. A null playlist or a null or empty name fails without
     * touching the loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            persistStatus(PlaylistStatus.SAVING);
            // The save loader replaces the load loader in the shared field, so a cancel intent
            // acts on this save, while onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                persistStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(bcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name. The file name and the playlist id
     * are added only when they are not null, so receivers must expect either or both to be absent.
     */
    private void broadcastError(String fileName, String parsedPlaylistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (parsedPlaylistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, parsedPlaylistId);
        }
        sendBroadcast(bcastIntent);
    }

    /**
     * Action strings for the four kinds of request.
     */
    private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.action.CANCEL";

    /**
     * Package-visible, unlike most of the keys below, so code in the same package can read the
     * file name from the intents it sends and receives.
     */
    static final String EXTRA_FILENAME =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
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
    private static final String EXTRA_MAX_AGE_MS =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the private preferences file; PLAYLIST_STATUS_KEY below is the one entry this class
     * writes into it.
     */
    private static final String CONTEXT_PREFERENCES_KEY =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The not-loaded and expanded actions are package-visible, so receivers in the same package
     * can filter for them.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320430.PlaylistManager.broadcast.ERROR";
}
