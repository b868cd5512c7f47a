/*
 * Shows a playlist of audio tracks with transport controls. Playback runs through a bound
 * AudioService, download state through a bound AudioCacheService, and playlist load, expand and
 * save through Audio320302_PlaylistManager, whose results come back as broadcasts. onStart binds
 * both services and registers the receivers; onStop saves, cancels the cache sync and undoes each
 * binding. The playlist field is the shared state: broadcasts replace it, matching it against the
 * service's list decides whether a control acts on the service or only on the local cursor, and
 * play pushes it to the service. Shuffle and repeat modes persist in SharedPreferences by enum
 * name.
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

import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * callback for PlaylistAdapter, which receives this activity three times in
 * refreshPlaylistAdapter.
 */
public class Audio320302 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener{
	// Context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * Each group id is put on the menu item in onCreateContextMenu and read back with getGroupId
	 * in onContextItemSelected; the row position travels separately as the item id.
	 */
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * The private download group differs from group 12 only in passing true instead of false, both
	 * as the third download argument and as the AUTOPLAY extra.
	 */
	private static final int MENU_DOWNLOAD_THIS_TRACK_PRIVATE = 11;
	private static final int MENU_DOWNLOAD_THIS_TRACK = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_THIS_TRACK = 14;
	private static final int MENU_PLAY_THIS_TRACK_INDIVIDUALLY = 15;
	private static final int MENU_PAUSE_THIS_TRACK = 16;
	private static final int MENU_STOP_THIS_TRACK = 17;
	private static final int MENU_RESET_THIS_TRACK = 18;
	private static final int MENU_DELETE_DOWNLOADED_FILE = 19;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown first when track info is asked for; its onPrepareDialog branch starts the metadata
	 * fetch, and postTrackInfo removes it and shows DIALOG_TRACK_INFO once a result is in.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean autoplayAllowed = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	int defaultTheme = -1;
	/**
	 * pendingRequestCode holds the sound type 1 (ringtone), 2 (notification) or 3 (alarm), and
	 * pendingRequestArg holds the playlist index, while a permission or write-settings request is
	 * outstanding; -1 in either means nothing is pending, and each path that ends a request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints until applyThemeColors replaces them; accentColor marks active controls and
	 * iconTint the inactive shuffle and repeat icons.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	private String statusText;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested is set just before
	 * each bindService call so onStart does not bind twice, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set from bindService's return value in onStart, so it can be true before cacheConnection has
	 * delivered audioCacheService; the code that uses the cache also checks that field for null.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on each blink tick; the time view is shown when this was true at the start of the
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread
	 * whichever thread calls postTrackInfo.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
	 * scroll view inside it.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept as fields and saved in the instance state so the
	 * dialog can be rebuilt after the activity is recreated; trackInfoScrollY is the description's
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable, and a non-null value at
	 * creation makes onCreate ask for a fresh playlist.
	 */
	AudioItem pendingItem;
	/**
	 * Whichever fetch task onPrepareDialog started; cancelled with interruption when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * True when the track resources call for the playlist manager; it decides in onCreate between
	 * loading a saved playlist and building one from resources, and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; while true, the first service connection or adapter refresh that
	 * reaches it starts track 0 and clears it.
	 */
	private boolean needsAutoplay;
	private int displayRotation = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh animation asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgress;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
	 * when false.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheObserver cacheHelper;

	// ------------------------------------------------------------------
	// Service binding
	// ------------------------------------------------------------------

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The service's binder exposes the service object through serviceRef; the cast relies
			// on AudioService running in this process.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service that was already paused gets the blinking time display back right away.
			if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
				startBlinking();
			}
			if (null != playlist && null != audioService) {
				// If the playing playlist is equivalent, update the local 
				// playlist state to match it
				final Playlist pl = audioService.getPlaylist();
				// The service already has a non-empty list, so it is adopted only when matches
				// reports the same playlist; both sides then share one object, and a different
				// list the service is playing is left alone.
				if (null != pl && 0 != pl.size()) {
					if (playlist.matches(pl)) {
						playlist = pl;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					// The service has no list or an empty one, so it receives the local playlist,
					// starting at index 0 without autoplay.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// needsAutoplay is consumed here only when both playlist and service are present;
				// otherwise refreshPlaylistAdapter may consume it later.
				if (needsAutoplay) {
					playTrackAt(0);
					needsAutoplay = false;
				}
			}
			// Indicators are refreshed from the stored preferences even when no playlist exists
			// yet.
			updatePlaylistState();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until a reconnection
			// or onDestroy replaces it.
			serviceBound = false;
		}
	};
	private AudioService audioService;

	// ------------------------------------------------------------------
	// Cache service binding
	// ------------------------------------------------------------------

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service is given this screen's cache file name before the sync task is
			// created.
			audioCacheService.queueFile("Audio320302_cache.dat");
			// activity must be set before execute, because doInBackground reads the playlist and
			// both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320302.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	private AudioCacheService audioCacheService;

	// Toggles the visibility of the current time while paused
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time view between visible and invisible; nothing happens until
			// setCurrentTimeText has looked the view up, and stopBlinking forces it visible again.
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// ------------------------------------------------------------------
	// Misc.
	// ------------------------------------------------------------------

	private String getNowPlayingText(final AudioItem item) {
		// Builds the share text as the title, then an optional parenthesised list of album, artist
		// and year joined by comma and space, then the uri for shareable items. Example: title
		// Song, album A, empty artist and year Y give Song (A, Y). With an empty title the uri
		// alone is used, and a null item yields an empty name; the result is always wrapped in the
		// listening_to format string.
		final String decorator = ", ";
		String nowPlayingText = "";
		if (null != item) {
			String name = item.title;
			if (null != name && name.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = null != album && album.length() > 0;
				final boolean hasArtist = null != artist && artist.length() > 0;
				final boolean hasYear = null != year && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += decorator + artist;
						}
						if (hasYear) {
							name += decorator + year;
						}
					} else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += decorator + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (item.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				nowPlayingText = name;
			} else {
				final String uri = item.uri;
				if (null != uri && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request, then sets the sound at once if storage write permission is held.
	 * Otherwise it either shows a rationale dialog whose OK button requests the permission, or
	 * requests it directly, with the sound type as request code; onRequestPermissionsResult then
	 * finishes the job using pendingRequestArg.
	 */
	private void checkPermissionAndSetSound(final int type, final int index) {
		pendingRequestCode = type;
		pendingRequestArg = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320302.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing clears the pending request so a later
								// settings result cannot replay it.
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
			// nothing but still clears the pending request.
			switch(type) {
				case 1:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
	 * than maxAgeMillis; the outcome comes back to PlaylistManagerReceiver, where
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.LOAD", null, this, Audio320302_PlaylistManager.class);
		loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320302_playlist.json");
		loadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog fields from the item and, when present, the stream metadata; artist, album
	 * and year are always cleared, so onPrepareDialog hides those rows.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		String shoutcast;
		// Compared by reference: only the exact object returned by TrackMetadata.empty() counts as
		// no metadata here.
		if (null != metadata && metadata != TrackMetadata.empty()) {
			final String endl = System.getProperty("line.separator");
			final String name = metadata.getSongTitle();
			// Example: item title Radio and song title Tune give Radio, a blank line, then Tune;
			// an empty song title leaves just Radio.
			if (name.length() > 0) {
				trackInfoTitle = audioItem.title + endl + endl + name;
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Any non-zero online value reads as online; the remaining lines format listener
			// counts and bitrate through string resources.
			final String statusString = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			shoutcast = statusString + endl 
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl 
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl 
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears metadataTask and pendingItem at once on the calling thread, then posts the dialog
	 * work to handler so it runs on the UI thread: drop the progress dialog, fill the fields,
	 * reset the scroll to the top and show the info dialog.
	 */
	void postTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the view only while this
					// is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	// ------------------------------------------------------------------
	// Shuffle & repeat mode
	// ------------------------------------------------------------------

	private void updateShuffleIndicator(final ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any
		// other mode reload the shuffle icon in iconTint.
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != indicator) {
			switch(mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(final ShuffleMode mode, final String message) {
		// The service's list is read before the local one is changed. When no local list exists,
		// or matches reports the two as the same list, the service's copy is shuffled too. The
		// choice is stored under PLAYLIST_MODE so it outlives the activity.
		final Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		// The local list is reshuffled in place each time SHUFFLE is chosen; choosing SEQUENTIAL
		// only changes the flag here.
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (ShuffleMode.SHUFFLE == mode) {
				playlist.shuffle();
			}
		}
		if (null != pl) {
			pl.shuffleMode = mode;
			if (ShuffleMode.SHUFFLE == mode
					&& (null == playlist || pl.matches(playlist))) {
				pl.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				// commit writes synchronously; getShuffleMode reads this key back, so the menu
				// check marks and the indicator follow it.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(final RepeatMode mode) {
		// OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in
		// accentColor, and ALL_TRACKS the plain icon in accentColor.
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != indicator) {
			switch(mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second setColorFilter replaces the one before it, so ALL_TRACKS ends up
					// tinted with accentColor.
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(final RepeatMode mode, final String message) {
		// Unlike shuffle, the mode goes to the service whether or not its playlist matches the
		// local one.
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// The options menu passes a null message, so only the on-screen repeat button produces a
		// toast.
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlaylistState() {
		// Both modes come from preferences through the getters, not from the playlist object.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// ------------------------------------------------------------------
	// Dialogs
	// ------------------------------------------------------------------

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share clickListener, which tells them apart by its which argument; back or
		// an outside tap reaches cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(getString(android.R.string.ok), clickListener)
			.setNegativeButton(getString(android.R.string.cancel), clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	// ------------------------------------------------------------------
	// Play/pause buttons
	// ------------------------------------------------------------------

	private void updatePlayPauseButtons(final boolean updatePlay) {
		// Exactly one of play and pause is visible: pause only when updatePlay is true and the
		// service holds this playlist. Both buttons are looked up lazily and cached.
		final boolean playing = updatePlay && isPlayingThisPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private ImageButton playButton;
	private ImageButton pauseButton;

	// ------------------------------------------------------------------
	// Misc. utility methods
	// ------------------------------------------------------------------

	private boolean isCachedFilePresent(final String uri) {
		// False when the cache service is not connected or the uri is null or empty; otherwise
		// checks that the file at the cache service's path for the uri exists. CacheSyncTask calls
		// this from its background thread.
		return null != audioCacheService && null != uri && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null value other than lastBadHtml; onPrepareDialog skips the stream
	 * metadata fetch when this is false and shows empty metadata instead.
	 */
	private boolean isDifferentFromLastBadHtml(final String html) {
		return null != html && !html.equals(lastBadHtml);
	}
	/**
	 * volatile so a value written on one thread is visible to others; restored from the
	 * LastBad7Html key in onCreate.
	 */
	volatile String lastBadHtml;

	/**
	 * Records the request and asks the user to open the system write-settings screen for this app;
	 * that screen returns to onActivityResult with code 50, which replays the request through
	 * checkPermissionAndSetSound if writing is now allowed.
	 */
	private void checkWriteSettingsAndSetSound(final int type, final int index) {
		pendingRequestCode = type;
		pendingRequestArg = index;
		final DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						// Request code 50 must match the check in onActivityResult.
						startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track and
	 * playback state when the service holds a different but matching list. If the service's list
	 * does not match, it returns without touching the service; if the service has no list,
	 * newPlaylist is handed over as it is.
	 */
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				// prepare is called before the matches comparisons below, which
				// come after it in this order.
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Find the track that the service is playing in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (null != current) {
							index = newPlaylist.indexOf(current);
							if (-1 == index) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index such as -1 leaves the new list's own current index as it
					// was.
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
	 * One Toast is created lazily and reused, its text replaced on each call; null or empty
	 * messages show nothing.
	 */
	private void showToast(final String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A tc of -1 means no color was given: accentColor then comes from the toolbar theme's primary
	 * color, or keeps its old value when no toolbar theme resolves. iconTint is an inactive
	 * variant of accentColor for the mode icons.
	 */
	private void applyThemeColors(final int tc) {
		if (-1 == tc) {
			// No color given, so derive one from the toolbar theme
			final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != theme) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			accentColor = tc;
		}
		// When no toolbar theme resolves, iconTint stays equal to accentColor.
		iconTint = accentColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		// Transport buttons, title and times take accentColor; shuffle and repeat take iconTint
		// until updateShuffleIndicator and updateRepeatIndicator retint them.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (null != play) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (null != pause) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (null != title) {
			title.setTextColor(accentColor);
		}
		final TextView time = (TextView) findViewById(R.id.time_current);
		if (null != time) {
			time.setTextColor(accentColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (null != prev) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (null != next) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != shuffle) {
			shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeat) {
			repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView duration = (TextView) findViewById(R.id.time_total);
		if (null != duration) {
			duration.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
	 * for ringtones, telephony; the first failure shows a long toast. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type. getSoundTypeName throws on anything but
	 * the three RingtoneManager types, so type must be one of them.
	 */
	private void startSetRingtoneService(final int index, final int type) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (null != playlist) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (null != item) {
					if (item.type.isLiveStream()) {
						final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type)) {
						final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					final String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				final String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String time) {
		// The view is looked up once and cached; nothing is written while the layout lacks it.
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(time);
		}
	}
	private TextView totalTimeView;

	/**
	 * Moves the local cursor, then plays only when the adapter has an item at index and the
	 * service is connected: the local playlist goes to the service and a play intent carries the
	 * index. With either missing, the cursor still moves but nothing plays.
	 */
	private void playTrackAt(final int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		// Start the service with the new track index
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = null != adapter ? adapter.getItem(index) : null;
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes the next updateSeekBar rewrite the status text from the
			// service's now-playing text.
			titleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected update the
			// seek bar; otherwise it is updated right away.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String time) {
		// Same cached lookup as the total time; the blinker and stopBlinking act on this field
		// once it is set.
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}
	private TextView currentTimeView;

	private static String getEventName() {
		// Gives audio_event: the lowercased type name followed by the _event suffix.
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(final int soundType) {
		// Maps a RingtoneManager type to its label; any other value throws
		// IllegalArgumentException, so callers pass only the three constants.
		int id;
		switch(soundType) {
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

	private void setStatusText(final String text) {
		// statusText is kept for the instance state and for the stopped-state checks in
		// AudioServiceReceiver. titleView is cleared in onStop and playTrackAt, so it is looked up
		// again here.
		statusText = text;
		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(text);
		}
	}
	private TextView titleView;

	private void expandPlaylist() {
		// Registers a fresh playlist skeleton with the manager, then asks the manager service to
		// fill it from the four track resource arrays and save it afterwards. PLAYLIST_EXPANDED,
		// or ERROR with ERROR_EXPANDING, later stops the refresh animation started here.
		final Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320302_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same playlist id is used when onCreate builds the list from resources.
		expander.playlistId = "Audio320302/playlist_800052_703316_320302";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio320302_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320302_track_files);
		serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320302_track_titles);
		serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320302_track_descriptions);
		serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320302_track_types);
		serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320302_playlist.json");
		serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private void refreshPlaylistAdapter() {
		// Nothing happens before onCreate sets recyclerView.
		if (null == recyclerView) {
			return;
		}
		// Set or update the adapter for this recycler view
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320302));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position comes from the activity-private preferences written by
		// savePlaylistState, not from getPrefs; a missing key scrolls to 0.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			final int prefPos = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(prefPos);
			}
		}
		// Autoplay starts track 0 when the service is stopped, or paused on a different playlist;
		// a service paused on this playlist stays paused. The flag is cleared either way.
		if (needsAutoplay && playlist != null && null != audioService) {
			final boolean matching = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
				playTrackAt(0);
			}
			needsAutoplay = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file for the shuffle and repeat modes, separate from the
		// activity-private file that getPreferences returns.
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (null != prefs) {
			// Modes are stored by enum name, so renaming a RepeatMode constant makes
			// valueOf throw on values saved under the old name. Enum.valueOf never returns null,
			// so the fallback below runs only when getPrefs gives no SharedPreferences.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// The playlist's mode wins over the service's, with OFF as the last resort.
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		ShuffleMode mode = null;
		if (null != prefs) {
			// Same storage rule as getRepeatMode: a stored name that no longer exists in
			// ShuffleMode makes valueOf throw. A missing key gives SEQUENTIAL.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		// The playlist's mode wins over the service's, with SEQUENTIAL as the last resort.
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState() {
		// Runs only when the layout manager exists. Example: with rows 4 to 9 fully visible, 4 is
		// stored as listIndex; when no row is fully visible, NO_POSITION becomes 0. The playback
		// state name and current index are stored too when a playlist exists.
		if (null != layoutManager) {
			// Save the current scroll position in preferences
			final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int index = RecyclerView.NO_POSITION == firstVisible ? 0 : firstVisible;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist that matches the local one, whether or not it
		// is playing; this is the test that routes next, prev, seeking and the service broadcasts.
		return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// After stopping, the time is forced visible so a stop during an invisible phase does not
		// leave it hidden.
		if (null != blinkTask && null != currentTimeView) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access comes with the app, so only newer systems need the
		// settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		// Only PHONE_TYPE_NONE counts as no telephony; when no TelephonyManager is returned, the
		// device is treated as having one.
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// Before the refresh item exists, startProgress is set so onCreateOptionsMenu starts the
		// animation later; once it exists, the action view is expanded now and the flag becomes
		// false.
		startProgress = null == refreshMenuItem ? true : false;
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	private MenuItem refreshMenuItem;

	private void resetSeekBar() {
		// Puts the bar and the time text back to zero without touching the service.
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		// Also clears startProgress so a later menu rebuild does not restart the animation.
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	private void startBlinking() {
		if (null != blinkTask) {
			blinkTask.start();
		}
	}

	// ------------------------------------------------------------------
	// Playlist item selection
	// ------------------------------------------------------------------

	@Override
	public final void onItemClick(final int trackIndex) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (trackIndex < 0) return;
		playTrackAt(trackIndex);
		final String event = getEventName();
		getActivityTitleForAnalytics();
	}

	// ------------------------------------------------------------------
	// Context menu
	// ------------------------------------------------------------------

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Every item carries a MENU_ group id and the row position as its item id, which
		// onContextItemSelected decodes the same way. Nothing is added for an invalid position,
		// track info appears only for a non-null item, and ringtone only with telephony.
		if (null != playlist && playlist.isValidIndex(position)) {
			final AudioItem player = playlist.getItem(position);
			if (null != player) {
				menu.setHeaderTitle(player.title);
				menu.add(MENU_TRACK_INFO, position, 0,  R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			final boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (ringtoneAllowed && hasTelephony) {
				menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Download entries need a cacheable, non-live item and a connected cache service;
			// cacheBound alone can be true before the service object arrives. A downloading entry
			// offers cancel, a saved one delete, anything else download.
			if (null != player && player.isCacheable() && !player.type.isLiveStream() && cacheBound && null != audioCacheService) {
				final CacheItem cacheItem = audioCacheService.getItem(player.uri);
				if (CacheState.DOWNLOADING == cacheItem.state) {
					menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.saved) {
					menu.add(MENU_DELETE_DOWNLOADED_FILE, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(MENU_DOWNLOAD_THIS_TRACK, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// Overridable methods
	// ------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320302_activity_title);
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
		// Uses the shared static checker with the material key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 50 is the write-settings screen started in checkWriteSettingsAndSetSound. If
		// writing is now allowed, the stored request continues to the storage permission step;
		// otherwise it is dropped.
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if (-1 != pendingRequestCode && -1 != pendingRequestArg) {
					checkPermissionAndSetSound(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		// Next and prev act on the service only while it holds this playlist; otherwise they move
		// the local cursor and redraw the list. Play always hands the local playlist to the
		// service with its current index, or 0 without a playlist.
		if (null == v) {
			return;
		}
		switch(v.getId()) {
			case R.id.next:
				if (!isPlayingThisPlaylist()) {
					if (null != playlist) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				break;
			case R.id.play:
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					final String event = getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (null != audioService) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.prev:
				if (!isPlayingThisPlaylist()) {
					if (null != playlist) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				break;
			case R.id.stop:
				if (null != audioService) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between two states; any mode other than SEQUENTIAL counts as on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				final RepeatMode mode = getRepeatMode();
				switch(mode) {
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
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An item id of -1 goes to the base class untouched; any other id is taken as the playlist
		// index stored by onCreateContextMenu.
		final int arg = item.getItemId();
		if (-1 == arg) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		final int group = item.getGroupId();
		switch(group) {
			// Both download groups call the connected cache service directly, or start it with a
			// DOWNLOAD intent when it is not connected.
			case MENU_DOWNLOAD_THIS_TRACK_PRIVATE:
				if (null != playlist) {
					final AudioItem audioItem = playlist.getItem(arg);
					if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
							startService(intent);
						}
						final String event = getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_DOWNLOAD_THIS_TRACK:
				if (null != playlist) {
					final AudioItem audioItem = playlist.getItem(arg);
					if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the connected cache service; without it nothing is sent.
				if (null != playlist && null != audioCacheService) {
					final AudioItem audioItem = playlist.getItem(arg);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_TRACK_INFO:
				if (null != playlist) {
					final AudioItem audioItem = playlist.getItem(arg);
					if (null != audioItem) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to choose and start the fetch task.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_PLAY_THIS_TRACK:
			// Both play groups behave the same here.
			case MENU_PLAY_THIS_TRACK_INDIVIDUALLY: {
				playTrackAt(arg);
				final String event = getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PAUSE_THIS_TRACK:
				// Pause and stop act only while the service holds this playlist and the index is
				// valid; the index is not sent, so the service pauses or stops whatever track it
				// is on.
				if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(arg)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_STOP_THIS_TRACK:
				if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(arg)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_RESET_THIS_TRACK:
				if (null != audioService && null != playlist) {
					// Reset the position of the selected track
					boolean changed = false;
					// With the service on this playlist, seekTo(0) rewinds the service's current
					// position and the selected track's stored progress is zeroed; otherwise only
					// the stored progress is zeroed, and only with the cache service connected.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(arg)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUri(arg), 0);
						}
						changed = true;
					} else if (null != audioCacheService) {
						audioCacheService.setProgress(playlist.getUri(arg), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_DELETE_DOWNLOADED_FILE:
				if (null != playlist) {
					final AudioItem audioItem = playlist.getItem(arg);
					if (null != audioItem) {
						// Deletion falls back to a DELETE intent when the cache service is not
						// connected.
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case MENU_SET_RINGTONE:
				// Without write-settings access the user is sent to the settings screen first;
				// either way checkPermissionAndSetSound handles the storage permission afterwards.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(1, arg);
					} else {
						checkWriteSettingsAndSetSound(1, arg);
					}
				}
				break;
			case MENU_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(2, arg);
					} else {
						checkWriteSettingsAndSetSound(2, arg);
					}
				}
				break;
			case MENU_SET_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(3, arg);
					} else {
						checkWriteSettingsAndSetSound(3, arg);
					}
				}
				break;
			case MENU_SHARE:
				// The share intent is started only when an item was found; the error paths only
				// toast.
				if (shareAllowed) {
					if (null != playlist) {
						final AudioItem player = playlist.getItem(arg);
						if (null != player) {
							String shareText = getNowPlayingText(player);
							if (shareText.length() == 0) {
								// Unlikely, but...
								shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTheme));
							}
							final Intent shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							intent = shareIntent;
						} else {
							final String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						final String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the UI before choosing a playlist source: inflate the controls, wire the buttons, set
	 * up the list and restore saved state. Then it asks the manager to load, builds the list from
	 * resources right away, or, when the manager is already loading, waits for its broadcast.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Called when the activity is first created.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320302_activity_title);

		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (null != controlsStub) {
			controlsStub.setLayoutResource(R.layout.music_controls); // layout file to inflate
			// NO_ID leaves the inflated root with its own id instead of the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			// inflate the layout it points to
			final View controls = controlsStub.inflate();
			if (null ==  controls) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (null != prev) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (null != next) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffle) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeat) {
			repeat.setOnClickListener(this);
		}
		// recyclerView must exist before refreshPlaylistAdapter or playTrackAt run, and both can
		// be reached further down this method.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultTheme is filled from getAppNameResId and later passed to getAppName for the
		// fallback share text.
		if (-1 == defaultTheme) {
			defaultTheme = ResourceUtils.getAppNameResId(this);
		}

		boolean openedTrackInfo = false;
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			openedTrackInfo = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means info was being fetched, which counts as open track info
			// for the load age below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				openedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				// Re-applies the saved status text before the service connects.
				setStatusText(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsAutoplay = false;
		// When the manager is idle, the resource arrays decide: expandable lists are loaded from
		// the saved file, others are built from resources and shown at once.
		if (!Audio320302_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320302_track_types, R.array.Audio320302_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; unless track info was being shown,
				// accept a saved copy up to a day old
				needRefreshAction = true;
				// Example: with track info open the age limit is 0; otherwise 86400000 ms, which
				// is 24 hours.
				final long maxAgeMillis = showingTrackInfo || openedTrackInfo ? 0l : 86400000l;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320302/playlist_800052_703316_320302";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio320302_track_files, R.array.Audio320302_track_titles, R.array.Audio320302_track_descriptions, R.array.Audio320302_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the flags that restored state
			// would have supplied, and a running expand gets its refresh animation back.
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320302_track_types, R.array.Audio320302_track_files);
			}
			if (Audio320302_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load an ad in the ad layout (if there is one)
		final LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads an ad into contentAdLayout; onDelayedAdLoad repeats this when the load was
		// deferred.
		AdManager.loadContentAd(this, ll);
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to derive the accent from the toolbar theme;
		// onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The info dialog re-inflates trackInfoView each time it is created; OK and cancel both
		// clear showingTrackInfo so a later save does not restore a closed dialog.
		switch(id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(getString(android.R.string.ok), listener)
					.setOnCancelListener(cancelListener)
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and removes the dialog,
				// so the next request builds a fresh one; with no task the listener does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (null != metadataTask) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Inflate the module-specific items
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action when shareMenuVisible and removed otherwise.
		if (shareMenuVisible) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only with needRefreshAction; a pending startProgress is
		// replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Perform an ad load that was delayed
		final LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blinker, cancels any fetch still running and drops the service reference;
		// cancel(true) lets the fetch thread be interrupted.
		blinkTask.stop();
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		// Repeat items count as handled only with a playlist; shuffle items never set consumed, so
		// they also go to the base class, which then decides the return value.
		switch (item.getItemId()) {
			case R.id.stop:
				if (null != audioService) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					final RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					final RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					final RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.shuffle_mode_on: {
				final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.share:
				String shareText = "";
				// A prepared service supplies the text unless it reports no track, and a shareable
				// current item adds its uri; otherwise the local current item is used. Example:
				// text T and uri U give the listening_to text for T, a space, then U.
				if (null != audioService && audioService.isPrepared()) {
					final String currentTitle = audioService.getNowPlayingText();
					if (null != currentTitle && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}
					// If the current item is a stream, add a link to the URL
					final AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else {
					if (null != playlist && playlist.getCurrentIndex() != -1) {
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					// Unlikely, but...
					shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTheme));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				consumed = true;
				break;
			// The scroll position is saved before expanding so the refreshed list scrolls back to
			// it in refreshPlaylistAdapter.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				final String event = getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.goto_current_track:
				final String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			default:
				break;
		}
		if (!consumed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback cursor are saved on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	// This must be run on the UI thread.
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// The info branch fills each row from the fields and hides the heading, line and text of
		// any empty one; the title falls back to track_has_no_title. The progress branch starts
		// the fetch for pendingItem, or posts an error task when there is none.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Does nothing unless postTrackInfo or a restore set showingTrackInfo.
				if (showingTrackInfo && null != trackInfoView) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != textView) {
						textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line) {
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != line) {
							line.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line) {
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != line) {
							line.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && trackInfoYear.length() > 0) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line) {
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != line) {
							line.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line) {
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != line) {
							line.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != line) {
							line.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scroll) {
								// Posted so the saved offset is applied after the view's pending
								// layout pass.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != line) {
							line.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (null != item) {
					// Live streams use StreamMetadataTask unless the uri equals lastBadHtml, in
					// which case empty metadata is shown right away.
					if (item.type.isLiveStream()) {
						// Get the current streaming metadata, if any, for an Ice/Shoutcast stream
						if (isDifferentFromLastBadHtml(item.uri)) {
							pendingItem = item;
							final StreamMetadataTask trackTask = new StreamMetadataTask(new Audio320302MetadataListener(this, item));
							metadataTask = trackTask;
							trackTask.execute(new String[]{item.uri});
						} else {
							postTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoListener trackCallback = new Audio320302TrackInfoListener(this, item);
						// Non-live items use AssetInfoTask on a file descriptor for bundled assets
						// and StreamInfoTask on the uri for everything else; both report to the
						// same listener.
						if (item.isAsset()) {
							// Read the details from the local asset
							final AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
							metadataTask = assetTask;
							try {
								final String uri = item.uri;
								final String source = playlist != null ? playlist.folder : null;
								// Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null
								// or empty folder leaves a.mp3.
								final String assetFileName = null != source && !"".equals(source) ? source + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							} catch (final IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (null != handler) {
									handler.post(new Audio320302ShowTrackInfoTask(this, item));
								}
							}
						} else {
							final StreamInfoTask task = new StreamInfoTask(trackCallback);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else if (null != handler) {
					handler.post(new Audio320302TrackInfoErrorTask(this));
				}
				break;
			default:
				break;
		}
	}
	/**
	 * True from postTrackInfo until OK or cancel; saved across recreation, where it also makes
	 * onCreate ask for a fresh playlist.
	 */
	boolean showingTrackInfo;

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Each time the menu opens, the submenu entry matching the stored mode is checked; any
		// repeat mode other than ONE_TRACK and ALL_TRACKS maps to off.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeMenuItem) {
			SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
			if (null != shuffleMenu) {
				final int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleItem = shuffleMenu.findItem(resId);
				if (null != shuffleItem) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeMenuItem) {
			SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
			if (null != repeatMenu) {
				final RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatItem = repeatMenu.findItem(resId);
				if (null != repeatItem) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Codes 1 to 3 come from checkPermissionAndSetSound; the sound is set for
		// pendingRequestArg only when the first result is granted. Other codes go to the base
		// class, and in every case the pending request is cleared.
		switch (requestCode) {
			case 1:
				// If the permission was granted, set the sound
				if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If the permission was granted, set the sound
				if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If the permission was granted, set the sound
				if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager-backed lists, an EXPANDED status re-runs the expand and a SAVED status
		// reloads a copy up to a day old; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio320302_PlaylistManager.getStatus(this);
			if (PlaylistStatus.EXPANDED == status) {
				expandPlaylist();
			} else if (PlaylistStatus.SAVED == status) {
				loadPlaylistWithMaxAge(86400000l);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors the keys read in onCreate. The description scroll offset is read live from the
	 * dialog only while it shows; otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingItem) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (null != scroll) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action only when no binding exists or is pending; the connection
		// callback then reconciles the playlists.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and onStop
			// skips the unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent; onStop unregisters and clears
		// all three, so registration is paired with the started state.
		if (null == audioServiceReceiver) {
			final IntentFilter audioFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (null == setRingtoneReceiver) {
			final IntentFilter ringToneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			ringToneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, ringToneFilter);
			}
		}
		if (null == playlistManagerReceiver) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Updates the seek bar from whatever service reference is held; it stays disabled unless
		// the service holds this playlist.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves a manager-backed list unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio320302_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is unbound too, and both flags are reset so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, final int textColor) {
		// -1 means no swatch color, so the control bar keeps its background. textColor goes to
		// applyThemeColors, where -1 again means derive the accent from the theme.
		if (-1 != color) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controls) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ------------------------------------------------------------------
	// Broadcast receivers
	// ------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist.
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				final int playerType = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant or valueOf throws. Paused
				// shows play and blinks; Stopped resets the bar and blanks the status unless it
				// reads no track; Preparing shows the now-playing text and resets the time;
				// Playing restarts the seek bar updates.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Preparing:
						if (null != audioService) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until updateSeekBar has looked the bar up.
				if (null != seekBar) {
					final int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show the now-playing text, but clear it while stopped
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// Example: empty text shows no_track; non-empty text while the service is stopped
				// and the status is something other than no_track shows blank.
				if (null == text || 0 == text.length()) {
					text = getString(R.string.no_track);
				} else if (audioService != null 
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setStatusText(text);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
				// The current track has changed
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (null != message) {
					setStatusText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with
			// the stored modes, sync it to the service and redraw; only LOADED saves it again and
			// restarts the seek bar and blinking, and only EXPANDED stops the refresh animation.
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the playing playlist is equivalent to the requested
				// one, update the local playlist state to match it
				boolean playing = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
				// playing was computed against the old playlist, before the field is replaced
				// below: true when the service has no list or a matching one.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pl = Audio320302_PlaylistManager.getCurrentPlaylist();
				if (null != pl) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updatePlaylistState();
					// savePlaylist also registers this playlist as the manager's current one.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (null != audioService && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the playing playlist is equivalent to the requested
				// one, update the local playlist state to match it
				boolean playing = null != audioService
						&& (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pl = Audio320302_PlaylistManager.getCurrentPlaylist();
				if (null != pl) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updatePlaylistState();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, stopping the refresh animation.
				final String errorStatus = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (null != errorStatus) {
					final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ 
	// SeekBar
	// ------------------------------------------------------------------ 

	private void updateSeekBar() {
		// Looks the bar up again each time, since onStop clears it. The bar is enabled only while
		// the service holds this playlist; for a prepared service, max becomes the duration,
		// position and total are shown with -1 as 0:00, and progressUpdater is scheduled one
		// second out while playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// titleView is null after playTrackAt or onStop, so the status text is
					// refreshed from the service then.
					if (null == titleView) {
						setStatusText(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					String time = "0:00";
					if (-1 != position) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(time);
					final int total = audioService.getDuration();
					setTotalTimeText(-1 != total ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. User drags seek the service only while it
				// holds this playlist; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && null != audioService) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				final boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	private SeekBar seekBar;

	/**
	 * Reposts itself every 1000 ms while the service is playing, updating the bar and time; it
	 * stops once playing is false, the bar is cleared or audioService is null. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (null != audioService) {
				if (null != seekBar) {
					final int position = audioService.getPosition();
					if (-1 != position) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					final boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ------------------------------------------------------------------ 
	// Playlist loading and saving
	// ------------------------------------------------------------------ 

	private void savePlaylist() {
		// Registers the current playlist with the manager, then asks it to write the playlist
		// file; the PLAYLIST_SAVED reply needs no action.
		final Intent saveIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320302.PlaylistManager.action.SAVE", null, this, Audio320302_PlaylistManager.class);
		saveIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320302_playlist.json");
		Audio320302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

//---------------------------------------------------------------------------
// Tasks
//---------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask {
		Audio320302 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.audioCacheService;
			final AudioService player = activity.audioService;
			boolean updated = false;
			if (null != playlist && null != cache) {
				// Both flags are read once per run from NetworkUtils.
				final boolean wifiOnly = NetworkUtils.isCacheAvailable();
				final boolean autoDownload = NetworkUtils.isDownloadAllowed();
				// This runs on a background thread and reads the activity's playlist and services
				// once, above. The caller must set activity before execute, and cancelling the task
				// only stops the loop at the next isCancelled check.
				if (null != player) {
					final boolean match = playlist.matches(player.getPlaylist());
					// Without a match, AudioItem.empty() is compared instead, so no item counts as
					// current.
					final AudioItem currentItem = match ? player.getCurrentItem() : AudioItem.empty();
					final int total = playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = playlist.getItem(i);
						if (null != audioItem) {
							final String uri = audioItem.uri;
							final boolean is_current = audioItem.matches(currentItem);
							if (cache.containsItem(uri)) {
								final CacheItem cacheItem = cache.getItem(uri);
								// A cache entry is unmarked only when wifiOnly is on and its
								// file is missing from disk. Every other saved entry stays
								// marked.
								if (cacheItem.saved && wifiOnly && !activity.isCachedFilePresent(uri)) {
									cache.setSaved(uri, false);
									updated = true;
								}
								final CacheState status = cacheItem.state;
								// If we have auto-download turned on, and this stream is queued, download it.
								if (autoDownload && status == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										cache.download(audioItem.uri, false, false);
									}
								} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!match || !is_current)) {
									cache.setStatus(uri, CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player skips the item
							// through continue without marking a change.
							if (match && is_current) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(uri, CacheState.STREAMING);
									} else {
										cache.setStatus(uri, CacheState.PLAYING);
									}
								} else {
									if (!player.isPaused()) {
										continue;
									}
									cache.setStatus(uri, CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					// With no player connected, only the missing-file check runs.
					final int total = playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = playlist.getItem(i);
						if (null != audioItem) {
							final String uri = audioItem.uri;
							if (cache.containsItem(uri)
									&& cache.getItem(uri).saved
									&& wifiOnly && !activity.isCachedFilePresent(uri)) {
								cache.setSaved(uri, false);
								updated = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
			}
			// The Boolean result reaches onPostExecute.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object updated) {
			// A cancelled run redraws nothing; otherwise the list is notified only when an entry
			// changed.
			if (!isCancelled()) {
				if (((Boolean)updated).booleanValue()) {
					if (null != activity.recyclerView) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

}
