/*
 * Runs playlist jobs in the background: loading a saved playlist from a file with an age limit,
 * expanding the current playlist from string-array resources, and saving it back to a file. LOAD,
 * EXPAND and SAVE intents are handled one at a time on the service's worker thread, while CANCEL
 * is acted on in onStartCommand. The resulting playlist is kept in a static field shared by every
 * instance, so a load or setPlaylist must come before an expand or a save. Each step writes a
 * status to SharedPreferences, which other components read through the static is* checks, and each
 * job reports its outcome by broadcast.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistExpander;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319020_PlaylistManager extends IntentService {
  /**
   * The four request actions; onHandleIntent dispatches the first three, and CANCEL takes effect
   * in onStartCommand.
   */
  static final String ACTION_CANCEL =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.action.CANCEL";
  static final String ACTION_EXPAND =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.action.EXPAND";
  static final String ACTION_LOAD =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.action.SAVE";
  /**
   * Outcome broadcasts; ERROR carries EXTRA_STATUS and, when known, the filename or the playlist
   * id.
   */
  static final String BROADCAST_ERROR =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_LOADED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * EXTRA_FILENAME is used both in requests and in the LOADED, NOT_LOADED, SAVED and ERROR
   * broadcasts.
   */
  static final String EXTRA_FILENAME =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_FILES_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PLAYLIST_ID =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS =
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS";

  /**
   * Name of the preferences file that holds the persisted status under PREFS_STATUS.
   */
  static final String PLAYLIST_MANAGER_IN_PREFS =
      "com.fenmeTia.qrbdgfhxhzfdg.Audio319020.PlaylistManager";

  static final String PREFS_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance; written by successful loads, expansions and
   * setPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist playlist = null;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. Once set, the flag stays true for this instance.
   */
  private volatile boolean cancelled = false;
  /**
   * Hold the job in flight so a cancel or onDestroy can reach it from the main thread.
   */
  private volatile PlaylistExpander expander = null;
  private volatile PlaylistLoader loader = null;
  /**
   * Last status set by this instance; broadcastError reads it, so it must be set before an error
   * is broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name is passed to IntentService for its worker thread.
   */
  public Audio319020_PlaylistManager() {
    super("Audio319020_PlaylistManager");
  }

  /**
   * Null until a load, an expansion or setPlaylist has stored a playlist.
   */
  static Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Returns null unless the file opens, is neither cancelled nor failed, and is young enough. If
   * the loader ends cancelled without an exception, the status is left as the caller set it; a
   * failed one sets ERROR_LOADING. Example: timestamp 1000 and t1 90000 give age 89000, which is
   * FRESH under the one-day default. A timestamp later than t1 gives a negative age, which is STALE
   * unless the maximum is non-positive.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist newPlaylist = null;
    // Stored in the field so onStartCommand and onDestroy can mark it cancelled while open runs.
    loader = new PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before open, so the age is measured from the start of the attempt.
        long t1 = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // A non-positive maximum age accepts a playlist of any age.
          long age = t1 - loader.timestamp;
          // && binds tighter than ||, so a non-positive maximum skips the age range check
          // entirely.
          if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
            // The playlist body is read only when the age check passes; a stale file returns null
            // with STALE.
            newPlaylist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Must come before the IOException catch, since FileNotFoundException is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return newPlaylist;
  }

  /**
   * Reads the persisted status rather than an instance field, so it works from any component and
   * after the service is gone. Returns UNKNOWN when nothing is stored; valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
        context.getSharedPreferences(PLAYLIST_MANAGER_IN_PREFS, Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(PREFS_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, status.name()));
      }
    }

    return status;
  }

  /**
   * Replaces the shared playlist that later EXPAND and SAVE requests use.
   */
  static void setPlaylist(Playlist playlist) {
    Audio319020_PlaylistManager.playlist = playlist;
  }

  private void savePlaylist(Playlist master, String filename) {
    // Starts true, so every path that does not reach a completed save ends in ERROR_SAVING: a null
    // playlist, a null or empty filename, or an IOException from save.
    boolean err = true;

    if (master != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, which a CANCEL request can still mark cancelled during the
      // save.
      loader = new PlaylistLoader(master);

      if (loader != null) {
        try {
          loader.save(this, filename);
          err = false;
          // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename.
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (err) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the instance field and the preference together; commit writes before returning, so a
   * getStatus call made after this one returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs =
        getSharedPreferences(PLAYLIST_MANAGER_IN_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the error status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(intent);
  }

  /**
   * These checks read the persisted status, so a status left by a service that stopped mid-job
   * still counts.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING; otherwise a running or pending loader is
    // marked CANCELLED by setting its state directly.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending())
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMilliSecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        Playlist loadedPlaylist = null;

        // A null or empty filename fails at once with ERROR_LOADING; the broadcast filename may
        // then be null.
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
          // Checked after loading, so a cancel that arrives during the load discards even a
          // successful result. The expander check also covers an expander left from an earlier
          // EXPAND in this instance.
          if (cancelled
              || loader != null && loader.isCancelled()
              || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            loadedPlaylist = null;
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (loadedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is published before the broadcast, so receivers that call getPlaylist see
          // it.
          Audio319020_PlaylistManager.setPlaylist(loadedPlaylist);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Lets receivers tell STALE, NOT_FOUND or ERROR_LOADING apart.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;
        // Expands the current static playlist using four string-array resources named by the
        // intent. Each id must exist: getStringArray throws Resources.NotFoundException otherwise,
        // including for the default 0, and the expansion ends in ERROR_EXPANDING.
        Playlist summaryPlaylist = playlist;

        if (summaryPlaylist != null) {
          // Id of the source playlist, used in the error broadcasts below.
          String mismatchedPlaylistId = summaryPlaylist.id;
          int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // "".equals(null) is false, so a null filename with the flag set still gives save =
          // true; savePlaylist then rejects it with ERROR_SAVING.
          boolean save = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel received before this point stops the job before any resource is read.
          if (cancelled) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, summaryPlaylist.id);
            return;
          } else if (summaryPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field so a CANCEL can reach it during expand; the summary's
              // description and options are copied over.
              expander =
                  new PlaylistExpander(summaryPlaylist.id, summaryPlaylist.name);
              if (expander != null) {
                expander.description = summaryPlaylist.description;
                expander.options = summaryPlaylist.options;
                try {
                  String[] fileNames = resources.getStringArray(filesResourceID);
                  String[] titles = resources.getStringArray(titlesResourceID);
                  String[] descriptions =
                      resources.getStringArray(descriptionsResourceID);
                  String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                  newPlaylist = expander.expand(fileNames, titles, descriptions,
                      trackTypes)
                      .build();
                } catch (Resources.NotFoundException e) {
                  e.printStackTrace();
                }
              }
            }
          }

          // A cancel during expansion discards the result, even if one was built.
          if (expander != null && expander.isCancelled()) {
            newPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, mismatchedPlaylistId);
            return;
          }

          if (newPlaylist != null) {
            // On success the playlist becomes the shared one, its id is broadcast, and an optional
            // save then moves the status on to SAVED or ERROR_SAVING with its own broadcast.
            setStatus(PlaylistStatus.EXPANDED);

            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio319020_PlaylistManager.setPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              sendBroadcast(broadcastIntent);
            }

            if (save) {
              savePlaylist(newPlaylist, filename);
            }

          } else {
            // A null result here, such as after a missing resource, reports ERROR_EXPANDING with
            // the source id.
            newPlaylist = null;
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, mismatchedPlaylistId);
            return;
          }
        } else {
          newPlaylist = null;
          // There is no current playlist to expand, so no id is sent.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread for every start request, so CANCEL takes effect while a job is still
   * running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // The worker reads this flag before expanding and after loading or expanding.
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Stops the service, which leads to onDestroy and its own cancellation checks.
        Audio319020_PlaylistManager.this.stopSelf();
      }
    }

    // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
