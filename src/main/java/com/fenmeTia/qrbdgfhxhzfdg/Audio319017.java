/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio319017_PlaylistManager to load or expand it; the manager answers by broadcast, and the new
 * playlist is then read from the manager's static current playlist. onStart binds both services
 * and registers three receivers, and onStop undoes each of these steps, so the activity only
 * reacts to service events while started. The playlist field, the audioService reference and two
 * SharedPreferences files (modes, and scroll and track position) are shared by most methods.
 * Setting a track as a ringtone, notification or alarm sound can need the write-settings screen
 * and the storage permission, and pendingRequestCode and pendingRingtoneType carry that request
 * across those asynchronous steps.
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
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back, so user input arrives through onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio319017 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Misc constants
  private static final int RINGTONE_REQ = 1;
  /**
   * These three request codes serve both as selectors in setSoundWithPermission and as permission
   * request codes, which onRequestPermissionsResult maps back to RingtoneManager.TYPE_RINGTONE,
   * TYPE_NOTIFICATION and TYPE_ALARM.
   */
  private static final int NOTIFICATION_REQ = 2;
  private static final int ALARM_REQ = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume or
   * drop a pending sound assignment.
   */
  private static final int WRITE_SETTINGS = 50;
  /**
   * Ids for the managed dialog API: showing DIALOG_TRACK_INFO_WAIT makes onPrepareDialog start a
   * metadata fetch, and showTrackInfo later swaps it for DIALOG_TRACK_INFO with the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_WAIT = 3;
  /**
   * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age of the
   * saved playlist to the load action.
   */
  private static final long DAY_AGE = 86400000L;
  private static final String EVENT_PREFIX = "Audio";
  /**
   * Assigned to every PlaylistExpander built here, so the playlists built from resources and by
   * expansion carry the same id.
   */
  private static final String PLAYLIST_ID = "Audio319017/playlist_800052_703316_319017";
  /**
   * Sent with every load, save and expand request so the manager reads and writes the same saved
   * playlist file.
   */
  private static final String PLAYLIST_FILENAME = "Audio319017_playlist.json";
  /**
   * Extra keys for intents to AudioService and AudioCacheService; the track index and player type
   * go to the player, the source URI and autoplay flag to the cache.
   */
  private static final String EXTRA_TRACK_INDEX = "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI = "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY";
  private static final String EXTRA_PLAYLIST_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";
  /**
   * Used only when cacheService is not yet bound, to start AudioCacheService with an intent that
   * carries the request instead of calling it directly.
   */
  private static final String ACTION_CACHE_DOWNLOAD = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD";
  private static final String ACTION_CACHE_DELETE = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE";
  /**
   * Player broadcasts, all registered for AudioServiceReceiver in onStart.
   */
  private static final String STATE_CHANGED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED";
  private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String POSITION_CHANGED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED";
  private static final String ERROR_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR";
  /**
   * Result broadcasts of SetRingtoneService, registered for SetRingtoneReceiver in onStart.
   */
  private static final String RINGTONE_SET_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR";
  /**
   * Playlist manager replies, registered for PlaylistManagerReceiver in onStart; LOADED and
   * EXPANDED carry no playlist, which is read from
   * Audio319017_PlaylistManager.getCurrentPlaylist().
   */
  private static final String PLAYLIST_LOADED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR_ACTION = "com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.broadcast.ERROR";
  private static boolean debugEnabled = true;

  // Static variables
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  // Helpers
  private CacheSyncTask cacheSyncTask;

  // Activity variables
  private int pendingRequestCode = -1;
  /**
   * With pendingRequestCode, keeps a sound request alive across dialogs and permission callbacks;
   * -1 in both means nothing is pending. Callers store the playlist row index here, and
   * setRingtoneOrSound receives it as its track index.
   */
  private int pendingRingtoneType = -1;
  /**
   * Resolved once in onCreate when still -1, then used to build the generic share text when no
   * track text is available.
   */
  int appNameResId = -1;
  /**
   * The activity's playlist; onServiceConnected can replace it with the service's own instance
   * when the two match, so both then share one current index.
   */
  private Playlist playlist;
  /**
   * Last text given to setTitleText, kept even when the title view is missing; it is compared
   * against the no_track string, saved in instance state and restored in onCreate.
   */
  private String statusText;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private Toast toast = null;
  private int accentColor = -536870913; // 0xdfffffff
  private int tintColor = -536870913;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
   * twice; onStop unbinds when either flag is set and clears both.
   */
  private boolean bindRequested = false;
  /**
   * Each of these flags gates both the matching context-menu entry and its handler in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  /**
   * When true the share item is forced onto the action bar with an icon; when false it is removed
   * from the options menu.
   */
  private boolean shareOnActionBar = false;
  /**
   * True when the track resource arrays need expansion by the playlist manager; it decides whether
   * onStop saves and onRestart reloads, and survives recreation in instance state.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is played once the service connects or the list refreshes; onCreate
   * clears it and the consumers reset it after use.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  /**
   * Which visibility the next blinker tick applies to the current-time view.
   */
  private boolean blinkVisible = false;

  // Views
  protected RecyclerView recyclerView;
  /**
   * Supplies the first fully visible row that savePlaybackState stores and refreshPlaylistView
   * scrolls back to.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu is not yet created or the item was removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
   * it once refreshItem is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set when the playlist is expandable.
   */
  private boolean needRefresh;
  /**
   * View references are looked up lazily; onStop nulls titleView and seekBar so the next use finds
   * them again.
   */
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Variables for track info dialog
  TrackInfoTask infoTask;
  /**
   * Text shown by the track info dialog; showTrackInfo fills these fields, onPrepareDialog shows
   * or hides a row per field, and instance state carries them across recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Compared by isNewHtml with a live stream's URI; when equal, no network fetch is made and empty
   * metadata is shown. volatile makes a write from another thread visible to readers here.
   */
  volatile String lastBadHtml;
  /**
   * Track whose info is being fetched; non-null while the wait dialog is active, and saved as a
   * Parcelable so a recreated activity resumes the fetch.
   */
  AudioItem pendingItem;
  private CacheSyncTask fetchTask;
  /**
   * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll offset in
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView, restored by a posted scrollTo after the text
   * is set.
   */
  int trackInfoScrollY;
  /**
   * True while the info dialog is on screen; its OK and cancel callbacks clear it, and onCreate
   * uses it to pick a zero maximum age for the playlist load.
   */
  boolean showingTrackInfo;

  /**
   * Background color for the control bar, taken from the toolbar swatch.
   */
  private int toolbarColor;

  /**
   * Taken from the binder in onServiceConnected and nulled in onDestroy; most methods check it for
   * null before use.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Each receiver field is non-null exactly while it is registered: onStart registers only null
   * ones and onStop unregisters and nulls them, so a receiver is never registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set from the return value of bindService in onStart and to true again on connection; onStop
   * unbinds only when it is set.
   */
  private boolean cacheBound;

  /**
   * Created with the activity, so posted runnables run on its main thread; showTrackInfo uses it
   * because it is called from background task listeners.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation read once in onCreate.
   */
  private int rotation = -1;

  //////////////////////////////////////
  ////////// Overridden methods
  //////////////////////////////////////

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio319017_activity_title);
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable()
	{
		// Delegates to the shared static ParentChecker with a fixed style key.
		return activityHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
    return false;
  }

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	protected void onUserLeaveHint()
	{
  }

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A color of -1 means no swatch color was found, so the control bar keeps its background;
	 * applyThemeColors still runs, and an accent of -1 makes it read the color from the toolbar
	 * theme.
	 */
	@Override
  protected void onToolbarSwatchReady(int color, int accentColor)
  {
    if (color != -1)
    {
      toolbarColor = color;
      // The ViewStub with this id was inflated in onCreate with no inflated id, so this lookup can
      // return null, in which case the background is left alone.
      final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
	}

	/** Broadcast receiver for audio player events */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Runs on the main thread for each player broadcast. Events are dropped unless the service
		 * holds a playlist matching ours, so playback of another playlist never moves this
		 * screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
      final String action = intent.getAction();
      if (isPlayingCurrentPlaylist() == false)
      {
        return;
      }
			if (STATE_CHANGED_ACTION.equals(action))
			{
        final String stateText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Enum.valueOf throws on a null or unknown name, so the service must always send this
        // extra with a PlaybackState constant name.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state)
        {
          // Preparing shows the pause button at once, resets the bar and time to zero and shows
          // the now-playing text before audio starts.
          case Preparing:
          {
            if (audioService != null)
            {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped:
          {
            // seekBar may have been nulled by onStop, so it is looked up again here.
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              // The seekbar stays enabled so that it can still be used to start playing again.
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // Clears the title when stopping unless it already shows the no_track text, which
            // stays as a hint.
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
            {
              setTitleText("");
            }
            break;
          }
          case Playing:
          {
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          }
          default:
          {
            break;
          }
        }
        // The adapter is redrawn for every state change so the row marking the playing track
        // follows the new state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
			else if (POSITION_CHANGED_ACTION.equals(action))
			{
        if (seekBar != null)
        {
          // Position is in the same unit as the seek bar's maximum, which updateSeekBar sets from
          // getDuration, so setProgress can take it directly.
          final int pos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
			}
			else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
      {
        String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
        // A null or empty text falls back to the no_track string, so the title is never left blank
        // by this broadcast.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
        {
          // Don't show the text when stopped after the initial track title.
          if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
          {
            text = "";
          }
        }
        setTitleText(text);
      }
			else if (TRACK_CHANGED_ACTION.equals(action))
      {
      }
			else if (ERROR_ACTION.equals(action))
      {
        final String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
        // A broadcast without a message leaves the title unchanged.
        if (errorMessage != null)
        {
          setTitleText(errorMessage);
        }
      }
		}
  }

  /**
   * Registered in onStart for the set and error results of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (!RINGTONE_SET_ACTION.equals(action))
      {
        RINGTONE_ERROR_ACTION.equals(action);
      }
    }
  }

  /**
   * Handles replies to startPlaylistLoad, expandPlaylist and savePlaylist. For LOADED and EXPANDED
   * the persisted shuffle and repeat modes are applied to the new playlist, which is then synced
   * to the service, shown and marked in the indicators.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (PLAYLIST_LOADED_ACTION.equals(action))
      {
        // samePlaylist ends false when there is no service or when the service holds a playlist
        // that does not match ours, and true when the service holds none or a matching one; so
        // when it is true audioService is non-null.
        boolean samePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false)
        {
          samePlaylist = false;
        }
        // The modes are read from preferences before the swap, so the user's saved choice
        // overrides whatever the loaded playlist carried.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio319017_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing before the refresh lets the new playlist take the service's current index and
          // state, so the list highlights the right row on its first draw.
          syncPlaybackPlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // Saving hands the merged playlist, with the applied modes, back to the manager as its
          // current playlist.
          savePlaylist();
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // After a reload the time view resumes blinking if playback of this playlist is paused.
          if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              startTimeBlink();
            }
          }
        }
      }
      else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
      {
        // No saved playlist was usable, so it is rebuilt from the resource arrays; the manager
        // answers with PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if (PLAYLIST_EXPANDED_ACTION.equals(action))
      {
        // Same steps as LOADED except saving, because expandPlaylist already asks the manager to
        // save after expanding.
        boolean samePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false)
        {
          samePlaylist = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio319017_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaybackPlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs even when no playlist came back, so the refresh spinner never stays on after an
        // expansion reply.
        stopRefreshAnimation();
      }
      else if (PLAYLIST_SAVED_ACTION.equals(action))
      {
      }
      else if (PLAYLIST_ERROR_ACTION.equals(action))
      {
        final String statusStr = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // Enum.valueOf throws on a name that is not a PlaylistStatus constant.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              break;
            }
            // Only expansion starts the refresh animation, so only an expansion error stops it
            // here.
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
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
	 * Binding callback for AudioService. The binder is cast to ServiceBinder and the service
	 * object is taken from its reference, which requires the service to run in this process.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      final ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Called once the service is known, because before this updateSeekBar finds no service and
      // disables the bar.
      updateSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startTimeBlink();
      }

      if (playlist != null && audioService != null)
      {
        final Playlist serviceList = audioService.getPlaylist();
        // If the service has no playlist or an empty one, give it ours and start at the beginning.
        if (serviceList == null || serviceList.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Otherwise, if it's the same playlist, use the one held by the service.
        else
        {
          if (playlist.matches(serviceList))
          {
            // Adopting the service's instance makes this screen and the player share one current
            // index and playback state, and the adapter is switched to it so rows reflect the
            // player.
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        // A refresh requested before the connection existed is carried out now by playing the
        // first row.
        if (pendingRefresh)
        {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService stays set, so later calls still reach the old
      // object until onDestroy nulls it.
      serviceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService; CacheSyncTask starts only after cacheService is
   * assigned, because its background step reads that field from this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      final ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      // Queues a fixed cache data file name in the cache service before the sync pass runs.
      cacheService.queueFile("Audio319017_cache.dat");
      cacheSyncTask = new CacheSyncTask(Audio319017.this);
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      fetchTask = null;
    }
  };

  /**
   * Each tick applies blinkVisible and then flips it; it starts false, so the first tick hides the
   * time, the second shows it, and so on until stopTimeBlink.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
    });

  //////////////////////////////////////
  ////////// Miscellaneous methods
  //////////////////////////////////////

  private static String getEventName()
  {
    // Lowercases the prefix and appends a suffix: "Audio" gives "audio_event".
    return EVENT_PREFIX.toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display string; any other value throws
   * IllegalArgumentException, and callers here only pass the three RingtoneManager constants.
   */
  private String getRingtoneTypeName(int type)
  {
    int nameId = -1;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        nameId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        nameId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        nameId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(nameId);
  }

  /**
   * Builds "title (album, artist, year)" from whichever parts are non-empty, then wraps it in the
   * listening_to string. For example title "Song", no album, artist "Band", year "1999" gives
   * "Song (Band, 1999)"; with no title the URI alone is used.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      final String title = item.title;
      if (title != null && title.length() > 0)
      {
        nowPlaying = title;
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean haveAlbum = album != null && album.length() > 0;
        final boolean haveArtist = artist != null && artist.length() > 0;
        final boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear)
        {
          nowPlaying = title + " (";
          if (haveAlbum)
          {
            nowPlaying += album;
            if (haveArtist)
            {
              nowPlaying += ", " + artist;
            }
            if (haveYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (haveArtist)
          {
            nowPlaying += artist;
            if (haveYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (haveYear)
          {
            nowPlaying += year;
          }
          nowPlaying += ")";
        }
        // The URI is appended after a space only in the titled branch and only for shareable
        // items.
        if (item.isShareable())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
      else
      {
        final String url = item.uri;
        if (url != null && url.length() > 0)
        {
          nowPlaying = item.uri;
        }
      }
    }

    // Formatting always runs, so even a null item or an empty text comes back as a non-empty
    // listening_to string.
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads a content ad into the contentAdLayout container once the delayed ad load fires.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Dispatches by view id. Play, pause and stop go to the service as intents via startService,
   * while previous and next only move the local cursor when the service is not playing this
   * playlist.
   */
  public void onClick(View v)
  {
    if (v != null)
    {
      final int viewId = v.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          // The service is handed this playlist first, so the track index in the intent refers to
          // our rows; with no playlist index 0 is sent.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          // An explicit intent with the service's own action string and class, delivered through
          // startService so the command runs even if binding ends.
          final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev)
      {
        // With the service playing this playlist it moves tracks itself; otherwise only the
        // playlist cursor moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Toggles between the two shuffle modes; setShuffleMode persists the choice and shows the
        // toast.
        final Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and announced
        // by setRepeatMode.
        final Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored, so a click the adapter cannot map to a row does nothing.
    if (position >= 0)
    {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The menu group id names the action and the item id carries the row position, which
   * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12
   * download, 13 cancel download, 19 delete download.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      final AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, so devices with PHONE_TYPE_NONE never see it.
      if (ringtoneEnabled && isPhoneAvailable())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Download entries appear only for cacheable tracks that are not live streams and only while
      // the cache service is bound; the cache state then picks exactly one of cancel, delete or
      // download.
      if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null)
      {
        final CacheItem cacheItem = cacheService.getItem(item.uri);
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
        {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (cacheItem.saved)
        {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else
        {
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  /**
   * Moves the playlist cursor to the row, then plays it only if the adapter has an item there and
   * the service is known; otherwise the cursor move is the only effect.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      item = adapter.getItem(position);
    }
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, position);
      startService(intent);
      // Nulling titleView makes the next updateSeekBar look it up again and show the service's
      // now-playing text, since that step runs only while titleView is null.
      titleView = null;

      // audioService can still be set after onServiceDisconnected cleared serviceBound, so the
      // play intent is also used to bind again.
      if (serviceBound == false)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * The user returns from the write-settings screen; if the permission is now granted the stored
   * request resumes, otherwise the pending values are dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case WRITE_SETTINGS:
      {
        if (canWriteSettings())
        {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1)
          {
            setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
      }
      default:
      {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set by onCreateContextMenu; -1 marks an item this screen did
    // not add, which goes to the base class.
    final int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    switch (groupId)
    {
      // Stores the track and shows the wait dialog; onPrepareDialog for that dialog starts the
      // actual fetch from pendingItem.
      case 6:
      {
        // Track info
        if (playlist != null)
        {
          final AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            track.type.isLiveStream();
            pendingItem = track;
            showDialog(DIALOG_TRACK_INFO_WAIT);
          }
        }
        return true;
      }
      // Write-settings access is checked first; setSoundWithPermission then checks the storage
      // permission before setting the sound.
      case 1:
      {
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(RINGTONE_REQ, position);
          }
          else
          {
            showWriteSettingsPrompt(RINGTONE_REQ, position);
          }
        }
        return true;
      }
      case 2:
      {
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(NOTIFICATION_REQ, position);
          }
          else
          {
            showWriteSettingsPrompt(NOTIFICATION_REQ, position);
          }
        }
        return true;
      }
      case 3:
      {
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(ALARM_REQ, position);
          }
          else
          {
            showWriteSettingsPrompt(ALARM_REQ, position);
          }
        }
        return true;
      }
      case 4:
      {
        // Share
        if (shareEnabled)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            final AudioItem track = playlist.getItem(position);
            if (track != null)
            {
              final String text = buildNowPlayingText(track);
              // Falls back to the generic app-name text when the built text is empty, then sends a
              // plain-text ACTION_SEND.
              final String shareText = text.length() == 0
                  ? getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId)) : text;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        return true;
      }
      // Download and play: the autoplay flag is true here, both on the direct call and in the
      // fallback intent's EXTRA_AUTOPLAY.
      case 11:
      {
        // Download and play
        if (playlist != null)
        {
          final AudioItem track = playlist.getItem(position);
          if (track != null && track.isCacheable() && !track.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(track.uri, false, true);
            }
            else
            {
              final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, track.uri);
              intent.putExtra(EXTRA_AUTOPLAY, true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        return true;
      }
      // Download without autoplay; returns right after the direct call so the intent fallback is
      // used only without a bound cache service.
      case 12:
      {
        // Download
        if (playlist != null)
        {
          final AudioItem track = playlist.getItem(position);
          if (track != null && track.isCacheable() && !track.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(track.uri, false, false);
              return true;
            }
            final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_FROM_URI, track.uri);
            intent.putExtra(EXTRA_AUTOPLAY, false);
            startService(intent);
            return true;
          }
        }
        return true;
      }
      // Cancelling needs the bound service because no intent action for it is defined here.
      case 13:
      {
        // Cancel download
        if (playlist != null && cacheService != null)
        {
          final AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            cacheService.cancelDownload(track.uri);
            return true;
          }
        }
        return true;
      }
      // Both groups start playback of the row the same way as a row click.
      case 14:
      case 15:
      {
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      // Pause and stop apply only when the row is the current track of the playlist the service
      // holds, so acting on another row does nothing.
      case 16:
      {
        // Pause
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      }
      case 17:
      {
        // Stop
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      }
      // For the row the player is on, playback seeks to zero and the stored progress resets; for
      // other rows only the stored cache progress resets. The list redraws only if something
      // changed.
      case 18:
      {
        // Rewind to the start
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      // Deletes the cached copy directly when the cache service is bound, otherwise through an
      // ACTION_CACHE_DELETE intent.
      case 19:
      {
        // Delete the cached file
        if (playlist != null)
        {
          final AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(track.uri);
              return true;
            }
            final Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_FROM_URI, track.uri);
            startService(intent);
            return true;
          }
        }
        return true;
      }
      default:
      {
        return super.onContextItemSelected(item);
      }
    }
  }

  ////////////////////
  ////////// Track info processing
  ////////////////////

  private boolean isNewHtml(String html)
  {
    // True only for a non-null value that differs from lastBadHtml; null gives false, so a live
    // stream with a null URI skips the fetch.
    boolean isNew = false;

    if (html != null)
    {
      if (html.equals(lastBadHtml) == false)
      {
        isNew = true;
      }
    }

    return isNew;
  }

  /**
   * Called from the info task listeners. The task fields are cleared at once, and all UI work is
   * posted to the handler so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata result)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          // The wait dialog is removed, not just dismissed, so the next showDialog creates it
          // afresh.
          removeDialog(DIALOG_TRACK_INFO_WAIT);
          final String lineSep = System.getProperty("line.separator");
          // Real metadata adds the song title below the track title, separated by a blank line,
          // and builds the stream status block; the reference comparison with
          // TrackMetadata.empty() sends that sentinel to the plain branch.
          if (result != null && result != TrackMetadata.empty())
          {
            if (result.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // Any non-zero online value counts as online.
            trackInfoShoutcast = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += lineSep
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                + getString(R.string.metadata_bitrate, result.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Album, artist and year are always cleared, so onPrepareDialog hides those rows.
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Reset so a newly shown dialog opens at the top instead of at a previous dialog's
          // scroll offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }});
    }
  }

  /**
   * Hands newPlaylist to the service while keeping playback on the same track. If the service
   * holds a different playlist, it returns early and the service keeps its own list. The top
   * comparison is by identity with newPlaylist, so a service already holding it keeps its index.
   */
  private void syncPlaybackPlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      final Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.prepare();
        // When the service already holds this exact instance the index search is skipped, but the
        // state copy and setPlaylist below still run.
        if (serviceList != newPlaylist)
        {
          if (!serviceList.matches(newPlaylist))
          {
            return;
          }
          // Find the track that the service is on within the new playlist.
          int index = serviceList.getCurrentIndex();
          // The service's index is trusted only if its item is the service's current item;
          // otherwise the current item is searched in the new list, first as an item and then by
          // URI. For example, service index 2 whose item differs from the current one, found at
          // row 5 by URI, gives index 5.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
          {
            final AudioItem current = audioService.getCurrentItem();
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
          // A -1 from the searches fails isValidIndex, so the new list keeps its own cursor.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the new list draws the right row status.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // When the service had no playlist, it still receives the new one, without any index or
      // state sync.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Picks share text in order: the prepared service's now-playing text plus a shareable URI, then
   * the playlist's current item, then a generic text with the app name. For example, a prepared
   * service playing "Song" gives the listening_to text for "Song".
   */
  private void sharePlaylist()
  {
    String nowPlaying = "";
    if (audioService != null && audioService.isPrepared())
    {
      String title = audioService.getNowPlayingText();
      // The no_track placeholder is not shared as a title.
      if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
      {
        nowPlaying = getString(R.string.listening_to, title);
      }
      final AudioItem track = audioService.getCurrentItem();
      if (track != null && track.isShareable())
      {
        if (nowPlaying.length() > 0)
        {
          nowPlaying += " ";
        }
        nowPlaying += track.uri;
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
    }

    // If nothing is playing, use the generic text.
    if (nowPlaying.length() == 0)
    {
      nowPlaying = Audio319017.this.getString(R.string.listening_to, ResourceUtils.getAppName(Audio319017.this, Audio319017.this.appNameResId));
    }

    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
    startActivity(shareIntent);
  }

  /**
   * Applies the mode to our playlist and to the service's, then updates the icon, persists the
   * mode and shows the message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null)
    {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null)
    {
      serviceList.shuffleMode = shuffleMode;
      // The service's list is shuffled only if its order differs from ours; when both are the same
      // instance, our shuffle already covered it, so it is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || serviceList.hasSameOrder(playlist) == false))
      {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Key read back by getShuffleMode; commit writes synchronously before returning.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Shuffle keeps the current drawable with the accent tint; sequential and any other mode reset
   * the drawable and use the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
  {
    final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      int tint;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = tintColor;
          break;
        }
        case SHUFFLE:
        {
          tint = accentColor;
          break;
        }
        default:
        {
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = tintColor;
          break;
        }
      }
      shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The service gets the mode even when this screen has no playlist, and the indicator and
    // preference follow either way.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Key read back by getRepeatMode.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the accent
   * color and OFF with the inactive tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
  {
    final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      int tint = tintColor;
      switch (repeatMode)
      {
        case OFF:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
        case ONE_TRACK:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint = accentColor;
          break;
        }
        case ALL_TRACKS:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          tint = accentColor;
          break;
        }
        default:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
      }
      repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both indicators are drawn from the persisted modes, not from the playlist fields.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void startTimeBlink()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  private void stopTimeBlink()
  {
    // Only stops when the time view is known, and forces it visible since the blinker may have
    // left it hidden.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The playlist is set as the manager's static current playlist before the SAVE intent starts,
   * because the manager reads it from there; PLAYLIST_SAVED comes back by broadcast.
   */
  private void savePlaylist()
  {
    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.SAVE",
        null, this, Audio319017_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    Audio319017_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the manager an empty shell playlist with id, modes and class name through the static
   * field, plus the resource array ids as extras, so the manager builds and saves the tracks and
   * replies with PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio319017_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = PLAYLIST_ID;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio319017_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319017_track_files);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319017_track_titles);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319017_track_descriptions);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319017_track_types);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh spinner now, or defers it until the menu exists.
    updateRefreshVisibility();
  }

  /**
   * Visibility is decided from both the argument and whether the service plays this playlist; for
   * example playing=true while the service plays another playlist still shows the play button.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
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
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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

  private void applyThemeColors(int accent)
  {
    // -1 asks for the toolbar theme's primary color; if there is no toolbar theme, accentColor
    // keeps its previous value.
    if (accent == -1)
    {
      int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarStyleResId != 0)
      {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
      }
    }
    else
    {
      accentColor = accent;
    }
    // tintColor defaults to the accent and becomes the theme's inactive variant of it when a
    // toolbar theme exists; the shuffle and repeat indicators use it.
    tintColor = accentColor;
    int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (toolbarStyleResId != 0)
    {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), accentColor);
    }

    // Local variables shadow the cached view fields, so coloring here leaves those fields as they
    // were.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(accentColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(accentColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(accentColor);
    }
  }

  /**
   * True only when the service exists and holds a playlist matching ours; it does not check
   * whether audio is playing.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Sets ringtone, notification sound, etc. if permission is granted. If not granted, an
   * asynchronous callback will make the call again if permission is successfully obtained.
   * @param requestCode
   * @param ringtoneType
   */
  private void setSoundWithPermission(final int requestCode, final int ringtoneType)
  {
    // Stored first so the dialog and permission callbacks, which run later, know which sound and
    // row to use.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio319017.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system advises a rationale, a confirm dialog explains it before asking; OK
      // requests the permission and cancel drops the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio319017.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        final String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // pendingRequestCode doubles as the permission request code, which
                // onRequestPermissionsResult maps to a ringtone type.
                ActivityCompat.requestPermissions(Audio319017.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                break;
              }
              default:
              {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(Audio319017.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
      }
    }
    else
    {
      // With the permission held, the sound is set at once; ringtoneType carries the row index
      // into setRingtoneOrSound.
      switch (requestCode)
      {
        case RINGTONE_REQ:
        {
          setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case NOTIFICATION_REQ:
        {
          setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case ALARM_REQ:
        {
          setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
        {
          break;
        }
      }
      // Pending values are cleared only in the granted path, since the other paths finish in
      // callbacks.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Both buttons go to the same listener, which tells them apart by which; dismissing by back or
   * outside touch goes to cancelListener.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
      .setPositiveButton(getString(android.R.string.ok), clickListener)
      .setNegativeButton(getString(android.R.string.cancel), clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * The manager replies PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 for maxAge when
   * track info is showing or pending, and DAY_AGE otherwise.
   */
  private void startPlaylistLoad(long maxAge)
  {
    final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319017.PlaylistManager.action.LOAD",
        null, this, Audio319017_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void setTitleText(final String text)
  {
    // statusText is set even when the view is missing, so the text can still be saved and
    // restored.
    statusText = text;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(final String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(final String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Looks the seek bar up again on every call. It is enabled only while the service plays this
   * playlist; when prepared, its maximum is the duration and its progress the position, with -1
   * shown as 0:00.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null)
          {
            setTitleText(audioService.getNowPlayingText());
          }
          String temp = "";
          int millisecs = audioService.getPosition();
          if (millisecs != -1)
          {
            seekBar.setProgress(millisecs);
            temp = TimeFormatter.format(millisecs);
          }
          else
          {
            seekBar.setProgress(0);
            temp = "0:00";
          }
          setCurrentTimeText(temp);
          temp = "0:00";
          millisecs = audioService.getDuration();
          if (millisecs != -1)
          {
            temp = TimeFormatter.format(millisecs);
          }
          setTotalTimeText(temp);
          if (audioService.isPlaying())
          {
            // progressUpdater reposts itself every second while the service keeps playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            // Only user drags seek, so the bar's own setProgress calls never cause a seek; the
            // time label follows the drag even when the service plays another playlist.
            if (fromUser == true)
            {
              if (audioService != null)
              {
                if (isPlayingCurrentPlaylist())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // audioService is non-null here, since this branch requires isPlayingCurrentPlaylist.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  private Runnable progressUpdater = new Runnable()
  {
    // Updates the bar and time label once and reschedules itself for one second later only while
    // playing, so the chain ends on pause or stop.
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          final int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state and
   * current index, in the activity's private preferences; refreshPlaylistView reads listIndex
   * back.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePos == RecyclerView.NO_POSITION)
      {
        firstVisiblePos = 0;
      }

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisiblePos);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A named preferences file separate from getPreferences, holding the PLAYLIST_MODE and
   * REPEAT_MODE keys.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws on an unknown stored
   * name. The playlist and service fallbacks are reached only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeStr);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getShuffleMode with key REPEAT_MODE and default OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Checks in order external storage, playlist, a valid row, a non-live track and, for ringtones
   * only, telephony, showing a toast at the first failure; otherwise SetRingtoneService gets the
   * item, the playlist folder and the type.
   */
  private void setRingtoneOrSound(int trackIndex, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(Audio319017.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            // Notification and alarm sounds are allowed without telephony; only the ringtone needs
            // it.
            if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
            {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else
            {
              Toast.makeText(Audio319017.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else
        {
          Toast.makeText(Audio319017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio319017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(Audio319017.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    // Before API 23 writing system settings needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Stores the pending request, then asks for confirmation; OK opens the system write-settings
   * screen for this package, whose result returns to onActivityResult under WRITE_SETTINGS.
   */
  private void showWriteSettingsPrompt(final int requestCode, final int ringtoneType)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            // Show the system settings screen for this app.
            final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
            startActivityForResult(settingsIntent, WRITE_SETTINGS);
            break;
          }
          default:
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    final String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, clickListener, cancelListener);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced to always show with an icon, or removed.
    if (shareOnActionBar)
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
    // A refresh requested before the menu existed is replayed once refreshItem is found.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        updateRefreshVisibility();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise progressWhenReady is
   * set so onCreateOptionsMenu starts it later.
   */
  private void updateRefreshVisibility()
  {
    boolean progress = false;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    else
    {
      progress = true;
    }
    progressWhenReady = progress;
  }

  private void stopRefreshAnimation()
  {
    // Also clears progressWhenReady, so a deferred start is cancelled too.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // The scroll position and current track are saved before the expansion replaces the
        // playlist.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case R.id.share:
      {
        sharePlaylist();
        break;
      }
      // The shuffle entries leave handled false, so the base class also receives the item after
      // the mode is set.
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
      case R.id.repeat_mode_off:
      {
        // Repeat entries act only with a playlist; without one the item goes to the base class.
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
      case R.id.goto_current_track:
      {
        // Always shows the no-current-track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    // The base class is called first, which sets the content view that all findViewById calls
    // below need.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio319017_activity_title);
    final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null)
    {
      // The included layout's root is <merge>, so the stub keeps no inflated id.
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      // A null from inflate hides the stub so no empty space is left.
      if (controls.inflate() == null)
      {
        controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Changes in content do not change the layout size of the RecyclerView.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1)
    {
      appNameResId = ResourceUtils.getAppNameResId(this);
    }

    boolean trackInfoPending;
    // trackInfoPending is true when the info dialog was showing or a fetch was in flight, which
    // later selects a zero maximum playlist age.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;

      // Keys here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }

    pendingRefresh = false;

    // When the manager is idle, an expandable playlist is loaded from the saved file, and a plain
    // one is built straight from the resource arrays and shown at once.
    if (Audio319017_PlaylistManager.isLoading(this) == false)
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio319017_track_types, R.array.Audio319017_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DAY_AGE : 0L);
      }
      else
      {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio319017_track_files,
            R.array.Audio319017_track_titles, R.array.Audio319017_track_descriptions,
            R.array.Audio319017_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // While the manager is busy its reply will arrive by broadcast; the flags are recomputed
      // only on a fresh start, since restored state already has them, and the spinner resumes if
      // it is expanding.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio319017_track_types, R.array.Audio319017_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio319017_PlaylistManager.isExpanding(this))
      {
        updateRefreshVisibility();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Start ads here.
    AdManager.loadContentAd(Audio319017.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // Theme-derived colors are applied now; onToolbarSwatchReady applies swatch colors later.
    applyThemeColors(-1);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart()
  {
    // Binds the player once, binds the cache service, registers the receivers and then updates the
    // seek bar.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (serviceBound == false && bindRequested == false)
    {
      bindRequested = true;
      // The START action intent only binds here; the flags keep a bind in progress from being
      // repeated.
      final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (cacheBound == false)
    {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
      filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
      filter.addAction(POSITION_CHANGED_ACTION);
      filter.addAction(TRACK_CHANGED_ACTION);
      filter.addAction(ERROR_ACTION);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
      filter.addAction(RINGTONE_ERROR_ACTION);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
      filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
      filter.addAction(PLAYLIST_SAVED_ACTION);
      filter.addAction(PLAYLIST_EXPANDED_ACTION);
      filter.addAction(PLAYLIST_ERROR_ACTION);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll position and current track on every pause, so they persist even if the
    // activity is killed afterwards.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  {
    // Runs every time a dialog is shown: for the info dialog it fills the text views, and for the
    // wait dialog it starts the metadata fetch.
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView view;
          View labelView;
          view = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (view != null)
          {
            // An empty title shows the track_has_no_title string instead.
            view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          labelView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          view = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each field controls a heading, divider and text triplet, shown together when the field
          // is non-empty and all set to GONE otherwise.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null)
            {
              view.setText(trackInfoArtist);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          view = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null)
            {
              view.setText(trackInfoAlbum);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          view = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null)
            {
              view.setText(trackInfoYear);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null)
            {
              view.setText(trackInfoShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          view = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (view != null)
            {
              view.setText(trackInfoDescription);
              view.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                // The scroll is posted so it runs after the new text has been laid out.
                scroll.post(new Runnable() {
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
              }
            }
          }
          else
          {
            if (labelView != null)
            {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_TRACK_INFO_WAIT:
      {
        // Live streams use StreamMetadataTask unless their URI equals lastBadHtml, which shows
        // empty metadata immediately; other tracks use AssetInfoTask for bundled assets or
        // StreamInfoTask for a URI.
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (isNewHtml(item.uri))
            {
              pendingItem = item;
              final Audio319017MetadataListener callback = new Audio319017MetadataListener(this, item);
              final StreamMetadataTask downloader = new StreamMetadataTask(callback);
              infoTask = downloader;
              downloader.execute(new String[] {item.uri});
            }
            else
            {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else
          {
            pendingItem = item;
            final Audio319017TrackInfoListener callback = new Audio319017TrackInfoListener(this, item);
            if (item.isAsset())
            {
              final AssetInfoTask task = new AssetInfoTask(callback);
              infoTask = task;
              try
              {
                final String folder = playlist != null ? playlist.folder : null;
                // Joins the playlist folder and URI: folder "sounds" and URI "a.mp3" give
                // "sounds/a.mp3"; a null or empty folder uses the URI alone.
                final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, task state is cleared and a task is posted that
                // shows the info for the item without a fetch.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Audio319017ShowTrackInfoTask(this, item));
                }
              }
            }
            else
            {
              final StreamInfoTask task = new StreamInfoTask(callback);
              infoTask = task;
              task.execute(new String[] {item.uri});
            }
          }
        }
        else
        {
          // With no pending item, for example after a failed restore, an error task is posted
          // instead.
          if (handler != null)
          {
            handler.post(new Audio319017TrackInfoErrorTask(this));
          }
        }
        break;
      }
      default:
      {
        break;
      }
    }
  }

  /**
   * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;

        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            itemId = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            break;
          }
        }
        item = subMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // pendingRingtoneType holds the row index stored by setSoundWithPermission; for the three
    // codes the sound is set only on a grant, and any other code goes to the base class.
    switch (requestCode)
    {
      case RINGTONE_REQ:
      {
        // An empty result array means the request was interrupted and is treated as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_REQ:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_REQ:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Pending values are cleared whatever the outcome.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Called once per id until removeDialog; the info dialog's OK and cancel clear
    // showingTrackInfo, so it is not restored after recreation.
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case DIALOG_TRACK_INFO_WAIT:
      {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the wait dialog stops the fetch and removes the dialog, so no info dialog
            // follows.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_WAIT);
            }
          }
        });
        dialog = progress;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The blinker and any info task are stopped, and audioService is nulled so callbacks arriving
    // later skip their service calls.
    blinker.stop();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists refresh on restart: an EXPANDED status expands again and a SAVED
    // status reloads with a one-day maximum age.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio319017_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(DAY_AGE);
      }
    }
  }

  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The first call creates the adapter with this activity as its click and context-menu
    // listener; later calls swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319017);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        // Restores the scroll position saved by savePlaybackState.
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (pendingRefresh && playlist != null && audioService != null)
    {
      final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
      // A requested refresh plays the first row only if the service is stopped, or paused on a
      // different playlist.
      if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
      {
        playTrackAt(0);
      }
      pendingRefresh = false;
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves only when the manager is neither saving nor expanding, so a running operation is not
    // raced.
    if (playlistExpandable && !Audio319017_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when a bind was only requested as well, since bindService was already called then.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clears view references and the refresh animation; they are looked up or restarted when the
    // screen returns.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration-change restart; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    // Keys written here must match those read in onCreate.
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null)
      {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reconciles cache entries with the playlist and the player. doInBackground reads the owner's
   * playlist and services once, off the main thread. onPostExecute redraws the list on the main
   * thread when anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Activity whose playlist, cache service and player fields are read in doInBackground.
     */
    Audio319017 owner;

    public CacheSyncTask(Audio319017 activity)
    {
      super();
      owner = activity;
    }

    @Override
    protected void onPostExecute(Object result)
    {
      // doInBackground returns a Boolean, so the cast holds; nothing is redrawn after cancellation
      // or when nothing changed.
      boolean playlistChanged = ((Boolean)result).booleanValue();
      if (isCancelled() == false && playlistChanged)
      {
        if (owner.recyclerView != null)
        {
          final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected Object doInBackground(Object... args)
    {
      // Fields are copied once, so the whole pass works on one snapshot even if the activity swaps
      // them meanwhile.
      final Playlist playlist = owner.playlist;
      final AudioCacheService cache = owner.cacheService;
      final AudioService audioService = owner.audioService;
      boolean playlistChanged = false;

      if (playlist != null && cache != null)
      {
        // The saved-file check runs only while NetworkUtils.isCacheAvailable() is true, and queued
        // downloads start only while NetworkUtils.isDownloadAllowed() is true.
        final boolean onWifi = NetworkUtils.isCacheAvailable();
        final boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

        if (audioService != null)
        {
          final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
          // Rows compare against the service's current item only when the service plays this
          // playlist; otherwise they compare against AudioItem.empty().
          AudioItem player = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int num = playlist.size();
          // The loop checks isCancelled on each row, so onStop's cancel ends the pass early.
          for (int i = 0; i < num && isCancelled() == false; ++i)
          {
            String filename = null;
            final AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              boolean entityPlaying = false;
              filename = item.uri;
              entityPlaying = item.matches(player);
              if (cache.containsItem(filename))
              {
                CacheItem cacheItem = cache.getItem(filename);
                if (cacheItem.saved)
                {
                  // A saved entry whose file is gone is marked unsaved; for example a saved track
                  // whose cache path no longer exists becomes unsaved and the list is redrawn.
                  boolean fileExists = (onWifi && cache != null && filename != null && filename.length() > 0 ? new File(cache.getPath(filename)).exists() : false);
                  if (onWifi && fileExists == false)
                  {
                    cache.setSaved(filename, false);
                    playlistChanged = true;
                  }
                }
                final CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only for cacheable, non-live tracks.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && item.type.isLiveStream() == false)
                  {
                    cache.download(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  // A PLAYING or STREAMING entry that is not the player's current track is reset
                  // to STOPPED.
                  if (samePlaylist == false || entityPlaying == false)
                  {
                    cache.setStatus(filename, CacheItem.CacheState.STOPPED);
                    playlistChanged = true;
                  }
                }
              }
              // The player's current row gets STREAMING, PLAYING or PAUSED from the service; when
              // the service is in none of these states the entry is left unchanged.
              if (samePlaylist && entityPlaying)
              {
                boolean entityPlayed = false;
                CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                  entityPlayed = true;
                }
                else if (audioService.isPaused())
                {
                  newState = CacheItem.CacheState.PAUSED;
                  entityPlayed = true;
                }
                if (entityPlayed)
                {
                  cache.setStatus(filename, newState);
                  playlistChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the player only the saved-file check runs, since no row can be current.
          final int num = playlist.size();
          for (int i = 0; i < num && isCancelled() == false; ++i)
          {
            final AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              final String filename = item.uri;
              if (cache.containsItem(filename) && cache.getItem(filename).saved)
              {
                final boolean fileExists = (onWifi && cache != null && filename != null && filename.length() > 0 ? new File(cache.getPath(filename)).exists() : false);
                if (onWifi && fileExists == false)
                {
                  cache.setSaved(filename, false);
                  playlistChanged = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        final AudioCacheService service = owner.cacheService;
      }

      // Boxed result passed to onPostExecute.
      return new Boolean(playlistChanged);
    }

    /**
     * After cancellation onPostExecute is not called, and this empty override makes the cancel end
     * without a redraw.
     */
    @Override
    protected void onCancelled() {}
  }

}
