/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * driven by start-service intents that carry an action and a track index. The playlist is either
 * built straight from resource arrays or, when those need expanding, loaded, expanded and saved as
 * a JSON file by Audio320383_PlaylistManager, which answers with broadcasts. Receivers live
 * between onStart and onStop and turn service and manager broadcasts into seek bar, time, title,
 * button and row updates. A bound AudioCacheService holds per-track download state, which
 * CacheSyncTask reconciles with the player after each connection. Shuffle and repeat modes persist
 * in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as both PlaylistAdapter
 * callbacks. A row tap arrives in onItemClick, a long-press builds its menu in
 * onCreateContextMenu(menu, position), and the chosen entry comes back through
 * onContextItemSelected.
 */
public class Audio320383 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Names the preferences file read by getPrefs, which holds only the shuffle and repeat mode
   * names. The list scroll index, playback state and current track are written instead to the
   * activity's own getPreferences(MODE_PRIVATE) file, so the two groups live apart.
   */
  private final static String PLAYLIST_PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";
  /**
   * Mode preferences store an enum constant's name() and are read back with valueOf. A stored
   * string that matches no constant would make valueOf throw IllegalArgumentException.
   */
  private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
  private final static String PREF_PLAYER_STATE = "playerState";
  private final static String PREF_CURRENT_TRACK = "currentTrack";
  private final static String PREF_LIST_INDEX = "listIndex";

  private final static String MIME_TYPE_TEXT_PLAIN = "text/plain";

  /**
   * Bundle keys used by onSaveInstanceState and onCreate. KEY_GETTING_TRACK_INFO holds the
   * AudioItem whose info was still being fetched and is written only while such a fetch is
   * pending. Its presence on restore marks track info as pending.
   */
  private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String KEY_LAST_BAD_7HTML = "LastBad7Html";
  private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  /**
   * These three flags are saved so a recreated activity keeps the refresh action, its deferred
   * progress and the expandable decision. onCreate recomputes them only when the playlist manager
   * is idle or no saved state exists.
   */
  private final static String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private final static String KEY_STATUS_TEXT = "StatusText";

  // Activity request codes
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Codes 1 to 3 serve twice: as the runtime-permission request code matched in
   * onRequestPermissionsResult, and as the stored pendingRequestCode that
   * requestStoragePermissionAndSet maps to ringtone, notification or alarm. Code 50 is separate
   * and only routes the return from the write-settings screen into onActivityResult.
   */
  private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_SET_ALARM_PERMISSION = 3;

  // Dialog ids
  private static final int DIALOG_SHOWING_TRACK_INFO = 2;
  /**
   * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog, and
   * onPrepareDialog refills it every time it is shown, which is where the track info fetch
   * actually starts.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Context menu groups
  private static final int MENU_SET_RINGTONE_ITEM = 1;
  /**
   * Used as context-menu group ids, while the menu item id carries the playlist position.
   * onContextItemSelected switches on getGroupId() to pick the action and reads getItemId() for
   * the track.
   */
  private static final int MENU_SET_NOTIFICATION_SOUND_ITEM = 2;
  private static final int MENU_SET_ALARM_SOUND_ITEM = 3;
  private static final int MENU_SHARE_ITEM = 4;
  private static final int MENU_TRACK_INFO_ITEM = 6;
  private static final int MENU_LISTEN_ITEM = 11;
  private static final int MENU_DOWNLOAD_ITEM = 12;
  private static final int MENU_STOP_DOWNLOAD_ITEM = 13;
  private static final int MENU_PLAY_ITEM = 14;
  private static final int MENU_START_PLAY_ITEM = 15;
  private static final int MENU_PAUSE_ITEM = 16;
  private static final int MENU_STOP_ITEM = 17;
  private static final int MENU_RESTART_ITEM = 18;
  private static final int MENU_DELETE_TEXT_ITEM = 19;

  // Playlist lifetime before it is reloaded
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it whether a parent
   * screen can be reached.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

  // Pending permission request type and track index, used by the callbacks
  private int pendingRequestCode = -1;
  /**
   * -1 in both means nothing is pending. They are always set together before a prompt and reset
   * together when it is answered or dismissed. The answer arrives in a later callback (dialog
   * click, onActivityResult or onRequestPermissionsResult), which needs the sound type and the
   * playlist position of the original request.
   */
  private int pendingItemIndex = -1;

  // Audio service
  private AudioService audioService;

  // Player type
  private PlayerType playerType = PlayerType.STREAM;

  // Toolbar color
  private int toolbarColor;

  // Toast
  private Toast toast = null;

  // Theme colors
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  // Is the service bound?
  private boolean serviceBound = false;

  // Is binding to the service requested?
  private boolean bindRequested = false;

  // Receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver field is non-null only between onStart, which creates and registers it if the
   * field is still null, and onStop, which unregisters it and nulls the field. A second onStart
   * therefore cannot register a duplicate.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  // Context menu options
  private boolean ringtoneAllowed = false;
  /**
   * Each flag gates its context-menu entry twice: onCreateContextMenu adds the entry only when the
   * flag is set, and onContextItemSelected checks it again before acting. shareAsAction instead
   * decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
   * removed.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareAsAction = false;

  // Track title, status, current/total time
  private TextView trackTitleView;
  /**
   * Holds the last title text that was set. It is saved under KEY_STATUS_TEXT, and the service
   * receiver compares it with the no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * The view fields are looked up lazily by their setters through findViewById and then cached.
   * onStop nulls trackTitleView and seekBar, and playTrackAt nulls trackTitleView, so the next use
   * looks them up again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;

  // Progress bar, play, pause buttons
  private SeekBar seekBar;
  /**
   * updatePlayPauseButtons shows one of these two buttons and hides the other.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Playlist
  private Playlist playlist;

  /**
   * Created on the thread that constructs the activity. Runnables posted to it from task callbacks
   * therefore run on that main thread, where dialogs and views may be touched.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Started by cacheConnection once the cache service connects, and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  // Update seek bar while the current track is playing
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Each run reads the service position and writes it to the bar and the current time. It then
      // reposts itself after 1000 ms only while the service reports playing, so the loop ends on
      // its own once playback pauses or stops. bindSeekBarAndTiming starts the first run.
      if (audioService != null && seekBar != null)
      {
        int positionInSecs = audioService.getPosition();

        // -1 is the service's no-position value. It is still handed to the bar, which clamps it
        // into its range, and the time text shows 0:00.
        if (positionInSecs == -1)
        {
          seekBar.setProgress(positionInSecs);
          setCurrentTimeText("0:00");
        }
        else
        {
          seekBar.setProgress(positionInSecs);
          setCurrentTimeText(TimeFormatter.format(positionInSecs));
        }

        // If the player is playing a track, continue updating the display
        if (audioService.isPlaying())
        {
          // Posting through the seek bar queues the next run on the UI thread that owns the view.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  // Make the current time blink
  private boolean blinkOn = false;

  /**
   * Each Blinker tick shows or hides the current time according to blinkOn, then flips it, so the
   * time alternates between visible and invisible. startBlinking and stopBlinking run it while the
   * service is paused, and stopBlinking forces the view back to visible.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = ! blinkOn;
      }
    }
  });

  // Player state
  private boolean pendingAutoPlay;
  /**
   * Set true when the framework asks for a non-configuration instance, and false again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Rotation of the default display, recorded once in onCreate.
   */
  private int lastRotation = -1;

  // Refresh action item and whether its progress should start once it exists
  private MenuItem refreshMenuItem;
  /**
   * Needed because expandPlaylist can run from onCreate or a broadcast before onCreateOptionsMenu
   * has created refreshMenuItem. The flag is saved across recreation, onCreateOptionsMenu starts
   * the progress when it finds it set, and hideRefreshProgress clears it.
   */
  private boolean startProgressWhenReady;

  // Should the refresh menu item be shown?
  private boolean needRefreshAction;

  // Track info
  boolean showingTrackInfo;
  /**
   * Track info dialog state. setTrackInfo fills the strings and onPrepareDialog copies them into
   * trackInfoView. onSaveInstanceState and onCreate carry them, with showingTrackInfo and the
   * description scroll offset, across recreation so a shown dialog reappears with the same
   * contents.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingTrackInfoItem is the item whose info is being fetched. It is set before the progress
   * dialog is shown and read by onPrepareDialog to start the fetch. It is cleared when the result
   * is shown, the fetch is cancelled or the activity is destroyed. trackInfoTask is the running
   * fetch, kept so it can be cancelled.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Declared volatile, so a read always sees the latest write from any thread. isNewBadHtml
   * compares a stream URL with it, and a live stream whose URL equals it skips the metadata fetch.
   */
  volatile String lastBadHtml;

  // Set to true if the playlist content is expandable
  private boolean playlistExpandable;

  // Layout
  private View trackInfoView;

  // Services
  private AudioCacheService audioCacheService;
  /**
   * Assigned the return value of bindService in onStart, so it turns true as soon as the bind is
   * accepted, before onServiceConnected supplies audioCacheService. Code that needs the service
   * also checks audioCacheService for null.
   */
  private boolean cacheServiceBound;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheObserver cacheListener;

  /**
   * On connect, takes the AudioService from the binder, fills the seek bar and timing views and
   * starts blinking if paused. It then reconciles playlists so the activity and the service share
   * one Playlist object whenever their contents match.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();

      serviceBound = true;

      // Runs after audioService is assigned because bindSeekBarAndTiming reads it. The bar stays
      // disabled unless the service is playing this activity's playlist.
      bindSeekBarAndTiming();

      // The current time blinks while paused
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // The service already holds a matching playlist. The activity adopts the service's
          // instance, and the adapter is pointed at it too, so both sides share one Playlist
          // object. startIndex 0 and autoplay off keep this attach from starting playback.
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Replace playlist in adapter with the one from the service too
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it is given the activity's list, again
          // without autoplay.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // pendingAutoPlay is consumed once, either here or in refreshPlaylistAdapter, whichever
        // first finds both a playlist and the service; playback then starts from track 0.
        if (pendingAutoPlay)
        {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators follow the saved preferences; the service's modes are consulted only when no
      // preferences object is available.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared. audioService keeps its last reference until onDestroy, so
      // methods that only check it for null can still reach the old service object.
      serviceBound = false;
    }
  };

  /**
   * Once connected, the cache service is asked to queue this screen's cache data file, and
   * CacheSyncTask is started to reconcile each track's cache state with the player.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.queueFile("Audio320383_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // owner must be set before execute, because doInBackground reads the playlist and both
      // services through it.
      cacheSyncTask.owner = Audio320383.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  /**
   * Both are created in onCreate. Several methods call recyclerView.getAdapter() without a null
   * check, so they rely on onCreate having run first.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * -1 until onCreate resolves the app name resource id. The share actions format that name into
   * the listening_to text when there is no track to describe.
   */
  int genreId = -1;

  // Text describing the given item for sharing
  private String formatNowPlayingText(AudioItem item)
  {
    // Builds the share text for one item. With a title, any non-empty album, artist and year are
    // added in that order inside parentheses, separated by commas. For example, title Song, album
    // A, empty artist and year 1999 give Song (A, 1999), and a title with no extras gives just
    // Song. A shareable item then gets a space and its uri. Without a title the uri alone is used.
    // The result is always wrapped in the listening_to string, even for a null item, where the
    // argument is empty.
    String nowPlaying = "";

    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        // Get the release info
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Add it to the display if so
        if (hasAlbum || hasArtist || hasYear)
        {
          nowPlaying = title + " (";

          if (hasAlbum)
          {
            nowPlaying += album;

            if (hasArtist)
            {
              nowPlaying += ", " + artist;
            }

            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasArtist)
          {
            nowPlaying += artist;

            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasYear)
          {
            nowPlaying += year;
          }

          nowPlaying += ")";
        }
        else
        {
          nowPlaying = title;
        }

        // isShareable decides whether the item's uri is appended to the text.
        if (item.isShareable())
        {
          if (nowPlaying.length() > 0) nowPlaying += " ";
          nowPlaying += item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it either shows the rationale
   * dialog, whose OK button issues the system request, or requests directly; the answer comes back
   * in onRequestPermissionsResult with the same code. With the permission already granted it sets
   * the sound at once. requestType 1, 2 or 3 selects ringtone, notification or alarm.
   */
  private void requestStoragePermissionAndSet(int requestType, int index)
  {
    // Save the request type and index to use in callbacks
    pendingRequestCode = requestType;
    pendingItemIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // True when the user has refused this permission before without asking not to be asked
      // again; an explanation is then shown first.
      boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (shouldShowRationale)
      {
        // Show a dialog with an explanation of why the app wants to do this
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // The stored pendingRequestCode is used as the request code so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(Audio320383.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);

                break;
              }
              // Cancel, or any other button, abandons the request so a later callback cannot act
              // on a stale position.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingRequestCode = -1;
                pendingItemIndex = -1;

                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };

        showPermissionDialog(message, listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    }
    else
    {
      // Set the ringtone, notification sound, or alarm.  Clear the pending
      // request info.
      switch (requestType)
      {
        case REQUEST_SET_RINGTONE_PERMISSION:
        {
          setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_SET_NOTIFICATION_PERMISSION:
        {
          setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_SET_ALARM_PERMISSION:
        {
          setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      // Cleared after the immediate case too, since no callback will follow. An unknown
      // requestType sets nothing but is cleared the same way.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the max age. The
   * result returns asynchronously to PlaylistManagerReceiver: PLAYLIST_LOADED installs the loaded
   * list, while PLAYLIST_NOT_LOADED falls back to expandPlaylist.
   */
  private void loadPlaylistFromFile(long maxAge)
  {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.LOAD",
        null, this, Audio320383_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320383_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // Fill the track info fields from the item and its stream metadata
  private void setTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    // Fills the track info fields from the item and, for live streams, from the stream metadata;
    // onPrepareDialog later shows only the non-empty ones.
    String shoutcast;

    // The result is compared by reference with TrackMetadata.empty(), so only that shared empty
    // result skips the stream details.
    if (metadata != null && metadata != TrackMetadata.empty())
    {
      // With a song title from the stream, the title becomes the item title, a blank line, then
      // the song title. Item Radio and song Tune give Radio, separator, separator, Tune, using the
      // platform line separator.
      String sep = System.getProperty("line.separator");

      if (metadata.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }

      // The stream block is built one line per value: online or offline (online is any non-zero
      // value), current and unique listeners, peak listeners, maximum listeners and bitrate. Each
      // line is formatted through its own string resource.
      shoutcast = getString(metadata.online != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline);

      shoutcast += sep + getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners);

      shoutcast += sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
      shoutcast += sep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
      shoutcast += sep + getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always cleared here, so onPrepareDialog hides those three rows
    // for every track shown through this path.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  /**
   * Called when a fetch finishes. The task and pending item are cleared at once, and the dialog
   * work is posted to uiHandler so removeDialog and showDialog run on the main thread whichever
   * thread called.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    // Set the track info view contents and show it on the UI thread
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // removeDialog dismisses the progress dialog and drops it from the activity's managed
          // dialogs, so it is not restored on recreation.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          setTrackInfo(item, metadata);
          // A new info dialog always opens scrolled to the top; only a restored dialog reuses a
          // saved offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_SHOWING_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button with the active colour for SHUFFLE. SEQUENTIAL, or any other value,
   * gets the plain shuffle icon in the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      switch (shuffleMode)
      {
        case SHUFFLE:
        {
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SEQUENTIAL:
        default:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
   * the indicator and the saved preference. It then toasts the prompt if one is given; menu
   * callers pass null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode model, String prompt)
  {
    // Update the current playlist in the activity
    if (playlist != null)
    {
      playlist.shuffleMode = model;

      if (model == Playlist.ShuffleMode.SHUFFLE)
      {
        // Shuffling reorders the activity's list once when the mode is switched on; turning it off
        // only changes the mode field here.
        playlist.shuffle();
      }
    }

    // And in the service
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = model;

      // Shuffle the service playlist too unless it has the same content
      if (model == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || ! servicePlaylist.hasSameOrder(playlist)))
      {
        // The service list is shuffled only when its order differs from the activity's, or the
        // activity has no list. When both refer to the same object, as onServiceConnected arranges
        // for matching lists, the list already shuffled above is left alone so the two keep one
        // order.
        servicePlaylist.shuffle();
      }
    }

    // Update mode on the indicator
    updateShuffleIndicator(model);

    // Save the mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_PLAYLIST_MODE, model.name());
        // commit writes synchronously, so the mode is stored before the toast appears; its success
        // value is not checked.
        editor.commit();
      }
    }

    if (prompt != null && prompt.length() > 0)
    {
      showToast(prompt);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon in the active colour, and ALL_TRACKS the plain repeat icon
   * in the active colour. OFF, or any other value, shows the plain icon in the inactive colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageButton != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Same pattern as setShuffleMode. The service is told through setRepeatMode and the activity
   * playlist field is set directly; then the indicator and the preference are updated. With no
   * service, only the local state changes.
   */
  private void setRepeatMode(Playlist.RepeatMode model, String prompt)
  {
    // Update the service
    if (audioService != null)
    {
      audioService.setRepeatMode(model);
    }

    // Update the current playlist
    if (playlist != null)
    {
      playlist.repeatMode = model;
    }

    // Update the indicator
    updateRepeatIndicator(model);

    // Save the mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_REPEAT_MODE, model.name());
        editor.commit();
      }
    }

    if (prompt != null && prompt.length() > 0)
    {
      showToast(prompt);
    }
  }

  /**
   * One listener handles both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE in which.
   * Dismissing by back or by touching outside reaches the cancel listener instead, which callers
   * use to clear the pending request.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), clickListener).setNegativeButton(getString(android.R.string.cancel), clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // A playing service counts only when it plays this activity's playlist, so playback from
    // another list leaves the play button showing here.
    playing = playing && isPlaylistActiveForService();

    // Hide the play button when the player is playing
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show the pause button when the player is playing
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks on disk whether the cache service's file for url exists. It needs a bound cache service
   * and a non-empty url, and it is called from CacheSyncTask's background thread.
   */
  private boolean isCachedFileAvailable(String url)
  {
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getPath(url)).exists();
  }

  /**
   * True for a non-null url that differs from lastBadHtml; when lastBadHtml is null, any non-null
   * url counts as new.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null && ! html.equals(lastBadHtml));
  }

  /**
   * First step of setting a sound on devices that gate system settings. It records the request and
   * explains it. OK opens the system write-settings screen for this package with request code 50;
   * onActivityResult then checks again and continues with requestStoragePermissionAndSet using the
   * stored request.
   */
  private void requestWriteSettingsPermission(int requestType, int index)
  {
    // Save the request type and index to use in callbacks
    pendingRequestCode = requestType;
    pendingItemIndex = index;

    // Explain the request and request the permission
    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            pendingRequestCode = -1;
            pendingItemIndex = -1;

            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };

    showPermissionDialog(message, listener, cancelListener);
  }

  // Point the new playlist at the track the service is on and hand it to the service
  private void advanceTrackInfoPlaceholder(Playlist newPlaylist)
  {
    // Does nothing without a bound service or a new list. If the service has no playlist, the new
    // list is handed over as is, with no index or state copied.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();

        // When the service still holds a different object, its content must match the new list;
        // otherwise the method returns and the service keeps its own playlist.
        if (servicePlaylist != newPlaylist)
        {
          if (! servicePlaylist.matches(newPlaylist))
          {
            return;
          }

          // The index comes from the service list when its current item is the one the service
          // reports playing. Otherwise the playing item is searched in the new list, first as an
          // equal item and then by uri. For example, a service playing uri U, which sits at
          // position 6 of the new list, makes 6 current. No playing item gives -1.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index outside the new list leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes the service's playback state along with its position.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // startIndex is reset to 0 on this handover, as on every other handover in this class.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is reused, so quick taps on the mode buttons replace its text instead of queuing
   * several toasts. Empty or null text shows nothing.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Resolves the active and inactive colours and applies them. -1 takes the primary colour of the
   * toolbar theme; if that theme attribute is missing, activeColor keeps its previous value. The
   * inactive colour is derived from the active one through the toolbar theme, and equals it when
   * no theme is found. Transport buttons and time texts get the active colour. The shuffle and
   * repeat buttons start inactive until updateModeIndicators recolours them.
   */
  private void applyThemeColors(int primaryColor)
  {
    // A primary color of -1 means it is taken from the toolbar theme
    if (primaryColor == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        activeColor = primaryColor;
      }
    }
    else
    {
      activeColor = primaryColor;
    }

    inactiveColor = activeColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }

    ImageView imageView;

    // Apply the colors to the play button.
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // And to the pause button.
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // And to the track title view.
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    // And to the current time view.
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    // And to the prev button.
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // And to the next button.
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // And to the shuffle indicator.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    // And to the repeat indicator.
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    // And to the total time
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order: external storage mounted, playlist present, position valid, not a live
   * stream, and for ringtones a phone network. Each failure shows a long toast naming the problem.
   * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
   * type, and reports back through the RINGTONE_SET or ERROR broadcast.
   */
  private void setRingtoneForItem(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;

        // Get the item if possible
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }

        if (item != null)
        {
          // A live stream can't be used as a sound
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          // Ringtones need a phone network
          if (! isPhoneNetwork() && type == RingtoneManager.TYPE_RINGTONE)
          {
            // Notification and alarm sounds are allowed without telephony; only the ringtone
            // requires isPhoneNetwork.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // Have the service set the ringtone
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // No external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Like the other text setters, caches the view on first use and does nothing if the layout has
   * no such view.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Starts playback of one position. The playlist's current index is set first. Then the adapter's
   * item at that position decides whether anything is sent: with an item and a service, the
   * service gets this playlist and a play intent carrying the index.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter rather than the playlist; a missing adapter or a null
    // item leaves only the index change.
    AudioItem selected = adapter != null ? adapter.getItem(index) : null;
    if (selected != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
      startService(serviceIntent);

      // Nulling the title view makes the next bindSeekBarAndTiming refill the title from the
      // service's now-playing text.
      trackTitleView = null;

      // If not bound, the play intent also serves as the bind intent, and bindRequested stops
      // onStart from binding again; onServiceConnected then calls bindSeekBarAndTiming.
      if (! serviceBound)
      {
        bindRequested = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      bindSeekBarAndTiming();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private static String sendAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display names for toasts. Any other value throws
   * IllegalArgumentException; callers pass only those three.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM:
      {
        return getString(R.string.alarm_sound);
      }
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }

  private void setTrackTitleText(String text)
  {
    // The status text is kept so it can be restored with the instance state
    statusText = text;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager service to expand the playlist from the four resource arrays and
   * save the result to the JSON file. An expander carrying the playlist id, source, saved modes
   * and this class name is registered as the manager's current playlist before the service starts.
   * The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the
   * refresh progress started at the end.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio320383_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio320383/playlist_800052_703316_320383";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleModePref();
    expander.repeatMode = getRepeatModePref();
    expander.className = getClass().getName();
    Audio320383_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio320383_track_files);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio320383_track_titles);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio320383_track_descriptions);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio320383_track_types);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
        "Audio320383_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshMenuItem();
  }

  /**
   * Installs playlist in the list. The first call creates the adapter, passing this activity as
   * its click and context-menu listener; later calls only swap the playlist. It then scrolls to
   * the position saved by saveListIndexAndState (0 if none) and settles any pending autoplay. It
   * returns early if onCreate has not yet set up the list.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio320383));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (pendingAutoPlay && playlist != null && audioService != null)
    {
      boolean activeService = playlist.matches(audioService.getPlaylist());
      // The condition reads stopped OR (paused AND not ours). A stopped service always starts
      // track 0, and so does one paused on another list, but one paused on this list is left
      // paused.
      if (audioService.isStopped() || audioService.isPaused() && ! activeService)
      {
        playTrackAt(0);
      }
      // Cleared only when both a playlist and the service exist; otherwise onServiceConnected gets
      // the chance.
      pendingAutoPlay = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * The stored name defaults to OFF, so with a preferences object the result is a constant from
   * the file or OFF. The playlist, then the service, then OFF are consulted only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatModePref()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    else
    {
      repeatMode = null;
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        return playlist.repeatMode;
      }
      if (audioService != null)
      {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Same lookup as getRepeatModePref, for shuffle, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleModePref()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (prefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else
    {
      shuffleMode = null;
    }

    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Saves the first fully visible row for refreshPlaylistAdapter to scroll back to. -1, which the
   * layout manager returns when no row is fully visible, is stored as 0. With a playlist, its
   * playback state name and current index are saved too. Nothing is written before the layout
   * manager exists.
   */
  private void saveListIndexAndState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
      {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null)
          {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The guard used throughout: true only when both objects exist and the service's playlist
   * matches this one, so controls and broadcasts about another playlist are ignored here.
   */
  private boolean isPlaylistActiveForService()
  {
    return (audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist()));
  }

  private void startBlinking()
  {
    // If the time view has not been looked up yet, nothing starts; the view is set visible as
    // blinking begins.
    if (blinker != null && currentTimeView != null)
    {
      blinker.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before Android M no special permission is needed to write system settings, so this reports
   * true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isPhoneNetwork()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as a phone network; only a device reporting
    // PHONE_TYPE_NONE is treated as having none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Start the progress on the refresh item, or remember to do it once the item exists
  private void updateRefreshMenuItem()
  {
    // Expanding the refresh item's action view shows the progress. Without the item yet,
    // startProgressWhenReady defers this to onCreateOptionsMenu.
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Resets the bar to 0 and the time to 0:00; used when the service reports Stopped.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared so a menu rebuilt later does not restart the progress.
    startProgressWhenReady = false;
  }

  /**
   * Syncs the seek bar and time views with the service. The bar is looked up again on each call,
   * enabled only while the service plays this playlist, and sized to the track duration once the
   * service is prepared. It also refills the title when the cached view was dropped, starts
   * progressUpdater while playing, installs the drag listener and updates the play/pause buttons.
   * In every other case the bar is disabled and the buttons are left as they are.
   */
  private void bindSeekBarAndTiming()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlaylistActiveForService())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null)
          {
            setTrackTitleText(audioService.getNowPlayingText());
          }

          // Position and duration of -1 both display as 0:00; a real value is formatted by
          // TimeFormatter.
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this playlist is the service's. Progress set by
            // the updater and the receiver arrives with fromUser false and is ignored.
            if (fromUser && audioService != null)
            {
              if (isPlaylistActiveForService())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      seekBar.setEnabled(false);
    }
  }

  /**
   * Hands the activity's playlist to the manager through its static setter and asks it to save to
   * the JSON file. Called from onStop for expandable lists and after every PLAYLIST_LOADED.
   */
  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.action.SAVE",
        null, this, Audio320383_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
        "Audio320383_playlist.json");
    Audio320383_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void stopBlinking()
  {
    if (blinker != null)
    {
      blinker.stop();
      // The time is forced visible so stopping mid-blink never leaves it hidden.
      if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleModePref());
    updateRepeatIndicator(getRepeatModePref());
  }

  /**
   * A negative position is ignored; otherwise the tapped track starts playing.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    playTrackAt(position);
    sendAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row; every entry uses its action constant as group id and
   * the position as item id. Track info needs a real item. The cache entries appear only for a
   * cacheable, non-live item while the cache service is bound. Exactly one of cancel
   * (downloading), delete (already saved) or download is then offered.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Show Set Ringtone only on devices with a phone network
      if (ringtoneAllowed && isPhoneNetwork())
      {
        menu.add(MENU_SET_RINGTONE_ITEM, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed)
      {
        menu.add(MENU_SET_NOTIFICATION_SOUND_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        menu.add(MENU_SET_ALARM_SOUND_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        menu.add(MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
      }

      if (item != null && item.isCacheable() && ! item.type.isLiveStream() && cacheServiceBound && audioCacheService != null)
      {
        CacheItem cacheItem = audioCacheService.getItem(item.uri);
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
        {
          menu.add(MENU_STOP_DOWNLOAD_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (cacheItem.saved)
        {
          menu.add(MENU_DELETE_TEXT_ITEM, position, 0, R.string.audio_context_menu_delete_download);
        }
        else
        {
          menu.add(MENU_DOWNLOAD_ITEM, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio320383_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * Handles the return from the write-settings screen. The result code is not consulted;
   * canWriteSettings is asked again instead. If writing is now allowed and a request is still
   * pending, the storage step runs with the stored type and position; if not, the request is
   * dropped. Every result still reaches the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
        {
          requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons. Play, pause and stop act only once the service is bound.
   * Previous and next go to the service when it plays this playlist; otherwise they only move this
   * list's current index and redraw the rows, without playing.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Playback resumes at the playlist's current index, or at 0 without a playlist.
          serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);

          sendAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlaylistActiveForService())
        {
          Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActiveForService())
        {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The shuffle button toggles between the two modes, choosing from the saved preference
        // rather than from the playlist field.
        if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        // Each tap advances the repeat mode one step: OFF, ONE_TRACK, ALL_TRACKS, then back to
        // OFF, with a toast for the new mode.
        switch (repeatMode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the track index, the group id the action
    int index = item.getItemId();
    // An item id of -1 is not a valid position, so such items go straight to the base class. For a
    // known group, a case that breaks without acting still ends in the return true below; only
    // unknown groups fall back to the base class.
    if (index != -1)
    {
      Intent serviceIntent;

      switch (item.getGroupId())
      {
        // Track info is fetched in two steps. The item is stored and the progress dialog shown
        // here, and onPrepareDialog for that dialog starts the fetch task.
        case MENU_TRACK_INFO_ITEM:
        {
          if (playlist != null)
          {
            AudioItem clicked = playlist.getItem(index);
            if (clicked != null)
            {
              clicked.type.isLiveStream();
              pendingTrackInfoItem = clicked;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }

          return true;
        }
        case MENU_SET_RINGTONE_ITEM:
        {
          if (ringtoneAllowed)
          {
            // Write-settings access is checked first. Without it the write-settings prompt runs,
            // and onActivityResult later chains into the storage step with the same code and
            // position.
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(REQUEST_SET_RINGTONE_PERMISSION, index);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
            }

            return true;
          }

          break;
        }
        case MENU_SET_NOTIFICATION_SOUND_ITEM:
        {
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_PERMISSION, index);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
            }

            return true;
          }

          break;
        }
        case MENU_SET_ALARM_SOUND_ITEM:
        {
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(REQUEST_SET_ALARM_PERMISSION, index);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, index);
            }

            return true;
          }

          break;
        }
        case MENU_SHARE_ITEM:
        {
          if (shareAllowed)
          {
            Intent intent = null;

            if (playlist != null)
            {
              AudioItem clicked = playlist.getItem(index);
              if (clicked != null)
              {
                String nowPlaying = formatNowPlayingText(clicked);
                // A zero-length text falls back to the app name in the listening_to string.
                String eventText = nowPlaying.length() == 0
                    ? getString(R.string.listening_to, ResourceUtils.getAppName(this, genreId))
                    : nowPlaying;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE_TEXT_PLAIN);
                intent.putExtra(Intent.EXTRA_TEXT, eventText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }

          break;
        }
        case MENU_LISTEN_ITEM:
        {
          if (playlist != null)
          {
            AudioItem clicked = playlist.getItem(index);
            if (clicked != null && clicked.isCacheable() && ! clicked.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                // With the cache service bound, the download is started directly, the last
                // argument asking to play it. Otherwise a DOWNLOAD intent starts the service with
                // the uri and the matching autoplay extra. MENU_DOWNLOAD_ITEM below does the same
                // with autoplay off.
                audioCacheService.download(clicked.uri, false, true);
              }
              else
              {
                serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", clicked.uri);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }

              sendAnalyticsEvent();
              getActivityTitleForAnalytics();
              return true;
            }
          }
          break;
        }
        case MENU_DOWNLOAD_ITEM:
        {
          if (playlist != null)
          {
            AudioItem clicked = playlist.getItem(index);
            if (clicked != null && clicked.isCacheable() && ! clicked.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(clicked.uri, false, false);
              }
              else
              {
                serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", clicked.uri);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }

              return true;
            }
          }
          break;
        }
        // Cancelling needs the bound service; without it the case falls through to return true
        // without acting.
        case MENU_STOP_DOWNLOAD_ITEM:
        {
          if (playlist != null && audioCacheService != null)
          {
            AudioItem clicked = playlist.getItem(index);
            if (clicked != null)
            {
              audioCacheService.cancelDownload(clicked.uri);
              return true;
            }
          }
          break;
        }
        case MENU_PLAY_ITEM:
        case MENU_START_PLAY_ITEM:
        {
          playTrackAt(index);
          sendAnalyticsEvent();
          getActivityTitleForAnalytics();
          return true;
        }
        // Pause and stop apply only to the track the service is on: this playlist must be the
        // service's, and the position must be its current one.
        case MENU_PAUSE_ITEM:
        {
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);

            return true;
          }

          break;
        }
        case MENU_STOP_ITEM:
        {
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);

            return true;
          }

          break;
        }
        // Restarts a track from the beginning. On the track the service is playing from this list,
        // the player seeks to 0 and the cached progress is reset. On any other track only the
        // cached progress is reset, which needs the cache service. Rows are then redrawn.
        case MENU_RESTART_ITEM:
        {
          if (audioService != null && playlist != null)
          {
            boolean dispatch = false;

            // Restart the player if it is on this track, and reset the cached progress
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }

              dispatch = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(index), 0);

              dispatch = true;
            }

            if (dispatch)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }

          break;
        }
        // Deletes the downloaded copy directly through the bound cache service, or through a
        // DELETE intent that starts it.
        case MENU_DELETE_TEXT_ITEM:
        {
          if (playlist != null)
          {
            AudioItem clicked = playlist.getItem(index);
            if (clicked != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteCachedFile(clicked.uri);
              }
              else
              {
                serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", clicked.uri);
                startService(serviceIntent);
              }

              return true;
            }
          }
          break;
        }
        default:
        {
          return super.onContextItemSelected(item);
        }
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the screen: inflates the controls, wires the buttons and the list, and restores saved
   * state. It then either starts loading the playlist through the manager or builds it at once,
   * and finally applies theme colours. Services and receivers are attached later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio320383_activity_title);

    // Inflate the music controls
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own root id instead of taking one from the stub.
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflatedView = musicControlsStub.inflate();
      // If inflation yields no view, the stub is hidden.
      if (inflatedView == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Get the center buttons
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes do not alter its own size, which lets it optimize
    // layout when items change.
    recyclerView.setHasFixedSize(true);

    // Set the layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the genre for the analytics tracking
    if (genreId == -1)
    {
      // Resolved once; the field keeps its value for the life of the instance.
      genreId = ResourceUtils.getAppNameResId(this);
    }

    // Restore the instance state
    boolean trackInfoPending;
    // Restores track info state. trackInfoPending becomes true when the dialog was open or a fetch
    // was still running, which also makes the playlist load below use a max age of 0. The restored
    // pending item lets the re-shown progress dialog start its fetch again through
    // onPrepareDialog.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null)
      {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

      // The saved title text is shown right away, before the service reconnects.
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null)
      {
        setTrackTitleText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      trackInfoPending = false;
    }

    // Nothing in onCreate requests autoplay; the flag is only consumed later by onServiceConnected
    // or refreshPlaylistAdapter.
    pendingAutoPlay = false;

    // Load the playlist content if needed, and otherwise create the playlist
    // and set it up in the adapter.
    if (! Audio320383_PlaylistManager.isLoading(this))
    {
      // When the manager is idle, expandable resources mean the list comes from the saved file via
      // loadPlaylistFromFile and arrives by broadcast. Otherwise the playlist is built here from
      // the resource arrays with the saved modes and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio320383_track_types, R.array.Audio320383_track_files);

      if (playlistExpandable)
      {
        // Expandable lists get the refresh menu action, which runs expansion again on demand.
        needRefreshAction = true;

        // Reload only an outdated playlist on a fresh start
        loadPlaylistFromFile(! showingTrackInfo && ! trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320383/playlist_800052_703316_320383";
        expander = expander.fromResources(this,
            R.array.Audio320383_track_files,
            R.array.Audio320383_track_titles,
            R.array.Audio320383_track_descriptions,
            R.array.Audio320383_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = getClass().getName();
        playlist = expander.build();

        refreshPlaylistAdapter();
      }
    }
    else
    {
      // The playlist manager is already busy with the playlist
      if (savedInstanceState == null)
      {
        // The manager is already busy. Without saved state the flags are computed fresh; with
        // saved state the restored values stay. An expansion in progress gets its refresh progress
        // shown.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320383_track_types, R.array.Audio320383_track_files);
      }

      if (Audio320383_PlaylistManager.isExpanding(this))
      {
        updateRefreshMenuItem();
      }
    }

    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember orientation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // Set the initial theme colors
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs. The info dialog's view is inflated and kept in trackInfoView
   * for onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the
   * saved state no longer reports the dialog as showing. The indeterminate progress dialog cancels
   * the running fetch when the user dismisses it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_SHOWING_TRACK_INFO:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            }).
            create();
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            // Stop getting the track info
            if (trackInfoTask != null)
            {
              // cancel(true) allows the running fetch thread to be interrupted. The item is
              // dropped and the dialog removed, so a later showDialog creates a fresh one.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return dialog;
      }

      default:
      {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * Inflates the options menu and trims it. Share stays, as an always-shown action, only when
   * shareAsAction is set. Refresh stays only when needRefreshAction is set; its item is then kept
   * in refreshMenuItem and any deferred progress is started.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Show the share item as an action if requested
    if (shareAsAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        updateRefreshMenuItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Stops the blinker, cancels any running track info fetch, and drops the pending item and the
    // service reference. Unbinding and receiver removal already happened in onStop.
    blinker.stop();

    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // Clear the track info item
    pendingTrackInfoItem = null;

    audioService = null;
  }

  /**
   * Items handled here return true. Anything else, including the two shuffle items after they
   * apply their mode, goes to the base class, whose answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    Intent serviceIntent;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;
      }

      case R.id.refresh:
      {
        // The list position and state are saved first, so refreshPlaylistAdapter can scroll back
        // after the expanded playlist arrives.
        saveListIndexAndState();
        expandPlaylist();
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();

        break;
      }

      // Repeat items need a playlist; without one they are passed to the base class.
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }

        break;
      }

      // Builds the share text. It uses the service's now-playing text when the service is
      // prepared, skipping the no_track placeholder, plus the current uri if shareable. Otherwise
      // it uses the playlist's current item, and as a last resort the app name.
      case R.id.share:
      {
        String nowPlaying = "";

        if (audioService != null && audioService.isPrepared())
        {
          // Describe the item the player is on
          String playerText = audioService.getNowPlayingText();

          if (playerText != null && playerText.length() > 0 &&
              ! playerText.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, playerText);
          }

          // Add the URL if the item shows it
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isShareable())
          {
            if (nowPlaying.length() > 0)
            {
              nowPlaying += " ";
            }

            nowPlaying += current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          nowPlaying = formatNowPlayingText(playlist.getCurrentItem());
        }

        // If we have no track at all, create the string from the genre name.
        if (nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.listening_to, ResourceUtils.getAppName(this, genreId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_TEXT_PLAIN);
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);

        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }

        break;
      }

      default:
      {
        handled = false;
        break;
      }
    }

    if (handled == false)
    {
      if (super.onOptionsItemSelected(item) == true)
      {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Saves the list position and state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    // Save the list index
    saveListIndexAndState();

    retainingInstance = false;
  }

  /**
   * Refreshes a managed dialog before each showing. In the info dialog, every section is shown
   * only when its text is non-empty and hidden otherwise, and the title falls back to
   * track_has_no_title. For the progress dialog, the fetch for pendingTrackInfoItem starts here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_SHOWING_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Artist row
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // Album row
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        // Year row
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        // Shoutcast row
        View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutHeading != null) shoutHeading.setVisibility(View.VISIBLE);
          if (shoutLine != null) shoutLine.setVisibility(View.VISIBLE);
          if (shoutText != null) {
            shoutText.setText(trackInfoShoutcast);
            shoutText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutHeading != null) shoutHeading.setVisibility(View.GONE);
          if (shoutLine != null) shoutLine.setVisibility(View.GONE);
          if (shoutText != null) shoutText.setVisibility(View.GONE);
        }

        // Description row
        View descHeading = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
          if (descLine != null) descLine.setVisibility(View.VISIBLE);
          if (descText != null) {
            descText.setText(trackInfoDescription);
            descText.setVisibility(View.VISIBLE);

            // Restore the scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has taken its new text.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descHeading != null) descHeading.setVisibility(View.GONE);
          if (descLine != null) descLine.setVisibility(View.GONE);
          if (descText != null) descText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // Start getting the info for the pending item
      final AudioItem item = pendingTrackInfoItem;
      // Non-live items pick a task by source: assets are read from the packaged file, anything
      // else through StreamInfoTask on its uri. Each task reports to a listener that holds this
      // activity and the item.
      if (item != null)
      {
        // Live streams are fetched with StreamMetadataTask unless the URL equals lastBadHtml. That URL
        // gets the empty result straight away.
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            pendingTrackInfoItem = item;
            StreamMetadataTask downloader = new StreamMetadataTask(new Audio320383MetadataListener(this, item));
            trackInfoTask = downloader;
            downloader.execute(new String[]{item.uri});
            return;
          }

          // Passing TrackMetadata.empty() shows the item's own title and description without a
          // stream block.
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }

        pendingTrackInfoItem = item;
        TrackInfoListener callback = new Audio320383TrackInfoListener(this, item);

        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoTask = task;

          try
          {
            String filename = item.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            // The asset path joins the playlist folder and the uri: folder audio and uri a.mp3
            // give audio/a.mp3, and a null or empty folder leaves a.mp3.
            String path = audioFolder != null && ! "".equals(audioFolder)
                ? audioFolder + "/" + filename : filename;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            // Without the asset, the fetch ends here: the progress dialog is removed and the item's
            // own title and description are shown.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null)
            {
              uiHandler.post(new Audio320383ShowTrackInfoTask(this, item));
            }
            return;
          }
        }

        StreamInfoTask task = new StreamInfoTask(callback);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }

      // Without a pending item no fetch starts, and the error task is posted instead.
      if (uiHandler != null)
      {
        uiHandler.post(new Audio320383TrackInfoErrorTask(this));
      }
    }
  }

  /**
   * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
   * saved preferences.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
    if (shuffleGroup != null)
    {
      SubMenu shuffleSubmenu = shuffleGroup.getSubMenu();
      if (shuffleSubmenu != null)
      {
        // Check the item for the saved shuffle mode
        int id = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleSubmenu.findItem(id);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }

    // Repeat mode
    MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
    if (repeatModeGroup != null)
    {
      SubMenu repeatModeSubmenu = repeatModeGroup.getSubMenu();
      if (repeatModeSubmenu != null)
      {
        // Check the item for the saved repeat mode
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatModePref();
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            break;
          }
        }
        MenuItem modeItem = repeatModeSubmenu.findItem(id);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Result of a storage permission request. Each of the three codes sets its sound for the stored
   * position when the first result is granted; an empty result array counts as a refusal. Every
   * code, including those passed to the base class, clears the pending request afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_SET_RINGTONE_PERMISSION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION_PERMISSION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_ALARM_PERMISSION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // The request has been answered
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed on restart. A manager status of EXPANDED runs a new
   * expansion, SAVED reloads the file with the 24-hour limit, and any other status leaves the list
   * as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio320383_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistFromFile(PLAYLIST_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is captured only while the info dialog is showing; otherwise the key is
   * absent and onCreate falls back to 0. The pending item is written only while a fetch is still
   * pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * Attaches to the services and broadcasts each time the screen becomes visible. The player bind
   * is skipped while one is bound or already requested, and the cache bind result is stored at
   * once. The final bindSeekBarAndTiming uses whatever audioService reference remains from before,
   * since only onDestroy clears it; the connection callback binds the views again when the service
   * arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (! serviceBound && ! bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (! cacheServiceBound)
    {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    bindSeekBarAndTiming();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved on every stop, unless the manager is already saving.
    if (playlistExpandable && ! Audio320383_PlaylistManager.isSaving(this))
    {
      savePlaylistToFile();
    }

    // The sync task is cancelled so it stops between items.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending is unbound too. bindRequested is reset together with serviceBound so
    // the next onStart binds again.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again. The refresh progress is
    // hidden, which also clears any deferred start.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * A real primary colour becomes the controls' background. The tint colour becomes the active
   * colour for the icons through applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int tintColor)
  {
    // Use the primary color as the music controls background
    if (primaryColor != -1)
    {
      toolbarColor = primaryColor;

      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null)
      {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }

    // Apply the tint color to the icons.
    applyThemeColors(tintColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (! "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to playlist manager results. Loaded and expanded lists replace the activity's playlist,
   * keep the user's saved modes, take the service's position and state, refill the list and, when
   * the condition holds, become the service's playlist. A failed load falls back to expansion, and
   * an expansion error hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Hand the loaded playlist to the service if it has none or the same one
        boolean restartService = audioService != null && (
            audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));

        // The modes are read before the swap, so the saved preferences win over the loaded list's
        // own. restartService was decided against the old playlist: the service takes the new list
        // only if it had none or was playing the list being replaced.
        Playlist.RepeatMode prevRepeatMode = getRepeatModePref();
        Playlist.ShuffleMode prevShuffleMode = getShuffleModePref();
        Playlist newPlaylist = Audio320383_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          // Set repeat mode and shuffle mode on the loaded playlist
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;

          // Runs before the adapter refresh, so the new list already carries the service's current
          // index and state when the rows are drawn.
          advanceTrackInfoPlaceholder(playlist);

          refreshPlaylistAdapter();

          updateModeIndicators();

          // Save the new playlist to the file
          savePlaylistToFile();

          if (restartService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          bindSeekBarAndTiming();

          // The current time blinks while paused
          if (audioService != null &&
              isPlaylistActiveForService() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand the playlist instead
        expandPlaylist();
      }
      else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same decision as for a load, made against the playlist being replaced.
        boolean changeServicePlaylist = audioService != null && (
            audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode prevRepeatMode = getRepeatModePref();
        Playlist.ShuffleMode prevShuffleMode = getShuffleModePref();
        Playlist newPlaylist = Audio320383_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          // Set repeat mode and shuffle mode on the expanded playlist
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;

          advanceTrackInfoPlaceholder(playlist);

          refreshPlaylistAdapter();

          updateModeIndicators();

          if (changeServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Progress is hidden even when no playlist came back.
        hideRefreshProgress();
      }
      else if (! "com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.fenmeTia.qrbdgfhxhzfdg.Audio320383.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // The status extra must name a PlaylistStatus constant, since valueOf throws otherwise;
          // only ERROR_EXPANDING needs UI cleanup.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
            {
              break;
            }
            case ERROR_EXPANDING:
            {
              hideRefreshProgress();
              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns service broadcasts into UI updates, but only while the service plays this activity's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Only react when the service is playing our playlist
      if (! isPlaylistActiveForService())
      {
        return;
      }

      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
        intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        // The state name must be a PlaybackState constant; a missing STATE extra makes valueOf
        // throw NullPointerException.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state)
        {
          // Preparing shows the new title and the pause button at 0:00, before the track has a
          // position.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            stopBlinking();

            // Show the time as 0:00 while preparing
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // Stopped resets the progress, shows play, and blanks the title unless it already shows
          // the no_track text.
          case Stopped:
          {
            resetProgress();

            updatePlayPauseButtons(false);

            stopBlinking();

            if (statusText != null &&
                ! statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitleText("");
            }

            break;
          }
          // Playing binds the seek bar again, which sets the duration and restarts
          // progressUpdater.
          case Playing:
          {
            bindSeekBarAndTiming();

            updatePlayPauseButtons(true);

            stopBlinking();
            break;
          }
          // Paused leaves progressUpdater to stop on its next check and blinks the time instead.
          case Paused:
          {
            updatePlayPauseButtons(false);

            startBlinking();
            break;
          }
          default:
          {
            break;
          }
        }

        // Update the rows bound to the player state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The whole list is redrawn so row contents tied to the player state follow the change.
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes no_track. While the service is stopped and the title does not show
        // no_track, incoming text is replaced with an empty string so the blank stays.
        String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");

        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          // Keep the title blank while stopped
          if (audioService != null &&
              AudioService.PlaybackState.Stopped == audioService.getPlaybackState()
              && statusText != null && ! statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
        }

        setTrackTitleText(nowPlayingText);
      }
      else if (! "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
          && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action))
      {
        // ERROR shows its message in the title; TRACK_CHANGED and any other action change nothing
        // here.
        String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");

        if (text != null)
        {
          setTrackTitleText(text);
        }
      }
    }
  }

  /**
   * Background pass that keeps each track's cache record in line with the files and the player.
   * With a player, each item is handled in turn: a saved flag whose file is gone is cleared, and a
   * QUEUED download starts when downloads are allowed. A PLAYING or STREAMING record for a track
   * not playing from this list becomes STOPPED, and the playing track takes STREAMING, PLAYING or
   * PAUSED from the player. Without a player only the saved flags are checked. Any change triggers
   * one list redraw.
   */
  final class CacheSyncTask extends AsyncTask<Object, String, Object>
  {
    Audio320383 owner;

    @Override
    protected Object doInBackground(Object... params)
    {
      // The owner's fields are read once at the start; later changes to them are not seen by this
      // run.
      Playlist ownerPlaylist = owner.playlist;
      AudioCacheService cache = owner.audioCacheService;
      AudioService player = owner.audioService;
      boolean changed = false;

      if (ownerPlaylist != null && cache != null)
      {
        boolean keepCached = NetworkUtils.isCacheAvailable();
        boolean autoDownload = NetworkUtils.isDownloadAllowed();

        if (player != null)
        {
          // Get the current item if the playlist is active, or an empty one
          boolean active = ownerPlaylist.matches(player.getPlaylist());
          // When this playlist is not active, !active alone marks every PLAYING or STREAMING
          // record for stopping, and the player-state step below is skipped, whatever the empty
          // item matches.
          AudioItem current = active ? player.getCurrentItem() : AudioItem.empty();

          int count = ownerPlaylist.size();
          changed = false;

          // isCancelled is checked before each item, so the cancel in onStop ends the pass between
          // items.
          for (int i = 0; i < count && ! isCancelled(); i++)
          {
            AudioItem item = ownerPlaylist.getItem(i);
            if (item == null)
            {
              continue;
            }

            String url = item.uri;
            boolean isActiveTrack = item.matches(current);

            if (cache.containsItem(url))
            {
              CacheItem cacheItem = cache.getItem(url);

              // Clear the saved flag when the cached file is kept but gone
              if (cacheItem.saved && keepCached && ! owner.isCachedFileAvailable(url))
              {
                // A saved flag is dropped only when cached files are usable and this file is
                // missing on disk.
                cache.setSaved(url, false);
                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;

              // Example: three items, the player streaming item 1 of this list, and item 0 still
              // marked PLAYING from before. Item 0 becomes STOPPED and item 1 becomes STREAMING;
              // changed is true, so onPostExecute redraws.
              if (autoDownload && state == CacheItem.CacheState.QUEUED)
              {
                if (item.isCacheable() && ! item.type.isLiveStream())
                {
                  cache.download(item.uri, false, false);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) && (! active || ! isActiveTrack))
              {
                cache.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // Reflect the player state on the active item
            if (active && isActiveTrack)
            {
              CacheItem.CacheState status;
              if (player.isPlaying())
              {
                status = player.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              }
              else
              {
                // A player that is neither playing nor paused skips the status write for the
                // active track.
                if (! player.isPaused())
                {
                  continue;
                }
                status = CacheItem.CacheState.PAUSED;
              }

              // The status is written on every pass even if unchanged, so a pass with an active
              // playing or paused track always triggers a redraw.
              cache.setStatus(url, status);
              changed = true;
            }
          }
        }
        else
        {
          int count = ownerPlaylist.size();
          changed = false;

          for (int i = 0; i < count && ! isCancelled(); i++)
          {
            AudioItem item = ownerPlaylist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (cache.containsItem(url) && cache.getItem(url).saved
                  && keepCached && ! owner.isCachedFileAvailable(url))
              {
                cache.setSaved(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;

      // Runs on the UI thread; rows are redrawn only when the pass changed something and the list
      // exists.
      if (! isCancelled() && changed && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
