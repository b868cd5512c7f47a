/*
 * Drives one audio playlist screen: it shows the tracks in a RecyclerView, a control bar with
 * play, pause, previous, next, shuffle, repeat, a seek bar and time labels, and a per-track
 * context menu for track info, downloads and setting sounds. Between onStart and onStop it binds
 * AudioService and AudioCacheService and registers receivers for their broadcasts and for
 * Audio320456_PlaylistManager, so playback state comes in by broadcast and commands go out as
 * service intents. The list is either built from resource arrays in onCreate or is loaded,
 * expanded and saved by the playlist manager, whose results arrive through PlaylistManagerReceiver
 * and are pushed into the service by syncServicePlaylist. Shuffle and repeat choices persist in
 * shared preferences and override the modes stored in any loaded list, while the scroll position
 * and the track-info dialog survive recreation through preferences and the saved instance state.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeTia.qrbdgfhxhzfdg.Playlist.AdvanceReason;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio320456 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
   * refills it every time it is shown.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PROGRESS_BAR_DIALOG = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending ringtone request.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * 24 hours (24 * 60 * 60 * 1000 ms), the age limit handed to the playlist manager when loading
   * the saved list on a fresh start or on restart.
   */
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Mirrors AudioService broadcasts into the control bar. It is registered in onStart and
   * unregistered in onStop, so it only updates views while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing a list that matches this screen's
      // list, so another screen's playback never changes these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
        intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a missing or
        // unknown name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
        switch (playbackState) {
          // A paused track blinks its current-time label; the other states stop the blinker and
          // leave the label visible, so it is never left hidden.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // A new track is starting, so the title is refreshed from the service and the seek bar
          // and time restart at zero before position broadcasts arrive.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Stopped: {
            // onStop drops the cached seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = ((SeekBar) findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // Clears the title after a stop unless it already shows the no-track text, so the
            // no-track message stays while a stale track name is removed.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
          }
          break;
          default:
            break;
        }
        // Rows show per-track playback state, so the whole list is redrawn after any state change;
        // recyclerView is set in onCreate before the receiver can be registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the seek bar, whose maximum is set from
          // audioService.getDuration() in updateSeekBar.
          int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the no-track message. A non-empty one is blanked when
        // the service is stopped and the title holds something other than the no-track message, so
        // a stop is not followed by a stale track name.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitleText(nowPlaying);
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes need no handling here.
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
        // Service errors replace the track title; a broadcast without a message leaves the title
        // as it is.
        String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Neither result is handled here.
      if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles results from Audio320456_PlaylistManager started by startPlaylistLoad, expandPlaylist
   * and savePlaylistAsync. A missing saved list falls through to an expansion, and a load or
   * expansion result replaces the local list and is handed to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before `playlist` is replaced, because afterwards matches would
        // compare against the new list. It is also true when the service holds no playlist at all,
        // and false when the service is not bound.
        boolean playingSavedPlaylistBeforeRefresh = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        // The persisted shuffle and repeat choices are read before the swap and written onto the
        // loaded list, so the user's current settings win over whatever the saved file stored.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio320456_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current track over to the new list object when both describe the
          // same playlist.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the freshly loaded list back through the manager, the same save that onStop
          // issues.
          savePlaylistAsync();
          // When the service was on the old list or had none, it is given the new object so later
          // changes to the list are seen by both the screen and the service.
          if (playingSavedPlaylistBeforeRefresh) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // A paused service makes the current-time label blink again, matching what
          // AudioServiceReceiver does for a Paused broadcast.
          updateSeekBar();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so the list is rebuilt from the resource arrays; the result comes
        // back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same refresh as PLAYLIST_LOADED, except that expandPlaylist asks the manager to save
        // after expanding, so no save is issued here.
        boolean playingSavedPlaylistBeforeRefresh = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio320456_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playingSavedPlaylistBeforeRefresh) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Ends the refresh spinner started by expandPlaylist, even when the manager returned no
        // list.
        stopRefreshAnimation();
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus; only an expansion error has an effect here,
        // stopping the refresh spinner so it does not run forever.
        String statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache's per-item records with files on disk and with the
   * player, returning a Boolean that says whether any record changed. The activity field must be
   * set before execute(), as cacheConnection does; onStop cancels the task and the loops stop
   * early once cancelled.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio320456 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Snapshots the activity's list and services once, so the whole pass works on the same
      // objects even if the fields change meanwhile.
      Playlist playlist = activity.playlist;
      AudioCacheService cache = activity.cacheService;
      AudioService player = activity.audioService;
      boolean changesMade = false;
      if (playlist != null && cache != null) {
        // isCacheAvailable gates the check of saved files below, while isDownloadAllowed gates
        // restarting queued downloads.
        boolean wifiOnly = NetworkUtils.isCacheAvailable();
        boolean mobile = NetworkUtils.isDownloadAllowed();
        if (player != null) {
          boolean isPlayingThisPlaylist = playlist.matches(player.getPlaylist());
          // When another list is playing, AudioItem.empty() is used as the current item so no row
          // in this list matches it.
          AudioItem playingItem = isPlayingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              String audioItemUrl = audioItem.uri;
              boolean audioItemMatchesCurrentItem = audioItem.matches(playingItem);
              if (cache.containsItem(audioItemUrl)) {
                CacheItem cacheItem = cache.getItem(audioItemUrl);
                if (cacheItem.saved) {
                  // With the cache available, a saved flag is kept only when the URL is non-empty and
                  // the cached file exists on disk. Otherwise the flag is cleared and the list is
                  // marked for a redraw.
                  boolean saveValid = wifiOnly && cache != null && audioItemUrl != null
                      && audioItemUrl.length() > 0 && new File(cache.getPath(audioItemUrl)).exists();
                  if (wifiOnly && !saveValid) {
                    cache.setSaved(audioItemUrl, false);
                    changesMade = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads are restarted only when downloads are allowed, and only for
                // cacheable items that are not live streams.
                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    cache.download(audioItem.uri, false, false);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) {
                  // A row marked PLAYING or STREAMING that is not the player's current item of
                  // this list is reset to STOPPED, clearing states left over from earlier
                  // playback.
                  if (!isPlayingThisPlaylist || !audioItemMatchesCurrentItem) {
                    cache.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                    changesMade = true;
                  }
                }
              }
              // The player's current item gets its live state: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped player leaves the record unchanged.
              if (isPlayingThisPlaylist && audioItemMatchesCurrentItem) {
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    cache.setStatus(audioItemUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    cache.setStatus(audioItemUrl, CacheItem.CacheState.PLAYING);
                  }
                  changesMade = true;
                } else if (player.isPaused()) {
                  cache.setStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
                  changesMade = true;
                }
              }
            }
          }
        } else {
          int itemCount = playlist.size();
          for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              String audioItemUrl = audioItem.uri;
              if (cache.containsItem(audioItemUrl)) {
                CacheItem cacheItem = cache.getItem(audioItemUrl);
                if (cacheItem.saved) {
                  boolean saveValid = wifiOnly && cache != null && audioItemUrl != null
                      && audioItemUrl.length() > 0 && new File(cache.getPath(audioItemUrl)).exists();
                  if (wifiOnly && !saveValid) {
                    cache.setSaved(audioItemUrl, false);
                    changesMade = true;
                  }
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      // The result is boxed because AsyncTask here is raw and returns Object; onPostExecute casts
      // it back.
      return new Boolean(changesMade);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object data) {
      Boolean changesMade = (Boolean) data;
      // Skips the redraw when the task was cancelled, which onStop does, or when no record
      // changed.
      if (!isCancelled() && changesMade && activity.recyclerView != null) {
        android.support.v7.widget.RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView
            .getAdapter();
        if (recyclerViewAdapter != null) {
          recyclerViewAdapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Receiver type with an empty handler; onStart does not register it.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private static boolean isFirstRun = true;
  /**
   * Shared across all instances; isParentReachable asks it whether the parent screen can be
   * reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Holds the value from ResourceUtils.getAppNameResId, later passed to ResourceUtils.getAppName
   * for the fallback share text; -1 means it has not been set yet.
   */
  int accentColor = -1;
  private int controlsBackgroundColor;
  /**
   * Set in playerConnection when the service binds and cleared in onDestroy; every use checks it
   * for null.
   */
  private AudioService audioService;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache service binds; the context menu and its handlers fall back to starting the
   * service with an intent when it is null.
   */
  private AudioCacheService cacheService;
  private CacheObserver cacheStatusListener;

  private SetRingtoneReceiver ringtoneReceiver;
  private CacheSyncTask cacheTask;

  /**
   * Holds the result of bindService in onStart, and is set again on connection; onStop unbinds
   * only when it is true.
   */
  private boolean cacheBound;
  /**
   * Set when the system retains a non-configuration instance and cleared in onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * When true, track 0 is played as soon as the service connects or the list is refreshed, and the
   * flag is then cleared; onCreate starts it as false.
   */
  private boolean refreshPending;
  /**
   * True when the list comes from Audio320456_PlaylistManager rather than directly from resources;
   * it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  private Playlist playlist;
  /**
   * Records that the refresh spinner was asked to start before the refresh menu item existed, so
   * onCreateOptionsMenu can start it later; also saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps its refresh item.
   */
  private boolean refreshAvailable;
  /**
   * Last text given to setTrackTitleText, kept even when the view is missing so it can be saved
   * and compared with the no-track message.
   */
  private String statusText;

  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /**
   * Pending ringtone request: the sound type (1 ringtone, 2 notification, 3 alarm) and the
   * playlist position; -1 means nothing is pending.
   */
  private int requestCode = -1;
  private int requestId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Default colour for the controls until applyThemeColors replaces it with the theme or toolbar
   * swatch colour.
   */
  private int primaryColor = 0xDFFFFFFF;
  /**
   * Colour for inactive shuffle and repeat indicators, derived from primaryColor in
   * applyThemeColors.
   */
  private int tintColor = 0xDFFFFFFF;

  /**
   * serviceBound is true between connection and unbinding; serviceStarting marks a bind already
   * requested, so onStart does not bind twice while the connection is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareInMenu = false;
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so work posted to it runs on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Receives the bound AudioService and reconciles its playlist with this screen's. The service
   * adopts this list when it has none or an empty one, this screen adopts the service's object
   * when the two match, and a different list playing elsewhere is left alone.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder holds a reference to the service; it is read through ServiceBinder.serviceRef.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // Starts the blinker whenever the service is paused, restoring the paused look after a
      // restart.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist serviceplaylist = audioService.getPlaylist();
          if (serviceplaylist == null || serviceplaylist.size() == 0) {
            // The service gets this list without auto-play, so binding alone does not start sound.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          } else if (playlist.matches(serviceplaylist)) {
            // Sharing the service's object keeps the current index and playback state in one
            // place, and the adapter is pointed at it so rows reflect that state.
            playlist = serviceplaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(serviceplaylist);
            }
          }
          // A start requested before the service was ready is carried out now.
          if (refreshPending) {
            playTrackAt(0);
            refreshPending = false;
          }
        }
      }
      // Indicators are refreshed last because getShuffleMode and getRepeatMode may fall back to
      // the list or service that were just set.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  /**
   * Receives the bound cache service, queues the cache data file and then starts one CacheSyncTask
   * so the list's cache badges match the files and the player.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      cacheService.queueFile("Audio320456_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio320456.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // The listener is dropped along with the connection; nothing here reattaches it.
      cacheStatusListener = null;
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
   * state for the next tick. Started while paused and stopped on other states.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {

    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second while playing and reschedules itself only while the
   * service reports playing, so it stops by itself after a pause or stop.
   */
  private Runnable seekUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();
        // The service reports -1 for an unknown position; the time label then shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
      }
    }
  };

  /**
   * Track whose info is being fetched and its task. pendingTrack survives recreation through the
   * saved state, and onCreate treats its presence as a rotation.
   */
  AudioItem pendingTrack;
  TrackInfoTask pendingTrackTask;
  /**
   * URL compared in isNewErrorHtml; live-stream metadata is fetched only when the URL differs from
   * it. Saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * Content and state of the track-info dialog, saved in onSaveInstanceState so the dialog can be
   * refilled after recreation.
   */
  boolean trackInfoShowing;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View infoDialogView;

  /**
   * Builds the share text for a track: the title followed by whatever of album, artist and year is
   * known in parentheses, then the URI if the item is shareable; without a title it uses the URI
   * alone. Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)", then " " and the
   * URI when shareable, all wrapped in the listening_to string.
   */
  private String listeningToText(AudioItem audioItem) {
    String musicInfo = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean albumKnown = album != null && album.length() > 0;
        boolean artistKnown = artist != null && artist.length() > 0;
        boolean yearKnown = year != null && year.length() > 0;
        musicInfo = audioItem.title;
        if (albumKnown || artistKnown || yearKnown) {
          musicInfo += " (";
          if (albumKnown) {
            musicInfo += album;
            if (artistKnown) {
              musicInfo += ", " + artist;
            }
            if (yearKnown) {
              musicInfo += ", " + year;
            }
          } else {
            if (artistKnown) {
              musicInfo += artist;
              if (yearKnown) {
                musicInfo += ", " + year;
              }
            } else if (yearKnown) {
              musicInfo += year;
            }
          }
          musicInfo += ")";
        }
        if (audioItem.isShareable()) {
          if (musicInfo.length() > 0) {
            musicInfo += " ";
          }
          musicInfo += audioItem.uri;
        }
      } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        musicInfo = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, musicInfo);
  }

  private SharedPreferences getPrefs() {
    // Named preferences file shared by the shuffle and repeat settings; it is separate from
    // getPreferences, which holds the scroll position and playback state.
    return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the persisted repeat mode, defaulting to OFF when none is stored. Enum.valueOf either
   * returns a constant or throws, so the list and service fallbacks are reached only when the
   * preferences object is null.
   */
  private RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle setting, stored under PLAYLIST_MODE and
   * defaulting to SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * False when the service is unbound or there is no list; otherwise whether the service's list
   * matches this one, which gates most playback updates in this class.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playingThisInstance = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      playingThisInstance = playlist.matches(servicePlaylist);
    }
    return playingThisInstance;
  }

  /**
   * Shows exactly one of the play and pause buttons: pause only when playing and the service is on
   * this list, play otherwise. The buttons are looked up lazily because onCreate may run before
   * they exist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showStop = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showStop) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showStop) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current icon and uses the active colour; any other mode resets the icon and
   * uses the inactive tint.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      int tint = tintColor;
      switch (shuffleMode) {
        case SHUFFLE:
          tint = primaryColor;
          break;
        case SEQUENTIAL:
        default:
          shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = tintColor;
          break;
      }
      shuffleBtn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Each repeat mode picks an icon and colour: ONE_TRACK gets the single-repeat icon, ALL_TRACKS
   * and OFF the plain repeat icon, and OFF alone the inactive tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatBtn != null) {
      int color = tintColor;
      switch (repeatMode) {
        case ONE_TRACK:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        case OFF:
        default:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
      }
      repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private static String getEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio320456_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Colours the control bar: swatchColor -1 means take the primary colour from the toolbar theme,
   * otherwise the swatch is used. Playback buttons and text get primaryColor, while the shuffle
   * and repeat indicators start with the derived inactive tint until updateShuffleIndicator and
   * updateRepeatIndicator recolour them.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
      }
    } else {
      primaryColor = swatchColor;
    }

    // The tint stays equal to primaryColor when the toolbar theme attribute does not resolve.
    tintColor = primaryColor;
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
    }
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = ((TextView) findViewById(R.id.track_title));
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    iv = ((ImageView) findViewById(R.id.prev));
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarTitleSwatchColor, int toolbarAccentSwatchColor) {
    // -1 means the toolbar produced no title swatch, so the background keeps its layout colour.
    if (toolbarTitleSwatchColor != -1) {
      controlsBackgroundColor = toolbarTitleSwatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(toolbarAccentSwatchColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the control bar, wires listeners, restores saved state and then either builds the
    // list directly or starts or waits for the playlist manager. The controls stub must be
    // inflated before the button lookups below, which would otherwise find nothing.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio320456_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id given in its own layout.
      viewStub.setInflatedId(View.NO_ID);
      // An empty inflation hides the stub so no blank space remains.
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
    if (prevBtn != null) {
      prevBtn.setOnClickListener(this);
    }
    ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
    if (nextBtn != null) {
      nextBtn.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The adapter is attached later by refreshTrackList once a list exists.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Only the first onCreate on this instance sets it; -1 is the unset marker.
    if (accentColor == -1) {
      accentColor = ResourceUtils.getAppNameResId(this);
    }

    boolean rotated = false;

    // Keys mirror onSaveInstanceState; restoring statusText also puts the title back in the view.
    if (savedInstanceState != null) {
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        // A restored pendingTrack means a track-info fetch was running, so the playlist load below
        // uses no age limit.
        rotated = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshPending = false;

    // When the manager is already loading, no new load starts; the result then arrives through
    // PlaylistManagerReceiver once onStart registers it.
    if (!Audio320456_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio320456_track_types, R.array.Audio320456_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;
        // An age limit of 0 is passed while the info dialog or a pending fetch is being restored,
        // otherwise the 24-hour limit.
        long maxAgeMillis = trackInfoShowing || rotated ? 0 : PLAYLIST_MAX_AGE_MILLISECS;
        startPlaylistLoad(maxAgeMillis);
      } else {
        // A list that is not expandable is built synchronously from the four resource arrays with
        // the persisted modes, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio320456/playlist_800052_703316_320456";
        Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio320456_track_files,
            R.array.Audio320456_track_titles, R.array.Audio320456_track_descriptions, R.array.Audio320456_track_types);
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }
    } else {
      // After recreation the flags come from the saved state; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320456_track_types,
            R.array.Audio320456_track_files);
      }
      // Resumes the spinner for an expansion still running from before recreation.
      if (Audio320456_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);

    // The rotation is recorded for later comparison in lastRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Applies theme colours before any toolbar swatch arrives; onToolbarSwatchReady repaints when
    // it does.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Indeterminate progress shown while track info is fetched; cancelling it cancels the fetch
      // and removes the dialog so the next show creates a fresh one.
      case PROGRESS_BAR_DIALOG: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTrackTask != null) {
              pendingTrackTask.cancel(true);
              pendingTrackTask = null;
              pendingTrack = null;
              removeDialog(PROGRESS_BAR_DIALOG);
            }
          }
        });
        return pd;
      }
      case TRACK_INFO_DIALOG: {
        // The inflated view is kept so onPrepareDialog can fill it each time the dialog is shown.
        infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Both dismissals clear trackInfoShowing so a recreation does not reopen the
                // dialog.
                trackInfoShowing = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public final void onCancel(DialogInterface dialog) {
                trackInfoShowing = false;
              }
            }).create();
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Starts the fetch for pendingTrack when the progress dialog appears. Live streams use
      // StreamMetadataTask unless the URL equals lastBadHtml, which shows the dialog with empty
      // metadata at once; assets use AssetInfoTask on a descriptor from the APK assets; other
      // items use StreamInfoTask on their URI.
      case PROGRESS_BAR_DIALOG: {
        final AudioItem audioItem = pendingTrack;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (isNewErrorHtml(audioItem.uri)) {
              pendingTrack = audioItem;
              TrackInfoListener listener = new Audio320456MetadataListener(this, audioItem);
              StreamMetadataTask task = new StreamMetadataTask(listener);
              pendingTrackTask = task;
              task.execute(new String[] { audioItem.uri });
            } else {
              showTrackInfoDialog(audioItem, TrackMetadata.empty());
            }
          } else {
            pendingTrack = audioItem;
            TrackInfoListener listener = new Audio320456TrackInfoListener(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              pendingTrackTask = task;
              try {
                String assetFilename = audioItem.uri;
                // Assets live under the playlist's folder when it has one; for example folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String assetFolder = playlist != null ? playlist.folder : null;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetFilename = assetFolder + "/" + assetFilename;
                }
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
              } catch (IOException e) {
                e.printStackTrace();
                pendingTrackTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Audio320456ShowTrackInfoTask(this, audioItem));
                }
              }
            } else {
              StreamInfoTask task = new StreamInfoTask(listener);
              pendingTrackTask = task;
              task.execute(new String[] { audioItem.uri });
            }
          }
        } else {
          // With nothing pending, an error task is posted instead of starting a fetch.
          if (handler != null) {
            handler.post(new Audio320456TrackInfoErrorTask(this));
          }
        }
      }
      break;
      case TRACK_INFO_DIALOG:
        // Fills the dialog from the trackInfo fields. The title falls back to a no-title string,
        // and each other section, its heading and its divider are shown only when the field is
        // non-empty.
        if (trackInfoShowing && infoDialogView != null) {
          TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
          View artistLine = infoDialogView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = infoDialogView.findViewById(R.id.album_heading);
          View albumLine = infoDialogView.findViewById(R.id.album_line);
          TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = infoDialogView.findViewById(R.id.year_heading);
          View yearLine = infoDialogView.findViewById(R.id.year_line);
          TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
          View descriptionLine = infoDialogView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restores the saved scroll offset after layout, since scrolling before the text
                // is measured would have no effect.
                scrollView.post(new Runnable() {

                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  private boolean isNewErrorHtml(String url) {
    // True for any non-null URL that differs from lastBadHtml; it has no side effects.
    return null != url && !url.equals(lastBadHtml);
  }

  /**
   * Turns fetch results into dialog content. Pending state is cleared at once, and the rest runs
   * on the UI thread through the handler so callers on other threads can use it.
   */
  void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
    pendingTrackTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(PROGRESS_BAR_DIALOG);
          String description = "";
          // With real metadata, the title gets the current song after a blank line and the
          // shoutcast section gets five lines: online status, current and unique listeners, peak,
          // maximum and bitrate.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String ls = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + ls + ls + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            description = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ls
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls
                + getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = description;
          // Artist, album and year are blanked so those sections hide; only title, stream details
          // and the item's own description are shown.
          trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewErrorHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Hands a new list object to the service while keeping its place. A service with no list just
   * takes the new one, the same object only gets the playback state copied, and a list that does
   * not match leaves the service untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null) {
        Playlist.prepare();
        if (existingPlaylist != newPlaylist) {
          if (!existingPlaylist.matches(newPlaylist)) {
            return;
          }
          // The old index is reused when it still points at the service's current item. Otherwise
          // the current item is looked up in the new list, first by identity and then by URI; for
          // example, an item moved from index 3 to 5 by a refresh is found at 5.
          int currentIndex = existingPlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index not found in the new list (-1) leaves the new list's own current index as it
          // was.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the live state so rows and savePlaybackState reflect what the service is doing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is kept only when shareInMenu is set, and then shown in the bar when there
    // is room.
    if (shareInMenu) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists; a spinner requested before the menu
    // existed is started now that it does.
    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    SubMenu submenu;
    MenuItem subMenuItem;

    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      submenu = menuItem.getSubMenu();
      if (submenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int shuffleModeMenuItemId;
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          shuffleModeMenuItemId = R.id.shuffle_mode_off;
        } else {
          shuffleModeMenuItemId = R.id.shuffle_mode_on;
        }
        subMenuItem = submenu.findItem(shuffleModeMenuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      submenu = menuItem.getSubMenu();
      if (submenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int repeatModeMenuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatModeMenuItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatModeMenuItemId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            break;
        }
        subMenuItem = submenu.findItem(repeatModeMenuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Saves the scroll position and state before rebuilding, so refreshTrackList can restore the
      // scroll afterwards.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share: {
        // Share text comes from the service when it has a prepared track: the now-playing text
        // (unless it is the no-track message) plus the URI of a shareable item. Otherwise it comes
        // from this list's current item, and as a last resort it names the app.
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
          String audioServiceTitle = audioService.getNowPlayingText();
          if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, audioServiceTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = listeningToText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
      }
      break;
      // Shuffle choices change the mode but leave handled false, so the item is still passed to
      // the superclass.
      case R.id.shuffle_mode_on:
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      // Repeat choices are handled here only when a list exists; otherwise the superclass gets the
      // item.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        handled = false;
        break;
    }
    if (handled) {
      return true;
    }
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();

    if (viewId == R.id.play) {
      // Play hands this list to the service and starts the current track; a missing list sends
      // index 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return;
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return;
    } else if (viewId == R.id.prev) {
      // When the service is not on this list, previous and next only move this list's selection
      // and redraw it; a true result from isPlayingThisPlaylist also guarantees audioService is
      // non-null for the service intents below.
      if (!isPlayingThisPlaylist()) {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String toastMessage = getString(R.string.error_no_playlist);
          Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
        return;
      }
      Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
      startService(intent);
      return;
    } else if (viewId == R.id.next) {
      if (!isPlayingThisPlaylist()) {
        if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String toastMessage = getString(R.string.error_no_playlist);
          Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
        return;
      }
      Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
      startService(intent);
      return;
    } else if (viewId == R.id.indicator_shuffle) {
      // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
      // toast.
      ShuffleMode mode = getShuffleMode();
      if (mode == ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      return;
    } else if (viewId == R.id.indicator_repeat) {
      // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
      return;
    }
  }

  /**
   * Applies a shuffle mode to this list and to the service's list, then persists it. The service's
   * list is reshuffled only when its order differs from this list's, so a shared object or an
   * identical order is not shuffled twice; without a local list it always reshuffles.
   */
  private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
    if (prefsEditor != null) {
      prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
      // commit writes synchronously, so getShuffleMode reads the new value right after.
      prefsEditor.commit();
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode to the service and to this list, updates the indicator and persists it
   * under REPEAT_MODE.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
    if (prefsEditor != null) {
      prefsEditor.putString("REPEAT_MODE", repeatMode.name());
      prefsEditor.commit();
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  protected void onStart() {
    // Binds both services and registers the three receivers; each step is guarded so a repeated
    // onStart without onStop does not bind or register twice, and onStop undoes each one.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      // Binding uses the START action intent; serviceStarting stays set until onStop so a pending
      // connection is not requested again.
      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // Brings the seek bar up to date with what the service did while the screen was stopped.
    updateSeekBar();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the first visible row and the playback state whenever the screen leaves the
    // foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onRestart() {

    super.onRestart();

    // Returning to an expandable list refetches it: an expanded list is expanded again, and a
    // saved one is reloaded under the 24-hour limit; other statuses change nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio320456_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECS;
        startPlaylistLoad(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the list unless the manager is already saving it.
    if (playlistExpandable && !Audio320456_PlaylistManager.isSaving(this)) {
      savePlaylistAsync();
    }

    // Cancelling first stops the cache pass from touching services about to be unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping these view references makes updateSeekBar and setTrackTitleText look them up again
    // after a restart.
    trackTitleView = null;
    seekBar = null;
    // Also clears refreshAnimating, so a spinner is not restarted from a stale flag.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the blinker and cancels any track-info fetch so neither outlives the activity.
    blinkTimer.stop();

    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // A fetch in progress is saved so onCreate can restart it through the progress dialog.
    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is written.
    if (trackInfoShowing && infoDialogView != null) {
      View view = infoDialogView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      // Back from the write-settings screen: if permission was granted and a request is pending,
      // it continues to the storage-permission step; otherwise the pending request is dropped.
      // this.requestCode is the field, not the parameter.
      if (canWriteSettings()) {
        if (this.requestCode != -1 && requestId != -1) {
          requestStoragePermissionAndSet(this.requestCode, requestId);
        }
      } else {
        this.requestCode = requestId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted;
    int requestId;
    switch (requestCode) {
      case 1: // Ringtone
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          requestId = this.requestId;
          int ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setAsRingtoneOrSound(requestId, ringtoneType);
        }
        break;
      case 2: // Notification sound
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          requestId = this.requestId;
          int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setAsRingtoneOrSound(requestId, ringtoneType);
        }
        break;
      case 3: // Alarm sound
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          requestId = this.requestId;
          int ringtoneType = RingtoneManager.TYPE_ALARM;
          setAsRingtoneOrSound(requestId, ringtoneType);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.requestCode = this.requestId = -1;
  }

  private boolean canWriteSettings() {
    // Below API 23 writing system settings needs no runtime grant; Settings.System.canWrite exists
    // from API 23.
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * Expands the refresh item's action view when the item exists, or defers by setting
   * refreshAnimating so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
    boolean hasTelephony = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  /**
   * Callers pass only the three RingtoneManager types used in this class; any other value throws.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Download entries appear only for cacheable, non-live items while the cache service is
      // bound, and exactly one is offered: cancel while downloading, delete once saved, download
      // otherwise.
      if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
        CacheItem cacheItem = cacheService.getItem(audioItem.uri);
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.saved) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean trackEvent = false;
    // The item id is the row position set in onCreateContextMenu; -1 or an unknown group goes to
    // the superclass.
    int position = item.getItemId();
    if (position != -1) {
      int group = item.getGroupId();
      switch (group) {
        case 1: // Ringtone
          if (ringtoneAllowed) {
            // Setting a sound needs the write-settings grant first; with it the flow goes to the
            // storage permission, without it to the system settings screen, whose result resumes
            // in onActivityResult.
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(group, position);
            } else {
              requestWriteSettingsAndSet(group, position);
            }
          }
          break;
        case 2: // Notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(group, position);
            } else {
              requestWriteSettingsAndSet(group, position);
            }
          }
          break;
        case 3: // Alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(group, position);
            } else {
              requestWriteSettingsAndSet(group, position);
            }
          }
          break;
        case 4: // Share
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String musicInfo = listeningToText(audioItem);
                if (musicInfo.length() == 0) {
                  musicInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicInfo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: { // Track Info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // Track info is fetched by the progress dialog: onPrepareDialog starts the task for
              // pendingTrack.
              pendingTrack = audioItem;
              showDialog(PROGRESS_BAR_DIALOG);
            }
          }
        }
        break;
        // Group 11 downloads with the third argument or the AUTOPLAY extra set to true, group 12
        // with them false; without a bound cache service the request goes out as an intent.
        case 11: // Cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true);
                } else {
                  Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                  startService(intent);
                }
                trackEvent = true;
              }
            }
          }
          break;
        case 12: // Save
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()) {
              if (!audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, false);
                } else {
                  Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        case 13: // Cancel
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 19: // Delete
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              if (cacheService != null) {
                cacheService.deleteCachedFile(fromUri);
              } else {
                Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", fromUri);
                startService(intent);
              }
            }
          }
          break;
        // Both play groups start the chosen row through playTrackAt.
        case 14: // Play
        case 15: // Play (Scrolled)
          playTrackAt(position);
          trackEvent = true;
          break;
        // Pause and stop act only when the service is on this list and the row is its current
        // track.
        case 16: // Pause
          if (audioService != null && playlist != null) {
            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null) {
            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Resets a track's saved progress: the current track of this list is also sought to 0 in
        // the service, while any other track has only its cached progress cleared, which needs the
        // cache service. Rows are redrawn only when something was reset.
        case 18: // Reset
          if (audioService != null && playlist != null) {
            boolean reset = false;
            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              reset = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
                reset = true;
              }
            }
            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Only the cache and play actions set trackEvent.
    if (trackEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Makes position current in this list, hands the list to the service without auto-play and sends
   * a play intent carrying the index. The item is read through the adapter, so an adapter without
   * a row there starts nothing.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so updateSeekBar refreshes the title for the new track.
        trackTitleView = null;
        // If the service is not bound yet, the play intent also binds it, and the connection
        // callback then updates the controls.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void updateSeekBar() {
    // Looked up again on each call because onStop drops the reference.
    seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }
    // The seek bar is disabled when the service is unbound or playing another list, so a drag
    // cannot seek someone else's track.
    if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
      return;
    }
    seekBar.setEnabled(true);
    // Once prepared, the maximum is the track duration, the labels show position and total (0:00
    // for -1), and the once-a-second updater starts while playing.
    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());
      if (trackTitleView == null) {
        setTrackTitleText(audioService.getNowPlayingText());
      }
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        String timeStr = TimeFormatter.format(position);
        setCurrentTimeText(timeStr);
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      position = audioService.getDuration();
      String timeStr = "0:00";
      if (position != -1) {
        timeStr = TimeFormatter.format(position);
      }
      setTotalTimeText(timeStr);
      if (audioService.isPlaying()) {
        seekBar.postDelayed(seekUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        // Only user drags seek, and only on this list; the time label follows the drag either way.
        if (fromUser && audioService != null) {
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(position);
          }
          String timeStr = TimeFormatter.format(position);
          setCurrentTimeText(timeStr);
        }
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  private void setTrackTitleText(String title) {
    // statusText is kept even when no view exists, for onSaveInstanceState and the no-track
    // comparisons.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Both time labels are looked up lazily and ignored when the layout lacks them.
   */
  private void setCurrentTimeText(String timeStr) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeStr);
    }
  }

  private void setTotalTimeText(String timeStr) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeStr);
    }
  }

  /**
   * Records the pending request, then sets the sound at once when storage permission is held and
   * clears the request. Otherwise it asks for the permission, through a rationale dialog when the
   * system suggests one, using the type as request code so onRequestPermissionsResult maps it
   * back; 1 is ringtone, 2 notification, 3 alarm.
   */
  private void requestStoragePermissionAndSet(int type, int position) {
    requestCode = type;
    requestId = position;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      int ringtoneType = RingtoneManager.TYPE_RINGTONE;
      switch (type) {
        case 1:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setAsRingtoneOrSound(position, ringtoneType);
          break;
        case 2:
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setAsRingtoneOrSound(position, ringtoneType);
          break;
        case 3:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setAsRingtoneOrSound(position, ringtoneType);
          break;
        default:
          break;
      }
      requestCode = requestId = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The field requestCode still holds the type here, so the result arrives under the
                // same code.
                ActivityCompat.requestPermissions(Audio320456.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                requestCode = requestId = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            requestCode = requestId = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
  }

  /**
   * Records the pending request and asks the user to open the system write-settings screen for
   * this package; declining or cancelling clears the request, while OK continues in
   * onActivityResult.
   */
  private void requestWriteSettingsAndSet(int type, int position) {
    requestCode = type;
    requestId = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            requestCode = requestId = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        requestCode = requestId = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * Checks preconditions before handing the job to SetRingtoneService: mounted external storage, a
   * list, a valid row, an item that is not a live stream, and telephony for ringtones. Each
   * failure shows a toast and stops; the service reports back through SetRingtoneReceiver's
   * actions.
   */
  private void setAsRingtoneOrSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        String errorMessage = getString(R.string.error_could_not_get_selected_item);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      }
    } else {
      String errorMessage = getString(R.string.error_no_playlist);
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener mainListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share mainListener, which tells them apart by the which argument; back or
    // outside touch goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), mainListener).setNegativeButton(getString(android.R.string.cancel), mainListener).setOnCancelListener(cancelListener).create().show();
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast instance is reused and its text replaced, so successive messages go through the
      // same toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Retries the content ad into the same container used in onCreate.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }

  private void startPlaylistLoad(long maxAgeMillis) {
    // Asks the manager to read the saved list file, accepting it only within maxAgeMillis; the
    // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.LOAD", null, this, Audio320456_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320456_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylistAsync() {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.SAVE", null, this, Audio320456_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320456_playlist.json");
    // The list is passed through the manager's static holder before the service starts, since the
    // intent carries only the filename.
    Audio320456_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Rebuilds the list from the resource arrays in the manager. A seed list with the same id, modes
   * and class name as the one onCreate builds is placed in the static holder, the intent names the
   * four arrays and asks for a save afterwards, and the refresh spinner runs until
   * PLAYLIST_EXPANDED or an expansion error.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320456.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320456_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio320456/playlist_800052_703316_320456";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio320456_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320456_track_files);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320456_track_titles);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320456_track_descriptions);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320456_track_types);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320456_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as click and context-menu listener;
    // later calls only swap its list.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320456);
      recyclerView.setAdapter(playlistAdapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the scroll position stored by savePlaybackState, starting at row 0 when none was
    // saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // A pending start plays track 0 only while the service is bound; the flag is cleared either
    // way.
    if (refreshPending && playlist != null && audioService != null) {
      boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
      // A pending start plays track 0 only if the service is stopped, or is paused on a
      // different list.
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrackAt(0);
      }
      refreshPending = false;
    }
  }

  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    // The first fully visible row is stored, or 0 when none is fully visible, so refreshTrackList
    // can scroll back to it.
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
    if (prefsEditor != null) {
      prefsEditor.putInt("listIndex", position);
      // Playback state and current index are stored only when a list exists.
      if (playlist != null) {
        prefsEditor.putString("playerState", playlist.playbackState.name());
        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
      }
      prefsEditor.commit();
    }
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that holds the music-controls stub, the recycler and the ad container
    // used in onCreate.
    setContentView(R.layout.audio_main);
  }
}
