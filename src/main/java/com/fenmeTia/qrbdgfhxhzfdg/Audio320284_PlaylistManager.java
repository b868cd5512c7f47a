/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Every step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, which the static getStatus helpers read from any context. A
 * successful load or expand stores the result in the static currentPlaylist, and ACTION_EXPAND and
 * ACTION_SAVE read it from there, so one of those must come before them. ACTION_CANCEL is caught
 * in onStartCommand on the main thread, before queuing, so it can mark the loader or expander that
 * onHandleIntent is running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320284_PlaylistManager extends IntentService {
  static final String ACTION_LOAD =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE =
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.action.CANCEL";
  
  static final String BROADCAST_PLAYLIST_LOADED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager.broadcast.ERROR";
  
  static final String EXTRA_FILENAME =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_PLAYLIST_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

  private static final String PREFS_NAME =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320284.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";
  
  /**
   * Static, so it outlives this service instance; it is replaced only after a successful load or
   * expand, and always before the matching broadcast is sent.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Last value given to setStatus; it is sent as EXTRA_STATUS in broadcasts and read by onDestroy
   * on the main thread while the worker thread writes it, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save, so onDestroy and ACTION_CANCEL only ever reach the most
   * recent loader.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by ACTION_CANCEL; the load result and the start of an expansion check it.
   */
  private volatile boolean cancelled = false;
  
  public Audio320284_PlaylistManager() {
    super("Audio320284_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Don't cancel saving.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_CANCEL.equals(action)) { // Cancellation requested.
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    
    // The cancel intent is queued too, but onHandleIntent matches no branch for it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) { // Load the raw playlist.
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day; a value of zero or less turns off the age check in loadPlaylist.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAge);
          
          // Any cancel mark wins over the result, so a playlist read just before cancelling is
          // dropped and currentPlaylist is left unchanged.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null) {
            // EXTRA_STATUS carries the reason loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            final Intent bcast = new Intent();
            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_STATUS, status.name());
            bcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(bcast);
          }
          else if (playlist != null) {
            // Send a broadcast to say that we have completed loading.
            if (playlist != null) {
              final Intent bcast = new Intent();
              bcast.setAction(BROADCAST_PLAYLIST_LOADED);
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers that call getCurrentPlaylist get the new
              // playlist; status stays FRESH, as loadPlaylist set it.
              setCurrentPlaylist(playlist);
              bcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(bcast);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) { // Expand the raw playlist.
        setStatus(PlaylistStatus.EXPANDING);
        
        // Needs a playlist already loaded or expanded; with none, the else branch at the end
        // reports ERROR_EXPANDING with no id.
        final Playlist loaded = getCurrentPlaylist();
        Playlist playlist = null;
        
        if (loaded != null) {
          final String playlistId = loaded.id;
          // A missing extra gives 0, and getStringArray(0) throws Resources.NotFoundException,
          // which is caught below, leaves playlist null and ends in ERROR_EXPANDING.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty check, so with the extra set, savePlaylist is still
          // called and reports ERROR_SAVING.
          final boolean saveAfterExpanding = (! "".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            return;
          }
          else if (loaded != null) {
            final Resources r = getResources();
            if (r != null) {
              // Stored in the field before expanding so onDestroy or ACTION_CANCEL can cancel it
              // while expand runs.
              expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
              if (expander != null) {
                try {
                  final String[] files = r.getStringArray(filesResId);
                  final String[] titles = r.getStringArray(titlesResId);
                  final String[] descriptions = r.getStringArray(descriptionsResId);
                  final String[] trackTypes = r.getStringArray(trackTypesResId);
                
                  // Copies the header fields so the expanded playlist keeps the loaded one's
                  // creation time, name, version and options.
                  expander.created = loaded.created;
                  expander.name = loaded.name;
                  expander.version = loaded.version;
                  expander.options = loaded.options;
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                catch (Resources.NotFoundException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          
          // Checked before the result so that a cancelled expansion never replaces
          // currentPlaylist, even if build returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // Send a broadcast to say that we have completed expanding.
            if (playlist != null) {
              final Intent bcast = new Intent();
              bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, as in the load branch, so receivers see the
              // expanded playlist.
              setCurrentPlaylist(playlist);
              
              bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(bcast);
            }
            
            // Runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename); // Automatically save after expanding.
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) { // Save the current playlist to disk.
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING when
   * the loader was cancelled. Example: maxAge 86400000 and a file timestamp 25 hours old gives an
   * age of 90000000, which is over maxAge, so STALE. A timestamp in the future gives a negative
   * age and is also treated as stale.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        // Taken before open, so time spent opening does not count toward the playlist's age.
        final long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long playlistAge = now - loader.timestamp;
          
          if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) { // Entry is stale.
            setStatus(PlaylistStatus.STALE);
            return null; // Playlist is too old.
          }
          
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field while status is SAVING, which is what makes onDestroy leave this
      // save running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          final Intent bcast = new Intent();
          bcast.setAction(BROADCAST_PLAYLIST_SAVED);
          bcast.addCategory(Intent.CATEGORY_DEFAULT);
          bcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(bcast);
        }
        catch (final IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
    }
  }

  /**
   * Reports whatever status was set last, so callers set the error status before calling this.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent bcast = new Intent();
    bcast.setAction(BROADCAST_ERROR);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      bcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(bcast);
  }
  
  /**
   * commit writes synchronously, so the stored status is already updated when a following
   * broadcast reaches another component that calls getStatus.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor se = prefs.edit();
      if (se != null) {
        se.putString(PREFS_KEY_STATUS, status.name());
        se.commit();
      }
    }
  }

  /**
   * Reads the stored status rather than asking the service, so the answer is the last recorded
   * step whether or not the service is still running.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(final Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }
}
