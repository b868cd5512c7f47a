/*
 * Runs playlist loading, expansion and saving as queued background requests, identified by intent
 * actions, and reports each outcome with a broadcast. LOAD reads a file through a PlaylistLoader
 * and rejects it if it is older than a maximum age; EXPAND builds a fuller playlist from four
 * string-array resources; SAVE writes the current playlist to a file. The result of a load or
 * expansion is kept in a static field, so a later EXPAND or SAVE works on whatever was stored
 * there last. Every status change is also written to private SharedPreferences, so the static
 * status queries can be answered without holding a service instance.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319032_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and outlives a single service run, so an EXPAND or SAVE request acts
     * on the playlist left by an earlier LOAD or EXPAND, or by an outside call to
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread writes these fields while onStartCommand and onDestroy read them on the
     * main thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio319032_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when no status has been stored. valueOf
     * needs the stored text to be an exact constant name, which setStatus keeps true by always
     * writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            st = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        // EXPANDING counts as loading here, and it also counts as saving in isSaving, so while an
        // expansion runs both queries return true.
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    public Audio319032_PlaylistManager() {
        super("Audio319032_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel can be made by sending an intent with the CANCEL action.
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is acted on here, on the main thread, because the worker thread may be busy
            // inside the very request being cancelled. Marking the loader and expander lets the
            // running request notice the cancel when it next checks them.
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.CANCEL".equals(action)) {
                // Indicate that we got a cancel.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent
                // is still passed to the superclass below and reaches onHandleIntent, which does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If we are saving then the playlist loader is left alone.
        // Otherwise an active playlist loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An active playlist expander is always cancelled.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Loading a playlist.
        if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // The maximum age defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
            long maxAgeInMilliseconds = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeInMilliseconds);
            } else {
                // For this case we don't want to play/expand either.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // If we got cancelled, then nothing more to do.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Only set the current playlist if we actually got something
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast a playlist loaded intent.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else {
                // Broadcast load failed message so we don't get stuck at
                // loading.
                Intent broadcast = new Intent();
                broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        }
        // Expanding a playlist.
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Works only on the playlist stored in the static field, so a LOAD or an outside call
            // to setCurrentPlaylist has to come before this. The id is saved below so that error
            // broadcasts can still name the playlist.
            Playlist playlist = currentPlaylist;
            // Playlist isn't available, bail out.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String expandingPlaylistId = playlist.id;
            // Get the rest of our expansion parameters.
            int files_arrayId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
            int titles_arrayId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptions_arrayId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int track_types_arrayId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename still reads the flag, and if the
            // flag is true, savePlaylist rejects the null name and reports ERROR_SAVING after the
            // expanded broadcast has been sent.
            boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before expand runs, so a CANCEL arriving
                    // on the main thread can call cancel() on it during the expansion.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        try {
                            String[] files = resources.getStringArray(files_arrayId);
                            String[] titles = resources.getStringArray(titles_arrayId);
                            String[] descriptions = resources.getStringArray(descriptions_arrayId);
                            String[] trackTypes = resources.getStringArray(track_types_arrayId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = playlist.description;
                            expander.sourceUrl = playlist.sourceUrl;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            // The metadata is copied onto the expander before expand and build, so
                            // the expanded playlist keeps the source playlist's description,
                            // source URL, author and image.
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions,
                                    trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // We check to see if we got cancelled. If so, signal this
            // and stop here.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylistId);
                return;
            }
            // Only broadcast as expanded if we actually got a playlist.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    // Broadcast a playlist expanded intent.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast goes
                    // out, so receivers that read getCurrentPlaylist get the new version.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcast);
                }
                // If we are supposed to save, then do so now.
                if (saveAfterExpanding) {
                    // Saving happens only after the expanded broadcast has been sent, so receivers
                    // learn of the expansion first and then get a separate SAVED or ERROR
                    // broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Let everybody know we had an error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandingPlaylistId);
            }
        }
        // Saving a playlist.
        else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // savePlaylist checks the playlist and filename itself, so a null current playlist or
            // a missing filename ends as ERROR_SAVING with an error broadcast.
            savePlaylist(playlist, filename);
        } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }

    /**
     * Returns the loaded playlist and sets FRESH, or returns null with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled loader returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Loads the playlist
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // The current time is taken before open, so the age is measured from when the request
            // started, not from after the file was read.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // If the playlist was cancelled, or failed, don't do anything else,
            // return the null playlist back.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(newStatus);
                }
                return null;
            }
            // If an expiration time was given...
            if (maxAgeInMilliseconds > 0) {
                long dateSaved = playlistLoader.timestamp;
                long delta = now - dateSaved;
                // If invalid or too old, signal that we need to refresh.
                if (delta < 0 || delta > maxAgeInMilliseconds) {
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                    return null;
                }
                // The playlist is ok!
            }
            Playlist playlist = playlistLoader.read(this);
            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            return playlist;
        } catch (FileNotFoundException fnf) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The status is set to SAVING again because a save that follows an expansion arrives
            // here with the status at EXPANDED. While the status is SAVING, onDestroy leaves the
            // loader alone.
            setStatus(PlaylistStatus.SAVING);
            saved = false;
            // This replaces the field with a loader for the playlist being saved, so cancel
            // requests and onDestroy then act on this save rather than on an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }
        }
        // Any invalid input skips the save and leaves saved false, so null or empty arguments
        // produce the same ERROR_SAVING broadcast as a failed write.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a playlist saved intent..
            Intent broadcast = new Intent();
            broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is read by onDestroy and broadcastError. The persisted copy is read
        // by the static queries. commit writes synchronously, so a query made right after this
        // call sees the new value.
        status = newStatus;
        SharedPreferences preferences
                = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers have to call setStatus before this
     * method, as every error path here does. The filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error.
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319032.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
