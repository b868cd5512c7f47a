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
 * Activity that lists the audio tracks of a playlist and controls their playback.
 */
public class Audio319014 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {


	/**
	 * Background task that brings the audio cache states in line with the playlist and the
	 * audio service.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Host activity for the task.
		 */
		Audio319014 host;

		/**
		 * Checks every playlist item against the audio cache and updates stale cache states.
		 *
		 * @param params Unused.
		 *
		 * @return True if any cache state changed, otherwise false.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = host.playlist;
			AudioCacheService cache = host.audioCacheService;
			AudioService player = host.audioService;

			// Start task if we have a current playlist populated and the cache service attached
			boolean result = false;
			// host must be assigned before execute. Its playlist and services are read once, on the
			// background thread, while the UI thread can still change them.
			if (playlist != null && cache != null) {
				AudioItem currentItem;

				// Get the cache and download availability
				boolean cacheAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (player != null) {
					boolean servicePlaying = playlist.matches(player.getPlaylist());
					// When the service holds a different playlist, a placeholder item is used.
					// isCurrent is acted on only together with servicePlaying.
					currentItem = servicePlaying ? player.getCurrentItem() : AudioItem.empty();

					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							// Check the current item
							if (cache.containsItem(fromUri)) {
								CacheItem cacheItem = cache.getItem(fromUri);

								// Check for completed downloads removed from storage
								if (cacheItem.saved && cacheAvailable && !host.isCachedFile(fromUri)) {
									cache.setSaved(fromUri, false);
									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Download queued items if allowed
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								}

								// Check for stale states
								else if ((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING)) {

									// A PLAYING or STREAMING mark is stale when the service plays
									// another playlist or another item of this one.
									if (!servicePlaying || !isCurrent) {
										cache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// Check if this is the current playing item
							if (servicePlaying && isCurrent) {

								// Get the correct state
								CacheItem.CacheState currentState = null;
								// If the service is neither playing nor paused, currentState stays
								// null and the cached state is left as it is.
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										currentState = CacheItem.CacheState.STREAMING;
									} else {
										currentState = CacheItem.CacheState.PLAYING;
									}
								} else if (player.isPaused()) {
									currentState = CacheItem.CacheState.PAUSED;
								}

								if (currentState != null) {
									cache.setStatus(fromUri, currentState);
									result = true;
								}
							}
						}
					}
				} else {

					// Only check for completed downloads removed from storage
					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							// Check the current item
							if (cache.containsItem(fromUri)) {
								CacheItem cacheItem = cache.getItem(fromUri);

								// Check for completed downloads removed from storage
								if (cacheItem.saved && cacheAvailable && !host.isCachedFile(fromUri)) {
									cache.setSaved(fromUri, false);
									result = true;
								}
							}
						}
					}
				}
			}

			// A non-null Boolean is always returned, so the unboxing in onPostExecute cannot meet
			// null.
			return new Boolean(result);

		}

		/**
		 * Finishes the task by notifying the adapter that the list is changed.
		 *
		 * @param result True if any cache state changed, otherwise false.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the UI thread. Cancelled runs and runs with no change skip the
			// redraw.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter itemAdapter = host.recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}


	/**
	 * BroadcastReceiver subclass that gets messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the playlist is not loaded into the service, just ignore the messages
			if (!isPlaylistPlaying()) return;

			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws on an unknown name and throws NullPointerException on null.
				switch (AudioService.PlaybackState.valueOf(playerState)) {

					case Preparing:

						// Update the title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Set play/pause button states
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						stopBlinker();

						// Reset the SeekBar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Stopped:

						// Reset the SeekBar
						resetSeekBar();

						// Set play/pause button states
						updatePlayPauseButtons(false);

						// Stop blinking the current time
						stopBlinker();

						// Blank until we know more
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:

						// Enable the player controls
						refreshSeekBar();

						// Set play/pause button states
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						stopBlinker();

						break;

					case Paused:

						// Set play/pause button states
						updatePlayPauseButtons(false);

						// Blink the current time while paused
						startBlinker();

						break;

					default:
						break;
				}

				// Redraw the adapter
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Change the track title
				String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track label, never a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the service is stopped, incoming title text is replaced with an empty
					// string unless the no-track label is currently shown. The result is an empty
					// title or the no-track text, never a stale track name.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing to do here

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

			}

		}

	}


	/**
	 * Broadcast receiver for broadcast intents from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Handle broadcast intents received from the audio cache service.
		 *
		 * @param context A Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}



	/**
	 * Broadcast receiver used in this client to listen for broadcast intents from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Handle broadcast intents received by the ringtone setting service.
		 *
		 * @param context A Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Do nothing

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

				// Do nothing

			}

		}
	}


	/**
	 * Broadcast receiver used in this client to listen for broadcast intents from the audio playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handle broadcast intents received by the audio playlist manager service.
		 *
		 * When the playlist is loaded or expanded, it replaces the current playlist, the audio
		 * service is brought up to date and the list is refreshed. If there is no saved playlist,
		 * the playlist is expanded.
		 *
		 * @param context A Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Check whether the audio service has no playlist or the current one
				boolean isNewPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().matches(playlist)));

				// The stored modes are read before the loaded list is taken, so the user's saved
				// repeat and shuffle settings override whatever the loaded file carried.
				Playlist.RepeatMode prevMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Get the received playlist and update repeat and shuffle
				Playlist loadedPlaylist = Audio319014_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {

					// Save the new playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = prevMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service with the new playlist
					syncServicePlaylist(playlist);

					// Create the adapter if it doesn't exist, otherwise set the new playlist and refresh the list
					refreshList();

					// Update the shuffle and repeat mode indicators
					updateIndicators();

					// Save the playlist
					savePlaylist();

					if (isNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the seek bar
					refreshSeekBar();

					if (audioService != null && isPlaylistPlaying()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {

						// Blink the current time while paused
						startBlinker();
					}
				}

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Fetch the playlist
				expandPlaylist();

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Check whether the audio service has no playlist or the current one
				boolean isNewPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode prevMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Get the received playlist and update repeat and shuffle
				Playlist loadedPlaylist = Audio319014_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {

					// Save the new playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = prevMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service with the new playlist
					syncServicePlaylist(playlist);

					// Create the adapter if it doesn't exist, otherwise set the new playlist and refresh the list
					refreshList();

					// Update the shuffle and repeat mode indicators
					updateIndicators();

					// No save here. The expand request already asked the manager to save
					// afterwards, through SAVE_AFTER_EXPANDING.
					if (isNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the progress bar spinning
				stopRefreshAnimation();

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Nothing to do here

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.ERROR".equals(action)) {

				String errorString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// valueOf throws IllegalArgumentException if the status string does not name a
					// PlaylistStatus constant.
					PlaylistStatus error = PlaylistStatus.valueOf(errorString);
					switch (error) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}

			}

		}

	}


	/**
	 * Checks whether the parent activity can be shown.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	private static boolean defaultFlag = true;


	/**
	 * Resource ID of the application label.
	 */
	int appLabelRes = -1;

	// Dialog members related to getting or displaying track metadata
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * -1 means no ringtone request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;


	/**
	 * Clears the pending track info request and shows the track info dialog for the item with
	 * the specified metadata.
	 *
	 * @param stream Item the track info is about.
	 * @param info Metadata loaded for the item, if any.
	 */
	void showTrackInfoDialog(final AudioItem stream, final TrackMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posting to the handler created with the activity keeps the dialog calls on the UI
			// thread, whatever thread the info task calls back on.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, then the fields are filled before
					// showDialog(2). showDialog triggers onPrepareDialog, which reads these fields
					// and returns early unless showingTrackInfo is already true.
					removeDialog(3);
					fillTrackInfo(stream, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(stream.uri);
				}
			});
		}
	}


	/**
	 * Fills the track info dialog fields from the item and its metadata.
	 *
	 * @param stream Item the track info is about.
	 * @param info Metadata loaded for the item, if any.
	 */
	private void fillTrackInfo(AudioItem stream, TrackMetadata info) {
		String shoutcast;
		// This is an identity check against the empty-metadata instance. Both it and null give a
		// title-only dialog with no listener section.
		if (info != null && info != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");

			// Dialog title
			if (info.getSongTitle().length() > 0) {
				// The stream title and the metadata title are joined by a blank line, as title,
				// separator, separator, metadata title.
				trackInfoTitle = stream.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = stream.title;
			}

			shoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSep)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSep)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSep)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = stream.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog always hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = stream.description;
	}


	/**
	 * Returns a string describing what item is being listened to.
	 *
	 * @param item The item to describe.
	 * @return A title string or description of the item.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;

				// Add other fields if available
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Worked example: title "Song", album "Best", artist "Band", no year gives "Song
				// (Best, Band)". The parentheses are added only if at least one of the three
				// fields is non-empty.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasArtist) {
							description += artist;
							if (hasYear) {
								description += ", " + year;
							}
						} else {
							if (hasYear) {
								description += year;
							}
						}
					}
					description += ")";
				}

				// Add the address if necessary
				if (item.isShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}

			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}


	/**
	 * Currently loaded playlist of audio items
	 */
	private Playlist playlist;

	/**
	 * RecyclerView that shows the list of audio items.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Transient text view widgets for updating the display efficiently.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Buttons or {@link View} widgets on the screen for user input.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Current audio service bound to the UI. Dynamically started and stopped based on activity state.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set only on connection. bindRequested covers the time between bindService
	 * and the connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;


	/**
	 * Current formatted text to display in the UI which is synchronized with the audio service.
	 */
	private String statusText;

	/**
	 * Broadcast receivers that listen for updates from the services.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;


	/**
	 * Current toast being displayed in the UI for easy removal.
	 */
	private Toast toast = null;


	/**
	 * Accent color used to draw the play/pause and title elements, and the tint color used for the
	 * shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;

	/**
	 * Services for caching audio items.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheObserver cacheSession;

	/**
	 * Flags for enabling and disabling menu items.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;

	/**
	 * Asynchronous task for updating the audio cache states.
	 */
	private PlaylistCacheTask cacheLoadTask;

	/**
	 * Flag for showing the share option menu item.
	 */
	private boolean showShareAction = false;

	/**
	 * Current SeekBar widget used to sync position of the audio service.
	 */
	private SeekBar seekBar;

	/**
	 * Used to blink the current time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * The handler is created with the activity on the UI thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Used to track device rotation.
	 */
	private int displayRotation = -1;

	/**
	 * True while the activity is retaining a non-configuration instance.
	 */
	private boolean retainingInstance;

	/**
	 * Set to true to start playing the first track once the audio service and the list are ready.
	 */
	private boolean refreshPending;

	/**
	 * Allow the playlist to be refreshed from time to time from the original source
	 * audio items.
	 */
	private boolean playlistExpandable;

	/**
	 * Reference to a menu item for the refresh list action.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * View of the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Connection to the audio service so that we can communicate with it through our specialized
	 * subclass interface.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update the seek bar
			refreshSeekBar();

			// audioService is dereferenced straight after the binder lookup, so the binder must
			// hold a live service here.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

				// Blink the current time while paused
				startBlinker();
			}

			// See if the service has the same list as the activity
			if (playlist != null
					&& audioService != null) {
				Playlist newList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this playlist with autoplay
				// off, so binding alone does not start playback.
				if (newList == null || newList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {

					// Update the playlist in case the object reference is different
					boolean refresh = playlist.matches(newList);
					if (refresh) {
						playlist = newList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.setPlaylist(newList);
						}
					}
				}

				// Then play if refresh requested
				if (refreshPending) {
					playTrackAt(0);

					refreshPending = false;
				}
			}

			// Make sure the indicators are updated
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service so that we can communicate with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Load the cache data
			audioCacheService.queueFile("Audio319014_cache.dat");
			cacheLoadTask = new PlaylistCacheTask();
			cacheLoadTask.host = Audio319014.this;
			cacheLoadTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};



	/**
	 * Blinks the current time view.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after it is applied, so each blinker tick alternates between
				// visible and invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Position updater used by the running service.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getPosition();
			// A position of -1 means the service has no position, and the time text falls back to
			// 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// Reset to update again in the next second
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Sets the playlist item at the specified position as the ringtone, notification sound or
	 * alarm sound.
	 *
	 * @param requestItem Position of the item in the playlist.
	 * @param requestAction Ringtone type.
	 */
	private void setRingtoneOfType(int requestItem, int requestAction) {
		// External storage must be mounted before any ringtone type can be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(requestItem)) {
					audioItem = playlist.getItem(requestItem);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(requestAction)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone needs telephony. Notification and alarm sounds are set
						// on any device.
						if (!hasTelephony() && (requestAction == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", requestAction);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(requestAction)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the shuffle mode and update the UI.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Reshuffle if starting a new shuffled playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist updateList = null;
		if (audioService != null) {
			updateList = audioService.getPlaylist();
		}
		if (updateList != null) {
			updateList.shuffleMode = mode;

			// Reshuffle if starting a new shuffled playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service list already has the same order as the freshly reshuffled
				// activity list, it is not reshuffled a second time. This keeps one shuffle order
				// for both.
				boolean doRandomize = true;
				if (playlist != null) {
					doRandomize = !updateList.hasSameOrder(playlist);
				}
				if (doRandomize) {
					updateList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Update shuffle mode in the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The shuffle mode is stored under "PLAYLIST_MODE". loadShuffleMode reads the same
				// key, so both must change together.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously. The indicators and the next toggle reread this
				// value straight away through loadShuffleMode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode and update the UI.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Update repeat mode in the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// Written synchronously because loadRepeatMode is read back right away, both by
				// the toggle and by updateIndicators.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the name of the specified ringtone type.
	 *
	 * @param type Ringtone type.
	 *
	 * @return Description of ringtone type if valid, or throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Returns the name of the analytics event for this activity type.
	 */
	private static String getEventName() {
		// This always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the shared preferences used by the activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gets the repeat mode from the preferences.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		// Get the previous repeat mode - if none, get from playlist, then service, then default
		Playlist.RepeatMode prevMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// getString falls back to OFF when the key is absent, so prevMode is never null here.
			// The playlist, service and default fallbacks below run only if getPrefs returns null.
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			prevMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (prevMode == null) {
			if (playlist != null) {
				prevMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					prevMode = audioService.getRepeatMode();
				} else {
					prevMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return prevMode;
	}

	/**
	 * Gets the shuffle mode from the preferences.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {

		// Get the previous shuffle mode - if none, get from playlist, then service, then default
		Playlist.ShuffleMode prevMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The same rule applies as for the repeat mode. The SEQUENTIAL default keeps prevMode
			// non-null whenever preferences exist, and an unknown stored name throws.
			prevMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (prevMode == null) {
			if (playlist != null) {
				prevMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					prevMode = audioService.getShuffleMode();
				} else {
					prevMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return prevMode;
	}

	/**
	 * Updates the shuffle and repeat indicators from the stored modes.
	 */
	private void updateIndicators() {
		// The indicators show the stored modes, not the playlist's fields.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillis Maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.LOAD",
				null, this, Audio319014_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio319014_playlist.json");
		// The maximum age goes to the manager unchanged. Callers pass one day, 24*60*60*1000 =
		// 86400000 ms, or 0.
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources and save it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio319014_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio319014/playlist_800052_703316_319014";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		// The playlist is handed over through the manager's static setter, not the intent. It must
		// be set before startService so that the manager sees it.
		Audio319014_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319014_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319014_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319014_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319014_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio319014_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// When the refresh menu item does not exist yet, the spinner is only flagged and is
		// started later in onCreateOptionsMenu.
		startRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.action.SAVE",
				null, this, Audio319014_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio319014_playlist.json");
		// The same static handoff applies. The current playlist must be set before the save
		// request starts.
		Audio319014_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track if the service is
	 * playing the same playlist.
	 *
	 * @param newList The newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// The service list is compared with the activity's current playlist and with
				// newList. If it matches newList, the current index is carried over, and the
				// playback state is copied below.
				if (!serviceList.matches(playlist) || serviceList.matches(newList)) {
					// A service list with another ID belongs to a different playlist, so the
					// method returns early and never hands newList to the service.
					if (!serviceList.matches(newList)) {
						return;
					}
					int current = serviceList.getCurrentIndex();
					// The service's stored index counts only if it still points at the item the
					// service is actually playing. Otherwise the item is looked up in newList,
					// first as the same item and then by address, and -1 means it was not found.
					if ((current == -1)
							|| !AudioItem.areSame(serviceList.getItem(current), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							current = newList.indexOf(currentItem);
							if (current == -1) {
								current = newList.indexOfUri(currentItem.uri);
							}
						} else {
							current = -1;
						}
					}

					// Now set the new playlist index
					if (newList.isValidIndex(current)) {
						newList.setCurrentIndex(current);
					}
				}

				// Leave it in the same state
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the adapter of the list, or hands it the current playlist, and restores the list position.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio319014));
		} else {
			PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (itemAdapter != null) {
				itemAdapter.setPlaylist(playlist);
			}
		}
		// The list position lives in the activity's own preferences, separate from the mode
		// preferences in getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (refreshPending && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||. A stopped service always starts the first track, but a
			// paused one only does so when it holds a different playlist, so a paused session of
			// this playlist is not restarted.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * If the playlist is available in this activity, then play the item at the specified index.
	 * Also hand the playlist to the audio service.
	 *
	 * @param index Index of the item to play in the current playlist.
	 */
	private void playTrackAt(int index) {

		// Set the item in the current playlist
		if (playlist != null) {
			// The playlist index moves even when the adapter has no item at that index, in which
			// case nothing is sent to the service.
			playlist.setCurrentIndex(index);
		}

		// Get the current playlist item
		PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (itemAdapter != null) {
			audioItem = itemAdapter.getItem(index);
		}
		if (audioItem != null) {

			// Update the audio service and start it playing the item
			if (audioService != null) {
				Intent serviceIntent;
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				serviceIntent = new Intent(audioService.getPlayAction(), null,
						Audio319014.this, audioService.getClass());
				serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Mark the track title null until it is retrieved from the activity
				trackTitleView = null;

				// Bind the service so it starts
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Updates the play and pause button visibility based on whether the playlist is playing or paused.
	 *
	 * @param isPlaying True if the playlist is playing, false if it is paused, stopped or an error.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service holds this playlist. Playing another
		// playlist still shows play here.
		boolean playing = (isPlaying && isPlaylistPlaying());

		// Update the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle indicator based on the current mode.
	 *
	 * @param mode Current shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {

				// Sequential uses the tint color
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle uses the accent color
				case SHUFFLE:
					// Shuffle keeps whatever drawable is already set and only changes its color.
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat indicator based on the current mode.
	 *
	 * @param mode Current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {

				// Off uses the tint color
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// Repeat track uses the single track icon and the accent color
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				// Repeat playlist uses normal repeat
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Returns true if the current playlist is loaded into the audio service as determined by its
	 * unique ID.
	 *
	 * @return True if current playlist is loaded into the audio service as determined by its
	 *         unique ID, otherwise false.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Returns true if the cached file of the specified address exists.
	 */
	private boolean isCachedFile(String uri) {
		// Null or empty addresses, or a missing cache service, count as not cached.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Returns true if the address is not the last one that returned a bad status page.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		// A null address counts as already bad. While no bad address is recorded, every non-null
		// address differs.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Returns true if the app may write system settings, otherwise false.
	 */
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing system settings.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Returns true if the device has telephony or cannot be queried, otherwise false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device whose telephony service cannot be obtained is treated as having telephony.
		if (telephonyManager == null) {
			return true;
		}

		int phoneType = telephonyManager.getPhoneType();
		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the spinner that runs when the playlist refresh is happening, or marks it to start
	 * once the menu item is available.
	 */
	private void startRefreshAnimation() {
		// startProgressWhenReady carries a spinner request across until the options menu is built.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the spinner that runs when the playlist refresh is happening.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Starts blinking the current time view.
	 */
	private void startBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops blinking the current time view and leaves it visible.
	 */
	private void stopBlinker() {
		// The blinker stops only when the time view exists. The view is then left visible so a
		// paused blink never leaves it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and the current time text.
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
	 * Refresh the seek bar to reflect the current state of the audio service.
	 */
	private void refreshSeekBar() {
		// The seek bar is always looked up again, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null) {
				seekBar.setEnabled(false);
			} else {
				if (isPlaylistPlaying()) {

					// Enable seekbar
					seekBar.setEnabled(true);
					if (audioService.isPrepared()) {

						// Set up running seek bar
						seekBar.setMax(audioService.getDuration());

						// Set track title if necessary
						if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

						// Reset view
						int currentPos = audioService.getPosition();
						int progress = 0;
						String timeString = "0:00";
						if (currentPos != -1) {
							progress = currentPos;
							timeString = TimeFormatter.format(currentPos);
						}
						seekBar.setProgress(progress);
						setCurrentTimeText(timeString);

						timeString = "0:00";
						int totalSeconds = audioService.getDuration();
						if (totalSeconds != -1) {
							timeString = TimeFormatter.format(totalSeconds);
						}
						setTotalTimeText(timeString);

						// Keep the seek bar updated while playing
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}

					} else {

						// Reset view
						seekBar.setProgress(0);
					}

					// Seek bar changed listener
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// No implementation
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// No implementation
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek the player. Progress set from code arrives with
							// fromUser false, so the position updates do not seek back into the
							// player.
							if (fromUser && audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					});

					// Set up the buttons
					updatePlayPauseButtons(audioService.isPlaying());

				} else {

					// Seek bar disabled
					seekBar.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Sets the total time text.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current time text.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Remembers the status text and shows it as the track title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows a toast message if it is not null or empty.
	 *
	 * @param message String message to show in toast.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;

		if (toast == null) {
			// A single toast is reused so that a new message replaces the one showing instead of
			// queueing behind it.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Sets the colors of the music controls based on the specified accent color.
	 *
	 * @param accent Accent color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTheme(int accent) {

		// Take the accent color from the toolbar theme if none was given
		if (accent == -1) {
			int resourceSwatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resourceSwatch != 0) {
				Context toolbarSwatch = ThemeUtils.getThemedContext(this, resourceSwatch);
				accentColor = ThemeUtils.getPrimaryColor(toolbarSwatch);
			}
		} else {
			accentColor = accent;
		}

		// Set tint color from the theme
		tintColor = accentColor;
		int resourceSwatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resourceSwatch != 0) {
			Context toolbarSwatch = ThemeUtils.getThemedContext(this, resourceSwatch);
			tintColor = ThemeUtils.getInactiveColor(toolbarSwatch, accentColor);

		}

		// Icons need to be set for the initial state
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title and current time use the accent color
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeTitle = (TextView) findViewById(R.id.time_current);
		if (timeTitle != null) {
			timeTitle.setTextColor(accentColor);
		}

		// Prev/Next buttons match the play/pause button
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat use the tint color
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time matches the play/pause button
		TextView timeTotalLabel = (TextView) findViewById(R.id.time_total);
		if (timeTotalLabel != null) {
			timeTotalLabel.setTextColor(accentColor);
		}
	}

	/**
	 * Asks the user to allow the app to write system settings and opens the system settings screen
	 * if the user agrees.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int position) {
		// The request is kept in these fields, in memory only and not in the saved state, until
		// onActivityResult or onRequestPermissionsResult takes it.
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
								// Request code 50 is the one onActivityResult matches to resume
								// after the settings screen.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * Checks the permission to save files and sets the ringtone if it is granted, otherwise
	 * requests the permission.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;

		// Verify that the permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending request code, 1, 2 or 3, is used as the permission
							// request code so that onRequestPermissionsResult can tell the
							// ringtone types apart.
							ActivityCompat.requestPermissions(Audio319014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
					}
				}
			},

			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			// The result arrives in onRequestPermissionsResult()
			return;
		}

		// We already have permission
		switch (requestCode) {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm. They are the same numbers
			// as the context menu groups.
			case 1:
				setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The pending request is cleared after a direct set, so a later result cannot repeat it.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Shows a dialog with the message for the user to confirm or cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), listener)
				.setNegativeButton(getString(android.R.string.cancel), listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Save the list position and the playback state to the preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, position 0 is stored.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playlist must have a playback state here, because name() is called
						// on it.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns a name for the activity to be used in analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319014_activity_title);
	}

	/**
	 * Returns the activity type to be used in analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns true if a custom window color is needed, otherwise false.
	 *
	 * @return True if a custom window color is needed, otherwise false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns an array of parent class names for this activity, specified in the string array resource
	 * named "activity_000_classes".
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Flag that lets us know if we are in a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Flag that lets us know if any of the parent activity classes are reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Returns true because this activity uses a toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets the layout of the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Executed when the request for the permission to save files is answered.
	 *
	 * @param requestCode The request code passed in request Permissions
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The position comes from the pending fields, because the permission callback
				// carries only the type.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Executed after returning from a sub-activity. Used to continue after returning from the
	 * write settings screen.
	 *
	 * @param requestCode Request code passed in the call to start the activity.
	 * @param resultCode Result code set by the subactivity.
	 * @param data {@link Intent} containing activity results.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The flow resumes only when both the type and the position survived. Without
				// write permission, the request is dropped.
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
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

	/**
	 * Handles clicks on the music control buttons.
	 *
	 * @param view Clicked view.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int ID = view.getId();
		if (ID == R.id.play) {
			Intent serviceIntent;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				serviceIntent = new Intent(audioService.getPlayAction(), null,
						Audio319014.this, audioService.getClass());
				if (playlist != null) {
					// Play resends the playlist's current index, or 0 when there is no playlist,
					// and also pushes this playlist into the service.
					serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX",
							playlist.getCurrentIndex());
				} else {
					serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", 0);

				}
				serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (ID == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						Audio319014.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (ID == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						Audio319014.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (ID == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
						Audio319014.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();

				// Redraw the list
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (ID == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						Audio319014.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Redraw the list
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (ID == R.id.indicator_shuffle) {
			String message = null;

			// Toggle the playlist mode and set the new value in the service
			Playlist.ShuffleMode mode = loadShuffleMode();
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			switch (mode) {
				case SEQUENTIAL:
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					break;
				default:
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					break;
			}
			setShuffleMode(mode, message);
		} else if (ID == R.id.indicator_repeat) {
			String message;

			// Toggle the repeat mode and set the new value in the service
			Playlist.RepeatMode mode = loadRepeatMode();
			// The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An unknown mode changes
			// nothing.
			switch (mode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, message);
					break;

				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, message);
					break;

				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, message);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Called when a list row is long-clicked; fills the context menu for the item.
	 *
	 * @param contextMenu Context menu to fill.
	 * @param position Item view position in the list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				// Add the track info option
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting the ringtone is only available on devices reporting telephony
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Notifications and alarms are available on any device
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheServiceBound && audioCacheService != null) {
				CacheItem cacheItem = audioCacheService.getItem(item.uri);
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

	/**
	 * Plays the track selected in the list.
	 *
	 * @param position Item view position in the list.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		// Play the selected item
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when an item in the context menu presented after long-clicking an item is selected.
	 *
	 * @param item Selected menu item action.
	 *
	 * @return True if the action was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int ID = item.getItemId();
		// Items without an ID are not from this list and go to the superclass.
		if (ID == -1) {
			return super.onContextItemSelected(item);
		}

		int groupID = item.getGroupId();
		switch (groupID) {
			case 6:
				if (playlist != null) {
					AudioItem metadataItem = playlist.getItem(ID);
					if (metadataItem != null) {
						metadataItem.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for 3 reads it to start the info task.
						pendingItem = metadataItem;
						showDialog(3);
					}
				}
				return true;

			case 1:
				if (ringtoneEnabled) {
					// Write-settings permission is obtained first, then storage permission, before
					// the ringtone is set.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, ID);
					} else {
						requestWriteSettingsAndSet(1, ID);
					}
				}
				return true;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, ID);
					} else {
						requestWriteSettingsAndSet(2, ID);
					}
				}
				return true;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, ID);
					} else {
						requestWriteSettingsAndSet(3, ID);
					}
				}
				return true;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(ID);
						if (shareItem != null) {

							String shareText = describeItem(shareItem);

							// Write a default message if needed
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appLabelRes));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
				return true;

			case 11:
				if (playlist != null) {
					AudioItem asset = playlist.getItem(ID);
					if (asset != null
							&& asset.isCacheable() && !asset.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(asset.uri, false, true);
						} else {
							// Without a bound cache service, the download is requested by intent.
							// Case 11 asks for autoplay and case 12 does not.
							Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", asset.uri);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						// This break leaves the switch instead of returning, so a started download
						// goes on to the analytics calls and the final return true. If the item
						// cannot be cached, the code falls through to the return true below
						// instead.
						break;
					}
				}
				return true;

			case 12:
				if (playlist != null) {
					AudioItem asset = playlist.getItem(ID);
					if (asset != null
							&& asset.isCacheable() && !asset.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(asset.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", asset.uri);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem asset = playlist.getItem(ID);
					if (asset != null) {
						audioCacheService.cancelDownload(asset.uri);
					}
				}
				return true;

			case 15:
			case 14:
				// Start playing the selected item
				playTrackAt(ID);
				// Cases 14 and 15 are the only ones that end with break after playing, so only
				// they reach the analytics calls and the final return true below the switch. Case
				// 11 gets there too when it starts a download.
				break;

			case 16:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(ID)) {

					// Pause the current item
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							Audio319014.this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(ID)) {

					// Stop the current item
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio319014.this, audioService.getClass());
					startService(intent);
				}
				return true;

			case 18:
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					// For the current item of the loaded playlist, playback also seeks to 0. For
					// any other item, only the stored position is reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ID)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							// Positions are stored under the item key, while downloads and deletes
							// use the address.
							audioCacheService.setProgress(playlist.getUri(ID), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(ID), 0);
						needRefresh = true;
					}

					if (needRefresh) {

						// Redraw the adapter
						RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19:
				if (playlist != null) {
					AudioItem asset = playlist.getItem(ID);
					if (asset != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(asset.uri);
						} else {
							Intent cacheIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", asset.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		// Reached only from the break paths of cases 11, 14 and 15. Every other case returns from
		// inside the switch.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Create and load the activity with the specified bundle state passed in by the system.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio319014_activity_title);

		// Inflate the music controls
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the ID from its own layout instead of taking the
			// stub's.
			musicControlStub.setInflatedId(View.NO_ID);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}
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

		// Set up the layout manager and RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the label resource has not been resolved yet.
		if (appLabelRes == -1) {
			appLabelRes = ResourceUtils.getAppNameResId(this);
		}

		// Restore previous tracking information, if any
		boolean hasLoadingTrackInfo;
		if (savedInstanceState != null) {
			hasLoadingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasLoadingTrackInfo;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A saved pending item counts as track info still loading, which makes the load
				// below accept any age.
				hasLoadingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasLoadingTrackInfo = false;
		}

		// Reset refresh status
		refreshPending = false;

		// There is no playlist, so load it
		if (!Audio319014_PlaylistManager.isLoading(this)) {

			// Check for playlists to expand
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio319014_track_types,
					R.array.Audio319014_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to a day old unless track info is showing or loading
				long loadProgressMark = 0L;
				if ((!showingTrackInfo) && (!hasLoadingTrackInfo)) {
					// 86400000 ms is 24 h * 3600 s * 1000 ms.
					loadProgressMark = 86400000L;
				}
				loadPlaylist(loadProgressMark);

			} else {

				// Static playlist, so build it from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio319014/playlist_800052_703316_319014";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
						R.array.Audio319014_track_files,
						R.array.Audio319014_track_titles,
						R.array.Audio319014_track_descriptions,
						R.array.Audio319014_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();

			}
		} else {

			// Expandability is recomputed only on a fresh start. After recreation, it comes from
			// the saved state.
			if (savedInstanceState == null) {

				// Check if the playlist is expandable
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio319014_track_types,
						R.array.Audio319014_track_files);
			}

			// Rearm the spinner if the playlist manager is still working
			if (Audio319014_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make the volume control buttons set the music volume by default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Set up rotation check
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the toolbar theme colors
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case 2:
				// Inflate the dialog view then show it
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Track info dialog
				dialog = new AlertDialog.Builder(this)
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

				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel the running track info task with the dialog
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the running info task and
						// clears the pending item.
						if (Audio319014.this.infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				// Fall back to superclass
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share action
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		// If a task is running, kill it
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Process menu actions selected from the activity's options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doSuperMethod = false;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				String shareText = "";
				// A prepared service supplies the shared text. The no-track label is not shared,
				// and a web address is appended after a space.
				if (audioService != null && audioService.isPrepared()) {
					String track = audioService.getNowPlayingText();
					if (track != null
							&& track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, track);
					}

					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += serviceItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Describe the current item of the playlist
					AudioItem currentRadio = playlist.getCurrentItem();
					shareText = describeItem(currentRadio);
				}

				// Write a default message if needed
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, appLabelRes));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					doSuperMethod = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					doSuperMethod = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					doSuperMethod = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle cases set the mode and still defer to the superclass, whose result
				// becomes the return value.
				doSuperMethod = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				doSuperMethod = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio319014.this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;

			default:
				doSuperMethod = true;
				break;
		}

		if (doSuperMethod) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return handled;
	}

	/**
	 * Preserve the current scroll position in the list.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Remember list position
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The dialog is filled only while showingTrackInfo is true.
			if (!showingTrackInfo) return;
			if (trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);


						// Now scroll the view
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the dialog has laid out
							// its text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

			}
		} else if (id == 3) {
			final AudioItem stream = pendingItem;
			if (stream != null) {
				if (stream.type.isLiveStream()) {
					// Live streams whose address was the last one with a bad status page are not
					// fetched again, and show only their own fields.
					if (isDifferentFromLastBad(stream.uri)) {

						// Run a background task
						pendingItem = stream;
						TrackInfoListener callback = new Audio319014MetadataListener(this, stream);
						StreamMetadataTask streamTask = new StreamMetadataTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{stream.uri});

					} else {

						// No loading, just show the track info
						showTrackInfoDialog(stream, TrackMetadata.empty());
					}
				} else {

					// Load the track info in a background task
					pendingItem = stream;
					TrackInfoListener callback = new Audio319014TrackInfoListener(this, stream);
					if (stream.isAsset()) {

						// Query the asset in an asynchronous task
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String assetFile = stream.uri;
							// A playlist folder is prefixed to the asset name, so folder "audio"
							// and "a.mp3" give "audio/a.mp3". A null or empty folder leaves the
							// name as it is.
							String assetPath = playlist != null ? playlist.folder : null;
							if (assetPath != null && !"".equals(assetPath)) {
								char separatorChar = '/';
								assetFile = assetPath + separatorChar + assetFile;
							}

							// Execute task and return
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});

						} catch (IOException e) {
							e.printStackTrace();

							// Problem querying asset, so just show it
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio319014ShowTrackInfoTask(this, stream));
							}
						}
					} else {

						// Use the remote server instead
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{stream.uri});
					}
				}
			} else {
				// With no pending item, as after a restore with none saved, the progress dialog is
				// removed and the error shown.
				if (handler != null) {
					handler.post(new Audio319014TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle mode
		MenuItem shuffleModeRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeRoot != null) {
			SubMenu shuffleSubMenu = shuffleModeRoot.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleActiveItem;
				switch (loadShuffleMode()) {
					case SEQUENTIAL:
						shuffleActiveItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
						break;

					case SHUFFLE:
					// Any mode other than SEQUENTIAL checks the shuffle-on item.
					default:
						shuffleActiveItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
						break;
				}

				if (shuffleActiveItem != null) {
					shuffleActiveItem.setChecked(true);
				}
			}
		}

		// Set repeat mode
		MenuItem repeatModeRoot = menu.findItem(R.id.repeat_mode);
		if (repeatModeRoot != null) {
			SubMenu repeatSubMenu = repeatModeRoot.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatActiveId = R.id.repeat_mode_off;
				switch (loadRepeatMode()) {

					case ONE_TRACK:
						repeatActiveId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatActiveId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatActiveItem = repeatSubMenu.findItem(repeatActiveId);
				if (repeatActiveItem != null) {
					repeatActiveItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Expand or reload the playlist depending on the playlist manager status
			PlaylistStatus status = Audio319014_PlaylistManager.getStatus(this);
			// EXPANDED leads to a fresh expand and SAVED to a reload accepting one day of age. Any
			// other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				long loadProgressMark = 86400000L;
				loadPlaylist(loadProgressMark);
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

	/**
	 * Marks that the activity is retaining a non-configuration instance.
	 *
	 * @return The instance returned by the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Copy the track info and playlist state to the saved instance state.
	 *
	 * @param savedInstanceState State persisted by Android so the activity can be restored.
	 *
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			// The item is saved only when one is pending, so onCreate reads null otherwise.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save scroll position of track info dialog
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is saved only while the dialog shows. Otherwise the key is
					// absent and onCreate defaults it to 0.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Start refresh progress when action is ready
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text to the instance state
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service unless it is bound or a bind is pending
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
						null, Audio319014.this, AudioService.class);
				serviceIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up listener for messages from audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up listener for messages from ringtone setting service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up listener for messages from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio319014.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refresh seek bar
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless the playlist manager reports it saved
		if (playlistExpandable
				&& !Audio319014_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop the cache task if running
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// Unbind player service
		if (serviceBound || bindRequested) {
			// Both flags are reset here, because an explicit unbind does not call
			// onServiceDisconnected.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister player broadcast receiver
		if (audioServiceReceiver != null) {
			// Receivers registered in onStart are paired here, and the nulled fields let onStart
			// register them again.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone broadcast receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager broadcast receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared and are looked up again the next time they are needed.
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

	/**
	 * Applies the toolbar colors to the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {

		// Change the color of the music controls if a primary color is found
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Set colors based on the accent color returned
		applyToolbarTheme(accent);
	}

	/**
	 * Don't do anything on user leave hint.
	 */
	@Override
	protected void onUserLeaveHint() {
		return;
	}

}
