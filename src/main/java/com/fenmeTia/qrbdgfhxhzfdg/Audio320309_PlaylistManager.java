/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. It
 * keeps the last loaded or expanded playlist in a static cache. It mirrors each step's status into
 * shared preferences, so other components can poll it through the static helpers. LOAD reads a
 * saved file and caches it only if it is young enough; EXPAND builds a fuller playlist from the
 * cached one plus four string-array resources and can chain into a save; SAVE writes the cached
 * playlist. Each outcome is announced by a broadcast, and a CANCEL request flags the running
 * loader and expander so the worker reports a cancellation instead of a result.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320309_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of the static accessors; LOAD and
     * EXPAND replace it only on success, and SAVE and EXPAND read it.
     */
    private static Playlist cachedPlaylist;
    /**
     * These volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread, so a CANCEL becomes visible to the running request
     * without locking.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the status persisted by updateStatus, so it works from any context in the app even
     * when no service instance exists; with no stored value it returns UNKNOWN, and a stored
     * string that is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING counts here and in isSaving, so a caller asking either question during an
        // expansion gets true.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public Audio320309_PlaylistManager() {
        super("Audio320309_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is young enough. If
     * the loader failed without throwing, the status is ERROR_LOADING; if it is cancelled, the
     * status stays as the caller left it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before opening, so time spent in open is not counted in the
                // age. Example: maximum age 86400000, saved 3600000 ms before now, age 3600000 is
                // in range, the playlist is read and status becomes FRESH; a timestamp in the
                // future gives a negative age and STALE.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                long savedAt = this.loader.timestamp;
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - savedAt;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        // A null playlist, null file name or empty file name skips to the error path below, which
        // still broadcasts with whatever file name was given, possibly null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                // SAVED is written before the broadcast, so a receiver that calls readStatus on
                // PLAYLIST_SAVED sees the final status.
                updateStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent intent = new Intent();
                intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException from save leaves saved false and lands here, turning the status into
        // ERROR_SAVING.
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first so broadcasts built right after carry the same value; commit writes
     * synchronously, so readStatus sees the new status once this returns.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so one ERROR action covers loading, saving, expanding and
     * cancellation failures; file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is running or pending and the status is not
        // SAVING, so an in-flight save is left to finish; the expander is cancelled under the same
        // running-or-pending test.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            boolean running = this.expander.isRunning();
            if (running || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                // An absent or empty file name fails at once without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Default maximum age is one day
                Playlist loadedPlaylist = loadPlaylist(fileName, intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Cancellation is checked after loadPlaylist returns, so a cancel arriving
                // mid-load discards any playlist already read and reports CANCELLED_LOADING
                // instead.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist == null || loadedPlaylist == null) {
                    // The STATUS extra tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The cache is replaced only on a successful load, so failures and
                    // cancellations leave the previous playlist in place.
                    cachedPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot of the cache, so a later replacement of the static
                // field does not change which playlist this request expands.
                Playlist currentPlaylist = cachedPlaylist;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray throws Resources.NotFoundException, the playlist stays
                    // null and the request ends as ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off whatever the flag says; a null one does
                    // not, so a flagged request without a file name reaches savePlaylist and ends
                    // as ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.category = currentPlaylist.category;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.image = currentPlaylist.image;
                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A null expander, as when getResources returns null, falls through here with
                    // a null playlist and is reported as ERROR_EXPANDING; only a cancelled
                    // expander yields CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The cache is replaced before the optional save, so the status
                                // then runs EXPANDED, SAVING, and finally SAVED or ERROR_SAVING.
                                cachedPlaylist = playlist;
                                broadcast.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no cached playlist there is nothing to expand, so the error carries
                    // neither file name nor playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is cached at this moment; with nothing cached, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
            } else {
                "com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still inside onHandleIntent instead of waiting behind it.
        if (intent != null && "com.fenmeTia.qrbdgfhxhzfdg.Audio320309.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy; the intent
            // is still passed to super, which queues it like any other.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
