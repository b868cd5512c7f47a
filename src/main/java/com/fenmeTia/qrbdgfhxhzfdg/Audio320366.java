/*
 * Shows one playlist, either built from resource arrays or loaded and expanded by the
 * Audio320366_PlaylistManager service. It drives a bound AudioService through start intents and
 * mirrors that service's state in the seek bar, time labels, buttons and shuffle and repeat
 * indicators. onStart binds the player and cache services and registers three receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters. Track info goes from a context
 * menu choice to dialog 3, whose onPrepareDialog starts a lookup, and ends in dialog 2, filled
 * from the trackInfo fields. Shuffle and repeat modes persist in a shared preferences file.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.Manifest;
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio320366 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
  /**
   * One checker is shared by every instance. isParentReachable asks it whether the parent activity
   * can be reached, passing the "material" key.
   */
  private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list shown and played by this activity. It starts as the resource-built or manager-loaded
   * list. onServiceConnected may swap in the service's own instance when the two match, and after
   * that, index changes made on either side are seen by both.
   */
  private Playlist playlist;
  /**
   * The last text passed to setTrackTitleText. It is saved as StatusText, shown again in onCreate,
   * and compared with the no_track string when the player stops or its now-playing text changes.
   */
  private String statusText;

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * True when the track arrays need expansion by the playlist manager. It decides whether onCreate
   * loads through the manager or builds the list directly. It also gates saving in onStop and
   * reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Single toast for showToast. It is created on first use with an empty text, and every later
   * message reuses it.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Both icon colors are replaced by applyThemeColors, which onCreate calls. The light color tints
   * the play, pause, prev and next icons and the text views. The dark color tints the shuffle and
   * repeat indicators while they are off.
   */
  private int lightIconColor = -536870913;
  private int darkIconColor = -536870913;
  /**
   * Starts at -1 and is set once in onCreate from ResourceUtils.getAppNameResId. Both share paths
   * pass it to ResourceUtils.getAppName when they need the fallback text.
   */
  int shareColor = -1;
  /**
   * While a permission or settings grant is outstanding, pendingRequestCode holds one of the
   * RC_SET_AS codes and pendingPermissionAction holds the playlist index to apply it to. -1 in
   * either field means nothing is pending, and every exit from the permission flows resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionAction = -1;
  /**
   * refreshNeeded keeps the refresh item in the options menu, and progressWhenReady postpones
   * expanding that item until it exists. While refreshPending is true, onServiceConnected and
   * refreshPlaylistView may start track 0, and both clear it.
   */
  private boolean refreshNeeded;
  private boolean refreshPending;
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * serviceBound is true from the player connection callback until onStop. serviceStarting covers
   * the gap after bindService is called and before that callback. onStop unbinds if either one is
   * set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Each flag gates both adding its context menu entry and acting on the chosen entry, so the two
   * places must agree.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuShown = false;

  /**
   * The visibility the blinker applies on its next run; it flips after every run.
   */
  private boolean blinkVisible = false;
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;

  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;

  private boolean retainingInstance;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private CacheSyncTask cacheSyncTask;

  private CacheObserver infoLoadTask;
  /**
   * View of the current dialog 2. onCreateDialog replaces it whenever it builds that dialog, and
   * onPrepareDialog and onSaveInstanceState read it.
   */
  private View trackInfoView;
  /**
   * These fields are what dialog 2 displays. Listeners, tasks and showTrackInfo write them,
   * onPrepareDialog shows each non-empty one, and onSaveInstanceState and onCreate carry them
   * across recreation. trackInfoScrollY holds the description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 should show its content. It is set before showDialog and cleared by the
   * dialog's OK button or by cancelling the dialog.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched while dialog 3 is up. onPrepareDialog starts the lookup
   * for it and onSaveInstanceState stores it as GettingTrackInfo. showTrackInfo, a failed asset
   * open or cancelling dialog 3 clears it.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, kept so that cancelling dialog 3 or onDestroy can cancel it. showTrackInfo
   * and a failed asset open drop the reference.
   */
  TrackInfoTask metadataTask;
  /**
   * Compared with a live stream's url in isNewTrackUrl; a matching url is shown without a network
   * lookup. It is saved in instance state under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private final static int DIALOG_SHOW_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The RC_SET_AS codes are used as permission request codes and stored in pendingRequestCode, and
   * each maps to one RingtoneManager type. RC_WRITE_SETTINGS returns through onActivityResult.
   */
  private final static int RC_SET_AS_RINGTONE = 1;
  private final static int RC_SET_AS_NOTIFICATION_SOUND = 2;
  private final static int RC_SET_AS_ALARM_SOUND = 3;
  private final static int RC_WRITE_SETTINGS = 50;

  /**
   * Connection to AudioService. On connect it takes the service from the binder and binds the UI.
   * It then shares or adopts a playlist, carries out a pending refresh and redraws the shuffle and
   * repeat indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
      // The binder is cast to ServiceBinder and its serviceRef is read, so this connection only
      // works with a service that returns that binder type.
      audioService = (AudioService)((ServiceBinder)baseBinder).serviceRef.get();
      serviceBound = true;

      // The UI is bound before the playlist hand-over below, so the seek bar and buttons reflect
      // the service's playlist as it was at connect time.
      bindPlayerUi();

      // A paused player starts the blinking time label as soon as the connection is made.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (BlinkController != null) {
          BlinkController.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service playlist takes this activity's list. If the service already holds the
        // same playlist, the activity adopts the service's instance so both share one current
        // index and state.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Every hand-over of a playlist in this class resets startIndex to 0 and then calls
          // setAutoPlay(false). The same pair recurs in playTrackAt and in the context menu
          // handlers.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          // The adapter is pointed at the shared instance, so the rows follow the index that the
          // service moves.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A refresh requested before the service connected is carried out now by playing from the
        // first track.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }

      // Refresh the shuffle and repeat indicators.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void  onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared here; the audioService field keeps its value until onDestroy
      // clears it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
      // As with the player connection, the binder must be a ServiceBinder. Every connect also
      // starts a fresh CacheSyncTask over the current playlist, and onStop cancels it.
      audioCacheService = (AudioCacheService)((ServiceBinder)baseBinder).serviceRef.get();
      cacheServiceBound = true;

      // Each cache connection queues the same data file.
      audioCacheService.queueFile("Audio320366_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio320366.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // cacheServiceBound is cleared so that the next onStart binds again.
      cacheServiceBound = false;
      infoLoadTask = null;
    }
  };

  /**
   * Blinker wrapped around the toggle below. It is started when the player is paused. It is
   * stopped, with the label made visible again, on the playing, preparing and stopped states and
   * in onDestroy.
   */
  private Blinker BlinkController = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // The label alternates between visible and hidden on each run of the blinker.
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and current time from the service. bindPlayerUi posts it the first
   * time, and after that it re-posts itself.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Without a service the loop ends here, since nothing else re-posts the runnable.
      if (audioService == null) {
        return;
      }

      // A missing seek bar, as after onStop, also ends the loop, because the re-post sits inside
      // this check.
      if (seekBar != null) {
        int position = audioService.getPosition();
        // -1 stands for "no position". The label then shows 0:00 instead of a formatted time.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          // The updater re-posts itself every 1000 ms only while playing. Once playback stops it
          // ends after one more run.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Resumes a ringtone request after the system write-settings screen. The result code is not
   * read; canWriteSettings is asked again instead.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RC_WRITE_SETTINGS: {
        // If the user granted permission, set the pending ringtone
        if (canWriteSettings()) {
          // Both fields must still hold real values. -1 marks "nothing pending", and the dialog
          // listeners reset them to that when the user declines.
          if (pendingRequestCode != -1 && pendingPermissionAction != -1) {
            requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionAction);
          }
        } else {
          // Otherwise clear pending items
          pendingRequestCode = -1;
          pendingPermissionAction = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
    // super runs for every request code, RC_WRITE_SETTINGS included.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the music control buttons by view id. Play, pause and stop need a connected service
   * and do nothing without one. Prev and next fall back to moving the local index.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        // Play hands the whole playlist to the service, then starts it with the playlist's current
        // index, or 0 when there is no playlist. PLAYER_TYPE is always 0 here, and unlike
        // playTrackAt, setAutoPlay is not called.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        startService(intent);

        notifyPlayerStateChanged();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // isCurrentPlaylistActive is true only with a non-null service, so the service calls in this
      // branch cannot meet null. Otherwise the local list moves by one and the rows are redrawn.
      if (isCurrentPlaylistActive()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isCurrentPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      ShuffleMode newShuffleMode;
      // The saved preference, not the playlist field, decides the toggle. Any mode other than
      // SEQUENTIAL turns shuffle off, and a toast names the new state.
      if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
        // If shuffle is off, turn it on
        newShuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        // If shuffle is on, turn it off
        newShuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      RepeatMode newRepeatMode;
      RepeatMode oldRepeatMode = getSavedRepeatMode();
      // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
      // preference. Each step shows its own toast.
      switch (oldRepeatMode) {
        case OFF: {
          // If repeat is off, repeat the current song
          newRepeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          // If repeating the current song, repeat all songs
          newRepeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          // If repeat is on, stop repeating
          newRepeatMode = RepeatMode.OFF;
          setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * Runs a chosen context menu entry for the playlist row whose index is the item id. Handled
   * groups return true; id -1 and unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id carries the track index.
    int itemId = item.getItemId();
    switch (itemId) {
      // -1 is not a playlist index, so that entry is left to the base class.
      case -1: {
        return super.onContextItemSelected(item);
      }
      default: {
        break;
      }
    }

    // The group id selects the action.
    int groupId = item.getGroupId();
    // Group ids must match those given to menu.add in createContextMenu: 1 ringtone, 2
    // notification, 3 alarm, 4 share, 6 track info. The remaining ids select cache and playback
    // actions for the same index.
    switch (groupId) {
      case 1: {
        // ringtone
        if (ringtoneEnabled) {
          // Without the system-settings grant, the request first goes through the settings screen;
          // with it, the storage permission is checked next. The ringtone, notification and alarm
          // groups follow the same path, each with its own request code.
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(RC_SET_AS_RINGTONE, itemId);
          } else {
            requestWriteSettingsAndSet(RC_SET_AS_RINGTONE, itemId);
          }
        }
        break;
      }
      case 2: {
        // notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(RC_SET_AS_NOTIFICATION_SOUND, itemId);
          } else {
            requestWriteSettingsAndSet(RC_SET_AS_NOTIFICATION_SOUND, itemId);
          }
        }
        break;
      }
      case 3: {
        // alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(RC_SET_AS_ALARM_SOUND, itemId);
          } else {
            requestWriteSettingsAndSet(RC_SET_AS_ALARM_SOUND, itemId);
          }
        }
        break;
      }
      case 4: {
        // share
        if (shareEnabled) {
          Intent shareIntent = null;
          String shareText = "";
          // Share builds its text from the selected row. A missing row or playlist shows a toast,
          // shareIntent stays null and no share sheet opens.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              shareText = buildListeningText(selectedItem);
              // If buildListeningText gives an empty string, the app name text chosen through
              // shareColor is used instead.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                  ResourceUtils.getAppName(this, shareColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 6: {
        // track info
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            pendingItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      case 11: {
        // download to streaming cache
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          // Only cacheable, non-live items are downloaded, so live streams get no download in
          // either group 11 or group 12.
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // A bound cache service is called directly. Otherwise the same request is sent as an
            // intent with AUTOPLAY true.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri, false, true);
            } else {
              Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
              startService(cacheIntent);
            }
            notifyPlayerStateChanged();
            getActivityTitleForAnalytics();
          }
        }
        break;
      }
      case 12: {
        // sync to local storage
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // Same as group 11, but without autoplay.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri, false, false);
            } else {
              Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      case 13: {
        // stop download or caching
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      }
      case 18: {
        // reset playback progress
        if (audioService != null && playlist != null) {
          // updateTrack stays false when neither branch applies, for example for a track that is
          // not current when there is no cache service, and then the rows are not redrawn.
          boolean updateTrack = false;

          // For the active playlist, the player also seeks to 0. In both branches the cached
          // progress for the track is reset.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            updateTrack = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            updateTrack = true;
          }

          if (updateTrack) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;
      }
      case 19: {
        // delete cached file
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(selectedItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
              cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
              startService(cacheIntent);
            }
          }
        }

        break;
      }
      // Groups 14 and 15 both play the track.
      case 14:
      case 15: {
        // play
        playTrackAt(itemId);
        notifyPlayerStateChanged();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: {
        // pause / resume
        if (audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }

        break;
      }
      case 17: {
        // stop
        if (audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  /**
   * Builds the controls and restores the saved dialog and refresh state. It then either asks the
   * manager to load the playlist, builds the playlist from resources at once, or leaves it to a
   * manager that is already busy. Saved state is read first because it sets the max age passed to
   * startPlaylistLoad.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio320366_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id defined on the inflated layout's root. onToolbarSwatchReady looks that
      // id up as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // If inflation yields nothing, the stub is hidden.
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility;
    // the other buttons only need this activity as their listener.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // recyclerView is used without a null check, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the color as not yet chosen, so the default is looked up only once.
    if (shareColor == -1) {
      shareColor = ResourceUtils.getAppNameResId(this);
    }

    boolean showingTrackInfoLocal = false;
    if (savedInstanceState != null) {
      // The restored keys are the ones written in onSaveInstanceState. A missing key yields null
      // or false, so these fields stay empty when no value was saved.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one written in onSaveInstanceState, including its spelling.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // Presence of this parcel is what sets showingTrackInfoLocal, which in turn forces a zero
      // max age for the playlist load below.
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingTrackInfoLocal = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown only when one was saved; setTrackTitleText also stores it back
      // into statusText.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      // progressWhenReady, refreshNeeded and playlistExpandable are restored so that
      // onCreateOptionsMenu builds the refresh item the same way it did before recreation.
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshPending = false;
    // The playlist is built here only while the manager is neither loading nor expanding.
    // Otherwise that work is already under way.
    if (!Audio320366_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable lists are fetched through the manager and arrive later in
      // PlaylistManagerReceiver; other lists are built here and shown at once. The max age is 0
      // when track info was showing or pending, otherwise 1000*60*60*24, which is 86,400,000 ms.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio320366_track_types, R.array.Audio320366_track_files);
      if (playlistExpandable) {
        // This apps playlist requires expansion
        refreshNeeded = true;
        // Accept a saved playlist up to a day old
        startPlaylistLoad(showingTrackInfo || showingTrackInfoLocal ? 0 : (1000 * 60 * 60 * 24));
      } else {
        // The direct build uses the same playlist id, source, saved modes and class name as
        // startPlaylistExpand, but fills the items from the four resource arrays itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320366/playlist_800052_703316_320366";
        expander = expander.fromResources(this, R.array.Audio320366_track_files,
            R.array.Audio320366_track_titles,
            R.array.Audio320366_track_descriptions,
            R.array.Audio320366_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();

        refreshPlaylistView();
      }
    } else {
      // With saved state, the flags were already restored above and are not recomputed.
      if (savedInstanceState == null) {
        // If we have no persisted state, set the
        // refreshNeeded flag if anything additional
        // needs to be done.
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio320366_track_types,
          R.array.Audio320366_track_files);

        refreshNeeded = playlistExpandable;
      }

      // While the manager is still expanding, the refresh item shows progress, or is marked to do
      // so once the menu exists.
      if (Audio320366_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad is loaded into contentAdLayout here, and again from onDelayedAdLoad.
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);

    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // With no display, lastRotation keeps its initial -1.
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the text color from the toolbar theme; onToolbarSwatchReady
    // later passes a real color.
    applyThemeColors(-1);
  }

  /**
   * Builds dialog 2 for track info and dialog 3 for the progress spinner; other ids go to super.
   * Listing default first does not change which case matches.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      default: {
        return super.onCreateDialog(id);
      }
      case DIALOG_SHOW_TRACK_INFO: {
        // A new view is inflated each time the dialog is created. onPrepareDialog fills it from
        // the trackInfo fields.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Closing the dialog by button or cancel clears the flag, so onPrepareDialog and
              // onSaveInstanceState stop treating it as open.
              showingTrackInfo = false;
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // Dialog 3 is indeterminate and can be cancelled. The work it waits for is started in
        // onPrepareDialog, not here.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The dialog is removed and the pending item dropped only when a lookup task exists.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return dialog;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item stays only when shareMenuShown is true, and it is then forced into the
    // toolbar with its own icon.
    if (shareMenuShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays in the menu only for playlists that need refreshing. Otherwise it is
    // removed and its reference dropped.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    // The base class overload receives the inflater and the menu, and its result is returned.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The blinker is stopped and any lookup is cancelled. pendingItem and audioService are
    // dropped, so no later code in this instance uses them.
    BlinkController.stop();

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;
    audioService = null;
  }

  /**
   * Handles the options menu. doneAlready marks entries fully handled here; everything else is
   * offered to super, and super's answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean doneAlready = false;

    switch (itemId) {
      // This entry always reports that there is no current track, whatever the player is doing.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        doneAlready = true;
        break;
      }
      case R.id.refresh: {
        // The row position is saved first, so refreshPlaylistView scrolls back to it when the
        // expanded list arrives.
        saveListPosition();
        startPlaylistExpand();
        notifyPlayerStateChanged();
        getActivityTitleForAnalytics();
        doneAlready = true;
        break;
      }
      case R.id.repeat_mode_all: {
        // Repeat entries act only when a playlist exists; without one, doneAlready stays false and
        // super gets the item.
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          doneAlready = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          doneAlready = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          doneAlready = true;
        }
        break;
      }
      case R.id.share: {
        Intent shareIntent = null;
        String shareText = "";
        // With a prepared service, the text comes from its now-playing text plus the current
        // item's url. For example, now-playing "Song" and a shareable item with url u give the
        // listening_to text for "Song", then a space, then u. Without a prepared service, the
        // playlist's current item is used.
        if (audioService != null && audioService.isPrepared()) {
          // First put the current track information
          String title = audioService.getNowPlayingText();
          // The placeholder "no track" title is not shared as a track name.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          // Then append the URL
          AudioItem currentItem = audioService.getCurrentItem();
          // Only remote items add their url to the shared text.
          if (currentItem != null && currentItem.isShareable()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }

            shareText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildListeningText(playlist.getCurrentItem());
        }

        // With no track details, the text is built from the resource selected by shareColor.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
            ResourceUtils.getAppName(this, shareColor));
        }

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        doneAlready = true;
        break;
      }
      // The shuffle entries leave doneAlready false, so super also receives them.
      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      }
      // Stop is marked handled even when no service is connected and nothing is sent.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        doneAlready = true;
        break;
      }
      default: {
        break;
      }
    }

    if (!doneAlready) {
      // Items not handled here are passed to super, and its answer is returned.
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void onPause() {
    // Each time the activity leaves the foreground, this saves the row and playlist state and
    // clears retainingInstance, which onRetainCustomNonConfigurationInstance sets.
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  /**
   * Runs before each showing of a dialog. For dialog 2 it copies the trackInfo fields into the
   * view. For dialog 3 it starts the lookup for pendingItem, or posts the error task when there is
   * none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_SHOW_TRACK_INFO: {
        // The fields are filled only while the dialog is meant to be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A null or empty title shows the track_has_no_title string rather than a blank line.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          TextView artistAlbumText = (TextView)trackInfoView.findViewById(R.id.artist_text);

          // Each section, meaning its heading, divider and text, is shown only when its field is
          // non-empty. Otherwise all three are hidden.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (artistAlbumText != null) {
              artistAlbumText.setText(trackInfoArtist);
              artistAlbumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (artistAlbumText != null) {
              artistAlbumText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          artistAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (artistAlbumText != null) {
              artistAlbumText.setText(trackInfoAlbum);
              artistAlbumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (artistAlbumText != null) {
              artistAlbumText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          TextView detailText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoYear);
              detailText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }

          // showTrackInfo fills trackInfoShoutcast with the status and listener lines only when
          // real metadata arrived, and blanks it otherwise.
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          detailText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoShoutcast);
              detailText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          detailText = (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoDescription);
              detailText.setVisibility(View.VISIBLE);

              // Only the description branch restores trackInfoScrollY, so with no description the
              // saved offset is not applied.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is deferred until after this call returns, so the restored offset is
                // applied to the text just set.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }
        }

        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        if (pendingItem != null) {
          // Live streams use a StreamMetadataTask with Audio320366MetadataListener. Other items
          // use Audio320366TrackInfoListener, with an AssetInfoTask for assets or a StreamInfoTask
          // for their url. Each task is stored in metadataTask so that it can be cancelled.
          final AudioItem selectedItem = pendingItem;

          if (selectedItem.type.isLiveStream()) {
            // A null url, or one equal to lastBadHtml, skips the network lookup and shows the
            // track with empty metadata.
            final boolean isNewUrl = isNewTrackUrl(selectedItem.uri);

            if (isNewUrl) {
              // pendingItem is set again to the same item, which keeps it saved in instance state
              // while the lookup runs.
              pendingItem = selectedItem;
              TrackInfoListener listener = new Audio320366MetadataListener(this, selectedItem);

              StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
              metadataTask = streamMetadataTask;
              streamMetadataTask.execute(new String[] { selectedItem.uri });
            } else {
              showTrackInfo(selectedItem, TrackMetadata.empty());
            }
          } else {
            pendingItem = selectedItem;
            TrackInfoListener listener = new Audio320366TrackInfoListener(this, selectedItem);

            if (selectedItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              metadataTask = assetInfoTask;
              try {
                String streamUrl = selectedItem.uri;
                // Without a playlist the folder is null, and the asset is opened by its url alone.
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty playlist folder is prefixed to the asset name. For example, folder
                // "tracks" and url "a.mp3" give "tracks/a.mp3". A null or empty folder uses the
                // url alone.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + streamUrl : streamUrl;
                // openFd throws IOException for an asset that cannot be opened, which sends
                // control to the catch below.
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                e.printStackTrace();
                // On failure the task and pending item are dropped, so a saved state no longer
                // reopens the progress dialog.
                metadataTask = null;
                pendingItem = null;

                if (uiHandler != null) {
                  // Removal is posted instead of done here because this runs inside
                  // onPrepareDialog for the same dialog. The dialog is taken down after the
                  // current call returns.
                  uiHandler.post(new Audio320366ShowTrackInfoTask(this, selectedItem));
                }
              }
            } else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              metadataTask = streamInfoTask;
              streamInfoTask.execute(new String[] { selectedItem.uri });
            }
          }
        } else {
          // Without a pending item there is nothing to look up, so the error task is posted
          // instead of a lookup being started.
          if (uiHandler != null) {
            uiHandler.post(new Audio320366TrackInfoErrorTask(this));
          }
        }

        break;
      }
    }
  }

  /**
   * Each time the menu is about to show, this checks the submenu entries that match the saved
   * shuffle and repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        MenuItem subItem;
        ShuffleMode shuffleMode = getSavedShuffleMode();

        // Any shuffle mode other than SEQUENTIAL checks the shuffle_mode_on entry.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          subItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
        } else {
          subItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
        }
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        int menuItemId;
        MenuItem subItem;
        RepeatMode repeatMode = getSavedRepeatMode();

        switch (repeatMode) {
          // The default label sits directly above OFF, so any repeat mode not listed here checks
          // the "off" menu entry.
          default:
          case OFF: {
            menuItemId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            menuItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            menuItemId = R.id.repeat_mode_all;
            break;
          }
        }

        subItem = repeatSubMenu.findItem(menuItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes the storage grant asked for in requestStoragePermissionAndSet. The request code picks
   * the ringtone type, and pendingPermissionAction supplies the playlist index.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RC_SET_AS_RINGTONE: {
        // An empty result array, which happens when the request was interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted, so we can set the ringtone.
          setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case RC_SET_AS_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted, so we can set the notification sound.
          setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case RC_SET_AS_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted, so we can set the alarm sound.
          setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Both pending fields are cleared after every permission result, whether granted or denied.
    // This includes request codes that were passed to super.
    pendingRequestCode = -1;
    pendingPermissionAction = -1;
  }

  /**
   * On restart, an expanded list is expanded again and a saved one is reloaded; any other status
   * does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are reloaded or expanded on restart.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio320366_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        // Same one-day limit (86,400,000 ms) as in onCreate. It applies only when the manager
        // reports a saved playlist; an expanded one is expanded again.
        startPlaylistLoad(1000 * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag marks a configuration change in progress. onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads. LastBad7Html, ShowingTrackInfo and the text fields are
   * always written, even when null or false; GettingTrackInfo is written only when an item is
   * pending.
   */
  @Override
  public void onSaveInstanceState(Bundle saveState) {
    super.onSaveInstanceState(saveState);

    // A pending item in the saved state makes onCreate treat the track info lookup as still in
    // progress.
    if (pendingItem != null) {
      saveState.putParcelable("GettingTrackInfo", pendingItem);
    }

    saveState.putString("LastBad7Html", lastBadHtml);
    saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is up. Otherwise the last stored value
    // is kept in the field but not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        // When the dialog is closed this key is not written, so onCreate's getInt falls back to 0.
        saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    saveState.putString("TrackInfoTitle", trackInfoTitle);
    saveState.putString("TrackInfoAlbum", trackInfoAlbum);
    saveState.putString("TrackInfoArtist", trackInfoArtist);
    saveState.putString("TrackInfoYear", trackInfoYear);
    saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    saveState.putString("TrackInfoDescription", trackInfoDescription);

    saveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    saveState.putBoolean("NeedRefreshAction", refreshNeeded);
    saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    saveState.putString("StatusText", statusText);
  }

  /**
   * Binds the player and cache services and registers the receivers, each only if not already
   * done. It then binds the UI with whatever service state exists.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceStarting stops a second bindService between this call and the connection callback.
    // onStop resets both flags after unbinding.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
        null, this, AudioService.class);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      // The return value of bindService becomes cacheServiceBound, so a bind that fails is tried
      // again on the next onStart.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start. onStop unregisters it and nulls the field, so
    // the next onStart registers a fresh one.
    if (audioServiceReceiver == null) {
      // These actions are exactly the ones AudioServiceReceiver compares against; an action added
      // here needs a matching branch there.
      IntentFilter stateChangeFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
      stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, stateChangeFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      // Registers for the RINGTONE_SET and ERROR actions that SetRingtoneReceiver tests.
      IntentFilter stateChangeFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
      stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, stateChangeFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      // The five actions match the branches in PlaylistManagerReceiver.
      IntentFilter stateChangeFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_LOADED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_SAVED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      stateChangeFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.ERROR");
      stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, stateChangeFilter);
      }
    }

    // This also runs again on connect. While audioService is still null, it only disables the seek
    // bar.
    bindPlayerUi();
  }

  /**
   * Undoes onStart: the playlist is saved, the cache sync is cancelled, both services are unbound
   * and the three receivers are unregistered.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Saving happens only for expandable playlists, and not while the manager is already saving or
    // expanding.
    if (playlistExpandable && !Audio320366_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding happens once a bind was requested or completed. Both flags are reset so the next
    // onStart binds again.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Views are dropped so the next bind looks them up again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch. The controls keep their background, and only icon and text colors are
    // reapplied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A missing playlist or an invalid index leaves the menu empty. A null item still gets the
   * generic header and the gated ringtone, notification, alarm and share entries, but no track
   * info or cache entry.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int itemId) {
    if (playlist != null) {
      if (playlist.isValidIndex(itemId)) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          menu.setHeaderTitle(selectedItem.title);
          // The item id passed here is the track index. onContextItemSelected reads it back with
          // getItemId, so it must stay the playlist index.
          menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone type. Notification and
        // alarm entries do not depend on this.
        if (ringtoneEnabled && isPhoneSupported()) {
          menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
          menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
          menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }

        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()
            && cacheServiceBound && audioCacheService != null) {
          // Exactly one cache entry is offered, chosen by the cache state: cancel while
          // downloading, delete once saved, download otherwise.
          CacheItem cacheItem = audioCacheService.getItem(selectedItem.uri);
          if (cacheItem.state == CacheState.DOWNLOADING) {
            menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
          } else if (cacheItem.saved) {
            menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
          } else {
            menu.add(12, itemId, 0, R.string.audio_context_menu_download);
          }
        }
      }
    }
  }

  /**
   * Returns the analytics event name for this activity type.
   */
  private static String notifyPlayerStateChanged() {
    String prefix = "Audio";
    return prefix.toLowerCase() + "_event";
  }

  @Override
  public final void onItemClick(int itemId) {
    // Negative ids mean no row and are ignored.
    if (itemId < 0) {
      return;
    }

    playTrackAt(itemId);
    notifyPlayerStateChanged();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio320366_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does not call the super method.
  }

  /**
   * Used before every ringtone, notification and alarm request, and again in onActivityResult
   * after the settings screen.
   */
  private boolean canWriteSettings() {
    // Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private boolean isPhoneSupported() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // The method answers true when no TelephonyManager is available. It answers false only when
    // the device reports PHONE_TYPE_NONE.
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * For example, title "Song" with artist "Band" and nothing else gives "Song (Band)". A remote
   * item appends a space and its url. An untitled item falls back to its url alone.
   */
  private String buildListeningText(AudioItem item) {
    String trackDetails = "";

    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackAlbum = item.album;
        String trackArtist = item.artist;
        String trackYear = item.year;

        // A part counts only when it is non-null and non-empty.
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;

        // Present parts go inside one pair of parentheses in the order album, artist, year, joined
        // by ", ". For example, title "Song" with album "A" and year "1999" gives "Song (A,
        // 1999)".
        if (hasAlbum || hasArtist || hasYear) {
          trackTitle += " (";
          if (hasAlbum) {
            trackTitle += trackAlbum;
            if (hasArtist) {
              trackTitle += ", ";
              trackTitle += trackArtist;
            }
            if (hasYear) {
              trackTitle += ", ";
              trackTitle += trackYear;
            }
          } else if (hasArtist) {
            trackTitle += trackArtist;
            if (hasYear) {
              trackTitle += ", ";
              trackTitle += trackYear;
            }
          } else if (hasYear) {
            trackTitle += trackYear;
          }
          trackTitle += ")";
        }

        if (item.isShareable()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackDetails = trackTitle + item.uri;
        } else {
          trackDetails = trackTitle;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        trackDetails = item.uri;
      }
    }

    // The result always passes through the listening_to string, so even a null item yields that
    // string with an empty argument.
    return getString(R.string.listening_to, trackDetails);
  }

  /**
   * Tints the control icons and time labels. When textColor is -1 and no toolbar theme resolves,
   * lightIconColor keeps its previous value.
   */
  private void applyThemeColors(int textColor) {
    // -1 means no text color was supplied. The color is then taken from the toolbar theme, if
    // there is one.
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        lightIconColor = textColor;
      }
    } else {
      lightIconColor = textColor;
    }

    // The dark color starts equal to the light one. It is tinted only when a toolbar theme is set.
    darkIconColor = lightIconColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0) {
      darkIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), lightIconColor);
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(lightIconColor);
    }

    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(lightIconColor);
    }

    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(lightIconColor);
    }
  }

  /**
   * True only when the service exists and its playlist matches this one. Most controls use it to
   * choose between commanding the service and acting locally.
   */
  private boolean isCurrentPlaylistActive() {
    boolean result = false;

    if (audioService != null && playlist != null) {
      result = playlist.matches(audioService.getPlaylist());
    }

    return result;
  }

  /**
   * The url is compared by equals, so while lastBadHtml is null every non-null url counts as new.
   */
  private boolean isNewTrackUrl(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Needs a service and a non-empty url before checking for the file at the cache service's path.
   * CacheSyncTask treats false as a missing file.
   */
  private boolean isCachedFilePresent(String url) {
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getPath(url)).exists();
  }

  /**
   * Brings the seek bar, time labels and play/pause buttons in line with the service. The seek bar
   * is looked up again on each call because onStop drops it.
   */
  private void bindPlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled only when the service is bound and playing this activity's
      // playlist. In every other case it is disabled.
      if (audioService != null && isCurrentPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The cached view guards this, so a title already shown is not overwritten on every
          // bind.
          if (trackTitleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }

          String progressText = "";
          int trackProgress = audioService.getPosition();
          if (trackProgress != -1) {
            seekBar.setProgress(trackProgress);
            progressText = TimeFormatter.format(trackProgress);
          } else {
            seekBar.setProgress(0);
            progressText = "0:00";
          }
          setCurrentTimeText(progressText);

          // The position variable is reused for the duration; a duration of -1 shows 0:00 as the
          // total.
          trackProgress = audioService.getDuration();
          String length = "0:00";
          if (trackProgress != -1) {
            length = TimeFormatter.format(trackProgress);
          }
          setTotalTimeText(length);

          if (audioService.isPlaying()) {
            // Starts the one-second progress loop; progressUpdater keeps it going while playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is attached on each call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // Seeking reaches the service only for the active playlist. The time label follows
              // the thumb either way.
              if (isCurrentPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
            // Required by the OnSeekChangeListener
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
            // Required by the OnSeekChangeListener
          }
        });

        // audioService is non-null here because the enclosing branch checked it.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist, the service's playlist and the indicator, then
   * stores its name under PLAYLIST_MODE for getSavedShuffleMode. A null or empty message shows no
   * toast.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // SHUFFLE reshuffles the list each time it is chosen, even when shuffle was already on.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The activity's list was just shuffled. The service's list is shuffled separately only
        // when it does not match that list.
        if (!(playlist != null && servicePlaylist.matches(playlist))) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());

        // The change is committed synchronously, so getSavedShuffleMode sees it at once.
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The mode goes to the service through setRepeatMode and to the local playlist's field. Its name
   * is then stored under REPEAT_MODE for getSavedRepeatMode.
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
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());

        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both OK and Cancel and tells them apart by the which argument. Back or a
   * touch outside the dialog goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
      .setPositiveButton(getString(android.R.string.ok), listener)
      .setNegativeButton(getString(android.R.string.cancel), listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Exactly one of play and pause is visible: pause only when isPlaying is true and this playlist
   * is active, play in every other case.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean buttonsHandled = false;
    if (isPlaying) {
      if (isCurrentPlaylistActive()) {
        buttonsHandled = true;
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (buttonsHandled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (buttonsHandled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Plays the row at itemId. The index is set on the playlist, the whole list goes to the service,
   * and a play intent carrying TRACK_INDEX starts it. Nothing is sent if the adapter has no item
   * at that index or no service is connected.
   */
  private void playTrackAt(int itemId) {
    if (playlist != null) {
      // The current index is set before the item is read from the adapter. The service therefore
      // starts from the list's new position.
      playlist.setCurrentIndex(itemId);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(itemId);
    }
    if (selectedItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", itemId);
        startService(intent);

        // The view reference is cleared so bindPlayerUi fetches it again and sets the title from
        // the service.
        trackTitleView = null;

        // When not yet bound, the play intent is also used to bind. onServiceConnected then binds
        // the UI.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          bindPlayerUi();
        }
      }
    }
  }

  /**
   * Stores the pending pair, then either sets the sound at once or asks for
   * WRITE_EXTERNAL_STORAGE. An explanation dialog comes first when the system says a rationale is
   * due.
   */
  private void requestStoragePermissionAndSet(int requestCode, int itemId) {
    pendingRequestCode = requestCode;
    pendingPermissionAction = itemId;

    // With storage access already granted, the sound is set at once and the pending fields are
    // cleared. Otherwise the grant arrives later through onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case RC_SET_AS_RINGTONE: {
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case RC_SET_AS_NOTIFICATION_SOUND: {
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case RC_SET_AS_ALARM_SOUND: {
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingRequestCode = -1;
      pendingPermissionAction = -1;
    } else {
      // See if we should ask the user. We want to ask so
      // long as they have not checked off a 'never ask me
      // again' box.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The request code is read from the field, so onRequestPermissionsResult gets
                    // the code stored when this flow started.
                    ActivityCompat.requestPermissions(Audio320366.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                  }
                  // Any answer other than POSITIVE drops the pending request. A later permission
                  // result then finds -1 in both fields.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingRequestCode = -1;
                    pendingPermissionAction = -1;
                    break;
                  }
                }
              }
            },
          new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
              }
            });
          } else {
            // The system prompt is shown directly, and its answer reaches
            // onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(this,
              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
          }
      }
  }

  private void requestWriteSettingsAndSet(int requestCode, int itemId) {
    // The request is remembered so onActivityResult for RC_WRITE_SETTINGS can continue with the
    // storage step.
    pendingRequestCode = requestCode;
    pendingPermissionAction = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // Every button except POSITIVE, including the default case, falls through to the
              // NEGATIVE branch and clears the pending request.
              default: {
                // Intentional fall-through to cancel
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                // Clear the pending request
                pendingRequestCode = -1;
                pendingPermissionAction = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The settings screen is opened for this application's own package.
                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
                // The answer comes back in onActivityResult under RC_WRITE_SETTINGS, which checks
                // canWriteSettings again rather than the result code.
                startActivityForResult(intent, RC_WRITE_SETTINGS);
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Equivalent to cancel
            pendingRequestCode = -1;
            pendingPermissionAction = -1;
          }
        });
  }

  /**
   * The view is looked up once and then cached; unlike the title view and the seek bar, onStop
   * does not clear it.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  // Starts the service that sets the selected item as a ringtone of the given type.
  private void setRingtoneFromItem(int selection, int ringtoneType) {
    // Ringtones are set only while external storage is mounted. Otherwise a toast names the
    // requested sound type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(selection)) {
          selectedItem = playlist.getItem(selection);
        }
        if (selectedItem != null) {
          // Live streams cannot become ringtones, notification sounds or alarm sounds.
          boolean isOnline = selectedItem.type.isLiveStream();
          if (isOnline) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else {
            // Only the ringtone type needs a phone. Notification and alarm sounds are set on any
            // device.
            if (isPhoneSupported() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              // The service gets the item, the playlist folder and the ringtone type as extras.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
    }

    // Only the three RingtoneManager types have names. Any other value throws, so callers must
    // pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  private SharedPreferences getPrefs() {
    // Repeat and shuffle modes share this private preferences file with every activity that opens
    // the same name.
    return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
  }

  private RepeatMode getSavedRepeatMode() {
    RepeatMode playlistRepeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // The stored name always has the default OFF, so valueOf returns a constant whenever
      // preferences exist. A stored string that names no RepeatMode makes valueOf throw
      // IllegalArgumentException. The fallback below runs only when getPrefs returns null.
      playlistRepeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (playlistRepeatMode == null) {
      if (playlist != null) {
        playlistRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        playlistRepeatMode = audioService.getRepeatMode();
      } else {
        playlistRepeatMode = RepeatMode.OFF;
      }
    }

    return playlistRepeatMode;
  }

  /**
   * The drawable follows the mode: ONE_TRACK uses the repeat-one image, while OFF and ALL_TRACKS
   * use the plain repeat image.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int wheelColor = lightIconColor;

      // Show the current repeat mode.
      switch (repeatMode) {
        case OFF: {
          // Not repeating
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // Only OFF uses the dark color. Both repeating modes end up with the light color from
          // the final filter.
          wheelColor = darkIconColor;
          break;
        }
        case ALL_TRACKS: {
          // Repeating all of the tracks
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;
        }
        case ONE_TRACK: {
          // Repeating the current track
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
        }
      }
      indicator.setColorFilter(wheelColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private ShuffleMode getSavedShuffleMode() {
    ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // As with the repeat mode, the stored name defaults to SEQUENTIAL. A value not written by
      // setShuffleMode through name() makes valueOf throw. The fallback chain runs only without
      // preferences.
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * The dark tint marks sequential play and the light tint marks shuffle; an unknown mode is drawn
   * as sequential.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int wheelColor;

      // Show the current shuffle mode.
      switch (shuffleMode) {
        case SEQUENTIAL: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          wheelColor = darkIconColor;
          break;
        }
        // SHUFFLE keeps the current drawable and changes only its tint.
        case SHUFFLE: {
          wheelColor = lightIconColor;
          break;
        }
        default: {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          wheelColor = darkIconColor;
          break;
        }
      }

      indicator.setColorFilter(wheelColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Saves the list scroll position and the playlist's playback state and
   * current track index.
   */
  private void saveListPosition() {
    // This uses the activity's own preferences, separate from the shared file behind getPrefs;
    // refreshPlaylistView reads listIndex back.
    if (layoutManager != null) {
      // The first fully visible row is stored. NO_POSITION, for example in an empty list, is
      // stored as 0.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }

      // Activity-private preferences hold the list position. The shared file from getPrefs holds
      // the repeat and shuffle modes.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            // playerState stores the enum name and currentTrack stores the index, which is -1 when
            // the list has no current track.
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text still reaches instance state.
   */
  private void setTrackTitleText(String titleText) {
    statusText = titleText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
   * saved row and, while a refresh is pending, may restart playback.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320366)
      );
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Restores the row saved by saveListPosition. Before any save this is 0.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (refreshPending && playlist != null && audioService != null) {
      boolean currentTrackIsCurrent = playlist.matches(audioService.getPlaylist());

      // Playback restarts from the first track only if the service is stopped, or paused on a
      // different playlist.
      if (audioService.isStopped() || (audioService.isPaused() && !currentTrackIsCurrent)) {
        // Start again from the first track
        playTrackAt(0);
      }

      refreshPending = false;
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed age. The
   * answer arrives in PlaylistManagerReceiver as a loaded or not-loaded broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.LOAD",
      null, this, Audio320366_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320366_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Expansion starts from an expander that holds only the id, source, saved modes and class name.
   * The resource array ids travel in the intent, along with the same FILENAME used by load and
   * save.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio320366_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio320366/playlist_800052_703316_320366";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.className = getClass().getName();
    // The playlist is handed to the manager through its static setter before the service is
    // started.
    Audio320366_PlaylistManager.setPlaylist(expander.build());

    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320366_track_files);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320366_track_titles);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320366_track_descriptions);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320366_track_types);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320366_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshAction();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.action.SAVE",
      null, this, Audio320366_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320366_playlist.json");
    // The manager reads the playlist set here when it handles the save intent.
    Audio320366_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void updateRefreshAction() {
    // Without a menu item yet, progressWhenReady is set instead. onCreateOptionsMenu applies it
    // once the item exists.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      // Otherwise, do this once the menu item is available
      progressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    // The flag is cleared even when no menu item exists, so a later menu creation does not show
    // progress.
    progressWhenReady = false;
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One toast is reused, so a new message replaces the one still showing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Hands the loaded playlist to the player service, keeping the current
   * track when the service plays the same playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service holds a different list object, it is updated only if it is the same
        // playlist as the new one. Otherwise the method returns without handing anything over.
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // Example: the service is at index 4 and that entry is still the playing item, so 4 is
          // kept. If entry 4 now holds another item, the playing item is searched for in the new
          // list; if it is found at 7, then 7 becomes current.
          int newIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is kept when it still points at the playing item. Otherwise
          // the item is looked up in the new list, first by item and then by url.
          if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = newPlaylist.indexOf(currentItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }

          // An index of -1, or one outside the new list, leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        // The playback state is copied from the service only when the service already had a
        // playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // This is also reached when the service had no playlist; the new list is then handed over
      // without any index or state change.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Takes a lookup result for item. The changes are posted to uiHandler, which was created with
   * the activity on its main thread, so fields and dialogs change there whichever thread calls
   * this.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // The task and pending item are cleared before posting, so onSaveInstanceState no longer saves
    // a pending lookup once a result exists.
    metadataTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String newline = System.getProperty("line.separator");
          // Only a metadata object other than the one returned by TrackMetadata.empty() fills the
          // listener and bitrate lines. Otherwise the title alone is shown.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
              // Track title, a blank line, then the stream's song title. For example, "Radio" and
              // "Tune" give "Radio", an empty line, then "Tune".
              trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String status;
            // Any non-zero status counts as online.
            if (metadata.online != 0) {
              status = getString(R.string.metadata_status_online);
            } else {
              status = getString(R.string.metadata_status_offline);
            }
            // Five lines joined by the system line separator: status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = status + newline +
              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
              getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh result always opens at the top. The saved offset only applies to a dialog
          // restored from instance state.
          trackInfoScrollY = 0;

          // This flag must be set before showDialog, because onPrepareDialog fills the view only
          // while it is true.
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);

          isNewTrackUrl(item.uri);
        }
      });
    }
  }

  /**
   * Handles the manager's broadcasts. Loaded and expanded both replace the playlist with the
   * manager's copy, reapply the saved modes and resync the service. Not-loaded falls back to
   * expanding, and only an expansion error clears the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before the field is replaced. Afterwards playlist already refers
        // to the loaded list.
        boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        RepeatMode repeatMode = getSavedRepeatMode();
        ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio320366_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist may return early for a non-matching service list; sync, computed
          // from the old list, still hands over the new one below.
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          // The loaded list, now carrying the saved repeat and shuffle modes, is written back
          // through the manager.
          savePlaylist();

          if (sync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // The UI is rebound after the hand-over, and the blinker is restarted if the service
          // sits paused on this playlist.
          bindPlayerUi();

          if (audioService != null && isCurrentPlaylistActive()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (BlinkController != null) {
              BlinkController.start();
            }
          }
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist to load, the playlist is rebuilt from the resource arrays.
        startPlaylistExpand();
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Unlike the loaded branch, this one neither saves nor rebinds the UI; the expand intent
        // already carried SAVE_AFTER_EXPANDING.
        boolean sync = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));

        // Refresh the playlist
        RepeatMode repeatMode = getSavedRepeatMode();
        ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio320366_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (sync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Restore the action button state
        hideRefreshProgress();
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320366.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must name a PlaylistStatus constant, or valueOf throws.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch (errorStatus) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      boolean successful = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action);
      if (successful || "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
        // No action is taken for either result.
      }
    }
  }

  /**
   * Mirrors player broadcasts into the views for the active playlist. State changes update the
   * buttons, blinker, seek bar and title and then redraw the rows. Position and text broadcasts
   * update single views, and errors replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Updates are ignored while the service plays a playlist other than this activity's.
      if (!isCurrentPlaylistActive()) {
        // Ignore updates for any other playlist.
        return;
      }

      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
        final String playerState = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
        intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        // The state extra must be present and name a PlaybackState constant. A null or unknown
        // value makes valueOf throw.
        final PlaybackState playbackState = PlaybackState.valueOf(playerState);

        switch (playbackState) {
          // Only Paused leaves the time label blinking; Playing, Preparing and Stopped all stop
          // the blinker.
          case Paused: {
            updatePlayPauseButtons(false);
            if (BlinkController != null) {
              BlinkController.start();
            }
            break;
          }
          case Playing: {
            // bindPlayerUi also restarts the one-second progress loop, since the service now
            // reports playing.
            bindPlayerUi();
            updatePlayPauseButtons(true);
            if (BlinkController != null && currentTimeView != null) {
              // Blinking stops and the time label is forced visible, so a stop during a hidden
              // blink phase does not leave it hidden.
              BlinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          // Preparing already shows the pause button and resets the bar and label to 0:00 for the
          // incoming track.
          case Preparing: {
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            if (BlinkController != null && currentTimeView != null) {
              BlinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            // The seek bar is looked up again here because onStop may have cleared it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            if (BlinkController != null && currentTimeView != null) {
              BlinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // Clear the status unless it already shows "no track".
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }

            break;
          }
          default: {
            break;
          }
        }

        // The rows are redrawn after every state change, including the default branch.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra counts as 0.
          int trackSeekPos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
          seekBar.setProgress(trackSeekPos);
          setCurrentTimeText(TimeFormatter.format(trackSeekPos));
        }
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the "no track" string.
        if (newText == null || newText.length() == 0) {
          newText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == PlaybackState.Stopped) {
          // While stopped, clear the text unless the status already shows "no track".
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            newText = "";
          }
        }

        setTrackTitleText(newText);
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
        final String errorText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitleText(errorText);
        }
      }
    }
  }

  /*
   * Brings the cache state of each playlist item in line with the player
   * and the saved files.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; the background loop reads the playlist, cache and
     * player from it.
     */
    Audio320366 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      AudioCacheService cache = activity.audioCacheService;
      AudioService player = activity.audioService;
      boolean updated = false;

      if (currentPlaylist != null && cache != null) {
        // Both network checks are read once per run, so a change during the loop takes effect on
        // the next run.
        boolean allowSave = NetworkUtils.isCacheAvailable();
        boolean allowDownload = NetworkUtils.isDownloadAllowed();
        if (player != null) {
          // With another playlist active, the comparison item is AudioItem.empty(), and no entry is
          // treated as the current one.
          boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
          AudioItem serviceItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
          int playlistSize = currentPlaylist.size();
          String url;

          for (int i = 0; i < playlistSize; i++) {
            // Cancellation is checked before each item, so onStop can cut the loop short.
            if (isCancelled()) {
              break;
            }

            AudioItem selectedItem = currentPlaylist.getItem(i);
            if (selectedItem == null) {
              continue;
            }

            url = selectedItem.uri;

            boolean sameItem = selectedItem.matches(serviceItem);
            if (cache.containsItem(url)) {
              CacheItem cacheItem = cache.getItem(url);

              // Reset the save flag when saving is allowed and the saved file is gone.
              if (cacheItem.saved && allowSave && !activity.isCachedFilePresent(url)) {
                cache.setSaved(url, false);
                updated = true;
              }

              CacheState state = cacheItem.state;

              // Queued entries start downloading only when downloads are allowed, and only for
              // downloadable, non-live items.
              if (allowDownload && state == CacheState.QUEUED) {
                if (selectedItem.isCacheable()
                           && !selectedItem.type.isLiveStream()) {
                  cache.download(selectedItem.uri, false, false);
                }
              } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                  && (!samePlaylist || !sameItem)) {
                cache.setStatus(url, CacheState.STOPPED);
                updated = true;
              }
            }

            // The current item is marked STREAMING or PLAYING while it plays, and PAUSED while
            // paused.
            if (samePlaylist && sameItem) {
              if (player.isPlaying()) {
                if (player.isStreaming()) {
                  cache.setStatus(url, CacheState.STREAMING);
                } else {
                  cache.setStatus(url, CacheState.PLAYING);
                }
                updated = true;
              } else if (player.isPaused()) {
                cache.setStatus(url, CacheState.PAUSED);
                updated = true;
              }
            }
          }
        } else {
          // Without a player only the saved flags are checked, and playback states stay as they
          // are.
          int playlistSize = currentPlaylist.size();
          String url;

          for (int i = 0; i < playlistSize; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem selectedItem = currentPlaylist.getItem(i);
            if (selectedItem == null) {
              continue;
            }

            url = selectedItem.uri;
            if (cache.containsItem(url)
                && cache.getItem(url).saved
                && allowSave && !activity.isCachedFilePresent(url)) {
              cache.setSaved(url, false);
              updated = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object updated) {
      // The list is redrawn only if the task was not cancelled and some cache entry changed.
      if (!isCancelled() && ((Boolean)updated).booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
