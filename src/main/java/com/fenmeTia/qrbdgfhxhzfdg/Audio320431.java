/*
 * Activity that shows one audio playlist, plays it through AudioService and tracks downloads
 * through AudioCacheService. Both services are bound in onStart and released in onStop, and their
 * connections reconcile the playlist, seek bar, icons and cache states. Expandable lists are
 * loaded or expanded by Audio320431_PlaylistManager, and PlaylistManagerReceiver adopts the list
 * it hands back through a static holder. Player broadcasts are acted on only while the service
 * holds a list matching this one. Track info is fetched by setting pendingItem and showing the
 * progress dialog: onPrepareDialog starts the task, and its listener fills the trackInfo fields
 * before the info dialog opens.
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
 * The activity is its own click listener for the toolbar buttons, and also the PlaylistAdapter's
 * row-click and context-menu listener. refreshPlaylistView passes it in all three roles when it
 * creates the adapter, so a row tap ends in onItemClick and a long press in onCreateContextMenu.
 */
public class Audio320431 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Both are bare file names. The playlist file is named in every load, save and expand request
	 * to the playlist manager, and the cache file is queued with the cache service each time that
	 * service connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio320431_playlist.json";
	private static final String CACHE_FILENAME = "Audio320431_cache.dat";

	/**
	 * These ids are passed to showDialog and removeDialog, and are handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Kept apart from the permission request codes 1 to 3 so that onActivityResult and
	 * onRequestPermissionsResult cannot confuse them.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static final String PLAYER_STATE_NAME = "playerState";

	private static boolean sFirstRun = true;
	/**
	 * This helper is static, so all instances of this activity share it.
	 */
	private static ParentChecker sActivityHelper = new ParentChecker();

	/**
	 * Stays -1 until onCreate stores the app name resource id. Both share paths fall back to the
	 * listening_to text with that name when no track text can be built.
	 */
	int shareTextResId = -1;

	/**
	 * -1 means no permission request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that setAs will use once the pending permission or settings request
	 * succeeds. Together with pendingRequestCode it is -1 when nothing waits, and onActivityResult
	 * continues only when both are set.
	 */
	private int pendingRequestType = -1;
	
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * The active colour keeps this starting value until applyToolbarColors resolves one, and keeps
	 * it if neither the theme nor the swatch gives a colour. The inactive colour starts equal and
	 * is recomputed in the same call.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Background colour of the controls bar, stored by onToolbarSwatchReady whenever the swatch
	 * gives one other than -1.
	 */
	private int toolbarColor;

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarting
	 * marks a bind already requested but not yet connected. Either flag stops onStart from binding
	 * again, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These switches gate the sound, share and share-menu options. onCreateContextMenu checks them
	 * before adding an item, onContextItemSelected before acting on one, and onCreateOptionsMenu
	 * before keeping the share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuShown = false;

	/**
	 * Visibility the blink runnable applies on its next run. stopBlink does not reset it, so a
	 * later startBlink can resume with either phase.
	 */
	private boolean blinkVisible = false;

	/**
	 * The fallback Runnables for track info are posted here from onPrepareDialog rather than run
	 * inline, so they run after the current dialog preparation has returned.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Set when the player binding connects and cleared only in onDestroy, so it can still point at
	 * the service after onStop has unbound. Methods null-check it because the bind completes
	 * asynchronously.
	 */
	private AudioService audioService;

	/**
	 * cacheBound first takes bindService's return value in onStart and is set again on connect.
	 * cacheService stays null until the connection arrives, and isCachedFile and the download
	 * options check it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private CacheSyncTask pendingLoader;

	/**
	 * Every connection queues the cache file and starts a fresh CacheSyncTask, so the saved and
	 * playing states are checked again after each bind in onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The service instance is read from the binder's serviceRef; the cast assumes the
			// cache service's binder is a ServiceBinder.
			ServiceBinder binder = (ServiceBinder)rawBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The cache file is loaded once the cache service is connected.
			cacheService.queueFile(CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320431.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg) {
			cacheBound = false;
			clearPendingLoader();
		}
	};

	/**
	 * Holds the task started on the latest connect; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * startBlink and stopBlink start and stop this Blinker. Its runnable does nothing until the
	 * current-time view has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		
		@Override
		public final void run() {
			// Each run flips the current-time text between visible and invisible.
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Bound in onStart and, when not yet bound, in playTrack. On connect it refreshes the seek
	 * bar, starts blinking for a paused track, reconciles the playlist with the service's, plays a
	 * pending start and refreshes the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// This runs before the playlist reconciliation below, so it compares the service's
			// list with the activity's list as it was before any swap.
			updateSeekBar();
			// A track paused before the activity bound starts the position indicator blinking at
			// once.
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				startBlink();
			}
			// Reconcile the activity's playlist with the service's. If the service has none, give
			// it ours. If it holds the same list, adopt the service's instance so both sides share
			// one current index and player state. If it holds a different list, leave it alone.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				} else if ( playlist.matches(servicePlaylist) ) {
					// From here on the activity and the service refer to the same Playlist object.
					// Changes through either field, such as shuffling or the current index, are
					// seen by both.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					// The adapter is pointed at the shared instance as well, so the rows read the
					// same current index and states as the service.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if ( startPlaybackPending ) {
					playTrack(0);
					clearStartPlayback();
				}
			}
			// refreshControls reads the stored preferences, so the icons follow the saved modes
			// whichever list the service holds.
			refreshControls();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg) {
			serviceBound = false;
		}
	};

	/**
	 * The list on screen. It can be replaced by a loaded or expanded list, or by the service's
	 * matching instance on connect, so no other object should keep a reference to an older list.
	 */
	private Playlist playlist;
	/**
	 * playlistExpandable decides whether the list goes through the playlist manager on start,
	 * restart and stop. startPlaybackPending asks refreshPlaylistView or the service connection to
	 * play track 0 once both are ready.
	 */
	private boolean playlistExpandable;
	private boolean startPlaybackPending;
	private boolean retainedForConfigChange;

	/**
	 * onCreate sets both and uses the recycler view without a null check, so the content layout
	 * must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is null until onCreateOptionsMenu finds the refresh item. refreshAnimating
	 * keeps a spinner request made before then, and refreshEnabled decides whether the item stays
	 * in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshEnabled;
	
	/**
	 * Last text given to setTrackTitle. It is saved and restored with the instance, and the
	 * service receiver compares it with the no-track string before blanking the title.
	 */
	private String statusText;
	
	/**
	 * Cached toolbar views. seekBar and trackTitleView are cleared in onStop and found again
	 * lazily, while the two time views stay cached for the activity's life.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Looked up in onCreate and again lazily in updatePlayPauseButtons; after each update exactly
	 * one of the two is visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Return the "listening to" text for a track: its title followed by its album,
	 * artist and year in parentheses, if available, and its URI if it can be shared.
	 *
	 * @param item the track
	 */
	private String nowPlayingText(AudioItem item) {
		// Example: title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". A
		// shareable URI is appended after a space. Without a title, the URI alone is used.
		String result = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean ha = (album != null && album.length() > 0);
				boolean hr = (artist != null && artist.length() > 0);
				boolean hy = (year != null && year.length() > 0);
				if ( ha || hr || hy ) {
					result = title + " (";
					if ( ha ) {
						result += album;
						if ( hr ) {
							result += (", " + artist);
						}
						if ( hy ) {
							result += (", " + year);
						}
					} else if ( hr ) {
						result += artist;
						if ( hy ) {
							result += (", " + year);
						}
					} else if ( hy ) {
						result += year;
					}
					result += ")";
				} else {
					// The title stands alone, without parentheses, when album, artist and year are
					// all empty.
					result = title;
				}
				if ( item.isShareable() ) {
					if ( result.length() > 0 ) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					result = item.uri;
				}
			}
		}
		// The text built above is always wrapped in the listening_to string, even when it is
		// empty.
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Request the Manifest.permission.WRITE_EXTERNAL_STORAGE permission if it hasn't
	 * already been granted to this app. If needed, show a dialog to explain how the
	 * permission will be used.
	 * 
	 * @param requestCode the permission request code
	 * @param requestType the playlist position of the track to set if the permission is granted
	 */
	private void requestSavePermission( final int requestCode, final int requestType ) {
		// Keep the request before any dialog is shown. The rationale dialog's positive button and
		// onRequestPermissionsResult read these fields, not the parameters.
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// This is true after an earlier refusal. The request then waits for the explanation
			// dialog, whose OK button asks with pendingRequestCode, while Cancel, back or any
			// other button clear both pending values.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				String message = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( final DialogInterface dialog,
							final int which ) {
						switch ( which ) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio320431.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode );
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								clearRequestCode();
								clearRequestType();
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( final DialogInterface dialog ) {
						clearRequestCode();
						clearRequestType();
					}
				};
				showConfirmDialog( message, okListener, cancelListener );
				return;
			}
			// Without a rationale the system prompt appears at once. Its answer arrives in
			// onRequestPermissionsResult, which reads the position from pendingRequestType because
			// the parameters are gone by then.
			ActivityCompat.requestPermissions( this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
		} else {
			// Permission granted
			switch ( requestCode ) {
				// Request codes 1, 2 and 3 mean ringtone, notification and alarm. The same mapping
				// is used in onRequestPermissionsResult and as the context menu group ids, so all
				// three must change together.
				case 1:
					// With the permission already held, setAs runs at once with the position
					// passed in, before the pending values are cleared.
					setAs( requestType, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAs( requestType, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAs( requestType, RingtoneManager.TYPE_ALARM );
					break;
			}
			// Both pending values are -1 when no request is outstanding.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	/**
	 * Load a playlist from a file.
	 *
	 * @param maxAge the maximum age in milliseconds that a file is
	 * permitted to have and still be considered valid
	 */
	private void loadPlaylist( final long maxAge ) {
		// The load runs in the playlist manager service and reports back by broadcast.
		// PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and answers
		// PLAYLIST_NOT_LOADED by expanding from the track resources instead.
		Intent intent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.LOAD", null, this,
				Audio320431_PlaylistManager.class );
		intent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}
	
	/**
	 * pendingTask and pendingItem describe the metadata fetch in progress. pendingItem is written
	 * to the saved state, and onPrepareDialog restarts the fetch from it when the progress dialog
	 * is restored.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * Values the info dialog shows, set by applyTrackInfo or a listener before dialog 2 is
	 * requested. onPrepareDialog hides any section whose value is null or empty, and all of them
	 * are saved with the instance.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is open. Its OK and cancel listeners clear it, and on recreation a true
	 * value marks track info as pending.
	 */
	boolean showingTrackInfo;
	/**
	 * Description scroll offset, captured in onSaveInstanceState and applied in onPrepareDialog.
	 * resetScroll sets it to 0 for each newly shown item.
	 */
	int trackInfoScrollY;

	/**
	 * Fill in the track info fields from a track and its stream metadata.
	 */
	private void applyTrackInfo( final AudioItem item, TrackMetadata metadata ) {
		String status;
		// TrackMetadata.empty() is compared by reference, so only that exact instance counts as no
		// metadata.
		if ( metadata != null && metadata != TrackMetadata.empty() ) {
			String line_sep = System.getProperty("line.separator");
			if ( metadata.getSongTitle().length() > 0 ) {
				// The stream's title goes below the track title, with a blank line between them.
				trackInfoTitle = item.title + line_sep + line_sep + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// online is an integer; any non-zero value counts as online.
			status = getString( (metadata.online != 0) ? R.string.metadata_status_online :
					R.string.metadata_status_offline );
			status += line_sep;
			// The status block ends up as five lines joined by the line separator: the online
			// state, current and unique listeners together, peak, maximum and bitrate.
			status += getString( R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners );
			status += line_sep;
			status += getString( R.string.metadata_peak_listeners,
					metadata.peakListeners );
			status += line_sep;
			status += getString( R.string.metadata_max_listeners,
					metadata.maxListeners );
			status += line_sep;
			status += getString( R.string.metadata_bitrate,
					metadata.bitrate );
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for every track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Display an alert containing information about a track.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
		// Clear these first so the finished fetch is not saved in onSaveInstanceState and started
		// again after recreation.
		pendingTask = null;
		pendingItem = null;
		if ( uiHandler != null ) {
			// The dialog work is posted to the handler created with the activity. It then runs on
			// the main thread whatever thread the metadata callback comes from.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the progress dialog, so the next request for it goes
					// through onCreateDialog again with a new cancel listener.
					removeDialog(DIALOG_PROGRESS);
					applyTrackInfo(item, metadata);
					// The scroll offset goes back to the top for the newly shown item before the
					// dialog opens.
					resetScroll();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					needsHtmlFetch( item.uri );
				}
			});
		}
	}
	
	/**
	 * Written by the metadata listener's onError and saved under its own key. volatile makes a
	 * write from whichever thread runs the callback visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * This is false when no cache service is bound or the URI is null or empty.
	 */
	private boolean isCachedFile( final String uri ) {
		boolean result = false;
		if ( cacheService != null ) {
			if ( uri != null && uri.length() > 0 ) {
				// getPath maps the URI to the cache file's path. The answer reflects the disk at
				// the moment of the call, so CacheSyncTask can detect a file deleted behind the
				// cache's back.
				File cachedFile = new File( cacheService.getPath(uri) );
				result = cachedFile.exists();
			}
		}
		return result;
	}
	
	/**
	 * This is true for any non-null URL other than the last one that failed. A null URL gives
	 * false.
	 */
	private boolean needsHtmlFetch( final String url ) {
		boolean result = false;
		if ( url != null && !url.equals(lastBadHtml) ) {
			result = true;
		}
		return result;
	}
	
	/**
	 * With no TelephonyManager available, the device is assumed to have telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ( tm != null ) {
			// PHONE_TYPE_NONE marks a device without a phone radio. setAs then refuses ringtones,
			// and the context menu leaves the ringtone item out.
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// WRITE_SETTINGS has to be granted by the user only from API 23. Earlier versions are
		// treated as always allowed.
		if ( Build.VERSION.SDK_INT >= 23 ) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettings( final int requestCode, final int requestType ) {
		// Always asks through the explanation dialog first. OK opens the system write-settings
		// page for this package, and onActivityResult picks up the answer under
		// REQUEST_WRITE_SETTINGS, continuing with the values stored here. Cancel, back or any
		// other button clear the pending request.
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( final DialogInterface dialog,
					final int which ){
				switch ( which ) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package URI opens the settings page for this app rather than the
						// general list.
						intent.setData( Uri.parse( "package:com.fenmeTia.qrbdgfhxhzfdg" ) );
						startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						clearRequestCode();
						clearRequestType();
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( final DialogInterface dialog ) {
				clearRequestCode();
				clearRequestType();
			}
		};
		showConfirmDialog( message, okListener, cancelListener );
	}

	/**
	 * Save the position of the top visible item in the selected tracks list, the
	 * playlist's current item and player state. 
	 */
	private void savePlaylistPosition() {
		if ( layoutManager != null ) {
			// This returns -1 when no row is fully visible, for example when the list is empty.
			// Position 0 is stored instead.
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( topItem == -1 ) {
				topItem = 0;
			}
			// This store is private to the activity and separate from the named file in getPrefs,
			// which holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					// listIndex is read back by refreshPlaylistView to scroll to the saved row.
					// The player state and current index are stored beside it under their own
					// keys.
					editor.putInt("listIndex", topItem);
					if ( playlist != null ) {
						editor.putString(PLAYER_STATE_NAME, playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before the activity
					// goes into the background.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Check that a valid playlist exists and the audio service has started it.
	 */
	private boolean isPlaylistPlaying() {
		// True when the service's list matches this activity's list, whether the service is
		// playing, paused or stopped. A null service or null local list gives false.
		boolean result = false;
		if ( audioService != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = (playlist != null && playlist.matches(servicePlaylist));
		}
		return result;
	}

	/**
	 * Start track position indicator blinking (for use when the track is paused).
	 */
	private void startBlink() {
		if ( blinker != null ) {
			blinker.start();
		}
	}

	/**
	 * Stop track position indicator blinking and make it visible (for use when a
	 * track is preparing, begins playing or is stopped).
	 */
	private void stopBlink() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			// Blinking may have left the text hidden, so it is made visible again.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Save a playlist to a file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.SAVE", null, this,
				Audio320431_PlaylistManager.class );
		intent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// The playlist is handed to the manager through a static setter before the service starts.
		// The intent carries only the file name.
		Audio320431_PlaylistManager.setLoadedPlaylist(playlist);
		// PlaylistManagerReceiver does nothing on PLAYLIST_SAVED, so no follow-up runs after this
		// save.
		startService( intent );
	}

	/**
	 * Set the toolbar's active and inactive widget colours.
	 * 
	 * @param activeColor the colour to style the play and pause icons,
	 * plus the track title, current time and total time text widgets,
	 * or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors( int activeColor ) {
		// With -1, the colour is taken from the toolbar theme. If the theme attribute is missing,
		// the previous active colour is kept, which at first is the field's initial value.
		if ( activeColor == -1 ) {
			int tb = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( tb != 0 ) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tb));
				this.activeColor = activeColor;
			}
		} else {
			this.activeColor = activeColor;
		}
		// The inactive colour falls back to the active one when the toolbar theme gives none.
		inactiveColor = this.activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( theme != 0 ) {
			// The inactive shade is derived from the active colour in the toolbar's themed
			// context. Only the shuffle and repeat indicators use it, and their update methods
			// switch between the two colours by mode.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
		}
		// Play, pause, previous, next and the three text views take the active colour; views
		// missing from the layout are skipped.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if ( iv != null ) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if ( iv != null ) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if ( tv != null ) {
			tv.setTextColor(this.activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if ( tv != null ) {
			tv.setTextColor(this.activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if ( iv != null ) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if ( iv != null ) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( iv != null ) {
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if ( iv != null ) {
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if ( tv != null ) {
			tv.setTextColor(this.activeColor);
		}
	}

	/**********
	 *
	 * Get and set the playlist's shuffle mode and repeat mode. First check
	 * shared preferences for a saved setting. If shared preferences cannot
	 * be read, then check the playlist and the player service for a valid
	 * setting. Finally, if all else fails, choose the default setting.
	 *
	 **********/
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The preference default is a valid constant name, so whenever prefs are available the
		// result is never null. The playlist, service and SEQUENTIAL fallbacks apply only when
		// getPrefs returns null. A stored name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			String name = Playlist.ShuffleMode.SEQUENTIAL.name();
			name = prefs.getString( "PLAYLIST_MODE", name );
			result = Playlist.ShuffleMode.valueOf( name );
		}
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.shuffleMode;
			} else if ( audioService != null ) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup order as getShuffleMode, with OFF as the preference default and the final
		// fallback.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			String name = Playlist.RepeatMode.OFF.name();
			name = prefs.getString( "REPEAT_MODE", name );
			result = Playlist.RepeatMode.valueOf( name );
		}
		if ( result == null ) {
			if ( playlist != null ) {
				result = playlist.repeatMode;
			} else if ( audioService != null ) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private void updateShuffleIcon( final Playlist.ShuffleMode shuffle ) {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( iv != null ) {
			int color;
			// SHUFFLE only retints the current drawable with the active colour, while SEQUENTIAL
			// restores the plain shuffle drawable in the inactive colour. A null mode would throw
			// at this switch.
			switch ( shuffle ) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list, then the service's list, the icon and the stored
	 * preference, in that order, and finally shows a non-empty toast text. Choosing SEQUENTIAL
	 * only sets the mode field; no earlier order is restored here.
	 */
	private void setShuffleMode( final Playlist.ShuffleMode shuffle, String toast  ) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffle;
			if ( shuffle == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffle;
			boolean shuffleNeeded = (shuffle == Playlist.ShuffleMode.SHUFFLE);
			// When a local playlist exists and the service list already has the same order, the
			// service list is not shuffled. It is reshuffled when its order differs or when there
			// is no local list.
			if ( shuffleNeeded && playlist != null ) {
				shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
			}
			if ( shuffleNeeded ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon( shuffle );
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffle.name() );
				// commit writes synchronously, so the next getShuffleMode call and the menu's
				// checked item see the new mode.
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	private void updateRepeatIcon( final Playlist.RepeatMode repeat ) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if ( iv != null ) {
			int color;
			// ONE_TRACK is the only mode with its own drawable. OFF and ALL_TRACKS share the plain
			// repeat drawable and differ only in tint.
			switch ( repeat ) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode rather than through its
	 * list, and the local list's field is set separately. The preference and toast follow as for
	 * shuffle.
	 */
	private void setRepeatMode( final Playlist.RepeatMode repeat, String toast  ) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeat);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon( repeat );
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeat.name() );
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	/**********
	 *
	 * Playback buttons.
	 *
	 **********/

	/**
	 * Start playback of a playlist item.
	 *
	 * @param position the index number of the playlist item to be played
	 */
	private void playTrack( final int position ) {
		if ( playlist != null ) {
			// The local current index is set before the item is looked up, so the list shows the
			// selection even when no service is connected.
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		// The item is taken from the adapter rather than the list. With no adapter or no item at
		// that position the service is not contacted, though the local index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ( adapter != null ) {
			item = adapter.getItem(position);
		}
		if ( item != null ) {
			if ( audioService != null ) {
				// The whole list is handed over with each request, and the position travels in
				// TRACK_INDEX of the play intent.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				Intent startIntent = new Intent( audioService.getPlayAction(), null,
						this, audioService.getClass() );
				startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
						position );
				startService( startIntent );
				// updateSeekBar sets the title only when this field is null. Clearing it makes the
				// new track's now-playing text appear.
				trackTitleView = null;
				// If the service is not bound yet, bind now. onServiceConnected then refreshes the
				// seek bar instead of the call below.
				if ( !serviceBound ) {
					serviceStarting = true;
					// The play request has already gone out through startService, so it does not
					// wait for this bind to connect.
					bindService( startIntent, playerConnection,
							Context.BIND_AUTO_CREATE );
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**********
	 *
	 * Android lifecycle methods.
	 *
	 **********/

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Builds the music controls from the stub, wires the buttons, restores saved track-info
		// and menu state, and then either builds the list from resources, asks the playlist
		// manager to load it, or waits for a manager already at work. The toolbar colours are
		// applied last, once the controls exist.
		super.onCreate(savedInstanceState);
		setToolbarTitle( R.string.Audio320431_activity_title );
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// The stub's id is music_controls. With an inflated id of -1 (View.NO_ID), the
			// inflated root keeps the id from its own layout, and later lookups rely on those ids.
			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated controls layout, so they can be found only after the
		// stub has been inflated above.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton ib;
		ib = (ImageButton)findViewById(R.id.prev);
		if ( ib != null ) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.next);
		if ( ib != null ) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( ib != null ) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( ib != null ) {
			ib.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so updates do not force a relayout of the view itself.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager( layoutManager );

		if ( shareTextResId == -1 ) {
			shareTextResId = ResourceUtils.getAppNameResId( this );
		}

		boolean trackInfoPending = false;
		// Restores what onSaveInstanceState wrote. trackInfoPending turns true when the info
		// dialog was open or a fetch was under way, and it affects only the maxAge chosen below.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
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
			if ( statusText != null ) {
				// The restored title goes back into the toolbar before the service connects, so it
				// is visible at once.
				setTrackTitle( statusText );
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		startPlaybackPending = false;
		// Start from a clean state when the playlist manager is idle. A list that cannot be
		// expanded is built at once from the track resource arrays. An expandable one is loaded
		// from its file in the background, which enables the refresh action.
		if ( !Audio320431_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio320431_track_types,
					R.array.Audio320431_track_files );
			if ( !playlistExpandable ) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320431/playlist_800052_703316_320431";
				Playlist.PlaylistExpander builder = expander.fromResources( this,
						R.array.Audio320431_track_files,
						R.array.Audio320431_track_titles,
						R.array.Audio320431_track_descriptions,
						R.array.Audio320431_track_types );
				// The built list is marked automatic, takes the stored shuffle and repeat modes
				// and records this class's name.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// refreshPlaylistView creates the adapter for the new list and scrolls to the
				// saved row.
				refreshPlaylistView();
			} else {
				refreshEnabled = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While the track info dialog is
				// shown or pending after recreation, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist( maxAge );
			}
		} else {
			// The manager is still working from an earlier instance. Keep the flags restored from
			// the saved state, and show the spinner if expansion is under way.
			if ( savedInstanceState == null ) {
				// Without saved state, the flags are worked out from the resources again; refresh
				// is enabled exactly when the list is expandable.
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio320431_track_types,
						R.array.Audio320431_track_files );
				refreshEnabled = playlistExpandable;
			}
			if ( Audio320431_PlaylistManager.isExpanding( this ) ) {
				showRefreshSpinner();
			}
		}
		// The hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take colours from the toolbar theme; onToolbarSwatchReady
		// may apply swatch colours later.
		applyToolbarColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		DialogInterface.OnClickListener okListener;
		DialogInterface.OnCancelListener cancelListener;
		android.support.v7.app.AlertDialog.Builder builder;
		ProgressDialog progressDialog;
		DialogInterface.OnCancelListener cancellerListener;
		// Dialogs are only built here; DIALOG_PROGRESS starts no work until onPrepareDialog runs
		// for it. Ids other than 2 and 3 go to the superclass.
		switch ( id ) {
			case DIALOG_TRACK_INFO:
				// A new view is inflated each time the dialog is created. onPrepareDialog and
				// onSaveInstanceState always read the latest one through this field.
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null);
				okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// Both ways of closing the dialog clear the flag, so it is not reopened
						// after the activity is recreated.
						showingTrackInfo = false;
					}
				};
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder = new android.support.v7.app.AlertDialog.Builder( this );
				dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView( trackInfoView )
					.setPositiveButton( getString(android.R.string.ok), okListener )
					.setOnCancelListener( cancelListener )
					.create();
				break;
			case DIALOG_PROGRESS:
				// The progress dialog can be cancelled with back. Its listener and onDestroy are
				// the only places a running fetch is cancelled.
				progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				cancellerListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						// Cancelling the dialog also cancels the running fetch. removeDialog makes
						// the next showDialog build a fresh dialog.
						if ( pendingTask != null ) {
							pendingTask.cancel( true );
							clearPendingTask();
							clearPendingItem();
							removeDialog( DIALOG_PROGRESS );
						}
					}
				};
				progressDialog.setOnCancelListener( cancellerListener );
				dialog = progressDialog;
				break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog ) {
		// Runs every time showDialog is called, including when a managed dialog is restored after
		// recreation. Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the fetch
		// for pendingItem.
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View view;
		switch ( id ) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider line and text are shown only when the field is
				// non-empty, and hidden entirely otherwise.
				if ( showingTrackInfo && trackInfoView != null ) {
					view = trackInfoView.findViewById(R.id.title_text);
					if ( view != null ) {
						tv = (TextView)view;
						// The no-title string is shown when trackInfoTitle is null or empty.
						String text = getString(R.string.track_has_no_title);
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
							text = trackInfoTitle;
						}
						tv.setText(text);
					}
					// The same heading, line and text pattern repeats for artist, album, year,
					// shoutcast and description. A view missing from the layout is skipped without
					// affecting the others.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// Only the description section restores the scroll offset, so a saved
							// offset is not applied when the description is empty.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if ( scrollView != null ) {
								// The scroll is posted because the new text is not yet laid out.
								// An immediate scrollTo would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( view != null ) {
							tv = (TextView)view;
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS:
				// This runs each time the progress dialog is shown, including when it is restored
				// after recreation. pendingItem is then taken from the saved state, so the
				// metadata fetch starts again for the same track.
				final AudioItem item = pendingItem;
				if ( item != null ) {
					// Live streams use StreamMetadataTask with the metadata listener, whose result
					// goes through showTrackInfo and applyTrackInfo. Other tracks use
					// AssetInfoTask or StreamInfoTask with the track-info listener, which writes
					// the fields itself.
					if ( item.type.isLiveStream() ) {
						// A live stream whose URI failed before is not fetched again. Its info is
						// shown at once with empty metadata.
						if ( needsHtmlFetch( item.uri ) ) {
							// pendingItem is assigned again so it stays set, and saved, while the
							// task runs; showTrackInfo clears it when a result arrives.
							pendingItem = item;
							TrackInfoListener streamReceiver = new Audio320431MetadataListener( this, item );
							StreamMetadataTask streamTask = new StreamMetadataTask( streamReceiver );
							pendingTask = streamTask;
							streamTask.execute( new String[]{ item.uri } );
						} else {
							// TrackMetadata.empty() is the instance applyTrackInfo recognises as
							// no metadata, so only the item's own title and description are shown,
							// with no status block.
							showTrackInfo( item, TrackMetadata.empty() );
						}
					} else {
						pendingItem = item;
						TrackInfoListener trackReceiver = new Audio320431TrackInfoListener( this, item );
						if ( item.isAsset() ) {
							AssetInfoTask assetTask = new AssetInfoTask( trackReceiver );
							pendingTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder. For example,
								// folder "a" and URI "b.mp3" give "a/b.mp3". A null or empty
								// folder uses the URI as is.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
								// openFd throws IOException for a missing asset or one stored
								// compressed. The catch then clears the fetch and shows the item's
								// own info instead.
								assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
							} catch ( IOException e ) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if ( uiHandler != null ) {
									uiHandler.post(new Audio320431ShowTrackInfoTask( this, item ));
								}
							}
						} else {
							StreamInfoTask infoTask = new StreamInfoTask( trackReceiver );
							pendingTask = infoTask;
							infoTask.execute( new String[]{ item.uri } );
						}
					}
				} else {
					// There is nothing to fetch, for example after the fetch finished or was
					// cancelled. The restored progress dialog is closed instead of left spinning.
					if ( uiHandler != null ) {
						uiHandler.post(new Audio320431TrackInfoErrorTask( this ));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Name of the analytics event for this activity type.
	 */
	private static String analyticsEventName() {
		// This gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320431_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult( final int requestCode,
			final String[] permissions, final int[] grantResults ) {
		switch ( requestCode ) {
			case 1:
				// grantResults can be empty when the request is interrupted, hence the length
				// check. Only index 0 matters, because one permission is requested at a time.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					// The position comes from pendingRequestType, stored when the request started.
					setAs( pendingRequestType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAs( pendingRequestType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAs( pendingRequestType, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// The pending request is cleared after every permission result, granted or not, and also
		// for codes this activity does not handle.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent intent ) {
		switch ( requestCode ) {
			case REQUEST_WRITE_SETTINGS:
				// The choice is read from canWriteSettings() rather than from resultCode. Example:
				// if access is now granted for a pending ringtone request with code 1 and position
				// 4, requestSavePermission(1, 4) follows.
				if ( canWriteSettings() ) {
					// Coming back from the system write-settings screen. Go on to the storage
					// permission step only if the user granted the access and a request is still
					// pending. Otherwise drop it.
					if ( pendingRequestCode != -1 && pendingRequestType != -1 ) {
						requestSavePermission( pendingRequestCode, pendingRequestType );
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			default:
				break;
		}
		// super is called for every request code, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult( requestCode, resultCode, intent );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the blinker keeps its runnable from changing the time view after the activity
		// is gone.
		blinker.stop();
		// Cancel the running metadata fetch when the activity is destroyed.
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped here; the binding itself was released in onStop.
		audioService = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind only once. serviceStarting covers the time before onServiceConnected runs, and is
		// cleared in onStop only when a binding was made.
		if ( !serviceBound && !serviceStarting ) {
			serviceStarting = true;
			Intent startIntent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
					this, AudioService.class );
			startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0 );
			bindService( startIntent, playerConnection,
				Context.BIND_AUTO_CREATE );
		}
		if ( !cacheBound ) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// onStop skips unbinding.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		// Receivers are registered in onStart and unregistered in onStop. The null checks keep a
		// receiver from being registered twice.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				registerReceiver( audioReceiver, filter );
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, filter );
			}
		}
		// With audioService still null this just disables the bar; onServiceConnected calls
		// updateSeekBar again once bound.
		updateSeekBar();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState( final Bundle savedInstanceState ) {
		super.onSaveInstanceState(savedInstanceState);
		// Every key written here is read back in onCreate. GettingTrackInfo is present only while
		// a fetch is pending, and its presence on restore is what restarts the fetch through the
		// progress dialog.
		if ( pendingItem != null ) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem );
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Read the scroll offset from the live dialog, since trackInfoScrollY is only updated
		// here.
		if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if ( view != null ) {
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
		savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This is set when the activity is torn down for a configuration change, and reset on
		// every pause.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are written on every pause, so they survive even if
		// the process is ended while in the background.
		savePlaylistPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expanded list is expanded again and a saved list is
		// reloaded. Non-expandable lists are left as they are.
		if ( playlistExpandable ) {
			AdManager.refresh();
			// Other statuses, errors included, leave the current list as it is.
			PlaylistStatus status = Audio320431_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				// A saved list older than 24 hours (86400000 ms) may not be used.
				long tooOld = 86400000L;
				loadPlaylist( tooOld );
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable ) {
			// Write the list to its file on stop unless the manager is saving or expanding.
			if ( !Audio320431_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		// Cancelling ends the sync loop at its next isCancelled check and keeps onPostExecute from
		// redrawing the list.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound || serviceStarting ) {
			// Unbinding also runs when only serviceStarting is set, because bindService was
			// already requested then.
			unbindService( playerConnection );
			serviceBound = false;
			serviceStarting = false;
		}
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if ( audioReceiver != null ) {
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Drop the cached views so updateSeekBar and setTrackTitle look them up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		// The receivers are unregistered above, so the broadcast that would stop the spinner
		// cannot arrive while stopped; it is collapsed here instead.
		hideRefreshSpinner();
	}

	/**
	 * Colour the music controls once the toolbar's colours are known.
	 */
	@Override
	protected void onToolbarSwatchReady( final int bgColor, final int fgColor ) {
		// A background of -1 leaves the controls' background unchanged.
		if ( bgColor != -1 ) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if ( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// fgColor is applied even when it is -1, and applyToolbarColors then falls back to the
		// theme colour.
		applyToolbarColors( fgColor );
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Registered in onStart and unregistered in onStop, so player broadcasts are handled only
	 * while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist. Without
			// this, state, position and error messages from another playlist would overwrite these
			// controls.
			if ( !isPlaylistPlaying() ) return;
			if ( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action) ) {
				String stateName = intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.STATE" );
				intent.getIntExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0 );
				// STATE must be a PlaybackState constant name; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
				switch ( state ) {
					case Preparing:
						// Preparing counts as playing for the buttons, and the bar and time
						// restart at 0 until position updates arrive.
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						stopBlink();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons( true );
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						startBlink();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						stopBlink();
						// On stop, the title is blanked unless it is showing the no-track text.
						if ( statusText != null && !statusText.equals(
							getString(R.string.no_track)) ) {
							setTrackTitle( "" );
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					// The same value drives the bar and the formatted time, so SEEK_POSITION must
					// use the unit of getDuration, which setMax uses.
					int seekPosition = intent.getIntExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormatter.format(seekPosition) );
				}
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT" );
				// Empty now-playing text is replaced with the no-track text. Non-empty text is
				// blanked while the service is stopped, unless the title already shows the
				// no-track text.
				boolean useStatusText = (nowPlayingText == null || nowPlayingText.length() == 0);
				if ( useStatusText ) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && !statusText.equals(
							getString(R.string.no_track)) ) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle( nowPlayingText );
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action) ) {
				// An error message replaces the title and stays there until another state or text
				// broadcast changes it.
				String errorMessage = intent.getStringExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/**
	 * Bring the cache service's item states in line with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio320431 activity;
		
		@Override
		protected final Object doInBackground( Object[] params ) {
			// This runs off the main thread and reads the activity's fields once. The activity
			// field must be set before execute.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean result = false;
			if ( playlist != null && cache != null ) {
				// Both network checks are read once per run; a change of connection during the
				// loop is not seen until the next run.
				boolean cachingEnabled = NetworkUtils.isCacheAvailable();
				boolean wifiConnected = NetworkUtils.isDownloadAllowed();
				if ( player != null ) {
					// The service's list is compared once; a list swap during the loop is picked
					// up only by the next run.
					boolean isPlaylistPlaying = playlist.matches(player.getPlaylist());
					// This placeholder is used when the service is playing another list. The
					// isPlaylistPlaying checks below stop any track from being marked as playing
					// in that case.
					AudioItem playing = ( isPlaylistPlaying ) ? player.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// The loop stops early once the task is cancelled. onStop cancels it.
					for ( int i = 0; i < size && !isCancelled(); i++ ) {
						AudioItem track = playlist.getItem(i);
						if ( track != null ) {
							String uri = track.uri;
							boolean isPlayingTrack = track.matches( playing );
							// Tracks the cache has no entry for skip this block, but can still be
							// marked below if they are the current item.
							if ( cache.containsItem(uri) ) {
								CacheItem info = cache.getItem( uri );
								// An item marked as cached is unmarked when caching is enabled and
								// its file no longer exists.
								if ( info.saved && cachingEnabled && !activity.isCachedFile( uri ) ) {
									cache.setSaved( uri, false );
									result = true;
								}
								CacheItem.CacheState cacheState = info.state;
								// Queued remote tracks are downloaded only over Wi-Fi. Live
								// streams are never downloaded.
								if ( wifiConnected && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( track.isCacheable() && !track.type.isLiveStream() ) {
										cache.download( track.uri, false, false );
									}
								} else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING ) &&
										( !isPlaylistPlaying || !isPlayingTrack ) ) {
									cache.setStatus( uri, CacheItem.CacheState.STOPPED );
									result = true;
								}
							}
							if ( isPlaylistPlaying && isPlayingTrack ) {
								CacheItem.CacheState playState;
								if ( player.isPlaying() ) {
									playState = player.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if ( player.isPaused() ) {
									playState = CacheItem.CacheState.PAUSED;
								} else {
									// When the player is neither playing nor paused, the current
									// track's cache state is left unchanged.
									continue;
								}
								cache.setStatus( uri, playState );
								result = true;
							}
						}
					}
				} else {
					// Without a bound player only stale saved flags are cleared; playing states
					// stay as recorded.
					int size = playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ ) {
						AudioItem track = playlist.getItem(i);
						if ( track != null ) {
							String uri = track.uri;
							if ( cache.containsItem(uri) && cache.getItem( uri ).saved
									&& cachingEnabled && !activity.isCachedFile( uri ) ) {
								cache.setSaved( uri, false );
								result = true;
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.cacheService;
			}
			// The result reports whether any cache state changed. onPostExecute redraws the list
			// only when it did.
			return Boolean.valueOf( result );
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute( Object result ) {
			// The cast relies on doInBackground always returning a Boolean.
			Boolean changed = (Boolean)result;
			// The list is not redrawn for a cancelled task or when nothing changed.
			if ( !isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			// Registered in onStart only, so a result broadcast sent while the activity is stopped
			// is not received here; onRestart then asks for the list again.
			String action = intent.getAction();
			Playlist newPlaylist;
			boolean alsoPlay;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String status;
			PlaylistStatus playlistStatus;
			if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// This is computed before the playlist field is replaced, because it compares the
				// service'playlistStatus list with the old playlist. The new playlist is handed to the service
				// only if the service had none or held that old list.
				alsoPlay = audioService != null && (
					audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches( playlist ) );
				// Read the saved modes before the swap so the loaded playlist takes the user'playlistStatus
				// shuffle and repeat choices rather than those stored in the file.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The list comes from the manager's static holder, the same one savePlaylist and
				// expandPlaylist fill. A null result leaves the current list and the service
				// untouched.
				newPlaylist = Audio320431_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist may already hand the list to the service; the alsoPlay step
					// below sets it again with startIndex 0.
					syncPlaylist(playlist);
					refreshPlaylistView();
					refreshControls();
					// The adopted list is written back at once, so the file carries the modes and
					// player state just applied.
					savePlaylist();
					if ( alsoPlay ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// If the service is paused on this list, blinking is started again for the
					// newly adopted list.
					if ( audioService != null && isPlaylistPlaying() ) {
						if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
							startBlink();
						}
					}
				}
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// A load that did not produce a list falls back to expansion from the track
				// resources, which also shows the spinner.
				expandPlaylist();
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// As for PLAYLIST_LOADED, this decision is taken against the old playlist, before
				// it is replaced. Unlike the load case, the expanded list is not saved here.
				alsoPlay = audioService != null && (
					audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches( playlist ) );
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio320431_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					refreshControls();
					if ( alsoPlay ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.broadcast.ERROR".equals(action) ) {
				status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if ( status != null ) {
					// STATUS must be a PlaylistStatus name or valueOf throws. Only ERROR_EXPANDING
					// changes the UI, by stopping the spinner.
					playlistStatus = PlaylistStatus.valueOf(status);
					switch ( playlistStatus ) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's
	 * current track selected when the service was playing the old playlist.
	 */
	private void syncPlaylist( Playlist result ) {
		if ( audioService != null && result != null ) {
			// With no list in the service, the index handling is skipped and result goes straight
			// to setPlaylist.
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// The service holds another Playlist object. Keep its current track selected only
				// when the new list is the same as that one. Otherwise the service keeps its own
				// list and is not handed the new one.
				if ( servicePlaylist != result ) {
					if ( !servicePlaylist.matches( result ) ) {
						return;
					}
					// Prefer the service's own current index, but only while it still points at
					// the item the player holds. Otherwise look the player's item up in the new
					// list, first as an item and then by URI.
					int newIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list is on index 2, but the player holds a track now at
					// index 5 of the new list; indexOf gives 5, or indexOfUri finds it when the
					// item objects differ.
					if ( newIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( newIndex ), audioService.getCurrentItem() ) ) {
						AudioItem playerItem = audioService.getCurrentItem();
						if ( playerItem != null ) {
							newIndex = result.indexOf( playerItem );
							if ( newIndex == -1 ) {
								newIndex = result.indexOfUri( playerItem.uri );
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1, or one past the end of the new list, is not applied. The new
					// list keeps whatever current index it came with.
					if ( result.isValidIndex( newIndex ) ) {
						result.setCurrentIndex( newIndex );
					}
				}
				// Copy the live player state into the new list so it can be saved with the list.
				result.playbackState = audioService.getPlaybackState();
			}
			// This point is reached when the service had no list, held result itself, or held a
			// matching list; only a non-matching list returns early.
			audioService.setPlaylist( result );
			audioService.startIndex = 0;
		}
	}
	
	private void updatePlayPauseButtons( boolean isPlaying ) {
		// Pause is shown only when the service is playing and the playlist it holds is this one.
		// Otherwise play is shown.
		boolean showPause = (isPlaying && isPlaylistPlaying());
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setVisibility(!showPause ? View.VISIBLE : View.GONE);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setTrackTitle( final String text ) {
		statusText = text;
		// statusText is stored even when the view is missing, so the text survives in the saved
		// state and is applied on recreation.
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	/**********
	 *
	 * Other menu actions.
	 *
	 **********/

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu ) {
		// Runs before each showing of the menu, so the checked shuffle and repeat items follow the
		// stored preferences even after the toolbar buttons changed them.
		MenuItem mi;
		SubMenu subMenu;
		int id;
		mi = menu.findItem(R.id.shuffle_mode);
		if ( mi != null ) {
			subMenu = mi.getSubMenu();
			if ( subMenu != null ) {
				id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = subMenu.findItem(id);
				if ( mi != null ) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if ( mi != null ) {
			subMenu = mi.getSubMenu();
			if ( subMenu != null ) {
				// OFF is the fallback item for any mode not listed below.
				id = R.id.repeat_mode_off;
				switch ( getRepeatMode() ) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				mi = subMenu.findItem(id);
				if ( mi != null ) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is removed unless shareMenuShown is set, in which case it is pinned to
		// the toolbar with the share icon.
		if ( shareMenuShown ) {
			MenuItem mi = menu.findItem(R.id.share);
			if ( mi != null ) {
				mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( mi != null ) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists. Otherwise it is removed and
		// refreshMenuItem cleared, so the spinner methods only record their state.
		if ( refreshEnabled ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// The spinner was requested before the menu existed, so it is started now.
			if ( refreshAnimating ) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		Intent shareIntent;
		String nowPlayingText;
		AudioItem currentItem;
		switch ( item.getItemId() ) {
			case R.id.share:
				nowPlayingText = "";
				// Share prefers the service's prepared track: the listening_to text for its
				// now-playing title unless that is the no-track text, then its URI if shareable.
				// Without a prepared track, the local list's current item is described by
				// nowPlayingText.
				if ( audioService != null && audioService.isPrepared() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 ) {
						if ( !title.equals(getString(R.string.no_track)) ) {
							nowPlayingText = getString(R.string.listening_to, title);
						}
					}
					AudioItem servicePlayerItem = audioService.getCurrentItem();
					if ( servicePlayerItem != null && servicePlayerItem.isShareable() ) {
						if ( nowPlayingText.length() > 0 ) {
							nowPlayingText += " ";
						}
						nowPlayingText += servicePlayerItem.uri;
					}
				} else if ( playlist != null ) {
					int index = playlist.getCurrentIndex();
					if ( index != -1 ) {
						currentItem = playlist.getCurrentItem();
						nowPlayingText = nowPlayingText(currentItem);
					}
				}
				// With nothing to describe, the app name is shared in the listening_to text.
				if ( nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent stopIntent = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( stopIntent );
				}
				handled = true;
				break;
			case R.id.refresh:
				// The top row is saved first, so refreshPlaylistView scrolls the expanded list
				// back to the same row.
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if ( !handled ) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources
	 * and save it afterwards, showing the refresh spinner meanwhile.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.Audio320431.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio320431_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320431/playlist_800052_703316_320431";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The expander's settings are passed through the static setter. The intent carries the
		// resource array ids and asks for a save once expansion ends.
		Audio320431_PlaylistManager.setLoadedPlaylist(expander.build());
		startIntent.putExtra(
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio320431_track_files );
		startIntent.putExtra(
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio320431_track_titles );
		startIntent.putExtra(
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio320431_track_descriptions );
		startIntent.putExtra(
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio320431_track_types );
		startIntent.putExtra(
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to PLAYLIST_FILENAME
		// itself; the receiver does not save it again.
		startIntent.putExtra(
			"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(startIntent);
		// The spinner is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshSpinner();
	}
	
	/**
	 * Show the refresh spinner, or remember to show it once the menu item exists.
	 */
	private void showRefreshSpinner() {
		// Without a refresh menu item yet, the request is stored in refreshAnimating.
		// onCreateOptionsMenu calls this method again once the item exists.
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	/**
	 * Hide the refresh spinner.
	 */
	private void hideRefreshSpinner() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		// Cleared even without a menu item, which also cancels a spinner request stored earlier.
		refreshAnimating = false;
	}
	
	/**********
	 *
	 * Context menu.
	 *
	 **********/

	@Override
	public final void onCreateContextMenu( ContextMenu menu, int position ) {
		if ( playlist != null ) {
			if ( playlist.isValidIndex(position) ) {
				AudioItem item = playlist.getItem(position);
				if ( item != null ) {
					menu.setHeaderTitle( item.title );
					// Group 6 opens the track info dialog. Each item's id is the row position.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}
				// Download options need a bound cache service and a cacheable, non-live track. The
				// group follows the cache state: 13 cancels while downloading, 19 deletes a saved
				// file, and 12 downloads otherwise.
				if ( item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null ) {
					CacheItem cacheItem = cacheService.getItem( item.uri );
					if ( cacheItem.state == CacheItem.CacheState.DOWNLOADING ) {
						menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
					} else if ( cacheItem.saved ) {
						menu.add( 19, position, 0, R.string.audio_context_menu_delete_download );
					} else {
						menu.add( 12, position, 0, R.string.audio_context_menu_download );
					}
				}
				// The ringtone option is offered only on devices with a phone radio.
				if ( ringtoneEnabled && hasTelephony() ) {
					menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
				}
				if ( notificationEnabled ) {
					menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
				}
				if ( alarmEnabled ) {
					menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
				}
				if ( shareEnabled ) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void resetSeekBar() {
		// Unlike updateSeekBar, this reuses the cached bar and looks it up only when the field is
		// null.
		if ( seekBar == null ) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}
	
	private void updateSeekBar() {
		// The seek bar is always looked up again here, because onStop clears the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			// The bar is enabled only while the service holds this list; otherwise it is disabled
			// and keeps whatever listener it had.
			if ( audioService != null && isPlaylistPlaying() ) {
				seekBar.setEnabled( true );
				if ( audioService.isPrepared() ) {
					seekBar.setMax(audioService.getDuration());
					if ( trackTitleView == null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String timeText = "0:00";
					// A position or duration of -1 means not known. The bar shows 0 and the time
					// text reads "0:00".
					if ( seekPosition != -1 ) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText( timeText );
					int duration = audioService.getDuration();
					timeText = "0:00";
					if ( duration != -1 ) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTimeText( timeText );
					if ( audioService.isPlaying() ) {
						// The progress updater runs every 1000 ms. It schedules itself again only
						// while the service is playing, so polling ends on pause or stop.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch( SeekBar seekBar ) {}
					@Override
					public final void onStopTrackingTouch( SeekBar seekBar ) {}
					@Override
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						// setProgress calls from the code also reach this listener with fromUser
						// false. Only the user's own drags seek, and only when this playlist is
						// the one playing.
						if ( fromUser ) {
							if ( audioService != null ) {
								if ( isPlaylistPlaying() ) {
									audioService.seekTo( progress );
								}
								setCurrentTimeText( TimeFormatter.format(progress) );
							}
						}
					}
				});
				// The buttons follow the service's playing flag, further limited by
				// isPlaylistPlaying inside updatePlayPauseButtons.
				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				seekBar.setEnabled( false );
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			// Nothing runs and no new post is made while audioService or seekBar is null, as after
			// onStop clears the bar.
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int seekPosition = audioService.getPosition();
					if ( seekPosition != -1 ) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private void setCurrentTimeText( final String text ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText( final String text ) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Reset the scroll position for the track info dialog.
	 */
	void resetScroll() {
		trackInfoScrollY = 0;
	}

	@Override
	public void onClick( View v ) {
		if ( v != null ) {
			int id = v.getId();
			Intent startIntent;
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					// Play hands the activity's list to the service before each request, even if
					// the service held another list, and asks for the list's current index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					startIntent = new Intent( audioService.getPlayAction(), null,
						this, audioService.getClass() );
					// With no playlist, index 0 is sent.
					int currentItem = (playlist != null) ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentItem );
					startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0 );
					startService( startIntent );
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					startIntent = new Intent( audioService.getPauseAction(), null,
							this, audioService.getClass() );
					startService( startIntent );
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					startIntent = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( startIntent );
				}
			} else if ( id == R.id.prev ) {
				// Prev and next go to the service only while it is playing this list. Otherwise
				// they move the local selection and redraw the list.
				if ( isPlaylistPlaying() ) {
					startIntent = new Intent( audioService.getPrevAction(), null,
							this, audioService.getClass() );
					startService( startIntent );
				} else {
					if ( playlist != null ) {
						// previous and advance move only the local index; the redraw shows the new
						// selection.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( id == R.id.next ) {
				if ( isPlaylistPlaying() ) {
					startIntent = new Intent( audioService.getNextAction(), null,
							this, audioService.getClass() );
					startService( startIntent );
				} else {
					if ( playlist != null ) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( id == R.id.indicator_shuffle ) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, judged from the
				// stored preference.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
				}
			} else if ( id == R.id.indicator_repeat ) {
				Playlist.RepeatMode repeat = getRepeatMode();
				// Each tap moves the repeat mode on in the order OFF, ONE_TRACK, ALL_TRACKS, then
				// back to OFF.
				switch ( repeat ) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick( int position ) {
		// Negative positions are ignored.
		if ( position < 0 ) return;
		playTrack( position );
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void showConfirmDialog( String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener ) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
		// The same listener handles both buttons. Its onClick acts on the button that was pressed.
		builder.setMessage(message)
		.setPositiveButton(getString(android.R.string.ok), okListener)
		.setNegativeButton(getString(android.R.string.cancel), okListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		AudioItem menuItem;
		Intent stopIntent, shareIntent, startIntent;
		int position = item.getItemId();
		// Context menu items use the playlist position as their item id and the action as their
		// group id. Items without a position go to the superclass.
		if ( position == -1 ) return super.onContextItemSelected( item );
		final int groupId = item.getGroupId();
		switch ( groupId ) {
			case 1:
				if ( ringtoneEnabled ) {
					// Write-settings access comes first. Once it is granted, onActivityResult
					// continues with the storage permission for the same request code and
					// position.
					if ( canWriteSettings() ) {
						// The row position becomes the request type, so setAs later receives it as
						// the playlist position.
						requestSavePermission( 1, position );
					} else {
						requestWriteSettings( 1, position );
					}
					return true;
				}
				break;
			case 2:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestSavePermission( 2, position );
					} else {
						requestWriteSettings( 2, position );
					}
					return true;
				}
				break;
			case 3:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestSavePermission( 3, position );
					} else {
						requestWriteSettings( 3, position );
					}
					return true;
				}
				break;
			case 4:
				if ( shareEnabled ) {
					shareIntent = null;
					if ( playlist != null ) {
						menuItem = playlist.getItem(position);
						if ( menuItem != null ) {
							String nowPlayingText = nowPlayingText(menuItem);
							if ( nowPlayingText.length() == 0 ) {
								nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( shareIntent != null ) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				// Track info
				if ( playlist != null ) {
					menuItem = playlist.getItem(position);
					if ( menuItem != null ) {
						menuItem.type.isLiveStream();
						// pendingItem must be set before showDialog: onPrepareDialog reads it to
						// start the fetch, and with it null the progress dialog is closed at once.
						pendingItem = menuItem;
						showDialog( DIALOG_PROGRESS );
					}
				}
				break;
			case 11:
				// Download and play
				if ( playlist != null ) {
					menuItem = playlist.getItem(position);
					if ( menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream() ) {
						if ( cacheService != null ) {
							// The third download argument is true here and false for group 12,
							// matching the AUTOPLAY extra of the intent fallback.
							cacheService.download(menuItem.uri, false, true);
						} else {
							// With no bound cache service, the download is requested through an
							// intent to AudioCacheService instead.
							startIntent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", menuItem.uri );
							startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true );
							startService( startIntent );
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12:
				// Download only
				if ( playlist != null ) {
					menuItem = playlist.getItem(position);
					if ( menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream() ) {
						if ( cacheService != null ) {
							cacheService.download(menuItem.uri, false, false);
							return true;
						}
						startIntent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class );
						startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", menuItem.uri );
						startIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false );
						startService( startIntent );
						return true;
					}
				}
				break;
			case 13:
				// Cancel download
				if ( playlist != null && cacheService != null ) {
					menuItem = playlist.getItem(position);
					if ( menuItem != null ) {
						cacheService.cancelDownload(menuItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start the row through playTrack.
				playTrack( position );
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
				if ( audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
					// Pause and stop act only on the row that is the current track of the list the
					// service holds; other rows break out and still return true.
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					startIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( startIntent );
					return true;
				}
				break;
			case 17:
				// Stop
				if ( audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					startIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( startIntent );
					return true;
				}
				break;
			case 18:
				// Rewind to the start
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					// For the current track, seek the player to 0 and reset the cached position.
					// For any other track, only the cached position is reset, and only when the
					// cache service is bound.
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if ( cacheService != null ) {
							cacheService.setProgress( playlist.getUri(position), 0 );
						}
						changed = true;
					} else if ( cacheService != null ) {
						cacheService.setProgress( playlist.getUri(position), 0 );
						changed = true;
					}
					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete cached file
				if ( playlist != null ) {
					menuItem = playlist.getItem(position);
					if ( menuItem != null ) {
						if ( cacheService != null ) {
							cacheService.deleteCachedFile(menuItem.uri);
							return true;
						}
						stopIntent = new Intent( "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class );
						stopIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", menuItem.uri );
						startService( stopIntent );
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}
	
	/**
	 * Set a track as the ringtone, notification sound or alarm sound.
	 */
	private void setAs( final int position, final int type ) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted before any sound can be set.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			if ( playlist != null ) {
				AudioItem ringtoneItem = null;
				if ( playlist.isValidIndex(position) ) {
					ringtoneItem = playlist.getItem(position);
				}
				if ( ringtoneItem != null ) {
					// Live streams are refused for every type, and ringtones also on devices
					// without telephony; notification and alarm sounds are still allowed there.
					if ( ringtoneItem.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					} else {
						// The work is done in SetRingtoneService, which receives the item, the
						// playlist folder and the RingtoneManager type; its broadcasts reach
						// SetRingtoneReceiver.
						Intent setIntent = new Intent( this, SetRingtoneService.class );
						setIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", ringtoneItem );
						setIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						setIntent.putExtra( "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type );
						startService( setIntent );
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG ).show();
		}
	}

	private String getTypeName(int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted. Any other value throws, so
				// callers must pass one of these constants.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
	private void clearPendingItem() {
		pendingItem = null;
	}
	
	private void clearPendingLoader() {
		pendingLoader = null;
	}
	
	private void clearPendingTask() {
		pendingTask = null;
	}

	private void clearRequestCode() {
		pendingRequestCode = -1;
	}

	private void clearRequestType() {
		pendingRequestType = -1;
	}

	private void clearStartPlayback() {
		// startPlaybackPending is cleared only after playback has been started or passed over.
		startPlaybackPending = false;
	}

	private void refreshControls() {
		// The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
		// before any playlist field.
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	private void refreshPlaylistView() {
		// Without a recycler view the method returns before the scroll and the pending-start
		// check.
		if ( recyclerView == null ) return;
		PlaylistAdapter adapter;
		// The adapter is created once; later calls only point it at the current list.
		if ( recyclerView.getAdapter() == null ) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320431);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			// Restore the saved top row. If no position has been saved, the list starts at row 0.
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( firstVisibleItem );
			}
		}
		// A pending start plays from track 0 only if the service is stopped, or is paused on
		// another list. The flag is cleared either way.
		if ( startPlaybackPending && playlist != null && audioService != null ) {
			boolean playlistsMatched = playlist.matches(audioService.getPlaylist());
			if ( audioService.isStopped() || (audioService.isPaused() && !playlistsMatched) ) {
				playTrack(0);
			}
			clearStartPlayback();
		}
	}

	/**
	 * Show a toast message with the specified text in a single Toast instance.
	 *
	 * @param  toastString  the text to display in the toast message
	 */
	private void showToast( String toastString ) {
		if ( toastString != null && toastString.length() > 0 ) {
			// A single Toast is reused, so rapid toggles replace its text instead of queueing one
			// toast after another.
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Return the SharedPreferences object holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		// The fixed name means every instance of this activity reads and writes the same shuffle
		// and repeat values.
		return getSharedPreferences( "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE );
	}
	
	/**
	 * Replaced each time dialog 2 is created and null before that; onPrepareDialog and
	 * onSaveInstanceState skip their view work while it is null.
	 */
	private View trackInfoView;
}
