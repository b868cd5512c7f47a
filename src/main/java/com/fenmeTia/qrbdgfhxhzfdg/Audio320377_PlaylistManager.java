/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording progress as a PlaylistStatus in private shared preferences and announcing each outcome
 * by broadcast. onHandleIntent dispatches on the action: a load reads a file through a
 * Playlist.PlaylistLoader subject to an age limit, an expand rebuilds the current playlist from
 * four string-array resources through a Playlist.PlaylistExpander and may save the result, and a
 * save writes the current playlist to a file. The resulting playlist lives in a static field
 * shared across service instances and reached through static accessors. Cancel intents are caught
 * in onStartCommand, which sets a flag and marks any live loader or expander cancelled; the worker
 * checks these after each step. The static isLoading, isSaving and isExpanding read the stored
 * status, so they report the last written value even when no instance is running.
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
 * Background service used for loading and expanding Playlists.
 * PlaylistManager is an IntentService, with Intents for loading, expanding
 * and saving playlists.
 * PlaylistManager normally runs in the background, but will quit when it goes
 * idle.
 * Audio320377PlaylistManager broadcasts Intents to notify the UI (and any other
 * intereseted components) when loading, expanding and saving has completed.
 * The current playlist is static and can be accessed via getCurrentPlaylist()
 * and setCurrentPlaylist().
 */
public class Audio320377_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the status name under KEY_STATUS;
     * writeStatus writes it and readStatus reads it back, so the status outlives any one service
     * instance.
     */
    public static final String SHOWCASE_PREFS = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is acted on only in onStartCommand and
     * reaches onHandleIntent as a no-op.
     */
    public static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with Intent.CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the
     * status name so receivers can tell why.
     */
    public static final String PLAYLIST_LOADED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio320377.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is the source file for a load, the target for a save and the optional save
     * target after expansion; the four resource-ID extras name the string arrays used by
     * expansion.
     */
    public static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Playlist from the last successful load or expansion, or from setCurrentPlaylist; static so
     * it outlives each short-lived service instance and can be read by other components.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Existing loader, if any. (Only one loading operation can be active
     * at any one time.)
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Existing expander, if any. (Only one expanding operation can be active
     * at any one time.)
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Flag for checking that playlistLoader or playlistExpander haven't
     * been cancelled before they have been created.
     */
    private volatile boolean cancelled = false;

    /**
     * Current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320377_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio320377_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        // Returns null until a load or expansion succeeds or a playlist is set.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from the given file.
     * @param filename Name of file.
     * @param maxAge Max age of file in milliseconds; if positive, older files
     * are treated as stale and not loaded.
     * @return Loaded playlist or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // The loader is stored in the field before open so a cancel arriving in onStartCommand can
        // reach it while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            PlaylistStatus loadStatus = null;
            try {
                // The time is taken before open, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the default maxAge of 86,400,000 ms (24 hours), a file stamped 2 hours
                    // ago gives age 7,200,000, which passes and is read as FRESH; one stamped 25
                    // hours ago is STALE and returns null.
                    long age = now - playlistLoader.timestamp;
                    // Zero or negative maxAge disables the check; with a positive maxAge a
                    // timestamp later than now gives negative age and counts as stale.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.read(this);
                        // FRESH is set only after read returns; if read throws, the IOException
                        // branch records ERROR_LOADING instead.
                        loadStatus = PlaylistStatus.FRESH;
                    } else {
                        loadStatus = PlaylistStatus.STALE;
                    }
                }
            } catch(FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of the IOException it extends, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException ioe) {
                ioe.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled loader leaves loadStatus null, so the stored status stays
            // LOADING. A failed loader is reported as ERROR_LOADING.
            if(loadStatus == null && playlistLoader.hasFailed()) {
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            if(loadStatus != null) {
                writeStatus(loadStatus);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored; Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                SHOWCASE_PREFS, Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            final String statusString = sharedPrefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(statusString);
        }
        return statusValue;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the playlist that later expand and save requests act on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A null or empty name, or a null playlist, ends in ERROR_SAVING and an error broadcast
        // carrying whatever filename was given.
        final boolean noFilenameSupplied = filename == null || "".equals(filename);
        if(playlist == null || noFilenameSupplied){
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader replaces the playlistLoader field; because status
            // is SAVING, onDestroy will not cancel this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try{
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast so receivers calling readStatus see the
                // final value.
                writeStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }catch(IOException ioe){
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the new status and writes it to shared preferences.
     */
    private void writeStatus(final PlaylistStatus newStatus){
        // The field is set first so broadcastError, which reads status, reports the same value;
        // commit writes synchronously, so the stored status is in place before any following
        // broadcast.
        status = newStatus;
        final SharedPreferences sharedPrefs = getSharedPreferences(
                SHOWCASE_PREFS, MODE_PRIVATE);
        if(sharedPrefs != null){
            final SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString(KEY_STATUS, newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Broadcasts an Intent to notify the UI that a significant error has
     * occurred.
     */
    private void broadcastError(final String filename, final String playlistId){
        // The status extra always comes from the status field; filename and playlist ID are added
        // only when non-null.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * @return true if the playlist is currently being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than the status field, so it works from any component
        // holding a ContextWrapper.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is currently being loaded or expanded.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // in a save.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is currently being saved or expanded.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override public void onDestroy() {
        // Cancel any loading (unless saving) or expanding operations.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a missing name passes
                // through LOADING before ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours are treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Covers a cancel that arrived before the loader existed, a loader cancelled
                    // during open or read, and an expander left cancelled by an earlier expansion;
                    // cancelled is only ever set to true, so after one cancel every later load on
                    // this instance reports CANCELLED_LOADING.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, which the
                        // status extra distinguishes.
                        if(loadedPlaylist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if(loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    // Reached for a null or empty filename; no file access is attempted.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading and isSaving both report true during the
                // whole expansion.
                writeStatus(PlaylistStatus.EXPANDING);
                final Playlist existingPlaylist = currentPlaylist;
                if(existingPlaylist != null) {
                    // The ID is captured so the cancel and error broadcasts below can name the
                    // playlist.
                    final String existingPlaylistID = existingPlaylist.id;
                    Playlist loadedPlaylist = null;
                    // Resource IDs default to 0 when absent, which names no string array and ends in
                    // ERROR_EXPANDING.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpansionFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string counts as absent here; a missing extra gives null,
                    // which passes this test, and savePlaylist then answers the null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpansionFilenameProvided = !"".equals(saveAfterExpansionFilename);
                    final boolean saveAfterExpanding = saveAfterExpansionFilenameProvided && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expansion started skips it and ends the
                    // request.
                    if(cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // cancel arriving during expansion can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if(playlistExpander != null) {
                                try {
                                    // If any of the four arrays is missing, NotFoundException
                                    // leaves loadedPlaylist null and the request ends in
                                    // ERROR_EXPANDING.
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] typeStrings = resources.getStringArray(trackTypesId);
                                    // Metadata is copied from the existing playlist so the
                                    // expanded playlist keeps its source, author, name and version
                                    // alongside the ID given to the constructor.
                                    playlistExpander.sourceUrl = existingPlaylist.sourceUrl;
                                    playlistExpander.author = existingPlaylist.author;
                                    playlistExpander.name = existingPlaylist.name;
                                    playlistExpander.version = existingPlaylist.version;
                                    loadedPlaylist = playlistExpander.expand(files,titles,descriptions,typeStrings).build();
                                } catch(Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistID);
                    } else if(loadedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if(loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, matching the
                            // load path.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, saveAfterExpansionFilename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor ID.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null current playlist
                // ends in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,  final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after a load and before an expansion
                // begins.
                cancelled = true;
                if (playlistLoader != null) {
                    // Unlike onDestroy, this cancels the loader even during a save.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy cancelling any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so IntentService queues it and onHandleIntent
        // receives it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
