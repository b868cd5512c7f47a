/*
 * Runs playlist load, expand, save and cancel requests as queued background work. Each outcome is
 * reported by a broadcast intent, and a status name is kept in private shared preferences that the
 * static query methods read back. Load opens a named file through the loader, rejects it if its
 * timestamp falls outside the allowed age, and on success makes it the process-wide current
 * playlist. Expand rebuilds the current playlist from four string-array resources and can then
 * save it, and save writes the current playlist under a filename. A cancel request is caught in
 * onStartCommand before it is queued, so it can flag the loader and expander while another request
 * is still running.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320288_PlaylistManager extends IntentService {
  /**
   * Static, so the playlist set by a load or expand stays readable through getCurrentPlaylist and
   * later requests after this service instance is destroyed.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request and checked at the decision points of load and expand; nothing in this
   * class clears it again.
   */
  private volatile boolean cancelled;

  public Audio320288_PlaylistManager() {
    super("Audio320288_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the loader is cancelled or failed, or the playlist is stale, missing or
   * unreadable. Cancelled loads leave the status unchanged; failed ones set ERROR_LOADING.
   */
  private Playlist loadPlaylist(
    String filename,
    long   maxAge
  ) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    try {
      // The time is taken before open, so the age check below does not count the time spent
      // opening the file.
      long currentTime = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }

      // Worked case: a timestamp 10,000 ms before now with maxAge 5,000 gives age 10,000, which is
      // over the limit, so the result is STALE. A timestamp in the future gives a negative age and
      // is also STALE. A maxAge of zero or less turns the check off.
      long playlistAge = currentTime - loader.timestamp;
      if (maxAge > 0
        && ((playlistAge < 0) || (playlistAge > maxAge))
      ) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
    } catch (FileNotFoundException e) {
      // Ignore, but set status
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads back the last status name stored by setStatus, which lets any component check progress
   * without a reference to the service. Returns UNKNOWN if no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;

    SharedPreferences statusPrefs = context.getSharedPreferences(
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager", MODE_PRIVATE
    );

    if ((statusPrefs != null)
      && (statusPrefs.contains("STATUS"))
    ) {
      ret = PlaylistStatus.valueOf(
        statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
      );
    }

    return ret;
  }

  static void setCurrentPlaylist(
    Playlist playlist
  ) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(
    Playlist playlist,
    String   filename
  ) {
    // An empty or null filename, or no playlist, fails at once. The status is set first because
    // broadcastError copies the current status into its intent.
    if ((playlist == null)
      || (filename == null)
      || "".equals(filename)
    ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent broadcast = new Intent();

      broadcast.setAction(
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.broadcast.PLAYLIST_SAVED"
      );
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      broadcast.putExtra(
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
        filename
      );

      sendBroadcast(broadcast);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the in-memory status and also persists it with a synchronous commit, so readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(
    PlaylistStatus newStatus
  ) {
    status = newStatus;

    SharedPreferences statusPrefs = getSharedPreferences(
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager", MODE_PRIVATE
    );

    if (statusPrefs != null) {
      SharedPreferences.Editor editor = statusPrefs.edit();

      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the status field, so each caller sets the failing status before
   * calling this. Filename and playlist id are added only when they are not null.
   */
  private void broadcastError(
    String filename,
    String playlistId
  ) {
    Intent broadcast = new Intent();

    broadcast.setAction(
      "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.broadcast.ERROR"
    );
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(
      "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS",
      status.name()
    );
    if (filename != null) {
      broadcast.putExtra(
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
        filename
      );
    }

    if (playlistId != null) {
      broadcast.putExtra(
        "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
        playlistId
      );
    }

    sendBroadcast(broadcast);
  }

  static boolean isExpanding(
    ContextWrapper context
  ) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(
    ContextWrapper context
  ) {
    // Counts EXPANDING as loading as well as LOADING.
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING)
      || (status == PlaylistStatus.EXPANDING)
    );
  }

  static boolean isSaving(
    ContextWrapper context
  ) {
    // Returns true for SAVING and also for EXPANDING, so an expand counts as busy here too.
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING)
      || (status == PlaylistStatus.EXPANDING)
    );
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is not marked cancelled, so a save in progress can
    // finish. A pending or running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null)
        && (loader.isPending() || loader.isRunning())
      ) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((expander != null)
      && (expander.isPending() || expander.isRunning())
    ) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(
    Intent intent
  ) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"
        );

        // If the caller gives no age limit, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
        // one day.
        long maxAge = intent.getLongExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24
        );

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist newPl = loadPlaylist(filename, maxAge);
        // The cancel check runs before the null check on the result, so a cancelled load reports
        // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        if (cancelled
          || ((loader != null) && loader.isCancelled())
          || ((expander != null) && expander.isCancelled())
        ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (newPl != null) {
          if (newPl != null) {
            Intent broadcast = new Intent();

            broadcast.setAction(
              "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced only on success. A failed or stale load keeps the
            // previous one.
            currentPlaylist = newPl;
            broadcast.putExtra(
              "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
              filename
            );

            sendBroadcast(broadcast);
          }
        } else {
          // The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is sent as the
          // STATUS extra.
          Intent broadcast = new Intent();

          broadcast.setAction(
            "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          );
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          broadcast.putExtra(
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS",
            status.name()
          );
          broadcast.putExtra(
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
            filename
          );

          sendBroadcast(broadcast);
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is captured before expanding, so cancel and error broadcasts name the playlist
        // the request started from.
        String playlistId = playlist.id;

        // Each resource id defaults to 0. Resources treats 0 as no resource, so getStringArray
        // throws NotFoundException, which is caught below and leads to ERROR_EXPANDING.
        int  expandedPlaylistFilesResId  = intent.getIntExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 0);
        int  expandedPlaylistTitlesResId = intent.getIntExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 0);
        int  expandedPlaylistDescrResId  = intent.getIntExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int  expandedPlaylistTypesResId  = intent.getIntExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"
        );
        // A null filename still makes this true when the extra is set. savePlaylist then rejects
        // it with ERROR_SAVING.
        boolean saveAfterExpanding =
          (!"".equals(filename)
            && intent.getBooleanExtra(
            "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false
          )
          );

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                try {
                  String[] expandedFiles  = resources.getStringArray(expandedPlaylistFilesResId);
                  String[] expandedTitles = resources.getStringArray(expandedPlaylistTitlesResId);
                  String[] expandedDescr  = resources.getStringArray(expandedPlaylistDescrResId);
                  String[] expandedTypes  = resources.getStringArray(expandedPlaylistTypesResId);

                  // The expanded playlist keeps the original playlist's author, description and
                  // image; only the tracks come from the resources.
                  expander.author     = playlist.author;
                  expander.description = playlist.description;
                  expander.image      = playlist.image;

                  expandedPlaylist =
                    expander.expand(
                      expandedFiles,
                      expandedTitles,
                      expandedDescr,
                      expandedTypes
                    ).build();
                } catch (Resources.NotFoundException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        }

        // A cancel that arrives during expand is detected here, after the work is done, and the
        // expanded result is discarded.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();

            broadcast.setAction(
              "com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(
              "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.PLAYLIST_ID",
              expandedPlaylist.id
            );

            sendBroadcast(broadcast);
          }

          // The save runs only after PLAYLIST_EXPANDED has been broadcast and the current playlist
          // replaced, so listeners see the expansion even if the save then fails.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError( null, playlistId);
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist is current at the moment this queued request runs, not at the
        // moment it was sent.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(
          "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME"
        );
        savePlaylist(currentPlaylist, filename);
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread when each intent arrives, before IntentService queues it. Handling
   * cancel here lets it reach work already running, not only work that comes after it in the
   * queue.
   */
  @Override
  public int onStartCommand(
    Intent intent,
    int flags,
    int startId
  ) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320288.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    // The cancel intent is still passed on and queued, where onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }
}
