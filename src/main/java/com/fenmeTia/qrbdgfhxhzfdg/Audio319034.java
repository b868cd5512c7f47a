/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback in AudioService partly through direct calls on the bound
 * instance and partly through action intents sent with startService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio319034_PlaylistManager to load or expand it,
 * and that answer comes back by broadcast to PlaylistManagerReceiver, which installs the playlist
 * and reconciles it with the service's. onStart binds AudioService and AudioCacheService and
 * registers three receivers; onStop saves, unbinds and unregisters them, so callbacks must cope
 * with either service being absent. Whether this playlist is the one the service plays
 * (isPlaylistActive) gates seeking, transport routing and every player status broadcast. Shuffle
 * and repeat modes are kept in a shared preferences file and copied into both playlists whenever
 * they change.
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
 * Acts as the click listener for the transport and indicator buttons, and as the item-click and
 * context-menu listener that PlaylistAdapter calls with a list position.
 */
public class Audio319034
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Request code for the system write-settings screen; onActivityResult matches on this constant,
   * while the positive button in requestWriteSettingsPermission passes the literal 50, so the two
   * values must stay equal.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static boolean sFirstRun = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
   * with the key "material".
   */
  private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
  /**
   * Vertical scroll offset of the track info dialog; it is captured and saved only while that
   * dialog is showing, reset to 0 whenever new info arrives, and reapplied by a posted scrollTo in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the texts of track info dialog 2; applyTrackMetadata fills them and
   * onPrepareDialog hides any section whose string is null or empty. They go through the instance
   * state so a recreated activity can redraw the dialog without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means a fetch is running. It is parcelled on save
   * so onCreate knows a reload is due, and cleared by showTrackInfo, by cancelling the progress
   * dialog and by an asset open failure.
   */
  AudioItem trackInfoItem;
  /**
   * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream URI compared in isNewHtmlUrl; when a stream's URI equals it, onPrepareDialog
   * skips the metadata request and shows empty metadata at once. It survives recreation under the
   * key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True while track info dialog 2 is meant to be visible; the OK button and cancel clear it,
   * onPrepareDialog fills the dialog only when it is set, and in onCreate it forces a zero cache
   * age for the playlist load.
   */
  boolean showingTrackInfo;
  /**
   * -1 until onCreate stores the app-name resource id, which both share paths use as a fallback
   * text.
   */
  int shareTextResId = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Pending sound request shared by the write-settings and storage-permission steps: the code is
   * the context-menu group (1 ringtone, 2 notification, 3 alarm) and the type is the playlist
   * index from the menu item id. Both are -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set only while the refresh action is enabled and the options menu exists; when it is null,
   * startRefreshAnimation records the request in refreshAnimating instead.
   */
  private MenuItem refreshMenuItem;
  /**
   * The view fields below are looked up lazily; onStop and playTrackAt null trackTitleView and
   * seekBar so the next use finds the current views again.
   */
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * Last status text, kept even when no title view exists so it can be saved and restored.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the same toast instead of
   * creating another.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Tint for controls in their on state; applyThemeColors recomputes it, and the shuffle and
   * repeat indicators switch between this and inactiveColor.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * The activity's own playlist. After onServiceConnected adopts the service's playlist, this may
   * be the very same object the service holds; matches() rather than identity decides whether it
   * is the one being played.
   */
  private Playlist playlist;
  /**
   * Asks for track 0 to start once both the playlist and the service exist; onServiceConnected or
   * refreshList consumes it and sets it back to false.
   */
  private boolean startPlaybackPending;
  private AudioService audioService;
  /**
   * serviceStarting is true from bindService until onServiceConnected runs; together with
   * serviceBound it prevents a second bind and tells onStop whether unbindService is needed.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Each of these starts false and gates one context menu entry and its handler.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareAsAction = false;
  /**
   * Holds the return value of bindService, so it turns true when the bind request is accepted,
   * before cacheConnection has delivered the service.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheObserver cacheObserver;
  /**
   * True when a refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts it later. Saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh action stays in the options menu; set from playlistExpandable.
   */
  private boolean refreshEnabled;
  /**
   * Result of Playlist.isExpandable on the track arrays; decides whether onCreate goes through the
   * playlist manager, whether onStop saves, and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Set while the activity is handing over a retained instance for a configuration change; onPause
   * clears it.
   */
  private boolean retainedForConfigChange;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Flips on every blink tick to alternate the current time view between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Created in the constructor, so it posts to the thread that constructed the activity; task
   * callbacks use it to get dialog work back onto that thread.
   */
  private final Handler uiHandler;
  /**
   * -1 until onCreate reads the display rotation.
   */
  private int lastRotation;
  
  private static String getEventName()
  {
    // Lower-cases the literal, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return sActivityHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio319034_activity_title);
  }
  
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int textColor)
  {
    // -1 means the swatch has no vibrant colour, so the music controls keep their background.
    if (vibrantColor != -1)
    {
      this.toolbarColor = vibrantColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    // Passes the text colour as the tint: applyThemeColors treats its argument as the active
    // colour, resolving one from the theme only when it is -1.
    applyThemeColors(textColor);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public Audio319034()
  {
    // Handler() binds to the constructing thread's Looper, so uiHandler runs posted work there.
    this.uiHandler = new Handler();
    this.lastRotation = -1;
  }
  
  /**
   * Connects to AudioService and reconciles playlists: a non-empty service playlist that matches
   * ours replaces ours so both share one object, an empty or missing one receives ours, and a
   * non-matching non-empty one is left alone with ours untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service instance; audioService must be set before
      // the calls below, which all read it.
      Audio319034.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio319034.this.serviceBound = true;
      Audio319034.this.refreshPlaybackControls();
      // A service already paused when we connect makes the current time blink right away.
      if (Audio319034.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        Audio319034.this.startBlinking();
      }
      if ((Audio319034.this.playlist != null) && (Audio319034.this.audioService != null))
      {
        Playlist peer = Audio319034.this.audioService.getPlaylist();
        if ((peer != null) && (peer.size() != 0))
        {
          if (Audio319034.this.playlist.matches(peer))
          {
            // Adopting the peer keeps the service's current index and state; the adapter is
            // switched to it so the list shows the service's position.
            Audio319034.this.playlist = peer;
            Audio319034.this.audioService.startIndex = 0;
            Audio319034.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio319034.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(peer);
            }
          }
        }
        else
        {
          // The service had nothing playable, so it takes our playlist without autoplay.
          Audio319034.this.audioService.setPlaylist(Audio319034.this.playlist);
          Audio319034.this.audioService.startIndex = 0;
          Audio319034.this.audioService.setAutoPlay(false);
        }
        // A playback request made before the service arrived is honoured now, starting at track 0.
        if (Audio319034.this.startPlaybackPending)
        {
          Audio319034.this.playTrackAt(0);
          Audio319034.this.startPlaybackPending = false;
        }
      }
      // Indicators are redrawn from the saved preferences after the service exists.
      Audio319034.this.refreshIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio319034.this.serviceBound = false;
    }
  };
  /**
   * On connect, queues the cache data file and starts a CacheSyncTask; cacheService is set first
   * because the task reads it from the activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service)
    {
      Audio319034.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio319034.this.cacheBound = true;
      // Queued before the sync task starts, so the task runs after the cache service has this file
      // in its queue.
      Audio319034.this.cacheService.queueFile("Audio319034_cache.dat");
      Audio319034.this.cacheSyncTask = new CacheSyncTask();
      Audio319034.this.cacheSyncTask.activity = Audio319034.this;
      Audio319034.this.cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio319034.this.cacheBound = false;
      Audio319034.this.cacheObserver = null;
    }
  };
  // Toggles the current time view on each tick while playback is paused
  private Blinker blinkController = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio319034.this.currentTimeView != null)
      {
        // Shows the view when blinkVisible is set, then flips the flag, so successive ticks
        // alternate; stopBlinking forces it visible again.
        if (Audio319034.this.blinkVisible) {
          Audio319034.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio319034.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio319034.this.blinkVisible = !Audio319034.this.blinkVisible;
      }
    }
  });
  /**
   * Ticks once a second while playing: each run reads the position, updates the bar and time text,
   * and reposts itself only if the service still reports playing, so pausing or stopping ends the
   * chain.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio319034.this.audioService == null) {
        return;
      }
      if (Audio319034.this.seekBar != null)
      {
        int position = Audio319034.this.audioService.getPosition();
        // -1 means no position is known, shown as "0:00".
        if (position != -1)
        {
          Audio319034.this.seekBar.setProgress(position);
          Audio319034.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Audio319034.this.seekBar.setProgress(position);
          Audio319034.this.setCurrentTimeText("0:00");
        }
        if (Audio319034.this.audioService.isPlaying()) {
          Audio319034.this.seekBar.postDelayed(Audio319034.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * True only when the service exists, we have a playlist, and ours matches the service's
   * playlist; a null in any of the three gives false.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  /**
   * True when the cache service maps the URI to a path where a file exists; false for a null or
   * empty URI or when the cache service is not connected.
   */
  private boolean isCachedFile(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getPath(uri)).exists());
  }
  
  /**
   * Plays an index: marks it current, hands our playlist to the service, and sends a play intent
   * carrying the index via startService. The item is taken from the adapter, so nothing happens
   * when there is no adapter, no item at that index, or no service.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if ((audioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Nulling the title view makes the next refreshPlaybackControls look it up again and replace
      // the status text with the service's now-playing text.
      this.trackTitleView = null;
      // Not bound yet: bind with the same intent and return; onServiceConnected refreshes the
      // controls once the service arrives.
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackControls();
    }
  }
  
  /**
   * Resets progress to 0 and the time to "0:00", looking up the seek bar first if it is not
   * cached.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Rebuilds the controls from the service: the bar is disabled unless our playlist is active;
   * when the player is prepared the bar's max becomes the duration and the progress, times and
   * status are filled in. It installs a fresh seek listener on every call and ends by syncing the
   * play and pause buttons.
   */
  private void refreshPlaybackControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService == null) || (!isPlaylistActive()))
      {
        this.seekBar.setEnabled(false);
      }
      else
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // Status text is taken from the service only when the title view is not cached, which is
          // right after playTrackAt or onStop nulls it.
          if (this.trackTitleView == null) {
            setStatusText(this.audioService.getNowPlayingText());
          }
          // Example: position -1 puts the bar at 0 and shows "0:00"; any other value goes through
          // TimeFormatter. Duration -1 likewise shows "0:00" as the total.
          int position = this.audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);
          int duration = this.audioService.getDuration();
          String totalTime;
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          } else {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);
          // Starts the once-a-second updater only while playing; it stops itself otherwise.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Programmatic setProgress calls arrive with fromUser false, so only a drag seeks; the
            // seek itself happens only for the active playlist, but the time text follows the
            // thumb either way.
            if ((fromUser) && (Audio319034.this.audioService != null))
            {
              if (Audio319034.this.isPlaylistActive()) {
                Audio319034.this.audioService.seekTo(progress);
              }
              Audio319034.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }
  
  /**
   * Hands newPlaylist to the service while keeping the track the service is on. If the service
   * holds a different playlist object that does not match, it returns before handing over, so the
   * service keeps its own list.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (servicePlaylist != newPlaylist)
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service playlist's index is reused when it still points at the service's current
          // item; otherwise the item is searched in newPlaylist, first with indexOf and then by
          // URI. Example: index -1 and a current item whose URI sits at position 4 of newPlaylist
          // gives current index 4.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            index = -1;
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
          }
          // An index of -1 or one outside newPlaylist leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the list shows the same state.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Writes the current time text, looking up the view once and caching it; does nothing while the
   * view is absent.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  private void setStatusText(String text)
  {
    // Stored before the view lookup so the text survives for saving even when the title view is
    // missing.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Shows exactly one of play and pause: pause only when playing is true and our playlist is the
   * active one, play otherwise.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlaylistActive());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Both the blinker and the time view must exist; the view is forced visible so it cannot stay
   * hidden after the last tick.
   */
  private void stopBlinking()
  {
    if ((this.blinkController != null) && (this.currentTimeView != null))
    {
      this.blinkController.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void startBlinking()
  {
    if (this.blinkController != null) {
      this.blinkController.start();
    }
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Sets up views and listeners, restores saved state, then obtains the playlist. If the playlist
   * manager is already loading, no new request is made; otherwise an expandable playlist is
   * requested from disk and a plain one is built from the resource arrays at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
	  setToolbarTitle(R.string.Audio319034_activity_title);
	  // The controls are inflated from a ViewStub. With View.NO_ID the inflated root keeps the id
	  // from its own layout.
	  ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
	  // findViewById returns null once the stub has been inflated, so the inflation here happens
	  // at most once.
	  if (controlsStub != null)
	  {
	    controlsStub.setLayoutResource(R.layout.music_controls);
	    controlsStub.setInflatedId(View.NO_ID);
	    View controls = controlsStub.inflate();
	    if (controls == null) {
	      controlsStub.setVisibility(View.GONE);
	    }
	  }
	  // The buttons only exist after the stub above is inflated, so their lookups must come after
	  // it.
	  if (this.playButton == null) {
	    this.playButton = ((ImageButton)findViewById(R.id.play));
	  }
	  if (this.playButton != null) {
	    this.playButton.setOnClickListener(this);
	  }
	  if (this.pauseButton == null) {
	    this.pauseButton = ((ImageButton)findViewById(R.id.pause));
	  }
	  if (this.pauseButton != null) {
	    this.pauseButton.setOnClickListener(this);
	  }
	  ImageButton prev = (ImageButton)findViewById(R.id.prev);
	  if (prev != null) {
	    prev.setOnClickListener(this);
	  }
	  ImageButton next = (ImageButton)findViewById(R.id.next);
	  if (next != null) {
	    next.setOnClickListener(this);
	  }
	  ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
	  if (indicatorShuffle != null) {
	    indicatorShuffle.setOnClickListener(this);
	  }
	  ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
	  if (indicatorRepeat != null) {
	    indicatorRepeat.setOnClickListener(this);
	  }
	  // The layout is assumed to contain the recycler; there is no null check before these calls.
	  this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
	  this.recyclerView.setHasFixedSize(true);
	  this.layoutManager = new LinearLayoutManager(this);
	  this.recyclerView.setLayoutManager(this.layoutManager);
	  if (this.shareTextResId == -1) {
	    this.shareTextResId = ResourceUtils.getAppNameResId(this);
	  }
	  boolean trackInfoNeedsReload = false;
	  // Keys read here pair with those written in onSaveInstanceState; a missing string key yields
	  // null and TrackInfoScrollY defaults to 0.
	  if (savedInstanceState != null)
	  {
	    this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    // A saved item means an info fetch was interrupted, which later shortens the playlist
	    // cache age to zero.
	    if (this.trackInfoItem != null) {
	      trackInfoNeedsReload = true;
	    }
	    this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    this.statusText = savedInstanceState.getString("StatusText");
	    if (this.statusText != null) {
	      setStatusText(this.statusText);
	    }
	    this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    this.refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
	    this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	  }
	  this.startPlaybackPending = false;
	  // A load or expand started earlier is still running, so no second request is made.
	  if (Audio319034_PlaylistManager.isLoading(this))
	  {
	    // Expandability is computed only on a fresh start; after recreation the restored flags are
	    // kept.
	    if (savedInstanceState == null)
	    {
	      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319034_track_types, R.array.Audio319034_track_files);
	      this.refreshEnabled = this.playlistExpandable;
	    }
	    // When the manager is expanding, the progress indicator is requested; with no menu yet,
	    // startRefreshAnimation only records it for onCreateOptionsMenu.
	    if (Audio319034_PlaylistManager.isExpanding(this)) {
	      startRefreshAnimation();
	    }
	  }
	  else
	  {
	    this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319034_track_types, R.array.Audio319034_track_files);
	    if (this.playlistExpandable)
	    {
	      this.refreshEnabled = true;
	      // Maximum age of the saved playlist file, 86400000 ms (24 hours); a showing or pending
	      // track info dialog sends 0 instead.
	      long cacheAgeMillis = 86400000L;
	      if ((this.showingTrackInfo) || (trackInfoNeedsReload)) {
	        cacheAgeMillis = 0L;
	      }
	      loadPlaylistFromDisk(cacheAgeMillis);
	    }
	    else
	    {
	      // Non-expandable playlists are built in place from the four resource arrays with the
	      // saved shuffle and repeat modes, then shown.
	      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	      expander.playlistId = "Audio319034/playlist_800052_703316_319034";
	      expander = expander.fromResources(this, R.array.Audio319034_track_files, R.array.Audio319034_track_titles, R.array.Audio319034_track_descriptions, R.array.Audio319034_track_types);
	      expander.source = Playlist.PlaylistSource.AUTOMATIC;
	      expander.shuffleMode = loadShuffleMode();
	      expander.repeatMode = loadRepeatMode();
	      expander.className = getClass().getName();
	      this.playlist = expander.build();
	      refreshList();
	    }
	  }
	  // Makes the hardware volume keys adjust the music stream while this activity is in front.
	  setVolumeControlStream(AudioManager.STREAM_MUSIC);
	  LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	  AdManager.loadContentAd(this, adLayout);
	  Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	  if (display != null) {
	    this.lastRotation = display.getRotation();
	  }
	  // -1 makes applyThemeColors take the active colour from the toolbar theme.
	  applyThemeColors(-1);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Writes the track info state, refresh flags and status text under keys that onCreate reads
   * back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
	  super.onSaveInstanceState(outState);
	  if (this.trackInfoItem != null) {
	    outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
	  }
	  outState.putString("LastBad7Html", this.lastBadHtml);
	  outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	  // Scroll is captured only while the dialog is showing; otherwise the key is left out and
	  // onCreate falls back to 0.
	  if ((this.showingTrackInfo) && (this.trackInfoView != null))
	  {
	    View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	    if (scrollView != null)
	    {
	      this.trackInfoScrollY = scrollView.getScrollY();
	      outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	    }
	  }
	  outState.putString("TrackInfoTitle", this.trackInfoTitle);
	  outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	  outState.putString("TrackInfoArtist", this.trackInfoArtist);
	  outState.putString("TrackInfoYear", this.trackInfoYear);
	  outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	  outState.putString("TrackInfoDescription", this.trackInfoDescription);
	  outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
	  outState.putBoolean("NeedRefreshAction", this.refreshEnabled);
	  outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	  outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Binds the player with a START action and player type 0 unless it is bound or a bind is
   * pending, binds the cache service, and registers each of the three receivers once. onStop
   * unregisters them and nulls the fields, so each start registers fresh ones.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarting))
    {
      this.serviceStarting = true;
      Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      // bindService reports whether the bind request was accepted, and that result becomes the
      // bound flag.
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      // All five player broadcasts share one receiver, which ignores them unless our playlist is
      // the active one.
      IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        registerReceiver(this.audioReceiver, audioFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
      ringFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
      ringFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, ringFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter plFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_LOADED");
      plFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      plFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_SAVED");
      plFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      plFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.ERROR");
      plFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, plFilter);
      }
    }
    // Runs before the service connects on a first start, leaving the seek bar disabled until
    // onServiceConnected refreshes again.
    refreshPlaybackControls();
  }
  
  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
   * releases both services and all receivers, and drops cached view references so onStart finds
   * fresh ones.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // isSaving prevents a second save request while one is still in progress.
    if ((this.playlistExpandable) && (!Audio319034_PlaylistManager.isSaving(this))) {
      savePlaylistToDisk();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinds while bound or while a bind is pending, since unbinding a connection that was
    // never bound throws IllegalArgumentException.
    if ((this.serviceBound) || (this.serviceStarting))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cleared so the next refresh re-reads the views and refreshes the status text.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * Context menu items carry the playlist index as their item id and the action as their group id
   * (see onCreateContextMenu). Id -1 and unknown groups go to the superclass; a known group whose
   * conditions fail still falls through to the final return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    // Ringtone, notification and alarm share one flow: without write-settings permission the user
    // is sent to that screen first, otherwise storage permission is checked next. Both steps
    // record group and index as the pending request.
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (!canWriteSettings()) {
          requestWriteSettingsPermission(1, index);
        } else {
          requestSoundPermission(1, index);
        }
        return true;
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (!canWriteSettings()) {
          requestWriteSettingsPermission(2, index);
        } else {
          requestSoundPermission(2, index);
        }
        return true;
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (!canWriteSettings()) {
          requestWriteSettingsPermission(3, index);
        } else {
          requestSoundPermission(3, index);
        }
        return true;
      }
      break;
    case 4: 
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(index);
          if (audioItem != null)
          {
            // Share text comes from the item's title, artist, album and year, with the app name as
            // fallback when it is empty.
            String shareText = getNowPlayingText(audioItem);
            if (shareText.length() == 0)
            {
              String appName = ResourceUtils.getAppName(this, this.shareTextResId);
              shareText = getString(R.string.listening_to, new Object[] { appName });
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
          return true;
        }
      }
      break;
    // trackInfoItem must be set before showDialog(3), because onPrepareDialog for that dialog
    // reads it to start the fetch.
    case 6: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // Starts a download that plays when done; the third argument mirrors the AUTOPLAY extra used
    // when the service is not bound and is started by intent instead.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.cacheService != null)
          {
            this.cacheService.download(audioItem.uri, false, true);
          }
          else
          {
            Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
            startService(intent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;
    // Same as group 11 but without autoplay.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.cacheService != null)
          {
            this.cacheService.download(audioItem.uri, false, false);
            return true;
          }
          Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }
      break;
    // Cancelling needs the bound cache service; with none connected the group falls through to
    // return true with nothing done.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null)
        {
          this.cacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause only acts on the track that is current in the playlist the service is playing.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
        return true;
      }
      break;
    // Resets the saved position: for the current track of the active playlist the player seeks to
    // 0 and the cache progress is zeroed; for any other track only the cache progress is zeroed,
    // which needs the cache service. The list is redrawn so row progress updates.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean positionReset = false;
        if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getUri(index), 0);
          }
          positionReset = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getUri(index), 0);
          positionReset = true;
        }
        if (positionReset)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Deletes the cached copy through the bound service, or by starting the cache service with a
    // DELETE intent when it is not bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null)
        {
          if (this.cacheService != null)
          {
            this.cacheService.deleteCachedFile(audioItem.uri);
            return true;
          }
          Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
          startService(intent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Known groups reach here after their own checks, so the selection counts as handled.
    return true;
  }
  
  /**
   * Removes the share item unless it is shown as an action, and removes refresh unless
   * refreshEnabled; when refresh is kept, an animation requested before the menu existed is
   * started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareAsAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshEnabled)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  protected void onResume() {
	  super.onResume();
  }
  
  /**
   * Saves the list position and playback state to preferences on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    this.retainedForConfigChange = false;
  }
  
  /**
   * Handles option items; handled stays false for unknown items and for the two shuffle items, so
   * after their mode is applied those items are passed to the superclass too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode = null;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.shuffle_mode_on: 
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
      break;
    case R.id.shuffle_mode_off: 
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
      break;
    // Repeat items need a playlist; without one they are not marked handled and go to the
    // superclass.
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
    case R.id.share: 
    {
      // Share text prefers the prepared service's now-playing text, skipping it when empty or
      // equal to the no-track text, then appends the current item's URI when shareable. Without a
      // prepared service it uses the playlist's current item; with neither it falls back to the
      // app name.
      String nowPlayingText = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          nowPlayingText = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareable()))
        {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        nowPlayingText = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = nowPlayingText;
      if (shareText.length() == 0)
      {
        shareText = ResourceUtils.getAppName(this, this.shareTextResId);
        shareText = getString(R.string.listening_to, new Object[] { shareText });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    }
    // List position is saved before the playlist is replaced by the expansion.
    case R.id.refresh: 
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  /**
   * Checks the submenu items matching the saved modes: shuffle shows on unless the saved mode is
   * SEQUENTIAL, repeat shows off unless ONE_TRACK or ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        int shuffleItemId = R.id.shuffle_mode_on;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleItemId = R.id.shuffle_mode_off;
        }
        MenuItem checkedShuffleItem = shuffleMenu.findItem(shuffleItemId);
        if (checkedShuffleItem != null) {
          checkedShuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        int repeatItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode)
        {
        case ONE_TRACK: 
          repeatItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatItemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedRepeatItem = repeatMenu.findItem(repeatItemId);
        if (checkedRepeatItem != null) {
          checkedRepeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 are the context menu groups, and they map to the sound types 1, 2
    // and 4 that getSoundTypeName accepts. An empty array means the request was cancelled.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this.pendingRequestType, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this.pendingRequestType, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this.pendingRequestType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared after any result, granted or not.
    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept for a configuration change; onPause resets the flag.
    this.retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Stops the blinker and any info fetch so no more callbacks reach this instance's views, and
   * drops the service reference kept since connection.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    this.blinkController.stop();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }
  
  /**
   * For expandable playlists, re-applies the manager's last outcome: EXPANDED runs a fresh
   * expansion, SAVED reloads the saved file with the 24-hour age limit, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
	  super.onRestart();
	  if (this.playlistExpandable)
	  {
	    AdManager.refresh();
	    PlaylistStatus status = Audio319034_PlaylistManager.getStatus(this);
	    if (status == PlaylistStatus.EXPANDED)
	    {
	      expandPlaylist();
	    }
	    else if (status == PlaylistStatus.SAVED)
	    {
	      long cacheAgeMillis = 86400000L;
	      loadPlaylistFromDisk(cacheAgeMillis);
	    }
	  }
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * From API 23 writing system settings needs the user's explicit grant; earlier versions allow
   * it, so this returns true there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service is treated as having a phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Expands the refresh action view to show progress; with no menu item yet it sets
   * refreshAnimating, and onCreateOptionsMenu starts the animation once the item exists. Example:
   * a call from onCreate leaves refreshAnimating true.
   */
  private void startRefreshAnimation()
  {
    boolean animationPending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      animationPending = false;
    }
    else
    {
      animationPending = true;
    }
    this.refreshAnimating = animationPending;
  }
  
  /**
   * Collapses the action view when present and always clears the pending flag.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshAnimating = false;
  }
  
  /**
   * Asks the playlist manager to load the saved JSON file if it is not older than maxAgeMillis;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
   * expandPlaylist.
   */
  private void loadPlaylistFromDisk(long maxAgeMillis)
  {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.LOAD", null, this, Audio319034_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319034_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  private void savePlaylistToDisk()
  {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.SAVE", null, this, Audio319034_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319034_playlist.json");
    // The playlist is handed over through a static setter before startService, so it is in place
    // when the manager handles the intent.
    Audio319034_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Seeds the manager with an empty playlist carrying the id, class name and saved modes, then
   * passes the resource array ids so it can expand them and save the result to the same JSON file.
   * The PLAYLIST_EXPANDED broadcast ends the animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319034_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio319034/playlist_800052_703316_319034";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Audio319034_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319034_track_files);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319034_track_titles);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319034_track_descriptions);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319034_track_types);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319034_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter the first time and afterwards only swaps in the current playlist, then
   * scrolls to the position saved by saveListState.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio319034));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
    if (mPrefs != null)
    {
      int listIndex = mPrefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    // Pending playback starts track 0 only when the service is stopped, or paused on a different
    // playlist; otherwise the request is dropped.
    if ((this.startPlaybackPending) && (this.playlist != null) && (this.audioService != null))
    {
      boolean isActive = this.playlist.matches(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isActive))) {
        playTrackAt(0);
      }
      this.startPlaybackPending = false;
    }
  }
  
  /**
   * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
   * playlist's state name and current index. commit writes synchronously.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
      if (mPrefs != null)
      {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Dialog 2 shows track info and dialog 3 is the progress shown during a fetch. trackInfoView is
   * kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio319034.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio319034.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancels the fetch and removes the dialog so the next showDialog(3) builds a new one;
          // when no task exists the cancel changes nothing.
          if (Audio319034.this.trackInfoTask != null)
          {
            Audio319034.this.trackInfoTask.cancel(true);
            Audio319034.this.trackInfoTask = null;
            Audio319034.this.trackInfoItem = null;
            Audio319034.this.removeDialog(3);
          }
        }
      });
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for trackInfoItem.
   * Both paths run each time the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // The dialog is filled only while showingTrackInfo is set and its view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleView != null)
      {
        String title;
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
          title = this.trackInfoTitle;
        } else {
          title = getString(R.string.track_has_no_title);
        }
        titleView.setText(title);
      }
      View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
      View lineView = this.trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // Each section's heading, line and text are shown together when its string is non-empty and
      // hidden together otherwise; the same pattern repeats for album, year, stream status and
      // description.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      headingView = this.trackInfoView.findViewById(R.id.album_heading);
      lineView = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      headingView = this.trackInfoView.findViewById(R.id.year_heading);
      lineView = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      headingView = this.trackInfoView.findViewById(R.id.description_heading);
      lineView = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // Scroll restore is posted so it runs after the dialog has laid out its content; this
          // early return skips only the hide branch below.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio319034.this.trackInfoScrollY);
              }
            });
          }
          return;
        }
      }
      else
      {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      return;
    }
    else if (id == 3)
    {
      // With no item to fetch, an error task is posted instead of starting work.
      final AudioItem pending = this.trackInfoItem;
      if (pending == null)
      {
        if (this.uiHandler != null) {
          this.uiHandler.post(new Audio319034TrackInfoErrorTask(this));
        }
        return;
      }
      // Live streams get stream metadata unless their URI equals lastBadHtml, in which case the
      // dialog opens with empty metadata.
      if (pending.type.isLiveStream())
      {
        if (isNewHtmlUrl(pending.uri))
        {
          this.trackInfoItem = pending;
          TrackInfoListener listener = new Audio319034MetadataListener(this, pending);
          StreamMetadataTask streamTask = new StreamMetadataTask(listener);
          this.trackInfoTask = streamTask;
          streamTask.execute(new String[] { pending.uri });
        }
        else
        {
          showTrackInfo(pending, TrackMetadata.empty());
        }
      }
      else
      {
        this.trackInfoItem = pending;
        TrackInfoListener listener = new Audio319034TrackInfoListener(this, pending);
        if (pending.isAsset())
        {
          AssetInfoTask infoTask = new AssetInfoTask(listener);
          this.trackInfoTask = infoTask;
          try
          {
            String url = pending.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets sit under the playlist folder when one is set: folder "tracks" and URI
            // "a.mp3" open "tracks/a.mp3"; a null or empty folder opens the URI as is.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            infoTask.execute(new AssetFileDescriptor[] { afd });
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch state is cleared and a task is posted to
            // show the info without file metadata.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.uiHandler != null) {
              this.uiHandler.post(new Audio319034ShowTrackInfoTask(this, pending));
            }
          }
        }
        else
        {
          StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
          this.trackInfoTask = streamInfoTask;
          streamInfoTask.execute(new String[] { pending.uri });
        }
      }
    }
  }
  
  /**
   * After the write-settings screen, a granted permission continues the pending request with the
   * storage permission step; a refusal clears it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case REQUEST_WRITE_SETTINGS: 
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestType != -1)) {
          requestSoundPermission(this.pendingRequestCode, this.pendingRequestType);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * One click listener serves both buttons and tells them apart by the which argument; cancelling
   * uses the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), clickListener).setNegativeButton(getString(android.R.string.cancel), clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Records group and index, then asks the user to confirm before sending them to the system
   * write-settings screen for this package; the result returns to onActivityResult.
   */
  private void requestWriteSettingsPermission(int requestCode, int type)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = type;
    DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        Audio319034.this.pendingRequestCode = -1;
        Audio319034.this.pendingRequestType = -1;
      }
    };
    DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        // Any value other than BUTTON_POSITIVE clears the pending request.
        switch (which)
        {
        default: 
          Audio319034.this.pendingRequestCode = -1;
          Audio319034.this.pendingRequestType = -1;
          return;
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio319034.this.pendingRequestCode = -1;
          Audio319034.this.pendingRequestType = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
          Audio319034.this.startActivityForResult(settingsIntent, 50);
          break;
        }
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
  }
  
  /**
   * Applies a shuffle mode to both playlists and saves it under PLAYLIST_MODE. Our playlist is
   * reshuffled when the mode is SHUFFLE; the service's copy is reshuffled only when hasSameOrder
   * reports a different order from ours, or when we have no playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean needsShuffle = true;
        if (this.playlist != null) {
          needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
        }
        if (needsShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // A null or empty message means no toast, which is how the options menu calls it.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Pushes the repeat mode to the service and our playlist, updates the indicator and saves the
   * name under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void requestSoundPermission(int requestCode, int type)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = type;
    // When storage permission is missing, an explanation dialog comes first if the system asks
    // for one. The answer arrives in onRequestPermissionsResult under the same request code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio319034.this.pendingRequestCode = -1;
            Audio319034.this.pendingRequestType = -1;
          }
        };
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
            default: 
              Audio319034.this.pendingRequestCode = -1;
              Audio319034.this.pendingRequestType = -1;
              return;
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio319034.this.pendingRequestCode = -1;
              Audio319034.this.pendingRequestType = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio319034.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio319034.this.pendingRequestCode);
              break;
            }
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission already held: the group is mapped to sound type 1, 2 or 4 and the pending request
    // cleared.
    switch (requestCode)
    {
    case 1: 
      setItemAsSound(type, 1);
      break;
    case 2: 
      setItemAsSound(type, 2);
      break;
    case 3: 
      setItemAsSound(type, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }
  
  /**
   * Reads the saved name with OFF as default; Enum.valueOf throws IllegalArgumentException for a
   * name the enum does not have. The playlist and service fallbacks apply only when no preferences
   * are returned.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences mPreferences = getPrefs();
    Playlist.RepeatMode mRepeatMode = null;
    if (mPreferences != null) {
      mRepeatMode = Playlist.RepeatMode.valueOf(mPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mRepeatMode == null)
    {
      if (this.playlist != null)
      {
        mRepeatMode = this.playlist.repeatMode;
      }
      else if (this.audioService != null)
      {
        mRepeatMode = this.audioService.getRepeatMode();
      }
      else
      {
        mRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return mRepeatMode;
  }
  
  /**
   * Same pattern as loadRepeatMode with SEQUENTIAL as default, under PLAYLIST_MODE.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences mPreferences = getPrefs();
    Playlist.ShuffleMode mShuffleMode = null;
    if (mPreferences != null) {
      mShuffleMode = Playlist.ShuffleMode.valueOf(mPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mShuffleMode == null)
    {
      if (this.playlist != null)
      {
        mShuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        mShuffleMode = this.audioService.getShuffleMode();
      }
      else
      {
        mShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mShuffleMode;
  }
  
  /**
   * A named file shared across activities for the modes, separate from getPreferences, which
   * saveListState and refreshList use for this activity's list state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * SEQUENTIAL restores the plain icon with the inactive tint; SHUFFLE only switches to the active
   * tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.activeColor;
        break;
      default: 
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Redraws both indicators from the saved preferences.
   */
  private void refreshIndicators()
  {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    updateRepeatIndicator(repeatMode);
  }
  
  /**
   * True for any non-null URL other than lastBadHtml; null gives false.
   */
  private boolean isNewHtmlUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Sets the track at index as ringtone (1), notification sound (2) or alarm (4) by starting
   * SetRingtoneService with the item, folder and type. It first needs mounted external storage, a
   * non-live item and, for ringtones, a phone; each failure shows a toast instead.
   */
  private void setItemAsSound(int index, int type)
  {
    String storageState = Environment.getExternalStorageState();
    if (!"mounted".equals(storageState))
    {
      String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) });
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist != null)
    {
      AudioItem audioItem = null;
      if (this.playlist.isValidIndex(index)) {
        audioItem = this.playlist.getItem(index);
      }
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          String liveStreamMessage = getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) });
          Toast.makeText(this, liveStreamMessage, Toast.LENGTH_LONG).show();
          return;
        }
        if ((!hasPhoneService()) && (type == 1))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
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
  }
  
  /**
   * Only types 1, 2 and 4 are accepted; any other throws IllegalArgumentException, and the callers
   * here pass only those three.
   */
  private String getSoundTypeName(int type)
  {
    int nameResId;
    switch (type)
    {
    case 1: 
      nameResId = R.string.ringtone;
      break;
    case 2: 
      nameResId = R.string.notification_sound;
      break;
    case 4: 
      nameResId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameResId);
  }
  
  /**
   * Routes transport buttons. Pause and stop go to the service by intent; play hands our playlist
   * to the service and plays its current index, or 0 without a playlist. Prev and next go to the
   * service only for the active playlist, otherwise they just move our playlist's index and redraw
   * the list.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    Intent intent;
    switch (v.getId())
    {
    case R.id.pause: 
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      break; 
	case R.id.play: 
		if (this.audioService != null)
		{
		  this.audioService.setPlaylist(this.playlist);
		  this.audioService.startIndex = 0;
		  intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		  intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		  intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
		  startService(intent);
		  getEventName();
		  getActivityTitleForAnalytics();
		}
      break; 
    case R.id.stop: 
		if (this.audioService != null)
		{
		  intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
		  startService(intent);
		}
      break; 
    case R.id.prev: 
	if (isPlaylistActive())
	{
	  intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
	  startService(intent);
	}
	else if (this.playlist != null)
	{
	  this.playlist.previous();
	  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	  if (adapter != null) {
	    adapter.notifyDataSetChanged();
	  }
	}
	else
	{
	  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
      break; 
    case R.id.next: 
		if (isPlaylistActive())
		{
		  intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
		  startService(intent);
		}
		else if (this.playlist != null)
		{
		  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
		  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		  if (adapter != null) {
		    adapter.notifyDataSetChanged();
		  }
		}
		else
		{
		  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
      break; 
    // Shuffle toggles between SEQUENTIAL and SHUFFLE from the saved mode, with a toast naming the
    // new state.
    case R.id.indicator_shuffle: 
		if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		{
		  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		}
		else
		{
		  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
      break; 
    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
    case R.id.indicator_repeat: 
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		switch (repeatMode)
		{
		case OFF:
		  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		  break;
		case ONE_TRACK:
		  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		  break;
		case ALL_TRACKS:
		  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		  break;
		default:
		  break;
		}
      break; 
    }
  }
  
  /**
   * Ignores null or empty messages; creates the shared toast on first use and reuses it
   * afterwards.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry uses the row position as item id so onContextItemSelected can find the track, and
   * the group id picks the action.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Download entries appear only for cacheable, non-live items while the cache service is
      // bound: cancel while downloading, delete when saved, download otherwise.
      if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()) && (this.cacheBound) && (this.cacheService != null))
      {
        CacheItem cacheItem = this.cacheService.getItem(audioItem.uri);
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
  
  /**
   * Sets the tints: -1 resolves the active colour from the toolbar theme's primary colour, leaving
   * it unchanged when the theme attribute is missing. The inactive colour is derived from the
   * active one through that theme, or equals it when there is none. Transport controls and times
   * take the active tint, the indicators the inactive one.
   */
  private void applyThemeColors(int vibrantColor)
  {
    if (vibrantColor == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
        vibrantColor = ThemeUtils.getPrimaryColor(themedContext);
        this.activeColor = vibrantColor;
      }
    }
    else
    {
      this.activeColor = vibrantColor;
    }
    this.inactiveColor = this.activeColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
      this.inactiveColor = ThemeUtils.getInactiveColor(themedContext, this.activeColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indShuffle != null) {
      indShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indRepeat != null) {
      indRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Clears the fetch state at once, then posts the UI work: drop the progress dialog, fill the
   * fields, reset the scroll, and set showingTrackInfo before showDialog(2), since onPrepareDialog
   * fills the dialog only when it is set.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.uiHandler != null) {
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio319034.this.removeDialog(3);
          Audio319034.this.applyTrackMetadata(item, metadata);
          Audio319034.this.trackInfoScrollY = 0;
          Audio319034.this.showingTrackInfo = true;
          Audio319034.this.showDialog(2);
          Audio319034.this.isNewHtmlUrl(item.uri);
        }
      });
    }
  }
  
  /**
   * Builds the text wrapped in the listening_to string. With a title, non-empty artist, album and
   * year are added in brackets; each sets a bit, and the bits pick the separators. Example: title
   * "Song", artist "Band", album "Live" gives flags 3 and "Song (Band, Live)". A shareable item
   * also gets a space and its URI. Without a title, only the URI is used.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        String title = item.title;
        int flags = 0;
        if ((artist != null) && (artist.length() > 0)) {
          flags |= 1;
        }
        if ((album != null) && (album.length() > 0)) {
          flags |= 2;
        }
        if ((year != null) && (year.length() > 0)) {
          flags |= 4;
        }
        if (flags != 0)
        {
          title = title + " (";
          if ((flags & 0x1) != 0)
          {
            title = title + artist;
            if ((flags & 2) != 0) {
              title = title + ", " + album;
            }
            if ((flags & 4) != 0) {
              title = title + ", " + year;
            }
          }
          else if ((flags & 2) != 0)
          {
            title = title + album;
            if ((flags & 4) != 0) {
              title = title + ", " + year;
            }
          }
          else if ((flags & 4) != 0)
          {
            title = title + year;
          }
          title = title + ")";
        }
        if (item.isShareable())
        {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        text = title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Artist, album and year start empty here. With real metadata, compared by reference against
   * TrackMetadata.empty(), the title gains a blank line and the song title, and the stream status
   * text lists online state, listeners, peak, maximum and bitrate, one per line.
   */
  private void applyTrackMetadata(AudioItem item, TrackMetadata metadata)
  {
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      this.trackInfoTitle = item.title;
      String lineSep = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        this.trackInfoTitle = (this.trackInfoTitle + lineSep + lineSep + metadata.getSongTitle());
      }
      this.trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      this.trackInfoShoutcast = (this.trackInfoShoutcast + lineSep + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }));
      this.trackInfoShoutcast = (this.trackInfoShoutcast + lineSep + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }));
      this.trackInfoShoutcast = (this.trackInfoShoutcast + lineSep + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }));
      this.trackInfoShoutcast = (this.trackInfoShoutcast + lineSep + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) }));
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Runs in the background to bring the cache service's item states in line with the player,
   * reading the playlist and services from the activity. doInBackground returns whether any state
   * changed; onPostExecute then redraws the list unless cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio319034 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist activityPlaylist = this.activity.playlist;
      AudioCacheService cache = this.activity.cacheService;
      AudioService player = this.activity.audioService;
      boolean changed = false;
      if ((activityPlaylist != null) && (cache != null))
      {
        boolean canUseCache = NetworkUtils.isCacheAvailable();
        boolean canDownload = NetworkUtils.isDownloadAllowed();
        if (player != null)
        {
          boolean isActive = activityPlaylist.matches(player.getPlaylist());
          // When our playlist is not the service's, isActive is false, so every item is treated as
          // not playing whatever matches() returns for the empty item.
          AudioItem nowPlayingItem = isActive ? player.getCurrentItem() : AudioItem.empty();
          int count = activityPlaylist.size();
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem item = activityPlaylist.getItem(j);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentPlayerItem = item.matches(nowPlayingItem);
              if (cache.containsItem(uri))
              {
                CacheItem cacheItem = cache.getItem(uri);
                // An item marked saved whose file is gone loses the saved mark, but only while the
                // cache can be used.
                if ((cacheItem.saved) && (canUseCache) && (!this.activity.isCachedFile(uri)))
                {
                  cache.setSaved(uri, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items start downloading when downloads are allowed; otherwise an item
                // left in PLAYING or STREAMING that is not the active current item is set to
                // STOPPED.
                if ((canDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    cache.download(item.uri, false, false);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isActive) || (!isCurrentPlayerItem)))
                {
                  cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item of the active playlist gets STREAMING or PLAYING while playing
              // and PAUSED while paused; any other player state leaves it unchanged.
              if ((isActive) && (isCurrentPlayerItem))
              {
                CacheItem.CacheState newState;
                if (player.isPlaying())
                {
                  if (player.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!player.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                cache.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a connected player only the missing-file check runs.
          int count = activityPlaylist.size();
          for (int k = 0; (k < count) && (!isCancelled()); k++)
          {
            AudioItem item = activityPlaylist.getItem(k);
            if (item != null)
            {
              String uri = item.uri;
              if ((cache.containsItem(uri)) && (cache.getItem(uri).saved) && (canUseCache) && (!this.activity.isCachedFile(uri)))
              {
                cache.setSaved(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService activityCache = this.activity.cacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {}
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Updates the controls from player broadcasts, ignoring them all unless our playlist is the
   * active one. STATE_CHANGED reads the state name with valueOf, which throws for a name the enum
   * does not have.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio319034.this.isPlaylistActive()) {
        return;
      }
      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action))
      {
        String playerState = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
        intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(playerState))
        {
        // Preparing shows the pause button and resets the time to "0:00"; Stopped resets the bar
        // and clears the status unless it is the no-track text; Playing refreshes everything and
        // restarts the updater; Paused starts the blink.
        case Preparing: 
          if (Audio319034.this.audioService != null) {
            Audio319034.this.setStatusText(Audio319034.this.audioService.getNowPlayingText());
          }
          Audio319034.this.updatePlayPauseButtons(true);
          Audio319034.this.stopBlinking();
          if (Audio319034.this.seekBar != null) {
            Audio319034.this.seekBar.setProgress(0);
          }
          Audio319034.this.setCurrentTimeText("0:00");
          break;
        case Stopped: 
          Audio319034.this.resetSeekBar();
          Audio319034.this.updatePlayPauseButtons(false);
          Audio319034.this.stopBlinking();
          if ((Audio319034.this.statusText != null) && (!Audio319034.this.statusText.equals(Audio319034.this.getString(R.string.no_track)))) {
            Audio319034.this.setStatusText("");
          }
          break;
        case Playing: 
          Audio319034.this.refreshPlaybackControls();
          Audio319034.this.updatePlayPauseButtons(true);
          Audio319034.this.stopBlinking();
          break;
        case Paused: 
          Audio319034.this.updatePlayPauseButtons(false);
          Audio319034.this.startBlinking();
          break;
        default: 
          break;
        }
        // Every state change also redraws the rows so their playing state updates.
        RecyclerView.Adapter adapter = Audio319034.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio319034.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
          Audio319034.this.seekBar.setProgress(position);
          Audio319034.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string; while the player is stopped, any other existing
        // status is cleared instead of replaced.
        if ((text == null) || (text.length() == 0)) {
          text = Audio319034.this.getString(R.string.no_track);
        } else if ((Audio319034.this.audioService != null) && (Audio319034.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio319034.this.statusText != null) && (!Audio319034.this.statusText.equals(Audio319034.this.getString(R.string.no_track)))) {
          text = "";
        }
        Audio319034.this.setStatusText(text);
        return;
      }
      // TRACK_CHANGED needs no action here; only ERROR with a message updates the status text.
      if ((!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) && ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio319034.this.setStatusText(errorMessage);
        }
      }
    }
  }
  
  /**
   * Handles the playlist manager's results: loaded and expanded playlists replace ours with the
   * saved modes applied and are synced with the service, a failed load triggers an expansion, and
   * an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service gets the new list when it has no
        // playlist or its playlist matches our old one, and never when the service is absent.
        boolean updateService = true;
        if ((Audio319034.this.audioService == null) || ((Audio319034.this.audioService.getPlaylist() != null) && (!Audio319034.this.audioService.getPlaylist().matches(Audio319034.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio319034.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio319034.this.loadShuffleMode();
        Playlist newPlaylist = Audio319034_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio319034.this.playlist = newPlaylist;
          Audio319034.this.playlist.repeatMode = repeatMode;
          Audio319034.this.playlist.shuffleMode = shuffleMode;
          Audio319034.this.syncPlaylistWithService(Audio319034.this.playlist);
          Audio319034.this.refreshList();
          Audio319034.this.refreshIndicators();
          // A loaded playlist is written back to disk at once.
          Audio319034.this.savePlaylistToDisk();
          if (updateService)
          {
            Audio319034.this.audioService.setPlaylist(Audio319034.this.playlist);
            Audio319034.this.audioService.startIndex = 0;
          }
          Audio319034.this.refreshPlaybackControls();
          if ((Audio319034.this.audioService != null) && (Audio319034.this.isPlaylistActive()) && (Audio319034.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Audio319034.this.startBlinking();
          }
        }
        return;
      }
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio319034.this.expandPlaylist();
        return;
      }
      // Same as PLAYLIST_LOADED but without saving or refreshing controls, since expandPlaylist
      // asked the manager to save; the animation stops even when no playlist came back.
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((Audio319034.this.audioService == null) || ((Audio319034.this.audioService.getPlaylist() != null) && (!Audio319034.this.audioService.getPlaylist().matches(Audio319034.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio319034.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio319034.this.loadShuffleMode();
        Playlist newPlaylist = Audio319034_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio319034.this.playlist = newPlaylist;
          Audio319034.this.playlist.repeatMode = repeatMode;
          Audio319034.this.playlist.shuffleMode = shuffleMode;
          Audio319034.this.syncPlaylistWithService(Audio319034.this.playlist);
          Audio319034.this.refreshList();
          Audio319034.this.refreshIndicators();
          if (updateService)
          {
            Audio319034.this.audioService.setPlaylist(Audio319034.this.playlist);
            Audio319034.this.audioService.startIndex = 0;
          }
        }
        Audio319034.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.fenmeTia.qrbdgfhxhzfdg.Audio319034.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio319034.this.stopRefreshAnimation();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
