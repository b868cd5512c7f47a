/*
 * Shows an audio playlist screen that drives a bound playback service and a bound cache service,
 * with a control strip of seek bar, play/pause, previous/next, shuffle and repeat. onStart binds
 * both services and registers three broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so the two calls come in pairs. The playlist is either built at once from string-array
 * resources or obtained from a manager service that loads, expands and saves it in the background
 * and reports back through PlaylistManagerReceiver. Shuffle and repeat modes live in shared
 * preferences and are copied onto both this screen's list and the service's list. Per-track
 * actions such as setting a sound, sharing, caching or showing track info are routed through
 * context-menu groups and two managed dialogs.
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

public class Audio319013 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sNavigationChecker = new AndromoActivity.ParentChecker();
	private static boolean sFirstLaunch = true;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	protected android.support.v7.widget.RecyclerView recyclerView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it from the live scroll
	 * view and onPrepareDialog reapplies it with a posted scrollTo, so rotation keeps the reader's
	 * place; showTrackInfo resets it to 0 for new data.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of the info dialog (id 2). fillStreamTrackInfo writes
	 * them, onPrepareDialog shows each block only when its string is non-empty, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be open; its OK button and its cancel listener clear it.
	 * onCreate reads it back and, when set, loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved. onCreate fills it once with the app name resource id, which both
	 * share paths use as fallback text.
	 */
	int defaultTitleKind;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
	 * to start the task, and saved as a parcelable so that onCreate treats a pending fetch as a
	 * showing dialog.
	 */
	AudioItem trackInfoItem;
	private Playlist playlist;
	private CacheObserver cacheObserver;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Pending permission request: the sound kind (1 ringtone, 2 notification, 3 alarm, matching
	 * context groups 1 to 3) and the list position. -1 in both means nothing is pending, and every
	 * path that ends a request resets both to -1.
	 */
	private int pendingItemIndex;
	private int pendingPermissionType;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playbackType;
	/**
	 * Last text given to setTrackTitle, stored even when the label is missing. It is saved across
	 * recreation and compared with the no-track string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * textColor tints the strip's buttons and labels, and iconTint is the dimmer color for an
	 * inactive shuffle or repeat mode. applyThemeColors recomputes both, and the icon updaters
	 * pick textColor for an active mode and iconTint otherwise.
	 */
	private int textColor;
	private int iconTint;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is undone too.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * Set from bindService's return value in onStart, so it is already true before the connection
	 * callback runs; the callback sets it again.
	 */
	private boolean cacheBound;
	/**
	 * When true, track 0 starts once both service and playlist are ready. onServiceConnected and
	 * refreshPlaylistAdapter consume it.
	 */
	private boolean pendingAutoPlay;
	private Toast toast;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareInMenu;
	private Blinker blinker;
	private boolean blinkVisible;
	/**
	 * Background reconciliation of cache records, started each time the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, which
	 * is the main thread; task callbacks post dialog work through it.
	 */
	private final Handler mainHandler;
	/**
	 * Running metadata fetch for dialog 3. Cancelling that dialog or destroying the activity
	 * cancels it.
	 */
	private TrackInfoTask trackInfoTask;
	private MenuItem refreshMenuItem;
	/**
	 * True only while a refresh animation is wanted but the menu item does not yet exist;
	 * onCreateOptionsMenu starts the animation then. It is saved across recreation.
	 */
	private boolean refreshAnimating;
	private boolean retainingConfig;
	/**
	 * True when the track resources must be expanded by the manager service. In that case
	 * onRestart reloads or re-expands the list and onStop writes the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item
	 * otherwise.
	 */
	private boolean needRefreshAction;
	private int displayRotation;
	/**
	 * Declared volatile. isNewErrorHtml compares a stream URL with it, and a URL equal to it skips
	 * the metadata download. It is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Reposts itself one second later for as long as the service reports playing, so the seek bar
	 * ticks without a timer and the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater;

	{
		// -1 marks no pending permission, no resolved default title and no known rotation. The
		// connections and runnables are built once here, so the same instances reach bindService,
		// unbindService and postDelayed.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
		defaultTitleKind = -1;
		playbackType = PlayerType.STREAM;
		toast = null;
		textColor = -536870913;
		iconTint = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = false;
		shareInMenu = false;
		blinkVisible = false;
		mainHandler = new Handler();
		displayRotation = -1;
		playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName component, IBinder binder) {
				Playlist audioPlaylist;
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				updateSeekBar();
				// A service found already paused starts the time label blinking at once, as a
				// Paused broadcast would.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
				if (playlist != null && audioService != null) {
					audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
					// Autoplay waits for the service, because playTrackAt does nothing until
					// audioService is set.
					if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName component) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy drops
				// it.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName component, IBinder binder) {
				// Queues the cache data file, then starts CacheSyncTask, which compares each
				// track's cache record with disk and the player off the main thread. The task's
				// activity field must be set before execute.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				audioCacheService.queueFile("Audio319013_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio319013.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName component) {
				cacheBound = false;
				cacheObserver = null;
			}
		};
		// Each tick flips the current time label between visible and invisible, so the text
		// blinks. Paused starts the blinker; Playing, Preparing and Stopped stop it.
		blinker = new Blinker(((Runnable) (new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		})));
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, and the label then shows 0:00 instead
					// of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposting only while playing ends the loop on pause or stop; updateSeekBar
					// schedules it again when playback resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share line for one track. With a title, any of artist, album and year follow in
	 * parentheses, comma separated, and a shareable item's URI follows after a space. For example
	 * title Song, artist A and year 1999 give "Song (A, 1999)". Without a title the URI alone is
	 * used. A null item gives an empty argument to the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			String artist;
			String album;
			String year;
			boolean hasArtist;
			boolean hasAlbum;
			boolean hasYear;
			if (title != null && title.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					text = title + audioItem.uri;
				}
				else {
					text = title;
				}
			}
			else {
				// The artist local is reused to hold the URI. Without a title, a non-empty URI
				// becomes the whole text.
				artist = audioItem.uri;
				if (artist != null && artist.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] {
				text
		});
	}

	/**
	 * Asks the manager service to load the saved playlist JSON. maxAgeMillis goes in the
	 * MAX_AGE_MILLISECS extra: onRestart and onCreate pass 86400000, which is 24 hours, and
	 * onCreate passes 0 while track info is showing. The result arrives later as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.LOAD", null, this, Audio319013_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319013_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// fills the track info fields for a live stream from its server metadata
	private void fillStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		String text;
		// Metadata identical to the TrackMetadata.empty() instance counts as none. A non-empty
		// song title goes under the item title after a blank line built from two line separators.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// online status, listeners: current / peak / max, bitrate
			text = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, new Object[] {
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners)
			}) + separator + getString(R.string.metadata_peak_listeners, new Object[] {
					Integer.valueOf(metadata.peakListeners)
			}) + separator + getString(R.string.metadata_max_listeners, new Object[] {
					Integer.valueOf(metadata.maxListeners)
			}) + separator + getString(R.string.metadata_bitrate, new Object[] {
					Integer.valueOf(metadata.bitrate)
			});
		}
		else {
			trackInfoTitle = audioItem.title;
			text = "";
		}
		// Stream items get no artist, album or year, so those dialog blocks are hidden; the
		// description comes from the item itself.
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Finishes a track info request. The task fields are cleared at once; then, on the main
	 * thread, the progress dialog (3) is removed and the info dialog (2) is shown with fresh text.
	 * Removing dialog 3 drops the managed instance, so the next request builds a new one.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. onPrepareDialog downloads stream
	 * metadata only in that case, and otherwise shows empty metadata.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), the playlist's state
	 * name and its current index in this activity's private preferences. refreshPlaylistAdapter
	 * scrolls back to listIndex. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		SharedPreferences prefs;
		int listIndex;
		SharedPreferences.Editor editor;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Second step of setting a sound, after the system-settings check. Without storage write
	 * permission it either explains first, when the platform asks for a rationale, or requests the
	 * permission directly, using the kind as request code so onRequestPermissionsResult can
	 * resume. With the permission it sets the sound at once.
	 */
	private void setSoundAfterPermissionCheck(final int kind, final int position) {
		// Stored first because the permission answer arrives asynchronously and carries only the
		// request code, not the position.
		pendingPermissionType = kind;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive button: the system prompt is requested with the
							// kind as request code. Any other button, or a cancel, drops the
							// pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio319013.this, new String[] {
										"android.permission.WRITE_EXTERNAL_STORAGE"
								}, pendingPermissionType);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								return;

							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								return;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListen = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {

						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}

				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListen);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, kind);
			}
		}
		else {
			// Kinds 1 and 2 keep their number as the sound type, and kind 3 becomes type 4, the
			// value getSoundTypeName labels as alarm.
			switch (kind) {
				case 1:
					setItemAsSound(position, 1);
					break;

				case 2:
					setItemAsSound(position, 2);
					break;

				case 3:
					setItemAsSound(position, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Returns false only when a telephony manager exists and reports no phone radio; a missing
	 * manager counts as telephony present. It gates the ringtone entry and refuses type 1 in
	 * setItemAsSound.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * With the refresh item present, its action view is expanded now and the flag is cleared.
	 * Without it, the flag stays true and onCreateOptionsMenu starts the animation once the item
	 * is created.
	 */
	private void startRefreshAnimation() {
		boolean result = (boolean) true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			result = (boolean) false;
		}
		refreshAnimating = (boolean) result;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Looks the bar up again on each call because onStop nulls it. The bar is enabled only while
	 * the service plays this screen's list. For a prepared track it takes the duration as maximum,
	 * fills both time labels (0:00 for -1), and schedules progressUpdater one second out when
	 * playing. A new change listener is attached on every call.
	 */
	private void updateSeekBar() {
		String timeText;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !(isPlayingPlaylist())) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int position;
					int duration;
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after onStop or after playTrackAt, so this is where
					// the title is taken from the service again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service; progressUpdater's programmatic updates arrive
				// with fromUser false and are ignored. Dragging while another list plays moves
				// only the label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this screen's list. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		int showPause;
		if (playing && isPlayingPlaylist()) {
			showPause = 1;
		}
		else {
			showPause = 0;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause != 0) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause != 0) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service's playlist matches this screen's list. The strip controls and the
	 * service broadcast receiver act on the service only in that case.
	 */
	private boolean isPlayingPlaylist() {
		boolean isLike = false;
		if (audioService != null && playlist != null) {
			isLike = playlist.matches(audioService.getPlaylist());
		}
		return isLike;
	}

	// hands the new playlist to the service, keeping the service's current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// The same instance needs no index carried over. A different list that does not
				// match returns here and leaves the service untouched.
				if (audioPlaylist != newPlaylist) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only when its item is the one the service is
					// actually on. Otherwise the current item is looked up in the new list, first
					// by item and then by URI, so a refreshed list in a new order still points at
					// the playing track.
					int audioPosition = audioPlaylist.getCurrentIndex();
					if (audioPosition == -1 || !(AudioItem.areSame(audioPlaylist.getItem(audioPosition), audioService.getCurrentItem()))) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							audioPosition = newPlaylist.indexOf(currentAudioItem);
							if (audioPosition == -1) {
								audioPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else {
							audioPosition = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's current index as it was.
					if (newPlaylist.isValidIndex(audioPosition)) {
						newPlaylist.setCurrentIndex(audioPosition);
					}
				}
				// The playback state is copied whenever the service had a list; then the new list
				// replaces the service's list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds a playlist shell that carries the id, source, current modes and class name, hands it
	 * to the manager as its current playlist, then asks the manager service to fill it from the
	 * four track resource arrays and save it as JSON. The spinner starts now and stops on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio319013_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio319013/playlist_800052_703316_319013";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio319013_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319013_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319013_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319013_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319013_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319013_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState.
	 */
	private void refreshPlaylistAdapter() {
		int position;
		SharedPreferences prefs;
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319013));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			// Autoplay starts track 0 only when the service is stopped, or paused on a different
			// list, so a paused session on this list is not restarted. Once playlist and service
			// exist, the flag is consumed either way.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Preferences file shared by the shuffle and repeat helpers, under the keys PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, with OFF when none is saved. Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * SHUFFLE keeps the current drawable and tints it with the full text color. SEQUENTIAL and any
	 * other mode reset the drawable and use the dimmer iconTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list. Turning shuffle on
	 * reshuffles the local list, and also the service's list unless hasSameOrder reports that it
	 * already matches the local order. The icon, stored PLAYLIST_MODE and optional toast follow; a
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		Playlist playlist = null;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		if (this.playlist != null) {
			this.playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !(playlist.hasSameOrder(this.playlist)))) {
				playlist.shuffle();
			}
		}
		updateShuffleIcon(playlistMode);
		prefs = getAppPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Only ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the full
	 * text color, while OFF and any other mode use the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service takes the repeat mode through its own setter. The local list,
	 * icon, stored REPEAT_MODE and optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode playlistMode, String toastMessage) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		if (audioService != null) {
			audioService.setRepeatMode(playlistMode);
		}
		if (playlist != null) {
			playlist.repeatMode = playlistMode;
		}
		updateRepeatIcon(playlistMode);
		prefs = getAppPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument. The
	 * cancel listener covers dismissal by cancel, such as the back key.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(title).setPositiveButton(getString(android.R.string.ok), listener).setNegativeButton(getString(android.R.string.cancel), listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Publishes the current list to the manager before sending SAVE, because the intent carries
	 * only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.action.SAVE", null, this, Audio319013_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio319013_playlist.json");
		Audio319013_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so the method returns
	 * true; from 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * First step of setting a sound when the write-settings grant is missing. After confirmation
	 * it opens the platform screen for managing that grant with request code 50, and
	 * onActivityResult resumes with the stored kind and position. Declining or cancelling clears
	 * both.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemPosition) {
		pendingPermissionType = ringtoneType;
		pendingItemIndex = itemPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						return;

					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						return;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}

		});
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319013_activity_title);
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
		return sNavigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. The result code is not used: the grant is
	 * checked again, and if present the stored request resumes through the storage-permission
	 * step; otherwise it is dropped. Every request code is also passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					setSoundAfterPermissionCheck(pendingPermissionType, pendingItemIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Single click handler for every control in the strip, dispatched by view id. A null view is
	 * ignored.
	 */
	@Override
	public void onClick(View view) {
		Playlist playlist;
		RecyclerView.Adapter adapter;
		Playlist.RepeatMode currentMode;
		if (view != null) {
			switch (view.getId()) {
				// Play always gives this screen's list to the service, even if the service held
				// another list, and starts it at the list's current index, or 0 without a list.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(this.playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playlist = this.playlist;
						int currentIndex = 0;
						if (playlist != null) currentIndex = this.playlist.getCurrentIndex();
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentIndex);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
						startService(intent);
						String eventKey = getEventKey();
						String activityTitle = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Previous and next reach the service only while it plays this list. Otherwise
				// they just move the local selection and redraw the rows, with nothing played.
				case R.id.prev:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					}
					else if (this.playlist != null) {
						this.playlist.previous();
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// The toggle follows the stored mode rather than the icon: SEQUENTIAL becomes
				// SHUFFLE, and anything else becomes SEQUENTIAL.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				case R.id.indicator_repeat:
					currentMode = getRepeatMode();
					switch (currentMode) {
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio319013_activity_title);
		// The control strip layout is placed into the stub before the controls are looked up
		// below.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, so the inflated controls keep the root id from their layout.
			// onToolbarSwatchReady finds them by R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
		}
		// Every strip control uses this activity as its click listener, and onClick routes by id.
		// Controls missing from the layout are skipped.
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
		ImageButton focusedView = (ImageButton) findViewById(R.id.prev);
		if (focusedView != null) {
			focusedView.setOnClickListener(this);
		}
		focusedView = (ImageButton) findViewById(R.id.next);
		if (focusedView != null) {
			focusedView.setOnClickListener(this);
		}
		focusedView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (focusedView != null) {
			focusedView.setOnClickListener(this);
		}
		focusedView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (focusedView != null) {
			focusedView.setOnClickListener(this);
		}
		// recyclerView is used without null checks here and in several handlers, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleKind == -1)
			defaultTitleKind = ResourceUtils.getAppNameResId(this);
		// The local flag also turns true when a fetch was pending (a saved GettingTrackInfo item),
		// so a pending info request counts as a showing dialog when the playlist load is chosen
		// below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is put back on the label before any broadcast updates it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		// Three start paths. If the manager is already loading or expanding, its broadcast will
		// deliver the list and only the spinner is restored. Resources that need no expansion are
		// built into the list here, synchronously. Otherwise the saved file is loaded with a
		// 24-hour max age, or 0 while track info shows, and the refresh item is enabled.
		if (!(Audio319013_PlaylistManager.isLoadingOrExpanding(this))) {
			if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Audio319013_track_types, R.array.Audio319013_track_files))) {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio319013/playlist_800052_703316_319013";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio319013_track_files,
						R.array.Audio319013_track_titles, R.array.Audio319013_track_descriptions, R.array.Audio319013_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
			else {
				long value = 86400000L;
				if (this.showingTrackInfo || showingTrackInfo) {
					value = 0L;
				}
				needRefreshAction = true;
				loadPlaylist(value);
			}
		}
		else {
			// Only a fresh start recomputes expandability; a recreated screen keeps the values
			// restored from the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio319013_track_types, R.array.Audio319013_track_files);
			}
			if (Audio319013_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display thisDisplay = wm.getDefaultDisplay();
		if (thisDisplay != null) {
			displayRotation = thisDisplay.getRotation();
		}
		// -1 makes applyThemeColors take the text color from the toolbar theme;
		// onToolbarSwatchReady may later pass a concrete color.
		applyThemeColors(-1);
	}

	/**
	 * Two managed dialogs: id 2 shows the collected track info, and id 3 is an indeterminate wait
	 * while it is fetched. Other ids go to the base class. Content is filled in onPrepareDialog,
	 * which runs before every display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog.Builder titledBuilder = builder.setTitle(R.string.track_info_dialog_title);
				AlertDialog.Builder viewBuilder = titledBuilder.setView(trackInfoView);
				DialogInterface.OnClickListener clickListen = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel clears the flag, so onSaveInstanceState no
						// longer records the dialog as open.
						showingTrackInfo = false;
					}

				};
				AlertDialog.Builder buttonBuilder = viewBuilder.setPositiveButton(getString(android.R.string.ok), clickListen);
				DialogInterface.OnCancelListener dialogListen = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				};
				AlertDialog.Builder cancelBuilder = buttonBuilder.setOnCancelListener(dialogListen);
				d = cancelBuilder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				d = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListen = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the wait aborts the fetch and removes the dialog so the next
						// request builds a fresh one. With no task running, the cancel only
						// dismisses it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}

				};
				progressDialog.setOnCancelListener(cancelListen);
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	/**
	 * Share is kept, pinned as an always-shown action with an icon, only when shareInMenu is set,
	 * and removed otherwise. Refresh is kept only when needRefreshAction is set, and an animation
	 * requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Context entries carry the list position as item id and the action as group id, as set up by
	 * onCreateContextMenu. An id of -1 or an unknown group goes to the base class. Groups 1 to 3
	 * start the sound flow, write-settings grant first and storage permission second.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int groupId;
		String activityTitle;
		String eventKey;
		boolean success = false;
		boolean handled = true;
		int position = menuItem.getItemId();
		Intent intent = null;
		if (position != -1) {
			groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSystemSettings()) {
							setSoundAfterPermissionCheck(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
						handled = true;
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSystemSettings()) {
							setSoundAfterPermissionCheck(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
						handled = true;
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSystemSettings()) {
							setSoundAfterPermissionCheck(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
						handled = true;
					}
					break;

				// Share builds buildNowPlayingText for that row and sends it as a plain-text SEND
				// intent. A missing item or missing playlist shows a toast instead.
				case 4:
					if (!shareAllowed) {
						success = false;
					}
					else {
						AudioItem audioItem;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) text = getString(R.string.listening_to, new Object[] {
										ResourceUtils.getAppName(this, defaultTitleKind)
								});
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							handled = true;
						}
					}
					break;

				// Group 11 downloads with autoplay and group 12 without. Live streams and
				// non-cacheable items are skipped. Without a bound cache service, the same request
				// goes to the cache service as a DOWNLOAD intent.
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()
								&& !(audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								startService(intent);
							}
							eventKey = getEventKey();
							activityTitle = getActivityTitleForAnalytics();
							handled = true;
						}
					}
					break;

				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()
								&& !(audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								startService(intent);
							}
							handled = true;
						}
					}
					break;

				// Cancelling a download needs the bound cache service, while delete (19) falls
				// back to a DELETE intent when the service is not bound.
				case 13:
					if (this.playlist != null && audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							handled = true;
						}
					}
					break;

				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								handled = true;
							}
							else {
								intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Stop (17) and pause (16) act only on the row the service is currently playing
				// from this list; other rows are left alone.
				case 17:
					if (audioService != null
							&& this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						handled = true;
					}
					break;

				case 16:
					if (audioService != null
							&& this.playlist != null
							&& this.playlist.matches(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						handled = true;
					}
					break;

				// Restart (18) rewinds the playing row to 0 and resets its stored cache progress.
				// For any other row only the cache progress is reset, which needs the cache
				// service. The rows are redrawn after either.
				case 18:
					if (audioService != null && this.playlist != null) {
						if (this.playlist.matches(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(position), 0);
							}
							success = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(position), 0);
							success = true;
						}
						if (success) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								handled = true;
							}
						}
					}
					break;

				case 14:
				case 15:
					playTrackAt(position);
					eventKey = getEventKey();
					activityTitle = getActivityTitleForAnalytics();
					handled = true;
					break;

				// Stream and file items take the same path here: showDialog(3) opens the wait
				// dialog, and onPrepareDialog starts the fetch for trackInfoItem.
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							if (!(audioItem.type.isLiveStream())) {
								trackInfoItem = audioItem;
								showDialog(3);
							}
							else {
								trackInfoItem = audioItem;
								showDialog(3);
							}
							handled = true;
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Builds the per-row menu. Each entry's id is the row position and its group is the action,
	 * which onContextItemSelected decodes. Track info is offered for every real item, and the
	 * ringtone entry also needs telephony. A null item gets a generic header and only the sound
	 * and share entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// Cache entries appear only for cacheable non-stream items while the cache service
				// is bound. The entry follows the cache state: cancel while downloading, delete
				// when saved, download otherwise.
				if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && audioCacheService != null) {
					CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
					if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					else if (cacheItem.saved) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
					else {
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Unbinding already happened in onStop; here only the blinker, any metadata fetch and the
	 * service reference are released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * success=false sends the item on to the base class. Repeat items do so only when there is no
	 * playlist; unknown ids always do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		String eventKey;
		String activityTitle;
		boolean success = true;
		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					success = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					success = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					success = false;
				}
				break;

			// the shuffle items are also passed on to the base class
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				success = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				success = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved first, so refreshPlaylistAdapter can restore it when
			// the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventKey = getEventKey();
				activityTitle = getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Share prefers the service's now-playing text, ignoring the no-track placeholder, and
			// adds a shareable current item's URI. When the service is not prepared, the local
			// current row is described instead. With nothing found, the text falls back to the app
			// name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, new Object[] {
								trackTitle
						});
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (text.length() > 0) text += " ";
							text += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildNowPlayingText(audioItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, new Object[] {
							ResourceUtils.getAppName(this, defaultTitleKind)
					});
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				break;

			default:
				success = false;
				break;
		}
		if (!success) {
			success = super.onOptionsItemSelected(menuItem);
		}
		return success;
	}

	/**
	 * Position and playback state are stored on every pause, which onPause runs before the
	 * activity can be stopped or destroyed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView focusedView;
		View view;
		switch (id) {
			// Fills dialog 2 from the trackInfo fields. An empty title shows the no-title string.
			// Artist, album, year, stream status and description each show heading, divider and
			// text only when non-empty; otherwise all three are set to gone.
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						focusedView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (focusedView != null) {
							if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
								focusedView.setText(getString(R.string.track_has_no_title));
							else {
								focusedView.setText(trackInfoTitle);
							}
						}
						View line;
						view = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						view = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
							// A hidden description ends preparation here, so the saved scroll
							// offset is reapplied only when a description is shown.
							break;
						}
						else {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Posted so the scroll happens after the new text has been
									// laid out.
									scroll.post(new Runnable() {
										@Override
										public final void run() {
											int position = trackInfoScrollY;
											scroll.scrollTo(0, position);
										}

									});
								}
							}
						}
					}
					break;
				}
				break;

			// Starts the fetch for trackInfoItem. A live stream downloads server metadata unless
			// its URL equals lastBadHtml, in which case the dialog shows empty metadata. An asset
			// is read through its file descriptor, and anything else is probed as a stream URL.
			// With no item, an error task is posted.
			case 3:
				final AudioItem selectedItem = trackInfoItem;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						if (isNewErrorHtml(selectedItem.uri)) {
							trackInfoItem = selectedItem;
							StreamMetadataTask downloadTask = new StreamMetadataTask(new Audio319013MetadataListener(this, selectedItem));
							trackInfoTask = downloadTask;
							downloadTask.execute(new String[] {
									selectedItem.uri
							});
							break;
						}
						else {
							showTrackInfo(selectedItem, TrackMetadata.empty());
							break;
						}
					}
					trackInfoItem = selectedItem;
					TrackInfoListener infoListener = new Audio319013TrackInfoListener(this, selectedItem);
					if (selectedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String file = selectedItem.uri;
							// Assets sit under the playlist folder when one is set: folder "audio"
							// and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
							// leaves the uri as it is.
							if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
								file = this.playlist.folder + "/" + file;
							}
							assetTask.execute(new AssetFileDescriptor[] {
									this.getAssets().openFd(file)
							});
						}
						catch (IOException ioException) {
							// When the asset cannot be opened, the fetch is abandoned and a posted
							// task shows the info for the item without it.
							ioException.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio319013ShowTrackInfoTask(this, selectedItem));
							}
							return;
						}
						break;
					}
					StreamInfoTask streamTask = new StreamInfoTask(infoListener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {
							selectedItem.uri
					});
					break;
				}
				else if (mainHandler != null) {
					mainHandler.post(new Audio319013TrackInfoErrorTask(this));
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown, so changes made with the strip buttons appear there too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		SubMenu submenu;
		MenuItem mi;
		MenuItem shuffleMenu = optionsMenu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				mode = getShuffleMode();
				int shuffleItemId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				}
				mi = submenu.findItem(shuffleItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		shuffleMenu = optionsMenu.findItem(R.id.repeat_mode);
		if (shuffleMenu != null) {
			submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				mi = submenu.findItem(repeatItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(optionsMenu);
	}

	/**
	 * Request codes 1 to 3 are the sound kinds, mapped to sound types 1, 2 and 4. The pending state
	 * is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grant array, which the platform returns when the request is
				// interrupted, is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable list, returning from the background refreshes it: a status of EXPANDED
	 * starts a new expansion, SAVED reloads the file with a 24-hour max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio319013_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, including LastBad7Html. The scroll offset is
	 * taken from the live view only while the info dialog is shown; otherwise the key is left out
	 * and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers. Each guard keeps a second onStart
	 * without an onStop from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		if (!(serviceBound) && !(serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!(cacheBound)) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Syncs the bar for a service that is already bound; a new binding syncs it again in
		// onServiceConnected.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters the receivers. It then drops the cached
	 * title and seek bar views, so setTrackTitle and updateSeekBar look them up again after
	 * restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !(Audio319013_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the strip background unchanged. The title color is passed on,
	 * where -1 again means the color comes from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		LinearLayout scrubberControls;
		if (bgColor != -1) {
			toolbarColor = bgColor;
			scrubberControls = (LinearLayout) findViewById(R.id.music_controls);
			if (scrubberControls != null) {
				scrubberControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With -1, the text color becomes the toolbar theme's primary color, and stays unchanged when
	 * that theme attribute is absent. iconTint is derived as the theme's inactive variant of it,
	 * or equals textColor without a theme. Shuffle and repeat start with iconTint until the icon
	 * updaters tint them per mode.
	 */
	private void applyThemeColors(int textColor) {
		ImageView playIcon;
		View view;
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		this.iconTint = this.textColor;
		int iconsThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (iconsThemeId != 0) {
			this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, iconsThemeId), this.textColor);
		}

		playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		view = this.findViewById(R.id.pause);
		if (view != null) {
			((ImageView) view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		view = this.findViewById(R.id.track_title);
		if (view != null) {
			((TextView) view).setTextColor(this.textColor);
		}

		view = this.findViewById(R.id.time_current);
		if (view != null) {
			((TextView) view).setTextColor(this.textColor);
		}

		view = this.findViewById(R.id.prev);
		if (view != null) {
			((ImageView) view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		view = this.findViewById(R.id.next);
		if (view != null) {
			((ImageView) view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		view = this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			((ImageView) view).setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}

		view = this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			((ImageView) view).setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}

		view = this.findViewById(R.id.time_total);
		if (view != null) {
			((TextView) view).setTextColor(this.textColor);
		}

	}


	/**
	 * Maps sound types 1, 2 and 4 to their labels. Any other value throws
	 * IllegalArgumentException, so callers pass the mapped type, never kind 3.
	 */
	private String getSoundTypeName(int type) {
		int soundTypeId = 0;
		switch (type) {
			case 1:
				soundTypeId = R.string.ringtone;
				break;

			case 2:
				soundTypeId = R.string.notification_sound;
				break;

			case 4:
				soundTypeId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeId);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item and,
	 * for ringtones, telephony, and each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type. The receiver
	 * registered in onStart listens for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setItemAsSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
								getSoundTypeName(type)
						}), Toast.LENGTH_LONG).show();
					}
					else {
						// Notification (2) and alarm (4) sounds are allowed without telephony;
						// only a ringtone needs it.
						if (hasTelephony() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getSoundTypeName(type)
			}), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reuses one Toast and replaces its text each time instead of building a new toast per
	 * message. Null or empty messages are ignored.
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the label lookup, so the text is saved and restored even while
	 * the label is missing.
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
	 * Marks the row current. Then, when the adapter has an item there and the service exists, it
	 * gives this list to the service and sends its play action with the index. trackTitleView is
	 * dropped so the next seek bar update reloads the title, and an unbound service is bound with
	 * the same play intent.
	 */
	private void playTrackAt(int listPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(listPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(listPosition);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", listPosition);
			startService(intent);
			trackTitleView = null;
			if (!(serviceBound)) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Tapping a row plays it; negative positions such as RecyclerView.NO_POSITION (-1) are
	 * ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			String eventKey = getEventKey();
			String activityTitle = getActivityTitleForAnalytics();

		}
	}

	/**
	 * Mirrors service broadcasts onto the strip, but only while the service plays this screen's
	 * list; broadcasts received while it holds another list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				int playerType = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws when it is
				// missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// refresh track title and play-pause state
				switch (state) {
					// Stopped resets bar and label to zero and ends the blink. The title is
					// cleared unless it already reads the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							// The label stays visible once blinking ends.
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					// Paused shows the play button and starts the time label blinking.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Playing re-syncs the seek bar, which schedules progressUpdater again.
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Preparing already shows pause and resets the time to 0:00 for the incoming
					// track, and takes the title from the service.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// update other parts of UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// update seek to new position and convert to string using TimeFormatter
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlaying = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// change no title to no track
				// while stopped, clear the text unless it already reads no track
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(intentAction)) {
				// TRACK_CHANGED gets no handling; only ERROR reaches here, and its message, when
				// present, replaces the title.
				String statusText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Reacts to the manager service. A loaded or expanded list replaces this screen's list, takes
	 * the stored modes, is reconciled with the service and is shown. A failed load triggers
	 * expansion, and among the errors only an expansion failure stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String playlistStatus = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistStatus)) {
				// Decided before the list is replaced: afterwards the service adopts the new list
				// only if it held no list or held one matching the old list.
				boolean pushToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio319013_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written back through savePlaylistFile right away.
					savePlaylistFile();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A session already paused on this list starts the blinking label here, as a
					// Paused broadcast would.
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						if (playlist.matches(audioPlaylist) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistStatus)) {
				// When the load fails, the list is expanded from resources instead, which answers
				// later with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistStatus)) {
				boolean pushToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio319013_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistStatus)) {
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319013.PlaylistManager.broadcast.ERROR".equals(playlistStatus)) {
				// A missing STATUS extra ends handling, and an unknown status name makes valueOf
				// throw.
				String statusText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (statusText == null) return;
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_LOADING:
						break;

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

	/**
	 * Background pass that reconciles cache records with the playlist. With caching available, a
	 * saved flag whose file is gone is cleared. With downloads allowed, queued items start
	 * downloading. PLAYING or STREAMING marks on anything but the player's current item become
	 * STOPPED, and the current item is marked from the player. It returns whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio319013 activity;

		@Override
		final protected Object doInBackground(Object[] params) {
			// Activity fields are read once into locals, so the whole pass uses the playlist and
			// services present when it started.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean isDirty = false;
			boolean keepCached;
			boolean autoCache;
			int playlistLength;
			int i;
			if (playlist == null || cache == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			else {
				keepCached = NetworkUtils.isCacheAvailable();
				autoCache = NetworkUtils.isDownloadAllowed();
				boolean completed = false;
				AudioItem currentItem;
				// completed means the player holds this very list; otherwise the current item is
				// AudioItem.empty().
				if (player != null) {
					completed = playlist.matches(player.getPlaylist());
					if (completed) {
						currentItem = player.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					playlistLength = playlist.size();
					i = 0;
					while (i < playlistLength && !(isCancelled())) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isSameCurrent = audioItem.matches(currentItem);
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.saved) {
									boolean cacheFileExists = false;
									// With keepCached on, a saved flag is kept only while the
									// cached file still exists.
									if (keepCached
											&& cache != null
											&& url != null
											&& url.length() > 0) {
										File cacheFile = new File(cache.getPath(url));
										if (cacheFile.exists()) {
											cacheFileExists = true;
										}
									}
									if (keepCached && !cacheFileExists) {
										cache.setSaved(url, false);
										isDirty = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items download only when downloads are allowed now, and
								// only cacheable non-stream items; the download starts without
								// autoplay.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
										cache.download(audioItem.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark is stale unless this row is the
									// player's current item on this list.
									if (!(completed) || !isSameCurrent) {
										cache.setStatus(url, CacheItem.CacheState.STOPPED);
										isDirty = true;
									}
								}
							}
							// The current row is marked from the live player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and left alone otherwise. Each
							// such mark counts as a change, so the rows redraw.
							if (completed && isSameCurrent) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										cache.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									isDirty = true;
								} else if (player.isPaused()) {
									cache.setStatus(url, CacheItem.CacheState.PAUSED);
									isDirty = true;
								}
							}
						}
						i++;
					}
				} else {
					// Without a player, only the saved-file check runs.
					playlistLength = playlist.size();
					i = 0;
					while (i < playlistLength && !(isCancelled())) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.saved) {
									boolean cacheFileExists = false;
									if (keepCached
											&& cache != null
											&& url != null
											&& url.length() > 0) {
										File cacheFile = new File(cache.getPath(url));
										if (cacheFile.exists()) {
											cacheFileExists = true;
										}
									}
									if (keepCached && !cacheFileExists) {
										cache.setSaved(url, false);
										isDirty = true;
									}
								}
							}
						}
						i++;
					}
				}
			}
			return (new Boolean(isDirty));
		}

		@Override
		final protected void onCancelled() {
		}

		/**
		 * Redraws the rows only when the pass changed something and was not cancelled, so a pass
		 * cancelled by onStop leaves the list as it is.
		 */
		@Override
		final protected void onPostExecute(Object object) {
			Boolean isDirty = (Boolean) object;
			if (!(isCancelled()) && isDirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
