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
 * Loads, expands and saves playlists in the background, keeps its status in shared preferences
 * and broadcasts the results.
 */
public class Audio319016_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty; it lasts only as long as the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing shown clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio319016_PlaylistManager() {
        super(Audio319016_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a saved file.
     *
     * @param filename filename of file to load
     * @param maxAge maximum age of file in milliseconds to return file contents;
     *        if 0 or negative, returns contents of any age
     * @return loaded playlist, possibly {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading the file does not count toward
                // its age.
                long curTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed load is ERROR_LOADING; onHandleIntent then decides between
                // CANCELLED_LOADING and the not-loaded broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long fileTime = loader.timestamp;
                long timeDiff = curTime - fileTime;
                // With maxAge 86400000 (24 h), a file written 25 h ago gives timeDiff 90000000 and
                // is STALE. A timestamp in the future (timeDiff < 0) is also STALE.
                if ((maxAge > 0) && ((timeDiff < 0) || (timeDiff > maxAge))) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.read(this);
                updateStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the state of the PlaylistManager from private shared preferences.
     *
     * @param context this application context
     * @return state
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN. Only updateStatus writes this key, always
        // with an enum name; any other string would make valueOf throw.
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given filename.
     * If saving fails, or the playlist or filename is missing, an error message is broadcast.
     * Otherwise, a {@code PLAYLIST_SAVED} message is broadcast.
     *
     * @param playlist playlist to save
     * @param filename filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename also broadcasts an error, without the FILENAME extra when it is
        // null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so updateStatus must run first.
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent in = new Intent();
            in.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            in.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            // The saved broadcast carries only the filename, not the playlist.
            sendBroadcast(in);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The stored status outlives the service, so the static is... checks read whatever was written
     * last, even after the service has gone.
     */
    private void updateStatus(PlaylistStatus state) {
        status = state;
        SharedPreferences prefs = getSharedPreferences(
                "com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", state.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            in.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            in.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(in);
    }

    /**
     * Tells whether the Audio PlaylistManager is currently expanding a playlist.
     *
     * @param context this application context
     * @return {@code true} if the Audio PlaylistManager is currently expanding a playlist; {@code false} if not
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the Audio PlaylistManager is currently loading or expanding a playlist.
     *
     * @param context this application context
     * @return {@code true} if the Audio PlaylistManager is currently loading or expanding a playlist;
     *         {@code false} if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Tells whether the Audio PlaylistManager is currently saving or expanding a playlist.
     *
     * @param context this application context
     * @return {@code true} if the Audio PlaylistManager is currently saving or expanding a playlist;
     *         {@code false} if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is not cancelled while SAVING, so destroy does not cut off a
        // save. A CANCEL intent cancels it in any state.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent in) {
        // Null intents are ignored.
        if (in == null) {
            return;
        }
        final String action = in.getAction();
        if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.LOAD".equals(action)) {
            /* Load a saved playlist */
            updateStatus(PlaylistStatus.LOADING);
            String filename = in.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms (24 h). A value of 0 or less accepts a file of any age.
            long maxAge = in.getLongExtra
                    ("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // CANCEL is handled on the main thread and may arrive during the load. A playlist that
            // was already loaded is then dropped and never becomes current.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent out = new Intent();
                    out.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    out.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(out);
                }
            } else { /* no usable saved playlist */
                Intent out = new Intent();
                out.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                out.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING or whatever status
                // the load left.
                out.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                out.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(out);
                return;
            }

        } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.EXPAND".equals(action)) {
            /* Expand the current playlist using the given resource arrays; optionally save the expanded playlist */
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expanding, so error broadcasts can name the playlist even when
            // nothing was expanded.
            String id = playlist.id;
            // Each of the four ids has to name a string-array resource; a missing one (0) ends in
            // ERROR_EXPANDING.
            int resIdFilenames = in.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
            int resIdTitles = in.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
            int resIdDescriptions = in.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int resIdTypes = in.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            boolean save = false;
            String filename = in.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // A null filename still passes this test and lets SAVE_AFTER_EXPANDING through;
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                save = in.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expanded;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        try {
                            String[] streamFilenames = res.getStringArray(resIdFilenames);
                            String[] streamTitles = res.getStringArray(resIdTitles);
                            String[] streamDescriptions = res.getStringArray(resIdDescriptions);
                            String[] streamTypes = res.getStringArray(resIdTypes);
                            // Reads the volatile field once for the setup calls below.
                            Playlist.PlaylistExpander ex = expander;
                            ex.description = playlist.description;
                            ex.image = playlist.image;
                            ex.category = playlist.category;
                            ex.created = playlist.created;
                            expanded = ex.expand(streamFilenames, streamTitles, streamDescriptions, streamTypes).build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // A cancel during expand() discards the result even if expand() returned a playlist.
            if ((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expanded != null) {
                // The current playlist is replaced and PLAYLIST_EXPANDED is sent before the
                // optional save, so that broadcast comes before any save result.
                updateStatus(PlaylistStatus.EXPANDED);
                if (expanded != null) {
                    Intent out = new Intent();
                    out.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    out.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    sendBroadcast(out);
                }
                if (save) {
                    savePlaylist(expanded, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }

        } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.SAVE".equals(action)) {
            /* Save the current playlist with the given filename */
            updateStatus(PlaylistStatus.SAVING);
            // If there is no current playlist, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = in.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);

        } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.CANCEL".equals(action)) {
            /* Cancelling is handled in onStartCommand */
        }
    }

    @Override
    public int onStartCommand(Intent in, int flags, int id) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect
        // during the current work instead of waiting behind it.
        if ((in != null) && "com.fenmeTia.qrbdgfhxhzfdg.Audio319016.PlaylistManager.action.CANCEL".equals(in.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(in, flags, id);
    }

}
