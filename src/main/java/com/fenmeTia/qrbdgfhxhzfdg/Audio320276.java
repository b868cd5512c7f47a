/*
 * Shows one playlist as a scrolling list with transport controls, and drives a separately running
 * playback service through intents and a bound reference. onStart binds the playback and cache
 * services and registers receivers for player, ringtone and playlist-manager broadcasts; onStop
 * undoes all of it, so every field tied to those connections is only valid between the two. The
 * playlist is either built directly from resource arrays or, when those arrays are expandable,
 * loaded or expanded by the playlist manager service and returned by broadcast through a static
 * slot. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's playlist and the service's.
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the rows; refreshPlaylistView passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Audio320276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	
	private static boolean isFirstRun = true;
	
	// Set in onStart
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// -----------------------------------------------------------------------------------
	// Constants and variables
	
	int defaultAccentColor = -1;
	/**
	 * These two remember which sound action (request code 1, 2 or 3) and which playlist row are
	 * waiting on a permission answer. -1 in either means nothing is pending, and every path that
	 * finishes, declines or cancels the request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	// Track info related
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Inflated in onCreateDialog and read later by onPrepareDialog and onSaveInstanceState, so it
	 * stays null until the info dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Set by showTrackInfo and cleared by the dialog's OK button or cancel; saved in the instance
	 * state so the dialog contents can be rebuilt after the activity is recreated.
	 */
	boolean showingTrackInfo;  // Will be stateful
	/**
	 * The track info strings below are filled by showTrackInfo, written into the dialog by
	 * onPrepareDialog, and saved and restored through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
	/**
	 * The item whose metadata is being fetched. It is parcelled under "GettingTrackInfo"; if it is
	 * non-null in onCreate, a fetch was in progress, and the playlist load is then requested with
	 * a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and it is cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream URI by hasNewLastBadHtml; a match makes the info dialog show empty
	 * metadata without starting a stream task. Being volatile, a write made on another thread is
	 * seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * between loading and building directly in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as the service connects or the playlist view is
	 * refreshed, and the flag is then cleared.
	 */
	private boolean refreshPending;

	
    // For scrolling playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    // Related to retaining this Activity instance when orientation changes
	private boolean retainingInstance;
    
    // Related to refreshing state variable
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before refreshMenuItem exists, so
     * onCreateOptionsMenu can start the animation once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

   	
	// -----------------------------------------------------------------------------------
	// Audio-related
	
	private final int RINGTONE = 1;
	private final int NOTIFICATION = 2;
	private final int ALARM = 4;

	/**
	 * Stored by onToolbarSwatchReady and used as the background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Starting values only. applyThemeColors replaces both in onCreate and again whenever a
	 * toolbar swatch arrives.
	 */
	private int highlightColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * Flipped by the blinker runnable on each tick, so the current time label alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceStartRequested marks a
	 * bindService call whose connection may not have arrived yet, which stops onStart from binding
	 * twice and makes onStop unbind even before the connection is delivered.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Holds the return value of bindService in onStart and is set true again on connection; onStop
	 * uses it to decide whether to unbind.
	 */
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * when null, and onStop unregisters it and clears it.
	 */
	private SetRingtoneReceiver ringtoneReceiver;	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * With these starting values the ringtone, notification and alarm entries are left out of the
	 * row context menu, while sharing stays available in both the context menu and the options
	 * menu.
	 */
	private boolean ringtoneAllowed = false, 
					notificationSoundAllowed = false,
					alarmSoundAllowed = false,
					shareAllowed = true,
					shareInMenu = true;

	/**
	 * The activity's own playlist object. It may be a different instance from the service's;
	 * Playlist.matches decides whether both represent the same list.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheLoadTask;

	
	// Widgets
	private String statusText;
	/**
	 * Widgets are looked up lazily. seekBar and titleView are cleared in onStop and after a track
	 * change, so the next use finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one already showing
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	
	// Timing related
	private final Handler handler = new Handler();
	/**
	 * Started when playback is paused and stopped in every other state, with the label forced back
	 * to visible on each stop so it is not left hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
				
				blinkOn = ! blinkOn;
			}
		}
	});
	
	// Screen display
	private int displayRotation = -1;

	/**
	 * When the service connects, this syncs the seek bar and indicators and then reconciles the
	 * activity's playlist with the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();

			serviceBound = true;
			
			// Sync the UI, in case it wasn't set up yet
            updateSeekBar();
            // If the service was already paused before this screen bound to it, blinking starts
            // here, since no state broadcast will arrive for that pause.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) blinker.start();
            
    		// If the service has a playlist, and we don't have it or it's different
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.matches(servicePlaylist)) {
    					playlist = servicePlaylist;
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
    					
    					// The adapter is switched to the adopted instance so the rows show the
    					// service's current track.
    					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    					if (adapter != null) adapter.setPlaylist(playlist);
    				}
    			} else {
    				audioService.setPlaylist(playlist);
       				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
    			}
    			
    			// Only reached when a playlist exists, so a pending refresh waits until both the
    			// service and a playlist are present.
    			if (refreshPending) {
      				playTrackAt(0);
      				refreshPending = false;
    			}
    		}
    		
            // Set shuffle and repeat button states
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            updateShuffleIndicator(shuffleMode);
            
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference, which onDestroy clears.
			serviceBound = false;
		}
	};

	
	/**
	 * On connection, the cache data file is queued and a CacheSyncTask is started. The task reads
	 * activity.cacheService on its background thread, so the field must be set before execute.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
				
			cacheService.queueFile("Audio320276_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320276.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// The cache service connection is lost, so the bound flag is cleared.
			cacheLoadTask = null;
		}
	};
		
	// -----------------------------------------------------------------------------------
	// Handlers for the views

	@Override
	public void onClick(View view) {
		// Every view of the controls layout routes here; the view id picks the action.
		if (view == null) return;
		int id = view.getId();
	
		Intent newIntent;
		// Play first hands the activity's playlist to the service and then sends a play intent for
		// the playlist's current index, or 0 when there is no playlist. Nothing happens until the
		// service is connected.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				int index = (playlist != null)? playlist.getCurrentIndex() : 0;
				newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				newIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
				newIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(newIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(newIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(newIntent);
			}
		} else if (id == R.id.prev) {
			// If our list is the one loaded in the service, the service is told to step back.
			// Otherwise only the highlighted selection moves in our list and the rows are redrawn;
			// playback does not start.
			if (isPlaylistPlaying()) {
				newIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(newIntent);
			} else {
				// Change track selection. List may be the current playlist.
				if (playlist != null) {
					playlist.previous();
					
					// Does not start playing automatically. Action required.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as for previous: the service advances only when it holds our list, and
			// otherwise the selection moves with a MANUAL advance reason.
			if (isPlaylistPlaying()) {
				newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(newIntent);
			} else {
				// Change track selection. List may be the current playlist.
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					// Does not start playing automatically. Action required.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
        	// The shuffle button toggles between the two modes, based on the stored preference
        	// rather than on the playlist object.
        	Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
        	Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			// Each press moves the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, with a toast naming the new mode.
			switch (repeatMode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}
	
	// -----------------------------------------------------------------------------------
	// Service receiver
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlaylistPlaying()) return;

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState, and NullPointerException if the extra is missing.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateExtra);
				
				switch (newState) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// A new track is loading: the title comes from the service, and both progress
					// and the time label go back to zero before any position broadcast arrives.
					case Preparing:
						if (audioService != null) setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					// seekBar may have been cleared by onStop, so it is looked up again. The title
					// is blanked unless it already reads no_track.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) { 
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						String noTrack = getString(R.string.no_track);
						if (statusText != null && ! statusText.equals(noTrack)) setTitleText("");
						break;
				}
				
				// Update the view
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0); 
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. When the player is stopped, a real
				// text is replaced by an empty title unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					String noTrack = getString(R.string.no_track);
					if (statusText != null && ! statusText.equals(noTrack)) {
						nowPlayingText = "";
					}
				}
				setTitleText(nowPlayingText);
				
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				// A missing error message leaves the title as it was.
				if (error != null) setTitleText(error);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// Service receiver
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	// -----------------------------------------------------------------------------------
	// Service receiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// -----------------------------------------------------------------------------------
	// Service receiver
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or holds one matching ours, meaning the service is not busy with some other
				// playlist.
				boolean refresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				// Retrieve the shuffle and repeat mode from prefs
	        	Playlist.RepeatMode repeatMode = getRepeatModeSetting();
	        	Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
	        	
	        	// Null means the manager has nothing to offer, in which case the screen stays as
	        	// it is.
	        	Playlist savedPlaylist = Audio320276_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					// The loaded list's modes are overwritten with the stored preferences, so a
					// saved file cannot undo the user's current shuffle and repeat choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
		    		
		    		// So that adapter gets rebuilt
		    		refreshPlaylistView();
		    		
		            // Set shuffle and repeat button states
		            updateShuffleIndicator(getShuffleModeSetting());
		            updateRepeatIndicator(getRepeatModeSetting());
		            
		            // Save it right away
		    		savePlaylistToFile();

		    		if (refresh) {
		    			audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
		    		}
		    		// in case it's not set up yet
		            updateSeekBar();
		            // in case it's not loaded while media player is running
		            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) { 
		            	blinker.start();   
		            }
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand from the arrays of resources and save it
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				// Retrieve the shuffle and repeat mode from prefs
	        	Playlist.RepeatMode repeatMode = getRepeatModeSetting();
	        	Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
	        	
	        	Playlist savedPlaylist = Audio320276_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
		    		
		    		// So that adapter gets rebuilt
		    		refreshPlaylistView();
		    		
		            // Set shuffle and repeat button states
		            updateShuffleIndicator(getShuffleModeSetting());
		            updateRepeatIndicator(getRepeatModeSetting());

		    		if (refresh) {
		    			audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
		    		}
				}
				
				stopRefreshAnimation();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // Only an expansion error stops the refresh animation; load and save errors are
	            // only acknowledged. An unknown status name throws from valueOf.
	            String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
	            if (status == null) return;
	            switch (PlaylistStatus.valueOf(status)) {
	            	case ERROR_EXPANDING: {
						stopRefreshAnimation();
	            		break;
	            	}
	            	case ERROR_LOADING:
	            	case ERROR_SAVING:
	            		break;
	            }
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// Playlist adapter item click handler
	
	@Override
	public void onItemClick(int index) {
		
		// Enforce the crucial parameter.
		if (index < 0) return;
		
		// Start playing the selected track
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}	
	
	// -----------------------------------------------------------------------------------
	// Playlist adapter context menu handler
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Retrieve the AudioItem in question
			AudioItem item = playlist.getItem(position);
			
			// Add menu items
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
			// Cache entries appear only for cacheable, non-live items while the cache service is
			// connected, and exactly one is chosen from the item's cache state: cancel while
			// downloading, delete once saved, download otherwise.
			if (item != null && item.isCacheable() && ! item.type.isLiveStream() && cacheServiceBound && cacheService != null) {
				CacheItem cacheItem = cacheService.getItem(item.uri);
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
	
	// -----------------------------------------------------------------------------------
	// Context menu
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		Intent intent;
		AudioItem audioItem;
		// Groups 1, 2, 3, 4, 6, 12, 13 and 19 are the ones added in onCreateContextMenu. Groups 1 to 3 are
		// also reused as permission request codes and as the pendingRequestCode values.
		switch (groupId) {
			// Setting a sound takes two permissions in turn: permission to write system settings
			// is asked for first, and applySoundWithPermission then checks storage permission
			// before the sound is set.
			case 1:
				if (ringtoneAllowed) {
					// If the property isn't set
					if (! canWriteSystemSettings()) {
						// Then request it
						requestWriteSettingsPermission(1, index);
					} else {
						applySoundWithPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					// If the property isn't set
					if (! canWriteSystemSettings()) {
						// Then request it
						requestWriteSettingsPermission(2, index);
					} else {
						applySoundWithPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					// If the property isn't set
					if (! canWriteSystemSettings()) {
						// Then request it
						requestWriteSettingsPermission(3, index);
					} else {
						applySoundWithPermission(3, index);
					}
				}
				break;
			case 4:
				// Shares a plain-text message for the row's item; a missing playlist or item shows
				// an error toast instead of opening the chooser.
				if (shareAllowed) {

					// Retrieve the AudioItem in question
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultAccentColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);								
						} else {
							intent = null;
							Toast.makeText(Audio320276.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(Audio320276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Starts a download that plays when ready. When the cache service is not bound, an
			// explicit DOWNLOAD intent with the same URI and AUTOPLAY true starts the service
			// instead; the third download argument mirrors that extra.
			case 11:  // play/stream
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
							this.startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as the case above, but with autoplay false in both the direct call and the
			// fallback intent.
			case 12:  // cache
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:  // cancel download
				// Cancelling needs the bound cache service; unlike downloading, no intent fallback
				// is sent.
				if (playlist == null || cacheService == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
				// Start playing the selected item.
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pausing is sent only when the row is the current track of the list the service
				// is playing; any other row leaves playback alone.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the resume position to zero. For the current track of the playing list the
			// player also seeks to 0; for any other row only the cache's stored progress is reset,
			// which needs the cache service.
			case 18:
				if (audioService != null && playlist != null) {
					// Set resume play position to zero
					boolean toNotify = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
						toNotify = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						toNotify = true;
					}
					
					if (toNotify) {
						// Update the view
						RecyclerView.Adapter<?> recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, through the bound service when there is one and otherwise
			// through an explicit DELETE intent.
			case 19:  // cache -- delete
				if (playlist == null) break;
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
						this.startService(intent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog then starts the
			// matching metadata task for pendingItem.
			case 6:  // track info
				// Retrieve the AudioItem in question
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}	
	
	// -----------------------------------------------------------------------------------
	// Options menu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result stays false for the shuffle entries, so those fall through to the superclass
		// after the mode is changed.
		boolean result = false;
		
		String noSelection = null;
		Intent intent;
		Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        switch (id) {
	        case R.id.goto_current_track:
	        	noSelection = getString(R.string.no_current_track);
	        	Toast.makeText(this, noSelection, Toast.LENGTH_LONG).show();
	            result = true;
	            break;
        	case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
		            result = true;
				}
        		break;
        	case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
		            result = true;
				}
        		break;
        	case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
		            result = true;
				}
        		break;
	        // Prefers what the service is actually playing: once it is prepared, its now-playing
	        // text is wrapped in listening_to and a shareable item's URI is appended after a
	        // space. For example, text "Song A" and URI "a.mp3" give the listening_to text for
	        // "Song A", then " a.mp3".
	        case R.id.share:
	        	String info = "";
	        	String currentTrackTitle = null, currentTrackUri = null;
	        	AudioItem audioItem;
	        	if (audioService != null && audioService.isPrepared()) {
					currentTrackTitle = audioService.getNowPlayingText();
	        		if (currentTrackTitle != null && currentTrackTitle.length() > 0 && ! currentTrackTitle.equals(getString(R.string.no_track))) {
	        			info = getString(R.string.listening_to, currentTrackTitle);
	        		}
	        		audioItem = audioService.getCurrentItem();
	        		if (audioItem != null && audioItem.isShareable()) {
        				if (info.length() > 0) info += " ";
	        			currentTrackUri = audioItem.uri;
						info += currentTrackUri;	        				
	        		}
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		audioItem = playlist.getCurrentItem();
	        		info = buildListeningText(audioItem);
	        	}
	        	if (info.length() == 0) {
					info = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultAccentColor));
				}
	        	intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
	            this.startActivity(intent);
	            result = true;
	        	break;
	        case R.id.stop:
	        	if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	result = true;
	        	break;
	        // The list position is saved first so it can be restored after the expanded list
	        // arrives; expanding rebuilds the list from the resource arrays.
	        case R.id.refresh:
	        	savePlaybackState();
		        expandPlaylist();
		        getEventName();
		        getActivityTitleForAnalytics();
	        	result = true;
	        	break;
		}
        
		return result? true : super.onOptionsItemSelected(item);
	}	

	// -----------------------------------------------------------------------------------
	// "Inner" classes

	// Reconciles the cache state with the playlist and the player
	final class CacheSyncTask
	extends AsyncTask<Boolean, AudioItem, Boolean> {
		
		/**
		 * Set by the creator before execute. doInBackground reads the activity's playlist and
		 * service fields through it from a background thread.
		 */
		Audio320276 activity;
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final Boolean doInBackground(Boolean... usage) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			
			// Reconcile state between the cache and the playlist
			boolean result = false;
			if (playlist != null && cache != null) {
				
				// Both flags are read once for the whole walk, not per item.
				boolean onWifi = NetworkUtils.isCacheAvailable(),
						wifiOrMobileIsOn = NetworkUtils.isDownloadAllowed();
				
				if (player != null) {
					// Check the player state (retrieve only once)
					boolean playlistIsPlaying = playlist.matches(player.getPlaylist());
					// When our list is not the one playing, an empty item stands in as the current
					// track, so item.matches has something to compare each row against.
					AudioItem currentTrack = playlistIsPlaying ? player.getCurrentItem() : AudioItem.empty();
					
					// Walk the playlist
					int length = playlist.size();
					// The loop checks isCancelled on every step, so onStop's cancel ends the walk
					// early.
					for (int i=0; i<length && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean itemIsCurrent = item.matches(currentTrack);
							
							if (cache.containsItem(itemUri)) {
								CacheItem cacheItem = cache.getItem(itemUri);
								
								// A saved entry whose file is gone from an available cache is no longer saved
								if (cacheItem.saved && onWifi && ! activity.hasCachedFile(itemUri)) {
									cache.setSaved(itemUri, false);
									result = true;
								}
								
								CacheItem.CacheState itemState = cacheItem.state;
		
								// Queued items start downloading when downloads are allowed.
								// Entries still marked as playing or streaming are set to STOPPED
								// if they are not the current track of the list playing.
								if (wifiOrMobileIsOn && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (! playlistIsPlaying || ! itemIsCurrent)) {
									cache.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
		
							// Update the cache service with the state of the item
							if (playlistIsPlaying && itemIsCurrent) {
								CacheItem.CacheState playerState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									} else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								} else if (player.isPaused()) {
									playerState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								cache.setStatus(itemUri, playerState);
								result = true;
							}
						}
					}
				} else {
					// Without a player only the saved-file check runs, using the same availability
					// condition as above.
					int length = playlist.size();
					for (int i=0; i<length && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (cache.containsItem(itemUri) && cache.getItem(itemUri).saved
									&& onWifi && ! activity.hasCachedFile(itemUri)) {
								cache.setSaved(itemUri, false);
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return result;
		}
		
		/**
		 * A cancelled task changes nothing on screen; otherwise the rows are redrawn only if some
		 * cache entry changed.
		 */
		@Override
		protected final void onPostExecute(Boolean success) {
			
			// Check for cancel
			if (isCancelled()) return;
			
			if (success && activity.recyclerView != null) {

				// If something has changed, make sure it's displayed
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// Timer-related

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update widget
			if (audioService != null && seekBar != null) {
				final int position = audioService.getPosition(); 
	        	if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
	        	} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
	        	}
	    		// Loop again after 1 seconds
				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
			}
		}
	};

	// -----------------------------------------------------------------------------------
	// Activity overrides

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					applySoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// Set the title at the first opportunity.
		setToolbarTitle(R.string.Audio320276_activity_title);
	
		// Configure the media controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id set in its own layout.
			stub.setInflatedId(View.NO_ID);
	
			// Then inflate
			View streamView = stub.inflate();
			if (streamView == null) stub.setVisibility(View.GONE);
		}
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
	
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		
		// Set up the RecyclerView
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	
		if (defaultAccentColor == -1) {
			defaultAccentColor = ResourceUtils.getAppNameResId(this);
		}
	
		// Set up instance data
		boolean gettingTrackInfo = false;
		// Restores dialog state, title text and refresh flags; when the fetched item came back,
		// gettingTrackInfo makes the load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	
		refreshPending = false;
	
		// While the manager is still loading or expanding, no new request is sent. On a fresh
		// start the expandable flag is computed here; with saved state it came from the bundle. An
		// ongoing expansion shows the refresh animation.
		if (Audio320276_PlaylistManager.isLoadingOrExpanding(this)) {
	    	
	    	if (savedInstanceState == null) { 
	    		needRefreshAction = playlistExpandable = 
	    				Playlist.isExpandable(this, R.array.Audio320276_track_types, R.array.Audio320276_track_files);
	    	}
	    	
	    	if (Audio320276_PlaylistManager.isExpanding(this)) {
	    		startRefreshAnimation();
	    	}
		} else {
	    		
    		// If the playlist is expandable, request it 
	    	playlistExpandable = 
	    			Playlist.isExpandable(this, R.array.Audio320276_track_types, R.array.Audio320276_track_files);
    		// Expandable lists are loaded from the saved file. The max age is one day, 1000 × 60 ×
    		// 60 × 24 = 86,400,000 ms, or 0 while a track info dialog is showing or pending.
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			
    			// Once a day
    			requestPlaylistLoad(showingTrackInfo || gettingTrackInfo? 0 : 1000 * 60 * 60 * 24);
    		} else {
    			// A non-expandable list is built synchronously from the resource arrays, with the
    			// stored modes, and the adapter is created at once.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.playlistId = "Audio320276/playlist_800052_703316_320276";
    			expander = expander.fromResources(this, R.array.Audio320276_track_files, R.array.Audio320276_track_titles, 
    					R.array.Audio320276_track_descriptions, R.array.Audio320276_track_types);
    			expander.source = Playlist.PlaylistSource.AUTOMATIC;
    			expander.shuffleMode = getShuffleModeSetting();
    			expander.repeatMode = getRepeatModeSetting();
    			expander.className = this.getClass().getName();
    			playlist = expander.build();
    			
    			// So that adapter is built
	    		refreshPlaylistView();
	    		
    		}
    		
		}
		
	    // Audio controls stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Screen configuration
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the highlight color from the toolbar theme until a
		// swatch arrives.
		applyThemeColors(-1);
	}

	// -----------------------------------------------------------------------------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
			    LayoutInflater factory = LayoutInflater.from(this);
			    // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
			    // shown, and onSaveInstanceState can read its scroll offset.
			    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			    return new android.support.v7.app.AlertDialog.Builder(this)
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
			case GET_TRACK_INFO_DIALOG_ID:
			    ProgressDialog progressDialog = new ProgressDialog(this);
			    progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    // Cancelling the progress dialog cancels the running task and removes the dialog,
			    // so the next request creates a fresh one. Without a running task, the cancel does
			    // nothing here.
			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
					    if (infoTask != null) {
					        infoTask.cancel(true);
					        infoTask = null;
					        pendingItem = null;
					        removeDialog(GET_TRACK_INFO_DIALOG_ID);
				        }
				    }
				});
			    return progressDialog;
	    }
	    return super.onCreateDialog(id);
	}

	// -----------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = this.getMenuInflater(); 
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
    	MenuItem item;
    	// The share entry is shown as a toolbar action with its own icon when room allows, or
    	// removed when sharing from the menu is off.
    	if (shareInMenu) {
	            
	        item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        	
	        	if (item != null) {
		        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        	item.setIcon(R.drawable.ic_share_black_24dp);                    
	            }
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}


        // Handle the refresh option
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (progressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// -----------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
	}

	// -----------------------------------------------------------------------------------
	
	@Override
	protected void onPause() {
		super.onPause();
    	
		// Saves the list position on every pause, so refreshPlaylistView can scroll back to it
		// later.
		savePlaybackState();
    	
		this.retainingInstance = false;
	}

	// -----------------------------------------------------------------------------------
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch (id) {
	    	case TRACK_INFO_DIALOG_ID:
		    	if (showingTrackInfo && trackInfoView != null) {
		    
		    		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);  
		    		if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
		    		
		    		View headingView = trackInfoView.findViewById(R.id.artist_heading);
		    		View lineView = trackInfoView.findViewById(R.id.artist_line);
		    		TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    			if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    			if (textView != null) { 
		    				textView.setText(trackInfoArtist);
		    				textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (headingView != null) headingView.setVisibility(View.GONE);
		    			if (lineView != null) lineView.setVisibility(View.GONE);
		    			if (textView != null) textView.setVisibility(View.GONE);
		    		}
		    		headingView = trackInfoView.findViewById(R.id.album_heading);
		    		lineView = trackInfoView.findViewById(R.id.album_line);
		    		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    			if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    			if (textView != null) { 
		    				textView.setText(trackInfoAlbum);
		    				textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (headingView != null) headingView.setVisibility(View.GONE);
		    			if (lineView != null) lineView.setVisibility(View.GONE);
		    			if (textView != null) textView.setVisibility(View.GONE);
		    		}
		    		headingView = trackInfoView.findViewById(R.id.year_heading);
		    		lineView = trackInfoView.findViewById(R.id.year_line);
		    		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    			if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    			if (textView != null) {
		    				textView.setText(trackInfoYear);
		    				textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (headingView != null) headingView.setVisibility(View.GONE);
		    			if (lineView != null) lineView.setVisibility(View.GONE);
		    			if (textView != null) textView.setVisibility(View.GONE);
		    		}
		    		
		    		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    			if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    			if (textView != null) {
		    				textView.setText(trackInfoShoutcast);
		    				textView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (headingView != null) headingView.setVisibility(View.GONE);
		    			if (lineView != null) lineView.setVisibility(View.GONE);
		    			if (textView != null) textView.setVisibility(View.GONE);
		    		}
		    		
		    		headingView = trackInfoView.findViewById(R.id.description_heading);
		    		lineView = trackInfoView.findViewById(R.id.description_line);
		    		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    			if (headingView != null) headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null) lineView.setVisibility(View.VISIBLE);
		    			if (textView != null) { 
		    				textView.setText(trackInfoDescription);
		    				textView.setVisibility(View.VISIBLE);
		            
		    				// The scroll is posted because the dialog's layout is not complete
		    				// yet, and scrolling earlier would be lost.
		    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
		    				if (scrollView != null) scrollView.post(new Runnable() { 
		    					@Override
		    					public void run() { 
		    						scrollView.scrollTo(0, trackInfoScrollY); 
		    					} 
		    				});
		    			}
		    		} else {
		    			if (headingView != null) headingView.setVisibility(View.GONE);
		    			if (lineView != null) lineView.setVisibility(View.GONE);
		    			if (textView != null) textView.setVisibility(View.GONE);
		    		}
		    	}
		    	break;
	    	// Starts the metadata fetch for pendingItem. A live stream whose URI matches
	    	// lastBadHtml is shown with empty metadata right away; otherwise a stream metadata
	    	// task runs, and the method returns while the progress dialog stays up.
	    	case GET_TRACK_INFO_DIALOG_ID:
	    		final AudioItem item = pendingItem;
	    		if (item != null) {
	    			if (item.type.isLiveStream()) {
		            	if (! hasNewLastBadHtml(item.uri)) {
		        			showTrackInfo(item, TrackMetadata.empty());
		                	break;
		            	}   				
			    		pendingItem = item;
	    				StreamMetadataTask task = new StreamMetadataTask(new Audio320276MetadataListener(this, item));
	    				infoTask = task;
	    				task.execute(new String[]{item.uri});
	    				
	    				return;
	    			} else {
	    				pendingItem = item;
						TrackInfoTask task;
						TrackInfoListener metadataListener = new Audio320276TrackInfoListener(this, item);
	    				try {
	    					// Assets are opened through the asset manager, prefixed by the
	    					// playlist folder when one is set; for example folder "music" and URI
	    					// "a.mp3" open "music/a.mp3". Other files are read as streams from the
	    					// URI.
	    					if (item.isAsset()) {
			    				task = new AssetInfoTask(metadataListener);
			    				infoTask = task;
			    				
			    				String assetName = item.uri;
    	    					String folder = playlist != null ? playlist.folder : null;
    	    					if (folder != null && ! "".equals(folder)) {
    	    						assetName = folder + "/" + assetName;
    	    					}
	    						AssetFileDescriptor descriptor = getAssets().openFd(assetName);
	    						task.execute(new AssetFileDescriptor[]{descriptor});
	    					} else {
			    				task = new StreamInfoTask(metadataListener);
			    				infoTask = task;
	    						task.execute(new String[]{item.uri});
	    					}
	    				} catch (IOException exc) {
	    					exc.printStackTrace();
	    					infoTask = null;
	    					pendingItem = null;
	    					if (handler != null) handler.post(new Audio320276ShowTrackInfoTask(this, item));
	    				}
	    				
						return;
	    			}
	    		}
	            // No pending item, for example after state was restored without one, posts the
	            // error task so the progress dialog is not left open.
	            if (handler != null) handler.post(new Audio320276TrackInfoErrorTask(this));
	    		break;
	    }
	}

	// -----------------------------------------------------------------------------------
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item, subItem;
		
		// Set checked the correct shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

	        	Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		
		// Set checked the correct repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

	        	Playlist.RepeatMode repeatMode = getRepeatModeSetting();
	        	int id = R.id.repeat_mode_off;
	        	switch (repeatMode) {
	        		case ALL_TRACKS:
	        			id = R.id.repeat_mode_all;
	        			break;
	        		case ONE_TRACK:
	        			id = R.id.repeat_mode_single;
	        			break;
					case OFF:
					default:
						break;
	        	}
				
				subItem = subMenu.findItem(id);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}	

	// -----------------------------------------------------------------------------------

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
			case 1: {
		        // If request is cancelled, the arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setItemAsSound(pendingItemIndex, RINGTONE);
		        }
		        break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, ALARM);
				}
				break;
			}
	        default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }
		pendingRequestCode = -1;
		pendingItemIndex = -1;
    }
	
	// -----------------------------------------------------------------------------------
	
	@Override
	protected void onRestart() {
		super.onRestart();
	    if (playlistExpandable) {
	    	AdManager.refresh();
	    	PlaylistStatus status = Audio320276_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		requestPlaylistLoad(1000 * 60 * 60 * 24);
	    	}
	    }
	}

	// -----------------------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// -----------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// -----------------------------------------------------------------------------------
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// -----------------------------------------------------------------------------------
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    // The item is only parcelled while a fetch is in progress; onCreate treats its presence as
	    // an unfinished track info request.
	    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}	

	// -----------------------------------------------------------------------------------
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is read fresh from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
    	
		// Bind to the audio service
		if (! serviceBound && ! serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			// The return value records whether binding began, so onStop only unbinds a connection
			// that was actually requested.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register receivers

		// Register audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
				
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		// Register ringtone service receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		// Register playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}
		
		// In case the state has changed since it was last paused.
		updateSeekBar();
	}
	
	// -----------------------------------------------------------------------------------
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only if it is expandable and the manager reports that no
		// save is running.
		if (playlistExpandable && ! Audio320276_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();
		
		// Cancelling the sync task stops its walk, and its onPostExecute then skips the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding happens even if the connection has not arrived yet, matching the bind made in
		// onStart or playTrackAt.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		
		// Clearing these forces a fresh lookup on the next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// -----------------------------------------------------------------------------------
	// Overrides of AndromoActivity

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320276_activity_title);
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
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is looked up through the shared checker under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/** 
	 * Returns the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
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
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// A background color of -1 means the swatch has none, so the controls keep their color;
		// the accent is passed on, where -1 means the theme's primary color is used.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {}
	
	// -----------------------------------------------------------------------------------
	// Miscellaneous inner methods

	private String getSoundTypeName(int type) {
		int soundTypeRes;
		switch (type) {
			case RINGTONE: {
				soundTypeRes = R.string.ringtone;
				break;
			}
			case NOTIFICATION: {
				soundTypeRes = R.string.notification_sound;
				break;
			}
			case ALARM: {
				soundTypeRes = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeRes);
	}

	/**
	 * A missing telephony manager is treated as having telephony; only a phone type of NONE counts
	 * as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise it records the request so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {

		boolean newProgressWhenReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else newProgressWhenReady = true;
		progressWhenReady = newProgressWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Set ringtone, notification sound, or alarm sound
	private void setItemAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
				        Toast.makeText(Audio320276.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
		            	if (! hasTelephony() && type == RINGTONE) {
		    	            Toast.makeText(Audio320276.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            	} else {
				            Intent intent = new Intent(Audio320276.this, SetRingtoneService.class);
				            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
				            Audio320276.this.startService(intent);
		            	}
					}
	            } else {
		            Toast.makeText(Audio320276.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();            	
		        }
		    } else {
	            Toast.makeText(Audio320276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            	
	        }
	            	
		} else {
			String typeName = getSoundTypeName(type);
	        Toast.makeText(Audio320276.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Saves the first fully visible row (or 0 when none is fully visible) plus the playlist's
	 * playback state and current index to the activity's private preferences, using a blocking
	 * commit.
	 */
	private void savePlaybackState() {
		// Save list position by first-completely-visible position
    	int index;
    	if (layoutManager != null) {
	    	index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
	    	if (mPrefs != null) {
	    	    SharedPreferences.Editor ed = mPrefs.edit();
	    	    if (ed != null) {
	    	    	ed.putInt("listIndex", index);
	    	    	if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
	    	    	}
	    	    	ed.commit();
	    	    }
	    	}
    	}
	}

	/**
	 * True only when the service holds a list matching ours; it says nothing about whether audio
	 * is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 no runtime grant exists for writing system settings, so the check always
	 * passes.
	 */
	private boolean canWriteSystemSettings() {
		
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * An empty or null URI, or an unbound cache service, counts as no cached file.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Stores the pending action first, because the rationale dialog and the permission callback
	 * only have the fields to go on. Without storage permission a rationale dialog or a direct
	 * request follows, answered in onRequestPermissionsResult; with it, the sound is set at once
	 * and the pending pair is cleared.
	 */
	private void applySoundWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
		        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		        	@Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                    case DialogInterface.BUTTON_POSITIVE:
		                        //Yes Button Clicked
					            ActivityCompat.requestPermissions(Audio320276.this,
					                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                    Audio320276.this.pendingRequestCode);
		                        break;
		                    case DialogInterface.BUTTON_NEGATIVE:
		                        //No Button Clicked
		                    default:
		                		Audio320276.this.pendingRequestCode = -1;
		        				Audio320276.this.pendingItemIndex = -1;
		                        break;
		                }
		            }
		        };
		        String requestText = getString(R.string.file_save_permission_request);
            	showPermissionDialog(requestText, onClickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio320276.this.pendingRequestCode = -1;
						Audio320276.this.pendingItemIndex = -1;
					}
				});
            } else {
                // Initiates the request and the Callback method will handle the result.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
        	switch (requestCode) {
        		case 1:
					setItemAsSound(itemIndex, RINGTONE);
        			break;
        		case 2:
					setItemAsSound(itemIndex, NOTIFICATION);
        			break;
        		case 3:
					setItemAsSound(itemIndex, ALARM);
        			break;
        	}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;            	
        }
	}

	/**
	 * Shows an explanation dialog; OK opens the system write-settings screen for this app's
	 * package with request code 50, and onActivityResult continues from there. Any other button or
	 * a cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {

		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;		
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes Button Clicked 
                    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No Button Clicked
                    default:
                		Audio320276.this.pendingRequestCode = -1;
        				Audio320276.this.pendingItemIndex = -1;
                        break;
                }
            }
        };
        String requestText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestText, onClickListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio320276.this.pendingRequestCode = -1;
				Audio320276.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Looks the seek bar up again on every call. It is disabled unless the service holds our list;
	 * once the track is prepared, the maximum is the track duration, position and times are filled
	 * in, and the one-second poller is started if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
   		if (seekBar != null) {
			if (audioService == null || ! isPlaylistPlaying()) {
	   			seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
		    	if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Get the track string directly
					if (titleView == null) setTitleText(audioService.getNowPlayingText());
					    	
    		    	int position = audioService.getPosition();
    		    	String timeString;
		        	if (position != -1) {
    					seekBar.setProgress(position);
    					timeString = TimeFormatter.format(position);
    		    	} else {
    		    		timeString = "0:00";
    		    		seekBar.setProgress(0);
    		    	}
    		    	setCurrentTimeText(timeString);
    		    	int duration = audioService.getDuration();
    		    	String totalTimeText = duration != -1? TimeFormatter.format(duration) : "0:00";
	    		    setTotalTimeText(totalTimeText);
    		    	
    			    // Start updating the seek bar
    			    if (audioService.isPlaying()) {
    			    	seekBar.postDelayed(progressUpdater, 1000);
    			    }
		    	} else {
		    		seekBar.setProgress(0);
    		    }

    			// A new listener is installed on each call and replaces the old one. Only user
    			// drags seek, and only while our list is loaded in the service; the time label
    			// follows the thumb either way.
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				
    				@Override
    				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					if (fromUser) if (audioService != null) { 
	    					if (isPlaylistPlaying()) audioService.seekTo(progress);
	    					setCurrentTimeText(TimeFormatter.format(progress));
    					}
    				}
    			
    				@Override
    				public void onStartTrackingTouch(SeekBar seekBar) {}
    			
    				@Override
    				public void onStopTrackingTouch(SeekBar seekBar) {}
    			});
    			
	    		updatePlayPauseButtons(audioService.isPlaying());    	 		   
    		}
		}
	}

	/**
	 * Shuffle on is drawn in the highlight color; sequential or any other mode is drawn dimmed.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
    		int color;
    		switch (mode) {
		    	case SEQUENTIAL: {
		    		imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		color = dimColor;
		    		break;
		    	}
		    	case SHUFFLE: {
		    		color = highlightColor;
		    		break;
		    	}
		    	default: {
		    		imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		color = dimColor;
		    		break;
				}
    		}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each repeat mode picks its icon and tint: ONE_TRACK has its own icon, ALL_TRACKS is
	 * highlighted, and OFF or anything else is dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    	ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
    		switch (mode) {
		    	case OFF: {
		    		imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	case ONE_TRACK: {
		    		imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	case ALL_TRACKS: {
		    		imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    		imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	default: {
		    		imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		    		break;
				}
    		}
		}
	}

	/**
	 * Places a freshly built, still unexpanded playlist in the manager's static slot, then asks
	 * the manager to expand it from the four resource arrays and save it afterwards; the result
	 * arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio320276_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320276/playlist_800052_703316_320276";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();
		expander.className = this.getClass().getName();
		Audio320276_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320276_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320276_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320276_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320276_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320276_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Marks the row as current in our playlist and, when both the adapter has that item and the
	 * service is known, hands the list to the service and sends a play intent for that index.
	 */
	private void playTrackAt(int index) {
		
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null? null : adapter.getItem(index);
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// Start playing the selected track
			Intent newIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			newIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
			this.startService(newIntent);
			
			// Cleared so the next title update finds the view again and updateSeekBar takes the
			// title from the service.
			titleView = null;
			
			// If the service is not bound, make it happen
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(newIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	//-----------------------------------------------------------------------------------------
    // Primitives for the view texts
    //-----------------------------------------------------------------------------------------
    
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
	    if (totalTimeView != null) totalTimeView.setText(timeText);
	}
    
	private void setCurrentTimeText(String timeText) {
    	if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeView != null) currentTimeView.setText(timeText);
	}
    
	/**
	 * statusText is updated even when no title view exists, so the text survives into the saved
	 * state.
	 */
	private void setTitleText(String titleText) {
        statusText = titleText;
    	if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
	    if (titleView != null) titleView.setText(titleText);
	}

    /**
     * Sets the mode on both our playlist and the service's, shuffling our list at once when it is
     * turned on. The service's list is only shuffled again when its order differs from ours (or we
     * have none), so one shared instance is not shuffled twice. The mode is stored under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
        	playlist.shuffleMode = mode;
        	// If the new setting is on, then shuffle right now
        	if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService == null? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }
		updateShuffleIndicator(mode);
		
        // Update prefs
		SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
        	    ed.putString("PLAYLIST_MODE", mode.name());
        	    ed.commit();
	        }
	    }

		if (message != null && message.length() > 0) showToast(message);
	}

    /**
     * Applies the mode to the service and to our playlist, updates the indicator and stores the
     * mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
    	
        // Update prefs
		SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
        	    ed.putString("REPEAT_MODE", mode.name());
        	    ed.commit();
	        }
	    }
		
		if (message != null && message.length() > 0) showToast(message);
	}

    //------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------
    
	// Hands a freshly loaded playlist to the service, keeping the current track where possible
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The loaded list is handed over as is when the service already holds this very
				// instance. Otherwise it is handed over only if it is the same playlist as
				// the service's, and then the current track is carried across. Any other list
				// makes this method return without touching the service.
				if (servicePlaylist != loadedPlaylist) {
					if (! servicePlaylist.matches(loadedPlaylist)) return;
					// The service's current index is kept when it still points at the item the
					// player holds. Otherwise the player's item is searched in the loaded list by
					// item, then by URI; for example, a track at index 3 in the old list found at
					// 5 in the new list becomes index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) index = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
				}
				// The loaded list takes over the service's playback state so the rows show the
				// true player state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist at all also receives the loaded list here.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as default. A stored name that is not a RepeatMode makes
	 * valueOf throw; the fallback through playlist and service is only used when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		
		SharedPreferences prefs = getPrefs();
		String mode;
        Playlist.RepeatMode result = null;
		if (prefs != null) {
			mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(mode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else result = Playlist.RepeatMode.OFF;
		}
		
		return result;
	}

    /**
     * Same as the repeat reader, using "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
    	
    	SharedPreferences prefs = getPrefs();
    	String mode;
		Playlist.ShuffleMode result = null;
		if (prefs != null) {
			mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(mode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else result = Playlist.ShuffleMode.SEQUENTIAL;
		}
    	
		return result;
	}
	
	/**
	 * Hands the current playlist to the manager through its static slot and then sends SAVE with
	 * the file name; the slot must be set before the service runs.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.SAVE", 
				null, this, Audio320276_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320276_playlist.json");
		Audio320276_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);					
	}
    
	/**
	 * Builds the share text. With a title, any album, artist and year are appended in parentheses,
	 * for example "Song" with album "LP" and artist "Band" gives "Song (LP, Band)". Without a
	 * title the URI alone is used. A shareable item gets its URI appended, and the result is
	 * always wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					listeningText = item.uri;
				}
			} else {
				String album, artist, year;
				album = item.album;
				artist = item.artist;
				year = item.year;
				boolean hasAlbum = album != null && album.length() > 0,
						hasArtist = artist != null && artist.length() > 0,
						hasYear = year != null && year.length() > 0;
				String detailedTitle;
				if (hasAlbum || hasArtist || hasYear) {
					detailedTitle = title + " (";
					if (hasAlbum) {
						detailedTitle += album;
						if (hasArtist) {
							detailedTitle += ", " + artist;
						}
						if (hasYear) {
							detailedTitle += ", " + year;
						}
					} else if (hasArtist) {
						detailedTitle += artist;
						if (hasYear) {
							detailedTitle += ", " + year;
						}
					} else if (hasYear) {
						detailedTitle += year;
					}
					detailedTitle += ")";
					title = detailedTitle;
				}
				listeningText = title;
				if (item.isShareable()) {
					if (listeningText.length() > 0) listeningText += " ";
					listeningText += item.uri;
				}
			}
		}
   		listeningText = getString(R.string.listening_to, listeningText);
    	
    	return listeningText;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320276.PlaylistManager.action.LOAD", null, 
				Audio320276.this, Audio320276_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320276_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Audio320276.this.startService(intent);
    }

	/**
	 * -1 means the highlight color comes from the toolbar theme's primary color; otherwise the
	 * given accent is used. The dim color is derived from the highlight and equals it when no
	 * toolbar theme exists. Shuffle and repeat start dimmed; the other controls get the highlight.
	 */
	private void applyThemeColors(int toolbarAccent) {
		
		if (toolbarAccent == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			} 
		} else {
			highlightColor = toolbarAccent;
		}
		
		// The dimmed color used when property not present
		dimColor = highlightColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(highlightColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(highlightColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(highlightColor);
	}

	/**
	 * The pause button shows only when playing and the service holds our list; in every other case
	 * the play button shows instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

	    boolean actuallyPlaying = isPlaying && isPlaylistPlaying();
    	
        // Sync the play and pause buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
    		if (actuallyPlaying) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
        }
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        	if (actuallyPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        	    pauseButton.setVisibility(View.GONE);
        	}
	}

	// Callback-related methods

	private boolean hasNewLastBadHtml(String message) {
		return message != null && ! message.equals(lastBadHtml);
	}

	/**
	 * The same click listener handles OK and Cancel and tells them apart by the button argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Can be called from task callbacks. It clears the task state at once and posts the dialog
	 * work to the handler, which runs it on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GET_TRACK_INFO_DIALOG_ID);
            	
            	String trackShoutcast;
            	// Real metadata adds the song title below the item title after a blank line and
            	// lists the server status, listener counts and bitrate, one per line. Empty
            	// metadata shows only the item title.
            	if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            		String lineSeparator = System.getProperty("line.separator");
                	trackInfoTitle = trackInfo.getSongTitle().length() > 0? 
                    		item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
	            	String enabledText = getString(trackInfo.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
	            	String statusText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
	            	String peakCountText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners); 
	            	String maxCountText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                	String bitRateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);
	            	
	            	trackShoutcast = enabledText + lineSeparator + statusText + lineSeparator + 
	            			peakCountText + lineSeparator + maxCountText + lineSeparator + bitRateText;
            	} else {
                	trackInfoTitle = item.title;
                	trackShoutcast = "";
            	}
            	trackInfoShoutcast = trackShoutcast;
            	// Artist, album and year are blanked so onPrepareDialog hides their sections.
            	trackInfoArtist = "";
            	trackInfoAlbum = "";
            	trackInfoYear = "";
            	trackInfoDescription = item.description;
            	
            	// Prepare and show the dialog
            	trackInfoScrollY = 0;
            	showingTrackInfo = true;
			    showDialog(TRACK_INFO_DIALOG_ID);

            	hasNewLastBadHtml(item.uri);
			}
		});
	}

	/**
	 * Empty or null messages are ignored; otherwise the single toast is reused, so a new message
	 * replaces the visible one.
	 */
	private void showToast(String message) {
	
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
	 * to the position saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
    	} else if (recyclerView.getAdapter() == null) {
   			recyclerView.setAdapter(new PlaylistAdapter(this, this, 
   					this, playlist, R.layout.audio_list_row_audio320276));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Recall last list view position
    	SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
		if (mPrefs != null) {
	    	int index = mPrefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

    	// And start playing, if that's pending
 		if (refreshPending  && playlist != null && audioService != null) {
 			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
 			if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
	 				playTrackAt(0);
 			}
 			refreshPending = false;
 		}
	}
	
}
