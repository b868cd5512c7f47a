/*
 * Runs a playlist screen that lists audio tracks and drives a separate playback service and a
 * download cache service through bound connections, start intents and broadcasts. The playlist
 * comes either straight from string-array resources or, when it must be expanded, from a playlist
 * manager service. That manager loads, expands and saves the list, answers with broadcasts, and
 * hands the list over through its static setPlaylist and getPlaylist. The activity keeps its own
 * Playlist and shares one instance with the playback service whenever both describe the same list,
 * and most UI updates first check isPlayingThisPlaylist. Bindings and receivers are made in
 * onStart and undone in onStop, so callbacks can find audioService or cacheService null. Shuffle
 * and repeat modes persist in a named preferences file, while the list position and playback state
 * go to the activity's own preferences.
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

/**
 * The activity serves as the click listener for the player buttons and as the playlist adapter's
 * row-click and context-menu listener; refreshPlaylistView passes it to the adapter three times
 * when it creates the adapter.
 */
public class Audio319028 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Action of the intent used in onStart to bind AudioService; binding with BIND_AUTO_CREATE
	 * creates the service if it is not already running.
	 */
	private static final String ACTION_START = "com.fenmeTia.qrbdgfhxhzfdg.audio.action.START";

	/**
	 * Name queued with the cache service as soon as it connects, before the sync task starts.
	 */
	private static final String BASE_CACHE_FILENAME = "Audio319028_cache.dat";

	/**
	 * File name sent with every load, expand and save request to the playlist manager, so all
	 * three work on the same stored playlist.
	 */
	private static final String BASE_PLAYLIST_FILENAME = "Audio319028_playlist.json";

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position and playback
	 * state go to getPreferences(MODE_PRIVATE) instead, which is a different file.
	 */
	private static final String BASE_PREFS_FILENAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";

	/**
	 * These five broadcast actions form the filter that onStart registers for
	 * AudioServiceReceiver, which dispatches on them.
	 */
	private static final String BROADCAST_ERROR = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR";

	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED";

	private static final String BROADCAST_POSITION_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED";

	private static final String BROADCAST_STATE_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED";

	private static final String BROADCAST_TRACK_CHANGED = "com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED";

	/**
	 * AUTOPLAY and FROM_URI are extras of the fallback DOWNLOAD and DELETE intents sent to
	 * AudioCacheService when it is not bound.
	 */
	private static final String EXTRA_AUTOPLAY = "com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY";

	private static final String EXTRA_ERROR_MESSAGE =
			"com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE";

	private static final String EXTRA_FROM_URI = "com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI";

	private static final String EXTRA_NOW_PLAYING_TEXT =
			"com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT";

	/**
	 * Extra set to 0 on the play intent and on the bind intent built here.
	 */
	private static final String EXTRA_PLAYER_TYPE =
			"com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE";

	/**
	 * Int extra of POSITION_CHANGED broadcasts, read with a default of 0.
	 */
	private static final String EXTRA_SEEK_POSITION =
			"com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION";

	/**
	 * Name of an AudioService.PlaybackState constant carried by STATE_CHANGED broadcasts and
	 * turned back into the enum with valueOf.
	 */
	private static final String EXTRA_STATE = "com.fenmeTia.qrbdgfhxhzfdg.extra.STATE";

	private static boolean firstLaunch = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last background color other than -1 received by onToolbarSwatchReady, painted onto the music
	 * controls.
	 */
	private int toolbarBackgroundColor;

	/**
	 * Last text given to setTrackTitle. It is kept in instance state and compared with the
	 * no_track string to decide whether a stop or a stopped service should blank the title.
	 */
	private String statusText;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True after bindService returned true or the connection arrived, until onStop or a
	 * disconnect. It gates the download entries of the context menu.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created anew each time the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2) on each showing;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track-info text. It is captured on save only while the dialog shows and
	 * reapplied after layout by onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts of the track-info dialog. onTrackInfoLoaded sets them, instance state carries them
	 * over recreation, and a null or empty one hides its section.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. It is set before showDialog(3) and cleared when the
	 * result arrives or the fetch is cancelled; it is saved as a Parcelable, and a restored
	 * non-null value counts as an active track-info request in onCreate.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri compared by isDifferentFromLastHtml; a live stream whose uri equals it skips the network
	 * fetch and shows empty metadata. Being volatile, a write from another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track resources need the playlist manager to build the list; it decides the load
	 * requests in onCreate and onRestart and the save in onStop.
	 */
	private boolean playlistIsExpandable;

	/**
	 * When true, the first track starts as soon as both the playlist and the service are
	 * available; it is cleared after one use.
	 */
	private boolean playOnLoad;

	/**
	 * Set when the activity hands over a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, kept only when needRefreshAction was true while the menu was built; null
	 * otherwise.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Whether the options menu keeps the refresh item; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheObserver cacheListener;

	private SeekBar seekBar;

	private TextView currentTimeText;

	private TextView totalTimeText;

	private TextView trackTitleText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 until onCreate looks up the app name resource, which the fallback share text uses.
	 */
	int appLabelResId = -1;

	/**
	 * Request carried through the write-settings and permission steps together with pendingItemId;
	 * -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily and reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Placeholder tint until applyToolbarColors derives the real colors from the theme or the
	 * swatch; inactiveTint is then derived from it.
	 */
	private int activeTint = -536870913;

	private int inactiveTint = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only if both are false, and onStop unbinds if either is true.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private boolean canSetRingtone = false;

	private boolean canSetNotificationSound = false;

	private boolean canSetAlarmSound = false;

	private boolean canShareTrack = false;

	private boolean showShareAction = false;

	/**
	 * Visibility that the next blink tick applies to the current time text; it flips on every
	 * tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so work posted from task callbacks runs
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Reconciles playlists on connect. A service playlist that matches the local one replaces it
	 * so both share one object; an empty service receives the local list; a different non-empty
	 * one is left untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service makes the time text blink, as a Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Rows are rebound to the service's instance, so their state follows the
						// shared object.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending playOnLoad starts index 0 once, now that the service is available.
				if (playOnLoad) {
					playTrackAt(0);
					playOnLoad = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service, queues the base cache file, then starts a fresh sync task
	 * against the current playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueFile(BASE_CACHE_FILENAME);
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio319028.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// Toggles the current time text on and off while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * a pause or stop ends the chain, and updateSeekBar must start it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// -1 means no position is available, so the time is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line from item fields: the uri alone when there is no title, otherwise the
	 * title plus a parenthesised artist, album and year list, plus the uri for shareable items.
	 * Example: title "Song", artist "A" and year "1999", not shareable, give "Song (A, 1999)",
	 * which is then wrapped by the listening_to format.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			final String THETITLE = audioItem.title;
			// No title: fall back to the uri, or leave the text empty when the uri is also
			// missing.
			if ((THETITLE == null) || (THETITLE.length() <= 0)) {
				final String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = audioItem.uri;
				}
			} else {
				String nowPlaying = audioItem.title;
				final String THEARTIST = audioItem.artist;
				final String THEALBUM = audioItem.album;
				final String THEYEAR = audioItem.year;
				final boolean hasArtist = (THEARTIST != null) && (THEARTIST.length() > 0);
				final boolean hasAlbum = (THEALBUM != null) && (THEALBUM.length() > 0);
				final boolean hasYear = (THEYEAR != null) && (THEYEAR.length() > 0);
				// Commas go only between parts that exist, so an album and a year with no artist
				// give " (Album, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += THEARTIST;
						if (hasAlbum) {
							nowPlaying += ", " + THEALBUM;
						}
						if (hasYear) {
							nowPlaying += ", " + THEYEAR;
						}
					} else if (hasAlbum) {
						nowPlaying += THEALBUM;
						if (hasYear) {
							nowPlaying += ", " + THEYEAR;
						}
					} else if (hasYear) {
						nowPlaying += THEYEAR;
					}
					nowPlaying += ")";
				}
				// A space separates the uri from the text before it.
				if (audioItem.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
				result = nowPlaying;
			}
		}
		// The empty result also goes through listening_to, so even a null item returns the
		// formatted resource.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Records the request, then either assigns the sound at once when external storage write is
	 * granted, or asks for it, showing a rationale dialog first when the platform says one should
	 * be shown. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping that
	 * onRequestPermissionsResult uses.
	 */
	private void assignSoundWithPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(final DialogInterface dialog, final int which) {
								// Only the positive button goes on to the system request, and any
								// other outcome drops the pending item.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The answer comes back to onRequestPermissionsResult
										// under the stored request code, which then clears the
										// pending fields.
										ActivityCompat.requestPermissions(Audio319028.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No rationale is needed, so the request goes out at once; pendingItemId stays set
				// for the result callback.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					assignSound(itemId, 1);
					break;
				case 2:
					assignSound(itemId, 2);
					break;
				case 3:
					assignSound(itemId, 4);
					break;
				default:
					break;
			}
			// Cleared after the direct assignment, so a later onActivityResult does not repeat it.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist; the answer arrives at
	 * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge
	 * travels in the MAX_AGE_MILLISECS extra.
	 */
	private void requestPlaylistLoad(final long maxAge) {
		final Intent intent =
				new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.LOAD", null,
						this, Audio319028_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				BASE_PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Callback from the track-info listeners. The task and item are cleared at once, while the
	 * dialog texts are built and dialog 2 is shown on the UI thread through the handler. Example:
	 * title "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune".
	 */
	void onTrackInfoLoaded(final AudioItem audioItem,
			final TrackMetadata trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					// Dismisses and discards progress dialog 3, so a later request builds it again
					// with fresh listeners.
					removeDialog(3);
					String shoutcast;
					// Metadata is used only when present and not the shared empty instance,
					// compared by identity. Otherwise only the item title is shown, and the empty
					// stream-status text hides that section.
					if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
						final String LINE_SEP = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? audioItem.title + LINE_SEP + LINE_SEP + trackInfo.getSongTitle()
								: audioItem.title;
						// Five status lines are joined by the system line separator: online or
						// offline, current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + LINE_SEP
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
								trackInfo.uniqueListeners) + LINE_SEP
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ LINE_SEP
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + LINE_SEP
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so that their sections collapse in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// New info starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and use the inactive tint; SHUFFLE
	 * keeps the current drawable and uses the active tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object. It then refreshes the icon, stores the mode name under PLAYLIST_MODE and shows the
	 * optional toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceReferencePlaylist = null;
		if (audioService != null) {
			serviceReferencePlaylist = audioService.getPlaylist();
		}
		if (serviceReferencePlaylist != null) {
			serviceReferencePlaylist.shuffleMode = shuffleMode;
			// The service copy is reshuffled only when there is no local list or hasSameOrder
			// reports a different order, so a list that is already in the local order after the
			// shuffle above is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					serviceReferencePlaylist.shuffle();
				} else if (!serviceReferencePlaylist.hasSameOrder(playlist)) {
					serviceReferencePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes the file before returning, so getShuffleMode reads the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat drawable in the inactive tint. ONE_TRACK uses
	 * the repeat-one drawable and ALL_TRACKS the plain one, both in the active tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils
							.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist separately, refreshes the
	 * icon, and stores the name under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons, so it has to switch on the button id; dismissing
	 * with back or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(android.R.string.ok), clickListener)
				.setNegativeButton(getString(android.R.string.cancel), clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause instead of play only when asked to and the service holds this playlist. The
	 * buttons are looked up lazily, and a missing one is skipped.
	 */
	private void updatePlayPauseVisibility(final boolean setToPlaying) {
		final boolean SET_PLAYING = setToPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton =
					(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (SET_PLAYING) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton =
					(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (SET_PLAYING) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the uri to;
	 * a null or empty uri never counts as cached.
	 */
	private boolean isCached(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * A null uri counts as not different, so a live stream with no uri takes the empty-metadata
	 * path.
	 */
	private boolean isDifferentFromLastHtml(final String metadataTaskHtml) {
		return (metadataTaskHtml != null)
				&& (!metadataTaskHtml.equals(lastBadHtml));
	}

	/**
	 * Shows a rationale and, on OK, opens the system screen that lets this package modify system
	 * settings, using request code 50. onActivityResult resumes the pending assignment if the
	 * right was granted.
	 */
	private void requestWriteSettings(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								final Intent writeSettingsIntent =
										new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								writeSettingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	// Points the service at the newly loaded playlist, keeping the track it is currently on.
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// Nothing happens without a service or a loaded playlist. A service with no playlist
		// simply takes the loaded one, while a different but matching object has its current track
		// located in the loaded list.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very playlist, its current index
				// is kept as it is and only the playback state is copied below.
				if (servicePlaylist != loadedPlaylist) {
					// A service playing some other playlist keeps it, because returning here skips
					// the setPlaylist below.
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the one the service
					// reports as current. Example: if index 3 holds another item, the current item
					// is looked up in the loaded list, then by uri; a result of -1 leaves the
					// loaded list's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so that the rows show playing or paused correctly.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist yet, which just hands it the loaded
			// list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty text. One Toast object is kept, and its text is replaced before each
	 * show.
	 */
	private void showToast(final String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A swatch of -1 means no swatch color: the active tint then comes from the primary color of
	 * the toolbar theme, or stays as it was if that attribute is missing. The inactive tint is
	 * derived from the active one through the same theme; the transport buttons and time texts
	 * take the active tint, shuffle and repeat the inactive one.
	 */
	private void applyToolbarColors(final int swatchBackColor) {
		int swatchActiveTint = swatchBackColor;
		if (swatchBackColor == -1) {
			final int primaryResId = ThemeUtils
					.resolveResourceId(this, R.attr.toolbar_theme);
			if (primaryResId != 0) {
				swatchActiveTint = ThemeUtils
						.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryResId));
				activeTint = swatchActiveTint;
			}
		} else {
			activeTint = swatchBackColor;
		}
		inactiveTint = activeTint;
		final int primaryResId = ThemeUtils
				.resolveResourceId(this, R.attr.toolbar_theme);
		if (primaryResId != 0) {
			inactiveTint = ThemeUtils
					.getInactiveColor(ThemeUtils.getThemedContext(this, primaryResId), activeTint);
		}
		ImageView img =
				(ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		img =
				(ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView =
				(TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView =
				(TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		img =
				(ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		img =
				(ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		img =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		img =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView =
				(TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream and, for type 1 only, the device has a phone radio. The
	 * first failed check shows a long toast; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void assignSound(final int itemId, final int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}
				if (audioItem != null) {
					// getTypeLabel throws for types other than 1, 2 and 4, so only those may reach
					// this method.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable()
							&& (type == 1)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent ringtoneIntent =
								new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String time) {
		if (totalTimeText == null) {
			totalTimeText =
					(TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Marks the index as current and reads that row from the adapter. With a service and a row
	 * present, it hands the service the playlist and starts its play action with the index;
	 * without a service, or with no row at that index, nothing plays.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
			startService(intent);
			// Forgetting the title view makes the next updateSeekBar look it up again and take the
			// title from the service.
			trackTitleText =
					null;
			if (!serviceBound) {
				serviceBinding = true;
				// The service reference can remain after a disconnect while serviceBound is false,
				// so binding starts again with the same intent.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeText == null) {
			currentTimeText =
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Lower-cases the word, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a sound type to its label: 1 is ringtone, 2 notification sound and 4 alarm sound; any
	 * other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(final int type) {
		int typeStringResId;
		switch (type) {
			case 1:
				typeStringResId = R.string.ringtone;
				break;
			case 2:
				typeStringResId = R.string.notification_sound;
				break;
			case 4:
				typeStringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeStringResId);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so that it survives in instance
	 * state.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Starts the manager's EXPAND action with the track array resources and asks it to save
	 * afterwards. The template playlist, with its id, the stored modes and this class name, goes
	 * through the static setPlaylist before the intent; the reply, PLAYLIST_EXPANDED, stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent =
				new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio319028_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio319028/playlist_800052_703316_319028";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio319028_PlaylistManager.setPlaylist(playlistExpander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319028_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319028_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319028_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319028_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				BASE_PLAYLIST_FILENAME);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist. It then scrolls
	 * to the row saved as listIndex (0 by default) and consumes a pending playOnLoad.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio319028));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playOnLoad && playlist != null && audioService != null) {
			final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||, so playback starts when the service is stopped, or when it
			// is paused on another playlist.
			if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
				playTrackAt(0);
			}
			// Cleared whether or not playback started.
			playOnLoad = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(BASE_PREFS_FILENAME, MODE_PRIVATE);
	}

	/**
	 * Reads the name stored under REPEAT_MODE, with OFF as the default; valueOf throws for a
	 * stored name that matches no constant. The local playlist, then the service, then OFF serve
	 * as fallbacks only when settings is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Writes the first fully visible row into the activity's own preferences, using 0 when the
	 * layout manager reports -1 for none. With a playlist it also writes the state name and
	 * current index; nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Sameness is decided by Playlist.matches against the service's playlist, not by object
	 * identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stops blinking and leaves the time text visible, whatever phase the blink was in.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only API 23 and later need the explicit write-settings grant; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as capable, so only a device that reports no radio is
	 * refused.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action when it exists; otherwise it notes the request so that
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}

	/**
	 * Sets the bar and the current time back to zero, looking the bar up first if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the action view and drops any deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks the bar up again on each call, since onStop clears it. With the service on this
	 * playlist the bar is enabled, sized to the duration and set to the position, and
	 * seekBarUpdater polls it while the service plays; otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view doubles as the sign that the title must be refreshed from
					// the service.
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					final int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaced on each call. Only user drags seek, and only while this playlist is
				// playing; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then starts SAVE with
	 * the shared file name.
	 */
	private void getPlaylistWrite() {
		final Intent intent =
				new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.action.SAVE", null,
						this, Audio319028_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				BASE_PLAYLIST_FILENAME);
		Audio319028_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative indices are ignored; any other index goes to playTrackAt.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-row menu. The group id picks the action in onContextItemSelected and the item
	 * id carries the row index; entries depend on the can* flags, on a phone radio for ringtones,
	 * and on the cache state of cacheable, non-live items.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens track info for the row.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShareTrack) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheServiceBound && cacheService != null) {
				final CacheItem cacheItem = cacheService.getItem(audioItem.uri);
				// A downloading item offers cancel (group 13), a saved one offers delete (19), and
				// any other offers download (12).
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.saved) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String BROADCAST_NAME = intent.getAction();
			if (!"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(BROADCAST_NAME)) {
				"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(BROADCAST_NAME);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
	 * starts an expansion, and ERROR with ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String BROADCAST_NAME = intent.getAction();
			boolean updateService = true;
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(BROADCAST_NAME)) {
				// Decided before the local playlist is replaced. The service is updated only when
				// it is present and is either empty or holding a playlist that matches the old
				// local one; a null service also makes this false, so the audioService calls
				// guarded by updateService are skipped when there is no service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio319028_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// The stored modes override whatever modes the loaded file carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Writes the list back after it is loaded.
					getPlaylistWrite();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Redraws the bar, and resumes blinking if the shared playlist is paused.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(BROADCAST_NAME)) {
				// Nothing stored to load, so the list is built by expansion, which also saves it.
				expandPlaylist();
				return;
			}
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(BROADCAST_NAME)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio319028_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner even when the manager returned no playlist.
				stopRefreshSpinner();
				return;
			}
			if (!"com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(BROADCAST_NAME)
					&& "com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.ERROR"
					.equals(BROADCAST_NAME)) {
				final String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for an unknown status name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Drops every player broadcast unless the service holds this playlist; otherwise it updates
	 * the title, position, state or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String BROADCAST_NAME = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			String nowPlayingText;
			if (BROADCAST_TRACK_CHANGED.equals(BROADCAST_NAME)) {
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(BROADCAST_NAME)) {
				nowPlayingText = intent
						.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes the no_track string; a stopped service with a real title on
				// screen gets an empty title instead.
				if ((nowPlayingText == null)
						|| (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (BROADCAST_POSITION_CHANGED.equals(BROADCAST_NAME)) {
				if (seekBar != null) {
					// A missing position reads as 0.
					final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if (BROADCAST_STATE_CHANGED.equals(BROADCAST_NAME)) {
				final String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the state extra is missing or names no constant.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows pause, stops blinking and zeroes the display before the
					// first position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlink();
						// Reset the seek bar and the time display for the new track.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlink();
						// A stop clears a real title but keeps the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change so that their indicators follow the
				// player.
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_ERROR.equals(BROADCAST_NAME)) {
				final String errorText = intent
						.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319028_activity_title);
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
		// Reachability is decided by the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from the write-settings screen opened by requestWriteSettings. If the right is
	 * now granted, the stored request goes on to the storage-permission step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1)
						&& (pendingItemId != -1)) {
					assignSoundWithPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
	 * current index, or 0 without a playlist; pause and stop only send their action.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When another list is playing, only the highlighted row moves and playback is
				// untouched.
				if (isPlayingThisPlaylist()) {
					final Intent intent =
							new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist index and the group id the action, as set in
	 * onCreateContextMenu. A matched group that breaks without acting still reaches the final
	 * return true; only unknown groups and the -1 item id go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int itemGroup = item.getGroupId();
			switch (itemGroup) {
				case 1:
					// Sound entries check the write-settings right before the storage permission,
					// and the group number doubles as the request code.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							assignSoundWithPermission(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
						return true;
					}
					break;
				case 2:
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							assignSoundWithPermission(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
						return true;
					}
					break;
				case 3:
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							assignSoundWithPermission(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
						return true;
					}
					break;
				case 4:
					if (canShareTrack) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// The built line is shared; if it comes out empty, the text falls
								// back to the app name.
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ResourceUtils
											.getAppName(this, appLabelResId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Dialog 3 starts the fetch for this item in onPrepareDialog.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 both download cacheable, non-live items. Group 11 passes true
				// where 12 passes false, in the direct call and in the AUTOPLAY extra of its
				// fallback intent.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null)
								&& (audioItem.isCacheable())
								&& (!audioItem.type.isLiveStream())) {
							// A bound cache service gets the call directly; otherwise the request
							// is sent as a DOWNLOAD intent that starts the service.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								final Intent intent = new Intent(
										"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI,
										audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null)
								&& (audioItem.isCacheable())
								&& (!audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								final Intent intent = new Intent(
										"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI,
										audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// Cancelling needs a bound cache service, because there is no intent fallback.
				case 13:
					if ((playlist != null)
							&& (cacheService != null)) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				// Both groups play the row.
				case 14:
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				case 16:
					if ((audioService != null)
							&& ((playlist != null) && (playlist
							.matches(audioService.getPlaylist())))
							&& (playlist.isCurrentIndex(itemId))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17:
					if ((audioService != null)
							&& ((playlist != null) && (playlist
							.matches(audioService.getPlaylist())))
							&& (playlist.isCurrentIndex(itemId))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent intent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				// Resets the saved progress of the row to 0, and on the current row also seeks the
				// player to the start. The adapter redraws only when something changed.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean cacheChanged = false;
						if ((playlist.matches(audioService.getPlaylist()))
								&& (playlist.isCurrentIndex(itemId))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							cacheChanged = true;
						} else if (cacheService != null) {
							// User selected a different item than the current one.
							cacheService.setProgress(playlist.getUri(itemId), 0);
							cacheChanged = true;
						}
						if (cacheChanged) {
							final RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return true;
						}
					}
					break;
				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							final Intent intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI,
									audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the player controls, wires the buttons and restores track-info and menu state. It
	 * then builds the playlist from resources at once, or, when expansion is needed and no load is
	 * running, requests it from the manager.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageButton imageButton;

		setToolbarTitle(R.string.Audio319028_activity_title);
		final ViewStub playerView = (ViewStub) findViewById(R.id.music_controls);
		if (playerView != null) {
			playerView.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout rather than one set
			// here.
			playerView.setInflatedId(ViewStub.NO_ID);
			if (playerView.inflate() == null) {
				playerView.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton =
					(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton =
					(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1) {
			appLabelResId = ResourceUtils.getAppNameResId(this);
		}
		boolean trackInfoActive;
		// These keys match the ones written in onSaveInstanceState; a restored trackInfoItem marks
		// a fetch as still active.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		// A new or recreated activity does not start playback by itself.
		playOnLoad = false;
		// When no load is running, the resources decide whether the manager is needed.
		if (!Audio319028_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio319028_track_types,
					R.array.Audio319028_track_files);
			if (playlistIsExpandable) {
				// Need to load (or expand) the playlist.
				needRefreshAction = true;
				// A normal start passes 86,400,000 ms, one day, as the maximum age; a recreation
				// with track info showing or pending passes 0.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				// This playlist doesn't need loading or expanding so
				// create the playlist now from preloaded resources.
				final Playlist.PlaylistExpander playlistExpander = new
						Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio319028/playlist_800052_703316_319028";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander
						.fromResources(this,
								R.array.Audio319028_track_files, R.array.Audio319028_track_titles,
								R.array.Audio319028_track_descriptions,
								R.array.Audio319028_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// The list is built synchronously, so it shows without waiting for a broadcast.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running and the receiver will get its result. Only a fresh start
			// recomputes expandability, and the spinner resumes if an expansion is under way.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio319028_track_types,
						R.array.Audio319028_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio319028_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 selects the theme-derived colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog shown while
	 * the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so it
				// is built anew next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Keeps the share item only when showShareAction is set, and the refresh item only when
	 * needRefreshAction is set. A spinner requested before the menu existed starts now that
	 * refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem =
					menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the superclass's three-argument variant with this menu inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Stops the blink, cancels any metadata fetch and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Returns true for handled items. All others, including the two shuffle items, which leave
	 * handled false, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// With a prepared service the text is listening_to with the now-playing title,
				// unless that title is empty or no_track, followed by the uri of a shareable
				// current item. Without one, it comes from the playlist's current item, and
				// failing both from the app name. Example: title "Song" and shareable uri U give
				// listening_to("Song"), a space, then U.
				String nowPlayingText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					final String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0)
							&& (!currentTitle.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, currentTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isShareable())) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							ResourceUtils.getAppName(this, appLabelResId));
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			final boolean result = super.onOptionsItemSelected(item);
			if (result) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For 2 it fills or collapses each section; for
	 * 3 it starts the fetch that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView =
								(TextView) trackInfoView.findViewById(R.id.title_text);
						// A missing title shows track_has_no_title.
						String title = (trackInfoTitle == null)
								|| (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title)
								: trackInfoTitle;
						if (textView != null) {
							textView.setText(title);
						}
						final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView =
								(TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Collapse the artist heading and info if it isn't available.
							if (artistHeader != null) {
								artistHeader.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView =
								(TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null)
								&& (trackInfoAlbum.length() > 0)) {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Collapse the album heading and info if it isn't available.
							if (albumHeader != null) {
								albumHeader.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView =
								(TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null)
								&& (trackInfoYear.length() > 0)) {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Collapse the year heading and info if it isn't available.
							if (yearHeader != null) {
								yearHeader.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView =
								(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null)
								&& (trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							// Collapse the shoutcast heading and info if it isn't available.
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView =
								(TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so that it applies after the text has
									// been laid out.
									scrollView.post(new Runnable() {
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							// Collapse the description heading and info if it isn't included.
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Live streams fetch stream metadata unless the uri equals lastBadHtml, assets are
				// read from the app's assets, and other uris are fetched as streams. Each path
				// stores its task in trackInfoTask so that cancelling can stop it.
				final AudioItem requestedItem = trackInfoItem;
				if (requestedItem != null) {
					if (requestedItem.type.isLiveStream()) {
						// Live stream: fetch the stream metadata unless this source was already found bad.
						if (isDifferentFromLastHtml(requestedItem.uri)) {
							trackInfoItem = requestedItem;
							final StreamMetadataTask streamTask =
									new StreamMetadataTask(new Audio319028MetadataListener(this, requestedItem));
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{requestedItem.uri});
						} else {
							onTrackInfoLoaded(requestedItem, TrackMetadata.empty());
						}
					} else {
						trackInfoItem = requestedItem;
						final TrackInfoListener listener = new Audio319028TrackInfoListener(this, requestedItem);
						if (requestedItem.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								final String fromAsset = requestedItem.uri;
								final String currentFolder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when one is set. Example:
								// folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
								// folder opens "a.mp3".
								final String assetPath = currentFolder != null && !"".equals(currentFolder)
										? currentFolder + "/" + fromAsset : fromAsset;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio319028ShowTrackInfoTask(this, requestedItem));
								}
							}
						} else {
							final StreamInfoTask urlTask = new StreamInfoTask(listener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{requestedItem.uri});
						}
					}
				} else {
					// With no item to query, an error task is posted.
					if (handler != null) {
						handler.post(new Audio319028TrackInfoErrorTask(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu =
					shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final MenuItem currMenuItem = shuffleMenu
						.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (currMenuItem != null) {
					currMenuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu =
					repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem currMenuItem = repeatMenu.findItem(menuResId);
				if (currMenuItem != null) {
					currMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the storage request. When granted, codes 1, 2 and 3 assign sound types 1, 2 and 4
	 * to the pending item; the pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					assignSound(pendingItemId, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					assignSound(pendingItemId, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					assignSound(pendingItemId, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Returning from the stopped state with an expandable list, status EXPANDED starts a new
	 * expansion and SAVED a load with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus =
					Audio319028_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		// Marks that the activity is being kept across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info texts, menu flags and status text. The scroll offset is read from the
	 * view and written only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// This key must match the one read in onCreate.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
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
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Reloads the player type and binds the playback service unless it is already bound or
	 * binding. It then binds the cache service and registers the three receivers, each only if not
	 * done yet, and updateSeekBar redraws with whatever service is attached.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent audioServiceIntent = new Intent(ACTION_START, null,
					this, AudioService.class);
			audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// A false return leaves the flag false, so the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter settingsFilter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			settingsFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			settingsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, settingsFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319028.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
	 * services, unregisters the receivers and drops cached views. The nulled fields let onStart
	 * repeat each step.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio319028_PlaylistManager.isSaving(this)) {
			getPlaylistWrite();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		// Cleared so that the next updateSeekBar looks these views up again.
		trackTitleText = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A backgroundColor of -1 leaves the controls' background unchanged. The second color becomes
	 * the swatch input of applyToolbarColors, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor,
			final int inactiveTintColor) {
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColors(inactiveTintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player. activity must be set
	 * before execute, because it is used without a null check. doInBackground reads the activity's
	 * playlist and services once, off the UI thread.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {

		/**
		 * Owning activity, whose playlist and services are read once when the task runs.
		 */
		Audio319028 activity;

		/**
		 * Walks the playlist once and stops early if cancelled. It returns Boolean true when any
		 * cache entry changed, which tells onPostExecute to redraw.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			final AudioCacheService cache = activity.cacheService;
			final AudioService player = activity.audioService;
			boolean result = false;
			if ((currentPlaylist != null) && (cache != null)) {
				// downloadsAllowed holds isCacheAvailable's result and resumeQueued holds
				// isDownloadAllowed's; the first gates clearing saved flags, the second gates
				// resuming queued items.
				final boolean downloadsAllowed = NetworkUtils
						.isCacheAvailable();
				final boolean resumeQueued = NetworkUtils
						.isDownloadAllowed();
				if (player != null) {
					final boolean isPlayingThisPlaylist = currentPlaylist
							.matches(player.getPlaylist());
					// When the service is on another playlist, items are matched against
					// AudioItem.empty() instead of the current item.
					final AudioItem audioItem = (isPlayingThisPlaylist)
							? player.getCurrentItem()
							: AudioItem.empty();
					final int numTracks = currentPlaylist.size();
					for (int j = 0; (j < numTracks)
							&& (!isCancelled()); j++) {
						final AudioItem item = currentPlaylist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							final boolean isNowPlaying = item
									.matches(audioItem);
							if (cache.containsItem(uri)) {
								final CacheItem cacheItem = cache.getItem(uri);
								// While downloads are allowed, the cached flag is cleared when
								// the file is gone.
								if (cacheItem.saved && downloadsAllowed && !activity.isCached(uri)) {
									cache.setSaved(uri, false);
									result = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items that are cacheable and not live are restarted as
								// downloads when allowed.
								if (resumeQueued
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(
												item.uri, false,
												false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& (!isPlayingThisPlaylist
										|| !isNowPlaying)) {
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingThisPlaylist
									&& isNowPlaying) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (player.isPaused()) {
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					final int numTracks = currentPlaylist.size();
					for (int j = 0; (j < numTracks)
							&& (!isCancelled()); j++) {
						final AudioItem item = currentPlaylist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							if (cache.containsItem(uri)
									&& cache.getItem(uri).saved
									&& downloadsAllowed && !activity.isCached(uri)) {
								cache.setSaved(uri, false);
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when something changed, the task was not cancelled and the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
