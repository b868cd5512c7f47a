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
 * Activity that displays a list of audio files and allow the user to play them.
 * <p>
 * The song titles and filenames are stored in resources. The playback itself is
 * handled by AudioService.
 */
public class Audio320306 extends AndromoActivity implements
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

  // Dialog ids.
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * The progress dialog is shown first; its onPrepareDialog starts the lookup task, and
   * showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the results, so the two ids
   * always appear in that order.
   */
  private static final int DIALOG_PROGRESS = 3;

  // Permission request codes.
  private static final int CODE_RINGTONE_PERMISSION = 1;
  /**
   * These three codes serve twice: as the requestCode given to requestPermissions and as the key
   * that requestSetRingtone and onRequestPermissionsResult switch on to pick the RingtoneManager
   * type.
   */
  private static final int CODE_NOTIFICATION_PERMISSION = 2;
  private static final int CODE_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen opened with startActivityForResult;
   * onActivityResult reacts only to this value, which is kept apart from the three sound codes
   * above.
   */
  private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

  // Context menu groups.
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * In the long-press menu the group id selects the action in onContextItemSelected while the item
   * id carries the playlist position, so each group stands for exactly one action.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * The download group starts a cache download with its third argument, or the AUTOPLAY extra, set
   * to true; ADD_TO_LIBRARY does the same with false.
   */
  private static final int MENU_GROUP_DOWNLOAD = 11;
  private static final int MENU_GROUP_ADD_TO_LIBRARY = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_CUSTOM = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_STOP_AND_PLAY_FROM_BEGINNING = 18;
  private static final int MENU_GROUP_DELETE = 19;

  private static boolean sFirstRun = true;

	// Static so it survives the activity being recreated.
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
	
  // Background color of the player controls.
  private int toolbarColor;
  
  // Last text shown in the track title view.
  private String statusText;
  
  // Handle binding to audio service.
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected; serviceStarting is set before bindService
   * so onStart and playTrack don't bind twice while a bind is in progress, and onStop unbinds when
   * either flag is true.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;

  // Handle binding to audio cache service.
  private AudioCacheService cacheService;
  /**
   * Takes the return value of bindService in onStart, so it can be true before onServiceConnected
   * has assigned cacheService; code using the cache therefore also checks cacheService for null.
   */
  private boolean cacheBound;

  // Task that syncs the cache states with the playlist. Cancelled in onStop.
  private CacheSyncTask cacheSyncTask;

  // Custom view and scroll position for track info dialog.
  private View trackInfoView;
  /**
   * Read from the dialog's ScrollView in onSaveInstanceState and applied again in onPrepareDialog
   * after the description text is set.
   */
  int trackInfoScrollY;
  // Track info values. They are set right before showing the dialog.
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  /**
   * AssetMetadataTask holds the item's description text for the dialog; it is saved and restored
   * under the TrackInfoDescription key.
   */
  String AssetMetadataTask;
  
  // Track item and task used when getting track info.
  AudioItem trackInfoItem;
  /**
   * Holds whichever lookup task is running (stream metadata, asset info or stream info), so the
   * progress dialog's cancel listener and onDestroy can cancel it; showTrackInfo clears it when
   * results arrive.
   */
  TrackInfoTask CacheLoadTask;
  
  // Cleared when the cache service disconnects.
  private CacheSyncTask pendingLoader;
  
  // Last URL compared when getting stream metadata.
  volatile String lastBadHtml;
  
  // Indicates if refresh action should be shown at all.
  private boolean playlistExpandable;
  
  // Indicates if playback is pending to start when list is loaded.
  private boolean startPlaybackPending;
  
  // Set when the activity is retained for a configuration change.
  private boolean retainedForConfigChange;
  
  // The main RecyclerView widget showing the playlist.
  protected RecyclerView recyclerView;
  
  // The layout manager for the RecyclerView.
  protected LinearLayoutManager layoutManager;

  // Refresh button in toolbar.
  private MenuItem refreshMenuItem;
  /**
   * refreshAnimating records an animation request made before refreshMenuItem existed, and
   * onCreateOptionsMenu starts it once the item is found; refreshEnabled decides whether the
   * refresh item stays in the menu at all.
   */
  private boolean refreshAnimating;
  private boolean refreshEnabled;

  // Indicates if the track info dialog is being shown.
  boolean showingTrackInfo;
  
  // The playlist of tracks.
  private Playlist playlist;

  // Broadcast receiver for the service intents.
  private AudioServiceReceiver audioReceiver;
  
  // Broadcast receiver for the ringtone service intents.
  private SetRingtoneReceiver ringtoneReceiver;

  // Broadcast receiver for the playlist manager intents.
  private PlaylistManagerReceiver playlistReceiver;
	
	// Player type read from the preferences.
  private PlayerType playerType = PlayerType.STREAM;

  // Player control widgets.
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Toast for displaying messages.
  private Toast toast = null;
  
  // Color for the player buttons and active indicators.
  private int activeColor = 0xdfffffff;
  
  // Inactive color for shuffle and repeat indicators.
  private int inactiveColor = 0xdfffffff;
  
  // Flags set depending on the allowed actions for each item.
  private boolean ringtoneEnabled = false;
  /**
   * Each flag gates both the matching long-press entry in onCreateContextMenu and the action
   * itself in onContextItemSelected, so an entry that is not added cannot be triggered either.
   */
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuShown = false;
  
  // Blinker state and handler.
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread; showTrackInfo relies on this to swap dialogs.
   */
  private final Handler uiHandler = new Handler();
  
  // Last screen rotation.
  private int lastRotation = -1;
  
  // Shared text resource ID.
  private int shareTextResId = -1;
  
  // Used when asking for permission to set a sound. The request code and the
  // track index are saved so they can be used once the user grants permission.
  // If that permission was not granted the values are cleared.
  private int pendingRequestCode = -1;
  /**
   * pendingRequestType holds the track index for the pending sound request; -1 in either field
   * means no request is waiting, and the paths that finish or abandon a request reset both.
   */
  private int pendingRequestType = -1;

  /**
   * Class to connect to the audio player service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is a ServiceBinder whose serviceRef yields the service object itself, so the
      // activity calls AudioService methods directly instead of sending intents.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      
      // setupSeekBar needs audioService, so the controls are only set up for real once the binding
      // delivers it.
      setupSeekBar(); 
      // onStop stopped the blinker, so a service that is already paused when the activity rebinds
      // restarts the blinking time here.
      if (audioService.getPlaybackState() == 
          AudioService.PlaybackState.Paused) {
        if (Audio320306.this.BlinkController != null) {
        	Audio320306.this.BlinkController.start();
        }
      }
      // Playlist hand-off: when the service already holds a list with the same items, its Playlist
      // instance is adopted so its current index and state carry over; when it holds none, this
      // activity's list is given to it. A service list with different items is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Use the service playlist if it has the same items.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            // As at the other hand-off points in this file, startIndex goes back to 0 and
            // auto-play is switched off whenever the service's list is set or adopted.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = 
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no playlist so give it ours.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A play request made before the service connected is carried out now, starting from the
        // first track.
        if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // Indicators are redrawn from the stored preference values, which getShuffleMode and
      // getRepeatMode consult first.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };
  
  /**
   * Class to connect to the audio cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // Queues the cache data file with the service and then starts a CacheSyncTask that
      // reconciles cache states with the playlist in the background; onStop cancels that task.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.queueFile("Audio320306_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio320306.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  // Blinks the current time while playback is paused.
  private Blinker BlinkController = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Each run flips currentTimeView between visible and invisible, with blinkVisible holding
      // the state the next run applies; callers that stop the blinker set the view back to VISIBLE
      // themselves.
      if (Audio320306.this.currentTimeView != null) {
        if (blinkVisible) {
          Audio320306.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio320306.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = ! blinkVisible;
      }
    }
  });

  // Updates the seek bar and current time every second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Reschedules itself one second later only while the service reports playing, so the loop
      // ends by itself on pause or stop; setupSeekBar starts it again.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the time label falls back to 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio320306.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Returns the share text for the specified item, such as "Listening to ...".
   * @param item - the audio item.
   * @return the share text.
   */
  private String getNowPlayingText(AudioItem item) {
    // Text stays empty when item is null or has neither a title nor a URI; in every case the
    // result is the listening_to string resource formatted with that text.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details are added in the order artist, album, year, skipping empty parts: title Song
        // with artist Band and year 1999 gives "Song (Band, 1999)", album LP and year 1999 give
        // "Song (LP, 1999)", and a title with no details stays "Song".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Shareable items get a space and the URI appended, e.g. "Song (Band)" followed by a space
        // and the item's uri.
        text = item.isShareable() 
            ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title the URI alone is used, and here it is not checked for isShareable.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Requests permission to save files if needed and then sets the sound.
   * @param requestCode - the request code(ringtone, notification, alarm).
   * @param trackIndex - the playlist item index.
   */
  private void requestSetRingtone(int requestCode, int trackIndex) {
    // The request is stored first so the rationale dialog and onRequestPermissionsResult can
    // complete it after the user answers.
    pendingRequestCode = requestCode;
    pendingRequestType = trackIndex;
    // Without storage permission this call either shows an explanation first, when the system says
    // a rationale should be shown, or asks at once; either way it returns and setAsSound runs
    // later from onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, 
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), 
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored pendingRequestCode is reused as the permission request code so
                    // the result handler knows which sound type to set.
                    ActivityCompat.requestPermissions(Audio320306.this, 
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        pendingRequestCode);
                    return;

                  // The negative button also arrives here, because showPermissionDialog gives the
                  // same listener to both buttons; it abandons the pending request.
                  default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    return;
                }
              }
            }, 
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, 
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // Permission already held: the request code is mapped to a RingtoneManager type and the sound
    // is set at once; an unknown code does nothing.
    switch (requestCode) {
      case CODE_RINGTONE_PERMISSION:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case CODE_NOTIFICATION_PERMISSION:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case CODE_ALARM_PERMISSION:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // The request was handled on this path, so the pending values are cleared here.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * Starts the PlaylistManager in Load mode.
   * @param maxAge - the maximum age of the saved playlist in milliseconds.
   */
  private void startLoadPlaylist(long maxAge) {
    // The manager answers with broadcasts handled by PlaylistManagerReceiver, where
    // PLAYLIST_NOT_LOADED leads to expandPlaylist; onCreate passes one day (86400000 ms) normally
    // and 0 while track info is being shown, and onRestart passes one day.
    Intent intent = new Intent(
        "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.LOAD", 
        null, this, Audio320306_PlaylistManager.class);
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
        "Audio320306_playlist.json");
    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        maxAge);
    startService(intent);
  }

  /**
   * Show track info. Call on UI thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Task and item are cleared before the dialog swap, so a configuration change after this point
    // does not restart the lookup: onSaveInstanceState only saves trackInfoItem when it is
    // non-null, and onCreate treats a saved item as a lookup in progress.
    CacheLoadTask = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      // The dialog work runs in a Runnable posted to uiHandler, which removes the progress dialog,
      // fills the cached fields and shows the info dialog.
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_PROGRESS);
          
          // Cache values used to display the dialog.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            // A non-empty song title from the stream goes two line separators below the item
            // title.
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle += newLine + newLine + 
                  metadata.getSongTitle();
            }
            // Builds the stream status block from string resources: online or offline, current and
            // unique listeners, peak listeners, max listeners and bitrate, one per line.
            trackInfoShoutcast = getString(metadata.online != 0 ? 
                R.string.metadata_status_online : R.string.metadata_status_offline) + 
                newLine + getString(R.string.metadata_current_listeners, 
                    metadata.currentListeners, metadata.uniqueListeners) + 
                newLine + getString(R.string.metadata_peak_listeners, 
                    metadata.peakListeners) + 
                newLine + getString(R.string.metadata_max_listeners, 
                    metadata.maxListeners) + 
                newLine + getString(R.string.metadata_bitrate, 
                    metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = ""; 
          }
          // Artist, album and year are always cleared here, so onPrepareDialog hides those rows
          // for every lookup made through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          AssetMetadataTask = item.description;
          // A new lookup starts the description at the top instead of a stored scroll offset.
          trackInfoScrollY = 0; // Reset scroll position
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Updates the shuffle indicator. Should be called on the UI thread.
   * @param mode - the shuffle mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
	  // The view may be missing if the controls did not inflate, and then nothing changes. SHUFFLE
	  // only tints the current drawable with the active color; the other modes also reset the icon
	  // and use the inactive color.
	  ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null) {
	       switch (mode) {
	         case SHUFFLE:
	           shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	           break;
	        
	         case SEQUENTIAL:
	           shuffle.setImageDrawable(getResources().getDrawable(
	               R.drawable.ic_shuffle_black_24dp));
	           shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	           break;
	          
	         default:
	           shuffle.setImageDrawable(getResources().getDrawable(
	               R.drawable.ic_shuffle_black_24dp));
	           shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	           break;
	       }
	    }
  }
  
  /**
   * Sets the shuffle mode.
   * @param mode - the shuffle mode.
   * @param toastMessage - show a toast with the specified message or no toast
   * if null or empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
	    // Applies the mode to the activity list first, shuffling it when the mode is SHUFFLE, then
	    // to the service's list.
	    if (playlist != null) {
	      playlist.shuffleMode = mode;
	      if (mode == Playlist.ShuffleMode.SHUFFLE) {
	        playlist.shuffle();
	      }
	    }
	    
	    Playlist servicePlaylist = null;
	    if (audioService != null) {
	      servicePlaylist = audioService.getPlaylist();
	    }
	    if (servicePlaylist != null) {
	      servicePlaylist.shuffleMode = mode;
	      if (mode == Playlist.ShuffleMode.SHUFFLE) {
	        // The service list is reshuffled only when there is no activity list or hasSameOrder
	        // reports an order different from the activity list just shuffled.
	        if (playlist == null || 
	            !servicePlaylist.hasSameOrder(playlist)) {
	          servicePlaylist.shuffle();
	        }
	      }
	    }
	    
	    // Update button.
	    updateShuffleIndicator(mode);
	    
	    // Save shuffle mode.
	    SharedPreferences prefs = getPrefs();
	    // commit writes synchronously, and getShuffleMode reads PLAYLIST_MODE back first, so the
	    // stored value decides the mode on later calls and after restarts.
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
	        editor.putString("PLAYLIST_MODE", mode.name());
	        editor.commit();
	      }
	    }
	    
	    // Show shuffle mode.
	    if (toastMessage != null && toastMessage.length() > 0) {
	      showToast(toastMessage);
	    }
  }
  
  /**
   * Updates the repeat indicator. Should be called on the UI thread.
   * @param mode - the repeat mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
	  // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	  // ALL_TRACKS the plain icon; both repeating modes end up tinted with activeColor.
	  ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeat != null) {
	       switch (mode) {
	         case OFF:
	           repeat.setImageDrawable(getResources().getDrawable(
	               R.drawable.ic_repeat_black_24dp));
	           repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	           break;

	         case ONE_TRACK:
	           repeat.setImageDrawable(getResources().getDrawable(
	               R.drawable.ic_repeat_one_black_24dp));
	           repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	           break;

	         case ALL_TRACKS:
	           repeat.setImageDrawable(getResources().getDrawable(
	               R.drawable.ic_repeat_black_24dp));
	           repeat.setColorFilter(ThemeUtils.resolveColor(this,
	               R.attr.colorPrimary));
	           repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	           break;
	          
	         default:
	           repeat.setImageDrawable(getResources().getDrawable(
	               R.drawable.ic_repeat_black_24dp));
	           repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	           break;
	       }
	    }
  }

  /**
   * Sets the repeat mode.
   * @param mode - the repeat mode.
   * @param toastMessage - show a toast with the specified message or no toast
   * if null or empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
	  // Unlike shuffle, the service receives the mode through setRepeatMode rather than through
	  // its playlist field; the activity list, the indicator and the REPEAT_MODE preference are
	  // then updated in turn.
	  if (audioService != null) {
	      audioService.setRepeatMode(mode);
	    }
	    if (playlist != null) {
	      playlist.repeatMode = mode;
	    }
	    
	    // Update button.
	    updateRepeatIndicator(mode);
	    
	    // Save repeat mode.
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
	        editor.putString("REPEAT_MODE", mode.name());
	        editor.commit();
	      }
	    }
	    
	    // Show repeat mode.
	    if (toastMessage != null && toastMessage.length() > 0) {
	      showToast(toastMessage);
	    }
  }

  /**
   * Shows a dialog that requests a permission.
   * @param message - the message to display.
   * @param okListener - the button click listener.
   * @param cancelListener - the cancel listener(also called if back
   * button is pressed).
   */
  private void showPermissionDialog(String message, 
      DialogInterface.OnClickListener okListener, 
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share okListener, which must tell them apart by its which argument;
    // cancelListener covers the back button.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(getString(android.R.string.ok), okListener)
      .setNegativeButton(getString(android.R.string.cancel), okListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }
  
  /**
   * Shows the play or pause button. The pause button is only shown if
   * playback started and the player is playing this activity's playlist.
   * @param playbackStarted - indicates playback started and the play button
   * should be hidden.
   */
  private void updatePlayPauseButtons(boolean playbackStarted) {
	    // Pause is shown only when playback started and the service is playing this activity's
	    // list; otherwise play is shown. Both buttons are looked up lazily and kept in fields.
	    boolean showPause = playbackStarted && isPlayingCurrentPlaylist();

	    if (playButton == null) {
	      playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
	      if (showPause) {
	        playButton.setVisibility(View.GONE);
	      } else {
	        playButton.setVisibility(View.VISIBLE);
	      }
	    }
	    if (pauseButton == null) {
	      pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	      if (showPause) {
	        pauseButton.setVisibility(View.VISIBLE);
	      } else {
	        pauseButton.setVisibility(View.GONE);
	      }
	    }
  }
  
  /**
   * Checks if the URL is different from the last bad HTML URL.
   * @param url - the URL to check.
   * @return <code>true</code> if URL is not null and new, <code>false</code>
   * otherwise.
   */
  private boolean isNewBadHtml(String url) {
    // A null URL counts as not new, and while lastBadHtml is null any non-null URL counts as new.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Shows a dialog that requests permission for writing to settings.
   * @param requestCode - the request code(ringtone, notification, alarm).
   * @param trackIndex - the playlist item index.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
	// From API 23 write-settings access is granted on a system screen rather than through
	// requestPermissions, so OK opens that screen and onActivityResult resumes the stored request
	// when the user returns.
	pendingRequestCode = requestCode;
	    pendingRequestType = trackIndex;
	    showPermissionDialog(getString(
	    		R.string.write_settings_permission_request), 
	        new DialogInterface.OnClickListener() {
	          /**
	           * If the OK button is clicked the standard Android page is shown,
	           * otherwise the pending request is cancelled.
	           */
	          @Override
	          public final void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	              case DialogInterface.BUTTON_POSITIVE:
	                Intent intent = new Intent(
	                		Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                // The package URI points the settings screen at this app's own entry.
	                intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
	                startActivityForResult(intent, 
	                		CODE_WRITE_SETTINGS_PERMISSION);
	                break;
	                
	              default:
	                // Canceled
	                pendingRequestCode = -1;
	                pendingRequestType = -1;
	                break;
	            }
	          }
	        }, 
	        new DialogInterface.OnCancelListener() {
	          /**
	           * Reset values for pending request if back button is clicked.
	           */
	          @Override
	          public final void onCancel(DialogInterface dialog) {
	            pendingRequestCode = -1;
	            pendingRequestType = -1;
	          }
	        });
  }

  /**
   * Makes the service use the specified playlist, keeping the current item
   * when the service plays a playlist with the same items.
   * @param newPlaylist - the new playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service holds a list with different items nothing changes and the service keeps its
    // own; otherwise the new list inherits the service's current track and playback state and is
    // handed to the service. With no service list, the new list is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Use the current index. If that has changed use the URL to match
          // the current item.
          int serviceIndex = servicePlaylist.getCurrentIndex();
          if (serviceIndex == -1 || !AudioItem.areSame(
              servicePlaylist.getItem(serviceIndex), 
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              serviceIndex = newPlaylist.indexOf(currentItem);
              if (serviceIndex == -1) {
                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          // An item that cannot be found leaves -1, which is not a valid index, so the new list
          // keeps its own current index.
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // Copying the state keeps the list's notion of playing or paused in line with the service,
        // which saveListPosition later stores.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Shows a toast with the specified message.
   * @param message - the message to display.
   */
  private void showToast(String message) {
	  // One Toast instance is reused, so a new message replaces the text of the previous one
	  // instead of queueing another toast.
	  if (message != null && message.length() > 0) {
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
   * Applies the accent color to the player controls and indicators.
   * @param accentColor - the accent color or -1 to use the theme's color.
   */
  private void applyToolbarColor(int accentColor) {
	  // -1 means use the toolbar theme's primary color; if the theme attribute does not resolve,
	  // activeColor keeps its previous value.
	  if (accentColor == -1) {
	      // Use themed primary color.
	      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	      if (themeId != 0) {
	        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
	      }
	    } else {
	      activeColor = accentColor;
	    }

	    // Set inactive color.
	    inactiveColor = activeColor;
	    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (themeId != 0) {
	      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
	    }

	    // Set color for indicators and buttons.
	    ImageView imageView = (ImageView) findViewById(R.id.play);
	    if (imageView != null) {
	      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    imageView = (ImageView) findViewById(R.id.pause);
	    if (imageView != null) {
	      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView textView = (TextView) findViewById(R.id.track_title);
	    if (textView != null) {
	      textView.setTextColor(activeColor);
	    }
	    textView = (TextView) findViewById(R.id.time_current);
	    if (textView != null) {
	      textView.setTextColor(activeColor);
	    }
	    imageView = (ImageView) findViewById(R.id.prev);
	    if (imageView != null) {
	      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    imageView = (ImageView) findViewById(R.id.next);
	    if (imageView != null) {
	      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (imageView != null) {
	      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	    imageView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (imageView != null) {
	      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	    textView = (TextView) findViewById(R.id.time_total);
	    if (textView != null) {
	      textView.setTextColor(activeColor);
	    }
  }

  /**
   * Sets the selected item as a sound(ringtone, notification, alarm, etc.).
   * @param index - the playlist item index.
   * @param type - one of RingtoneManager.TYPE_RINGTONE, 
   * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
   */
  private void setAsSound(int index, int type) {
	    // External storage is needed to set a sound.
	    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	      Toast.makeText(this, getString(
	    		  R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
	          Toast.LENGTH_LONG)
	        .show();
	      return;
	    }
	    
	    // Get selected item.
	    if (playlist == null) {
	      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
	        .show();
	      return;
	    }
	    // An out-of-range index leaves item null, which leads to the could-not-get-selected-item
	    // toast below.
	    AudioItem item = null;
	    if (playlist.isValidIndex(index)) {
	      item = playlist.getItem(index);
	    }
	    if (item != null) {
	      // Live streams are refused for every sound type, before the phone check.
	      if (item.type.isLiveStream()) {
	        Toast.makeText(this, getString(
	        		R.string.unable_to_set_live_stream, getTypeLabel(type)), 
	            Toast.LENGTH_LONG)
	          .show();
	        return;
	      }
	    
	      // Don't allow setting ringtone on non-phone devices.
	      if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
	        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
	            Toast.LENGTH_LONG)
	          .show();
	        return;
	      }

	      // The sound is set by SetRingtoneService from the item, the playlist folder and the
	      // type; its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
	      Intent intent = new Intent(this, SetRingtoneService.class);
	      intent.putExtra(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
	      intent.putExtra(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	      intent.putExtra(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
	      startService(intent);
	    } else {
	      Toast.makeText(this, R.string.error_could_not_get_selected_item, 
	          Toast.LENGTH_LONG).show();
	    }
  }
  
  /**
   * Sets total track time.
   */
  private void setTotalTime(String totalTime) {
	 if (totalTimeView == null) {
	      totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	      totalTimeView.setText(totalTime);
	    }
  }

  /**
   * Plays track with the specified index.
   * @param index - the track index.
   */
  private void playTrack(int index) {
	  // The index is set on the activity list first; the service then gets the whole list and a
	  // play intent carrying TRACK_INDEX.
	  if (playlist != null) {
	      playlist.setCurrentIndex(index);
	    }
	    
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    // The item is taken from the adapter, so nothing is sent when the adapter is missing or
	    // has no item at that position.
	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
	    if (item != null && audioService != null) {
	      // Reset the playlist and start service with Play action.
	      audioService.setPlaylist(playlist);
	      audioService.startIndex = 0;
	      audioService.setAutoPlay(false);
	      Intent intent = new Intent(audioService.getPlayAction(), 
	          null,
	          this,
	          audioService.getClass());
	      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
	      startService(intent);
	      
	      // Clearing trackTitleView makes setupSeekBar fetch the now-playing text again, since it
	      // only sets the title while this field is null.
	      trackTitleView = null;
	      // When not yet bound, the same intent is used to bind; onServiceConnected then runs
	      // setupSeekBar, so it is skipped here.
	      if (!serviceBound) {
	        // Set status to have the activity bound to the service.
	        serviceStarting = true;
	        bindService(intent, playerConnection, 
	            Context.BIND_AUTO_CREATE);
	        return;
	      }
	      setupSeekBar();
	    }
  }

  /**
   * Sets current track time.
   */
  private void setCurrentTime(String currentTime) {
	  if (currentTimeView == null) {
	      currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	      currentTimeView.setText(currentTime);
	    }
  }

  /**
   * Returns the analytics event name.
   */
  private static String getEventName() {
	// Returns the lower-cased word audio followed by _event.
	return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns a string describing the specified ringtone type.
   * @param type - one of the RingtoneManager.TYPE_* constants
   */
  private String getTypeLabel(int type) {
	  // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
	  // so callers must pass only those.
	  int resId;
	    switch (type) {
	      case RingtoneManager.TYPE_RINGTONE:
	        resId = R.string.ringtone;
	        break;
	      
	      case RingtoneManager.TYPE_NOTIFICATION:
	        resId = R.string.notification_sound;
	        break;
	      
	      case RingtoneManager.TYPE_ALARM:
	        resId = R.string.alarm_sound;
	        break;
	      
	      default:
	        throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    
	    return getString(resId);
  }

  /**
   * Sets the track title.
   * @param trackTitle - the new track title.
   */
  private void setTrackTitle(String trackTitle) {
	  // statusText is updated even when the view is missing, so onSaveInstanceState can keep the
	  // last text and the Stopped handler can compare against it.
	  statusText = trackTitle;
	    if (trackTitleView == null) {
	      trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	      trackTitleView.setText(trackTitle);
	    }
  }

  /**
   * Expands the auto-generated playlist.
   */
  private void expandPlaylist() {
	  // Sends EXPAND to the manager with a playlist built from an expander carrying this
	  // activity's playlist id, current modes and class name, plus the resource array ids to
	  // expand from; the result arrives as PLAYLIST_EXPANDED.
	  Intent intent = new Intent(
		      "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.EXPAND", 
		      null,
	      getApplicationContext(), 
	      Audio320306_PlaylistManager.class);

	    // Set the current playlist in the playlist manager.
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
	        this);
	    // The same playlist id is used for the static list built in onCreate.
	    expander.playlistId = "Audio320306/playlist_800052_703316_320306";
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getShuffleMode();
	    expander.repeatMode = getRepeatMode();
	    expander.className = this.getClass().getName();
	    Audio320306_PlaylistManager.setCurrentPlaylist(expander.build());

	    // Let playlist manager know what items to save.
	    intent.putExtra(
	    		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 
	        R.array.Audio320306_track_files);
	    intent.putExtra(
	    		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 
	        R.array.Audio320306_track_titles);
	    intent.putExtra(
	    		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	        R.array.Audio320306_track_descriptions);
	    intent.putExtra(
	    		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	        R.array.Audio320306_track_types);
	    intent.putExtra(
	    		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
	        "Audio320306_playlist.json");
	    // SAVE_AFTER_EXPANDING asks the manager to store the result under the same file name that
	    // startLoadPlaylist and sendSaveRequest pass.
	    intent.putExtra(
	    		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops
	    // it.
	    startRefreshAnimation();
  }
  
  /**
   * Refreshes playlist data. The adapter is created if needed.
   */
  private void refreshList() {
	  // Returns early when recyclerView is not set up yet. The adapter is created once and
	  // afterwards only receives the new playlist.
	  if (recyclerView == null) {
	      return;
	    }
	    if (recyclerView.getAdapter() == null) {
	      recyclerView.setAdapter(new PlaylistAdapter(this, this, 
	          this, playlist, R.layout.audio_list_row_audio320306));
	    } else {
	      PlaylistAdapter listAdapter = 
	          (PlaylistAdapter) recyclerView.getAdapter();
	      if (listAdapter != null) {
	        listAdapter.setPlaylist(playlist);
	      }
	    }
	    
	    // Reload list index.
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	      int index = prefs.getInt("listIndex", 0);
	      
	      if (layoutManager != null) {
	        layoutManager.scrollToPosition(index);
	      }
	    }
	    
	    // Start playback if pending.
	    if (startPlaybackPending && playlist != null && audioService != null) {
	    	boolean playingSame = playlist.matches(audioService.getPlaylist());
	        if (audioService.isStopped() || 
	            (audioService.isPaused() && !playingSame)) {
	          playTrack(0);
	        }
	      startPlaybackPending = false;
	    }
  }
  
  /**
   * Returns the shared preferences.
   */
  private SharedPreferences getPrefs() {
	  // A named preferences file shared by the shuffle and repeat settings, separate from the
	  // per-activity getPreferences used for the list position.
	  return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Gets the repeat mode from the shared preferences or infers it from the
   * existing playlist or playlist service.
   * @return the repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode() {
	  // With prefs present, the stored name or OFF is returned, and valueOf throws for a stored
	  // name that is not a RepeatMode constant; the playlist and service fallbacks apply only when
	  // no preferences object is obtained.
	  SharedPreferences prefs = getPrefs();
	    Playlist.RepeatMode repeatMode = null;
	    
	    // Try using preferences value first. If that fails try getting from
	    // existing playlist.
	    if (prefs != null) {
	      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
	          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	    }
	    if (repeatMode == null) {
	      if (playlist != null) {
	        return playlist.repeatMode;
	      }
	      if (audioService != null) {
	        return audioService.getRepeatMode();
	      }
	      repeatMode = Playlist.RepeatMode.OFF;
	    }
	    
	    return repeatMode;
  }
  
  /**
   * Gets the shuffle mode from the shared preferences or infers it from the
   * existing playlist or playlist service.
   * @return the shuffle mode.
   */
  private Playlist.ShuffleMode getShuffleMode() {
	  // Same lookup order as getRepeatMode, with SEQUENTIAL as the default stored name.
	  SharedPreferences prefs = getPrefs();
	    Playlist.ShuffleMode shuffleMode = null;

	    // Try using preferences value first. If that fails try getting from
	    // existing playlist.
	    if (prefs != null) {
	      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
	          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	    }
	    if (shuffleMode == null) {
	      if (playlist != null) {
	        return playlist.shuffleMode;
	      }
	      if (audioService != null) {
	        return audioService.getShuffleMode();
	      }
	      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	    
	    return shuffleMode;
  }

  /**
   * Saves the list position, playback state and current track.
   */
  private void saveListPosition() {
	  // Saves the first fully visible row, or 0 when the layout reports NO_POSITION; playerState
	  // and currentTrack are written only when a playlist exists.
	  if (layoutManager != null) {
		  int index = layoutManager.findFirstCompletelyVisibleItemPosition();		  
	      if (index == RecyclerView.NO_POSITION) {
	        index = 0;
	      }
	      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	      if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	          editor.putInt("listIndex", index);
	          if (playlist != null) {
	            editor.putString("playerState", 
	                playlist.playbackState.name());
	            editor.putInt("currentTrack", 
	                playlist.getCurrentIndex());
	          }
	          editor.commit();
	        }
	      }
	    }
  }

  /**
   * Return whether or not the audio service is playing the current playlist.
   * @return <code>true</code> if current playlist is playing.
   */
  private boolean isPlayingCurrentPlaylist() {
	    // True only when both exist and the service's list passes matches against this one, the
	    // same test used at the hand-off points.
	    return (audioService != null && playlist != null && 
	        playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Checks if this app can write settings.
   */
  private boolean canWriteSettings() {
	    // Write settings permission is not required before API 23.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	      return Settings.System.canWrite(this);
	    }
	    return true;
  }
  
  /**
   * Returns if the device is a phone. Only phones can set a ringtone.
   */
  private boolean isPhoneDevice() {
	  // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device that
	  // cannot take a ringtone.
	  TelephonyManager telephony = (TelephonyManager) 
	        getSystemService(Context.TELEPHONY_SERVICE);
	    return (telephony == null || 
	        telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Starts the refresh action animation.
   */
  private void startRefreshAnimation() {
	  // Expanding the refresh item's action view is the animation; when the menu item does not
	  // exist yet, the request is remembered in refreshAnimating.
	  if (refreshMenuItem != null) {
	      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	      refreshAnimating = false;
	    } else {
	      // Set variable so the animation gets started when the item is created.
	      refreshAnimating = true;
	    }
  }

  /**
   * Stops the refresh action animation.
   */
  private void stopRefreshAnimation() {
	  // Clears refreshAnimating in both cases, so a stop before the menu exists also cancels a
	  // deferred start.
	  if (refreshMenuItem != null) {
	      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    refreshAnimating = false;
  }

  /**
   * Sets up the seek bar. Seeking is only enabled for the current playlist.
   */
  private void setupSeekBar() {
	  // The bar is looked up on every call because onStop clears the field. Seeking is enabled
	  // only while the service plays this list; then range, time labels and title come from the
	  // service and the one-second updater starts if it is playing.
	  seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        // Show current track.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String timeText = "0:00";
          int currentPosition = audioService.getPosition();
          // -1 from getPosition or getDuration means unknown, and the label shows 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            timeText = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(timeText);

          timeText = "0:00";
          int duration = audioService.getDuration();
          if (duration != -1) {
            timeText = TimeFormatter.format(duration);
          }
          setTotalTime(timeText);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Seekbar change
        SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, 
             boolean fromUser) {
            // Only user drags seek, so the updater's own setProgress calls never send seeks back
            // to the service.
            if (fromUser && audioService != null) {
            	if (isPlayingCurrentPlaylist()) {
            		audioService.seekTo(progress);
                }
              
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        };
        
        seekBar.setOnSeekBarChangeListener(seekBarChanged);
        // The buttons follow isPlaying here, so a paused service shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Disable seeking.
        seekBar.setEnabled(false);
      }
    }
  }
 
  /**
   * Sends request to PlaylistManager to save the playlist.
   */
  private void sendSaveRequest() {
      // The playlist travels through a static setter on the manager rather than in the intent;
      // only the file name goes as an extra.
      Intent intent = new Intent(
	  "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.action.SAVE", 
	  null, 
	  this, 
	  Audio320306_PlaylistManager.class);
      intent.putExtra(
    		  "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
    		  "Audio320306_playlist.json");
	  // Set before startService so the list is in place when the manager handles SAVE.
	  Audio320306_PlaylistManager.setCurrentPlaylist(playlist);
	  startService(intent);
  }

  /**
   * Plays the clicked track.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adds the context menu items for the specified track.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Every entry's item id is the playlist position, which onContextItemSelected reads back as
    // trackIndex.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone also requires a phone device, the same check setAsSound makes.
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
      // Cache entries appear only for cacheable, non-live items while the cache service is bound;
      // the cache state picks cancel while downloading, delete once saved, or download otherwise.
      if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
        CacheItem cacheItem = cacheService.getItem(item.uri);
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.saved) {
          menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
        } else {
          menu.add(MENU_GROUP_ADD_TO_LIBRARY, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  /**
   * Broadcast receiver class to receive intents from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles intents sent by the playlist manager.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Receivers registered with registerReceiver and no handler run on the main thread, so this
      // method can touch views directly.
      String action = intent.getAction();
      if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {       
        // The service list counts as the same if it has no playlist or the
        // same items.
        boolean serviceListSame = true;
        // Computed before playlist is replaced: false when the service is missing or holds a list
        // with other items; a service with no list counts as the same.
        if (audioService == null || audioService.getPlaylist() != null 
            && !audioService.getPlaylist().matches(playlist)) {
          serviceListSame = false;
        }

        // Restore repeat/shuffle modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio320306_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          
          // Refresh the adapter with the new playlist.
          refreshList();
          
          // Update shuffle/repeat mode indicators.
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
        
          // The freshly loaded list is saved back at once.
          sendSaveRequest();
          
          // serviceListSame is false whenever audioService is null, so audioService is non-null
          // inside this branch.
          if (serviceListSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          setupSeekBar();
          
          // Blink the current time indicator if playlist is selected and
          // playback is paused.
          if (audioService != null && isPlayingCurrentPlaylist() && 
              audioService.getPlaybackState() == 
                  AudioService.PlaybackState.Paused) {
            if (BlinkController != null) {
            	BlinkController.start();
            }
          }
        }
        
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    	  // Nothing suitable was loaded, so the list is built by expansion instead.
    	  expandPlaylist();
		  } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // Same adoption steps as PLAYLIST_LOADED minus the save request, since the expand intent
          // already asked the manager to save; the refresh animation stops even when no list came
          // back.
          boolean serviceListSame = true;
          if (audioService == null || audioService.getPlaylist() != null 
              && !audioService.getPlaylist().matches(playlist)) {
            serviceListSame = false;
          }

          // Restore repeat/shuffle modes.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          
          Playlist expandedPlaylist = Audio320306_PlaylistManager.getCurrentPlaylist();
          if (expandedPlaylist != null) {
            playlist = expandedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            
            // Refresh the adapter with the new playlist.
            refreshList();
          
            // Update shuffle/repeat mode indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
          
            if (serviceListSame) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
            stopRefreshAnimation();
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Handle type of error.
        String statusName = intent.getStringExtra(
        		"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status string that is not a PlaylistStatus name. Only expanding
          // errors stop the animation; load and save errors are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
              
            case ERROR_EXPANDING:
              stopRefreshAnimation(); // Stop on error.
              break;
              
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Broadcast receiver class to receive intents from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Broadcast receiver class to receive intents from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Handles intents sent by the Audio Player service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are dropped unless the service is playing this activity's list, so playback of
      // a different list never changes these controls.
      String action = intent.getAction();

      // Only process if playing the current playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      
      if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra(
        		"com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
        intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
        // A null or unknown STATE extra makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button, stops the blinker and resets the
          // bar and time to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (Audio320306.this.BlinkController != null && 
                Audio320306.this.currentTimeView != null) {
            	Audio320306.this.BlinkController.stop();
            	Audio320306.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          
          // seekBar may be null after onStop, so it is looked up again before resetting it.
          case Stopped:
            if (seekBar == null) {
            	seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
            	seekBar.setProgress(0);
            }
	          setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (Audio320306.this.BlinkController != null && 
                Audio320306.this.currentTimeView != null) {
            	Audio320306.this.BlinkController.stop();
            	Audio320306.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            // If the text displays the track title(instead of some status 
            // message) then clear the text.
            if (statusText != null && 
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
	        break;
	        
          case Playing:
        	// setupSeekBar restarts the one-second progress updater, which stops itself once the
        	// service is no longer playing.
        	setupSeekBar();
            updatePlayPauseButtons(true);
            if (Audio320306.this.BlinkController != null && 
                Audio320306.this.currentTimeView != null) {
            	Audio320306.this.BlinkController.stop();
            	Audio320306.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          
          // The time blinks while paused; onServiceConnected restarts the blinker after a rebind.
          case Paused:
            updatePlayPauseButtons(false);
            if (Audio320306.this.BlinkController != null) {
            	Audio320306.this.BlinkController.start();
            }
            break;
          
          default:
            break;
        }
        
        // Refresh the list items.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
        // Position pushed by the service; 0 when the extra is absent.
        if (seekBar != null) {
          int position = 
          intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
	      setCurrentTime(TimeFormatter.format(position));
        }
        
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra(
        		"com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder; a non-empty text arriving while stopped
        // is blanked when the current text is something other than that placeholder, keeping the
        // stopped controls empty.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // Clear the text when stopped and a track title is shown.
          if (audioService != null && audioService.getPlaybackState() ==
              AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(
                getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
       
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
        
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra(
        		"com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
        // An error message replaces the title; a null message leaves the title as it was.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
 
  /**
   * Broadcast receiver class to receive intents from the set ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Handles intents sent by the Set Ringtone service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do.
      } else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do.
      }
    }
  }

  /**
   * Syncs the cache states of the playlist items with the player.
   */
  final class CacheSyncTask extends AsyncTask {
	  
	  /**
	   * Set by cacheConnection before execute; doInBackground reaches the playlist and both
	   * services through it.
	   */
	  Audio320306 activity;
    /**
     * Updates the cache states.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // The references are read once at the start and the loops below use these local copies.
      Playlist playlist = activity.playlist;
      AudioCacheService cache = activity.cacheService;
      AudioService player = activity.audioService;
      boolean update = false;
      
      if (playlist != null && cache != null) {
          // saveTracks decides whether a saved file may count as present; downloadTracks decides
          // whether queued items may start downloading.
          boolean saveTracks = NetworkUtils.isCacheAvailable();
          boolean downloadTracks = NetworkUtils.isDownloadAllowed();
	      if (player != null) {
	      	// When the service plays another list, currentItem is AudioItem.empty(), and rows are
	      	// only acted on as active when isPlaying is true anyway.
	      	boolean isPlaying = playlist.matches(player.getPlaylist());
	        AudioItem currentItem = isPlaying ?
	            player.getCurrentItem() : AudioItem.empty();
	        for (int i = 0, n = playlist.size(); i < n && 
	            ! isCancelled(); ++i) {
	          AudioItem item = playlist.getItem(i);
	          if (item != null) {
	            String url = item.uri;
	            boolean isActive = item.matches(currentItem);
		          if (cache.containsItem(url)) {
		            CacheItem cacheItem = 
		                cache.getItem(url);
		            // A saved entry whose file is gone loses its saved flag. With saveTracks
		            // false, exists is false for every entry, so every saved item is unmarked.
		            if (cacheItem.saved) {
		            	boolean exists = (saveTracks &&
		            			cache != null &&
		                					url != null && url.length() > 0 && 
		                					new File(cache.getPath(url)).exists());
		              if (!exists) {
		                cache.setSaved(url, false);
		                update = true;
		              }
		            }
		            CacheItem.CacheState st = cacheItem.state;
		            // Queued items start downloading only when downloads are allowed; rows still
		            // marked playing or streaming that are not the service's current item of this
		            // list are reset to STOPPED.
		            if (downloadTracks && st == CacheItem.CacheState.QUEUED) {
		              if (item.isCacheable() && !item.type.isLiveStream()) {
		                cache.download(item.uri, false, false);
		              }
		            } else if ((st == CacheItem.CacheState.PLAYING || 
		                st == CacheItem.CacheState.STREAMING) && (!isPlaying || !isActive)) {
		                cache.setStatus(url, CacheItem.CacheState.STOPPED);
		                update = true;
		            }
		          }
	            // The active row follows the service: STREAMING or PLAYING while playing, PAUSED
	            // while paused; any other player state leaves the entry as it is.
	            if (isPlaying && isActive) {
	            	if (player.isPlaying()) {
	                if (player.isStreaming()) {
	                  cache.setStatus(url, 
	                      CacheItem.CacheState.STREAMING);
	                } else {
	                  cache.setStatus(url, 
	                      CacheItem.CacheState.PLAYING);
	                }
	                update = true;
	            	} else if (player.isPaused()) {
		              cache.setStatus(url, 
		                  CacheItem.CacheState.PAUSED);
		              update = true;
	                }
	            	}
	          }
	        }
	      } else {
	        // Only clear the saved state of files that no longer exist.
	        for (int i = 0, n = playlist.size(); i < n && 
	            ! isCancelled(); ++i) {
	          AudioItem item = playlist.getItem(i);
	          if (item != null) {
	            String url = item.uri;
	            if (cache.containsItem(url) 
	                && cache.getItem(url).saved) {
	            	    boolean exists = (saveTracks &&
	                				cache != null &&
	                					url != null && url.length() > 0 && 
	                					new File(cache.getPath(url)).exists());
	                if (!exists) {
	                  cache.setSaved(url, false);
	                  update = true;
	                }
	            }
	          }
	        }
	      }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // The Boolean tells onPostExecute whether any cache state changed.
      return new Boolean(update);
    }
    
    @Override
    protected final void onCancelled() {
    }

    /**
     * Updates the adapter.
     * @param result - whether to update or not.
     */
    @Override
    protected final void onPostExecute(Object result) {
        Boolean update = (Boolean) result;
        // Redraws only when something changed and the task was not cancelled, which onStop does.
        if (!isCancelled() && update && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
  	}
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio320306_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: the stored request resumes if access is now granted,
    // which may still ask for storage permission; otherwise it is dropped.
    if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestType != -1) {
          requestSetRingtone(pendingRequestCode, pendingRequestType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * onClick handler for all buttons.
   */
  @Override
  public void onClick(View view) {
	// Shared click handler for the control buttons registered in onCreate, dispatched by view id.
	if (view != null) {
        switch (view.getId()) {
        case R.id.play:
        	// Play hands the service this list and starts at the list's current index, or 0
        	// without a list.
        	if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Start playback of current track
                Intent intent = new Intent(audioService.getPlayAction(), 
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", 
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        	break;
        case R.id.pause:
        	if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), 
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        	break;
        case R.id.stop:
        	if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), 
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        	break;
        case R.id.prev:
        	// When the service plays a different list, previous and next only move this list's
        	// current index and redraw the rows, without starting playback.
        	if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), 
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
              } else {
                if (playlist != null) {
                  playlist.previous();
                  // Need some change so UI will update.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist, 
                      Toast.LENGTH_LONG)
                    .show();
                }
              }
        	break;
        case R.id.next:
        	if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), 
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
              } else {
                if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  // Need some change so UI will update.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist, 
                      Toast.LENGTH_LONG)
                    .show();
                }
              }
        	break;
        case R.id.indicator_shuffle:
            // The button toggles between the two shuffle modes based on the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                  getString(R.string.audio_shuffle_is_on));
            } else {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                  getString(R.string.audio_shuffle_is_off));
            }
        	break;
        case R.id.indicator_repeat:
        	// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
        	// step.
        	switch (getRepeatMode()) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                  getString(R.string.repeating_current_song));
              break;
             
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                  getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, 
                  getString(R.string.repeat_is_off));
              break;
             
            default:
              break;
        	}
        	break;
        default:
        	break;
        }      
	}
  } 

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist position set in onCreateContextMenu, and the group id picks
    // the action.
    int trackIndex = item.getItemId();
    // The item id is -1 when the item is not found.
    if (trackIndex != -1) {
      Intent intent;
      switch (item.getGroupId()) {
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the lookup.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
          
        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            // Each sound type needs write-settings access on API 23 and later first, then storage
            // permission; requestSetRingtone handles the second step and requestWriteSettings the
            // first.
            if (canWriteSettings()) {
              requestSetRingtone(CODE_RINGTONE_PERMISSION, trackIndex);
            } else {
              requestWriteSettings(CODE_RINGTONE_PERMISSION, trackIndex);
            }
          }
          break;
          
        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestSetRingtone(CODE_NOTIFICATION_PERMISSION, trackIndex);
            } else {
              requestWriteSettings(CODE_NOTIFICATION_PERMISSION, trackIndex);
            }
          }
          break;
          
        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestSetRingtone(CODE_ALARM_PERMISSION, trackIndex);
            } else {
              requestWriteSettings(CODE_ALARM_PERMISSION, trackIndex);
            }
          }
          break;
          
        case MENU_GROUP_SHARE: {
          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                  // Share text here describes the long-pressed row, not what the service is
                  // playing.
                  String shareText = getNowPlayingText(audioItem);
                  if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, 
                        ResourceUtils.getAppName(this, shareTextResId));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                  Toast.makeText(this,  
                      R.string.error_could_not_get_selected_item, 
                      Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this,  R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
              }
            }
          break;
        }
        
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download goes straight to a bound cache service, or by a DOWNLOAD intent when it is
            // not bound; live streams and non-cacheable items are skipped.
            if (audioItem != null && audioItem.isCacheable() && 
                ! audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                // Use intent to start service and download the track.
                intent = new Intent(
                		"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", 
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
                    audioItem.uri);
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        
        case MENU_GROUP_ADD_TO_LIBRARY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && ! 
                audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                // Use intent to start service and download the track.
                intent = new Intent(
                    "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", 
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
                    audioItem.uri);
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
            
        case MENU_GROUP_CANCEL_DOWNLOAD:
          // Cancelling needs the bound service; unlike download and delete there is no intent
          // fallback.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
          
        case MENU_GROUP_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                // Use intent to start service and delete the file.
                intent = new Intent(
                		"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", 
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra(
                		"com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
                    audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        
        case MENU_GROUP_PLAY:
        case MENU_GROUP_CUSTOM:
          // Play and custom groups both just play the row.
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
          
        case MENU_GROUP_PAUSE:
          // Pause acts only when the row is the service's current track of this list; stop below
          // uses the same test.
          if (audioService != null && playlist != null && 
              playlist.matches(audioService.getPlaylist()) && 
              playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(
            		audioService.getPauseAction(), 
                null,
                this,
                audioService.getClass());
            startService(intent);
          }
          break;
        
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null && 
              playlist.matches(audioService.getPlaylist()) && 
              playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(
            		audioService.getStopAction(), 
                null,
                this,
                audioService.getClass());
            startService(intent);
          }
          break;
        
        case MENU_GROUP_STOP_AND_PLAY_FROM_BEGINNING: {
          boolean update = false;
          if (audioService != null && playlist != null) {
            // Resets the stored progress of the row to 0; for the service's current track the
            // service also seeks to 0. Without a cache service, a row that is not current changes
            // nothing.
            boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && 
                playlist.isCurrentIndex(trackIndex);
            // Reset current time.
            if (isCurrentTrack) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(
                    playlist.getUri(trackIndex), 0);
              }
              update = true;
            } else if (cacheService != null) {
              cacheService.setProgress(
                  playlist.getUri(trackIndex), 0);
              update = true;
            }
            
            if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        
        // Unknown groups go to the superclass; every handled group returns true.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  // Inflates the controls, wires the click listeners, sets up the list, restores dialog and
	  // status state, and then obtains a playlist: from the manager when the list is expandable,
	  // or built directly from resource arrays otherwise.
	  super.onCreate(savedInstanceState);
	    
	    // Set the page title.
	    setToolbarTitle(R.string.Audio320306_activity_title);
	        
	    // Inflate the player controls.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	      stub.setLayoutResource(R.layout.music_controls);
	      // NO_ID leaves the inflated layout's own ids unchanged, so the findViewById calls for
	      // the controls keep working.
	      stub.setInflatedId(ViewStub.NO_ID);
	      if (stub.inflate() == null) {
	        stub.setVisibility(View.GONE);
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
	    
	    ImageButton button = (ImageButton) findViewById(R.id.prev);
	    if (button != null) {
	      button.setOnClickListener(this);
	    }
	    button = (ImageButton) findViewById(R.id.next);
	    if (button != null) {
	      button.setOnClickListener(this);
	    }
	    
	    button = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (button != null) {
	      button.setOnClickListener(this);
	    }
	    button = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (button != null) {
	      button.setOnClickListener(this);
	    }
	    
	    // Set up list.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    // Fixed size tells RecyclerView that its own size does not depend on the adapter contents,
	    // so item changes don't force it to re-measure itself.
	    recyclerView.setHasFixedSize(true);
	    
	    // Set up the layout manager.
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    if (shareTextResId == -1) {
	      shareTextResId = ResourceUtils.getAppNameResId(this);
	    }

	    // Restore the saved state.
	    boolean showingProgress;
	    if (savedInstanceState != null) {
	      // showingProgress tracks whether a track-info lookup or dialog was active; a saved
	      // trackInfoItem means the progress dialog was up.
	      showingProgress = 
	          savedInstanceState.getBoolean("ShowingTrackInfo");
	      showingTrackInfo = showingProgress;
	      lastBadHtml = 
	          savedInstanceState.getString("LastBad7Html");
	      trackInfoItem = (AudioItem) savedInstanceState
	          .getParcelable("GettingTrackInfo");
	      if (trackInfoItem != null) {
	          showingProgress = true;
	      }
	      trackInfoTitle = 
	          savedInstanceState.getString("TrackInfoTitle");
	      trackInfoAlbum = 
	          savedInstanceState.getString("TrackInfoAlbum");
	      trackInfoArtist = 
	          savedInstanceState.getString("TrackInfoArtist");
	      trackInfoYear = 
	          savedInstanceState.getString("TrackInfoYear");
	      trackInfoShoutcast = 
		          savedInstanceState.getString("TrackInfoShoutcast");
	      AssetMetadataTask = 
	          savedInstanceState.getString("TrackInfoDescription");
	      trackInfoScrollY = savedInstanceState.getInt(
	    		  "TrackInfoScrollY", 0);
	    
	      statusText = savedInstanceState.getString("StatusText");
	      if (statusText != null) {
	        setTrackTitle(statusText);
	      }

	      refreshAnimating = savedInstanceState.getBoolean(
	    		  "StartProgressWhenActionReady");
	      refreshEnabled = 
	          savedInstanceState.getBoolean("NeedRefreshAction");
	      playlistExpandable = savedInstanceState
	          .getBoolean("PlaylistIsExpandable");
	    } else {
	      showingProgress = false;
	    }
	    
	    startPlaybackPending = false;
	    // While the manager is already loading or expanding, its broadcast will deliver the list,
	    // so no request is sent; the flags are recomputed only on a fresh start and the animation
	    // resumes if it is expanding.
	    if (!Audio320306_PlaylistManager.isLoadingOrExpanding(this)) {
	      playlistExpandable = 
	          Playlist.isExpandable(this, 
	        		  R.array.Audio320306_track_types, 
	        		  R.array.Audio320306_track_files);
	      // Load with a one-day max age of 86400000 ms, or 0 while track info or its progress
	      // dialog is being shown.
	      if (playlistExpandable) {
	        refreshEnabled = true;
	        
	        // Use a one-day max age unless track info is being shown.
		    startLoadPlaylist(
		          (!showingTrackInfo && !showingProgress ?
		              86400000L : 0L));
	      } else {
	    	// Provide a static list that can't be expanded/saved.
	        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        expander.playlistId = "Audio320306/playlist_800052_703316_320306";
	        expander = expander.fromResources(this, 
              R.array.Audio320306_track_files, 
              R.array.Audio320306_track_titles, 
              R.array.Audio320306_track_descriptions, 
              R.array.Audio320306_track_types);
          expander.source = Playlist.PlaylistSource.AUTOMATIC;
          expander.shuffleMode = getShuffleMode();
          expander.repeatMode = getRepeatMode();
          expander.className = this.getClass().getName();
	      playlist = expander.build();
	      // refreshList installs the adapter; the service receives this list when it connects.
	      refreshList();
	      }
	    } else {
	      if (savedInstanceState == null) {
	        playlistExpandable = Playlist.isExpandable(
	            this,
	            R.array.Audio320306_track_types, 
	        	R.array.Audio320306_track_files);
	        refreshEnabled = playlistExpandable;
	      }
	      
	      if (Audio320306_PlaylistManager.isExpanding(this)) {
	        startRefreshAnimation();
	      }
	    }
	    
	    // Set the stream to music.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Set up the contentAd layout.
	    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    
	    // Save the screen rotation.
	    Display display = ((WindowManager) getSystemService(
	    		Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	        lastRotation = display.getRotation();
	    }
	    
	    // Set non-configurable default colors.
	    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialogs created here are reused for their id, and onPrepareDialog refreshes them each time
    // they are shown; the info dialog keeps its view in trackInfoView for that.
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Create a custom view for displaying track info.
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
    	  .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		      @Override
		      public final void onClick(DialogInterface dialog, int which) {
		    	  // Closing the info dialog clears showingTrackInfo so it is not shown again after
		    	  // recreation.
		    	  Audio320306.this.showingTrackInfo = false;
		      }
		    })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
    		  @Override
    	      public final void onCancel(DialogInterface dialog) {
    			  Audio320306.this.showingTrackInfo = false;
    	      }
    	    })
          .create();
        
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
        	      new DialogInterface.OnCancelListener() {
        	        @Override
        	        public final void onCancel(DialogInterface cancelDialog) {
        	          // Stop operation.
        	          if (Audio320306.this.CacheLoadTask != null) {
        	        	  Audio320306.this.CacheLoadTask.cancel(true);
        	        	  Audio320306.this.CacheLoadTask = null;
        	        	  Audio320306.this.trackInfoItem = null;
        	            removeDialog(DIALOG_PROGRESS);
        	          }
        	        }
        	      });
    	  return progressDialog;
          
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // Share stays only when shareMenuShown is set; refresh stays only when refreshEnabled, and
    // then a deferred animation starts once the item is found.
    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // If the animation was requested before the menu existed start it now.
    if (refreshEnabled) {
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

  /**
   * Loads a content ad into this activity's view.
   */
  @Override
  public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy() {
    // The task is cancelled so its listener doesn't show a dialog for a destroyed activity;
    // audioService is dropped here, not when unbinding.
    super.onDestroy();
    
    // Cancel tasks to avoid showing dialog after it is destroyed.
    if (CacheLoadTask != null) {
    	CacheLoadTask.cancel(true);
    	CacheLoadTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled;
    // A false handled value passes the item on to the superclass; the shuffle items set the mode
    // first and are then still passed on.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
      	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;	
    	break;

      case R.id.refresh:
    	// Refresh saves the scroll position first, then re-expands the playlist, which starts the
    	// animation.
    	saveListPosition();
  	  	expandPlaylist();
    	getEventName();
        getActivityTitleForAnalytics();
      	handled = true;
    	break;

      case R.id.repeat_mode_all:
        // The repeat items need a playlist; without one the item goes to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        } 
        handled = false;
        break;
        
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
        
      case R.id.share: {
        String shareText = "";
        // Share describes what the service plays: its now-playing text plus the current item's URI
        // when shareable. Without a prepared service it uses the list's current item, and an empty
        // result becomes the app name wrapped in listening_to.
        if (audioService != null && audioService.isPrepared()) {
          String statusMessage = audioService.getNowPlayingText();
          if (statusMessage != null && statusMessage.length() > 0 && 
              !statusMessage.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, statusMessage);
          }
          
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, 
              ResourceUtils.getAppName(this, shareTextResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
      	handled = true;
      	break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
        
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), 
              null,
              this,
              audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    
    return handled;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved on every pause, covering both rotation and leaving the screen.
    saveListPosition();
    retainedForConfigChange = false;
  }
  
  /**
   * Updates the track info dialog or starts loading the track info.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // For the info dialog it fills the cached values into the view, hiding each heading, divider
    // and text whose value is empty; for the progress dialog it starts the lookup for
    // trackInfoItem.
    String infoText = "";
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView headerView = (TextView) trackInfoView
          .findViewById(R.id.title_text);
        if (headerView != null) {
          if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
            infoText = Audio320306.this.getString(R.string.track_has_no_title);
          } else {
            infoText = trackInfoTitle;
          }
          headerView.setText(infoText);
        }
        
        // Show artist if available.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = 
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream and description rows all follow this show-or-hide pattern.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
        	  artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
        	  artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
        	  artistTextView.setText(trackInfoArtist);
        	  artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
        	if (artistHeading != null) {
        		artistHeading.setVisibility(View.GONE);
          }
        	if (artistLine != null) {
        		artistLine.setVisibility(View.GONE);
          }
        	if (artistTextView != null) {
        		artistTextView.setVisibility(View.GONE);
          }
        }
        
        // Show album if available.
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = 
            (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
        	  albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
        	  albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
        	  albumTextView.setText(trackInfoAlbum);
        	  albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
        	if (albumHeading != null) {
        		albumHeading.setVisibility(View.GONE);
          }
        	if (albumLine != null) {
        		albumLine.setVisibility(View.GONE);
          }
        	if (albumTextView != null) {
        		albumTextView.setVisibility(View.GONE);
          }
        }
        
        // Show year if available.
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = 
            (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
        	  yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
        	  yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
        	  yearTextView.setText(trackInfoYear);
        	  yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
        	if (yearHeading != null) {
        		yearHeading.setVisibility(View.GONE);
          }
        	if (yearLine != null) {
        		yearLine.setVisibility(View.GONE);
          }
        	if (yearTextView != null) {
        		yearTextView.setVisibility(View.GONE);
          }
        }
        
        // Show Shoutcast if available.
        View shoutcastHeading = 
            trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView
            .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        
        // Show description if available.
        View descriptionHeading = trackInfoView
            .findViewById(R.id.description_heading);
        View descriptionLine = 
            trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = 
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if (AssetMetadataTask != null && AssetMetadataTask.length() > 0) {
          if (descriptionHeading != null) {
        	  descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
        	  descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
        	  descriptionTextView.setText(AssetMetadataTask);
        	  descriptionTextView.setVisibility(View.VISIBLE);
        	  
        	  // Restore the scroll position after the text is set.
        	  final ScrollView scrollView = (ScrollView) trackInfoView
        	      .findViewById(R.id.scrollview);
        	  if (scrollView != null) {
        	    // Posting waits until the new text is laid out, so the stored scroll offset can
        	    // actually be reached.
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
        	if (descriptionTextView != null) {
        		descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Three sources: live streams read stream metadata, assets read the bundled file, other
      // items read stream info; each task reports through a listener that ends in showTrackInfo.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        // Live streams get their metadata from the stream.
        if (item.type.isLiveStream()) {
          // A live-stream URL equal to lastBadHtml skips the fetch and shows the dialog with empty
          // metadata.
          if (isNewBadHtml(item.uri)) {
        	trackInfoItem = item;
            StreamMetadataTask streamTask = 
                new StreamMetadataTask(new Audio320306MetadataListener(this, item));
            CacheLoadTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }  
        } else {
          trackInfoItem = item;
          TrackInfoListener listener = new Audio320306TrackInfoListener(this, item);
          if (item.isAsset()) {
        	AssetInfoTask assetTask = 
                new AssetInfoTask(listener);
            CacheLoadTask = assetTask;
            // openFd throws IOException when the asset cannot be opened, for example when it is
            // stored compressed; the catch clears the task and posts Audio320306ShowTrackInfoTask
            // for the item instead.
            try {
            	String url = item.uri;
            	String playlistFolder = playlist != null ? playlist.folder : null;
            	// The path is the folder, a slash and the URL: folder music with URL a.mp3 gives
            	// music/a.mp3. A null or empty folder, or a playlist still loading, uses the URL
            	// alone.
            	String path = playlistFolder != null && !"".equals(playlistFolder) 
            	    ? playlistFolder + "/" + url : url;
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
                e.printStackTrace();
              // Indicate an error occurred.
              CacheLoadTask = null;
              trackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Audio320306ShowTrackInfoTask(this, item));
              }
            }
          } else {
        	StreamInfoTask streamTask = 
                new StreamInfoTask(listener);
            CacheLoadTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          }
        }
      } else {
        // No item to get info for.
        if (uiHandler != null) {
          // With no item, for instance after a cancel cleared it, Audio320306TrackInfoErrorTask is
          // posted.
          uiHandler.post(new Audio320306TrackInfoErrorTask(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {  
    // Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
    // are checked.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
    if (subMenu != null) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      int itemId = R.id.shuffle_mode_on;
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        itemId = R.id.shuffle_mode_off;
      }
      item = subMenu.findItem(itemId);
      if (item != null) {
        item.setChecked(true);
      }
      }
    }
    
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
            
          default:
            break;
        }
        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, 
      String permissions[], int[] grantResults) {
    // The track index comes from pendingRequestType, since the callback only brings the request
    // code; a denial or an empty result array just clears the request.
    switch (requestCode) {
      case CODE_RINGTONE_PERMISSION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && 
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break; 
      }
      case CODE_NOTIFICATION_PERMISSION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && 
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break; 
      }
      case CODE_ALARM_PERMISSION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && 
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break; 
      }
	  default:
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		  break;
    }
    
    // Clear the pending request parameters.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  @Override
  protected void onRestart() {
	  // Returning to a stopped activity reloads an expandable list: re-expand if the last status
	  // was EXPANDED, load with a one-day limit if SAVED, and do nothing for other statuses.
	  super.onRestart();
	    // If playlist is expandable then load or expand it again.
	    if (playlistExpandable) {
	      AdManager.refresh();
	      PlaylistStatus status = Audio320306_PlaylistManager.readStatus(this);
	      if (status == PlaylistStatus.EXPANDED) {
	        expandPlaylist();
	        return;
	      }
	      if (status == PlaylistStatus.SAVED) {
	        // One-day max age.
	        startLoadPlaylist(86400000L);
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
	// Marks that the instance is being kept across a configuration change; onPause clears the
	// mark.
	retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
	    // Keys here must match the ones onCreate reads, including LastBad7Html; the live scroll
	    // offset is taken from the dialog's ScrollView only while the dialog is showing.
	    super.onSaveInstanceState(outState);
	    if (trackInfoItem != null) {
	      outState.putParcelable("GettingTrackInfo", 
	    		  trackInfoItem);
	    }
	  outState.putString("LastBad7Html", lastBadHtml);
	  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	  if (showingTrackInfo && trackInfoView != null) {
	      View scrollView = trackInfoView.findViewById(
	          R.id.scrollview);
	      if (scrollView != null) {
	        trackInfoScrollY = scrollView.getScrollY();
	        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	      }
	    }
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", 
	        AssetMetadataTask);
	    outState.putBoolean(
	    		"StartProgressWhenActionReady", refreshAnimating);
	    outState.putBoolean("NeedRefreshAction", refreshEnabled);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    // Remember status message.
	    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
	  // Binds the player, guarded by serviceStarting, and the cache service, registers the three
	  // receivers, then sets up the seek bar; onStop undoes each step.
	  super.onStart();

	  playerType = PodcastPreferences.getPlayerType(this);
	  
	  // Bind to service.
	    if (!serviceBound && !serviceStarting) {
	      serviceStarting = true;
	      Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", 
	          null, this, AudioService.class);
	      intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
	      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheBound) {
	      // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
	      // does not unbind.
	      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }
	  
	    if (audioReceiver == null) {
	      // Set the intent receiver to handle service messages.
	      IntentFilter filter = new IntentFilter(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
	      filter.addAction(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
	      filter.addAction(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
	      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
	      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
	      filter.addCategory(Intent.CATEGORY_DEFAULT);

	      audioReceiver = new AudioServiceReceiver();
	      if (audioReceiver != null) {
	        registerReceiver(audioReceiver, filter);
	      }
	    }
	    
	    // Set the intent receiver to handle ringtone service responses.
	    if (ringtoneReceiver == null) { 
	      IntentFilter filter = new IntentFilter(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
	      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
	      filter.addCategory(Intent.CATEGORY_DEFAULT);
	      ringtoneReceiver = new SetRingtoneReceiver();
	      if (ringtoneReceiver != null) {
	        registerReceiver(ringtoneReceiver, filter);
	      }
	    }
	    
	    // Set the intent receiver to handle playlist manager service responses.
	    if (playlistReceiver == null) {
	      IntentFilter filter = new IntentFilter(
	          "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_LOADED");
	      filter.addAction(
	          "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	      filter.addAction(
	          "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_SAVED");
	      filter.addAction(
	    		  "com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	      filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320306.PlaylistManager.broadcast.ERROR");
	      filter.addCategory(Intent.CATEGORY_DEFAULT);
	      playlistReceiver = new PlaylistManagerReceiver();
	      if (playlistReceiver != null) {
	        registerReceiver(playlistReceiver, filter);
	      }
	    }
	    setupSeekBar();
  }

  @Override
  protected void onStop() {
    // Saves the list unless the manager is already saving or expanding, and only for expandable
    // lists.
    super.onStop();

    // Save the current playlist if the playlist manager is not saving or
    // expanding.
    if (playlistExpandable && 
        !Audio320306_PlaylistManager.isSavingOrExpanding(this)) {
          sendSaveRequest();
    }
    
    // Cancel the cache sync task.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the player service if it is bound or still binding.
    if (serviceBound || serviceStarting) {
      // Unbinding also happens while a bind is still pending, because bindService has already
      // registered the connection.
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    
    // Unregister the broadcast receiver for the service.
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unregister the broadcast receiver for the set ringtone service.
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    // Unregister the broadcast receiver for the playlist manager service.
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Stop blinking; onServiceConnected starts it again while the player is paused.
    if (BlinkController != null && currentTimeView != null) {
      BlinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    
    // Views cached in these fields are looked up again after a restart; clearing trackTitleView
    // makes setupSeekBar refresh the title.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int accentColor) {
    // A color of -1 leaves the controls' background as it is; an accentColor of -1 makes
    // applyToolbarColor fall back to the theme.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}
}
