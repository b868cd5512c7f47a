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
 * A background service for managing playlists.
 * -  It can load a playlist from a file.
 * -  It can save a playlist to a file.
 * -  It can expand string array resources into a playlist and optionally save it.
 * -  It keeps its status in shared preferences and broadcasts the results of its work.
 */
public class Audio320323_PlaylistManager extends IntentService
{

    // Key of the status of the manager in the shared preferences
    private static final String STATUS = "STATUS";

    // Name of the shared preferences holding the status
    private static final String PREFERENCES_NAME = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager";

    // Default max age for a playlist
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Extras shared by the actions and broadcasts
    private static final String EXTRA_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

    // Expanding a playlist from resources
    private static final String ACTION_EXPAND = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.action.CANCEL";

    // Broadcasts for playlists
    // A playlist has been loaded, ready for use
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // A playlist has been expanded, ready for use
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // We were not able to load a playlist. The status is in the extras.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when the playlist has been saved
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // If we were not able to load, expand or save a playlist properly
    private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320323.PlaylistManager.broadcast.ERROR";

    // The current playlist
    private static Playlist currentPlaylist;

    // Task for loading or saving a playlist file
    private volatile Playlist.PlaylistLoader playlistLoader;

    // Task for expanding a playlist from resources
    private volatile Playlist.PlaylistExpander playlistBuilder;

    // Allows a request to cancel any running loader or builder
    private volatile boolean cancelRequested;

    // Allows an accounting of the status of the current playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320323_PlaylistManager()
    {
        // This name is given to the worker thread.
        super("Audio320323_PlaylistManager");
    }

    /**
     * Return the current status of the manager which corresponds to
     * the current playlist (or the current work in case there is no playlist)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name and mode must match setStatus. When no status was ever written,
        // UNKNOWN is returned without parsing.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                String name = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // Any stored name must match a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for other strings. Renaming a constant affects values
                // written earlier.
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    /**
     * Return true if the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

        return isExpanding;
    }

    /**
     * Return true if the playlist is currently being expanded or loaded
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean isLoading;

        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading because it replaces the current playlist.
        isLoading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

        return isLoading;
    }

    /**
     * Return true if the playlist is currently being saved or expanded
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean isSaving;

        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as saving because an expand request may save its result afterwards.
        isSaving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

        return isSaving;
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives each service instance between requests.
        currentPlaylist = playlist;
    }

    /**
     * Return the current playlist if any, null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /********************* Overrides **********************/
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel the loader if pending or running as long as we are not saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the builder if pending or running
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves playlists on the worker thread. Cancel requests are
     * handled in onStartCommand so they can reach a running operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set the current status so others get an idea
                setStatus(PlaylistStatus.LOADING);

                // The filename must be non-null and non-empty. A missing max age defaults to
                // 86,400,000 ms (24 h), and 0 or less turns off the age check.
                final String filenameString = intent.getStringExtra(EXTRA_FILENAME);

                // Keep track of max allowed age for a playlist
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                // Sanity checks
                if ((filenameString != null) && !"".equals(filenameString)) {
                    // Load the playlist from its file
                    Playlist playlist = loadPlaylist(filenameString, maxAge);

                    // If we were cancelled, quit
                    if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        // Let others know and quit
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // All three sources are checked because a cancel from onStartCommand sets
                        // the flag and marks whichever task exists.
                        broadcastError(filenameString, null);
                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the loaded one.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the current playlist
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // We did not load a playlist for some reason
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // It is an error not to have a filename so let it be known
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameString, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Let anyone who cares know that we are expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an existing current playlist: its id, name, title, tag, subtitle
                // and flags are carried over, and only the tracks come from resources.
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    // Remember the id of the playlist in case it cannot be expanded
                    currentPlaylistId = currentPlaylist.id;

                    // All four ids must be given. A missing extra reads as 0, and getStringArray
                    // throws for a missing id, and the expansion then ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // This is the file name to save to, read with the filename key.
                    final String id = intent.getStringExtra(EXTRA_FILENAME);

                    boolean save = false;
                    // A null id passes this check. A save is then refused by savePlaylist with
                    // ERROR_SAVING.
                    if (!"".equals(id)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // If we were cancelled, quit
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Try to expand it from the resources
                        Resources res = getResources();
                        if (res != null) {
                            // Create the playlist builder
                            playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistBuilder != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);

                                    // Copy the other attributes from the original playlist (except the tracks)
                                    playlistBuilder.name = currentPlaylist.name;
                                    playlistBuilder.category = currentPlaylist.category;
                                    playlistBuilder.description = currentPlaylist.description;
                                    playlistBuilder.options = currentPlaylist.options;

                                    playlist = playlistBuilder.expand(files, titles, descriptions, types).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // If we were cancelled, quit
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the current playlist to expanded version
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // Save it to a file
                            if (save) {
                                savePlaylist(playlist, id);
                            }
                        } else {
                            // Playlist is null because it failed to expand
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, currentPlaylistId);
                        }
                    }
                } else {
                    // No current playlist while expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Let anyone who cares know that we are saving
                setStatus(PlaylistStatus.SAVING);
                String filenameString = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. With none, or with a null or empty filename,
                // ERROR_SAVING is broadcast.
                savePlaylist(currentPlaylist, filenameString);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so the volatile flags set here can reach work already running.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancel request so running work stops
                cancelRequested = true;

                // Cancel any loader
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel any builder
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stop ourselves
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is also queued for onHandleIntent,
        // which does nothing with it. cancelRequested is never cleared, so any later LOAD or
        // EXPAND handled by this instance is reported as cancelled.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from a file. Returns null if loading was cancelled or failed,
     * the file is not found or the playlist is too old.
     */
    private Playlist loadPlaylist(String filenameString, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Create a new loader for this file
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Get the timestamp before loading
                final long now = System.currentTimeMillis();
                // The time is taken before loading, so time spent loading does not count toward
                // the age.
                playlistLoader.open(Audio320323_PlaylistManager.this, filenameString);

                // If we were cancelled or loading failed, quit
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // A cancelled load returns null without changing the status, so it stays
                    // LOADING. A failed one sets ERROR_LOADING.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Get the playlist's elapsed time
                long age = (now - playlistLoader.timestamp);

                // Always check max age
                if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                    // Too old to keep
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Read the playlist just loaded
                    playlist = playlistLoader.read(Audio320323_PlaylistManager.this);
                    // Reached when maxAgeMillisecs is 0 or less, or when 0 <= age <= max. With the
                    // default max, a file 25 h old has age 90,000,000 > 86,400,000, goes STALE and
                    // yields null. A timestamp in the future gives a negative age and is stale
                    // too.
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException exception) {
                // No file so cannot load
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay
                // before this one. Any other read error gives ERROR_LOADING.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the given playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filenameString) {
        try {
            // Save the playlist to its file for future use
            if ((playlist != null) && (filenameString != null) && !"".equals(filenameString)) {
                // Needed on the expand path, which arrives here with status EXPANDED. It also
                // keeps onDestroy from cancelling this loader.
                setStatus(PlaylistStatus.SAVING);

                // Save the file
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                // This replaces the loader field, so a cancel in onStartCommand marks the saving
                // loader.
                playlistLoader.save(Audio320323_PlaylistManager.this, filenameString);

                // Ready for use.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
                sendBroadcast(broadcastIntent);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameString, null);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameString, null);
        }
    }

    // Keep the status and persist it in the shared preferences so other components can read it
    private void setStatus(PlaylistStatus status) {
        // Set status
        this.status = status;

        final int mode = Context.MODE_PRIVATE;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, mode);
        if (preferences != null) {
            // Set it
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes before returning, so readStatus in other components sees the new
                // value at once. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR. The filename and playlist id extras are left out when null.
     */
    private void broadcastError(String filenameString, String playlistIdString) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the field at the time of the call, so callers set the status before
        // broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filenameString != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filenameString);
        }
        if (playlistIdString != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdString);
        }
        sendBroadcast(broadcastIntent);
    }
}
