/*
 * Shows one fixed audio playlist, plays it through a bound AudioService and tracks downloads
 * through a bound AudioCacheService. onCreate either builds the list from resource arrays or asks
 * Audio320397_PlaylistManager to load it; the answer arrives as a broadcast to
 * PlaylistManagerReceiver, which swaps in the new list and reconciles it with the service's.
 * onStart binds both services and registers the receivers; onStop saves the list, unbinds and
 * unregisters. Shuffle and repeat modes live in a SharedPreferences file and override any loaded
 * list. Track info flows from a context action, through dialog 3's loader, into the fields shown
 * by dialog 2.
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

public class Audio320397 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	/**
	 * Resource id of the app name, resolved once in onCreate while still -1. Both share paths
	 * format that name into listening_to when no track text is available.
	 */
	int defaultTitleRes = -1;
	/**
	 * Holds code 1, 2 or 3 (ringtone, notification, alarm) of a sound request that is waiting for
	 * a grant, or -1 when none is. The write-settings screen and the storage permission both
	 * answer in later callbacks that do not carry the track, so the code and pendingTrackIndex are
	 * parked here. Every outcome, granted or not, resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start equal and are replaced by applyThemeColors in onCreate and when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;
	private AudioService audioService;
	/**
	 * Phase of the paused-time blink. It starts false, so the first tick hides the current time
	 * (INVISIBLE) and flips the flag to true; the next tick shows the time again.
	 */
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created anew on each cache-service connection and cancelled in onStop. A cancelled task
	 * skips its list redraw.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructed it.
	 * Track-info dialog work coming from loader callbacks goes through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Content view of the current dialog 2, replaced each time onCreateDialog(2) inflates a new
	 * one. onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog-2 content. showTrackInfo resets it to 0 for new content, and
	 * onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2. The listener classes, the show task and showTrackInfo set all of
	 * these fields before calling showDialog(2). onPrepareDialog reads them, and
	 * onSaveInstanceState stores them under the TrackInfo keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. The context action sets it and onPrepareDialog(3)
	 * reads it to pick a loader. Cancel, onDestroy, an asset-open failure and showTrackInfo clear
	 * it. It is saved as GettingTrackInfo, and a restored value makes onCreate pass a maximum age
	 * of 0 to the playlist load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Task currently fetching track info. It is kept so the dialog-3 cancel listener and onDestroy
	 * can cancel it, and showTrackInfo drops it once a result arrives.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * isNewHtml compares an item's uri with this value. A live item whose uri equals it skips the
	 * metadata fetch and shows only its own fields. Being volatile, a write from another thread is
	 * seen by the next read. The value survives recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need expansion. It decides whether onCreate loads the saved
	 * file, whether onRestart refreshes and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Queued autoplay of track 0. Whichever of refreshAdapter or the player connection first sees
	 * both a playlist and a service consumes it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, null when the menu has none. refreshAnimating records a
	 * requested animation until the item exists, and needRefreshAction decides whether the item
	 * stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's list. After the connection callback adopts the service's equivalent list,
	 * this can be the very instance the service holds, and index and state changes made here are
	 * then visible to the service.
	 */
	private Playlist playlist;
	private TrackInfoTask cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Runs the tick below to blink the current time while playback is paused. It starts on Paused.
	 * On Playing, Stopped and Preparing it stops and the view is forced back to visible.
	 */
	private final Blinker blinker;
	private int displayRotation;
	private final Runnable progressUpdater;
	/**
	 * The same connection objects must be passed to bindService and later to unbindService, so
	 * each is created once per activity and reused.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Creates the four callbacks as anonymous classes so they can reach this instance's fields:
	 * the player connection, the blink tick, the one-second progress poll and the cache
	 * connection. displayRotation stays -1 until onCreate reads the display.
	 */
	public Audio320397() {
		this.displayRotation = -1;
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName,
			                                     final IBinder binder) {
				// The binder is cast to ServiceBinder and its serviceRef is read. A binder of any
				// other class throws ClassCastException here.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				// The seek bar is refreshed only after audioService is set, because refreshSeekBar
				// disables the bar and returns when there is no service.
				refreshSeekBar();
				// A service that is already paused gets the blinking time at once, without waiting
				// for the next STATE_CHANGED broadcast.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
						blinker != null) {
					blinker.start();
				}
				// Reconciles the two playlists once bound. An empty service takes the activity's
				// list. A service already holding an equivalent list keeps its own instance, and
				// the activity and adapter adopt it so both share one current index and state. A
				// service playing some other list is left alone.
				if (playlist != null && audioService != null) {
					final Playlist playlist = audioService.getPlaylist();
					if (playlist == null || playlist.size() == 0) {
						audioService.setPlaylist(Audio320397.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (Audio320397.this.playlist.matches(playlist)) {
						Audio320397.this.playlist = playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
					// The queued autoplay fires here or in refreshAdapter, whichever first sees
					// both a playlist and a service. It is cleared so track 0 starts only once.
					if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
				// The indicators read the stored modes through getShuffleMode and getRepeatMode,
				// so they show the preferences rather than the service's list.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag drops. audioService keeps its reference until onDestroy, so code
				// guarded only by a null check can still reach the old service.
				serviceBound = false;
			}
		};
		// Each tick toggles the current time between 0 (VISIBLE) and 4 (INVISIBLE). INVISIBLE
		// keeps the layout space, so the controls do not shift.
		this.blinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// Nothing happens until setTimeCurrent has cached currentTimeView.
				if (currentTimeView != null) {
					final TextView currentTimeView;
					int visibility;
					if (blinkVisible) {
						currentTimeView = Audio320397.this.currentTimeView;
						visibility = 0;
					} else {
						currentTimeView = Audio320397.this.currentTimeView;
						visibility = 4;
					}
					currentTimeView.setVisibility(visibility);
					Audio320397.this.blinkVisible = !Audio320397.this.blinkVisible;
				}
			}
		});
		// Polls the position once per second (1000 ms) and reposts itself only while the service
		// reports playing. A position of -1 shows "0:00".
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// The chain ends for good once seekBar is null, as after onStop; refreshSeekBar
				// starts a new one.
				if (audioService != null) {
					if (seekBar != null) {
						final int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeCurrent(TimeFormatter.format(position));
						} else {
							// A position of -1 is passed to setProgress, which keeps the progress
							// at its minimum of 0.
							seekBar.setProgress(position);
							setTimeCurrent("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(Audio320397.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName,
			                                     final IBinder binder) {
				// Each connection queues Audio320397_cache.dat with the service and starts a fresh
				// CacheSyncTask. The task's activity field is assigned before execute because
				// doInBackground reads the playlist and both services through it.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheServiceBound = true;
				cacheService.queueFile("Audio320397_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio320397.this;
				cacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Clearing the flag lets the next onStart bind again and keeps onStop from
				// unbinding a lost connection. cacheService itself is not cleared.
				cacheServiceBound = false;
				cacheLoader = null;
			}
		};
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out. For example, title "Song"
	 * with album "Live" and no artist or year gives "Song (Live)". Streams get their uri appended
	 * after a space. Without a title only the uri is used. The result always goes through the
	 * listening_to string, even when empty.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", year "1999" and no album give "Song (A,
				// 1999)"; adding album "B" gives "Song (A, B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					final StringBuilder sb = new StringBuilder();
					sb.append(text);
					sb.append(" (");
					text = sb.toString();
					if (hasArtist) {
						final StringBuilder withArtist = new StringBuilder();
						withArtist.append(text);
						withArtist.append(artist);
						text = withArtist.toString();
						if (hasAlbum) {
							final StringBuilder withAlbum = new StringBuilder();
							withAlbum.append(text);
							withAlbum.append(", ");
							withAlbum.append(album);
							text = withAlbum.toString();
						}
						if (hasYear) {
							final StringBuilder withYear = new StringBuilder();
							withYear.append(text);
							withYear.append(", ");
							withYear.append(year);
							text = withYear.toString();
						}
					} else if (hasAlbum) {
						final StringBuilder withAlbum = new StringBuilder();
						withAlbum.append(text);
						withAlbum.append(album);
						text = withAlbum.toString();
						if (hasYear) {
							final StringBuilder withYear = new StringBuilder();
							withYear.append(text);
							withYear.append(", ");
							withYear.append(year);
							text = withYear.toString();
						}
					} else if (hasYear) {
						final StringBuilder withYear = new StringBuilder();
						withYear.append(text);
						withYear.append(year);
						text = withYear.toString();
					}
					final StringBuilder closed = new StringBuilder();
					closed.append(text);
					closed.append(")");
					text = closed.toString();
				}
				// Shareable items also get their uri after a space, so "Song (Live)" with uri "u"
				// becomes "Song (Live) u".
				if (audioItem.isShareable()) {
					if (text.length() > 0) {
						final StringBuilder withSpace = new StringBuilder();
						withSpace.append(text);
						withSpace.append(" ");
						text = withSpace.toString();
					}
					final StringBuilder withUri = new StringBuilder();
					withUri.append(text);
					withUri.append(audioItem.uri);
					text = withUri.toString();
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[]{text});
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to setAudioAs
	 * types 1, 2 and 4. Code and track index are kept in fields because the permission result and
	 * the settings-screen result come back in later callbacks that carry only the code.
	 */
	private void saveWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		// With the permission already held, the action runs now and the pending fields are reset.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first; its positive
			// button requests the permission with the stored code, and the answer returns in
			// onRequestPermissionsResult. Without a rationale, the request is made at once with
			// the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio320397.this.pendingRequestCode = -1;
								Audio320397.this.pendingTrackIndex = -1;
								return;
							}
							// BUTTON_NEGATIVE, any other button and cancelling all clear the
							// pending request, so a stale one cannot fire later.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio320397.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio320397.this.pendingRequestCode);
								return;
							}
							default: {
								Audio320397.this.pendingRequestCode = -1;
								Audio320397.this.pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio320397.this.pendingRequestCode = -1;
						Audio320397.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
			}
		} else {
			// Codes other than 1, 2 and 3 do nothing, but the pending pair is still reset below.
			switch (pendingRequestCode) {
				case 1:
					this.setAudioAs(pendingTrackIndex, 1);
					break;
				case 2:
					this.setAudioAs(pendingTrackIndex, 2);
					break;
				case 3:
					this.setAudioAs(pendingTrackIndex, 4);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillisecs goes to the manager; 0 and 86400000 (24 hours) are the values used here.
	 */
	private void loadPlaylistFile(final long maxAgeMillisecs) {
		// The manager runs as a started service. Its outcome comes back as one of the
		// PlaylistManager broadcasts that PlaylistManagerReceiver listens for. That receiver
		// exists only between onStart and onStop, so a result that arrives while the activity is
		// stopped is not received here.
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.action.LOAD", null, this, Audio320397_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320397_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Takes the stream metadata for one item. The pending lookup is cleared at once, and the
	 * dialog work is posted to uiHandler, so views are touched on the handler's thread whatever
	 * thread the caller runs on. The posted task removes dialog 3, builds the title and a
	 * five-line stream block, blanks album, artist and year, resets the scroll offset and opens
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem pendingTrackItem, final TrackMetadata metadata) {
		// Cleared before posting so any later loader callback finds no pending item and returns
		// early.
		this.pendingTrackItem = null;
		this.trackInfoLoader = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio320397.this.removeDialog(3);
					String trackInfoShoutcast;
					// Null metadata, or an object identical to TrackMetadata.empty(), shows the
					// plain item title with no stream block.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						Audio320397.this.trackInfoTitle = pendingTrackItem.title;
						trackInfoShoutcast = "";
					} else {
						// The song title follows the item title after two line separators, leaving
						// a blank line between them.
						final String lineSeparator = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", an empty
						// line, then "Tune". An empty song title leaves just "Radio".
						if (metadata.getSongTitle().length() > 0) {
							final StringBuilder sb = new StringBuilder();
							sb.append(pendingTrackItem.title);
							sb.append(lineSeparator);
							sb.append(lineSeparator);
							sb.append(metadata.getSongTitle());
							Audio320397.this.trackInfoTitle = sb.toString();
						} else {
							Audio320397.this.trackInfoTitle = pendingTrackItem.title;
						}
						final StringBuilder shoutcastText = new StringBuilder();
						// The stream block has five lines: online or offline (any non-zero online
						// value counts as online), current and unique listeners, peak listeners,
						// maximum listeners and bitrate. Each line is filled in through its own
						// format string.
						shoutcastText.append(Audio320397.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(Audio320397.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(Audio320397.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(Audio320397.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}));
						shoutcastText.append(lineSeparator);
						shoutcastText.append(Audio320397.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate}));
						trackInfoShoutcast = shoutcastText.toString();
					}
					Audio320397.this.trackInfoShoutcast = trackInfoShoutcast;
					// Stream metadata has no album, artist or year, so all three are blanked. The
					// chained assignment sets trackInfoAlbum twice.
					Audio320397.this.trackInfoAlbum = (Audio320397.this.trackInfoArtist = (Audio320397.this.trackInfoAlbum = (Audio320397.this.trackInfoYear = "")));
					Audio320397.this.trackInfoDescription = pendingTrackItem.description;
					Audio320397.this.trackInfoScrollY = 0;
					Audio320397.this.showingTrackInfo = true;
					Audio320397.this.showDialog(2);
					Audio320397.this.isNewHtml(pendingTrackItem.uri);
				}
			});
		}
	}

	/**
	 * Looks the indicator up on each call and does nothing without it. SEQUENTIAL sets the shuffle
	 * drawable and tints it inactiveColor. SHUFFLE keeps whatever drawable is set and tints it
	 * activeColor. Any other mode gets the inactive look and returns early.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = this.activeColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and, separately, to the service's list. It
	 * then refreshes the indicator, stores the mode under PLAYLIST_MODE and shows message as a
	 * toast when it is non-empty. The options menu passes null, so no toast appears; the on-screen
	 * indicator passes a text.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when isSameOrder reports it differs from the
			// activity's list. A list shared with the activity was already shuffled just above, so
			// it is not shuffled twice and screen and service keep one order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// commit writes synchronously. getShuffleMode reads this key, so the menu and the
				// indicator follow it.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Looks the indicator up on each call. OFF shows the repeat icon in inactiveColor. ONE_TRACK
	 * shows the repeat-one icon and ALL_TRACKS the repeat icon, both in activeColor. The last
	 * setColorFilter call with SRC_IN decides the tint that remains.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service through setRepeatMode when a service is held, and sets it on
	 * the activity's list. It then refreshes the indicator, stores the mode under REPEAT_MODE with
	 * a synchronous commit and toasts a non-empty message. Unlike shuffle, the service's list
	 * field is not set directly here.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons get the same click listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch goes to the
	 * separate cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), onClickListener).setNegativeButton(getString(android.R.string.cancel), onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause shows only when playing and the service plays this playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && this.isPlayingThisPlaylist());
		// Both buttons are found lazily and then cached. GONE takes the hidden button out of the
		// layout instead of only hiding it.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null value counts as new; a null value never does.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Stores the code and track index, then asks the user to open the system write-settings screen
	 * for this package. That screen is started with request code 50, so its return lands in
	 * onActivityResult, which resumes the flow through saveWithPermission. The negative button,
	 * any other button and cancelling all clear the pending pair.
	 */
	private void requestSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio320397.this.pendingRequestCode = -1;
						Audio320397.this.pendingTrackIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						Audio320397.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio320397.this.pendingRequestCode = -1;
						Audio320397.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio320397.this.pendingRequestCode = -1;
				Audio320397.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(final String charSequence) {
		// Null or empty text shows nothing and leaves the previous toast as it was.
		if (charSequence != null && charSequence.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(charSequence);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means take the color from the toolbar theme. If that theme is missing, the previous
	 * activeColor is kept. The inactive color is a tint of the active one when the theme exists,
	 * else equal to it.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				this.activeColor = primaryColor;
			}
		} else {
			this.activeColor = primaryColor;
		}
		this.inactiveColor = this.activeColor;
		final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
		}
		// Play, pause, prev, next, the title and both time texts take activeColor. The shuffle and
		// repeat indicators take inactiveColor here and keep it until their update methods choose
		// a color by mode.
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.activeColor);
		}
		final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.activeColor);
		}
		final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.activeColor);
		}
	}

	/**
	 * trackIndex is the track index; ringtoneType is the sound type: 1 ringtone, 2 notification, 4 alarm. A toast
	 * refuses the request when external storage is not mounted, the index is outside the playlist,
	 * the item is live, or a ringtone is requested while isNonGsmPhone returns false.
	 */
	private void setAudioAs(final int trackIndex, final int ringtoneType) {
		// The compared string is the value of Environment.MEDIA_MOUNTED, so read-only or removed
		// storage takes the no-storage branch.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem currentItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					currentItem = this.playlist.getItem(trackIndex);
				} else {
					currentItem = null;
				}
				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.isNonGsmPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The write itself happens in SetRingtoneService, which receives the item, the
					// playlist folder and the type. RINGTONE_SET and ERROR are the actions
					// SetRingtoneReceiver is registered for.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found once and cached. Nothing is shown while the layout has no time_total.
	 */
	private void setTimeTotal(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the track at currentIndex using this activity's list. The list's current index moves
	 * first, even when nothing can be played. The service is told only when the adapter has an
	 * item at that index and a service reference is held; otherwise playback does not change.
	 */
	private void playTrackAt(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(currentIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			// The track index travels in the TRACK_INDEX extra of the play intent, while
			// startIndex is reset to 0 on every hand-over in this class.
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			// Dropping the cached title view makes refreshSeekBar set the title from the service's
			// now-playing text again.
			this.trackTitleView = null;
			// When not yet bound, binds with the play intent so the connection callback refreshes
			// the controls. When already bound, the seek bar is refreshed directly.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshSeekBar();
			}
		}
	}

	/**
	 * Cached like the total-time view. The blink tick does nothing until this method has stored
	 * currentTimeView.
	 */
	private void setTimeCurrent(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	/**
	 * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException. Callers must
	 * pass the setAudioAs type, not the 1 to 3 request code.
	 */
	private String getTypeLabel(final int ringtoneType) {
		int labelId = 0;
		switch (ringtoneType) {
			default: {
				final StringBuilder sb = new StringBuilder();
				sb.append("Invalid type: ");
				sb.append(ringtoneType);
				throw new IllegalArgumentException(sb.toString());
			}
			case 1: {
				labelId = R.string.ringtone;
				break;
			}
			case 2: {
				labelId = R.string.notification_sound;
				break;
			}
			case 4: {
				labelId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(labelId);
	}

	/**
	 * statusText is stored even when no view is found, so onSaveInstanceState keeps it and the
	 * state receiver can compare it with the no-track text.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not the intent, so
	 * it must be set before startService.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320397_PlaylistManager.class);
		// The expander starts with only the fixed playlist id, the stored modes and this class
		// name. The manager fills it from the four resource arrays named in the extras below.
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio320397/playlist_800052_703316_320397";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.className = this.getClass().getName();
		Audio320397_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320397_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320397_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320397_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320397_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320397_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The refresh action spins while the manager works. A PLAYLIST_EXPANDED broadcast or an
		// ERROR_EXPANDING status stops it through stopRefreshAnimation.
		this.updateRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. Scrolling restores the
	 * listIndex saved in savePlaylistState.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320397));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// listIndex lives in the activity-private preferences written by savePlaylistState. When
		// nothing was saved it is 0, and the list starts at the top.
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
			final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
			// Autoplay starts at track 0 only if the service is stopped, or paused on a different
			// list. A list already paused here is left as is.
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
				this.playTrackAt(0);
			}
			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. Each change is committed
	 * before the indicator or the menu reads it back.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored repeat mode, or OFF when none is stored. The playlist, the service
	 * default and OFF are consulted only when the preferences object itself is null. valueOf
	 * throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode: SEQUENTIAL when nothing is stored, and an exception for an
	 * unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Runs in onPause and before a manual refresh, and writes nothing without a layout manager.
	 * Besides the first fully visible row, it records the list's playback-state name and current
	 * index when a list exists, all in one commit.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// -1 (no fully visible row) is stored as row 0. The list position uses
			// getPreferences(MODE_PRIVATE), private to this activity, while the modes use the getPrefs file.
			int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", first);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True when matches reports the service's list as equivalent to this one. The service does not
	 * have to be playing: a paused or stopped service holding a matching list also counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * True when there is no TelephonyManager or its phone type is anything but 0
	 * (PHONE_TYPE_NONE). It is false only on a device that reports no phone radio. The ringtone
	 * menu entry and setAudioAs both depend on it.
	 */
	private boolean isNonGsmPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Without the menu item, refreshAnimating stays true so onCreateOptionsMenu can apply it
	 * later.
	 */
	private void updateRefreshAction() {
		boolean refreshAnimating = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			refreshAnimating = false;
		}
		this.refreshAnimating = refreshAnimating;
	}

	/**
	 * Collapses the action view when the item exists and always clears refreshAnimating, so a menu
	 * created later does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Looks the seek bar up every time because onStop drops the cached reference. The bar stays
	 * disabled unless the service is playing this playlist.
	 */
	private void refreshSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is read from the service only when no title view is cached, which is
				// the case after onStop or playTrackAt dropped it. Otherwise the title set by
				// broadcasts stays.
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				String format;
				// A position or duration of -1 shows as "0:00".
				if (position != -1) {
					this.seekBar.setProgress(position);
					format = TimeFormatter.format(position);
				} else {
					this.seekBar.setProgress(0);
					format = "0:00";
				}
				this.setTimeCurrent(format);
				final int duration = this.audioService.getDuration();
				String durationText;
				if (duration != -1) {
					durationText = TimeFormatter.format(duration);
				} else {
					durationText = "0:00";
				}
				this.setTimeTotal(durationText);
				// Progress polling starts only while playing. progressUpdater stops reposting
				// itself once playback ends.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// A fresh listener replaces the previous one on every refresh. It is attached only
			// while the service plays this playlist, because the method returns earlier otherwise.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only changes made by the user seek; progress set from code passes false. The
					// time label follows the thumb even when the service is on another list, where
					// no seek is sent.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Button visibility follows the service's isPlaying, filtered again by
			// isPlayingThisPlaylist inside updatePlayPauseButtons.
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist must be handed over through setCurrentPlaylist before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.action.SAVE", null, this, Audio320397_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320397_playlist.json");
		Audio320397_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions (RecyclerView.NO_POSITION is -1) are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the position; onContextItemSelected
	 * decodes both. Group 6 is track info, 1 to 3 are the sound types and 4 is share. One of 13
	 * (cancel), 19 (delete) or 12 (download) is chosen from the cache entry. The sound and share
	 * entries depend on the allow flags, and ringtone also needs isNonGsmPhone.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist == null) {
			return;
		}
		if (this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.isNonGsmPhone()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream() && this.cacheServiceBound && this.cacheService != null) {
				final CacheItem cacheItem = this.cacheService.getItem(item.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.saved) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio320397_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the checker shared by all instances, with the key "material".
		return Audio320397.themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the request code of the write-settings screen opened in requestSettingsPermission.
		// Once settings are writable, the flow continues with the storage permission step using
		// the stored code and index; otherwise the request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist.
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			}
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			int currentIndex;
			if (this.playlist != null) {
				currentIndex = this.playlist.getCurrentIndex();
			} else {
				currentIndex = 0;
			}
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", currentIndex);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			this.startService(intent);
			getEventName();
			this.getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			// Pause and stop are sent to the service even when it is playing another list.
			this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service is on another list, prev and next only move this playlist's current
			// index and redraw the list.
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			switch (this.getRepeatMode()) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Decodes the entries added in onCreateContextMenu. Groups 1 to 4 and 6 are handled by the
	 * outer switch. Every other group lands in its default, whose inner switch covers 11 to 19 and
	 * hands unknown groups to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the track index and the group id is the action; -1 goes to the base
		// class.
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		AudioItem item = null;
		Intent intent = null;
		switch (groupId) {
			default: {
				switch (groupId) {
					// Groups 14 and 15 play the selected track exactly as a row tap does.
					case 14:
					case 15: {
						this.playTrackAt(itemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
					case 16: {
						if (this.audioService == null || this.playlist == null) {
							return true;
						}
						// Pause and stop act only on this list's current track in the service;
						// otherwise the tap is consumed with no effect.
						if (!this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
							return true;
						}
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						break;
					}
					case 17: {
						if (this.audioService == null || this.playlist == null) {
							return true;
						}
						if (!this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
							return true;
						}
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						break;
					}
					case 18: {
						if (this.audioService == null || this.playlist == null) {
							return true;
						}
						boolean isCurrentTrack;
						// Restart seeks the service to 0 when it is on this track and always
						// resets the cached progress. Without a cache service, a track that is not
						// current is left as is.
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							isCurrentTrack = true;
						} else {
							isCurrentTrack = false;
						}
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
						} else {
							if (this.cacheService == null) {
								return true;
							}
							this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
						}
						// The rows are redrawn so the reset progress shows.
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							break;
						}
						break;
					}
					case 11: {
						if (this.playlist == null) {
							return true;
						}
						item = this.playlist.getItem(itemId);
						if (item == null) {
							return true;
						}
						// Downloads skip live and non-cacheable items. With no bound cache service
						// a DOWNLOAD intent is sent instead, with AUTOPLAY true for group 11 and
						// false for 12.
						if (!item.isCacheable() || item.type.isLiveStream()) {
							return true;
						}
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, true);
						} else {
							final Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
							this.startService(downloadIntent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
					case 12: {
						if (this.playlist == null) {
							return true;
						}
						final AudioItem downloadItem = this.playlist.getItem(itemId);
						if (downloadItem == null) {
							return true;
						}
						if (!downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
							return true;
						}
						if (this.cacheService != null) {
							this.cacheService.download(downloadItem.uri, false, false);
							return true;
						}
						final Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", downloadItem.uri);
						downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
					case 13: {
						if (this.playlist == null || this.cacheService == null) {
							return true;
						}
						final AudioItem downloadingItem = this.playlist.getItem(itemId);
						if (downloadingItem == null) {
							return true;
						}
						// Cancelling needs the bound cache service. Without it, nothing happens
						// and the tap is still consumed.
						this.cacheService.cancelDownload(downloadingItem.uri);
						return true;
					}
					case 19: {
						if (this.playlist == null) {
							return true;
						}
						final AudioItem savedItem = this.playlist.getItem(itemId);
						if (savedItem == null) {
							return true;
						}
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(savedItem.uri);
							return true;
						}
						// Without a bound cache service, deletion goes through a DELETE intent to
						// AudioCacheService instead.
						final Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", savedItem.uri);
						this.startService(deleteIntent);
						return true;
					}
					default: {
						return super.onContextItemSelected(menuItem);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist == null) {
					return true;
				}
				item = this.playlist.getItem(itemId);
				if (item == null) {
					return true;
				}
				item.type.isLiveStream();
				// The item is kept for onPrepareDialog(3), which picks the loader.
				this.pendingTrackItem = item;
				this.showDialog(3);
				break;
			}
			// Setting a sound needs two grants in turn: write-settings access first (API 23 and
			// up), then external storage in saveWithPermission.
			case 1: {
				if (!this.ringtoneAllowed) {
					return true;
				}
				// Trace for a ringtone on API 23 and up without write access:
				// requestSettingsPermission(1, i) runs, the settings screen returns to
				// onActivityResult(50), saveWithPermission(1, i) asks for storage if needed, and
				// onRequestPermissionsResult(1) finally calls setAudioAs(i, 1).
				if (this.canWriteSettings()) {
					this.saveWithPermission(1, itemId);
					return true;
				}
				this.requestSettingsPermission(1, itemId);
				return true;
			}
			case 2: {
				if (!this.notificationAllowed) {
					return true;
				}
				if (this.canWriteSettings()) {
					this.saveWithPermission(2, itemId);
					return true;
				}
				this.requestSettingsPermission(2, itemId);
				return true;
			}
			case 3: {
				if (!this.alarmAllowed) {
					return true;
				}
				if (this.canWriteSettings()) {
					this.saveWithPermission(3, itemId);
					return true;
				}
				this.requestSettingsPermission(3, itemId);
				return true;
			}
			case 4: {
				if (!this.shareAllowed) {
					return true;
				}
				if (this.playlist != null) {
					item = this.playlist.getItem(itemId);
					if (item != null) {
						// The share text is the track description. The app-name fallback below
						// applies only if that description comes out empty.
						String describeTrack = this.describeTrack(item);
						if (describeTrack.length() == 0) {
							describeTrack = this.getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.defaultTitleRes)});
						}
						final Intent shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", describeTrack);
						intent = shareIntent;
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
					return true;
				}
				return true;
			}
		}
		// Groups that break out of the switch (6, 16, 17 and 18) also report the selection as
		// handled.
		return true;
	}

	/**
	 * Wires the controls and restores the track-info and refresh state from the bundle. It then
	 * gets a playlist in one of three ways: leave alone a load the manager is already running, ask
	 * the manager to load the saved file for an expandable list, or build the list from resources
	 * and show it at once. Colors are applied last, once the controls exist.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio320397_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			// inflate returns the inflated view. A null result hides the stub instead.
			final View inflate = viewStub.inflate();
			if (inflate == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached, and this activity becomes the click listener for all six
		// controls; onClick then dispatches on the view id.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes never change its own size, which lets it
		// skip requesting a layout for them.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.defaultTitleRes == -1) {
			this.defaultTitleRes = ResourceUtils.getAppNameResId(this);
		}
		boolean pendingInfo;
		if (bundle != null) {
			// The restored showingTrackInfo and pending item also change the load's maximum age
			// further down.
			final boolean showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys must match those written in onSaveInstanceState.
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				pendingInfo = true;
			} else {
				pendingInfo = false;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			pendingInfo = false;
		}
		// Autoplay is cleared here, so neither refreshAdapter nor the connection callback starts
		// track 0 unless it is queued again.
		this.pendingAutoPlay = false;
		// If the playlist manager is already loading, nothing new is started here; the result
		// arrives through the receiver registered in onStart.
		if (!Audio320397_PlaylistManager.isLoading(this)) {
			// Expandability is computed from the track types and files arrays. An expandable list
			// is loaded from the saved json file instead of being built here.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320397_track_types, R.array.Audio320397_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis;
				// 86400000 ms is 24 hours. A restored track-info dialog or pending info request
				// passes 0 instead.
				if (!this.showingTrackInfo && !pendingInfo) {
					maxAgeMillis = 86400000L;
				} else {
					maxAgeMillis = 0L;
				}
				this.loadPlaylistFile(maxAgeMillis);
			} else {
				// Lists that need no expansion are built straight from the resource arrays.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio320397/playlist_800052_703316_320397";
				final Playlist.PlaylistExpander fromResources = playlistExpander.fromResources(this, R.array.Audio320397_track_files, R.array.Audio320397_track_titles, R.array.Audio320397_track_descriptions, R.array.Audio320397_track_types);
				fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
				fromResources.shuffleMode = this.getShuffleMode();
				fromResources.repeatMode = this.getRepeatMode();
				fromResources.className = this.getClass().getName();
				this.playlist = fromResources.build();
				// For a list built here, refreshAdapter creates the adapter now. For a loaded list
				// it runs later, from PlaylistManagerReceiver.
				this.refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after a restore the bundle values
			// stand.
			if (bundle == null) {
				final boolean needsExpansion = Playlist.isExpandable(this, R.array.Audio320397_track_types, R.array.Audio320397_track_files);
				this.needRefreshAction = needsExpansion;
				this.playlistExpandable = needsExpansion;
			}
			// If the running job is an expansion, the refresh action spins, or waits in
			// refreshAnimating until the menu exists.
			if (Audio320397_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}
		}
		// The volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The rotation is read once here and kept in displayRotation.
		final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take the color from the toolbar theme. onToolbarSwatchReady
		// may apply a color again later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 3 is the indeterminate progress dialog shown while track info loads, and dialog 2
		// shows the info. Callers use removeDialog, so the next showDialog builds a fresh instance
		// through this method again.
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the loader and clears pendingTrackItem, which turns a late
				// finish callback into a no-op. This happens only when a loader exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				// A fresh view is inflated for each dialog creation and kept in trackInfoView for
				// onPrepareDialog and onSaveInstanceState.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
				// the dialog.
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio320397.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio320397.this.showingTrackInfo = false;
					}
				}).create();
			}
		}
	}

	/**
	 * Share stays only when shareInMenu is set, and then as an always-shown action with the share
	 * icon. The final call goes to the base class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareInMenu) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Without shareInMenu the share item is removed entirely.
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when a refresh action is needed. A requested animation
		// waits in refreshAnimating until the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.updateRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.blinker.stop();
		// The loader is cancelled and the pending item dropped, so its finish callback finds no
		// pending item and returns early.
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.pendingTrackItem = null;
		// audioService is dropped only here; onStop unbinds but keeps the reference.
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// handled is 1 when the item is consumed here and 0 to pass it on to the base class.
		int handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// goto_current_track always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = 1;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first, so refreshAdapter can scroll back to it once
				// the expanded list arrives.
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = 1;
				break;
			}
			// Repeat items are consumed only when a playlist exists; otherwise they go to the base
			// class.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = 1;
				} else {
					handled = 0;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = 1;
				} else {
					handled = 0;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = 1;
				} else {
					handled = 0;
				}
				break;
			}
			case R.id.share: {
				// Share text prefers the service's now-playing text (unless it is the no-track
				// text), with a stream's uri appended. Otherwise the current playlist item is
				// described. When nothing is found, the app name is used.
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = this.describeTrack(this.playlist.getCurrentItem());
				}
				String shareText;
				if (nowPlaying.length() == 0) {
					shareText = this.getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.defaultTitleRes)});
				} else {
					shareText = nowPlaying;
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = 1;
				break;
			}
			// Shuffle items return 0, so the base class also receives the event.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = 0;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = 0;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = 1;
				break;
			}
			default: {
				handled = 0;
				break;
			}
		}
		if (handled == 0) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the list position here lets refreshAdapter restore it after recreation or a
		// reload.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For dialog 2, fills the view from the trackInfo fields. For dialog 3, starts the loader
		// that will produce those fields.
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream, description) shows only when its text is
		// non-empty and is hidden (GONE) otherwise. An empty title falls back to
		// track_has_no_title.
		if (id == 2) {
			// Nothing is filled when showingTrackInfo is false or no view has been inflated yet.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackInfoTitle;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					} else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(trackInfoTitle);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out the text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Starts the info loader for the item stored by the track-info menu action and keeps
			// it in trackInfoLoader so cancelling can reach it.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Stream metadata is fetched only when the uri differs from lastBadHtml. For
					// that uri the dialog shows empty metadata at once.
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						// Live items use StreamMetadataTask with Audio320397MetadataListener. The
						// task is stored in trackInfoLoader before execute, so a cancel right
						// after the dialog opens can reach it.
						final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio320397MetadataListener(this, item));
						this.trackInfoLoader = streamMetadataTask;
						streamMetadataTask.execute(new String[]{item.uri});
						return;
					}
					if (this.uiHandler != null) {
						this.uiHandler.post(new Audio320397ShowTrackInfoTask(this, item));
					}
					return;
				}
				this.pendingTrackItem = item;
				// Non-live items use Audio320397TrackInfoListener, both for packaged assets and
				// for other uris.
				final TrackInfoListener streamInfoListener = new Audio320397TrackInfoListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoListener);
					this.trackInfoLoader = assetInfoTask;
					// Asset paths are relative to the playlist folder when one is set: folder
					// "tones" and uri "a.mp3" give "tones/a.mp3".
					String path = item.uri;
					final String folder = this.playlist != null ? this.playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						final StringBuilder sb = new StringBuilder();
						sb.append(folder);
						sb.append("/");
						sb.append(path);
						path = sb.toString();
					}
					try {
						// openFd throws IOException when the path cannot be opened as a file
						// descriptor, for example for a missing asset. The failure clears the
						// lookup and posts the error task.
						assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (final IOException ex) {
						ex.printStackTrace();
						this.trackInfoLoader = null;
						this.pendingTrackItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Audio320397TrackInfoErrorTask(this));
						}
						return;
					}
				}
				// Any other non-live item is read from its uri by StreamInfoTask.
				final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
				this.trackInfoLoader = streamInfoTask;
				streamInfoTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item nothing is loaded; the blinker is only started if playback is
			// paused.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
							blinker.start();
						}
					}
				});
			}
		}
	}

	/**
	 * Runs before each menu display and checks the submenu items that match the stored modes, so
	 * changes made with the on-screen indicators also show in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatModeId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to setAudioAs types 1, 2 and 4, as in saveWithPermission. An
	 * empty grant array sets nothing. The pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 3:
				// Example: code 3 with a granted result calls setAudioAs(index, 4), the alarm
				// type.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAudioAs(this.pendingTrackIndex, 4);
					break;
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAudioAs(this.pendingTrackIndex, 2);
					break;
				}
				break;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAudioAs(this.pendingTrackIndex, 1);
					break;
				}
				break;
			default:
				// Other request codes go to the base class, and the pending pair is still cleared
				// below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed here, and only when the manager reports EXPANDED or
		// SAVED; any other status leaves the list as it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio320397_PlaylistManager.getStatus(this);
			// EXPANDED reruns the expansion; SAVED reloads the file if it is under 24 hours
			// (86400000 ms) old.
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// GettingTrackInfo is written only while a lookup is pending, and onCreate treats its
		// presence as a pending info request.
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		// Keys here must match the reads in onCreate; LastBad7Html is spelled the same way on both
		// sides.
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				// The scroll offset is written only while the info dialog shows; otherwise
				// onCreate restores 0.
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		// refreshAnimating is stored as StartProgressWhenActionReady and restored into the same
		// field.
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is read again from the preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bind while the first connection has not been
		// reported yet. onStop resets both flags after unbinding.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			// The flag takes the return value of bindService, so it is true as soon as binding
			// starts, before the connection callback runs.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// and nulls it, so a start after a stop registers it again exactly once.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// The seek bar refresh runs last, with whatever service reference is held; the connection
		// callback refreshes it again once bound.
		this.refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless a save is already running.
		if (this.playlistExpandable && !Audio320397_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			// Cancelling the sync task stops its loop at the next check and makes onPostExecute
			// skip the redraw.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected, matching the
		// bindService calls in onStart and playTrackAt.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped here and looked up again on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		// Ends the refresh animation and clears its pending flag.
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int titleColor) {
		// -1 means no toolbar color. Theme colors are reapplied either way with titleColor, where -1 falls
		// back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the player broadcasts registered in onStart, updating the seek bar, the time, the
	 * title and the play buttons, but only for this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// The blinker runs only on Paused and stops for Playing, Stopped and Preparing. Each
					// stop also forces the time view back to visible.
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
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
						setTimeCurrent("0:00");
						break;
					default:
						break;
				}
				// Any state change also redraws the rows through the adapter.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when absent, and the update needs a cached seek
					// bar.
					final int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				String title;
				// An empty or missing text becomes the no-track text. While stopped, the title is
				// blanked unless it already reads no-track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					} else {
						title = nowPlayingText;
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// An ERROR broadcast shows its message in the title slot; a missing message
					// leaves the title unchanged.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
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

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the activity's
	 * list, a failed load falls back to expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean pushToService;
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one. It is true when the service has no playlist or already plays
				// the list being replaced, and only then is the new list pushed to the service
				// below.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					pushToService = false;
				} else {
					pushToService = true;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist currentPlaylist = Audio320397_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Repeat and shuffle come from the stored preferences rather than from the
					// loaded list, so a saved or expanded list never overrides the user's current
					// choice.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// restoreProgress runs before refreshAdapter, so the rows show the index and
					// playback state carried over from the service.
					restoreProgress(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved again through the manager. An expanded list
					// is not saved here because every expandPlaylist call already sets
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The seek bar is refreshed after the new list is set, because
					// isPlayingThisPlaylist now compares against it.
					refreshSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
						blinker.start();
					}
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the file could not be loaded, the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for a loaded playlist, taken before the field is replaced so it
				// still reflects the old list.
				boolean pushToService;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					pushToService = false;
				} else {
					pushToService = true;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist currentPlaylist = Audio320397_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restoreProgress(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops after any expansion broadcast, even when no playlist
				// was produced.
				stopRefreshAnimation();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320397.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the refresh animation; load and save errors are
				// ignored here. valueOf throws for an unknown status name.
				final String stringExtra = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
					switch (value) {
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

		/**
		 * Carries the service's position and playback state into a newly built playlist, then
		 * makes the service use it. It returns early, leaving the service untouched, only when the
		 * service holds a list that is not the argument and does not match it. When the service
		 * has no list, the argument is handed over as is.
		 */
		void restoreProgress(final Playlist playlist) {
			if (audioService != null && playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					if (servicePlaylist != playlist) {
						if (!servicePlaylist.matches(playlist)) {
							return;
						}
						// The service's own index is trusted only if it still points at the item
						// the service reports as current. Otherwise the item is looked up in the
						// new list, first by item and then by uri. Example: the service index is 4
						// but its current item now sits at 2 in the new list, so 2 is used.
						int currentIndex = servicePlaylist.getCurrentIndex();
						if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							final AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								final int index = playlist.indexOf(currentItem);
								if ((currentIndex = index) == -1) {
									currentIndex = playlist.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						// A track missing from the new list gives -1, and hasIndex then keeps the
						// new list's own current index.
						if (playlist.isValidIndex(currentIndex)) {
							playlist.setCurrentIndex(currentIndex);
						}
					}
					// The playback state is copied even when the service already holds this exact
					// instance.
					playlist.playbackState = audioService.getPlaybackState();
				}
				// queuePosition is reset to 0 whenever this class hands a playlist to the service.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Brings the cache service's per-uri flags in line with the files on disk and with what the
	 * player is doing. It returns true when any flag changed, so onPostExecute redraws the list.
	 * The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads playlist, cacheService and audioService
		 * through it.
		 */
		Audio320397 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			final Playlist playlist = this.activity.playlist;
			final AudioCacheService cache = this.activity.cacheService;
			final AudioService player = this.activity.audioService;
			boolean changed = false;
			if (playlist == null || cache == null) {
				if (this.activity.playlist != null) {
					final AudioCacheService service = this.activity.cacheService;
				}
			} else {
				// When isCacheAvailable is false, keepCache is false, the file check is skipped
				// and saved flags stay as they are.
				final boolean keepCache = NetworkUtils.isCacheAvailable();
				final boolean shouldResumeQueued = NetworkUtils.isDownloadAllowed();
				if (player != null) {
					final boolean equals = playlist.matches(player.getPlaylist());
					AudioItem currentItem;
					if (equals) {
						currentItem = player.getCurrentItem();
					} else {
						// With the service on another playlist, equals is false, and that alone
						// excludes every item from the live-state updates below.
						currentItem = AudioItem.empty();
					}
					// The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
					// early; changes already made to the cache stay.
					for (int size = playlist.size(), i = 0; i < size; ++i) {
						if (this.isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						final boolean sameTrack = item.matches(currentItem);
						if (cache.containsItem(uri)) {
							final CacheItem cacheItem = cache.getItem(uri);
							if (cacheItem.saved) {
								// With keepCache on, a saved flag is kept only while the cached
								// file still exists at the service's path; otherwise it is
								// cleared.
								final boolean exists = keepCache && cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists();
								if (keepCache && !exists) {
									cache.setSaved(uri, false);
									changed = true;
								}
							}
							final CacheItem.CacheState state = cacheItem.state;
							// Queued downloads restart only when shouldResumeQueued allows it and
							// the item is cacheable and not live.
							if (shouldResumeQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									// A resumed download does not set changed, so on its own it
									// does not redraw the list.
									cache.download(item.uri, false, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any item other than the service's
								// current track of this playlist is reset to STOPPED.
								if (!equals || !sameTrack) {
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Only the service's current track, and only while the service plays this
						// playlist, gets a live state. A service that is neither playing nor
						// paused leaves the mark unchanged.
						if (!equals || !sameTrack) {
							continue;
						}
						// Example: the service is streaming track 2 of this list. Item 2 becomes
						// STREAMING, a stale PLAYING mark on item 0 becomes STOPPED, changed is
						// true and the rows are redrawn.
						if (player.isPlaying()) {
							if (player.isStreaming()) {
								cache.setStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								cache.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else {
							if (!player.isPaused()) {
								continue;
							}
							cache.setStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Without a bound player only the saved-flag check runs.
					for (int size = playlist.size(), j = 0; j < size; ++j) {
						if (this.isCancelled()) {
							break;
						}
						final AudioItem item = playlist.getItem(j);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						if (cache.containsItem(uri) && cache.getItem(uri).saved) {
							final boolean exists = keepCache && cache != null && uri != null && uri.length() > 0 && new File(cache.getPath(uri)).exists();
							if (exists || !keepCache) {
								continue;
							}
							cache.setSaved(uri, false);
							changed = true;
						}
					}
				}
			}
			// The result is boxed for the raw AsyncTask, and onPostExecute casts it back to
			// Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// A cancelled task never touches the list.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
