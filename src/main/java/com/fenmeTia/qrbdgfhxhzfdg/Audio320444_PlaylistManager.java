/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it back, handling one LOAD, EXPAND or SAVE intent at a time on
 * its worker thread. The playlist is held in a static field, so EXPAND and SAVE work on whatever
 * the last successful LOAD, EXPAND or setPlaylist call left there. Each step records its status
 * both in a volatile field and in SharedPreferences through setStatus, so other components can
 * poll it with readStatus and the is* helpers, and each outcome is announced by a broadcast. A
 * CANCEL intent is acted on in onStartCommand on the main thread: it flags the service, marks the
 * active loader and expander cancelled, and stops the service.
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

public class Audio320444_PlaylistManager extends IntentService
{

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once set it holds for the life of this instance and later LOAD or
     * EXPAND intents end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a running expansion; it is not
     * cleared afterwards, so the LOAD branch's cancellation check also sees an earlier expander's
     * cancelled state.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so cancellation only reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Static so the playlist outlives a single service instance and is readable through
     * getPlaylist; LOAD and EXPAND overwrite it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null until a load or expansion succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is young enough. If
     * the loader only reports cancellation, the status is left unchanged here; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMills) {
        Playlist result = null;
        // Stored in the field before opening so a CANCEL arriving during open or read can mark
        // this loader cancelled.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before open, so the age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                storage.open(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // A maxAgeMills of zero or less turns the age check off. With the one-day
                    // default of 86400000 and a timestamp 1000 ms before now, age is 1000 and the
                    // file is FRESH; a timestamp later than now gives a negative age and counts as
                    // STALE.
                    if (maxAgeMills <= 0 || (age >= 0 && age <= maxAgeMills)) {
                        // An IOException thrown by read skips the FRESH status and lands in the
                        // ERROR_LOADING handler below.
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This handler has to precede the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the value of the status flag for the playlist manager service.
     * @return The current value of the status flag for the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those written by setStatus.
        SharedPreferences settings = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets the current playlist.
     * @param playlist The playlist to set the currentPlaylist to
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
     * null or empty name, or an IOException all end in ERROR_SAVING plus an error broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        // Invalid input skips saving and falls through to the error path with saved still false.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(Audio320444_PlaylistManager.this, fileName);
                    // SAVED is stored before the broadcast goes out, so a receiver that calls
                    // readStatus sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the value of the status flag for the service playlist manager.
     * @param newStatus The new value to set the status flag to.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so a broadcast sent right after this call carries the new status.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the value
                // as soon as this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status; the file name and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.ERROR");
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

    /**
     * Returns whether the stored playlist manager status is expanding.
     * @param context The context object (activity or service) used to read the status.
     * @return True if the stored status is expanding; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion can go straight on to a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public Audio320444_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio320444_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so only a load is marked cancelled when the service is
        // destroyed; a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * handles intents sent to the service; because IntentService is being used, there's
     * no need to worry about threads.
     * @param intent The intent (action) to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one after another on the worker thread, so each branch finishes
        // before the next intent starts.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is missing.
                long maxAge = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL can arrive on the main thread while loadPlaylist runs, so the flag,
                    // the loader and the expander are all checked before any result is used.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        //Set state to cancelled and broadcast error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so receivers calling getPlaylist get the
                            // new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else {
                            //Broadcast message that playlist was not successfully loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    //Broadcast message that loading the playlist was unsuccessful
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so the whole expansion works on a single playlist even if setPlaylist
                // is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // All four ids are required. A missing extra leaves 0, and getStringArray(0)
                    // throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
                    int filesId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // Only an empty name turns saving off; a missing name still reads the flag,
                    // and savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfter = intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before the resources are read so a service already cancelled does no
                    // expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander per expansion, stored in the field where a CANCEL
                            // can reach it.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (builder != null) {
                                try {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    Playlist.PlaylistExpander expander = builder;
                                    // expand takes the four arrays and build produces the
                                    // playlist; a NotFoundException from any lookup leaves
                                    // expanded null.
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a result that may still have been built.
                    if (builder != null && builder.isCancelled()) {
                        //The expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers reading getPlaylist see the
                        // expanded playlist.
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcast);
                        // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        //An error occurred while expanding the playlist and it was not completed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    //There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.SAVE".equals(action)) {
                // Set here so the status reads SAVING even when savePlaylist rejects its input; a
                // null current playlist then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320444.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, reaching the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
