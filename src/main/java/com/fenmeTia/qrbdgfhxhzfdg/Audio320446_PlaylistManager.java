/*
 * Runs playlist loading, expanding and saving as queued background work, reporting each outcome
 * through broadcasts and a status string kept in shared preferences. LOAD opens a playlist file
 * through a PlaylistLoader and reads it only if its timestamp is within a maximum age. EXPAND
 * builds a new playlist from four string-array resources plus the current playlist's metadata.
 * SAVE writes the current playlist to a file. Successful loads and expansions replace the static
 * current playlist, which later EXPAND and SAVE intents read, while a CANCEL intent is caught on
 * the main thread in onStartCommand so it can flag the loader and expander mid-work.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320446_PlaylistManager extends IntentService {
    /**
     * Shared by the whole process and by static callers; written only by a successful LOAD or
     * EXPAND or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field rather than a local so the main thread can cancel the loader in use; each
     * load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set by each EXPAND and left in place afterwards, so a later LOAD in the same instance still
     * checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND in this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio320446_PlaylistManager() {
        super("Audio320446_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio320446_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status committed by setStatus so components outside the service can poll progress.
     * Returns UNKNOWN when the preferences or key are absent; a stored string that is no constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences;

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        if ((sharedPreferences = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager", MODE_PRIVATE)) != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    static void setCurrentPlaylist(final Playlist cpl) {
        currentPlaylist = cpl;
    }

    /**
     * Judged only from the persisted status, so it reflects the most recent setStatus, not whether
     * the worker is busy.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
            // A save in progress is left to finish; a pending or running load is marked cancelled
            // by setting its state directly.
            if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Expansion is cancelled whatever the status.
            if ((expander != null) && (expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours; zero or less turns the age check off
                // in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel arriving during the read
                    // discards any playlist it produced, even an expander cancelled by an earlier
                    // EXPAND.
                    if (((cancelled) || (loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS stays as loadPlaylist left it, normally FRESH.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // ERROR_LOADING also covers a loader that reported an error without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
                        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips the loader entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the shared playlist, so the playlist being expanded cannot change
                // partway through.
                final Playlist inputPlaylist = currentPlaylist;
                String playlistId = null;
                Resources resources = null;
                boolean saveAfterExpanding = false;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // A missing resource ID defaults to 0, which makes getStringArray throw
                    // NotFoundException below and ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING instead of writing.
                    saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                try {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata comes from the input playlist; only the track lists
                                    // come from the resources.
                                    expander.description = inputPlaylist.description;
                                    expander.category = inputPlaylist.category;
                                    expander.author = inputPlaylist.author;
                                    expander.version = inputPlaylist.version;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Runs after a cancelled or finished expansion alike
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so a receiver that reads it gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so status moves on through SAVING to
                        // SAVED or ERROR_SAVING and a second broadcast reports that outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent reaches the front of the
                // queue, not when it was sent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, checks the loader's timestamp against the age limit and reads the body only
     * if fresh. Returns null on cancel, failure, staleness or a missing file with STATUS naming
     * the cause, except that a bare cancel leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open so age is measured from the start of the load.
                final long startMillis = System.currentTimeMillis();
                loader.open(this,filename);
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a start of 1,000,000 and a timestamp of 900,000 give an age of
                    // 100,000 ms, fresh under the one-day default; a timestamp later than the
                    // start gives a negative age, treated as stale.
                    long ageMillis = startMillis - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.read(this);
                        // Set only after read returns; if read throws an IOException the catch
                        // sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of its parent IOException so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Used by SAVE and by EXPAND with save-after. The new loader goes in the field so
     * onStartCommand can mark it cancelled, while onDestroy leaves it alone because status is
     * SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel takes effect while the worker is still busy; the volatile fields carry the flags
        // across threads.
        if ((intent != null) && "com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service; onDestroy then cancels any load or expansion
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the generic ERROR broadcast with the current status name, adding filename and playlist
     * id only when known, so receivers tell failure kinds apart by STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager.broadcast.ERROR");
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
     * Commits synchronously, so readStatus elsewhere sees the new value as soon as this returns;
     * the preferences name and STATUS key must match readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320446.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
}
