/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService and per-track downloads through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or, when expandable, loaded and expanded by
 * Audio320350_PlaylistManager. The manager reports back through broadcasts, and the result is
 * handed to the service by syncServicePlaylist. Service state reaches the screen as broadcasts
 * that update the seek bar, the play/pause buttons and the blinking time label. Binding and
 * receiver registration happen in onStart and are undone in onStop, while shuffle and repeat
 * choices live in a private preferences file.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every row tap and long press comes back through
 * onItemClick and onCreateContextMenu with the row position.
 */
public class Audio320350 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Returned as the analytics activity type by getActivityTypeForAnalytics.
	 */
	private static final String
		sActivityType = "Audio";
	private static boolean
		sFirstRun = true;

	/**
	 * Shared across instances; isParentReachable asks it whether a parent activity can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Bundle key under which pendingItem is parcelled in onSaveInstanceState and read back in
	 * onCreate, so a track-info fetch in progress survives recreation.
	 */
	private static final String
		GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it or
	 * starts the fetch behind it.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * The three sound codes serve two roles: as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound to set, and as pendingRequestCode values
	 * that requestStoragePermissionAndSet maps to a RingtoneManager type.
	 */
	private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_AS_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int SET_AS_ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the stored sound request. It must differ from the three permission codes above.
	 */
	private static final int SET_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Context menu group ids. Each entry's item id carries the track position, so the group is the
	 * only thing onContextItemSelected can switch on, and these values must stay distinct from one
	 * another.
	 */
	private static final int AUDIO_RINGTONE_CONTEXT_MENU_GROUP = 1;
	private static final int AUDIO_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
	private static final int AUDIO_ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
	private static final int AUDIO_SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int AUDIO_INFO_CONTEXT_MENU_GROUP = 6;
	private static final int AUDIO_DOWNLOAD_CONTEXT_MENU_GROUP = 11;
	private static final int AUDIO_DOWNLOAD_NO_PLAY_CONTEXT_MENU_GROUP = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
	private static final int AUDIO_PLAY_CONTEXT_MENU_GROUP = 14;
	private static final int AUDIO_RESTART_CONTEXT_MENU_GROUP = 15;
	private static final int AUDIO_PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int AUDIO_STOP_CONTEXT_MENU_GROUP = 17;
	private static final int AUDIO_RESET_PROGRESS_CONTEXT_MENU_GROUP = 18;
	private static final int AUDIO_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP = 19;

	/**
	 * Background colour of the controls bar, taken from onToolbarSwatchReady when it is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the track title by setTrackTitle; saved in the bundle and shown again in
	 * onCreate, and compared against the no-track string by the service receiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the bindService result in onStart and by the cache connection callbacks; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Receivers are created and registered in onStart only when null and are unregistered and
	 * nulled in onStop, so each one is registered at most once per start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background cache reconciliation started when the cache service connects; cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, restored after rotation and reset to 0 each
	 * time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Field texts for the track info dialog, written by fillTrackInfo and kept in the bundle so
	 * the dialog can be refilled after recreation. An empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose information is being fetched. When non-null after recreation, onCreate treats the
	 * start as a configuration change and onPrepareDialog restarts the fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * Task fetching info for pendingItem; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask currentTask;
	/**
	 * Stream uri for which no new status is fetched: hasNewStatus returns false when a uri equals
	 * it, and the info dialog then shows the item without stream metadata. Saved under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable marks a playlist that comes from the playlist manager rather than
	 * straight from resources; startPlaybackPending is consumed by the service connection and
	 * refreshPlaylistView; retainedForConfigChange is set when the instance is retained and
	 * cleared in onPause.
	 */
	private boolean
		playlistExpandable, startPlaybackPending, retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, held only while refreshEnabled; updateRefreshVisibility and hideRefresh
	 * expand or collapse its action view as a busy indicator.
	 */
	private MenuItem
		refreshMenuItem;
	/**
	 * refreshAnimating records that the busy indicator was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it; refreshEnabled decides whether the refresh item stays in
	 * the menu. Both are kept in the bundle.
	 */
	private boolean
		refreshAnimating, refreshEnabled;
	/**
	 * True while the track info dialog should be shown; cleared by its OK and cancel handlers, and
	 * used by onPrepareDialog as the signal to fill it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask pendingLoader;
	private SeekBar seekBar;
	/**
	 * Views looked up lazily by the setters; trackTitleView is also nulled in playTrackAt and
	 * onStop so updateSeekBar re-reads the now-playing text.
	 */
	private TextView
			currentTimeView, totalTimeView, trackTitleView;
	private ImageButton
			playButton, pauseButton;

	/**
	 * String resource for the app name used in share fallbacks; -1 until onCreate fills it.
	 */
	int shareTextResId = -1;
	/**
	 * Sound request waiting on a permission: the code selects ringtone, notification or alarm, and
	 * the type field actually holds the track index. -1 in either means nothing is pending.
	 */
	private int
		pendingRequestCode = -1,
		pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType
		playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colours until applyThemeColors replaces them from the theme or toolbar swatch;
	 * every indicator tint reads these.
	 */
	private int
		activeColor = -536870913, inactiveColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches that gate both the context menu entries and their handlers; all start false
	 * here.
	 */
	private boolean
		ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = false,
		shareMenuShown = false;
	/**
	 * Which visibility the blinker applies next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Receives the AudioService instance and reconciles playlists. If the service has no tracks it
	 * is given this one; if it already holds a matching playlist, the activity adopts the
	 * service's instance so both share one current index and state. A non-matching playlist in the
	 * service is left untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder _binder = (ServiceBinder)service;
			audioService = (AudioService)_binder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so on this first pass the seek bar
			// reflects whatever the service held when it connected.
			updateSeekBar();
			// A service that is already paused when the activity connects starts the time label
			// blinking immediately, since no Paused broadcast will arrive for it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist _audioPlaylist = audioService.getPlaylist();
					if (_audioPlaylist == null || _audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(_audioPlaylist)) {
						// Replacing the local reference and the adapter's playlist with the
						// service's instance means later index and state changes by the service
						// are visible to the list without copying.
						playlist = _audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter _adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (_adapter != null) _adapter.setPlaylist(_audioPlaylist);
					}
					// Playback requested before the service connected starts here, from track 0,
					// and the flag is cleared so refreshPlaylistView does not start it again.
					if (startPlaybackPending) {
						playTrackAt(0);
						startPlaybackPending = false;
					}
				}
			}
			// Indicators are redrawn after the service is known, because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			updateModeIndicators();
		}
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects it queues the activity's cache data file and then starts
	 * CacheSyncTask. The task reads audioCacheService, so it has to start after the field is
	 * assigned.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder _binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)_binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.queueFile("Audio320350_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320350.this;
			cacheSyncTask.execute();
		}
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Toggles the current time label while playback is paused
	private Blinker blinkController = new Blinker(new Runnable() {
		// Each call flips the current time label between visible and invisible, so a repeating
		// Blinker makes it blink; it does nothing until the label has been looked up.
		public final void run() {
			if (currentTimeView == null) return;
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Moves the seek bar and current-time label to the service's position and reschedules itself
	 * every 1000 ms only while the service reports playing, so the loop ends on its own when
	 * playback pauses or stops.
	 */
	private Runnable seekUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) return;
			if (seekBar == null) return;
			int _position = audioService.getPosition();
			// A position of -1 means the service has no position; the label then shows 0:00.
			if (_position != -1) {
				seekBar.setProgress(_position);
				String _s = TimeFormatter.format(_position);
				setCurrentTime(_s);
			} else {
				seekBar.setProgress(_position);
				String _s = "0:00";
				setCurrentTime(_s);
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	/* Start AsyncTask Classes */

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the caller before execute, since doInBackground reads the activity's playlist,
		 * cache and player from it.
		 */
		Audio320350 activity;

		/**
		 * Reconciles cache records with the playlist and player in the background and returns a
		 * Boolean telling onPostExecute whether the list needs redrawing. The three references are
		 * read once at the start, so later field changes do not affect a run already under way.
		 */
		protected final Object doInBackground(Object[] params) {
			Playlist _playlist = activity.playlist;
			AudioCacheService _cache = activity.audioCacheService;
			AudioService _player = activity.audioService;
			boolean _changesMade = false;
			if (_playlist != null && _cache != null) {
				// Both flags are read once per run; storage readiness guards the saved-file checks
				// and download permission guards starting queued downloads.
				boolean _storageReady = NetworkUtils.isCacheAvailable();
				boolean _syncQueued = NetworkUtils.isDownloadAllowed();
				if (_player != null) {
					// When the service is on a different playlist, AudioItem.empty() stands in for
					// its current item, so no row here is treated as the one playing.
					boolean _samePlaylist = _playlist.matches(_player.getPlaylist());
					AudioItem _audioItem = _samePlaylist ? _player.getCurrentItem() : AudioItem.empty();
					int _count = _playlist.size();
					for (int i = 0; i < _count; i++) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop promptly and returns whatever changes were made so far.
						if (isCancelled()) return new Boolean(_changesMade);
						AudioItem _item = _playlist.getItem(i);
						if (_item != null) {
							String _filename = _item.uri;
							boolean _currentItem = _item.matches(_audioItem);
							if (_cache.containsItem(_filename)) {
								CacheItem _cacheItem = _cache.getItem(_filename);
								if (_cacheItem.saved) {
									// While storage is ready, a saved flag is dropped when the
									// cached file is gone, so the record no longer claims a saved
									// copy.
									if (_storageReady && !activity.cachedFileExists(_filename)) {
										_cache.setSaved(_filename, false);
										_changesMade = true;
									}
								}
								CacheItem.CacheState _state = _cacheItem.state;
								// A queued record is downloaded only when downloads are allowed
								// and the item is a cacheable, non-live track; the two false
								// arguments differ from the download-and-play menu path.
								if (_syncQueued && _state == CacheItem.CacheState.QUEUED) {
									if (_item.isCacheable() && !_item.type.isLiveStream()) {
										_cache.download(_item.uri, false, false);
									}
								} else if ((_state == CacheItem.CacheState.PLAYING || _state == CacheItem.CacheState.STREAMING) && (!_samePlaylist || !_currentItem)) {
									_cache.setStatus(_filename, CacheItem.CacheState.STOPPED);
									_changesMade = true;
								}
							}
							// The current item's record follows the player: streaming or playing
							// while it plays, PAUSED while paused, and unchanged when the player
							// is stopped.
							if (_samePlaylist && _currentItem) {
								if (_player.isPlaying()) {
									if (_player.isStreaming()) {
										_cache.setStatus(_filename, CacheItem.CacheState.STREAMING);
									} else {
										_cache.setStatus(_filename, CacheItem.CacheState.PLAYING);
									}
									_changesMade = true;
								} else if (_player.isPaused()) {
									_cache.setStatus(_filename, CacheItem.CacheState.PAUSED);
									_changesMade = true;
								}
							}
						}
					}
				} else {
					int _count = _playlist.size();
					for (int i = 0; i < _count; i++) {
						if (isCancelled()) return new Boolean(_changesMade);
						AudioItem _item = _playlist.getItem(i);
						if (_item != null) {
							String _filename = _item.uri;
							if (_cache.containsItem(_filename)) {
								CacheItem _cacheItem = _cache.getItem(_filename);
								if (_cacheItem.saved) {
									if (_storageReady && !activity.cachedFileExists(_filename)) {
										_cache.setSaved(_filename, false);
										_changesMade = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService _service = activity.audioCacheService;
			}
			return new Boolean(_changesMade);
		}

		protected final void onCancelled() {

		}

		/**
		 * Skips the redraw when cancelled, and redraws the whole list only when some record
		 * changed.
		 */
		protected final void onPostExecute(Object result) {
			Boolean _result = (Boolean)result;
			if (isCancelled()) return;
			if (_result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter _adpMgr = activity.recyclerView.getAdapter();
					if (_adpMgr != null) _adpMgr.notifyDataSetChanged();
				}
			}
		}
	}

	/* End AsyncTask Classes */

	private void applyThemeColors(int color) {
		// A colour of -1 means take the primary colour of the toolbar theme; if that theme
		// attribute does not resolve, activeColor keeps its previous value. The inactive tint is
		// then derived from the theme with the active colour as its base.
		if (color == -1) {
			int _resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (_resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, _resId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive tint starts equal to the active one so it has a value even when the toolbar
		// theme attribute is missing.
		inactiveColor = activeColor;
		int _resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (_resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, _resId), activeColor);
		}
		ImageView _playButton = (ImageView)findViewById(R.id.play);
		if (_playButton != null) {
			_playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView _pauseButton = (ImageView)findViewById(R.id.pause);
		if (_pauseButton != null) {
			_pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView _trackTitle = (TextView)findViewById(R.id.track_title);
		if (_trackTitle != null) {
			_trackTitle.setTextColor(activeColor);
		}
		TextView _currentTime = (TextView)findViewById(R.id.time_current);
		if (_currentTime != null) {
			_currentTime.setTextColor(activeColor);
		}
		ImageView _prevButton = (ImageView)findViewById(R.id.prev);
		if (_prevButton != null) {
			_prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView _nextButton = (ImageView)findViewById(R.id.next);
		if (_nextButton != null) {
			_nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators get the inactive tint here; updateModeIndicators later
		// applies the active tint to whichever mode is on.
		ImageView _shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (_shuffleIndicator != null) {
			_shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView _repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (_repeatIndicator != null) {
			_repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView _totalTime = (TextView)findViewById(R.id.time_total);
		if (_totalTime != null) {
			_totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * False leaves window colouring to the activity's own theme handling.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Negative positions, as a RecyclerView reports for rows no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row, with the row position as every entry's item id.
	 * Entries appear only for enabled features, and the ringtone entry also needs telephony.
	 * Exactly one download entry is offered for cacheable non-live tracks while the cache service
	 * is bound: cancel while downloading, delete when saved, otherwise download.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position or missing playlist leaves the menu empty, so nothing is shown.
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;
		AudioItem _audioItem = playlist.getItem(position);
		if (_audioItem != null) {
			menu.setHeaderTitle(_audioItem.title);
			menu.add(AUDIO_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(AUDIO_RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(AUDIO_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(AUDIO_ALARM_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(AUDIO_SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
		}
		if (_audioItem != null && _audioItem.isCacheable() && !_audioItem.type.isLiveStream() && cacheBound && audioCacheService != null) {
			CacheItem _cacheItem = audioCacheService.getItem(_audioItem.uri);
			if (_cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(AUDIO_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (_cacheItem.saved) {
				menu.add(AUDIO_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(AUDIO_DOWNLOAD_NO_PLAY_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Analytics type is the constant "Audio".
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return sActivityType;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320350_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared helper whether a parent screen exists for navigation.
	 */
	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the system write-settings screen. The result code is not used; permission is
	 * checked again, and if it was granted the stored sound request moves on to the storage
	 * permission step, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SET_WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the playlist to the service and asks it to start at the
	 * playlist's current index. Prev and next are forwarded to the service only while it is on
	 * this playlist; otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int _id = view.getId();
		if (_id == R.id.play) {
			// Buttons do nothing until the service has connected.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent _intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(_intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (_id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (_id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (_id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter _adapter = recyclerView.getAdapter();
				if (_adapter != null) _adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (_id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter _adapter = recyclerView.getAdapter();
				if (_adapter != null) _adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (_id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, and each switch shows a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (_id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
			Playlist.RepeatMode _repeatMode = getRepeatMode();
			switch (_repeatMode) {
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
		}
	}

	/**
	 * The item id is the track position and -1 means no row; the group chooses the action. Every
	 * group that breaks out of the switch still returns true at the end, even when its conditions
	 * were not met, and only unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int _trackIndex = item.getItemId();
		if (_trackIndex == -1) return super.onContextItemSelected(item);
		int _groupId = item.getGroupId();
		switch (_groupId) {
			// pendingItem must be set before showDialog because onPrepareDialog reads it to pick
			// and start the right info task.
			case AUDIO_INFO_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem _audioItem = playlist.getItem(_trackIndex);
					if (_audioItem != null) {
						boolean _isStream = _audioItem.type.isLiveStream();
						pendingItem = _audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			// Setting a sound takes two grants: write-settings first, through the system screen,
			// then storage, through a runtime request. Each branch stores the request so the flow
			// can resume after the user returns.
			case AUDIO_RINGTONE_CONTEXT_MENU_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(SET_AS_RINGTONE_REQUEST_CODE, _trackIndex);
					} else {
						requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, _trackIndex);
					}
					return true;
				}
				break;
			case AUDIO_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(SET_AS_NOTIFICATION_SOUND_REQUEST_CODE, _trackIndex);
					} else {
						requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST_CODE, _trackIndex);
					}
					return true;
				}
				break;
			case AUDIO_ALARM_SOUND_CONTEXT_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(SET_AS_ALARM_SOUND_REQUEST_CODE, _trackIndex);
					} else {
						requestWriteSettingsPermission(SET_AS_ALARM_SOUND_REQUEST_CODE, _trackIndex);
					}
					return true;
				}
				break;
			// The share text is built from the item's title, artist, album and year, with the uri
			// when shareable; the app name is used when that text is empty.
			case AUDIO_SHARE_CONTEXT_MENU_GROUP:
				if (shareEnabled) {
					Intent _shareIntent = null;
					if (playlist != null) {
						AudioItem _audioItem = playlist.getItem(_trackIndex);
						if (_audioItem != null) {
							String _message = buildTrackTitle(_audioItem);
							if (_message.length() == 0) _message = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
							_shareIntent = new Intent(Intent.ACTION_SEND);
							_shareIntent.setType("text/plain");
							_shareIntent.putExtra(Intent.EXTRA_TEXT, _message);
						} else {
							int _msgId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, _msgId, Toast.LENGTH_LONG).show();
						}
					} else {
						int _msgId = R.string.error_no_playlist;
						Toast.makeText(this, _msgId, Toast.LENGTH_LONG).show();
					}
					if (_shareIntent != null) {
						startActivity(_shareIntent);
						return true;
					}
				}
				break;
			// Download-and-play: with the cache service bound the call is direct, otherwise an
			// intent starts the cache service with AUTOPLAY true.
			case AUDIO_DOWNLOAD_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem _audioItem = playlist.getItem(_trackIndex);
					if (_audioItem != null) {
						if (_audioItem.isCacheable() && !_audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(_audioItem.uri, false, true);
							} else {
								Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", _audioItem.uri);
								_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								startService(_intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Same as the download above but with autoplay off, and it returns true as soon as the
			// request is sent.
			case AUDIO_DOWNLOAD_NO_PLAY_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem _audioItem = playlist.getItem(_trackIndex);
					if (_audioItem != null) {
						if (_audioItem.isCacheable() && !_audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(_audioItem.uri, false, false);
							} else {
								Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", _audioItem.uri);
								_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								startService(_intent);
							}
							return true;
						}
					}
				}
				break;
			case AUDIO_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem _audioItem = playlist.getItem(_trackIndex);
					if (_audioItem != null) {
						audioCacheService.cancelDownload(_audioItem.uri);
						return true;
					}
				}
				break;
			case AUDIO_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP:
				if (playlist != null) {
					AudioItem _audioItem = playlist.getItem(_trackIndex);
					if (_audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(_audioItem.uri);
						} else {
							Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", _audioItem.uri);
							startService(_intent);
						}
						return true;
					}
				}
				break;
			// Resets a track's saved progress to 0. If it is the service's current track in this
			// playlist the player also seeks to 0; in both cases the list is redrawn to show the
			// cleared progress.
			case AUDIO_RESET_PROGRESS_CONTEXT_MENU_GROUP:
				if (audioService != null && playlist != null) {
					boolean _reset = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(_trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(_trackIndex), 0);
						}
						_reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(_trackIndex), 0);
						_reset = true;
					}
					if (_reset) {
						RecyclerView.Adapter _adapter = recyclerView.getAdapter();
						if (_adapter != null) {
							_adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case AUDIO_PLAY_CONTEXT_MENU_GROUP: // fall through
			case AUDIO_RESTART_CONTEXT_MENU_GROUP:
				playTrackAt(_trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the service's current track in this playlist; for any
			// other row the selection has no effect.
			case AUDIO_PAUSE_CONTEXT_MENU_GROUP:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(_trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent _intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(_intent);
						return true;
					}
				}
				break;
			case AUDIO_STOP_CONTEXT_MENU_GROUP:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(_trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent _intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(_intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores dialog and refresh state from
	 * the bundle, and obtains the playlist. An expandable playlist is requested from the playlist
	 * manager and arrives later by broadcast; a fixed one is built from resource arrays and shown
	 * at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320350_activity_title);
		// The controls layout is inflated into the stub with NO_ID so the inflated view keeps the
		// ids from its own layout, which the later findViewById calls rely on.
		ViewStub _controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (_controlsStub != null) {
			_controlsStub.setLayoutResource(R.layout.music_controls);
			_controlsStub.setInflatedId(View.NO_ID);
			View _controls = _controlsStub.inflate();
			if (_controls == null) {
				// controls failed to inflate so hide the view
				_controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton _button;
		_button = (ImageButton)findViewById(R.id.prev);
		if (_button != null) _button.setOnClickListener(this);
		_button = (ImageButton)findViewById(R.id.next);
		if (_button != null) _button.setOnClickListener(this);
		_button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (_button != null) _button.setOnClickListener(this);
		_button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (_button != null) _button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareTextResId == -1) shareTextResId = ResourceUtils.getAppNameResId(this);
		// The start counts as a configuration change when the track info dialog was showing or an
		// info fetch was pending.
		boolean _isConfigChange = false;
		if (savedInstanceState != null) {
			_isConfigChange = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = _isConfigChange;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) _isConfigChange = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Any pending autoplay from before recreation is dropped.
		startPlaybackPending = false;
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON, passing 0 as the maximum age instead of 24 hours when restoring dialog state.
		if (!Audio320350_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320350_track_types, R.array.Audio320350_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;

				long _maxAge;
				if (showingTrackInfo || _isConfigChange) {
					_maxAge = 0L;
				} else {
					_maxAge = 86400000L; // 24h
				}
				loadPlaylist(_maxAge);
			} else {
				Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(this);
				_expander.playlistId = "Audio320350/playlist_800052_703316_320350";
				_expander = _expander.fromResources(this, R.array.Audio320350_track_files, R.array.Audio320350_track_titles, R.array.Audio320350_track_descriptions, R.array.Audio320350_track_types);
				_expander.source = Playlist.PlaylistSource.AUTOMATIC;
				_expander.shuffleMode = getShuffleMode();
				_expander.repeatMode = getRepeatMode();
				_expander.className = getClass().getName();
				playlist = _expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320350_track_types, R.array.Audio320350_track_files);
			}
			if (Audio320350_PlaylistManager.isExpanding(this)) updateRefreshVisibility();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout _adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, _adsLayout);
		WindowManager _windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display _defaultDisplay = _windowManager.getDefaultDisplay();
		if (_defaultDisplay != null) lastRotation = _defaultDisplay.getRotation();

		// Runs last so the inflated control views exist for tinting.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two dialogs. The track info dialog's view is kept in trackInfoView for
	 * onPrepareDialog to fill. Cancelling the progress dialog cancels the running task and removes
	 * the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater _inflater = LayoutInflater.from(this);
				trackInfoView = _inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						// Clearing the flag stops onSaveInstanceState and onCreate from bringing
						// the dialog back.
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog _dialog = new ProgressDialog(this);
				String _message = getString(R.string.getting_track_info);
				_dialog.setMessage(_message);
				_dialog.setIndeterminate(true);
				_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cleanup happens only when a task is running; cancelling with no task
						// leaves pendingItem and the dialog in place.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return _dialog;

		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item appears only when shareMenuShown. The refresh item is kept only while
	 * refreshEnabled, and a busy indicator requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater _inflater = getMenuInflater();
		_inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem _menuItem = menu.findItem(R.id.share);
			if (_menuItem != null) {
				_menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				_menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				_menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) updateRefreshVisibility();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(_inflater, menu, false);
	}

	/**
	 * Loads the content ad again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout _adsLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, _adsLayout);
	}

	/**
	 * Stops the blinker and cancels any info task so neither touches the activity after it is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkController.stop();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Options menu dispatch. The shuffle entries change the mode but do not mark the item handled,
	 * so they also pass to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean _handled = false;
		int _itemId = item.getItemId();
		switch (_itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				_handled = true;
				break;
			// Share prefers the service's now-playing text, skipping the no-track placeholder,
			// plus the uri when the item is shareable. Without a prepared service it uses the
			// local current item, and the app name when nothing else is available.
			case R.id.share: {
				String _message = "";
				if (audioService != null && audioService.isPrepared()) {
					String _track = audioService.getNowPlayingText();
					if (_track != null && _track.length() > 0 && !_track.equals(getString(R.string.no_track))) {
						_message = getString(R.string.listening_to, _track);
					}
					AudioItem _audioItem = audioService.getCurrentItem();
					if (_audioItem != null && _audioItem.isShareable()) {
						if (_message.length() > 0) _message += " ";
						_message += _audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					_message = buildTrackTitle(playlist.getCurrentItem());
				}
				if (_message.length() == 0) _message = getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId));
				Intent _share = new Intent(Intent.ACTION_SEND);
				_share.setType("text/plain");
				_share.putExtra(Intent.EXTRA_TEXT, _message);
				startActivity(_share);
				_handled = true;
				break;
			}
			// Saves the list position before starting an expansion, so the scroll position can be
			// restored when the new playlist is shown.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				_handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				_handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					_handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					_handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					_handled = true;
				}
				break;
		}
		if (!_handled) return (super.onOptionsItemSelected(item));
		return true;
	}

	/**
	 * Saves scroll position, playback state and current track whenever the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedForConfigChange = false;
	}

	/**
	 * For the info dialog, fills each section and hides any whose text is empty. For the progress
	 * dialog, starts the fetch matching pendingItem: stream metadata for live streams, asset info
	 * for bundled files, stream info otherwise. With no pending item an error task is posted
	 * instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Returns without filling when the dialog was not requested through showTrackInfo
				// or its view was never inflated.
				if (!showingTrackInfo || trackInfoView == null) return;
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description; scrolling earlier would have no content to move.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				final AudioItem _audioItem = pendingItem;
				if (_audioItem == null) {
					if (handler != null) {
						handler.post(new Audio320350TrackInfoErrorTask(this));
					}
					break;
				}
				// A live stream whose uri matches lastBadHtml skips the metadata fetch and shows
				// the item's own info at once.
				if (_audioItem.type.isLiveStream()) {
					if (hasNewStatus(_audioItem.uri)) {
						pendingItem = _audioItem;
						StreamMetadataTask _metadataTask = new StreamMetadataTask(new Audio320350MetadataListener(this, _audioItem));
						currentTask = _metadataTask;
						_metadataTask.execute(new String[]{_audioItem.uri});
					} else {
						showTrackInfo(_audioItem, TrackMetadata.empty());
					}
					break;
				}
				pendingItem = _audioItem;
				TrackInfoListener _listener = new Audio320350TrackInfoListener(this, _audioItem);
				if (_audioItem.isAsset()) {
					AssetInfoTask _assetTask = new AssetInfoTask(_listener);
					currentTask = _assetTask;
					try {
						String _path = _audioItem.uri;
						// Bundled tracks live under the playlist folder, so folder "music" with
						// uri "a.mp3" opens "music/a.mp3"; an empty folder leaves the uri as is.
						String _folder = playlist != null ? playlist.folder : null;
						if (_folder != null && !"".equals(_folder)) {
							_path = _folder + '/' + _path;
						}
						AssetManager _assets = getAssets();
						AssetFileDescriptor _afd = _assets.openFd(_path);
						_assetTask.execute(new AssetFileDescriptor[]{_afd});
					} catch (IOException ioe) {
						ioe.printStackTrace();

						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio320350ShowTrackInfoTask(this, _audioItem));
						}
					}
				} else {
					StreamInfoTask _infoTask = new StreamInfoTask(_listener);
					currentTask = _infoTask;
					_infoTask.execute(new String[]{_audioItem.uri});
				}
				break;

		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffleSubMenu;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId;
				switch (shuffleMode) {
					case SEQUENTIAL:
						resId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE: // fall through
					default:
						resId = R.id.shuffle_mode_on;
						break;
				}
				item = shuffleSubMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		SubMenu repeatSubMenu;
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				int resId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF: // fall through
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				item = repeatSubMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the storage permission result. pendingRequestType carries the track index, so the
	 * granted sound is set for that track. The pending request is cleared afterwards in every
	 * case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_AS_NOTIFICATION_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_AS_ALARM_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. The stored manager status decides whether
	 * to expand again or reload the saved playlist with a 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus _status = Audio320350_PlaylistManager.readStatus(this);
			if (_status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (_status == PlaylistStatus.SAVED) {
				long _maxAge = 86400000L; // 24h
				loadPlaylist(_maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and refresh state for onCreate. The description scroll offset is captured only
	 * while the info dialog is showing, so a closed dialog keeps its last saved offset.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		state.putBoolean("NeedRefreshAction", refreshEnabled);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent and the cache service, and registers the three
	 * receivers, each only if not already done. It then redraws the seek bar from whatever service
	 * is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(_intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound is set from the bindService return value, so it can be true before the
			// connection callback runs.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter _filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, _filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter _filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			_filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, _filter);
		}
		if (playlistReceiver == null) {
			IntentFilter _filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_LOADED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_SAVED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			_filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.ERROR");
			_filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, _filter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops the cache sync, and
	 * releases both bindings and all receivers. It also drops the cached title view and seek bar
	 * so they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio320350_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	/**
	 * A colour of -1 leaves the controls background alone; the dark colour goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int darkColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout _linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (_linearLayout != null) _linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(darkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 there is no write-settings grant to ask for, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing cache service or an empty uri counts as no cached file.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the manager a playlist shell carrying the id, source, modes and class name, then asks
	 * it, through the intent extras, to expand the resource arrays and save the result to the
	 * activity's JSON file. The busy indicator starts right away; hideRefresh stops it when the
	 * expanded or error broadcast arrives.
	 */
	void expandPlaylist() {
		Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320350_PlaylistManager.class);
		Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(this);
		_expander.playlistId = "Audio320350/playlist_800052_703316_320350";
		_expander.source = Playlist.PlaylistSource.AUTOMATIC;
		_expander.shuffleMode = getShuffleMode();
		_expander.repeatMode = getRepeatMode();
		_expander.className = getClass().getName();
		Audio320350_PlaylistManager.setCurrentPlaylist(_expander.build());
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320350_track_files);
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320350_track_titles);
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320350_track_descriptions);
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320350_track_types);
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320350_playlist.json");
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(_intent);
		updateRefreshVisibility();
	}

	/**
	 * With real metadata, the song title is appended to the item title after a blank line, so
	 * "Radio" with song "X" becomes "Radio", two line separators, "X". The stream block lists
	 * online status, listeners, peak, maximum and bitrate on separate lines. Artist, album and
	 * year are always set empty, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String _shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String _newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + _newline + _newline + metadata.getSongTitle() : item.title;
			_shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + _newline
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + _newline
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + _newline
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + _newline
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			_shoutcast = "";
		}
		trackInfoShoutcast = _shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat modes are kept in this private preferences file, shared by
	 * getShuffleMode, getRepeatMode and the two setters.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, with OFF as its default. The playlist and then the service are
	 * consulted only when no mode came from preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode resultMode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			resultMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (resultMode == null) {
			if (playlist != null) {
				resultMode = playlist.repeatMode;
			} else if (audioService != null) {
				resultMode = audioService.getRepeatMode();
			} else {
				resultMode = Playlist.RepeatMode.OFF;
			}
		}
		return resultMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean hasNewStatus(String metadataUrl) {
		return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE disables
	 * ringtone entries.
	 */
	private boolean hasTelephony() {
		TelephonyManager _tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return _tm == null || _tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when the service holds a playlist matching this one. Controls, seek updates and
	 * state broadcasts are ignored while the service plays something else.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The manager answers with a loaded or not-loaded broadcast; a not-loaded answer triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.LOAD", null, this, Audio320350_PlaylistManager.class);
		String _filename = "Audio320350_playlist.json";
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", _filename);
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(_intent);
	}

	/**
	 * Moves the local cursor, then, if the row has an item and the service is known, hands the
	 * playlist to the service and sends a play intent with the position. If the service is not
	 * bound, the same intent is used to bind; otherwise the seek bar is refreshed at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem _audioItem = adapter != null ? adapter.getItem(position) : null;
		if (_audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent _intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
				startService(_intent);
				// Dropping the cached title view makes the next updateSeekBar read the new
				// now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(_intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. The scroll position
	 * saved by savePlaylistState is restored. A pending autoplay starts track 0 only when the
	 * service is stopped, or paused on another playlist, and the flag is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320350));
		} else {
			PlaylistAdapter _adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (_adapter != null) _adapter.setPlaylist(playlist);
		}
		SharedPreferences _prefs = getPreferences(MODE_PRIVATE);
		if (_prefs != null) {
			int _position = _prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(_position);
		}
		if (startPlaybackPending && playlist != null && audioService != null) {
			boolean _isPlaylistActive = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !_isPlaylistActive)) {
				playTrackAt(0);
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Stores the request first, so it survives the permission flow. Without storage permission it
	 * shows the rationale dialog or asks directly, and onRequestPermissionsResult completes the
	 * request. With permission it sets the sound at once and clears the stored request.
	 */
	private void requestStoragePermissionAndSet(int ringtoneCode, int trackIndex) {
		pendingRequestCode = ringtoneCode;
		pendingRequestType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code comes from the stored field, so the result is
								// routed to the sound chosen when the dialog was opened.
								ActivityCompat.requestPermissions(Audio320350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE: // fall through
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), actionListener, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneCode);
			}
			return;
		} else {
			switch (ringtoneCode) {
				case SET_AS_RINGTONE_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AS_NOTIFICATION_SOUND_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AS_ALARM_SOUND_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package, and onActivityResult resumes the request; cancel, the negative button or
	 * dismissal clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent grantSetWriteSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						grantSetWriteSettings.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(grantSetWriteSettings, SET_WRITE_SETTINGS_REQUEST_CODE);
						break;

					case Dialog.BUTTON_NEGATIVE: // fall through
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), actionListener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Also shows 0:00 when there is no seek bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot before the SAVE
	 * intent starts, since only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent _intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.action.SAVE", null, this, Audio320350_PlaylistManager.class);
		_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320350_playlist.json");
		Audio320350_PlaylistManager.setCurrentPlaylist(playlist);
		startService(_intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index. commit writes synchronously, so the values are stored before
	 * onPause returns.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) return;
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores it for
	 * getRepeatMode, and shows the message only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, and so is the
	 * ringtone on devices without telephony; other requests go to SetRingtoneService with the
	 * item, the playlist folder and the sound type. getSoundTypeName supplies the sound name in
	 * the refusal messages.
	 */
	private void setAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent _intent = new Intent(this, SetRingtoneService.class);
						_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
						_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						_intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(_intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shuffles the local playlist when turning shuffle on. The service's playlist is shuffled only
	 * when its order differs from the local one, as it does not when both are the same instance,
	 * so one list is never shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist _audioPlaylist = null;
		if (audioService != null) _audioPlaylist = audioService.getPlaylist();
		if (_audioPlaylist != null) {
			_audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !_audioPlaylist.hasSameOrder(playlist) : true)) _audioPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and shown
	 * after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * One listener serves both buttons; its which argument tells positive from negative.
	 */
	private void showConfirmDialog(String caption, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(caption)
				.setPositiveButton(getString(android.R.string.ok), actionListener)
				.setNegativeButton(getString(android.R.string.cancel), actionListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A single Toast is reused, so a quick run of mode changes replaces the text instead of
	 * queueing toasts.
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
	 * Can be called from the info listeners; the dialog work is posted to the handler, while the
	 * task and pending item are cleared at once so a repeat request starts fresh.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Blinking state is driven by Paused broadcasts and by the service connection.
	 */
	private void startBlinking() {
		if (blinkController != null) blinkController.start();
	}

	/**
	 * Leaves the label visible after stopping; needs the label to have been looked up already.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Keeps the service's playlist in step with a newly loaded one, carrying over the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service holds a different but
		// matching playlist, its current track is found in the new one by the service's index if
		// that still names the current item, then by item, then by uri. The service's playback
		// state is copied over before the handoff.
		if (audioService == null || newPlaylist == null) return;
		Playlist _servicePlaylist = audioService.getPlaylist();
		if (_servicePlaylist != null) {
			Playlist.prepare();
			if (_servicePlaylist != newPlaylist) {
				// A playlist that does not match is left in the service and the new one is not
				// handed over.
				if (!_servicePlaylist.matches(newPlaylist)) return;
				int _index = _servicePlaylist.getCurrentIndex();
				if (_index == -1 || !AudioItem.areSame(_servicePlaylist.getItem(_index), audioService.getCurrentItem())) {
					AudioItem _current = audioService.getCurrentItem();
					if (_current != null) {
						_index = newPlaylist.indexOf(_current);
						if (_index == -1) _index = newPlaylist.indexOfUri(_current.uri);
					} else {
						_index = -1;
					}
				}
				if (newPlaylist.isValidIndex(_index)) newPlaylist.setCurrentIndex(_index);
			}
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Pause shows only when asked for and the service is on this playlist, so playback of another
	 * playlist keeps the play button visible.
	 */
	private void updatePlayPauseButtons(boolean show_pause_button) {
		boolean _show = show_pause_button && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setVisibility(_show ? View.GONE : View.VISIBLE);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setVisibility(_show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)",
	 * and the uri follows when the item is shareable. An item without a title yields just its uri,
	 * and everything is wrapped in the listening-to string.
	 */
	private String buildTrackTitle(AudioItem item) {
		String _message = "";
		if (item != null) {
			String _mediaTitle = item.title;
			if (_mediaTitle != null && _mediaTitle.length() > 0) {
				String _artist = item.artist;
				String _album = item.album;
				String _year = item.year;
				boolean _artistFound = _artist != null && _artist.length() > 0;
				boolean _albumFound = _album != null && _album.length() > 0;
				boolean _yearFound = _year != null && _year.length() > 0;
				if (_artistFound || _albumFound || _yearFound) {
					_message += _mediaTitle + " (";
					if (_artistFound) {
						_message += _artist;
						if (_albumFound) _message += ", " + _album;
						if (_yearFound) _message += ", " + _year;
					} else if (_albumFound) {
						_message += _album;
						if (_yearFound) _message += ", " + _year;
					} else if (_yearFound) {
						_message += _year;
					}
					_message += ")";
				} else {
					_message += _mediaTitle;
				}
				if (item.isShareable()) {
					if (_message.length() > 0) _message += " ";
					_message += item.uri;
				}
			} else {
				String _url = item.uri;
				if ((_url != null && _url.length() > 0)) {
					_message += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, _message);
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int _msgId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				_msgId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				_msgId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				_msgId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(_msgId);
	}

	/**
	 * Reads both modes through the preference-first getters and redraws both indicators.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null) return;
		switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// Replaced by the next line, so the active tint is what shows.
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * When the refresh item exists its action view is expanded as a busy indicator; otherwise
	 * refreshAnimating records the request so onCreateOptionsMenu can start it once the menu is
	 * built.
	 */
	private void updateRefreshVisibility() {
		boolean _refreshAnimating = refreshMenuItem == null;
		if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
		refreshAnimating = _refreshAnimating;
	}

	private void hideRefresh() {
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	/**
	 * Looks up the seek bar on every call and disables it unless the service is on this playlist.
	 * When the track is prepared, it sets range, times and title and starts the once-a-second
	 * updater if playing. It then installs a listener that seeks only for user drags while this
	 * playlist is active.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlaylistActive()) {
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		boolean _isAssetReady = audioService.isPrepared();
		if (_isAssetReady) {
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only when the view reference was dropped, as
			// playTrackAt and onStop do.
			if (trackTitleView == null) {
				String _mediaTitle = audioService.getNowPlayingText();
				setTrackTitle(_mediaTitle);
			}
			int _position = audioService.getPosition();
			String _s;
			if (_position != -1) {
				seekBar.setProgress(_position);
				_s = TimeFormatter.format(_position);
			} else {
				seekBar.setProgress(0);
				_s = "0:00";
			}
			setCurrentTime(_s);
			int _duration = audioService.getDuration();
			_s = _duration != -1 ? TimeFormatter.format(_duration) : "0:00";
			setTotalTime(_s);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) return;
				if (audioService == null) return;
				if (isPlaylistActive()) {
					// The label follows the drag even when no seek is sent, because the playlist
					// is not active.
					audioService.seekTo(progress);
				}
				String _s = TimeFormatter.format(progress);
				setCurrentTime(_s);
			}
			public final void onStartTrackingTouch(SeekBar seekBar) {}
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Shuffle-on only retints the current image; shuffle-off also resets it to the plain shuffle
	 * icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;
		if (mode == Playlist.ShuffleMode.SHUFFLE) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		} else {
			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/* Start Receivers */

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts, and ignores every broadcast while the service
	 * is on another playlist. Preparing and Playing show the pause button and stop blinking;
	 * Paused shows play and blinks; Stopped resets the seek bar and clears the title unless it is
	 * the no-track text. Every state change redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) return;

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String _stateValue = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState _playbackState = AudioService.PlaybackState.valueOf(_stateValue);
				if (_playbackState == AudioService.PlaybackState.Preparing) {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");

				} else if (_playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();

					updatePlayPauseButtons(true);
					stopBlinking();

				} else if (_playbackState == AudioService.PlaybackState.Paused) {
					updatePlayPauseButtons(false);
					startBlinking();

				} else if (_playbackState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();

					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				}
				RecyclerView.Adapter _adapter = recyclerView.getAdapter();
				if (_adapter != null) _adapter.notifyDataSetChanged();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int _seekPos = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(_seekPos);
					String _s = TimeFormatter.format(_seekPos);
					setCurrentTime(_s);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String _trackName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				if (_trackName != null && _trackName.length() != 0) {
					// A non-empty title arriving while the service is stopped is blanked unless
					// the current status is the no-track text; a null or empty title becomes the
					// no-track text.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						_trackName = "";
					}
				} else {
					_trackName = getString(R.string.no_track);
				}
				setTrackTitle(_trackName);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String _errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (_errorMessage != null) {
					setTrackTitle(_errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist is taken from the manager,
	 * given the stored modes, handed to the service and shown; a loaded one is also saved again.
	 * Not loaded falls back to expanding, and only an expansion error stops the busy indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service
				// against the previous playlist: a service with no playlist, or the old matching
				// one, is given the new list below.
				boolean _needsPostInit = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode _repeatMode = getRepeatMode();
				Playlist.ShuffleMode _shuffleMode = getShuffleMode();
				Playlist _playlist = Audio320350_PlaylistManager.getCurrentPlaylist();
				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = _repeatMode;
					playlist.shuffleMode = _shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (_needsPostInit) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restarts blinking when the service is paused on the newly loaded playlist,
					// since no state broadcast marks that.
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean _needsPostInit = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode _repeatMode = getRepeatMode();
				Playlist.ShuffleMode _shuffleMode = getShuffleMode();
				Playlist _playlist = Audio320350_PlaylistManager.getCurrentPlaylist();
				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = _repeatMode;
					playlist.shuffleMode = _shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (_needsPostInit) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The busy indicator stops after any expanded broadcast, even when the manager has
				// no playlist to hand over.
				hideRefresh();

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320350.PlaylistManager.broadcast.ERROR".equals(action)) {
				String _status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (_status != null) {
					PlaylistStatus _playlistStatus = PlaylistStatus.valueOf(_status);
					switch (_playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefresh();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither action changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/* End Receivers */

}
