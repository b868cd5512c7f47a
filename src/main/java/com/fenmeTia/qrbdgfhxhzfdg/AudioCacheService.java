/*
 * Keeps an in-memory map of audio cache items and coordinates downloading, deleting and persisting
 * them through other services that report back by broadcast. Requests arrive as start intents in
 * onStartCommand or as direct calls from bound clients. Downloads go to FileDownloader, the map is
 * written by AudioCacheSaver and read back by AudioCacheLoader, and three inner receivers turn
 * those services' broadcasts into item state changes and AudioCache broadcasts. The loading and
 * saving flags and four file-name fields track requests in flight; queueFile saves the current
 * file first and holds the next name in pendingFileName until that save reports back. onCreate
 * registers the receivers and attaches the change listener, and onDestroy unregisters them, saves
 * to loadedFileName and drops the map.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    private final Handler handler = new Handler();
    /**
     * Starts as a fresh map, is replaced whole when a load completes, and is null after onDestroy,
     * which is why every passthrough checks it.
     */
    private AudioCache cache = new AudioCacheMap();
    /**
     * External listener; it is told of each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private ChangeListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set when a save or load request is sent and cleared when the matching reply arrives, or in
     * onCreate and onDestroy.
     */
    private boolean loading, saving;
    /**
     * loadedFileName names the file the map last came from and is the target of later saves;
     * pendingFileName waits to be loaded once the current save ends; loadFileName and saveFileName
     * hold the in-flight request names, used both to match replies and to reject a repeat request
     * for the same name. The last two start as null until onCreate sets them to empty.
     */
    private String loadedFileName = "", pendingFileName = "", loadFileName, saveFileName;
    //<editor-fold defaultstate="collapsed" desc="Service and broadcast handling">
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles each FileDownloader broadcast by updating the cache item whose key is the
         * FROM_URI extra. Each branch returns early, and keys that are empty or not already in the
         * map are ignored, so downloads for unknown items change nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //find the item and mark it as downloading
                String key = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.containsItem(key)) {
                    String path = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH");
                    // setStatus goes through the map's listener, which already sends
                    // STATUS_CHANGE; the explicit DOWNLOADING broadcast below adds the destination
                    // path.
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", key);
                    downloading.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH", path);
                    sendBroadcast(downloading);
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //find the item and mark it as downloaded
                String key = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.containsItem(key)) {
                    final String path = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH");
                    // The saved flag is set before the status, so the status change is reported on
                    // an item already flagged as saved.
                    cache.setSaved(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay choice made in download() travels through the downloader and is
                    // passed on in the DOWNLOADED broadcast.
                    final boolean autoplay = intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", key);
                    downloaded.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH", path);
                    downloaded.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //find the item and mark it as cancelled
                String key = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.containsItem(key)) {
                    // Only the status changes here; the listener's STATUS_CHANGE broadcast is the
                    // only notice sent.
                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.ERROR".equals(action)) {
                //find the item and mark it in error mode
                String key = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.containsItem(key)) {
                    cache.setStatus(key, CacheItem.CacheState.ERROR);
                    final String errorMsg = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                    // A missing or empty message gives the generic error with an empty FILE extra;
                    // otherwise the downloader's message itself is placed in the FILE extra.
                    if (errorMsg == null || errorMsg.length() == 0)
                        broadcastError();//generic error
                    else {
                        Intent error = new Intent();
                        error.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILE", errorMsg);
                        sendBroadcast(error);
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles replies from AudioCacheSaver, acting only when the FILENAME extra equals
     * saveFileName, so replies for an earlier or replaced save are ignored. Every outcome clears
     * the saving state and then starts any pending load. Example: with "a" loaded, queueFile("b")
     * sets pending to "b" and saves "a"; when SAVED "a" arrives, saving ends, loadCache("b") runs
     * and pending is cleared.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String loadedFname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
                if (loadedFname != null && loadedFname.equals(saveFileName)) {
                    Intent saved = new Intent();
                    saved.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", loadedFname);
                    sendBroadcast(saved);
                    // Clearing saveFileName lets a later save of the same name go ahead, since
                    // saveCache rejects a name equal to saveFileName.
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears pendingFileName when it matches; this clears it
                        // even when loadCache returned early.
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A cancelled save still releases the pending load, so the next file is not held back.
            if ("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String loadedFname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
                if (loadedFname != null && loadedFname.equals(saveFileName)) {
                    broadcastCancelled(loadedFname);
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A failed save also releases the pending load; the map in memory is left as it was.
            if ("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String loadedFname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
                if (loadedFname != null && loadedFname.equals(saveFileName)) {
                    broadcastError();//generic error
                    saving = false;
                    saveFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles replies from AudioCacheLoader, acting only when the FILENAME extra equals
     * loadFileName, so results of superseded loads are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
                if (loadedFname != null && loadedFname.equals(loadFileName)) {
                    loadedFileName = loadedFname;
                    // The whole map is replaced by the parcelled one; the previous map and its
                    // listener are discarded, and the parcel must hold an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUDIO_CACHE");
                    if (loadedFname.equals(pendingFileName))
                        pendingFileName = "";
                    // The new map has no listener of its own, so the same forwarding listener as
                    // in onCreate is attached; without it status changes would no longer be
                    // broadcast.
                    cache.setListener(new ChangeListener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.CacheState status) {
                            broadcastStatus(key, status);
                            if (listener != null)
                                listener.onStatusChanged(key, status);
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", loadedFname);
                    sendBroadcast(loaded);
                    loading = false;
                    loadFileName = "";
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
                if (loadedFname != null && loadedFname.equals(loadFileName)) {
                    // On cancel or error the previous map stays in place and loadedFileName is
                    // unchanged.
                    broadcastCancelled(loadedFname);
                    loading = false;
                    loadFileName = "";
                }
                return;
            }
            if ("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
                if (loadedFname != null && loadedFname.equals(loadFileName)) {
                    broadcastError();//generic error
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }
    /**
     * Dispatches start intents by action; the intent and its action are expected to be non-null.
     * START_NOT_STICKY means the system does not restart the service to redeliver intents after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.START")) {
            //no-op - the service is started up
        } else if (action.equals("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.SAVE_CACHE")) {
            String fname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
            // A missing or empty file name falls back to the default cache file, and the same
            // default is used for LOAD_CACHE below.
            if (fname == null || fname.length() == 0)
                fname = "com.fenmeTia.qrbdgfhxhzfdg_cache.dat";
            saveCache(fname);
        } else if (action.equals("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.LOAD_CACHE")) {
            String fname = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME");
            if (fname == null || fname.length() == 0)
                fname = "com.fenmeTia.qrbdgfhxhzfdg_cache.dat";
            loadCache(fname);
        } else if (action.equals("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.SET_ITEM")) {
            //no-op
        } else if (action.equals("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            download(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false));
        } else if (action.equals("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a ServiceBinder built around this instance, giving bound clients direct
        // access to its methods.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
    /**
     * The EMPTY map is replaced by a new one so that changes are never written into it.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ChangeListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState status) {
                broadcastStatus(key, status);
                if (listener != null)
                    listener.onStatusChanged(key, status);
            }
        });

        // Each receiver is created and registered only if not already present, so registration
        // happens once per service life.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering a receiver also resets its request state, since no reply from an
                // earlier life can be matched.
                saving = false;
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }
    }
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    /**
     * Order matters: receivers are unregistered and saveFileName cleared first, so the final save
     * below is not rejected as already in progress; the save runs before the map is nulled,
     * because saveCache returns early without a map. An empty loadedFileName means nothing is
     * saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        //persist to disk
        saveCache(loadedFileName);

        // Once the map is gone, every passthrough returns its neutral default.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Broadcasters">
    final void broadcastError() {
        // Generic error carries an empty FILE extra, unlike the receiver's detailed error, which
        // puts the message there.
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * The map listener calls this for each status change; the status is sent as the enum name and
     * the key as FILE.
     */
    final void broadcastStatus(final String key, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATUS", status.name());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILE", key);
        sendBroadcast(intent);
    }
    /**
     * The name of the cancelled save or load goes in FILENAME.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", key);
        sendBroadcast(intent);
    }//</editor-fold>

    /**
     * Returns true when the item is already cached on disk or a download was started, and false
     * for no map, an empty uri or no network. Example: a cached uri whose file exists is set READY
     * and reported ALREADY_IN_CACHE without any network use; if its file is missing, it is
     * downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // overwrite only skips this cache check.
        if (!overwrite && cache.isCached(uri)) {
            String dest = cache.getPath(uri);
            File f = new File(dest);
            if (f.exists()) {
                //PRECONDITION: path is valid
                cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", uri);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH", dest);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Path is generated and stored before the downloader starts, and the stored value is read
        // back, so the downloader's TO_PATH always equals what the map holds.
        if (NetworkUtils.isAvailable()) {
            //add to map as queued
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            (new File(cache.getCacheDirectory())).mkdirs();
            String p = cache.generatePath(uri);
            cache.setPath(uri, p);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", uri);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", autoplay);
            // The downloader always gets false here, whatever overwrite was passed to this method.
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.OVERWRITE", false);//never overwrite
            ArrayList<String> unacceptable = new ArrayList<>();
            // Responses typed text/html are refused, so a web page served at an audio URL is not
            // saved as audio.
            unacceptable.add("text/html");//this is a webpage, don't download!
            intent.putStringArrayListExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            return true;
        }
        return false;
    }
    /**
     * Returns true once a delete has started or the entry has been marked unsaved, and false for
     * no map, an empty uri, no network or an uncached item.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        if (NetworkUtils.isAvailable() && cache.isCached(uri)) {
            final String dest = cache.getPath(uri);
            // An entry marked cached but with no path is reported as handled and left unchanged.
            if (dest == null || dest.length() <= 0) {
                //silently ignore since this item looks faked
                return true;
            }
            //make sure file exists
            File f = new File(dest);
            if (f.exists()) {
                //PRECONDITION: path is valid - delete the file first
                DeleteFileTask d = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean result) {
                        if (result) {
                            setSaved(uri, false);
                            setStatus(uri, CacheItem.CacheState.READY);//set this item to keep cache synchronized
                            Intent deleted = new Intent();
                            deleted.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.DELETED");
                            deleted.addCategory(Intent.CATEGORY_DEFAULT);
                            deleted.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", uri);
                            deleted.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TO_PATH", dest);
                            sendBroadcast(deleted);
                        } else {
                            // Unlike the receiver's error broadcast, this one carries the text in
                            // ERROR_MESSAGE and the uri in FILE.
                            String message = getString(R.string.unable_to_delete_file, dest);
                            Intent error = new Intent();
                            error.setAction("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILE", uri);
                            sendBroadcast(error);
                        }
                    }
                });
                // Returns before the delete ends; the outcome arrives only through the callback.
                d.execute(dest);
                return true;
            } else {
                // With the file already gone, only the entry is changed: it is marked unsaved and
                // READY.
                cache.setSaved(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);//set this item to keep cache synchronized
                return true;
            }
        }

        return false;
    }
    /**
     * Only a DOWNLOADING item gets a CANCEL request; a QUEUED item or any other status is left as
     * it is.
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return;

        //find the item and send the cancel request if it is downloading
        CacheItem.CacheState status = cache.getStatus(key);
        if (status == CacheItem.CacheState.QUEUED) {
            return;
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", key);
            startService(intent);
            //the receiver will set the status of the item
        }
    }
    @Override
    public final CacheItem getItem(final String key) {
        // Passthroughs return an empty item, false, NONE or an empty string when the map is null,
        // and setters then do nothing.
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }
    @Override
    public final void setListener(ChangeListener listener) {
        // Replacing the listener takes effect at once, since the map's listener reads this field
        // on each change.
        this.listener = listener;
    }

    //<editor-fold defaultstate="collapsed" desc="Interface passthroughs">
    @Override
    public final boolean containsItem(String key) {
        return (cache != null ? cache.containsItem(key) : false);
    }
    @Override
    public final boolean isCached(String key) {
        return (cache != null ? cache.isCached(key) : false);
    }
    @Override
    public final CacheItem.CacheState getStatus(String key) {
        return (cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE);
    }
    @Override
    public final String getPath(String key) {
        return (cache != null ? cache.getPath(key) : "");
    }
    @Override
    public final String getTempPath(String key) {
        return (cache != null ? cache.getTempPath(key) : "");
    }
    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }
    @Override
    public final String generatePath(String key) {
        return (cache != null ? cache.generatePath(key) : "");
    }
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }
    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }
    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }
    @Override
    public final void setPath(String key, String path) {
        if (cache != null)
            cache.setPath(key, path);
    }
    @Override
    public final void setSaved(String key, boolean saved) {
        if (cache != null)
            cache.setSaved(key, saved);
    }
    //</editor-fold>

    final void saveCache(String filename) {
        // Sends the whole map as a parcel to AudioCacheSaver and marks the name as in flight. A
        // repeat request for the same name is ignored until its reply arrives; a different name
        // replaces saveFileName, so replies for the earlier name no longer match.
        if (cache == null || filename == null || filename.length() <= 0 || filename.equals(saveFileName))
            return;//no cache object, bad filename, or already being saved
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", filename);
        // The map must be an AudioCacheMap to be parcelled.
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saving = true;
        saveFileName = filename;
        startService(intent);
    }
    final void loadCache(String filename) {
        // Marks the name as in flight and asks AudioCacheLoader to read it; a repeat request for
        // the same name is ignored until a reply clears loadFileName. The saving state is not
        // checked here, so queueFile's ordering is what sends loads after saves.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadFileName))
            return;//bad filename or already being loaded
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FILENAME", filename);
        loading = true;
        loadFileName = filename;
        startService(intent);
        if (filename.equals(pendingFileName))
            pendingFileName = "";//mark as done
    }
    /**
     * Switches the map to another file. With nothing loaded, the file loads at once; the same file
     * as loaded clears any pending name; any other file becomes pending and the current file is
     * saved first, and the saver receiver starts the load. If a save of the current file is
     * already running, saveCache returns early and the pending load waits for that save's reply.
     */
    public final void queueFile(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0)
            return;
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(filename);
            return;
        }
        if (filename.equals(loadedFileName))
            pendingFileName = "";
        else {
            pendingFileName = filename;
            saveCache(loadedFileName);
        }
    }
}
