/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and drives playback through a bound
 * AudioService. The playlist is either built on the spot from resource arrays or loaded and
 * expanded by Audio320440_PlaylistManager, which is started with intents and answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist handed to the service. The
 * service reports state, position and now-playing text by broadcast, and AudioServiceReceiver
 * applies them only while the service holds a playlist matching this one. Services and receivers
 * are bound and registered in onStart and released in onStop, so every UI update that reads
 * audioService has to tolerate it being null. Context menu entries cache or delete downloads,
 * share a track, show track info through two chained dialogs, or set a track as a system sound
 * after a write-settings and storage permission flow.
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

public class Audio320440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the progress dialog shows
	 * first while a task loads metadata, then showTrackInfo removes it and opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; onCreateContextMenu adds each entry with the action as group id and
	 * the playlist position as item id, so onContextItemSelected reads the action from getGroupId
	 * and the position from getItemId, which is why every value here must be distinct.
	 */
	private static final int CONTEXTMENU_COPY_FILE_TO_RINGTONES = 1;
	private static final int CONTEXTMENU_COPY_FILE_TO_NOTIFICATIONS = 2;
	private static final int CONTEXTMENU_COPY_FILE_TO_ALARMS = 3;
	private static final int CONTEXTMENU_SHARE = 4;

	private static final int CONTEXTMENU_TRACK_INFO = 6;

	private static final int CONTEXTMENU_PLAY = 14;
	private static final int CONTEXTMENU_PLAYLIST_PLAY = 15;
	private static final int CONTEXTMENU_PLAYLIST_PAUSE = 16;
	private static final int CONTEXTMENU_PLAYLIST_STOP = 17;
	private static final int CONTEXTMENU_PLAY_CACHED_FILE = 18;
	private static final int CONTEXTMENU_CACHE_FILE = 11;
	private static final int CONTEXTMENU_BACKGROUND_CACHE_FILE = 12;
	private static final int CONTEXTMENU_STOP_BACKGROUND_CACHING = 13;
	private static final int CONTEXTMENU_DELETE_FROM_CACHE = 19;

	/**
	 * REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM serve both as permission request
	 * codes matched in onRequestPermissionsResult and as the pending action kept in
	 * pendingRequestCode; REQUEST_WRITE_SETTINGS is only the startActivityForResult code checked
	 * in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sound type codes sent to SetRingtoneService in the RINGTONE_TYPE extra and turned into
	 * display names by getSoundTypeName, which throws for any other value.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
	 * the same constant or the value silently reads back as null, false or zero.
	 */
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_IS_DIALOG_VISIBLE = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
	private static final String NEEDREFRESHACTION = "NeedRefreshAction";

	/**
	 * Keys in the activity-private preferences from getPreferences, written by savePlaylistState;
	 * refreshPlaylistView reads SAVE_LIST_INDEX back to restore the list scroll.
	 */
	private static final String SAVE_LIST_INDEX = "listIndex";
	private static final String SAVE_PLAYER_STATE = "playerState";
	private static final String SAVE_LIST_TRACK = "currentTrack";

	/**
	 * Keys in the shared preferences from getPrefs; their values are enum constant names that
	 * getShuffleMode and getRepeatMode parse with valueOf, so any stored name must be a current
	 * constant.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	private static final String PLAYLIST_FILENAME = "Audio320440_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours; it is sent to the playlist manager as the maximum age of the
	 * saved playlist, while onCreate sends 0 instead when a track-info dialog is being restored.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * Name queued on the cache service each time the cache connection comes up.
	 */
	private static final String CACHE_FILENAME = "Audio320440_cache.dat";

	/**
	 * Extra keys for intents sent to the services; EXTRA_TRACK_INDEX carries the playlist position
	 * for a play action, and EXTRA_FROM_URI and EXTRA_AUTOPLAY describe a cache download when the
	 * cache service is not bound.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME";

	/**
	 * Actions broadcast by the audio service; onStart registers AudioServiceReceiver for all five.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR";

	private static final String RINGTONE_SET = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR";

	/**
	 * Actions broadcast by the playlist manager and handled by PlaylistManagerReceiver.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.broadcast.ERROR";

	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate replaces it with the app name resource, which the share
	 * text falls back to when nothing is playing.
	 */
	int shareTextResId = -1;
	private String statusText;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose track info was asked for; set before the progress dialog is shown, read by
	 * onPrepareDialog to pick a loader, saved as a parcelable so a recreated activity can restart
	 * the request, and cleared when the loader finishes or is cancelled.
	 */
	AudioItem contextItem;
	/**
	 * When true, the first track is played as soon as both the service and the playlist are ready,
	 * either in the service connection callback or in refreshPlaylistView, and the flag is then
	 * cleared.
	 */
	private boolean startPlaybackPending;
	private boolean retainedForConfigChange;
	/**
	 * The track-info task currently running; cancelled by the progress dialog's cancel listener
	 * and by onDestroy, cleared by showTrackInfo.
	 */
	TrackInfoTask pendingLoader;
	/**
	 * Together these remember which system sound was requested and for which playlist position
	 * while the user passes through permission dialogs; -1 in either means nothing is pending, and
	 * every dialog cancel resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Both start as white with 0xDF alpha and are replaced by applyThemeColors; transport controls
	 * use activeColor, while the shuffle and repeat indicators use inactiveColor when their mode
	 * is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * These start false; onCreateContextMenu checks them before offering the matching entries and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuShown = false;
	/**
	 * Flipped on every blinker tick to alternate the current time view between shown and hidden
	 * while paused.
	 */
	private boolean blinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheObserver cacheHelper;
	/**
	 * True only between onServiceConnected and the unbind in onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
	 * second time while the first connection is still pending.
	 */
	private boolean serviceStarting = false;
	/**
	 * Takes the return value of bindService, so it becomes true when the bind is accepted, before
	 * cacheService is set; code that uses the cache service checks cacheService as well.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Null until the options menu is created with refresh enabled; startRefreshAnimation and
	 * stopRefreshAnimation act on it only when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it; also saved across recreation.
	 */
	private boolean refreshAnimating;
	private boolean refreshEnabled;

	/**
	 * True when the track resources must be expanded by the playlist manager; decides between
	 * loading or expanding through the manager and building the playlist directly in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track info dialog is on screen; cleared by its OK button and its cancel
	 * listener, and saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared with a stream URL by isNewBadHtml; when equal, onPrepareDialog skips the metadata
	 * fetch and shows empty metadata. Declared volatile so a write on one thread is seen by reads
	 * on another.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;

	/**
	 * One Toast is reused so a new mode message replaces the text on screen instead of queueing
	 * behind the previous one.
	 */
	private Toast toast = null;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private CacheSyncTask cacheSyncTask;

	private int lastRotation = -1;

	/**
	 * On connect, takes the service instance, refreshes the seek bar, resumes blinking if paused,
	 * reconciles the activity's playlist with the service's and applies the saved shuffle and
	 * repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose reference field holds the running
			// service; any other binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service already paused when the activity binds would otherwise show a steady time
			// until the next state broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// запуск "мигалки" при паузе
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already has a non-empty matching playlist, the activity adopts the
			// service's instance so its current index and playback state are shown; if the service
			// has none or an empty one, the activity's playlist is pushed; if the service holds a
			// different non-empty playlist, neither side changes and the receivers ignore that
			// service's broadcasts.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {

						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}

					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A playback request made before the connection existed starts from the first
				// track here, after the playlists agree.
				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// Indicators reflect the saved preferences, which getShuffleMode and getRepeatMode
			// read before any playlist value.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * On connect, queues the cache data file and starts a CacheSyncTask that reconciles cache
	 * entries with the playlist in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.queueFile(CACHE_FILENAME);
			// A new task is created on every connection; the running one is cancelled only in
			// onStop.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320440.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheHelper = null;
		}

	};

	// toggles the current time view on and off while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The view is changed before the flag flips, so with blinkVisible false the first tick
			// hides the time and the next one shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time once and reschedules itself one second later only
	 * while the service reports playing, so a pause or stop ends the loop without an explicit
	 * removal.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; SeekBar clamps the progress to zero
					// and the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320440_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to the shared checker unchanged.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * After the base class runs its delayed ad step, the content ad is loaded into
	 * contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Every action is ignored unless the service's playlist matches this activity's, so a service
	 * playing another screen's playlist never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {   // обработка сообщений АудиоСервиса
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateKey = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws IllegalArgumentException for a state name that is not a
				// PlaybackState constant and NullPointerException when the extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateKey);
				switch (playbackState) {
					// Stopped resets the bar and time, shows the play button, ends any blinking
					// and forces the time visible because the blinker may have left it hidden, and
					// blanks the title unless it already shows the no-track string.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayControls(false);

						// остановить мигание
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Preparing shows the pause button and the service's now-playing text right
					// away, before the track has a position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayControls(true);

						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// updateSeekBar reads the new duration and position and restarts the
					// one-second progressUpdater loop.
					case Playing:
						updateSeekBar();
						updatePlayControls(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// The progressUpdater loop stops by itself here because the service no longer
					// reports playing.
					case Paused:
						updatePlayControls(false);

						// запуск "мигалки"
						if (blinker != null) {
							blinker.start();
						}

						break;

					default:
						break;
				}

				// сообщаем списку, что контент изменился, чтоб обновился
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// The position extra defaults to 0 when absent, which moves the bar to the start.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text turns into the no-track string; while the service is stopped any
				// other text is blanked unless the status already shows the no-track string.
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				// A missing message leaves the current title in place.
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

			if (!RINGTONE_SET.equals(action)) {
				RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both fetch the playlist the manager keeps in a static field, carry over
	 * the current repeat and shuffle modes, sync it into the service and redraw the list;
	 * NOT_LOADED falls back to expanding, and an expanding error only stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Worked out before the playlist is replaced, so it tells whether the service was
				// on the old playlist; a service holding no playlist also counts, which means the
				// new list is pushed to it.
				boolean playingPlaylist = true;

				if (audioService == null) {
					playingPlaylist = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
						playingPlaylist = false;
					}
				}

				// Read before the swap because getRepeatMode and getShuffleMode fall back to the
				// playlist's own modes when preferences are unavailable.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio320440_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// syncWithService moves the service's current track position onto the new
					// instance before the list is redrawn, so the highlighted row matches what is
					// playing.
					syncWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back to file here; the EXPANDED branch does
					// not do this because the expand request already asks the manager to save
					// after expanding.
					savePlaylistToFile();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// возобновляем мигание, если плеер на паузе
					if (audioService != null &&
							isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist was usable, so the resources are expanded instead, which also
				// starts the refresh animation.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean playingPlaylist = true;

				if (audioService == null) {
					playingPlaylist = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
						playingPlaylist = false;
					}
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio320440_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				// Runs even when the manager returned no playlist, so the animation cannot be left
				// spinning.
				stopRefreshAnimation();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Inflates the control bar, wires every button to onClick, restores saved state, then either
	 * asks the playlist manager for a playlist or builds one directly from resource arrays, and
	 * finally applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320440_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);    // полоса с кнопками управления
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {  // кнопка плей
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {    // кнопка пауза
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; this line and several later methods use
		// recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The share text needs an app name resource, resolved once per activity instance.
		if (shareTextResId == -1) {
			shareTextResId = ResourceUtils.getAppNameResId(this);
		}

		// The two restored flags tell whether a track-info dialog or a track-info request was live
		// when the state was saved.
		boolean restoredShowingDialog = false;
		boolean restoredGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = restoredShowingDialog = savedInstanceState.getBoolean(BUNDLE_IS_DIALOG_VISIBLE);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			// A non-null parcelable means a track-info request was still pending, so the progress
			// dialog restored by the system can restart the loader in onPrepareDialog.
			contextItem = savedInstanceState.getParcelable(BUNDLE_PENDING_TRACK_INFO);
			if (contextItem != null) {
				restoredGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can restart a refresh animation that was running
			// before recreation.
			refreshAnimating = savedInstanceState.getBoolean(STARTPROGRESSWHENACTIONREADY);
			refreshEnabled = savedInstanceState.getBoolean(NEEDREFRESHACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		// Playback never starts by itself on creation; only an explicit request sets this flag
		// again.
		startPlaybackPending = false;

		// When the manager is not already loading, expandable resources go through loadPlaylist
		// and plain resources are turned into a playlist on the spot; when it is loading, the
		// result arrives later as a LOADED or EXPANDED broadcast.
		if (!Audio320440_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320440_track_types, R.array.Audio320440_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;
				// Example: a fresh start with no dialogs sends 86,400,000 ms, while a restore with
				// the track-info dialog open or pending sends 0.
				loadPlaylist(!showingTrackInfo && !(restoredShowingDialog || restoredGettingTrackInfo)
						? MAX_PLAYLIST_AGE : 0L);
			} else {
				// fromResources returns the expander to configure; the playlist id, source, modes
				// and class name set on it are used when build creates the playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320440/playlist_800052_703316_320440";
				Playlist.PlaylistExpander podcastExpander = expander.fromResources(this,
						R.array.Audio320440_track_files,
						R.array.Audio320440_track_titles,
						R.array.Audio320440_track_descriptions,
						R.array.Audio320440_track_types);
				podcastExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				podcastExpander.shuffleMode = getShuffleMode();
				podcastExpander.repeatMode = getRepeatMode();
				podcastExpander.className = getClass().getName();
				playlist = podcastExpander.build();

				refreshPlaylistView();
			}
		} else {
			// A restored state already holds these values from the bundle, so they are only
			// computed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320440_track_types,
						R.array.Audio320440_track_files);

				refreshEnabled = playlistExpandable;
			}

			// Resumes the spinner for an expansion still running in the manager.
			if (Audio320440_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));   // рекламную полоску добавляем

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Stops the blinker and cancels any running track-info task, then drops the pending item and
	 * the service reference; the unbind itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}

		contextItem = null;
		audioService = null;
	}

	/**
	 * A colorPrimary of -1 resolves the active color from the toolbar theme and leaves the
	 * previous one in place when no theme is found; transport buttons, title and both times use
	 * the active color, while the shuffle and repeat indicators start with the inactive color
	 * until updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = colorPrimary;
			}
		} else {
			activeColor = colorPrimary;
		}

		// Starts equal to the active color so it still has a value when no toolbar theme is found.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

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
	 * Only expandable playlists react: an EXPANDED status triggers a fresh expansion and a SAVED
	 * status reloads from file with the 24-hour limit; every other status is left alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio320440_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	/**
	 * Reads the player type, binds the audio and cache services if needed, and registers three
	 * receivers; each receiver is created only when its field is null, and onStop nulls it again
	 * after unregistering, so repeated starts never register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound stays false when bindService refuses, so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered in onStart and unregistered in onStop, so service broadcasts only reach this
		// screen while it is visible.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Without a bound service the bar is disabled here; the connection callback calls
		// updateSeekBar again once the service arrives.
		updateSeekBar();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item stays only when shareMenuShown is set, and the refresh item only when
	 * refreshEnabled is; the refresh item is kept in refreshMenuItem, and a refresh animation
	 * requested earlier is started now that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// startRefreshAnimation now finds the menu item, expands its action view and clears
		// refreshAnimating.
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
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = repeatMenu.findItem(id);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each case sets handled when it consumed the item; anything left unhandled, including both
	 * shuffle cases, is also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		Intent intent;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (itemId) {
			// This always answers with the no-current-track message and does not look at the
			// service.
			case R.id.goto_current_track:
				Toast.makeText(Audio320440.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			// The scroll position and current track are stored before the expansion replaces the
			// playlist.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;

				break;
			// Prefers the service's now-playing text plus the item URI when sharable; otherwise
			// uses the playlist's current item; an empty result falls back to the listening-to
			// text with the app name.
			case R.id.share:  // шарим что слушаем
				String text = "";

				// Example: now-playing "Song" and a sharable item with URI "u" give the
				// listening-to text for "Song", a space, then "u".
				if (audioService != null && audioService.isPrepared()) {

					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentAudioItem = playlist.getCurrentItem();
					text = getNowPlayingText(currentAudioItem);
				}

				// Only an empty text, when nothing is prepared and the playlist has no current
				// index, uses the app name.
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId))
						: text;

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;

				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;

				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Scroll position, playback state and current index are written each time the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainedForConfigChange = false;
	}

	/**
	 * Saves everything onCreate restores, including the pending track-info item, the last URL
	 * compared by isNewBadHtml and the refresh and expandable flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (contextItem != null) {
			outState.putParcelable(BUNDLE_PENDING_TRACK_INFO, contextItem);
		}

		outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_IS_DIALOG_VISIBLE, showingTrackInfo);

		// The scroll position is taken from the dialog only while it is shown; otherwise the key
		// is not written and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STARTPROGRESSWHENACTIONREADY, refreshAnimating);
		outState.putBoolean(NEEDREFRESHACTION, refreshEnabled);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText); // текст в статусной строке
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set when the system retains state across a configuration change and cleared again in
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes the playlist into the service and starts it at the current index; previous and
	 * next go through the service when it plays this playlist and otherwise only move the local
	 * index and redraw the list; the shuffle and repeat indicators cycle their modes.
	 */
	@Override
	public void onClick(View v) {  // обработка нажатий всех кнопок экрана
		Intent intent;

		if (v != null) {
			int id = v.getId();

			// Play is sent only when the service is bound; otherwise the tap does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist, only the local current index moves and
				// nothing is sent to the service.
				if (isPlayingPlaylist()) {

					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// A toggle between two states: any mode other than SEQUENTIAL goes back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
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
	}

	/**
	 * An invalid position or missing playlist leaves the menu empty; every entry carries the
	 * position as its item id for onContextItemSelected.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {   // создать контекстное меню

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXTMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entries are offered only on devices with a phone radio, as judged by
			// isCellularDevice.
			if (ringtoneEnabled && isCellularDevice()) {
				menu.add(CONTEXTMENU_COPY_FILE_TO_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXTMENU_COPY_FILE_TO_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXTMENU_COPY_FILE_TO_ALARMS, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// Only cacheable, non-live items get a cache entry, and only while the cache service
			// is connected; a downloading item offers cancel, a saved one delete, anything else
			// download.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
				CacheItem cacheItem = cacheService.getItem(audioItem.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXTMENU_STOP_BACKGROUND_CACHING, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.saved) {
					menu.add(CONTEXTMENU_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(CONTEXTMENU_BACKGROUND_CACHE_FILE, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * The item id is the playlist position and the group id is the action; a position of -1 or an
	 * unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != -1) {
			int group = item.getGroupId();

			Intent intent;
			boolean handled = true;

			switch (group) {
				case CONTEXTMENU_PLAYLIST_PLAY:
				case CONTEXTMENU_PLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();

					break;
				case CONTEXTMENU_PLAYLIST_PAUSE:
					if (audioService != null && playlist != null) {
						boolean pausingPlaylist = false;

						// Pause and stop are sent only when the service holds this playlist and
						// the chosen row is its current track; any other row is ignored.
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								pausingPlaylist = true;
							}
						}

						if (pausingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);

						}
					}

					break;
				case CONTEXTMENU_PLAYLIST_STOP:
					if (audioService != null && playlist != null) {
						boolean stoppingPlaylist = false;

						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								stoppingPlaylist = true;
							}
						}

						if (stoppingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);

						}
					}

					break;
				// Resets the stored cache progress for the item to 0; when it is the playing
				// track, the service also seeks to the start. The list is redrawn when either
				// change happened.
				case CONTEXTMENU_PLAY_CACHED_FILE:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = false;

						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								playingPlaylist = true;
							}
						}

						if (playingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
						} else {
							playingPlaylist = false;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								playingPlaylist = true;
							}
						}

						if (playingPlaylist) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				// CACHE_FILE downloads with autoplay on and BACKGROUND_CACHE_FILE with it off;
				// without a bound cache service the same request goes out as an intent to
				// AudioCacheService.
				case CONTEXTMENU_CACHE_FILE:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				case CONTEXTMENU_BACKGROUND_CACHE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}

					break;
				case CONTEXTMENU_STOP_BACKGROUND_CACHING:

					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				case CONTEXTMENU_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent(ACTION_CACHE_DELETE, null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				// Write-settings permission comes first: if already allowed, the storage
				// permission step runs now; otherwise the write-settings prompt opens and
				// onActivityResult resumes the request with the stored position.
				case CONTEXTMENU_COPY_FILE_TO_RINGTONES:

					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, position);
						}
					}
					break;
				case CONTEXTMENU_COPY_FILE_TO_NOTIFICATIONS:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, position);
						}
					}

					break;
				case CONTEXTMENU_COPY_FILE_TO_ALARMS:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_ALARM, position);
						}
					}
					break;
				case CONTEXTMENU_SHARE:
					if (shareEnabled) {
						intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								String shareText = nowPlayingText.length() == 0
										? getString(R.string.listening_to, ResourceUtils.getAppName(this, shareTextResId))
										: nowPlayingText;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				// Remembers the item and opens the progress dialog; onPrepareDialog starts the
				// matching loader from contextItem.
				case CONTEXTMENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							contextItem = audioItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					handled = false;
					break;
			}

			if (handled) {
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request and position first so dialog callbacks and onRequestPermissionsResult can
	 * finish it later; when the permission is already granted, the sound is set immediately and
	 * the pending values are cleared.
	 */
	private void requestStoragePermission(int requestId, int itemIndex) {
		pendingRequestCode = requestId;
		pendingRequestType = itemIndex;

		// With a rationale required, a confirm dialog precedes the system request, and its OK
		// button uses the stored pendingRequestCode; cancel or back clears both pending values.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio320440.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}

		} else {
			// Each request code maps to its sound type; an unknown code sets nothing but still
			// clears the pending values.
			switch (requestId) {
				case REQUEST_RINGTONE:
					setItemAs(itemIndex, TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setItemAs(itemIndex, TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setItemAs(itemIndex, TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Returning from the system write-settings screen resumes the stored request only if the
	 * permission is now allowed and both pending values are set; a refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {  // если что-то было отложено...
					requestStoragePermission(pendingRequestCode, pendingRequestType);   // ...то обрабатываем
				}

			} else {  // нет такого разрешения
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The stored pendingRequestType is the playlist position; the pending values are cleared in
	 * every branch, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				// An empty results array, as the system returns for an interrupted request, is
				// treated as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRequestType, TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRequestType, TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingRequestType, TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds
	 * both services, unregisters all receivers, drops cached views and stops the refresh
	 * animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio320440_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarting is included so a bind that was requested but not yet connected is still
		// unbound.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Both views are looked up again on the next use, and a null trackTitleView also lets
		// updateSeekBar set the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch color, leaving the control bar background alone; titleColor becomes the
	 * active color, and a -1 title color resolves it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For the info dialog, fills the title and shows each header, divider and text group only when
	 * its value is non-empty; for the progress dialog, picks and starts the loader for
	 * contextItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty or missing title shows the no-title string instead.
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// The same three-view pattern repeats for artist, album, year, stream details and
				// description: all shown with the text, or all hidden.
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}


				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// shoutcast
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}

				// description
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// восстанавливаем прокрутку диалога
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog is laid out; the
							// runnable reads trackInfoScrollY when it runs.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Without a pending item, an error task is posted instead of a loader.
			final AudioItem pendingItem = contextItem;
			if (pendingItem != null) {

				// Live streams fetch stream metadata unless their URL equals the last one saved in
				// lastBadHtml, in which case empty metadata is shown at once.
				if (pendingItem.type.isLiveStream()) {
					String url = pendingItem.uri;
					if (isNewBadHtml(url)) {

						contextItem = pendingItem;

						TrackInfoListener listener =
								new Audio320440MetadataListener(this, pendingItem);

						StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
						pendingLoader = metadataTask;
						metadataTask.execute(new String[]{pendingItem.uri});
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else {
					contextItem = pendingItem;

					TrackInfoListener listener =
							new Audio320440TrackInfoListener(this, pendingItem);

					// Bundled assets are read through an opened file descriptor; other items use
					// StreamInfoTask on the URI. An IOException while opening posts a task that
					// shows info for the item without a loader.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingLoader = assetTask;

						try {
							String filename = pendingItem.uri;
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String directory = playlist != null ? playlist.folder : null;
							String assetFileName = directory != null && !"".equals(directory)
									? directory + "/" + filename : filename;
							AssetFileDescriptor assetFile = getAssets().openFd(assetFileName);
							assetTask.execute(new AssetFileDescriptor[]{assetFile});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							pendingLoader = null;
							contextItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Audio320440ShowTrackInfoTask(this, pendingItem));
							}
						}
					} else {
						StreamInfoTask infoTask = new StreamInfoTask(listener);
						pendingLoader = infoTask;
						infoTask.execute(new String[]{pendingItem.uri});
					}
				}

			} else if (uiHandler != null) {
				uiHandler.post(new Audio320440TrackInfoErrorTask(this));

			}
		}
	}

	/**
	 * The info dialog's view is inflated once per created dialog and kept in trackInfoView for
	 * onPrepareDialog; OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with a running loader stops it, forgets the item and removes
						// the dialog so the next showDialog builds a new one.
						if (pendingLoader != null) {
							pendingLoader.cancel(true);
							pendingLoader = null;
							contextItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs once per cache connection and reads the activity's playlist and services. For each
	 * playlist item with a cache entry it clears the saved flag when the file is missing, starts
	 * queued downloads when allowed, marks stale playing or streaming entries stopped and marks
	 * the current item playing, streaming or paused; the result tells onPostExecute whether to
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio320440 activity;

		@Override
		protected final Object doInBackground(Object[] nothing) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean syncNeeded = false;

			if (playlist != null && cache != null) {
				// getFiles gates the file-existence check and backgroundCaching gates starting
				// queued downloads.
				boolean getFiles = NetworkUtils.isCacheAvailable();
				boolean backgroundCaching = NetworkUtils.isDownloadAllowed();

				if (player != null) {
					boolean playlistPlaying = playlist.matches(player.getPlaylist());
					// When the service plays another playlist, comparing against AudioItem.empty()
					// keeps every item from counting as playing.
					AudioItem playingItem = playlistPlaying
							? player.getCurrentItem()
							: AudioItem.empty();

					int itemCount = playlist.size();
					// isCancelled is checked on each item so a cancel from onStop ends the pass
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							boolean playing = audioItem.matches(playingItem);

							if (cache.containsItem(filename)) {
								CacheItem cacheItem = cache.getItem(filename);

								if (cacheItem.saved) {
									// The saved flag is cleared only when the cache is available
									// (getFiles true) and the cached file is missing.
									boolean fileExists = getFiles &&
											(cache != null &&
													filename != null &&
													filename.length() > 0 &&
													new File(cache.getPath(filename)).exists());

									if (getFiles && !fileExists) {
										cache.setSaved(filename, false);
										syncNeeded = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A QUEUED item while background caching is off falls to the
								// else-if, which does not match QUEUED, so it stays queued.
								if (backgroundCaching && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										cache.download(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistPlaying || !playing) {
										cache.setStatus(filename, CacheItem.CacheState.STOPPED);
										syncNeeded = true;
									}
								}
							}

							// The current item's status is written on every pass, so syncNeeded is
							// true and the list redraws whenever this playlist is playing or
							// paused.
							if (playlistPlaying && playing) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										cache.setStatus(filename, CacheItem.CacheState.PLAYING);
									}

									syncNeeded = true;
								} else if (player.isPaused()) {
									cache.setStatus(filename, CacheItem.CacheState.PAUSED);
									syncNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the saved flags are checked.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;

							if (cache.containsItem(filename)) {
								CacheItem cacheItem = cache.getItem(filename);

								if (cacheItem.saved) {
									boolean fileExists = getFiles &&
											(cache != null &&
													filename != null &&
													filename.length() > 0 &&
													new File(cache.getPath(filename)).exists());

									if (getFiles && !fileExists) {
										cache.setSaved(filename, false);
										syncNeeded = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
			return new Boolean(syncNeeded);
		}

		@Override
		protected final void onPostExecute(Object resultObj) {
			Boolean result = (Boolean) resultObj;

			// onPostExecute runs on the UI thread; a cancelled task never redraws.
			if (!isCancelled()) {
				if (result) {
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
	 * Starts the manager with a LOAD action, the playlist file name and the maximum age; the
	 * result comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.LOAD", null,
				this, Audio320440_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fixed-name preferences that hold shuffle and repeat modes, separate from the
	 * activity-private preferences that savePlaylistState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Requires mounted external storage, a valid position and a non-live item; ringtones are also
	 * refused on devices without a phone radio. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the sound type.
	 */
	private void setItemAs(int position, int itemType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					// Live streams cannot be set, and the message names the requested sound type
					// through getSoundTypeName.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio320440.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(itemType)),
								Toast.LENGTH_LONG).show();

					} else if (!isCellularDevice() && itemType == TYPE_RINGTONE) {

						Toast.makeText(Audio320440.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", itemType);

						startService(intent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(itemType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the first completely visible row, 0 when none is, together with the playback state
	 * name and current index; commit writes synchronously before onPause returns.
	 */
	private void savePlaylistState() {

		if (this.layoutManager != null) {
			// A fully scrolled list with no row fully visible reports NO_POSITION, which becomes
			// 0.
			int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(SAVE_LIST_INDEX, firstVisibleItemPosition);

					if (playlist != null) {
						editor.putString(SAVE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SAVE_LIST_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist matches
	 * this one; used as the guard for service commands and broadcasts.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	// hands the freshly loaded playlist to the service, keeping the current track position
	private void syncWithService(Playlist newPlaylist) {
		// When the service holds a different but matching instance, the current track position is
		// carried onto the new playlist and playback state is copied; a non-matching service
		// playlist returns early and is left in place, and a null one is replaced directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Example: the service is at index 3 and its item there is the one playing, so
					// index 3 is reused; otherwise the playing item is searched in the new list by
					// item, then by URI, and an index not found leaves the new list's position
					// alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copied even when both references are the same instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist afterwards, scrolls to the
	 * saved row, then plays the first track if a start is pending and the service is stopped or
	 * paused on another playlist.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320440));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}

		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int firstVisibleItemPosition = preferences.getInt(SAVE_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemPosition);
			}
		}

		// The pending flag is cleared whether or not playback started.
		if (startPlaybackPending && playlist != null && audioService != null) {
			boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
				playTrack(0);
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * Reads the saved mode name, defaulting to SEQUENTIAL; the playlist, service and SEQUENTIAL
	 * fallbacks are used only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeName = preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// valueOf above throws for an unknown stored name rather than returning null.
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
	 * Builds a playlist carrying the id, source, modes and class name, hands it to the manager's
	 * static field, then asks the manager to expand the four resource arrays and save the result
	 * to file; EXPANDED or an error broadcast ends the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio320440_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320440/playlist_800052_703316_320440";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager keeps this instance statically; the receivers later read the expanded
		// playlist from the same place.
		Audio320440_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320440_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320440_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320440_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320440_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * With the menu item available the action view expands at once and the pending flag is
	 * cleared; otherwise the flag stays set for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startProgress;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			// the menu is not ready yet, start once it is created
			startProgress = true;
		}

		refreshAnimating = startProgress;
	}

	/**
	 * From API 23, writing system settings needs a per-app grant checked with
	 * Settings.System.canWrite; earlier versions return true.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Counts as cellular unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as cellular.
	 */
	private boolean isCellularDevice() {

		boolean cellular = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			cellular = false;
		}

		return cellular;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three sound types to their display strings and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getSoundTypeName(int type) {
		int resid;

		switch (type) {
			case TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resid);
	}

	/**
	 * Stores the request and position, then asks for confirmation; OK opens the system
	 * write-settings screen for this package and onActivityResult continues, while cancel or back
	 * clears the pending values.
	 */
	private void requestWriteSettings(int requestId, int itemIndex) {
		pendingRequestCode = requestId;
		pendingRequestType = itemIndex;

		DialogInterface.OnClickListener dialogInterface = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI takes the user straight to this app's entry on the
						// settings screen.
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				dialogInterface,
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});

	}


	/**
	 * OK and Cancel share one listener, which tells them apart by button id; dismissing with back
	 * calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), clickListener)
				.setNegativeButton(getString(android.R.string.cancel), clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Same scheme as getShuffleMode: the saved name defaults to OFF, and the fallbacks apply only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Sets the playlist index, reads the item at the same position from the adapter and, if both
	 * the item and the service exist, pushes the playlist and sends a play action with the
	 * position.
	 */
	private void playTrack(int position) {

		AudioItem audioItem = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The adapter is read without a null check on recyclerView, so this must not run before
		// onCreate has found it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {

			audioItem = adapter.getItem(position);

		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra(EXTRA_TRACK_INDEX, position);
				startService(intent);

				// Cleared so the next updateSeekBar sets the title from the service's now-playing
				// text.
				trackTitleView = null;

				// While not yet bound, the play intent is reused for the bind and the method
				// returns before updateSeekBar; the connection callback updates the bar later.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					return;
				}

				updateSeekBar();
			}

		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", with a
	 * space and the URI added for a sharable item; with no title the URI alone is used; the result
	 * is always wrapped in the listening-to text, even when empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += artist;

						if (haveAlbum) {
							title += ", " + album;
						}

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				// The URI is added only after a title; a title-less item already uses its URI on
				// its own.
				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				nowPlaying = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * statusText keeps the last shown text for saving and for the no-track comparisons in the
	 * receiver; the view is looked up lazily because onStop drops it.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A null URL counts as already seen, so no fetch is started for it.
	 */
	private boolean isNewBadHtml(String metadataUrl) {
		return (metadataUrl != null && !metadataUrl.equals(lastBadHtml));
	}

	/**
	 * The local playlist is reshuffled on SHUFFLE; the service's playlist gets the same mode and
	 * is reshuffled only when there is no local playlist or its order differs from the local one.
	 * The mode is then saved and an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffleNeeded = playlist == null
						|| !servicePlaylist.hasSameOrder(playlist);

				if (reshuffleNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * The shared Toast is created with empty text on first use and only has its text replaced
	 * afterwards.
	 */
	private void showToast(String text) {

		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Pause is shown only when playing and the service's playlist matches this one; otherwise play
	 * is shown, so a service playing another list leaves the play button here.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Clears the loader state at once, then on the UI thread closes the progress dialog, builds
	 * the title and stream details, resets the scroll and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingLoader = null;
		contextItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String trackTitle;
					String shoutcastDescription;

					// Metadata is compared with TrackMetadata.empty() by reference; both cases
					// show the item's own title and no stream details.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackTitle = audioItem.title;

						shoutcastDescription = "";
					} else {
						String newLine = System.getProperty("line.separator");
						trackTitle = metadata.getSongTitle().length() > 0
								? (audioItem.title + newLine + newLine + metadata.getSongTitle())
								: audioItem.title;

						// Example: a song title "News" on an item titled "Radio" gives a title of
						// "Radio", two line separators, then "News"; online status, listeners,
						// peak, maximum and bitrate fill the details, one per line.
						shoutcastDescription = getString(metadata.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					trackInfoShoutcast = shoutcastDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoTitle = trackTitle;
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only applies the active tint and keeps the current drawable; every other mode
	 * restores the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, then to the local playlist, the indicator and the preferences,
	 * with an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);    // сообщения на экране об изменении режима
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
	 * active tint; OFF and anything else use the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Enables the bar only while the service plays this playlist; once prepared, it sets the
	 * maximum to the duration, shows position and total time, sets the title when no view is
	 * cached and restarts the one-second updater if playing; a new change listener is installed on
	 * every call.
	 */
	private void updateSeekBar() {   // устанавливаем позицию "бегунка" и текущее время

		// Looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					String posString;
					if (position != -1) {
						seekBar.setProgress(position);
						posString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						posString = "0:00";
					}

					setCurrentTime(posString);

					String durationString;
					int duration = audioService.getDuration();
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					} else {
						durationString = "0:00";
					}

					setTotalTime(durationString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

								// fromUser filters out the changes made by setProgress, so only a
								// drag seeks, and only when the service is on this playlist.
								if (fromUser && audioService != null) {

									if (isPlayingPlaylist()) {
										audioService.seekTo(position);
									}

									setCurrentTime(TimeFormatter.format(position));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				// Runs for both prepared and unprepared tracks, keeping the play and pause buttons
				// in step with the service.
				boolean playing = audioService.isPlaying();
				updatePlayControls(playing);

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Both time setters find their view once and skip silently when the layout lacks it.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) { // устанавливаем текущее время
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Hands the current playlist to the manager's static field, then sends a SAVE intent with the
	 * file name; completion is reported as a SAVED broadcast.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320440.PlaylistManager.action.SAVE", null,
				this, Audio320440_PlaylistManager.class);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

		// Must be set before startService, since the manager reads the playlist from this field.
		Audio320440_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Collapses the action view if the menu exists and always clears the pending flag, so a later
	 * menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Negative positions, such as an adapter's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();

	}

}
