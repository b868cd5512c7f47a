/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat actions to a bound AudioService, then reflects
 * that service's broadcasts back into the seek bar, time labels and play/pause buttons. onStart
 * binds the player and cache services and registers three broadcast receivers; onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds both services and unregisters the
 * receivers. The playlist is either built straight from resource arrays or loaded and expanded by
 * Audio319022_PlaylistManager, whose results arrive as broadcasts and are handed over through its
 * static current-playlist slot. Context-menu items can set a track as a sound after permission
 * checks, share it, manage its cached download, or open a track-info dialog whose content is
 * fetched by background tasks and restored across recreation.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu callbacks, which is why refreshList passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Audio319022 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static final String ANALYTICS_EVENT_TYPE = "Audio";
    /**
     * Id given to the playlists built in onCreate and in expandPlaylist through
     * expander.playlistId.
     */
    private static final String PLAYLIST_KEY = "Audio319022/playlist_800052_703316_319022";
    /**
     * File name passed to the playlist manager for load, save and expand requests, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio319022_playlist.json";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes (see
     * getAppPreferences). It is separate from the activity-private preferences that hold the list
     * scroll position.
     */
    private static final String PLAYLIST_SHARED_PREF = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";
	/**
	 * Queued with the cache service as soon as it connects, just before the cache sync task is
	 * started.
	 */
	private static final String PLAYLIST_CACHE_FILE = "Audio319022_cache.dat";
	/**
	 * Activity-private preference key for the first fully visible list row, written by
	 * savePlaylistPosition and read by refreshList to scroll back to it.
	 */
	private static final String PLAYLIST_POSITION = "listIndex";
	/**
	 * Both values are stored as enum names in the app preferences and read back with valueOf, so
	 * renaming an enum constant breaks values that were already saved.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * The keys from here to the end of the block are Bundle keys written in onSaveInstanceState
	 * and read back in onCreate; the two methods must use the same keys.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	// Maximum age of a saved playlist before it is reloaded (one day)
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Ids for the managed-dialog calls. onCreateDialog builds each dialog once per id, and
	 * onPrepareDialog fills it or starts its work on every showDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Holds the value from ResourceUtils.getAppNameResId, which the share actions pass back to
	 * ResourceUtils.getAppName for the fallback text; -1 means it has not been set yet.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Sound type code (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
	 * permission step. They outlive the round trips to the permission prompt and the
	 * write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;
	
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the one toast instead of queuing
	 * another.
	 */
	private Toast toast = null;
	/**
	 * Tint for the controls; applyThemeColors replaces it with the toolbar theme's primary color
	 * or with a color passed in.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
	 * it from the primary color through ThemeUtils.getInactiveColor.
	 */
	private int shuffleRepeatColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound only once the connection
	 * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either one is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false; 
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. The connection arrives after
	 * onStart returns, so code running before it must expect null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Takes the return value of bindService in onStart, so it can be true before the connection
	 * has arrived while cacheService is still null.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Each flag gates one context-menu entry in onCreateContextMenu and the matching branch in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean shareInMenu = false;
	
	/**
	 * Flipped by each blinker tick so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the main thread together with the activity, so runnables posted to it from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * When true, the next refreshList or player connection starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu; it is true when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Cached while the options menu exists so the refresh progress can be expanded or collapsed on
	 * it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request that came before the menu existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgress; 
	/**
	 * True when the resource track list needs expansion by the playlist manager. It decides the
	 * load, save and expand steps in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Track-info dialog state. pendingItem is the item whose info is being fetched and currentTask
	 * the running fetch; the text fields feed onPrepareDialog and are saved in the Bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	
	/**
	 * Compared in hasNewHtml and carried across recreation through the saved Bundle; being
	 * volatile, a write from another thread is seen by the UI thread.
	 */
	volatile String lastFailedUrl;
	
	private int displayRotation = -1;
	
	private Playlist playlist;
	private CacheObserver playlistTask;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The control views are looked up lazily. seekBar and trackTitleView are cleared in onStop, so
	 * the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Last text given to setTrackTitle. It is saved in the Bundle and compared with the no-track
	 * string when playback stops.
	 */
	private String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Reconciles this activity's playlist with the one the player service holds whenever the
	 * player binds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service, which is cast to
			// AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// Done first so an already playing track shows its position, duration and title at
			// once.
			refreshSeekBar();

			// A paused service starts the blinking time label, as the Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

            // If the service has no playlist or an empty one, the local list is installed without
            // autoplay. If both describe the same list, the service's instance replaces the local
            // one so both sides share one object, and the adapter is pointed at it. A different
            // non-empty service list is left alone.
            if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            	audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
	            	audioService.setAutoPlay(false);
	            }
	            else if (playlist.matches(servicePlaylist)) {
	            	playlist = servicePlaylist;            	
	            	audioService.startIndex = 0;
	            	audioService.setAutoPlay(false);
	            	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.setPlaylist(servicePlaylist);
	            	}
	            }
	            
	            // A refresh that finished before the service connected plays track 0 now.
	            if (refreshPending) {
	            	playTrack(0);
	            	refreshPending = false;
	            }
            }

        	// The indicators come from the saved preferences, which win over the playlist and
        	// service modes.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Queues the cache file, then starts a new CacheSyncTask tied to this activity to
			// reconcile the cache entries with the playlist off the UI thread.
			cacheService.queueFile(PLAYLIST_CACHE_FILE);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio319022.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistTask = null;
		}
	};
    
	/**
	 * Each tick flips the current-time view between visible and invisible. Paused starts it and
	 * the other states stop it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		// Shows the label when blinkOn is true and then inverts the flag, so successive ticks
		// alternate. The null check covers ticks that come before the label has been looked up.
		@Override
		public final void run() {
            if (currentTimeView != null) {
            	currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
            	blinkOn = !blinkOn;
            }
		}
	});

	/**
	 * Polls the service once a second while it plays and copies the position into the seek bar and
	 * the label. It stops posting itself as soon as the service is not playing, so refreshSeekBar
	 * must start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
                if (seekBar != null) {
			    	int position = audioService.getPosition();
			    	
			    	// A position of -1 means no known position. The bar still receives that value
			    	// while the label shows 0:00.
			    	if (position != -1) {
			            seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
			    	}
			        else {
		                seekBar.setProgress(position);
		                setCurrentTime("0:00");
			        }
			
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(Audio319022.this.progressUpdater, 1000L);
			        }
                }
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319022_activity_title);
	}

	/**
	 * Builds share text for one item: the title, then any album, artist and year in parentheses
	 * separated by commas, then the uri if the item is shareable. For example, title Song, album
	 * Live and artist Band give "Song (Live, Band)". The result is always formatted into the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String title = item.title;
	    	if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
	
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
	
				if (haveAlbum || haveArtist || haveYear) {
		    		text = title + " (";
		            
		            if (haveAlbum) {
		            	text += album;
		            	
		            	if (haveArtist) {
		                	text += ", " + artist;
		                }

		                if (haveYear) {
		                	text += ", " + year;
		                }
		            }
		            else if (haveArtist) {
		            	text += artist;
		            	
		                if (haveYear) {
		                	text += ", " + year;
		                }
		            }
		            else if (haveYear) {
		            	text += year;
		            }
		            
		            text += ")";
		    	}
		    	else {
		    		text = title;
		    	}
		
		    	// A shareable item appends its uri after a space, so the shared text carries the
		    	// link as well.
		    	if (item.isShareable()) {
		    		if (text.length() > 0) {
		    			text += " ";
		    		}
		    		
		    		text += item.uri;
		    	}
	    	}
	    	else if (item.uri != null && item.uri.length() > 0){
	    		text = item.uri;
	    	}
		}
		
    	return getString(R.string.listening_to, text);
    }

	/**
	 * Stores the request first so the asynchronous permission result can find the item. If access
	 * is already granted, it applies the sound type at once and clears the pending pair. Otherwise
	 * it either shows a rationale dialog whose OK triggers the system request, or asks directly,
	 * and onRequestPermissionsResult finishes the work with pendingRequestItem.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, int requestItem) {
		pendingRequestCode = requestCode;
		pendingRequestItem = requestItem;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
        		                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          // Declining or dismissing the rationale drops the
                                          // pending request, so no stale index is used later.
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                          	    ActivityCompat.requestPermissions(Audio319022.this,
                                        	                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        	                                      pendingRequestCode);
                                          	    break;
                                          
                                              case DialogInterface.BUTTON_NEGATIVE:
                                          	default:
                                      			pendingRequestCode = -1;
                                      			pendingRequestItem = -1;
                                          break;
                                          }
                                      }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                        	pendingRequestCode = -1;
                                			pendingRequestItem = -1;
                                        }
                                    } );
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else {
    		// Request codes map to RingtoneManager types. Any other code does nothing but still
    		// clears the pending pair.
    		switch (requestCode) {
	    		case 1:
	    			setAsSound(requestItem, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    			
	    		case 2:
	    			setAsSound(requestItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
	    		case 3:
	    			setAsSound(requestItem, RingtoneManager.TYPE_ALARM);
					break;
    		}
    		
			pendingRequestCode = -1;
			pendingRequestItem = -1;
        }
    }
    
    /**
     * OK and Cancel go to the same listener, which tells them apart by its which argument. Back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(getString(android.R.string.ok), listener);
		builder.setNegativeButton(getString(android.R.string.cancel), listener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult goes on to the storage step if the
     * grant was made there.
     */
    private void showConfirmDialogForWriteSettings(final int requestCode, int requestItem) {
		pendingRequestCode = requestCode;
		pendingRequestItem = requestItem;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				          new DialogInterface.OnClickListener() {
		                      @Override
		                      public final void onClick(DialogInterface dialog, int which) {
		                          switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
		                        	      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                        	      intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
		                        	      startActivityForResult(intent, 50);
		                      	          break;
		                      
		                              case DialogInterface.BUTTON_NEGATIVE:
		                              default:
		                      			 pendingRequestCode = -1;
		                      			 pendingRequestItem = -1;
		                                 break;
		                          }
		                      }
		                  }, new DialogInterface.OnCancelListener() {
		                                             @Override
		                                             public final void onCancel(DialogInterface dialog) {
		                                            	 pendingRequestCode = -1;
		                                            	 pendingRequestItem = -1;
		                                             }
		                                         }
		              );
    }
    
	/**
	 * -1 means the primary color is resolved from the toolbar theme attribute; any other value is
	 * used as given. If that attribute resolves to 0, primaryColor keeps its previous value. The
	 * inactive color is then derived from it, and each control in the layout is tinted; views that
	 * are absent are skipped.
	 */
	private void applyThemeColors(int primaryColor) {
		ImageView playView, pauseView;
		TextView titleView, timeCurrentView, timeTotalView;
		ImageView prevView, nextView, shuffleView, repeatView;

		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(Audio319022.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio319022.this, toolbarTheme));
			}
		}
		else {
			this.primaryColor = primaryColor;
		}
		
		// With no toolbar theme, the inactive color stays equal to the primary color.
		shuffleRepeatColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(Audio319022.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			shuffleRepeatColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio319022.this, toolbarTheme),
								 			               this.primaryColor);
		}

		playView = (ImageView)Audio319022.this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		pauseView = (ImageView)Audio319022.this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView)Audio319022.this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		timeCurrentView = (TextView)Audio319022.this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.primaryColor);
		}

		prevView = (ImageView)Audio319022.this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		nextView = (ImageView)Audio319022.this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		shuffleView = (ImageView)Audio319022.this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
		}

		repeatView = (ImageView)Audio319022.this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
		}

		timeTotalView = (TextView)Audio319022.this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Null or empty messages show nothing. The single toast is created on first use and its text
	 * swapped on later calls, so repeated taps replace the message on screen.
	 */
	private void showToast(String message) {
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
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, the device has a telephony radio; each
	 * failure shows a long toast. On success it hands the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService.
	 */
	private void setAsSound(int requestItem, int soundType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(requestItem)) {
					audioItem = playlist.getItem(requestItem);
				}
				
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String setType = getSoundTypeLabel(soundType);
						Toast.makeText(Audio319022.this, getString(R.string.unable_to_set_live_stream, setType), Toast.LENGTH_LONG).show();
					}
					else {
						if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
			        		Toast.makeText(Audio319022.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(Audio319022.this, SetRingtoneService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
			    			startService(intent);
						}
					}
				}
				else {
		    		Toast.makeText(Audio319022.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
	    		Toast.makeText(Audio319022.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String setType = getSoundTypeLabel(soundType);
    		Toast.makeText(Audio319022.this, getString(R.string.unable_to_set_no_external_storage, setType), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved file, passing maxAge as the allowed age
	 * of that file. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.LOAD",
                                   null, Audio319022.this, Audio319022_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Walks the playlist in the background and brings the cache entries in line with the files and
     * the player: it clears the saved flag where the file is gone, starts downloads for queued
     * items, and marks items PLAYING, STREAMING, PAUSED or STOPPED according to whether each is
     * the player's current track. It returns whether anything changed, and onPostExecute refreshes
     * the list on the UI thread only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319022 activity;
        
    	@Override
	    protected final Object doInBackground(Object[] parms) {
	    	// The playlist and both services are read once at the start; changes to the activity's
	    	// fields during the run are not seen.
	    	Playlist playlist = activity.playlist;
	    	AudioCacheService cache = activity.cacheService;
	    	AudioService player = activity.audioService;
	    	boolean changed = false;
			
			if (playlist != null && cache != null) {
				boolean serviceEnabled = NetworkUtils.isCacheAvailable();
				boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
		
				if (player != null) {
					// When the service holds a different list, AudioItem.empty() is compared
					// instead, so item.matches finds no current item in this list.
					boolean sameAsService = playlist.matches(player.getPlaylist());
					AudioItem currentItem = sameAsService? player.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
			    	
					// isCancelled is checked before each item so the cancel in onStop ends the
					// walk early.
					for (int index = 0; index < playlistSize && !isCancelled(); index++) {
				    	AudioItem item = playlist.getItem(index);
	
				    	if (item != null) {
					    	String url = item.uri;
					    	boolean isCurrentItem = (item.matches(currentItem));
					    	
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.saved) {
									boolean fileExists = false;
									// A file check happens only when this flag is true. Otherwise
									// no file can be checked and the saved flags are kept.
									if (serviceEnabled) {
								    	// The saved flag is cleared only when the file check ran
								    	// and found no file; if the check did not run, the flag is
								    	// kept.
								    	fileExists = (cache != null && url != null && url.length() > 0 &&
								    			      new File(cache.getPath(url)).exists());
									}
									
									if (serviceEnabled && !fileExists) {
										cache.setSaved(url, false);
										changed = true;
									}
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// A queued item is downloaded only when downloads are allowed and
								// the item is cacheable and not a live stream; download is called
								// with both flags false.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										 (!sameAsService || !isCurrentItem)) {
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current track of this list is reset to STOPPED.
									cache.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track's status is written from the player on every pass:
							// STREAMING or PLAYING while it plays, PAUSED while it is paused. This
							// sets changed even when the status was already the same, so the list
							// redraws after each run while a track plays.
							if (sameAsService && isCurrentItem) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(url, CacheItem.CacheState.STREAMING);
				    					changed = true;
									}
									else {
				    					cache.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (player.isPaused()) {
									cache.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
				    	}
					}
				}
				else {
					// With no bound player, only the missing-file check runs.
					int playlistSize = playlist.size();
			    	
					for (int index = 0; index < playlistSize && !isCancelled(); index++) {
				    	AudioItem item = playlist.getItem(index);
	
				    	if (item != null) {
							String url = item.uri;
					    	
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.saved) {
									boolean fileExists = false;
									if (serviceEnabled) {
								    	fileExists = (cache != null && url != null && url.length() > 0 &&
										      	      new File(cache.getPath(url)).exists());
									}
									
									if (serviceEnabled && !fileExists) {
										cache.setSaved(url, false);
										changed = true;
									}
								}
							}
				    	}
					}
				}
			}
			else if (activity.playlist != null) {
			}
	    	
	    	return new Boolean(changed);
	    }

    	@Override
	    protected final void onPostExecute(Object arg) {
	    	Boolean changed = (Boolean)arg;
	    	
	    	// A cancelled task does not touch the activity, which may already be stopped.
	    	if (!isCancelled()) {
		    	if (changed) {
					if (activity.recyclerView != null) {
		                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
					}
		    	}
	    	}
	    }    	

    	@Override
    	protected final void onCancelled() {
    	}
    }
    
    /**
     * Finds the seek bar again and syncs it with the service. The bar is enabled only when the
     * service is bound and holds this activity's list; then, if a track is prepared, it takes max,
     * position, total time and possibly the title from the service, and starts the once-a-second
     * updater while playing. It also installs the drag listener and sets the play/pause buttons.
     */
    private void refreshSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
	            seekBar.setEnabled(true);
	
	            if (audioService.isPrepared()) {
			    	seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view is cached,
                    // which is the case after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
	            	    setTrackTitle(audioService.getNowPlayingText());
                    }
			    	
			    	int position = audioService.getPosition();
			    	
			    	if (position != -1) {
			            seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
			    	}
			        else {
		                seekBar.setProgress(0);
		                setCurrentTime("0:00");
			        }
			
			    	int duration = audioService.getDuration();
			    	if (duration != -1) {
	                    setTotalTime(TimeFormatter.format(duration));
			    	}
			        else {
	                    setTotalTime("0:00");
			        }
			
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000L);
			        }
	            }
			    else {
		            seekBar.setProgress(0);
			    }
	
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code also reaches this listener
						// and is ignored. The label follows the drag even when this list is not
						// the one playing, but no seek happens then.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
	
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
	
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
	
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
	            });
	            
	            updatePlayPauseButtons(audioService.isPlaying());
            }
		    else {
		    	seekBar.setEnabled(false);
		    }
        }
    }
    
    /**
     * The playlist object goes to the manager through its static current-playlist slot before the
     * service starts, since only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.SAVE",
                null, Audio319022.this, Audio319022_PlaylistManager.class);
        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio319022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * The view is looked up once and cached; if it is missing, the call does nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)Audio319022.this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)Audio319022.this.findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved in the
	 * Bundle.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)Audio319022.this.findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

        getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

		    if (audioItem != null) {
			    menu.setHeaderTitle(audioItem.title);

	            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	        }
		    else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
            	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
            	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
	            menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // cacheService must be checked as well, since cacheBound becomes true when bindService
            // is called, before the connection arrives.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.saved) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

 	@Override
	protected void onToolbarSwatchReady(int primaryColor, int backgroundColor) {
 		if (primaryColor != -1) {
 			toolbarColor = primaryColor;
			LinearLayout trackCtrlStub = (LinearLayout)Audio319022.this.findViewById(R.id.music_controls);
			if (trackCtrlStub != null) {
				trackCtrlStub.setBackgroundColor(toolbarColor);
			}
		}

 		applyThemeColors(backgroundColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_TYPE;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true; 
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	/**
	 * Reads the mode from the app preferences, with SEQUENTIAL as the default. Because getString
	 * is given a default, valueOf never gets null from it, so the playlist and service fallbacks
	 * are reached only when the preferences object itself is null. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE,
                    	                                               Playlist.ShuffleMode.SEQUENTIAL.name()) );
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
			
		return shuffleMode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * turning shuffle on. The service list is shuffled only when it does not match the local one,
	 * so a shared or matching list is not shuffled twice. The mode is then saved with a blocking
	 * commit, and a toast is shown if a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
				servicePlaylist.shuffle();
			}
		}

    	updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shuffle on keeps the current icon and tints it with the primary color; off and any other
	 * mode reset the icon and use the inactive color. The switch reads shuffleMode, so null would
	 * throw.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
	    if (shuffleIndicator != null) {
	    	switch (shuffleMode) {
	    		case SHUFFLE:
			    	shuffleIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
	    			
	    		case SEQUENTIAL:
			    	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    	shuffleIndicator.setColorFilter(shuffleRepeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
	    			
	    		default:
			    	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    	shuffleIndicator.setColorFilter(shuffleRepeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
	    	}
	    }
	}
	
	/**
	 * Same lookup as getShuffleMode with OFF as the default: the playlist and service fallbacks
	 * are reached only without a preferences object, and an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
			
		return repeatMode;
	}
	
	/**
	 * Unlike setShuffleMode, the service receives the mode through its own setter rather than
	 * through its playlist. The local list, the indicator and the app preferences follow, and a
	 * toast is shown if a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
    	updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK use the primary tint with the plain and single-repeat icons; OFF
	 * and any other value use the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
	    if (repeatIndicator != null) {
	    	switch (repeatMode) {
		    	case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio319022.this, R.attr.colorPrimary));
			    	repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			    	break;
			    	
		    	case ONE_TRACK:
		    		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    	repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			    	break;
			    	
	    		case OFF:
	    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    	repeatIndicator.setColorFilter(shuffleRepeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
			    	break;
			    	
	    		default:
			    	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    	repeatIndicator.setColorFilter(shuffleRepeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
			    	break;
	    	}
	    }
	}
    
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, to the activity-private
	 * preferences so refreshList can scroll back. When a playlist exists it also stores the
	 * playback state name and current index. It does nothing before onCreate has made the layout
	 * manager.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_POSITION, position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PLAYLIST_SHARED_PREF, Context.MODE_PRIVATE);
	}
	
	/**
	 * True only while the service is bound and holds a playlist matching this activity's. Several
	 * controls use the service only when this holds and otherwise act on the local list.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * True for a non-null url that differs from lastFailedUrl, so any non-null url counts as new
	 * while lastFailedUrl is null. onPrepareDialog uses it to decide whether to fetch stream
	 * metadata.
	 */
	private boolean hasNewHtml(String failedUrl) {
		return (failedUrl != null && !failedUrl.equals(lastFailedUrl));
	}

	/**
	 * Before Android M no runtime grant existed for writing system settings, so true is returned
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		
		return can;
	}
	
	/**
	 * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * telephony service also counts as a phone.
	 */
	private boolean isPhoneAvailable() {
		boolean isPhone = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return isPhone;
	}
	
	/**
	 * Builds a playlist with this screen's id, current modes and class name, puts it in the
	 * manager's static slot, and starts the EXPAND action with the resource arrays for files,
	 * titles, descriptions and types, asking the manager to save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both end the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent intent  = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(), Audio319022_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio319022_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio319022_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio319022_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio319022_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio319022_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", Audio319022.PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * in startProgress so onCreateOptionsMenu can show it once the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else {
			startProgress = true;
		}
	}
	
	/**
	 * Collapses the progress view if there is one and always clears any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgress = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Applies the player service's broadcasts to the controls, but only while the service holds
	 * this activity's list; for any other list each broadcast is dropped. STATE_CHANGED updates
	 * buttons, seek bar and blinking and redraws the rows; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stateName;
			
			if (!isPlaylistActive()) {
				return;
			}
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or a name that is not a PlaybackState makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state) {
					// Stopped resets the bar and label, shows the play button, stops blinking with
					// the label left visible, and blanks the title unless it already shows the
					// no-track text.
					case Stopped:	
					    if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar); 
					    }
                        if (seekBar != null) {
	                        seekBar.setProgress(0);
                        }
                        
	                    setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
					    
                        if (blinker != null && currentTimeView != null) {
	                        blinker.stop();
	                        currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
                        }

						break;
					
	                // Preparing shows the now-playing text and the pause button before audio
	                // starts, and resets the position display to zero.
	                case Preparing:
	                	if (audioService != null) {
	                		setTrackTitle(audioService.getNowPlayingText());
	                	}

                        updatePlayPauseButtons(true);
	                    
					    if (blinker != null && currentTimeView != null) {
	                        blinker.stop();
	                        currentTimeView.setVisibility(View.VISIBLE);
					    }
	                    
                        if (seekBar != null) {
	                        seekBar.setProgress(0);
                        }
					    
					    setCurrentTime("0:00");

					    break;
					
					// Playing goes through refreshSeekBar, which also restarts the once-a-second
					// progress updater.
					case Playing:
						refreshSeekBar();
	                    updatePlayPauseButtons(true);

	                    if (blinker != null && currentTimeView != null) {
	                        blinker.stop();
	                        currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                    
					    break;
					
	                // Paused keeps the shown position and starts blinking the time label.
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    
	                    if (blinker != null) {
	                        blinker.start();
	                    }
	                    
	                    break;
	                    
	                default:
	                    break;
				}

				// The rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
			    if (seekBar != null) {
	                int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
			    }
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track string. While the service is stopped, other text
				// is blanked unless the current title is already the no-track string, matching the
				// Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both take the playlist from the
	 * manager's static slot, reapply the saved modes, pass it to the service through
	 * syncServicePlaylist and rebuild the list. LOADED also saves it and refreshes the seek bar;
	 * EXPANDED ends the refresh progress. NOT_LOADED starts a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;
			PlaylistStatus status;
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is true when the service has no playlist or one matching the local list
				// as it was before this broadcast replaced it; with no service it stays false.
				boolean playing = false;
				if (audioService == null) {
					playing = false;
				}
				else if (audioService.getPlaylist() == null) {
					playing = true;
				}
				else if (audioService.getPlaylist().matches(playlist)) {
					playing = true;
				}

		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        
				Playlist serviceList = Audio319022_PlaylistManager.getCurrentPlaylist(); 
				
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshList();
			    	updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
		            if (playing) {
		            	audioService.setPlaylist(playlist);
		            	audioService.startIndex = 0;
		            }
					
		            refreshSeekBar();
					// Checked after the hand-over, so a service paused on this list brings back
					// the blinking label.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
		    }
		    else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays by
				// expansion.
				expandPlaylist();
		    }
		    else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService == null) {
					playing = false;
				}
				else if (audioService.getPlaylist() == null) {
					playing = true;
				}
				else if (audioService.getPlaylist().matches(playlist)) {
					playing = true;
				}

		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        
                Playlist servicePlaylist = Audio319022_PlaylistManager.getCurrentPlaylist(); 
                
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
					syncServicePlaylist(playlist);

					refreshList();
                	updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
		            if (playing) {
		            	audioService.setPlaylist(playlist);
		            	audioService.startIndex = 0;
		            }
			    }
		    	
		    	hideRefreshProgress();
		    }
		    else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    }
		    else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	// ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING needs action here,
		    	// since it must end the progress shown by expandPlaylist.
		    	statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
		    	if (statusName != null) {
		    		status = PlaylistStatus.valueOf(statusName);
		    		
		    		switch (status) {
		    			case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
		    			case ERROR_EXPANDING:
			    			hideRefreshProgress();
							break;

		    			default:
							break;
		    		}
		    	}
		    }
		}
	}
	
	/**
	 * Called when a track-info fetch finishes. It clears the fetch state and posts the dialog work
	 * to the UI thread through handler. Null or empty metadata shows only the item title; stream
	 * metadata adds the song title and a summary of online status, listeners and bitrate. Artist,
	 * album and year are blanked, the description comes from the item, and onPrepareDialog fills
	 * the views from these fields.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");
			
						// Example: item title A with song title B gives A, two line separators,
						// then B; an empty song title leaves just A.
						trackInfoTitle = metadata.getSongTitle().length() > 0?
			                             item.title + newLine + newLine + metadata.getSongTitle() :
			                             item.title;
	
						trackInfoShoutcast =
							getString(metadata.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
		            showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Hands the new playlist to the service, keeping the current track position where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object describing the same list, the current index is
		// carried over: first the service list's own index, and if that does not point at the
		// service's current item, that item is looked up in the new list by identity and then by
		// uri. A service list that does not match ends the method without any hand-over. The
		// playback state is copied before the service takes the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Sets the local current index, then, if the adapter has an item at that position and the
	 * service is bound, hands the local list to the service and sends the play action with
	 * TRACK_INDEX. The cached title view is dropped so the next refreshSeekBar fills the title
	 * from the service. While the service is not bound, the same intent binds it, and
	 * onServiceConnected then refreshes the bar.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
                
	            Intent intent = new Intent(audioService.getPlayAction(), null, this,
	                                       audioService.getClass());
	            intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
	            
	            startService(intent);
	            trackTitleView = null;
	            
	            if (!serviceBound) {
	                serviceBinding = true;
	                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            else {
					refreshSeekBar();
	            }
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call and later only gives it the current playlist, then
	 * scrolls to the row saved by savePlaylistPosition. A pending refresh is cleared here once
	 * both playlist and service exist; while either is missing it stays pending for
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                                        R.layout.audio_list_row_audio319022);

            recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        
		if (refreshPending) {
			if (playlist != null && audioService != null) {
				boolean newList = playlist.matches(audioService.getPlaylist());
				// A pending refresh restarts from track 0 only if the service is stopped, or is
				// paused on a different list.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !newList) ) {
					playTrack(0);
				}
				
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Shows one of play and pause: pause only while playing this activity's list, so a service
	 * playing another list leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlaylistActive());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Always yields the lowercased type followed by the suffix, that is audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeLabel(int soundType) {
		int id;
		
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(id);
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
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	/**
	 * Builds the screen in this order: control bar from its stub, click listeners, list and layout
	 * manager, saved dialog and menu state, then the playlist. If the manager is idle, an
	 * expandable track list is loaded from file (and expanded if that fails) and any other list is
	 * built straight from the resource arrays. If the manager is busy, its broadcast will deliver
	 * the list and only the refresh flags and progress are set here. Theme colors are applied
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restoreShowingInfo = false;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio319022_activity_title);

		// With NO_ID the inflated view keeps the id from its own layout instead of being given a
		// new one.
		ViewStub toolbarStub = (ViewStub)findViewById(R.id.music_controls);
		if (toolbarStub != null) {
			toolbarStub.setLayoutResource(R.layout.music_controls);
			toolbarStub.setInflatedId(View.NO_ID);
			if (toolbarStub.inflate() == null) {
				toolbarStub.setVisibility(View.GONE);
			}
		}
		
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
		
        ImageButton prevBtn = (ImageButton)Audio319022.this.findViewById(R.id.prev);
        if (prevBtn != null) {
        	prevBtn.setOnClickListener(this);
        }
        
        ImageButton nextBtn = (ImageButton)Audio319022.this.findViewById(R.id.next);
        if (nextBtn != null) {
        	nextBtn.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// -1 means this instance has not looked the value up yet.
		if (accentColor == -1) {
			accentColor = ResourceUtils.getAppNameResId(this);
		}
		
        // Restores the track-info dialog fields. A saved pending fetch item counts as showing
        // info, which makes the load below ask for age 0 instead of one day.
        if (savedInstanceState != null) {
		    restoreShowingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
		    showingTrackInfo = restoreShowingInfo;
		    lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
            	restoreShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // A refresh left pending by an earlier instance is dropped.
        refreshPending = false;
        
        // Skipped while the manager is already loading or expanding, since its broadcast will
        // deliver the playlist.
        if (!Audio319022_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio319022_track_types,
					                            R.array.Audio319022_track_files);
		    if (playlistExpandable) {
		    	needRefresh = true;
				loadPlaylist(!(showingTrackInfo || restoreShowingInfo)? ONE_DAY_MILLIS : 0L);
		    }
		    else {
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.playlistId = PLAYLIST_KEY;

			    Playlist.PlaylistExpander defaultBuilder = 
			            expander.fromResources(this, R.array.Audio319022_track_files, R.array.Audio319022_track_titles, R.array.Audio319022_track_descriptions, R.array.Audio319022_track_types);

			    defaultBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			    defaultBuilder.shuffleMode = getShuffleMode();
			    defaultBuilder.repeatMode = getRepeatMode();
			    defaultBuilder.className = getClass().getName();
			    playlist = defaultBuilder.build();
				refreshList();
		    }
        }
        else {
        	// Only a fresh start recomputes these flags; after recreation they came from the
        	// Bundle.
        	if (savedInstanceState == null) {
        		playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio319022_track_types,
					                            R.array.Audio319022_track_files);
        		needRefresh = playlistExpandable;
        	}

        	if (Audio319022_PlaylistManager.isExpanding(this)) {
	    		showRefreshProgress();
	    	}
        }
        
		// Allow device volume keys to control volume of track stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// Apply the default theme colors
		applyThemeColors(-1);
	}
	
	/**
	 * Creates each managed dialog once. TRACK_INFO keeps its inflated view in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel marks the info as no
	 * longer showing. Cancelling the progress dialog cancels the running fetch and clears
	 * pendingItem so it is not resumed after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                
                builder.setView(trackInfoView);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		            @Override
		            public final void onClick(DialogInterface dialog, int which) {
		                showingTrackInfo = false;
		            }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public final void onCancel(DialogInterface dialog) {
		                showingTrackInfo = false;
		            }
                });
                dialog = builder.create();
				break;
			
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(Audio319022.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio319022.this.currentTask != null) {
							Audio319022.this.currentTask.cancel(true);
							Audio319022.this.currentTask = null;
							Audio319022.this.pendingItem = null;
							Audio319022.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				
				dialog = progressDialog;
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Binds the player service with the START action unless a bind is done or in progress, binds
	 * the cache service, and registers each of the three receivers that is not yet registered;
	 * onStop undoes each of these. If audioService is still null, refreshSeekBar leaves the bar
	 * disabled until onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;
	        Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes the result of bindService, so a failed bind leaves it false and the
			// next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319022.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		refreshSeekBar();
	}

	/**
	 * On return from the stopped state, an expandable list is matched to the manager's last
	 * recorded status: after an expansion it expands again, after a save it reloads the file with
	 * a one-day limit, and other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio319022_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}
	
    /**
     * Stops the blinker, cancels any running track-info fetch, and drops the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	blinker.stop();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
            
        pendingItem = null;
        
		audioService = null;
	}

	/**
	 * Saves the values onCreate reads back: the pending fetch item, the last failed url, the
	 * track-info fields, the dialog's scroll offset when it is showing, the menu progress flags
	 * and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		
		state.putString(LAST_BAD_HTML, lastFailedUrl);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		state.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
        	}
        }
        
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESC, trackInfoDescription);
        
        state.putBoolean(START_PROGRESS, startProgress);
        state.putBoolean(NEED_REFRESH, needRefresh);
        state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString("StatusText", statusText);
	}

	/**
	 * Saves the list scroll position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();
		
	    retainingConfig = false;
	}

    /**
     * Loads the content ad again into the same layout when the base class asks for a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
    /**
     * Set here and reset in onPause.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {	    
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then undoes
	 * onStart: cancels the cache sync, unbinds both services, unregisters the receivers, and
	 * clears the cached views and the refresh progress. The service reference itself is kept until
	 * onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio319022_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false; 
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        trackTitleView = null;
        seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * The share item is pinned to the action bar with its icon only when shareInMenu is set, and
	 * removed otherwise. The refresh item is kept and cached only when needRefresh is set, and a
	 * progress request deferred by showRefreshProgress is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareInMenu) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null) {
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	item.setIcon(R.drawable.ic_share_black_24dp);
			    }
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    if (needRefresh) {
	    	refreshItem = menu.findItem(R.id.refresh);

	    	if (startProgress) {
	    		showRefreshProgress();
	    	}
	    }
	    else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries matching the saved modes. Any shuffle
	 * mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK and
	 * ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				MenuItem subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
                                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				
				switch(repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For TRACK_INFO, fills the title (or the no-title string) and shows each section with its
	 * heading and divider only when its text is non-empty. For GETTING_TRACK_INFO, starts the
	 * fetch for pendingItem: stream metadata for a new live-stream url, asset info through an
	 * asset file descriptor, or stream info otherwise. A live stream whose url equals the last
	 * failed one goes straight to the dialog with empty metadata, and with no pending item an
	 * error task is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View headingTextView, lineView;
						
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
										 trackInfoTitle : getString(R.string.track_has_no_title));
					}
						
					headingTextView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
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
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
						
					headingTextView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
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
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
						
					headingTextView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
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
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
						
					headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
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
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
						
					headingTextView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
		    				
							// Restore saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the text; it happens only when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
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
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			if (pendingItem != null) {
    			final AudioItem item = pendingItem;
    			
    			if (item.type.isLiveStream()) {
        			if (hasNewHtml(item.uri)) {
        				pendingItem = item;
        				StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio319022MetadataListener(this, item));
        				currentTask = metadataTask;
    					metadataTask.execute(new String[] { item.uri });
        			}
        			else {
        				showTrackInfoDialog(item, TrackMetadata.empty());
        			}
    			}
    			else {
    				pendingItem = item;
	                TrackInfoListener listener = new Audio319022TrackInfoListener(this, item);
  
			        if (item.isAsset()) {
			        	AssetInfoTask assetTask = new AssetInfoTask(listener);
			        	currentTask = assetTask;
			            try {
			            	String assetPath = item.uri;
			            	String folder = playlist != null ? playlist.folder : null;
			            	// Assets are opened under the playlist folder when one is set; for
			            	// example folder music and uri a.mp3 open music/a.mp3.
			            	if (folder != null && !"".equals(folder)) {
			            		assetPath = folder + "/" + assetPath;
			                }
			            	
					        AssetFileDescriptor afd = getAssets().openFd(assetPath);
			    		    assetTask.execute(new AssetFileDescriptor[] { afd });
			            }
			            catch (IOException e) {
			            	// If the asset cannot be opened, the fetch is dropped and a posted
			            	// task shows the dialog for the item.
			            	e.printStackTrace();
			                currentTask = null;
			                pendingItem = null;
					        if (handler != null) {
			            		handler.post(new Audio319022ShowTrackInfoTask(this, item));
					        }
			            }
			        }
			    	else {
			    		StreamInfoTask streamTask = new StreamInfoTask(listener);
			    		currentTask = streamTask;
			    		streamTask.execute(new String[] { item.uri });
			    	}
    			}
			}
			else {
		        if (handler != null) {
					handler.post(new Audio319022TrackInfoErrorTask(this));
		        }
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for items handled here. The shuffle items leave processed false, so after
		// changing the mode they are also passed to the superclass, whose answer is returned.
		// Repeat items count as handled only when a playlist exists.
		boolean processed = false;
	    
		switch(item.getItemId()) {
            case R.id.stop:
            	if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass()) );
            	}
            	
                processed = true;
                break;
                
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		processed = false;
				break;
	    	
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		processed = false;
				break;
	    	
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    		processed = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    		processed = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
		    		processed = true;
				}
				break;
				
			case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		processed = true;
				break;
				
			case R.id.share:
				// Prefers the service's now-playing text and its current track's uri when a track
				// is prepared, then the local playlist's current item, and finally a message
				// naming the app.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText(); 

					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					    !nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
	                
	                AudioItem track = audioService.getCurrentItem();
	                if (track != null && track.isShareable()) {
	                	if (message.length() > 0) {
	                		message += " ";
	                	}
	                	
	                	message += track.uri;
	                }
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				if (message.length() == 0) {
					message =
						getString(R.string.listening_to,
						          ResourceUtils.getAppName(this, accentColor));
				}
				
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			    
			    startActivity(sendIntent);
			    
	            processed = true;
				break;
				
			case R.id.refresh:
		    	// The scroll position is saved before reloading so refreshList can return to it.
		    	savePlaylistPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				processed = true;
				break;
		}

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
            	return true;
            }
            else {
            	return false;
            }
        }
		return true;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set in onCreateContextMenu, with the item id as playlist
        // index; an id of -1 goes straight to the superclass. Groups 1 to 3 need write-settings
        // access and then storage permission. Groups 11 and 12 download with autoplay on and off,
        // through the connected cache service or else through an intent to it; 13 cancels and 19
        // deletes a download; 14 to 18 play, pause, stop or reset a track. Unknown groups go to
        // the superclass.
        boolean processed = false;

        int id = item.getItemId();
        if (id == -1) {
        	return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        
        switch(group) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // The group number serves as both the permission request code and the
                        // sound type code.
                        requestStoragePermissionAndSet(1, id);
                    }
                    else {
                        showConfirmDialogForWriteSettings(group, id);
                    }
                }
                break;
            
            case 2:
            	if (notificationAllowed) {
                    if (canWriteSettings()) {
                    	requestStoragePermissionAndSet(2, id);
                    }
                    else {
                        showConfirmDialogForWriteSettings(group, id);
                    }
            	}
                break;
            
            case 3:
            	if (alarmAllowed) {
                    if (canWriteSettings()) {
                    	requestStoragePermissionAndSet(3, id);
                    }
                    else {
                        showConfirmDialogForWriteSettings(group, id);
                    }
            	}
                break;
            
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    
                    if (playlist != null) {
			            AudioItem track = playlist.getItem(id);
			    	    if (track != null) {
		                    String message = buildNowPlayingText(track);
	
		                    if (message.length() == 0) {
	    						message =
	    							getString(R.string.listening_to,
	    							          ResourceUtils.getAppName(this, accentColor));
		                    }

	                	    sendIntent = new Intent(Intent.ACTION_SEND);
		                    sendIntent.setType("text/plain");
		                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			    	    }
			    	    else {
				    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	    }
                    }
			    	else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
                    
	                if (sendIntent != null) {
		                startActivity(sendIntent);
	                }
                }
                break;
            
            case 11:
            	if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
    			        if (cacheService != null) {
			        		cacheService.download(track.uri, false, true);
	    			    }
	    				else {
			        		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
            		                                    getApplicationContext(), AudioCacheService.class);
		    			    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
	    			        intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
                            startService(intent);
	    				}

	               	    processed = true;
                    }
            	}
            	break;

            case 12:
            	if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
	            		if (cacheService != null) {
		            		cacheService.download(track.uri, false, false);
		               	}
		               	else {
		            		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
		                                                getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
		    			    intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
		               		startService(intent);
		               	}
                    }
            	}
            	break;

            case 13:
            	if (playlist != null && cacheService != null) {
	            	AudioItem audioItem = playlist.getItem(id);
	            	if (audioItem != null) {
		        		cacheService.cancelDownload(audioItem.uri);
	            	}
               	}
            	break;

            case 14:
            case 15:
            	playTrack(id);
            	processed = true;
            	break;
            
            case 16:
            	if (audioService != null && playlist != null) {
            		// Pause and stop act only when the track is the current one of the list the
            		// service is playing; otherwise nothing happens.
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    	audioService.startIndex = 0;
                    	audioService.setAutoPlay(false);
    	                startService(new Intent(audioService.getPauseAction(), null, this,
    	                	                    audioService.getClass()) );
            		}
            	}
            	break;

            case 17:
            	if (audioService != null && playlist != null) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		                audioService.startIndex = 0;
		                audioService.setAutoPlay(false);
		                startService(new Intent(audioService.getStopAction(), null, this,
		                	                    audioService.getClass()) );
            		}
            	}
            	break;

            // Resets a track to its start. For the current track of the active list it also seeks
            // the player to 0; in both cases the cached progress is zeroed when the cache is
            // connected, and the rows are redrawn.
            case 18:
            	if (audioService != null && playlist != null) {
    		        boolean progressChanged = false;

            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    	audioService.startIndex = 0;
                    	audioService.setAutoPlay(false);
		                audioService.seekTo(0);
    		        	
                    	if (cacheService != null) {
		                	cacheService.setProgress(playlist.getUri(id), 0);
                    	}
    		        	
    		        	progressChanged = true;
            		}
            		else {
                    	if (cacheService != null) {
		                	cacheService.setProgress(playlist.getUri(id), 0);
    		        	
    		        	    progressChanged = true;
                    	}
            		}
            		
    		        if (progressChanged) {
    			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			    	if (adapter != null) {
			            	adapter.notifyDataSetChanged();
                        }
    	    		}
            	}
            	break;

            case 19:
            	if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
		    			if (cacheService != null) {
                	        cacheService.deleteCachedFile(track.uri);
		    			}
		    			else {
		    				Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
               		                                    getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", track.uri);
		                	startService(intent);
		    			}
                	}
               	}
            	break;

            // Stores the track and opens the progress dialog; onPrepareDialog starts the fetch for
            // it.
            case 6:
            	if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                    	track.type.isLiveStream();
                        pendingItem = track;
    	                showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
            	}
            	break;
            	
            default:
            	return super.onContextItemSelected(item);
        }

        if (processed) {
	    	getEventName();
	    	getActivityTitleForAnalytics();
        }

        return true;
    }

	/**
	 * Finishes a storage request started by requestStoragePermissionAndSet: if the first result is
	 * granted, the sound type is applied to pendingRequestItem. An empty results array, as happens
	 * when the request is interrupted, counts as denied. The pending state is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
    	
		pendingRequestCode = -1;
		pendingRequestItem = -1;
    }
    
	/**
	 * Code 50 is the return from the write-settings screen. If access is now granted and a request
	 * is pending, it continues with the storage step; otherwise it drops the pending request.
	 * Every code is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestItem != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingRequestItem);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestItem = -1;
				}
				
				break;}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		
		if (v != null) {
			switch (v.getId()) {
				// Play hands the local list to the service and starts at its current index, or at
				// 0 when there is no playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						intent = new Intent(audioService.getPlayAction(), null, this,
			                                audioService.getClass());
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
								(playlist != null)? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
						
	                    startService(intent);
	                    
	                    getEventName();
	                    getActivityTitleForAnalytics();
					}
					break;
				
				case R.id.pause:
                    if (audioService != null) {
	                    startService(new Intent(audioService.getPauseAction(), null, this,
	                    	                    audioService.getClass()) );
					}
                    
					break;
					
                case R.id.stop:
                	if (audioService != null) {
	                    startService(new Intent(audioService.getStopAction(), null, this,
	                                            audioService.getClass()) );
                	}
                	
                    break;
                    
				// Prev and next go through the service only when it plays this list. Otherwise
				// they move the local current index and redraw the rows without starting playback.
				case R.id.prev:
					if (isPlaylistActive()) {
	                    startService(new Intent(audioService.getPrevAction(), null, this,
	                                            audioService.getClass()) );
					}
					else if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					break;
					
				case R.id.next:
					if (isPlaylistActive()) {
	                    startService(new Intent(audioService.getNextAction(), null, this,
	                                            audioService.getClass()) );
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
	                    
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					break;
					
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is turned
				// off.
				case R.id.indicator_shuffle:
				    Playlist.ShuffleMode shuffleMode = getShuffleMode();
				    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				    }
				    else {
				    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				    }
					break;
					
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new
				// mode.
				case R.id.indicator_repeat:
				    Playlist.RepeatMode repeatMode = getRepeatMode();
				    
				    switch(repeatMode) {
					    case OFF:
					    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					    	break;
					    	
					    case ALL_TRACKS:
					    	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					    	break;
					    	
					    case ONE_TRACK:
					    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					    	break;
							
					    default:
					    	break;
				    }
					break;
			}
		}
	}
}
