/*
 * Shows an audio playlist in a RecyclerView with transport controls (play, pause, previous, next,
 * shuffle, repeat and a seek bar), and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. When the track arrays are not expandable, the playlist is
 * built straight from resource arrays. Otherwise Audio319036_PlaylistManager loads or expands it
 * through intents, and the answer comes back as broadcasts to PlaylistManagerReceiver. mPlaylist,
 * mService and mCacheService are the shared state: the activity keeps its own playlist and hands
 * it to the service when the two match, and it redraws rows on broadcasts from the service.
 * onStart binds both services and registers three receivers, and onStop undoes each of these, so
 * the two methods must stay paired. Setting a track as a ringtone runs through a chain: write
 * settings permission, then storage permission, then SetRingtoneService.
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

public class Audio319036 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new ParentChecker();
	
	// Dialog IDs
	private static final int TRACK_INFO = 2;
	/**
	 * Dialog IDs for showDialog and removeDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it on every show. Showing TRACK_INFO_PROGRESS is what starts the
	 * metadata lookup, and the lookup's callback later opens TRACK_INFO.
	 */
	private static final int TRACK_INFO_PROGRESS = 3;
	
	// Context menu groups
	private static final int NONE = 0;
	/**
	 * Group IDs passed to menu.add in onCreateContextMenu. onContextItemSelected switches on the
	 * group and reads the item ID as a playlist position, so every group value must stay distinct.
	 */
	private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
	private static final int SET_AS_ALARM_SOUND = 3;
	private static final int SHARE_LINK = 4;
	private static final int PLAYLIST_ITEM = 6;
	/**
	 * Further group IDs handled by onContextItemSelected; each selects one branch of its switch,
	 * with the item ID again holding the playlist position.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int RESUME = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REPLAY_CURRENT = 18;
	private static final int DELETE = 19;
	
	/**
	 * Permission request codes for the three sound types. They are also parked in
	 * mPendingRequestCode while the write settings screen is open, and onRequestPermissionsResult
	 * maps each one back to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write settings screen; onActivityResult matches it to resume the
	 * chain with the storage permission.
	 */
	private static final int REQUEST_GRANT_WRITE_SETTINGS_PERMISSION = 50;
	
	/**
	 * Keys in the activity-private preferences written by saveListIndex; refreshList reads
	 * LIST_INDEX back to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	
	// State objects
	private String mStatusText;
	
	// UI objects
	private int mToolbarColor;
	protected RecyclerView mRecycler;
	/**
	 * Used by saveListIndex to read the first fully visible row and by refreshList to scroll back
	 * to it.
	 */
	protected LinearLayoutManager mLayoutManager;
	/**
	 * Found lazily by id. onStop sets it to null so a view from an old layout is not reused, and
	 * updateSeekBarState looks it up again on every call.
	 */
	private SeekBar mSeekBar;
	private TextView mCurrentTimeText;
	private TextView mTotalTimeText;
	private TextView mTitleText;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	/**
	 * Set in onCreateOptionsMenu only when a refresh action is needed. While it is null, a refresh
	 * animation request is deferred through mStartProgressWhenActionReady.
	 */
	private MenuItem mRefreshMenuItem;
	/**
	 * One toast is reused, so a rapid series of messages replaces the visible text instead of
	 * queuing several toasts.
	 */
	private Toast mToast = null;
	
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads the scroll position from it.
	 */
	private View mTrackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
	 * reapplied after layout in onPrepareDialog and reset to 0 when fresh info is shown.
	 */
	int mTrackInfoScrollY;
	/**
	 * Text for the rows of the track info dialog. setTrackInfoFromResult writes it,
	 * onPrepareDialog displays it, and it survives recreation through the saved instance state.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info is being looked up. A non-null value in the saved state tells onCreate that
	 * a lookup was running, so the playlist is loaded with a zero age limit.
	 */
	AudioItem mTrackInfoItem;
	/**
	 * The running metadata lookup; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask mMetadataTask;
	/**
	 * Compared with a stream's uri by isNewBadUrl, and saved and restored with the instance state.
	 */
	volatile String mLastBad7Html;
	
	// Object references
	private Playlist mPlaylist;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most callers test it for null because
	 * the binding completes asynchronously.
	 */
	private AudioService mService;
	private AudioCacheService mCacheService;
	private CacheSyncTask mPendingLoader;
	/**
	 * Started on every cache service connection and cancelled in onStop, so at most one sync is
	 * tracked at a time.
	 */
	private CacheSyncTask mCacheSyncTask;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop;
	 * the null checks prevent a second registration.
	 */
	private AudioServiceReceiver mReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	
	// Resource ID number that will be set in onCreate()
	int mShareTextResId = -1;
	
	// Control flags and miscellaneous variables
	private boolean mPlaylistIsExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * Remembers a refresh animation that was requested before the menu existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean mStartProgressWhenActionReady;
	/**
	 * True while the track info dialog is open. It is saved so that onCreate loads the playlist
	 * with a zero age limit, and onPrepareDialog fills the fields only while it is set.
	 */
	boolean mShowingTrackInfo;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean mIsRetainedForConfigChange;
	
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready;
	 * onCreate clears it at startup.
	 */
	private boolean mStartPlaybackPending;
	/**
	 * Together these hold a pending set-as-sound request (request code and playlist position)
	 * while a permission dialog or the settings screen is open; -1 in either means nothing is
	 * pending.
	 */
	private int mPendingRequestCode = -1;
	private int mPendingRequestType = -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * ARGB tint for the controls; applyActiveColor replaces both values once theme or swatch
	 * colors are known.
	 */
	private int mToolbarActiveColor = 0xDFFFFFFF;
	private int mPauseButtonActiveColor = 0xDFFFFFFF;
	/**
	 * Together with mIsServiceStarting this keeps onStart from binding twice. onStop unbinds when
	 * either is set, because a bind can still be in flight before onServiceConnected runs.
	 */
	private boolean mPlayerServiceBound = false;
	private boolean mCacheServiceBound;
	private boolean mIsServiceStarting = false;
	/**
	 * These flags gate both the context menu entries and the handling of the matching selections
	 * in onContextItemSelected.
	 */
	private boolean mRingtoneEnabled = false;
	private boolean mNotificationEnabled = false;
	private boolean mAlarmEnabled = false;
	private boolean mShareEnabled = false;
	private boolean mIsShareMenuShown = false;
	/**
	 * The value each blink tick applies next: true makes the time text visible, false hides it.
	 */
	private boolean mBlinkStatus = false;
	
	/**
	 * Created on the thread that creates the activity, so Runnables posted from lookup callbacks
	 * run there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int mLastRotation = -1;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Runs once the bind started in onStart or playTrack completes; it reconciles the
		// playlists, then runs any deferred playback.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object itself, so later calls go
			// straight to the instance instead of through intents.
			mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			mPlayerServiceBound = true;
			// Must run after mService is set, because it enables the bar only when the service
			// plays this playlist.
			updateSeekBarState();
			isDebugTraceOn();
			// If the service is already paused on connect, the time display starts blinking at
			// once, as it would after a Paused broadcast.
			if (mService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// A non-empty service playlist that matches ours is adopted, so the activity and the
			// service share one object with one current index. An empty or missing one is replaced
			// by ours. A non-empty one that does not match is left alone.
			if (mPlaylist != null && mService != null) {
				Playlist servicePlaylist = mService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (mPlaylist.matches(servicePlaylist)) {
						mPlaylist = servicePlaylist;
						mService.startIndex = 0;
						mService.setAutoPlay(isCacheTraceOn());
						isCacheTraceOn();
						PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					mService.setPlaylist(mPlaylist);
					mService.startIndex = 0;
					mService.setAutoPlay(isCacheTraceOn());
				}
				isCacheTraceOn();
				// A play request made before the service was bound is carried out here, starting
				// at position 0, and the flag is cleared so it runs once.
				if (mStartPlaybackPending) {
					playTrack(0);
					mStartPlaybackPending = false;
				}
			}
			updateModeIndicators();
		}
		
		// Only the flag is cleared; mService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPlayerServiceBound = false;
		}
	};
	
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
		// Runs once the cache service binding completes; it queues the activity's cache data file
		// and then starts a fresh sync of cache states.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			mCacheServiceBound = true;
			mCacheService.queueFile("Audio319036_cache.dat");
			// The task needs the activity reference set before execute, because doInBackground
			// reads the playlist and both services through it.
			mCacheSyncTask = new CacheSyncTask();
			mCacheSyncTask.activity = Audio319036.this;
			mCacheSyncTask.execute();
			isCacheTraceOn();
		}
		
		// A lost connection clears the bound flag so the next onStart binds again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCacheServiceBound = false;
			mPendingLoader = null;
			isCacheTraceOn();
		}
	};
	
	// Toggles the visibility of the current time text while paused
	private Blinker mBlinkController = new Blinker(new Runnable() {
		// Called by the Blinker on each tick; it alternates the time text between visible and
		// invisible, starting from whatever mBlinkStatus holds.
		@Override
		public void run() {
			if (mCurrentTimeText != null) {
				if (mBlinkStatus) {
					mCurrentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					mCurrentTimeText.setVisibility(View.INVISIBLE);
				}
				mBlinkStatus = ! mBlinkStatus;
			}
		}
	});
	
	// Updates the seek bar and the current time once a second while playing
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater reposts itself every 1000 ms only while the service reports playing, so
			// a pause or stop ends the loop without removing the callback.
			if (mService != null) {
				if (mSeekBar != null) {
					int seekPosition = mService.getPosition();
					// -1 means the service has no position yet; setProgress clamps it to the bar's
					// minimum and the text falls back to 0:00.
					if (seekPosition != -1) {
						mSeekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setCurrentTimeText(time);
					}
					else {
						mSeekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
					return;
				}
				isDebugTraceOn();
			}
		}
	};
	
	private static boolean isProgressTraceOn() {
		return true;
	}
	private static boolean isDebugTraceOn() {
		return false;
	}
	private static boolean isNowPlayingTraceOn() {
		return true;
	}
	private static boolean isCacheTraceOn() {
		return false;
	}
	
	/**
	 * Builds the share text for one item. With title "Song", album "A", no artist and year "1999"
	 * it gives "Song (A, 1999)". A shareable item appends a space and its uri. With no title the
	 * uri alone is used, and a null item leaves an empty insert. The text is always wrapped in the
	 * listening_to format string.
	 */
	private String getListeningToText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			String url = item.uri;
			
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Only the fields that are present go inside the parentheses, joined by ", " in
				// the order album, artist, year; with none of them the title stands alone.
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo = title + " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					}
					else if (hasArtist) {
						listeningTo += artist;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					}
					else if (hasYear) {
						listeningTo += year;
					}
					
					listeningTo += ")";
				}
				else {
					listeningTo = title;
				}
				
				// The uri is added only for shareable items; the length check avoids a leading
				// space.
				if (item.isShareable()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			}
			else if (url != null && url.length() > 0) {
				listeningTo = item.uri;
			}
		}
		
		String msg = getString(R.string.listening_to, listeningTo);
		return msg;
	}
	
	/**
	 * Records the request before checking the permission, because the dialog and
	 * onRequestPermissionsResult both run later and must know which position and sound type were
	 * asked for. If the permission is already granted, the sound is set at once; otherwise the
	 * request is either explained first or sent directly.
	 */
	private void requestStoragePermission(final int requestCode, final int itemIndex) {
		mPendingRequestCode = requestCode;
		mPendingRequestType = itemIndex;
		
// Permission for external storage has been GRANTED
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			// Any other request code does nothing here, but the pending state is still cleared
			// below.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			// The request has been handled synchronously, so the pending values are reset and a
			// later callback cannot act on them again.
			mPendingRequestCode = -1;
			mPendingRequestType = -1;
		}
		
// NOT granted; show a permission dialog and request the permission
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// Shown when the user has declined before; the system request is only sent if the user
			// presses OK.
			String msg = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener onClickListener
					= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The system request reuses mPendingRequestCode, so the result comes back
					// through onRequestPermissionsResult with the same code.
					switch (which) {
					// Positive/OK button (Request permission)
						case DialogInterface.BUTTON_POSITIVE:
							// This is called asynchronously. Once the permission is
							// granted, the onRequestPermissionResult method is called.
							ActivityCompat.requestPermissions(Audio319036.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								mPendingRequestCode);
							break;
						
					// Negative/Cancel button
						case DialogInterface.BUTTON_NEGATIVE:
					// Neutral/Back button
						default:
							// Declining clears the pending request, so a stale position is never
							// used later.
							mPendingRequestCode = -1;
							mPendingRequestType = -1;
							break;
					}
				}
			};
			// Dismissing with back or by touching outside also drops the pending request.
			DialogInterface.OnCancelListener onCancelListener
					= new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mPendingRequestCode = -1;
					mPendingRequestType = -1;
				}
			};
			
			showPermissionDialog(msg, onClickListener, onCancelListener);
		}
		else {
			// No explanation is needed, so the system dialog is requested directly and its answer
			// arrives in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMsecs as an
	 * extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.LOAD",
				null, this, Audio319036_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio319036_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMsecs);
		startService(intent);
	}
	
	// Fills the track info fields from a stream status result
	private void setTrackInfoFromResult(AudioItem item, TrackMetadata result) {
		// Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
		// "Tune". With a real result, mTrackInfoShoutcast gets five lines: status, current and
		// unique listeners, peak, maximum and bitrate.
		String shoutcast;
		// Only the instance returned by TrackMetadata.empty() counts as empty, because the
		// comparison is by reference.
		if (result != null && result != TrackMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			// An empty song title leaves the item title alone, with no trailing blank lines.
			if (result.getSongTitle().length() > 0) {
				mTrackInfoTitle = item.title + eol + eol + result.getSongTitle();
			}
			else {
				mTrackInfoTitle = item.title;
			}
			
			// Any non-zero online value counts as online.
			String status = getString(result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners),
					Integer.valueOf(result.uniqueListeners));
			String peakListeners = getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners));
			String maxListeners = getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners));
			String bitrateStr = getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate));
			
			shoutcast = status + eol + listeners + eol + peakListeners + eol
					+ maxListeners + eol + bitrateStr;
		}
		else {
			mTrackInfoTitle = item.title;
			shoutcast = "";
		}
		
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
		// results from this method.
		mTrackInfoShoutcast = shoutcast;
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Clears the task references first so a later cancel of the progress dialog finds nothing to
	 * stop. The dialog work is posted to mHandler, so it runs on the handler's thread whichever
	 * thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		mMetadataTask = null;
		mTrackInfoItem = null;
		
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog also discards the progress dialog, so the next lookup gets a
					// freshly built one from onCreateDialog.
					removeDialog(TRACK_INFO_PROGRESS);
					setTrackInfoFromResult(item, result);
					mTrackInfoScrollY = 0;
					
					// The flag must be set before showDialog, because onPrepareDialog returns
					// without filling any fields while it is false.
					mShowingTrackInfo = true;
					showDialog(TRACK_INFO);
					
					isNewBadUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL shows the plain shuffle icon in the muted color. SHUFFLE keeps the current icon
	 * but tints it with the active color. Any other value resets to the muted plain icon and
	 * returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = mPauseButtonActiveColor;
					break;
				case SHUFFLE:
					color = mToolbarActiveColor;
					break;
				default:
					btn.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(mPauseButtonActiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Applies the mode to both the activity's playlist and the service's copy, updates the button,
     * persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    	Playlist.ShuffleMode currentMode = shuffleMode;
    	
    	if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffleMode;
			// Only switching to SHUFFLE reorders anything; switching back to SEQUENTIAL just
			// changes the field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
    	
		Playlist servicePlaylist = null;
		if (mService != null) {
			servicePlaylist = mService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled only when its order differs from the activity's,
				// or when there is no activity playlist. When both names refer to one object, its
				// order already matches, so it is not shuffled twice.
				boolean shuffle =
						mPlaylist != null ? ! servicePlaylist.hasSameOrder(mPlaylist) : true;
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(currentMode);
		
		// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode turns back with
		// valueOf; commit writes synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", currentMode.name());
				editor.commit();
			}
		}
		
		// Menu callers pass null, so only the button path shows a toast.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
    }
	
	/**
	 * OFF shows the repeat icon in the muted color. ONE_TRACK shows the repeat-one icon in the
	 * active color. ALL_TRACKS shows the repeat icon, and its final tint is the active color set
	 * at the end. Any other value resets to the muted icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = mPauseButtonActiveColor;
					break;
				case ONE_TRACK:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = mToolbarActiveColor;
					break;
				case ALL_TRACKS:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					btn.setColorFilter(color);
					color = mToolbarActiveColor;
					break;
				default:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(mPauseButtonActiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service is told first, then the playlist field is set, then the button is updated and
	 * the mode is persisted under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		Playlist.RepeatMode currentMode = repeatMode;
    	
		if (mService != null) {
			mService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(currentMode);
    	
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", currentMode.name());
				editor.commit();
			}
		}
    	
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(getString(android.R.string.ok), listener);
		builder.setNegativeButton(getString(android.R.string.cancel), listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only while the service is playing this activity's playlist; in every
	 * other case the play button shows instead, so exactly one of the two is visible when both
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseBtn = isPlaying && isPlayingThisPlaylist();
		
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (showPauseBtn) {
				mPlayButton.setVisibility(View.GONE);
			}
			else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (mPauseButton != null) {
			if (showPauseBtn) {
				mPauseButton.setVisibility(View.VISIBLE);
				
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
    }
	
	/**
	 * True only when the cache service is bound, the url is non-empty and a file exists at the
	 * path the cache service maps it to. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFile(String url) {
		return mCacheService != null && url != null && url.length() > 0
				&& new File(mCacheService.getPath(url)).exists();
	}
	
	/**
	 * Any non-null url that differs from mLastBad7Html counts as new; a null url returns false.
	 */
	private boolean isNewBadUrl(String url) {
		return(url != null && ! url.equals(mLastBad7Html));
	}

	/**
	 * Records the pending request like requestStoragePermission does. OK opens the system write
	 * settings screen for this package, and onActivityResult continues from there with
	 * REQUEST_GRANT_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		mPendingRequestCode = requestCode;
		mPendingRequestType = itemIndex;
		
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Positive/OK button (Request permission)
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri =
								Uri.parse("package:" + "com.fenmeTia.qrbdgfhxhzfdg");
						intent.setData(uri);
						Audio319036.this.startActivityForResult(intent,
								REQUEST_GRANT_WRITE_SETTINGS_PERMISSION);
						break;
				// Negative/Cancel/Back button
					case DialogInterface.BUTTON_NEGATIVE:
				// Neutral button
					default:
						// Cancel or any other button drops the request so onActivityResult has
						// nothing to resume.
						mPendingRequestCode = -1;
						mPendingRequestType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRequestCode = -1;
				mPendingRequestType = -1;
			}
		};
			
		showPermissionDialog(msg, onClickListener, onCancelListener);
	}
	
	// Hands the given playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without a service or a playlist; a service with no playlist simply
		// receives the new one.
		if (mService != null && playlist != null) {
			Playlist servicePlaylist = mService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When both references point to the same object there is nothing to reconcile
				// except the playback state.
				if (servicePlaylist != playlist) {
					// A playlist with different content is not handed to the service, so a foreign
					// playlist keeps playing.
					if (! servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's own index is kept when the item at that index is still the
					// service's current item. Otherwise the current item is looked up in the new
					// playlist, first as an object and then by uri. Example: the service plays uri
					// X, which sits at index 2 in the new list, so index 2 is used.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || ! AudioItem.areSame(
							servicePlaylist.getItem(playlistIndex),
							mService.getCurrentItem()))
					{
						AudioItem serviceItem = mService.getCurrentItem();
						if (serviceItem != null) {
							playlistIndex = playlist.indexOf(serviceItem);
							if (playlistIndex == -1) {
								playlistIndex = playlist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							playlistIndex = -1;
						}
					}
					// An index of -1 means the item was not found, and the new playlist's current
					// index is left unchanged.
					if (playlist.isValidIndex(playlistIndex)) {
						playlist.setCurrentIndex(playlistIndex);
					}
				}
				playlist.playbackState = mService.getPlaybackState();
			}
			// startIndex is reset to 0 each time a playlist is handed over, as in every other
			// place that calls setPlaylist.
			mService.setPlaylist(playlist);
			mService.startIndex = 0;
		}
	}
	
	/**
	 * Empty or null messages are ignored, so callers may pass unresolved text freely.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(msg);
				mToast.show();
			}
		}
	}
	
	/**
	 * -1 means no swatch color: the primary color of the toolbar theme is used then, and if there
	 * is no toolbar theme the previous active color stays. Main controls and time texts take the
	 * active color, while the shuffle and repeat indicators take a dimmer color derived from it.
	 */
	private void applyActiveColor(int vibrantTitleColor) {
		if (vibrantTitleColor == -1) {
			int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbThemeId != 0) {
				Context tbContext = ThemeUtils.getThemedContext(this, tbThemeId);
				vibrantTitleColor = ThemeUtils.getPrimaryColor(tbContext);
				mToolbarActiveColor = vibrantTitleColor;
			}
		}
		else {
			mToolbarActiveColor = vibrantTitleColor;
		}
		
		// Without a toolbar theme the indicators use the same color as the main controls.
		mPauseButtonActiveColor = mToolbarActiveColor;
		int inactiveColor = mToolbarActiveColor;
		ImageView imageView;
		
		int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbThemeId != 0) {
			Context tbContext = ThemeUtils.getThemedContext(this, tbThemeId);
			inactiveColor =
				ThemeUtils.getInactiveColor(tbContext, mToolbarActiveColor);
			mPauseButtonActiveColor = inactiveColor;
		}
		
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(mToolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(mToolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mToolbarActiveColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mToolbarActiveColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(mToolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(mToolbarActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(mPauseButtonActiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(mPauseButtonActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mToolbarActiveColor);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones only, the device has a phone radio. Each
	 * failure shows its own long toast. On success SetRingtoneService does the work, and it
	 * reports back through broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setAsSound(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (mPlaylist != null) {
				AudioItem item =
					mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeText = getTypeName(type);
						int nameId = R.string.unable_to_set_live_stream;
						Toast.makeText(this,
								getString(nameId, typeText), Toast.LENGTH_LONG).show();
					}
					else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						int id = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
					else {
					// Set the sound in the background
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
								mPlaylist.folder);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					int id = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
			else {
				int id = R.string.error_no_playlist;
				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeText = getTypeName(type);
			int id = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(id, typeText),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; if the layout lacks it, the call does nothing.
	 */
	private void setTotalTimeText(String text) {
		if (mTotalTimeText == null) {
			mTotalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (mTotalTimeText != null) {
			mTotalTimeText.setText(text);
		}
	}

	/**
	 * The current index is set first, so the playlist given to the service already points at the
	 * chosen track. Nothing starts unless the adapter has an item there and the service is bound.
	 */
	private void playTrack(int position) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
		AudioItem item =
			adapter != null ? adapter.getItem(position) : null;
		if (item != null && mService != null) {
			mService.setPlaylist(mPlaylist);
			mService.startIndex = 0;
			mService.setAutoPlay(false);
			
			// The play intent is sent with startService, so playback is not tied to this
			// activity's binding; TRACK_INDEX tells the service which track to play.
			Intent intent = new Intent(mService.getPlayAction(), null,
					this, mService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Dropping the title view reference makes updateSeekBarState reload the now-playing
			// text from the service.
			mTitleText = null;
			// If the service connection has dropped, it is bound again with the same intent, and
			// onServiceConnected refreshes the seek bar once the bind completes.
			if (! mPlayerServiceBound) {
				mIsServiceStarting = true;
				bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarState();
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (mCurrentTimeText == null) {
			mCurrentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (mCurrentTimeText != null) {
			mCurrentTimeText.setText(text);
		}
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass only those types.
	 */
	private String getTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}
	
	/**
	 * The text is stored in mStatusText, so it survives recreation through the saved state and the
	 * Stopped handler can compare it with the no_track placeholder.
	 */
	private void setTrackTitle(String msg) {
		mStatusText = msg;
		
		if (mTitleText == null) {
			mTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (mTitleText != null) {
			mTitleText.setText(msg);
		}
	}
	
	/**
	 * Builds a playlist shell with the fixed ID, the saved modes and this class name, and parks it
	 * with the manager before starting it. The intent names the resource arrays to expand from and
	 * asks for a save afterwards. The answer comes as PLAYLIST_EXPANDED or ERROR, and both stop
	 * the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio319036_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio319036/playlist_800052_703316_319036";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist playlist = builder.build();
		Audio319036_PlaylistManager.setCurrentPlaylist(playlist);
		
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319036_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319036_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319036_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319036_track_types);
		
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio319036_playlist.json");
		
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * The first call creates the adapter; later calls only swap the playlist into it, so the
	 * adapter and its listeners stay in place.
	 */
	private void refreshList() {
		if (mRecycler == null) {
			return;
		}
		if (mRecycler.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, mPlaylist,
									R.layout.audio_list_row_audio319036);
			mRecycler.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) mRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		
		// Restores the scroll position that saveListIndex stored, defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX, 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(index);
			}
		}
		
		// A pending autoplay starts track 0 only when the service is stopped, or paused on another
		// playlist, so a paused track of this playlist is not restarted. The flag is cleared
		// either way.
		if (mStartPlaybackPending && mPlaylist != null && mService != null) {
			boolean playingPlaylist =
					mPlaylist.matches(mService.getPlaylist());
			if (mService.isStopped()
					|| (mService.isPaused() && ! playingPlaylist))
			{
				playTrack(0);
			}
			mStartPlaybackPending = false;
		}
	}
	
	/**
	 * A named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private file that saveListIndex writes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity",
				MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode, defaulting to OFF. valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant. The playlist, service and OFF fallbacks apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}
		else {
			result = null;
		}
		if (result == null) {
			if (mPlaylist != null) {
				return mPlaylist.repeatMode;
			}
			if (mService != null) {
				return mService.getRepeatMode();
			}
			result = Playlist.RepeatMode.OFF;
		}
		
		return result;
	}
	
	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName =
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		else {
			result = null;
		}
		if (result == null) {
			if (mPlaylist != null) {
				return mPlaylist.shuffleMode;
			}
			if (mService != null) {
				return mService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Saves the first fully visible row, the playlist's playback state and its current index;
	 * NO_POSITION, for example with an empty list, is stored as 0.
	 */
	private void saveListIndex() {
		if (mLayoutManager != null) {
			int position =
				mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, position);
					if (mPlaylist != null) {
						String playbackState = mPlaylist.playbackState.name();
						editor.putString(PLAYER_STATE, playbackState);
						
						int currentIndex = mPlaylist.getCurrentIndex();
						editor.putInt(CURRENT_TRACK, currentIndex);
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when both objects exist and the service's playlist matches this one; most controls
	 * use it to decide between sending commands to the service and changing the local playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return mService != null && mPlaylist != null
				&& mPlaylist.matches(mService.getPlaylist());
	}
	
	/**
	 * The text is forced visible so it is not left hidden when blinking stops halfway through a
	 * cycle.
	 */
	private void stopBlinking() {
		if (mBlinkController != null && mCurrentTimeText != null) {
			mBlinkController.stop();
			mCurrentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Before API 23 the permission is granted at install time, so only newer systems ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * A device without a TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager manager =
			(TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Expanding the action view shows the refresh progress. Before the menu exists the request is
	 * remembered, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
			mStartProgressWhenActionReady = false;
		}
		else {
			mStartProgressWhenActionReady = true;
		}
	}
	
	/**
	 * Returns the bar to 0 and the time text to 0:00, looking up the bar if it has been dropped.
	 */
	private void resetSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Clearing the deferred flag keeps a later onCreateOptionsMenu from starting an animation that
	 * was already finished.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
		}
		mStartProgressWhenActionReady = false;
	}

	/**
	 * Enables the bar only while the service plays this playlist. Once the service is prepared,
	 * the bar's maximum is the track duration, the times are refreshed and the once-a-second
	 * updater starts if playing. The seek listener is installed on each call.
	 */
	private void updateSeekBarState() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mService != null && isPlayingThisPlaylist()) {
				mSeekBar.setEnabled(true);
				// Before the service is prepared no duration is known, so the bar just sits at 0.
				if (mService.isPrepared()) {
					mSeekBar.setMax(mService.getDuration());
					// The title is only reloaded after the view reference was dropped, for example
					// by playTrack or onStop.
					if (mTitleText == null) {
						String title = mService.getNowPlayingText();
						setTrackTitle(title);
					}
					String text;
					int position = mService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						mSeekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					position = mService.getDuration();
					text =
							position != -1 ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(text);
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				}
				else {
					mSeekBar.setProgress(0);
				}
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						// Only changes made by the user seek, and only on this playlist; the time
						// text follows the thumb in either case.
						if (fromUser && mService != null) {
							if (isPlayingThisPlaylist()) {
								mService.seekTo(progress);
							}
							
							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(mService.isPlaying());
			}
			else {
				mSeekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static setter rather than the intent; a
	 * PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.action.SAVE",
				null, this, Audio319036_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio319036_playlist.json");
		
		Playlist playlist = mPlaylist;
		Audio319036_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void startBlinking() {
		if (mBlinkController != null) {
			mBlinkController.start();
		}
	}
	
	/**
	 * Both indicators are driven from the stored modes rather than from the service.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Called when a row of the PlaylistAdapter is clicked
	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		String type = getEventName();
		String category = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's item ID is the playlist position, which onContextItemSelected reads back;
		// the group tells which action was chosen.
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				int id = R.string.audio_context_menu_track_info;
				menu.add(PLAYLIST_ITEM, position, NONE, id);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (mRingtoneEnabled && hasPhoneService()) {
				int id = R.string.audio_context_menu_ringtone;
				menu.add(SET_AS_RINGTONE, position, NONE, id);
			}
			if (mNotificationEnabled) {
				int id = R.string.audio_context_menu_notification_sound;
				menu.add(SET_AS_NOTIFICATION_SOUND, position, NONE, id);
			}
			if (mAlarmEnabled) {
				int id = R.string.audio_context_menu_alarm_sound;
				menu.add(SET_AS_ALARM_SOUND, position, NONE, id);
			}
			if (mShareEnabled) {
				int id = R.string.audio_context_menu_share;
				menu.add(SHARE_LINK, position, NONE, id);
			}
			// Download entries appear only for cacheable items that are not live streams while the
			// cache service is bound. A download in progress offers cancel, a saved file offers
			// delete, and any other state offers download.
			if (item != null && item.isCacheable() && ! item.type.isLiveStream()
					&& mCacheServiceBound && mCacheService != null)
			{
				CacheItem cacheItem = mCacheService.getItem(item.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CANCEL_DOWNLOAD, position, NONE, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.saved) {
					menu.add(DELETE, position, NONE, R.string.audio_context_menu_delete_download);
				}
				else {
					menu.add(DOWNLOAD, position, NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319036_activity_title);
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
		return sActivityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		if (requestCode == REQUEST_GRANT_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (mPendingRequestCode != -1 && mPendingRequestType != -1) {
					requestStoragePermission(mPendingRequestCode, mPendingRequestType);
				}
			}
			else {
				mPendingRequestCode = -1;
				mPendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (mService != null) {
						mService.setPlaylist(mPlaylist);
						mService.startIndex = 0;
						
						Intent intent = new Intent(mService.getPlayAction(), null,
								this, mService.getClass());
						int trackNumber =
								mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
								trackNumber);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						String type = getEventName();
						String category = getActivityTitleForAnalytics();
					}
					break;
				
				case R.id.pause:
					if (mService != null) {
						Intent intent = new Intent(mService.getPauseAction(), null,
								this, mService.getClass());
						startService(intent);
					}
					break;
				
				case R.id.stop:
					if (mService != null) {
						Intent intent = new Intent(mService.getStopAction(), null,
								this, mService.getClass());
						startService(intent);
					}
					break;
				
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(mService.getPrevAction(), null,
								this, mService.getClass());
						startService(intent);
					}
					else if (mPlaylist != null) {
						mPlaylist.previous();
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						int id = R.string.error_no_playlist;
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
					break;
				
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(mService.getNextAction(), null,
								this, mService.getClass());
						startService(intent);
					}
					else if (mPlaylist != null) {
						mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						int id = R.string.error_no_playlist;
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
					break;
				
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode track = getShuffleMode();
					if (track == Playlist.ShuffleMode.SEQUENTIAL) {
						String msg = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
					}
					else {
						String msg = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
					}
					break;
				
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
					// each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							String msg = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
							break;
						case ONE_TRACK:
							msg = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
							break;
						case ALL_TRACKS:
							msg = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, msg);
							break;
						default:
							break;
					}
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		int type = item.getGroupId();
		switch (type) {
			// Only the item is recorded here; showing the progress dialog makes onPrepareDialog
			// start the actual lookup.
			case PLAYLIST_ITEM:
				if (mPlaylist != null) {
					AudioItem playlistItem = mPlaylist.getItem(id);
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						mTrackInfoItem = playlistItem;
						showDialog(TRACK_INFO_PROGRESS);
					}
				}
				break;
			
			// If write settings are already allowed, the chain goes straight to the storage
			// permission; otherwise the settings screen comes first and onActivityResult resumes
			// the chain.
			case SET_AS_RINGTONE:
				if (mRingtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, id);
					}
				}
				break;
			
			case SET_AS_NOTIFICATION_SOUND:
				if (mNotificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION,
								id);
					}
				}
				break;
			
			case SET_AS_ALARM_SOUND:
				if (mAlarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ALARM, id);
					}
				}
				break;
			
			case SHARE_LINK:
				if (mShareEnabled) {
					Intent shareIntent = null;

				// Try to get the share text for the specified item
					if (mPlaylist != null) {
						AudioItem playlistItem = mPlaylist.getItem(id);
						if (playlistItem != null) {
							// The share text for this row comes from getListeningToText, with the
							// app name as a fallback when it is empty.
							String msg = getListeningToText(playlistItem);
							if (msg.length() == 0) {
								String appName =
										ResourceUtils.getAppName(this,
												mShareTextResId);
								msg = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							int errorId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
					} else {
						int errorId = R.string.error_no_playlist;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					
				// If the share intent was set up above, start the activity
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// A bound cache service is called directly. Otherwise the cache service is started
			// with a DOWNLOAD intent whose AUTOPLAY extra matches the last argument of the direct
			// call.
			case DOWNLOAD_AND_PLAY:
				if (mPlaylist != null) {
					AudioItem downloadItem =
							mPlaylist.getItem(id);
					if (downloadItem != null && downloadItem.isCacheable()
							&& ! downloadItem.type.isLiveStream())
					{
						if (mCacheService != null) {
							mCacheService.download(downloadItem.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									downloadItem.uri);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
						}
						
						String event = getEventName();
						String category = getActivityTitleForAnalytics();
					}
				}
				break;

			case DOWNLOAD:
				if (mPlaylist != null) {
					AudioItem downloadItem =
							mPlaylist.getItem(id);
					if (downloadItem != null && downloadItem.isCacheable()
							&& ! downloadItem.type.isLiveStream())
					{
						if (mCacheService != null) {
							mCacheService.download(downloadItem.uri, false, false);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									downloadItem.uri);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD:
				if (mPlaylist != null && mCacheService != null) {
					AudioItem downloadItem =
							mPlaylist.getItem(id);
					if (downloadItem != null) {
						mCacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;

			case PLAY:
			case RESUME:
				playTrack(id);
				
				String event = getEventName();
				String category = getActivityTitleForAnalytics();
				break;

			case PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (mService != null && mPlaylist != null
						&& isPlayingThisPlaylist() && mPlaylist
						.isCurrentIndex(id)) 
				{
					mService.startIndex = 0;
					mService.setAutoPlay(false);
					Intent pauseIntent =
						new Intent(
							mService.getPauseAction(), null,
							this, mService.getClass());
					startService(pauseIntent);
				}
				break;
			
			case STOP:
				if (mService != null && mPlaylist != null
						&& isPlayingThisPlaylist() && mPlaylist
						.isCurrentIndex(id)) 
				{
					mService.startIndex = 0;
					mService.setAutoPlay(false);
					Intent stopIntent =
						new Intent(
							mService.getStopAction(), null,
							this, mService.getClass());
					startService(stopIntent);
				}
				break;
				
			case REPLAY_CURRENT:
				// For the active track the service seeks to 0 and the stored progress is reset.
				// For other tracks only the cache service's stored progress is reset. The rows are
				// redrawn when either branch ran.
				if (mService != null && mPlaylist != null) {
					boolean updated = false;
					boolean activeStream = isPlayingThisPlaylist() && mPlaylist
						.isCurrentIndex(id);
					if (activeStream) {
						mService.startIndex = 0;
						mService.setAutoPlay(false);
						mService.seekTo(0);
						if (mCacheService != null) {
							mCacheService.setProgress(mPlaylist.getUri(id), 0);
						}
						updated = true;
					}
					else if (mCacheService != null) {
						mCacheService.setProgress(mPlaylist.getUri(id), 0);
						updated = true;
					}
					
					if (updated) {
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE:
				if (mPlaylist != null) {
					AudioItem downloadItem =
							mPlaylist.getItem(id);
					if (downloadItem != null) {
						// Deletes through the bound cache service, or with a DELETE intent when it
						// is not bound.
						if (mCacheService != null) {
							mCacheService.deleteCachedFile(downloadItem.uri);
						}
						else {
							Intent cacheIntent = new Intent(
								"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									downloadItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
				
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UI static objects first
		setToolbarTitle(R.string.Audio319036_activity_title);
		
		// NO_ID keeps the id declared on the inflated layout's root, which onToolbarSwatchReady
		// later finds as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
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
		
		mRecycler = (RecyclerView) findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		
		mLayoutManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(mLayoutManager);
		if (mShareTextResId == -1) {
			mShareTextResId = ResourceUtils.getAppNameResId(this);
		}
		
		boolean returningFromSleep = false;
		if (savedInstanceState != null) {
			mShowingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mTrackInfoItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running when the state was saved marks this start as a return from
			// sleep.
			if (mTrackInfoItem != null) {
				returningFromSleep = true;
			}
			
			mTrackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			
			mStartProgressWhenActionReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		mStartPlaybackPending = false;
		
		// When no load is running, expandable playlists are loaded from the saved file and arrive
		// later by broadcast, while others are built from the resource arrays and shown at once.
		// When a load is already running, only the flags are recomputed on a fresh start, and the
		// refresh animation resumes if the manager is expanding.
		if (! Audio319036_PlaylistManager.isLoading(this)) {
			boolean expandable =
					Playlist.isExpandable(this, R.array.Audio319036_track_types,
							R.array.Audio319036_track_files);
			mPlaylistIsExpandable = expandable;
			
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				
				// One day is 86,400,000 ms, which still fits in an int before widening to long.
				long quickLoadThreshold = 24 * 60 * 60 * 1000;  // 1 day
				
			// Load without an age limit while track info is being restored
				if (mShowingTrackInfo || returningFromSleep) {
					quickLoadThreshold = 0;
				}
				loadPlaylist(quickLoadThreshold);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio319036/playlist_800052_703316_319036";
				builder = builder.fromResources(this, R.array.Audio319036_track_files,
							R.array.Audio319036_track_titles,
							R.array.Audio319036_track_descriptions,
							R.array.Audio319036_track_types);
				
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				mPlaylist = builder.build();
				
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				boolean expandable =
						Playlist.isExpandable(this, R.array.Audio319036_track_types,
								R.array.Audio319036_track_files);
				mNeedRefreshAction = expandable;
				mPlaylistIsExpandable = expandable;
			}
			if (Audio319036_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			mLastRotation = display.getRotation();
		}
		
		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyActiveColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO:
				mTrackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				
				android.support.v7.app.AlertDialog.Builder trackBuilder =
						builder.setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView);
				
				trackBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowingTrackInfo = false;
					}
				});
				trackBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mShowingTrackInfo = false;
					}
				});
				Dialog trackInfoDialog = trackBuilder.create();
				
				return trackInfoDialog;
			case TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The task is cancelled and the dialog removed only when a lookup is running;
				// removal makes the next show build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mMetadataTask != null) {
							mMetadataTask.cancel(true);
							mMetadataTask = null;
							mTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS);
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
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		if (mIsShareMenuShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (mNeedRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				startRefreshAnimation();
			}
		}
		else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		mBlinkController.stop();
		
		if (mMetadataTask != null) {
			mMetadataTask.cancel(true);
			mMetadataTask = null;
		}
		mTrackInfoItem = null;
		mService = null;
	}

	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true. The shuffle cases leave handled false, so those items also
		// reach the base class.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				int resId = R.string.no_current_track;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded playlist arrives.
				saveListIndex();
				expandPlaylist();
				
				String type = getEventName();
				String category = getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.share:
				String listeningTo = "";
				
			// Build listening to string from current item
				if (mService != null && mService.isPrepared()) {
					String title = mService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& ! title.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = mService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					AudioItem currentItem = mPlaylist.getCurrentItem();
					listeningTo = getListeningToText(currentItem);
				}
				
			// Provide a simple message if no item is currently active
				if (listeningTo.length() == 0) {
					String appName =
							ResourceUtils.getAppName(this, mShareTextResId);
					listeningTo = getString(R.string.listening_to, appName);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				
				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
				
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
				
			case R.id.stop:
				if (mService != null) {
					Intent stopIntent =
						new Intent(
							mService.getStopAction(), null,
							this, mService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			
			default:
				break;
		}
		
		if (handled) {
			return true;
		}
		else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		saveListIndex();
		mIsRetainedForConfigChange = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// If the track info dialog is going to be displayed again, setup all
		// fields, otherwise, this function will return before doing anything.
		if (id == TRACK_INFO) {
			if (! mShowingTrackInfo || mTrackInfoView == null) {
				return;
			}
			
			TextView textView;
			View headingView;
			View lineView;

			textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String trackTitle;
				if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
					trackTitle = mTrackInfoTitle;
				}
				else {
					trackTitle = getString(R.string.track_has_no_title);
				}
				textView.setText(trackTitle);
			}
			
			headingView = mTrackInfoView.findViewById(R.id.artist_heading);
			lineView = mTrackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
			boolean hasValue = mTrackInfoArtist != null && mTrackInfoArtist.length() > 0;
			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoArtist);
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
			headingView = mTrackInfoView.findViewById(R.id.album_heading);
			lineView = mTrackInfoView.findViewById(R.id.album_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
			hasValue = mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0;
			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoAlbum);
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
			headingView = mTrackInfoView.findViewById(R.id.year_heading);
			lineView = mTrackInfoView.findViewById(R.id.year_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
			hasValue = mTrackInfoYear != null && mTrackInfoYear.length() > 0;
			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoYear);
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
			headingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
			hasValue = mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0;
			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoShoutcast);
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
			headingView =
				mTrackInfoView.findViewById(R.id.description_heading);
			lineView = mTrackInfoView.findViewById(R.id.description_line);
			textView =
				(TextView) mTrackInfoView.findViewById(R.id.description_text);
			hasValue =
				mTrackInfoDescription != null && mTrackInfoDescription.length() > 0;
			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(mTrackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView =
							(ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								// Posted so the scroll runs after the dialog has laid out its
								// content; otherwise the offset would be lost.
								scrollView.scrollTo(0, mTrackInfoScrollY);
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
		else if (id == TRACK_INFO_PROGRESS) {
			final AudioItem item = mTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose url matches mLastBad7Html skips the lookup and shows the
					// info with empty metadata.
					boolean unknownUrl = isNewBadUrl(item.uri);
					if (unknownUrl) {
						mTrackInfoItem = item;
						
						StreamMetadataTask downloader = new StreamMetadataTask(new Audio319036MetadataListener(this, item));
						mMetadataTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}
					
					TrackMetadata trackResult = TrackMetadata.empty();
					showTrackInfo(item, trackResult);
					return;
				}
				
				mTrackInfoItem = item;
				
				TrackInfoListener metadataListener = new Audio319036TrackInfoListener(this, item);
				
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					mMetadataTask = assetTask;
					
					try {
						String fileName = item.uri;
						String folder = mPlaylist != null ? mPlaylist.folder : null;
						// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
						// empty folder uses the uri as is.
						if (folder != null && ! "".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						return;
					}
					catch (IOException ex) {
						// If the asset cannot be opened, the lookup state is cleared and the info
						// is still shown through a posted task.
						ex.printStackTrace();
						mMetadataTask = null;
						mTrackInfoItem = null;
						if (mHandler != null) {
							mHandler.post(new Audio319036ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				
				StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
				mMetadataTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}
			
			// Without an item there is nothing to look up, so an error task is posted.
			if (mHandler != null) {
				mHandler.post(new Audio319036TrackInfoErrorTask(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		SubMenu sub;
		
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId =
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem =
					sub.findItem(resId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem modeItem = sub.findItem(resId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			final int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingRequestType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingRequestType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case REQUEST_ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingRequestType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		
		// For all requests ...
		mPendingRequestCode = -1;
		mPendingRequestType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (mPlaylistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio319036_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long minSavedAgeMsecs = 24 * 60 * 60 * 1000;
				loadPlaylist(minSavedAgeMsecs);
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
		mIsRetainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		AudioItem trackInfoItem = mTrackInfoItem;
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", mLastBad7Html);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady",
			mStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
    protected void onStart() {
		super.onStart();
		
		mPlayerType = PodcastPreferences.getPlayerType(this);
		
		if (! mPlayerServiceBound && ! mIsServiceStarting) {
			mIsServiceStarting = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! mCacheServiceBound) {
			// The flag holds bindService's return value, so it is true from the moment binding
			// starts; onStop relies on it to unbind.
			mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (mReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mReceiver = new AudioServiceReceiver();
			if (mReceiver != null) {
				registerReceiver(mReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) {
				registerReceiver(mRingtoneReceiver, filter);
			}
		}
		
		if (mPlaylistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null) {
				registerReceiver(mPlaylistReceiver, filter);
			}
		}
		updateSeekBarState();
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		
		if (mPlaylistIsExpandable) {
			if (! Audio319036_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		
		if (mPlayerServiceBound || mIsServiceStarting) {
			unbindService(mServiceConnection);
			mPlayerServiceBound = false;
			mIsServiceStarting = false;
		}
		if (mCacheServiceBound) {
			unbindService(mCacheServiceConnection);
			mCacheServiceBound = false;
		}
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistReceiver != null) {
			unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}
		
		mTitleText = null;
		mSeekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
		if (vibrantColor != -1) {
			mToolbarColor = vibrantColor;

			LinearLayout audioControlsBox =
					(LinearLayout) findViewById(R.id.music_controls);
			if (audioControlsBox != null) {
				audioControlsBox.setBackgroundColor(mToolbarColor);
			}
		}
		
		applyActiveColor(vibrantTitleColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED replace mPlaylist with the manager's playlist, reapply the stored
		 * modes, sync the service and redraw. NOT_LOADED starts an expansion. ERROR parses the
		 * status name with valueOf and stops the animation for expansion errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// The check must run before mPlaylist is replaced, because it compares against the
				// old playlist. It is true only when a service exists and its playlist is missing
				// or matches the old one, which makes the later call on mService valid.
				boolean svcPlaylistMatchesOld = true;
				if (mService == null
						|| (mService.getPlaylist() != null
								&& ! mService.getPlaylist().matches(mPlaylist)))
				{
					svcPlaylistMatchesOld = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				
				Playlist playlist;
				playlist = Audio319036_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = playlistMode;
					syncServicePlaylist(mPlaylist);
					
					refreshList();
					updateModeIndicators();
					
					// A freshly loaded playlist is written back at once, which the EXPANDED branch
					// leaves to the manager's save-after-expanding option.
					savePlaylistToFile();
					
					if (svcPlaylistMatchesOld) {
						mService.setPlaylist(mPlaylist);
						mService.startIndex = 0;
					}
					
					isProgressTraceOn();
					updateSeekBarState();
					isDebugTraceOn();
					// Restarts blinking when the new playlist is the one the service has paused
					// on.
					if (mService != null && isPlayingThisPlaylist()
							&& mService.getPlaybackState()
								== AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCacheTraceOn();
				}
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean svcPlaylistMatchesOld = true;
				if (mService == null
						|| (mService.getPlaylist() != null
								&& ! mService.getPlaylist().matches(mPlaylist)))
				{
					svcPlaylistMatchesOld = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				
				Playlist playlist;
				playlist = Audio319036_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = playlistMode;
					syncServicePlaylist(mPlaylist);
					
					refreshList();
					updateModeIndicators();
					
					if (svcPlaylistMatchesOld) {
						mService.setPlaylist(mPlaylist);
						mService.startIndex = 0;
					}
					isCacheTraceOn();
				}
				
				stopRefreshAnimation();
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319036.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String text =
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context sender, Intent intent) {
			isCacheTraceOn();
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service plays this activity's playlist. State
		 * changes update the title, buttons, seek bar and blinking, then redraw the rows.
		 * Position, now-playing text and error broadcasts update only their own views.
		 */
		@Override
		public void onReceive(Context sender, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				int playerType =
					intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (mService != null) {
							setTrackTitle(mService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// After a stop the title is blanked unless it already shows the no_track
					// placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (mStatusText != null
								&& ! mStatusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						isProgressTraceOn();
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int position =
						intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
					return;
				}
				isDebugTraceOn();
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTraceOn();
				String text = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. A stopped service with a real title
				// blanks the title instead, matching the Stopped handler.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (mService != null
						&& mService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& mStatusText != null
						&& ! mStatusText.equals(
							getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String error =
					intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				// The service's error message replaces the track title.
				if (error != null) {
					setTrackTitle(error);
				}
				return;
			}
		}
	}

	// Brings the cache state of the playlist items in line with the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute. The task reads this activity's playlist and services once,
		 * from the background thread.
		 */
		Audio319036 activity;

		@Override
		protected void onCancelled() { }
		
		/**
		 * Brings cache states in line with the player. Items whose cached file is gone lose their
		 * saved flag, queued downloads resume when allowed, and other items marked as playing or
		 * streaming go back to STOPPED. The player's current item gets STREAMING, PLAYING or
		 * PAUSED. Without a player, only the saved flags are cleaned. The loops check isCancelled,
		 * so onStop ends them early.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.mPlaylist;
			AudioCacheService cache = activity.mCacheService;
			AudioService player = activity.mService;
			boolean updated = false;
			
			if (playlist != null
					&& cache != null)
			{
				boolean deleteStale = NetworkUtils.isCacheAvailable();
				boolean resumeQueued = NetworkUtils.isDownloadAllowed();
				
				if (player != null) {
					AudioItem primaryStreamingItem;
					boolean playingThisPlaylist =
						playlist
							.matches(player.getPlaylist());
					if (playingThisPlaylist) {
						primaryStreamingItem =
							player.getCurrentItem();
					}
					else {
						// When another playlist is playing, every item is compared against an
						// empty item, so sameItem is false and any stale playing states are reset.
						primaryStreamingItem = AudioItem.empty();
					}
					
					int size = playlist.size();
					for (int index = 0;
							index < size && ! isCancelled();
							++index)
					{
						AudioItem item =
						playlist.getItem(index);
						if (item != null) {
							String itemUrl = item.uri;
							boolean sameItem = item.matches(primaryStreamingItem);
							
							if (cache.containsItem(itemUrl)) {
								CacheItem cacheItem =
									cache.getItem(itemUrl);
								// The saved flag is cleared only when deleteStale is on and the
								// cached file is gone; in every other case it survives.
								if (cacheItem.saved
										&& deleteStale && ! activity.isCachedFile(itemUrl))
								{
									cache
										.setSaved(itemUrl, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								
								if (resumeQueued
										&& state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable()
											&& ! item.type.isLiveStream())
									{
										cache
											.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
								{
									if (! playingThisPlaylist || ! sameItem) {
										cache
											.setStatus(itemUrl,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							
							if (playingThisPlaylist && sameItem) {
								CacheItem.CacheState playerState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									}
									else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current item that is neither playing nor paused keeps
									// whatever state the cache service holds.
									if (! player.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheState.PAUSED;
								}
								cache.setStatus(itemUrl, playerState);
								updated = true;
							}
						}
					}
				}
				else {
					int size = playlist.size();
					for (int index = 0;
							index < size && ! isCancelled();
							++index)
					{
						AudioItem item =
						playlist.getItem(index);
						if (item != null) {
							String itemUrl = item.uri;
							if (cache.containsItem(itemUrl)
									&& cache.getItem(itemUrl).saved
									&& deleteStale && ! activity.isCachedFile(itemUrl))
							{
								cache
									.setSaved(itemUrl, false);
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.mPlaylist != null) {
				AudioCacheService cacheService = activity.mCacheService;
			}
			
			return new Boolean(updated);
		}
		
		/**
		 * Runs on the main thread and redraws the rows only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean updated) {
			if (! isCancelled() && updated && activity.mRecycler != null) {
				RecyclerView.Adapter adapter =
					activity.mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
