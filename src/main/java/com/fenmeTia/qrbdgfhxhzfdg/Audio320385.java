/*
 * Shows one playlist from the Audio320385 track resources and drives playback through a bound
 * AudioService and caching through a bound AudioCacheService. Expandable playlists arrive
 * asynchronously: onCreate and onRestart send LOAD or EXPAND intents to
 * Audio320385_PlaylistManager, and PlaylistManagerReceiver swaps in the result, syncs it with the
 * service and refreshes the list. Other playlists are built directly in onCreate.
 * AudioServiceReceiver updates the buttons, seek bar and title only while the service plays this
 * playlist. Track info runs through managed dialogs: a context-menu choice sets pendingItem and
 * shows dialog 3, onPrepareDialog starts the fetch, and showTrackInfo fills the fields and shows
 * dialog 2.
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
import android.support.v7.app.AlertDialog;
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

/**
 * Activity that lists an audio playlist with play, pause, seek, shuffle and repeat controls. It
 * binds to AudioService, follows its broadcasts, and loads, expands and saves the playlist through
 * Audio320385_PlaylistManager.
 */
public class Audio320385 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/** The minimal amount of time (in milliseconds) between playlist updates. */
	private static final long PLAYLIST_UPDATE_WAIT_MS = 24 * 60 * 60 * 1000;
	
	// The context menu item groups.
	private static final int SET_AS_RINGTONE_GROUP_ID = 1;
	/**
	 * Context menu group IDs. Each must be unique because onContextItemSelected dispatches on the
	 * group alone. The values need not be consecutive.
	 */
	private static final int SET_AS_NOTIFICATION_GROUP_ID = 2;
	private static final int SET_AS_ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int INFORMATION_GROUP_ID = 6;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int REWIND_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;
	private static final int DOWNLOAD_GROUP_ID = 11;
	private static final int QUEUE_GROUP_ID = 12;
	private static final int CANCEL_GROUP_ID = 13;
	private static final int OVERRIDE_GROUP_ID = 15;

	// Request codes for the permission and settings requests.
	private static final int REQUEST_SET_AS_RINGTONE = 1;
	/**
	 * REQUEST_SET_AS_* serve as both permission request codes and selectors in
	 * setAsSoundWithPermission. REQUEST_CHECK_SETTINGS must differ from them because
	 * onActivityResult tests for it alone.
	 */
	private static final int REQUEST_SET_AS_NOTIFICATION = 2;
	private static final int REQUEST_SET_AS_ALARM = 3;
	/**
	 * Passed to startActivityForResult for the write-settings screen and matched alone in
	 * onActivityResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 50;
	
	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills. showDialog
	 * and removeDialog use these same numbers.
	 */
	private static final int DIALOG_TRACK_INFORMATION = 2;
	private static final int DIALOG_RETRIEVING_TRACK_INFORMATION = 3;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate. Renaming one loses that
	 * value across recreation.
	 */
	private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String TITLE_KEY = "TrackInfoTitle";
	private static final String ALBUM_KEY = "TrackInfoAlbum";
	private static final String ARTIST_KEY = "TrackInfoArtist";
	private static final String YEAR_KEY = "TrackInfoYear";
	private static final String SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";	
	private static final String STATUS_TEXT_KEY = "StatusText";	
	
	/**
	 * Restored in onCreate, so a refresh animation requested before recreation starts once the new
	 * options menu exists.
	 */
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * The same file name goes to the load, save and expand requests. All three must agree for a
     * saved playlist to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio320385_playlist.json";
	
	// The ID number associated with this activity's type.
	int audioTypeId = -1;
	
	// Saved values from the last action item that was long-pressed.
	private int pendingRequestCode = -1;
	/**
	 * Forms a pair with pendingRequestCode. -1 in either means nothing is pending, and every path
	 * sets or clears both together.
	 */
	private int pendingRingtoneType = -1;

	// The current player type.
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Decided from the track resources in onCreate, or restored from the bundle. It controls
	 * whether the playlist is loaded through the manager, saved in onStop and refreshed in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
  	
    private boolean shareOnMenu = false;
	
	// Handles playback of audio items.
	private AudioService audioService;
	/**
	 * true only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Covers the gap between bindService and the connection callback, so onStart does not bind
	 * twice and onStop still unbinds a pending bind.
	 */
	private boolean serviceBindRequested = false;
	private boolean configChanging;
    private boolean pendingAutoPlay;
	
	/**
	 * The list the adapter shows. onServiceConnected may replace it with the service's instance,
	 * and PlaylistManagerReceiver may replace it with a loaded or expanded list, so it should be
	 * read fresh rather than kept.
	 */
	private Playlist playlist;
	
	// Receivers and message handlers.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	private static boolean initialized = true;

	private int toolbarColor;
	/**
	 * Overwritten in applyThemeColors. It keeps this value only when neither a swatch nor the
	 * toolbar theme supplies a color.
	 */
	private int primaryColor = -536870913;
    /**
     * Same initial value as primaryColor. applyThemeColors derives it from primaryColor and the
     * toolbar theme.
     */
    private int accentColor = -536870913;
    private String statusText;
    
    // Cache service.
    private boolean cacheServiceBound;
    /**
     * Set when the cache binding connects. Context-menu actions check it for null and fall back to
     * service intents.
     */
    private AudioCacheService cacheService;
    /**
     * Started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private PlaylistAdapter adapter;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * true while a refresh animation is wanted but the refresh menu item does not exist yet.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable and restored across recreation.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	private TextView currentTimeView;
    private TextView totalTimeView;
	
	private Toast toast = null;	
	
	/**
	 * Created with the thread's looper during construction, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Package-private, so the listener and task objects built with this activity can reach them.
     * onPrepareDialog renders these fields, and onSaveInstanceState stores them across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description's ScrollView in the info dialog, captured on save and
     * reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown and cleared when a
     * result arrives, when the fetch is cancelled, or when the fetch cannot start.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so cancelling dialog 3 or destroying the activity can
     * interrupt it with cancel(true).
     */
    TrackInfoTask metadataTask;
    
	/**
	 * Kept across recreation. isNewHtml rejects a URI equal to it.
	 */
	volatile String lastBadHtml;

    /**
     * The visibility the blinker applies next to the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * Reconciles the cache entries with the playlist and the player state off the UI thread. owner
     * must be set before execute(). The result is always a Boolean, telling onPostExecute whether
     * rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	Audio320385 owner;
    	
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// The three references are read once into locals, and the loop below uses these
			// snapshots even if the activity replaces its fields during the pass.
			Playlist playlist = owner.playlist;
			AudioCacheService cache = owner.cacheService;
			AudioService player = owner.audioService;
			// If there's no playlist or cache, there's nothing to do.
			if (playlist == null || cache == null) {
				if (owner.playlist != null) {
					AudioCacheService as = owner.cacheService;
				}
				return Boolean.valueOf(changed);
			}
			
			// Both flags are read once per run, so a setting changed during the loop takes effect
			// on the next run.
			final boolean keepCached = NetworkUtils.isCacheAvailable();
			final boolean autoCache = NetworkUtils.isDownloadAllowed();
			
            if (player != null) {
            	// Computed once, so every row in this pass is judged against the service's
            	// playlist as it was at the start.
            	final boolean isThisPlaylist = playlist.matches(player.getPlaylist());
            	// Placeholder used when the service plays another playlist. Every use of sameTrack
            	// below is paired with isThisPlaylist, so it never marks a row as current.
            	final AudioItem currentItem = isThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                final int size = playlist.size();
        		// isCancelled is tested on every iteration, so onStop's cancel(true) ends the pass
        		// between two items.
        		for (int i = 0; i < size && !isCancelled(); i++) {
        			AudioItem item = playlist.getItem(i);
        			if (item != null) {
        				final String uri = item.uri;
        				// Compared against the placeholder when another playlist plays, and the
        				// isThisPlaylist guards keep that result from marking any row current.
        				final boolean sameTrack = item.matches(currentItem);
    					// If the file is in the cache, check if it should still be marked as saved.
    					if (cache.containsItem(uri)) {
    						// Used without a null check, so containsItem just above must guarantee
    						// an entry for this URI.
    						final CacheItem cacheItem = cache.getItem(uri);
    						// The saved mark is cleared when cached files are kept and the file is
    						// gone from disk.
    						if (cacheItem.saved && keepCached && !owner.hasCachedFile(uri)) {
    							cache.setSaved(uri, false);
    							changed = true;
    						}
    						final CacheState itemStatus = cacheItem.state;
    						// Queued entries start downloading only with auto-cache on, and only
    						// for non-live streams.
    						if (autoCache && itemStatus == CacheState.QUEUED) {
    					        	if (item.isCacheable() && !item.type.isLiveStream()) {
        							// Same arguments as the Download context-menu entry, which
        							// queues with false and false. The DOWNLOAD_GROUP_ID branch
        							// differs by passing true as the third argument.
        							cache.download(item.uri, false, false);
        						}
    						}
    						else if (itemStatus == CacheState.PLAYING || itemStatus == CacheState.STREAMING) {
    							// A row still marked as playing or streaming is stopped unless it
    							// is the service's current track in this playlist.
    							if (!isThisPlaylist || !sameTrack) {
    								// Reported through changed, so onPostExecute redraws the list.
    								cache.setStatus(uri, CacheState.STOPPED);
									changed = true;
    							}
    						}
    					}
    					
            			// If this is the item that is playing, reflect its state in the cache item, as well.
        				if (isThisPlaylist && sameTrack) {
        					boolean statusValid = true;
        					CacheState cacheStatus = CacheState.QUEUED;
        					// Mapping: playing and streaming gives STREAMING, playing from a file
        					// gives PLAYING, paused gives PAUSED. Any other state leaves the cache
        					// entry unchanged.
        					if (player.isPlaying()) {
        						if (player.isStreaming()) {
        							cacheStatus = CacheState.STREAMING;
        						}
        						else {
        	    					cacheStatus = CacheState.PLAYING;        							
        						}
        					}
        					else if (player.isPaused()) {
        						cacheStatus = CacheState.PAUSED;
        					}
        					else {
        						statusValid = false;
        					}
        					if (statusValid) {
        						cache.setStatus(uri, cacheStatus);
								// Set even when the entry already held this state, so while this
								// playlist's current track is playing or paused, every pass
								// redraws the list.
								changed = true;
        					}
        				}
        			}
        		}
            }
            else {
            	// We don't know what the playback state is, so we just need to check the caching state.
                final int size = playlist.size();
        		// Without the player service the playback state is unknown, so only the saved mark
        		// is reconciled.
        		for (int i = 0; i < size && !isCancelled(); i++) {
        			AudioItem item = playlist.getItem(i);
        			if (item != null) {
        				final String uri = item.uri;
    					if (cache.containsItem(uri)) {
    						final CacheItem cacheItem = cache.getItem(uri);
    						if (cacheItem.saved && keepCached && !owner.hasCachedFile(uri)) {
    							cache.setSaved(uri, false);
    							changed = true;
    						}
    					}
        			}
            	}
            }
			
			return Boolean.valueOf(changed);
		}
		
		@Override
	    protected final void onCancelled() {
	    }		
		
		/**
		 * doInBackground returns a Boolean on every path, so the cast in onPostExecute holds.
		 */
		@Override
        protected final void onPostExecute(Object result) {
			// If there were changes to the cache to reflect in the UI, update the list.
			Boolean changedResult = (Boolean)result;
			// Runs on the UI thread. The list is skipped when the task was cancelled, nothing
			// changed, or the list does not exist yet.
			if (!isCancelled() && changedResult.booleanValue() && owner.trackList != null) {
				final RecyclerView.Adapter listAdapter = owner.trackList.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
        }		
	}
	
	
	// Listeners and receivers.
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
    		// serviceRef.get() must return the service here, because getPlaybackState below is
    		// called without a null check.
    		audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
    		serviceBound = true;
    		updateSeekBar();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlink();
            }
            
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service either has no playlist or already plays this one. For any other
                // playlist the service keeps its own and nothing is replaced.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service receives this activity's playlist only if it holds none or an
                    // empty one. startIndex 0 and autoPlay false accompany every playlist
                    // hand-over in this class.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Adopts the service's instance so the activity, the adapter and the service
                    // share one object, and the rows reflect live state.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // trackList is assigned in onCreate, and binding starts in onStart, so it
                    // exists by the time this runs.
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits for the binding, because playTrack needs audioService.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Called on every connection, so the shuffle and repeat icons match the getters, which
            // read preferences before the playlist or service.
            updateIndicators();
    	}
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
        	// audioService keeps its last reference. Only serviceBound is cleared, which lets
        	// onStart bind again.
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
    		cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
    		cacheServiceBound = true;
    		// Called on every connection, before the sync task starts.
    		cacheService.queueFile("Audio320385_cache.dat");
    		// Each connection starts a new sync pass, and onStop cancels the one held in
    		// cacheTask.
    		cacheTask = new CacheSyncTask();
    		cacheTask.owner = Audio320385.this;
    		cacheTask.execute();
    	}
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
        	cacheServiceBound = false;
            adapter = null;
        }
    };

    /**
     * The timing is Blinker's. This Runnable only flips the current-time view each time it is
     * called.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each run flips the visibility, so two runs make one on/off cycle.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;	
			}
		}
    });

	/**
	 * Posted with seekBar.postDelayed, so it runs on the UI thread. updateSeekBar posts the first
	 * run.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
            // With the service or the bar missing, the run does nothing and does not repost, which
            // ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // -1 means the position is unknown. The text shows 0:00, and SeekBar clamps
                    // the -1 progress to 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while playing, so the updates stop
                    // once playback stops or pauses.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
		}
	};
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(final Context context, final Intent intent) {
            // Registered in onStart and unregistered in onStop, so player broadcasts arrive only
            // between those two calls.
            final String action = intent.getAction();
            
            // If the update is for a different playlist, don't do anything.
            if (!isPlayingThisPlaylist())  {
            	return;
            }

            // Of the five actions in the filter, TRACK_CHANGED matches none of the branches below,
            // so it has no effect beyond the playlist check.
            if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
            	// The state of the player has changed.
            	// Update the list to reflect the state change.
                final String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
                intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState. valueOf throws on null
                // or an unknown name.
                switch (PlaybackState.valueOf(state)) {
                	case Paused:
                		updatePlayPauseButtons(false);
                		startBlink();
                		break;
                		
                	case Playing:
                        // updateSeekBar posts the progress runnable again, so the bar starts
                        // moving once playback resumes.
                        updateSeekBar();
                		updatePlayPauseButtons(true);
                        stopBlink();
                		break;
                		
                	case Stopped:
                		// The bar and time return to zero for a stopped track, while the total
                		// time keeps its last value.
                		resetSeekBar();
                		updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared on stop, except when it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                		break;
                		
                	case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text and the pause button
                            // before the track reports a position, and resets the bar and time to
                            // zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                		if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
                    	setCurrentTimeText("0:00");
                		break;
                		
                	default:
                		break;
                }
                // Redraws every row, because any row's state icon may have changed.
                final RecyclerView.Adapter listAdapter = trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                	// Default 0 puts the bar at the start when the extra is missing.
                	final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// The "now playing" title has changed.
                String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track. While stopped, any other text is blanked unless
                // the status already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Example: an empty NOW_PLAYING_TEXT shows the no_track string. Non-empty text
                    // while stopped becomes "" unless statusText is null or already equals
                    // no_track.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
            	// There was a problem playing the current item.
                final String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
	
	private boolean hasPhoneRadio() {
    	// Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
    	// having no radio.
    	boolean hasPhoneRadio = true;
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneRadio = false;
			}
		}
		return hasPhoneRadio;
    }
	
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}	
	
	// Shows either the play or the pause button.
	private void updatePlayPauseButtons(boolean playing) {
		boolean playButtonHidden = false;
		
		// Pause is shown only while playing this playlist. In every other case play is shown, so
		// exactly one of the two buttons is visible.
		if (playing && isPlayingThisPlaylist()) {
			playButtonHidden = true;
		}
		
		if (playButton == null) {
			// Looked up lazily, because the buttons live in the music_controls layout inflated
			// from the ViewStub in onCreate.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playButtonHidden) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playButtonHidden) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
   	// Resets the seek bar and the current time text.
   	private void resetSeekBar() {
   		// seekBar is nulled in onStop, so it is looked up again here.
   		if (seekBar == null) {
   			seekBar = (SeekBar)findViewById(R.id.seekbar);
   		}
   		if (seekBar != null) {
   			seekBar.setProgress(0);
   		}
   		setCurrentTimeText("0:00");
    }    		

	private void startRefreshAnimation() {
		// Before the options menu exists there is no item to animate, so the request is remembered
		// and started in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
	        // The refresh item's action view is expanded while work runs, and stopRefreshAnimation
	        // collapses it.
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);			
		}
		// Always cleared, so a menu built later does not restart the animation.
		startProgressWhenReady = false;
	}
	
	private void updateSeekBar() {
		// Looked up on every call, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Both conditions are needed. Until the service connects, or while it plays another
			// list, the bar is disabled and no listener is attached.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					// The max is set before the progress, so a position up to the duration is not
					// clamped to an older, smaller max.
					seekBar.setMax(audioService.getDuration());
                    // playTrack nulls titleView so that this call sets the title from the service.
                    if (titleView == null) {
                    	setTrackTitle(audioService.getNowPlayingText());
                    }
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					final int duration = audioService.getDuration();
					// -1 means the duration is unknown and is shown as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Each call posts another progress update 1000 ms later while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
	                public final void onStopTrackingTouch(final SeekBar seekBar) {
	                    // Unused.
	                }
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
						// Unused.
					}
					
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist.
						// Otherwise just the time text follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Keeps the buttons in step with the service whenever the bar is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disabled when the service is missing or plays another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when the service and a playlist both exist and the service holds this same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
	
	private void updateIndicators() {
		// Both indicators are drawn from the getters, which prefer the stored preference over the
		// playlist and the service.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE is tinted primaryColor. Every other mode gets the shuffle icon in
			// accentColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
                    // SHUFFLE keeps whatever drawable the button already has and only changes its
                    // tint.
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK is the only mode that uses the repeat-one icon. Active modes use
            // primaryColor and OFF uses accentColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Resolves colorPrimary from the activity theme. The next call overrides it.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so the final tint is
                    // primaryColor.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the mode on both the local and the service playlist and redraws the indicator. The mode
     * is saved under PLAYLIST_MODE, which getShuffleMode reads before any playlist field.
     */
    private void setPlaylistMode(final ShuffleMode mode, final String message) {
		if (playlist != null) {
            // The mode is written to this playlist before the service's list is examined.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Reorders this list at once, so hasSameOrder below compares against the new
                // order. When the service holds this same object, its list then matches and is not
                // shuffled a second time.
                playlist.shuffle();
            }
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The mode goes to the service's playlist even when it holds a different list.
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service's playlist too, unless it is in the same order as this one.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		
		// Stored in the audio preferences file shared through getAudioPreferences, so the mode
		// also holds for later playlists that read it.
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				// commit() writes synchronously, so getShuffleMode sees the new value immediately.
				spe.putString("PLAYLIST_MODE", mode.name());
				spe.commit();
			}
		}
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Same pattern as setPlaylistMode. The value is saved under REPEAT_MODE and takes precedence
     * in getRepeatMode.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
 		if (audioService != null) {
			// The service is told through its setter, while the playlist field is written
			// directly.
			audioService.setRepeatMode(repeatMode);
		}

    	if (playlist != null) {
            playlist.repeatMode = repeatMode;
    	}

    	updateRepeatIndicator(repeatMode);
		
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", repeatMode.name());
				spe.commit();
			}
		}
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	
	// Shows a permission request message; both buttons report to the same click listener.
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, so callers tell them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(getString(android.R.string.ok), onClickListener)
			.setNegativeButton(getString(android.R.string.cancel), onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
            .show();
	}

    private void savePlaylist() {
        // Only the action and file name travel in the intent. The playlist goes through
        // setSharedPlaylist below.
        Intent pmIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.SAVE", null, this, Audio320385_PlaylistManager.class);
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Set before startService, so the playlist is in place before the manager handles SAVE.
        Audio320385_PlaylistManager.setSharedPlaylist(playlist);

        startService(pmIntent);
    }

    /**
     * Saves the first fully visible row under "listIndex", which refreshTrackList scrolls back to.
     * NO_POSITION, when no row is fully visible, is stored as 0.
     */
    private void savePreferences() {
    	if (layoutManager != null) {
	    	int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisibleIndex == RecyclerView.NO_POSITION) {
	    		firstVisibleIndex = 0;
	    	}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					// Example: if rows 0 to 2 are partly hidden and row 3 is the first fully
					// visible one, 3 is stored and later restored by scrollToPosition.
					ed.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so refreshTrackList reads the new listIndex
					// even when it runs right after a refresh request.
					ed.commit();
				}
			}
    	}
    }
    
	// Returns the shared preferences that hold the audio playback modes.
    private SharedPreferences getAudioPreferences() {
    	// This file is separate from the per-activity getPreferences file used for the scroll
    	// position.
    	return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
    }
    
	// The repeat mode, read from the preferences first.
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			// A stored name that matches no RepeatMode makes valueOf throw. mode is null only when
			// no preferences object was returned.
			mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
    		else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		}
    	    else {
    			mode = RepeatMode.OFF;
    		}
		}
		return mode;
    }
    
	// The shuffle mode, read from the preferences first.
    private ShuffleMode getShuffleMode() {
    	ShuffleMode mode = null;
    	SharedPreferences sp = getAudioPreferences();
    	if (sp != null) {
    		// Same rules as getRepeatMode: prefs first, and the fallbacks apply only without a
    		// preferences object.
    		mode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	}
    	if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
    		else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		}
    		else {
    		    mode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }				
	
	/**
	 * Hands newPlaylist to the service while carrying over the current track and playback state.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
                Playlist.prepare();

                // Skipped when the service already holds newPlaylist itself; gives up when the
                // service's list does not match the new playlist.
                if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// The playlists are different, so don't try to sync.
						return;
					}

	                // Example: service index 3 still holding the playing item gives 3 for the new
	                // list. If item 3 differs, indexOf or indexOfUri finds the item's new
	                // position, say 5. If both return -1, the new list's own index stays.
	                int newIndex = servicePlaylist.getCurrentIndex();
	                // The service's index is kept when it still points at the playing item.
	                // Otherwise the item is looked up in the new list, first as an item and then
	                // by its URI. An index of -1 leaves the new list's current index untouched.
	                if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        // Look the item up first, then its URI.
	                        newIndex = newPlaylist.indexOf(currentItem);
	                        if (newIndex == -1) {
	                            newIndex = newPlaylist.indexOfUri(currentItem.uri);
	                        }
	                    }
	                    else {
	                        newIndex = -1;
	                    }
	                }
					// Only an index valid for the new list is applied, so -1 or an index past its
					// end changes nothing.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
                // Copied even when servicePlaylist is newPlaylist itself, so the list always
                // carries the service's current state.
                newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the service exists, even when it had no playlist and nothing was
			// carried over. The mismatch case returned earlier without handing anything over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
    
    /**
     * The index is set before the adapter is read. The call needs a non-null item at trackIndex
     * and a service reference. Without either, nothing starts.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // trackList must exist, since it is used without a check. onCreate assigns it.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // The whole playlist goes to the service, and the track is chosen by the index extra,
            // not by the item.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The same intent is used to start the service and, if needed, to bind it.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Nulled so that updateSeekBar reloads the title from the service.
            titleView = null;
            // With a reference but no binding, this binds again, and onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                // serviceBindRequested is set first, so onStart does not bind again before this
                // binding connects.
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
    		// One Toast is reused, so a new message replaces the one on screen instead of queueing
    		// behind it.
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
     * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Only a
     * year gives "Song (1999)". Without a title the URI is used. The result is always wrapped in
     * the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String itemAlbum = audioItem.album;
                final String itemArtist = audioItem.artist;
                final String itemYear = audioItem.year;
                final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                final boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = itemTitle + " (";
                    if (hasAlbum) {
                        description += itemAlbum;
                        if (hasArtist) {
                          description += ", " + itemArtist;
                        }
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    }
                    else if (hasArtist) {
                        description += itemArtist;
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        description += itemYear;
                    }
                    description += ")";
                }
                else {
                    description = itemTitle;
                }

                // Example: a shareable item "Song" with URI "u" and no other fields gives "Song u"
                // before wrapping.
                if (audioItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
            else {
                // Without a title, the URI alone is used and the shareable check is skipped.
                final String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still returns the listening_to text with
        // an empty argument.
        return getString(R.string.listening_to, description);
    }
	
	private boolean hasCachedFile(String uri) {
		// False for a null or empty URI or an unbound cache service. Otherwise it is true only if
		// the cache file exists on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	private boolean isNewHtml(final String html) {
		// A null value, or one equal to lastBadHtml, counts as not new.
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system write-settings screen, the pending action resumes only if
		// writing is now allowed and both pending values are still set. Otherwise the pending
		// state is dropped.
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					// setAsSoundWithPermission may ask for storage permission next, and it keeps
					// the pending pair set until that result arrives.
					setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    public void onClick(final View view) {
        if (view != null) {
            final int itemId = view.getId();
            Intent serviceIntent;
            // Each control is matched by view id. Unknown ids fall through and do nothing.
            if (itemId == R.id.play) {    		
                if (audioService != null) {
                    // Play replaces the service's playlist with this one and starts at the current
                    // index, or at 0 without a playlist. Before binding, audioService is null and
                    // nothing happens.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: current index 4 sends 4. The value is passed as is, so a playlist
                    // with no current track sends its -1.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
    		}
    		else if (itemId == R.id.pause) {
    			if (audioService != null) {
    				// Pause and stop are sent whatever playlist the service is playing.
    				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    		}
    		else if (itemId == R.id.stop) {
    			if (audioService != null) {
    				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    		}
    		else if (itemId == R.id.prev) {
    			// When the service plays another list, prev and next only move this list's current
    			// index and redraw the rows. No playback starts.
    			if (isPlayingThisPlaylist()) {
    				serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
                else if (playlist != null) {
                    // previous() only moves the index, and a later play press starts from it
                    // because play sends getCurrentIndex.
                    playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
    		}
    		else if (itemId == R.id.next) {
    			if (isPlayingThisPlaylist()) {
    				serviceIntent = new Intent(audioService.getNextAction(),null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    			else if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the move.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
    			}
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
    		}
    		else if (itemId == R.id.indicator_shuffle) {
    			ShuffleMode oldShuffle = getShuffleMode();
    			// Toggle rule: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
    			if (oldShuffle == ShuffleMode.SEQUENTIAL) {
    				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
    				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (itemId == R.id.indicator_repeat) {
    			RepeatMode oldRepeat = getRepeatMode();
    			// Repeat cycles in the order OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
    			switch (oldRepeat) {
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
    		}
        }
	}
	
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Don't crash the app if the item ID could not be determined.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Every entry added in onCreateContextMenu uses the row's playlist position as its item
        // id, so id indexes the playlist in every branch below.
        int groupId = item.getGroupId();
        // Track info is handled before the switch. pendingItem is read by onPrepareDialog when the
        // progress dialog is shown, so it has to be set before showDialog.
        if (groupId == INFORMATION_GROUP_ID) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Set before showDialog, so onPrepareDialog for dialog 3 finds the item and
                    // starts its fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_RETRIEVING_TRACK_INFORMATION);
                }
            }
            return true;
        }
        Intent serviceIntent = null;
        Intent shareIntent = null;
        switch (groupId) {
            case SET_AS_RINGTONE_GROUP_ID:
                // With write-settings access, the sound is set, after any storage permission
                // request. Without it, the user is first offered the system settings screen, and
                // onActivityResult resumes from there.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_AS_RINGTONE, id);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_AS_RINGTONE, id);
                    }
                }
                break;
                
            case SET_AS_NOTIFICATION_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_AS_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_AS_NOTIFICATION, id);
                    }
                }
                break;
                
            case SET_AS_ALARM_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_AS_ALARM, id);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_AS_ALARM, id);
                    }
                }
                break;
                
            case SHARE_GROUP_ID:
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceUtils.getAppName(this, audioTypeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        // Launched only when an intent was built. Every other path has already
                        // shown a toast.
                        startActivity(shareIntent);
                    }
                }
                break;
                
            case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    // Only non-live streams can be downloaded. The third argument and the AUTOPLAY
                    // extra are true here and false for QUEUE_GROUP_ID. Those two values are the
                    // only difference between the two actions.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            // When the cache service is not bound, the same request is sent as a
                            // service intent using the application context.
                            serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case QUEUE_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
                
            case CANCEL_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Cancel needs the bound cache service. Unlike download, queue and delete,
                        // it has no service-intent fallback.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_GROUP_ID:
            case OVERRIDE_GROUP_ID:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case PAUSE_GROUP_ID:
                // Pause and stop act only on the row that is the current index of the playlist the
                // service is playing. For any other row nothing is sent.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
                
            case STOP_GROUP_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
                
            case REWIND_GROUP_ID:
                boolean startOver = false;
                // On the current track, playback seeks to 0 and the cached progress is reset. For
                // any other row only the cached progress is reset, and only when the cache service
                // is bound. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The cache progress is keyed by the row's URI from playlist.getUri.
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        startOver = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        startOver = true;
                    }
                    if (startOver) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case DELETE_GROUP_ID:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its allowed flag or a null check skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int itemAdapterPosition) {
        // Positions outside the playlist get no menu entries. The ringtone entry also needs a
        // phone radio.
        if (playlist != null && playlist.isValidIndex(itemAdapterPosition)) {
            final AudioItem item = playlist.getItem(itemAdapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFORMATION_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only offer ringtones on devices with a phone radio.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(SET_AS_RINGTONE_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_AS_NOTIFICATION_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_AS_ALARM_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && cacheService != null) {
                // cacheItem is dereferenced directly, so getItem must return an entry even for a
                // URI that was never cached.
                CacheItem cacheItem = cacheService.getItem(item.uri);
                // Exactly one cache entry is offered: cancel while downloading, delete once saved,
                // and otherwise the download entry, which uses QUEUE_GROUP_ID.
                if (cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(CANCEL_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(DELETE_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(QUEUE_GROUP_ID, itemAdapterPosition, 0, R.string.audio_context_menu_download);
                }
            }
        }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320385_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" style name.
		return parentChecker.isReachable(this, "material");
	}	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio320385_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the ID from its own layout, not the stub's ID.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // When inflation gives no view, the stub is hidden, and the control lookups below
                // find nothing and attach no listeners.
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups run after the stub is inflated, because views inside that layout don't
        // exist before.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
    	ImageButton button = (ImageButton)findViewById(R.id.prev);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	button = (ImageButton)findViewById(R.id.next);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // R.id.recycler must exist in the layout, since the calls below use the result without a
        // null check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size, so it can skip a
        // full relayout on updates.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (audioTypeId == -1) {
			// -1 means not yet resolved. It is resolved once per instance and later used for the
			// share fallback text.
			audioTypeId = ResourceUtils.getAppNameResId(this);
		}

        boolean fetchingTrackInfo;
        if (savedInstanceState != null) {
            // The framework re-creates managed dialogs itself. This flag and the fields below let
            // onPrepareDialog refill the info dialog with the same content.
            fetchingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = fetchingTrackInfo;
        	// Restored so isNewHtml keeps rejecting the URI that failed before recreation.
        	lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
        	// Was in the process of fetching track info.
        	pendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_ITEM_KEY);
        	// A saved pending item means the fetch was cut short, so it counts as fetching track
        	// info.
        	if (pendingItem != null) {
                fetchingTrackInfo = true;
        	}
    		// Restored in onCreate, before the framework re-shows any managed dialog, because
    		// onPrepareDialog reads them.
    		trackInfoTitle = savedInstanceState.getString(TITLE_KEY);
    		trackInfoAlbum = savedInstanceState.getString(ALBUM_KEY);
    		trackInfoArtist = savedInstanceState.getString(ARTIST_KEY);
    		trackInfoYear = savedInstanceState.getString(YEAR_KEY);
    		trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_KEY);
    		trackInfoDescription = savedInstanceState.getString(DESCRIPTION_KEY);
        	trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);
    		statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
    		if (statusText != null) {
    			// setTrackTitle also writes statusText back, so the restored text and the view
    			// agree.
    			setTrackTitle(statusText);
    		}
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            fetchingTrackInfo = false;
        }

        // Reset on every creation. In this class, only onServiceConnected and refreshTrackList
        // read it.
        pendingAutoPlay = false;
        // While the manager is neither loading nor expanding, an expandable list is loaded through the playlist manager. If
        // loading fails, the PLAYLIST_NOT_LOADED branch of the receiver expands it. A list that is
        // not expandable is built here directly.
        if (!Audio320385_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320385_track_types, R.array.Audio320385_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; a fresh one is not required while track info is showing or being fetched.
                boolean refresh = showingTrackInfo;
                if (!refresh) {
                    refresh = fetchingTrackInfo;
                }
                // Example: with no track info involved, the load accepts a saved playlist up to
                // 86,400,000 ms old. With track info showing or being fetched, the value is 0.
                long minUpdateWaitMS = !refresh ? PLAYLIST_UPDATE_WAIT_MS : 0;
                loadPlaylist(minUpdateWaitMS);
            }
            else {
                // The playlist is not expandable, so build it directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key must match the one in expandPlaylist, so the built and the expanded
                // playlists describe the same list.
                expander.playlistId = "Audio320385/playlist_800052_703316_320385";
                // fromResources returns the expander to continue with, so its result replaces the
                // local reference.
                expander = expander.fromResources(this, R.array.Audio320385_track_files, R.array.Audio320385_track_titles, R.array.Audio320385_track_descriptions, R.array.Audio320385_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences first, so the rebuilt list keeps the user's
                // shuffle and repeat choices.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The service does not get this list here. onServiceConnected hands it over once
                // the binding completes.
                playlist = expander.build();
                // Refresh the UI.
                refreshTrackList();
            }
        }
        else {
            // Without a bundle, the flags are recomputed from resources.
            if (savedInstanceState == null) {
            	// With a saved instance state, these fields have already been restored.
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio320385_track_types, R.array.Audio320385_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio320385_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, so startRefreshAnimation can only set
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshAnimation();                
            }
        }

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ad manager.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		// -1 means no swatch, so the colors come from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);		
	}

	@Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        	case DIALOG_TRACK_INFORMATION:
        		// The view is kept because onPrepareDialog fills it and onSaveInstanceState reads
        		// its scroll position. Both ways of dismissing clear showingTrackInfo.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		// Built once per managed dialog. onPrepareDialog refreshes its content each time
        		// it is shown.
        		return new AlertDialog.Builder(this)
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

        	case DIALOG_RETRIEVING_TRACK_INFORMATION:
        		// Created without a task. onPrepareDialog starts a fetch each time this dialog is
        		// shown.
        		ProgressDialog dialog = new ProgressDialog(this);
        		dialog.setMessage(getString(R.string.getting_track_info));
        		dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling interrupts the fetch and removes the dialog. The next
                        // showDialog then builds a fresh one through onCreateDialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // Runs only inside the null check. With no task, the dialog is kept
                            // and reused by the next showDialog, which still calls
                            // onPrepareDialog.
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFORMATION);
                        }
                    }
                });
                return dialog;
 		
        	default:
        		return super.onCreateDialog(id);
        			
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareOnMenu) {
	    	MenuItem shareMenuItem = menu.findItem(R.id.share);
	    	if (shareMenuItem != null) {
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
    	}
    	else {
	    	menu.removeItem(R.id.share);
    	}

        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed is started now.
        if (needRefreshAction) {
	        // Kept in a field, so startRefreshAnimation and stopRefreshAnimation can act on it
	        // later.
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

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
        // Blinking stops here rather than in onStop.
        blinker.stop();

        // cancel(true) also interrupts the task's worker thread after the activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // Cleared after onStop has already unbound, so nothing here calls into the service.
        audioService = null;
    }

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isInfoRequestHandled = false;
        int itemId = item.getItemId();
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (itemId) {
            // Handled items return true directly. Shuffle items never set the handled flag, so
            // they also reach the superclass. Repeat items count as handled only when a playlist
            // exists.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isInfoRequestHandled = true;
                break;

            case R.id.refresh :
                // Saves the scroll position first, so refreshTrackList can restore it when the
                // expanded list arrives.
                savePreferences();
                expandPlaylist();
    			getEventName();
    			getActivityTitleForAnalytics();
    			isInfoRequestHandled = true;
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                isInfoRequestHandled = true;
                break;

            case R.id.share :
            	String message = "";
            	// Message order: the service's track title, then the current playlist item, then
            	// the type-name fallback.
            	if (audioService != null && audioService.isPrepared()) {
            		String title = audioService.getNowPlayingText();
            		// The no_track text is the placeholder for nothing playing, so it never
            		// becomes the shared title.
            		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            			message = getString(R.string.listening_to, title);
            		}
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
	                    if (currentItem.isShareable()) {
	                    	if (message.length() > 0) {
	                    		message += " ";
	                    	}
	                        message += currentItem.uri;
	                    }
            		}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is missing or unprepared and this playlist has a
                    // current item.
                    message = describeTrack(playlist.getCurrentItem());
            	}
            	
            	if (message.length() == 0) {
            		// Example: with nothing playing and no current item, the message becomes
            		// listening_to filled with the app name.
            		message = getString(R.string.listening_to, ResourceUtils.getAppName(this, audioTypeId));
            	}
            	final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            	this.startActivity(shareIntent);
                isInfoRequestHandled = true;
                break;
                
            case R.id.shuffle_mode_on :
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
                
            case R.id.shuffle_mode_off :
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
                
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isInfoRequestHandled = true;
                }
                break;
                
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isInfoRequestHandled = true;
                }
                break;
                
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isInfoRequestHandled = true;
                }
                break;
                
            default:
            	break;
        }
    	if (!isInfoRequestHandled) {
    		// The result is true unless the item was unhandled here and the superclass also
    		// declines it.
    		if (!super.onOptionsItemSelected(item)) {
    			return false;
    		}
    	}
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so a later refreshTrackList scrolls back to the same row.
        savePreferences();
        configChanging = false;
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata trackResult) {
        // The result is compared by reference with TrackMetadata.empty(), so only that shared
        // instance counts as no result.
        if (trackResult != null && trackResult != TrackMetadata.empty()) {
            // sep is the platform line separator, used for the title and for the five status
            // lines. Any non-zero online value picks the online string. Example: currentListeners
            // 12 and uniqueListeners 10 both go into the single metadata_current_listeners line.
            String sep = System.getProperty("line.separator");
            // Example: title "T" with description "D" gives "T", a blank line, then "D". Without a
            // description only the title is used.
            trackInfoTitle = trackResult.getSongTitle().length() > 0 ? (item.title + sep + sep + trackResult.getSongTitle()) : item.title;
            // Five lines: online or offline, current and total listeners, peak, maximum, and
            // bitrate.
            trackInfoShoutcast = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)) + sep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)) + sep
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)) + sep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Always cleared, so onPrepareDialog hides the artist, album and year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whichever branch ran.
        trackInfoDescription = item.description;
    }

    private void setTrackTitle(final String text) {
        // Stored even when the view is missing. It is saved across recreation and compared against
        // no_track elsewhere.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        // Cached after the first lookup. Unlike titleView and seekBar, onStop does not clear it,
        // and the blink methods rely on it being set.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Below API 23 (M), writing system settings needs no runtime grant, so the result is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

	/**
	 * Stores the pending action before asking, so onActivityResult can resume it once the user
	 * returns from Settings with REQUEST_CHECK_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Go to Settings, allow the app to set it.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write-settings page.
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						// The result arrives in onActivityResult under REQUEST_CHECK_SETTINGS,
						// where canWriteSettings is checked again.
						startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
						break;
						
					default:
						// Any other button clears the pending pair, so a later return from
						// Settings does nothing.
						pendingRequestCode = -1;
						pendingRingtoneType = -1;						
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});		
	}
	
	/**
	 * The ringtoneType parameter carries the playlist position from the context menu. The pending
	 * fields are stored before any dialog or permission request, because
	 * onRequestPermissionsResult reads pendingRingtoneType later instead of receiving it.
	 */
	private void setAsSoundWithPermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// Storage permission is checked in addition to the settings access the caller already has.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
			// The explanation dialog appears only when the system reports that the user declined
			// this permission before.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals the requestCode stored above.
								// onRequestPermissionsResult can therefore route the result to the
								// same RingtoneManager type.
								ActivityCompat.requestPermissions(Audio320385.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
								
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				// The answer arrives in onRequestPermissionsResult under requestCode, which
				// selects the sound type there.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
            // Storage permission is already granted, so the sound is set now and the pending state
            // is cleared. No later callback will clear it in this path.
            switch (requestCode) {
                // The RingtoneManager type comes from requestCode, and the row from ringtoneType.
                case REQUEST_SET_AS_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_AS_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_AS_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
			pendingRequestCode = -1;
			pendingRingtoneType = -1;			
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// grantResults can be empty when the request is interrupted, so its length is checked
		// before index 0 is read.
		switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared after every result, granted or not, and also for codes this activity did not
		// issue.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
	 * stream, and for ringtones a phone radio. Each failure shows a toast and returns without
	 * starting SetRingtoneService.
	 */
	private void setAsSound(final int itemId, final int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
                // An out-of-range position gives null, which leads to the could-not-get-item toast
                // instead of an exception.
                final AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
    			if (item != null) {
        			if (item.type.isLiveStream()) {
                        // A live stream can't be used as a sound.
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        				return;
        			}
    				if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					return;
    				}
	    			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		    		// The item goes as a Parcelable extra, together with the playlist folder and
		    		// the RingtoneManager type.
		    		setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
		    		setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    		setRingtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    		startService(setRingtoneIntent);
		    		return;
    			}
    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			return;
    		}
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Accepts only the three RingtoneManager types that setAsSound's callers pass. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
    	int stringId = 0;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE:
    			stringId = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			stringId = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			stringId = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return getString(stringId);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED re-runs the expansion and
        // returns. SAVED reloads with the one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // Read at restart time, so it reflects whatever the manager last stored while this
            // activity was stopped.
            PlaylistStatus status = Audio320385_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_UPDATE_WAIT_MS);
            }
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
    	super.onSaveInstanceState(savedState);
    	if (pendingItem != null) {
    		// Put only when set. An absent key restores as null in onCreate.
    		savedState.putParcelable(PENDING_ITEM_KEY, pendingItem);
    	}
    	// Saved so isNewHtml keeps rejecting the failed URI after recreation.
    	savedState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    	savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    	// The scroll position is captured only while the info dialog is showing. Otherwise
    	// SCROLL_Y_KEY is absent and the restore reads 0.
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
		        View view = trackInfoView.findViewById(R.id.scrollview);
		        if (view != null) {
		        	trackInfoScrollY = view.getScrollY();
		        	savedState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
		        }
    		}
    	}
    	savedState.putString(TITLE_KEY, trackInfoTitle);
    	savedState.putString(ALBUM_KEY, trackInfoAlbum);
    	savedState.putString(ARTIST_KEY, trackInfoArtist);
    	savedState.putString(YEAR_KEY, trackInfoYear);
    	savedState.putString(SHOUTCAST_KEY, trackInfoShoutcast);
    	savedState.putString(DESCRIPTION_KEY, trackInfoDescription);
        savedState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    	savedState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested blocks a second bind while one is pending. onStop unbinds and
		// resets it, so the next start binds again.
		if (!serviceBound) {
	    	if (!serviceBindRequested) {
	    		serviceBindRequested = true;
	            // bindService delivers this intent to the service's onBind only. It does not run
	            // onStartCommand, so the START action is not executed as a command here.
	            Intent configureServiceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
	            configureServiceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
	            bindService(configureServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
		}
		if (!cacheServiceBound) {
			// bindService's return value records whether a binding was made, and onStop unbinds
			// only when it was true.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered here and unregistered in onStop. The null checks keep a
		// receiver from being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			// A broadcast that carries CATEGORY_DEFAULT matches only filters that list it, so the
			// category is added to every filter here.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			// Only this activity's manager actions are listed, so broadcasts from other
			// activities' managers do not reach this receiver.
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}        

		// Before the binding completes, audioService may be null, so the bar stays disabled until
		// onServiceConnected.
		updateSeekBar();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();    	

        // The playlist is saved only when it is expandable and the manager is idle.
        if (playlistExpandable && !Audio320385_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
			// After cancel(true), the task's onPostExecute is not called, so a late pass cannot
			// redraw a stopped activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}

    	if (serviceBound || serviceBindRequested) {
    		// Also covers a bind still pending, since bindService registered the connection before
    		// it connected.
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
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

        // Views are dropped and looked up again after restart.
        titleView = null;
		seekBar = null;
        // Also clears startProgressWhenReady, so only a new request from onCreate or onRestart
        // restarts the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // Unused.
    }

    @Override
    protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}
    
	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
    		case DIALOG_TRACK_INFORMATION : {
		    	// Content is written only while showingTrackInfo is true. After recreation, that
		    	// flag and the fields came from the bundle in onCreate.
		    	if (showingTrackInfo) {
			    	// Update the text views from the track information that was received.
			    	if (trackInfoView != null) {
			    		// Views come from the kept trackInfoView, which onCreateDialog inflated
			    		// before the first onPrepareDialog call.
			    		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			    		if (textView != null) {
		    	    		// Falls back to track_has_no_title when the title is null or empty.
		    	    		String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 
		    	    			? trackInfoTitle
		    	    			: getString(R.string.track_has_no_title);
			    			textView.setText(trackTitle);
			    		}
			    		
			    		View headingView = trackInfoView.findViewById(R.id.artist_heading);
			    		View lineView = trackInfoView.findViewById(R.id.artist_line);
			    		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    		// Each section's heading, divider and text are shown only when its text is
			    		// non-empty. Otherwise all three are hidden.
			    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    			if (headingView != null) {
				    			headingView.setVisibility(View.VISIBLE);
			    			}
			    			if (lineView != null) {
				    			lineView.setVisibility(View.VISIBLE);
			    			}
			    			if (textView != null) {
			    				textView.setText(trackInfoArtist);
				    			textView.setVisibility(View.VISIBLE);
			    			}
			    		}
			    		else {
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
			    		
			    		headingView = trackInfoView.findViewById(R.id.album_heading);
			    		lineView = trackInfoView.findViewById(R.id.album_line);
			    		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    			if (headingView != null) {
				    			headingView.setVisibility(View.VISIBLE);
			    			}
			    			if (lineView != null) {
				    			lineView.setVisibility(View.VISIBLE);
			    			}
			    			if (textView != null) {
			    				textView.setText(trackInfoAlbum);
				    			textView.setVisibility(View.VISIBLE);
			    			}
			    		}
			    		else {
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
			    		
			    		headingView = trackInfoView.findViewById(R.id.year_heading);
			    		lineView = trackInfoView.findViewById(R.id.year_line);
			    		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    			if (headingView != null) {
				    			headingView.setVisibility(View.VISIBLE);
			    			}
			    			if (lineView != null) {
				    			lineView.setVisibility(View.VISIBLE);
			    			}
			    			if (textView != null) {
			    				textView.setText(trackInfoYear);
				    			textView.setVisibility(View.VISIBLE);
			    			}
			    		}
			    		else {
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
			    		
			    		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			    		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			    		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    			if (headingView != null) {
				    			headingView.setVisibility(View.VISIBLE);
			    			}
			    			if (lineView != null) {
				    			lineView.setVisibility(View.VISIBLE);
			    			}
			    			if (textView != null) {
			    				textView.setText(trackInfoShoutcast);
				    			textView.setVisibility(View.VISIBLE);
			    			}
			    		}
			    		else {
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
			    		
			    		headingView = trackInfoView.findViewById(R.id.description_heading);
			    		lineView = trackInfoView.findViewById(R.id.description_line);
			    		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    			if (headingView != null) {
				    			headingView.setVisibility(View.VISIBLE);
			    			}
			    			if (lineView != null) {
				    			lineView.setVisibility(View.VISIBLE);
			    			}
			    			if (textView != null) {
			    				textView.setText(trackInfoDescription);
				    			textView.setVisibility(View.VISIBLE);
			    	    		final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    	    		if (scroll != null) {
			    	    			// Posted so the scroll runs after the dialog has laid out its
			    	    			// content.
			    	    			scroll.post(new Runnable() {
										@Override
										public final void run() {
											// trackInfoScrollY is the restored value after
											// recreation, or 0 after a new result, as set in
											// showTrackInfo.
											scroll.scrollTo(0, trackInfoScrollY);
										}
			    	    			});
			    	    		}
			    			}
			    		}
			    		else {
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
			    	}
	    		}
		    	break;
		    }
    		
	    	case DIALOG_RETRIEVING_TRACK_INFORMATION : {
	    		// Read into a local, so the branches below can reset the field without losing the
	    		// item.
	    		final AudioItem item = pendingItem;
				if (item != null) {
                    // Live streams take the metadata task only if isNewHtml accepts the URI.
                    // Otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Live streams: read the stream's metadata unless this URI already failed.
                        if (isNewHtml(item.uri)) {
                            // Set again before starting, because onSaveInstanceState stores it,
                            // and onCreate then treats the fetch as cut short.
                            pendingItem = item;
                            // The listener reports back to this activity with the item it was
                            // built for.
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio320385MetadataListener(this, item));
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            // empty() is the shared instance that fillTrackInfo treats as no
                            // result, so only the title and description are shown.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoListener listener = new Audio320385TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the URI alone. openFd works only for assets
                            // stored uncompressed.
                            String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
                            // The descriptor is opened here on the UI thread, and the task only
                            // reads from it.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted so the dialog being prepared is removed after
                                // onPrepareDialog returns.
                                handler.post(new Audio320385ShowTrackInfoTask(this, item));
                            }
                        }
                        break;
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    metadataTask = streamInfoTask;
                    // Any item that is neither a live stream nor an asset is fetched by its URI as
                    // a remote stream.
                    streamInfoTask.execute(new String[]{item.uri});
				}
				else {
		            // No pending item leaves nothing to fetch, so the progress dialog is removed
		            // on the next loop pass.
		            if (handler != null) {
		            	handler.post(new Audio320385TrackInfoErrorTask(this));
		            }
				}
        		break;
	    	}

	    	default :
	    		break;		            				    		
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
        	SubMenu subMenu = mi.getSubMenu();
        	if (subMenu != null) {
        		ShuffleMode shuffleMode = getShuffleMode();
        		// SEQUENTIAL checks "off", and any other mode checks "on". Repeat defaults to
        		// "off".
        		int newId = shuffleMode == ShuffleMode.SEQUENTIAL 
        				? R.id.shuffle_mode_off 
        				: R.id.shuffle_mode_on;
        		mi = subMenu.findItem(newId);
        		if (mi != null) {
        			mi.setChecked(true);
        		}
        	}
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
        	SubMenu subMenu = mi.getSubMenu();
        	if (subMenu != null) {
        		RepeatMode repeatMode = getRepeatMode();
        		int newId = R.id.repeat_mode_off;
        		switch (repeatMode) {
        			case ONE_TRACK:
        				newId = R.id.repeat_mode_single;
        				break;
        				
        			case ALL_TRACKS:
        				newId = R.id.repeat_mode_all;
        				break;

        			default:
        				break;
        		}
        		mi = subMenu.findItem(newId);
        		if (mi != null) {
        			mi.setChecked(true);
        		}        		
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		
		// The adapter is created once. Later calls only swap its playlist, then scroll back to the
		// saved "listIndex".
		if (trackList.getAdapter() == null) {
	        // The activity serves as context, item-click listener and context-menu listener for
	        // the adapter.
	        trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320385));
		}
		else {
	        PlaylistAdapter plAdapter = (PlaylistAdapter)trackList.getAdapter();
	        if (plAdapter != null) {
	        	plAdapter.setPlaylist(playlist);
	        }
        }
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			// Example: if row 7 was the first fully visible row when preferences were saved, the
			// list opens scrolled to row 7.
			int firstVisibleIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||. Auto-play happens while stopped, or while paused on
            // another playlist.
            if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                int index = 0;
                playTrack(index);
            }
            pendingAutoPlay = false;
        }
	}

	@Override
	public final void onItemClick(final int position) {
      	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      	if (position < 0) {
      		return;
      	}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
    
    private void expandPlaylist() {
        // Built with the application context, unlike loadPlaylist and savePlaylist, which use the
        // activity.
        Intent pmIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320385_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio320385/playlist_800052_703316_320385";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist travels through a static holder, not the intent. The resource IDs tell the
        // manager what to expand, and SAVE_AFTER_EXPANDING makes it save the result.
        Audio320385_PlaylistManager.setSharedPlaylist(expander.build());
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320385_track_files);
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320385_track_titles);
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320385_track_descriptions);
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320385_track_types);
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag, the manager also writes PLAYLIST_FILENAME, the same file a later load
        // reads.
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);
        // Stopped on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void loadPlaylist(long minUpdateWaitMS) {
        // Only the filename and age go in the intent. The outcome returns as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent pmIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.action.LOAD", null, this, Audio320385_PlaylistManager.class);
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The parameter is sent as the saved playlist's maximum age.
        pmIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", minUpdateWaitMS);
        startService(pmIntent);
    }

	@Override
	protected void onToolbarSwatchReady(final int primarySwatch, final int darkSwatch) {
        // -1 means no swatch. The controls then keep their background and applyThemeColors falls
        // back to the theme.
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Called even without a swatch, so the theme colors still apply.
        applyThemeColors(darkSwatch);
	}

    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the attribute does not resolve, primaryColor keeps its previous value, which at
            // first is the field's initial value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        // accentColor equals primaryColor unless the toolbar theme attribute resolves.
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // With the theme resolved, accentColor becomes the inactive variant of primaryColor.
            // Otherwise both colors are equal.
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView controlView = (ImageView)findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView)findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get accentColor here. updateShuffleIndicator and updateRepeatIndicator
        // tint them again by mode.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleView = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }
    
	/**
	 * onPrepareDialog also calls this directly with TrackMetadata.empty() for a live stream whose
	 * URI isNewHtml rejects.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackResult) {
		// Clears the fetch state at once. The dialog work is posted to the handler, so it runs on
		// the UI thread whichever thread the listener used.
		metadataTask = null;
		pendingItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
        		public final void run() {
		        	removeDialog(DIALOG_RETRIEVING_TRACK_INFORMATION);
		        	fillTrackInfo(item, trackResult);
		    		// Reset, so a new result opens at the top instead of where the last dialog was
		    		// left.
		    		trackInfoScrollY = 0;
		        	showingTrackInfo = true;
		        	showDialog(DIALOG_TRACK_INFORMATION);
		        	isNewHtml(item.uri);
        		}
        	});
        }
	}
	
    // Listens for updates (and completions) to playlist manager tasks and handles them appropriately.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is also true when
                // the service has no playlist yet.
                boolean isThisPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap so the new list keeps the current settings.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320385_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Carries the service's current track and playback state into the new list, so
                    // its current index follows the playing track.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateIndicators();
                    // Loaded lists are saved again here. Expanded lists are not, since the manager
                    // saves them after expanding.
                    savePlaylist();

                    if (isThisPlaylistPlaying) {
                        // Uses the flag computed before the swap, because once playlist is
                        // replaced the old list can no longer be compared.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the bar for the new list. The progress runnable is posted again if
                    // the service is playing it.
                    updateSeekBar();

                    // If playback is paused, blink the time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist could not be loaded, expand it.
                expandPlaylist();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320385_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateIndicators();

                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a new playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320385.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    // Only ERROR_EXPANDING changes the UI. The saving and loading cases do
                    // nothing.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
	
	private void startBlink() {
		// Needs currentTimeView already looked up, and shows it at once so blinking starts from
		// visible.
		if (blinker != null && currentTimeView != null) {
			// Requires currentTimeView to have been looked up already. Before that, pause does not
			// start a blink.
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			// Ends with the view visible, so a stop in the middle of a blink never leaves the time
			// hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
}
