/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast. The working playlist lives in
 * a static field. LOAD and EXPAND replace it, and EXPAND and SAVE read it, so receivers fetch it
 * with getLoadedPlaylist after a success broadcast instead of from the intent. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which lets the static
 * query methods report progress to any component. A CANCEL action is handled on the main thread in
 * onStartCommand, which marks the running loader or expander so the worker's later checks end with
 * a cancelled status.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319014_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service in the process and outlives a
     * stopped service.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread writes these fields and the main thread reads them in
     * onStartCommand and onDestroy. loadTask holds either the loader from the last LOAD or the
     * saver from the last save.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Nothing here resets this flag, so once CANCEL arrives, later LOAD and EXPAND requests
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio319014_PlaylistManager() {
        super("Audio319014_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager", MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving-or-expanding below.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio319014_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so cancellation takes effect while the
            // worker is still busy in onHandleIntent; the loader is stopped by setting its state
            // directly.
            if("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish.
        if(status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        
        String action = intent.getAction();

        if("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.CANCEL".equals(action)) {
            //handled in onStartCommand
        }
        else if("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // The default of 86,400,000 ms is 24 hours; loadPlaylist skips the age check when this
            // is zero or negative.
            final long maxAgeMillis = intent.getLongExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading because cancellation only marks the tasks. Any mark on this
            // instance, including one on an expander, reports CANCELLED_LOADING even if a playlist
            // was read.
            if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static is set before the broadcast so receivers calling getLoadedPlaylist
                // see the new playlist; the status stays FRESH as loadPlaylist left it.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist set, for example STALE or NOT_FOUND.
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
        else if("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            boolean saveAfterExpanding = false;
            // Snapshot of the static, so the whole branch works on one playlist even if
            // setLoadedPlaylist replaces it meanwhile.
            final Playlist source = loadedPlaylist;

            if(source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String unexpandedPlaylistId = source.id;
            // A missing extra yields 0, which is not a valid resource id, so getStringArray below
            // would fail and the expansion ends in ERROR_EXPANDING.
            final int filesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME");
            // Only an empty filename skips the flag. A null filename still reads it, and the save
            // then ends in savePlaylist with ERROR_SAVING.
            if(!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            }
            else if(source != null) {

                Resources resources = getResources();
                if(resources != null) {
                    // The expander keeps the source id and name, takes author, description and
                    // image from the source, and receives the four resource arrays side by side.
                    expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                    if(expandTask != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.author = source.author;
                            expandTask.description = source.description;
                            expandTask.image = source.image;
                            expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Cancellation is reported with the original id, since no expanded playlist may exist.
            if(expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }

            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if(expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }
                // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING, with its own broadcast.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, unexpandedPlaylistId);
        }
        else if("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the static playlist; while no load or expand has succeeded it is null, which
            // gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is within
     * maxAgeMillis. Otherwise it returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();

        if(loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                loadTask.open(this, filename);
                // A cancelled but not failed loader leaves the status at LOADING and returns null;
                // the caller then detects the cancellation.
                if(!(loadTask.isCancelled() || loadTask.hasFailed())) {
                    long fileTimeDelta = now - loadTask.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
                    // now give a delta above the limit, so the result is STALE and the file is not
                    // read. A timestamp later than now is also stale.
                    if(maxAgeMillis > 0 && (fileTimeDelta < 0 || fileTimeDelta > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loadTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if(loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saver is stored in loadTask, so onDestroy's SAVING check covers it.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if(loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcastError on this thread reads the new value. commit
     * writes synchronously, so getStatus in other components sees the status before any following
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager", MODE_PRIVATE);
        if(sp == null) {
            return;
        }
        SharedPreferences.Editor spe = sp.edit();
        if(spe == null) {
            return;
        }
        spe.putString("STATUS", status.name());
        spe.commit();
    }

    /**
     * Carries the current status name. The filename is set for load and save errors, and the
     * unexpanded playlist id for expand errors; null arguments are left out.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", filename);
        }
        if(unexpandedPlaylistId != null) {
            broadcastIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID", unexpandedPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
