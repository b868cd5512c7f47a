/*
 * Shows a list of audio tracks above a bar of music controls, and keeps both in step with a bound
 * playback service and a bound cache service. From the list the user can play, download, share or
 * set a track as a system sound. The playlist is either built straight from string array resources
 * or requested from a playlist manager service, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a sync with the playback service and a list
 * refresh. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them, so the two calls must stay paired. Playback changes come back as
 * AudioServiceReceiver broadcasts that drive the seek bar, title and buttons. Setting a sound
 * passes a settings check and then a storage permission check, and the pending choice is kept in
 * two fields between the callbacks.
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
 * Acts as its own listener three times over: for clicks on the control buttons, and for the item
 * clicks and context menus of the PlaylistAdapter that refreshList creates with this activity as
 * every listener.
 */
public class Audio320425 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//----------------------------------------------------------------------------------------------
	private static boolean sFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//----------------------------------------------------------------------------------------------
	// Menus
	//----------------------------------------------------------------------------------------------

	private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Groups 1 to 3 also serve as the request codes that checkPermissionAndSet passes to
	 * requestPermissions, and onRequestPermissionsResult switches on them again, so these three
	 * values must stay distinct from any other request code the activity uses.
	 */
	private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * For every group the menu item id carries the list position of the row, and
	 * onContextItemSelected uses the group to choose the action.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_SILENTLY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SET_BOOKMARK = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	//----------------------------------------------------------------------------------------------
	// Dialog Box IDs
	//----------------------------------------------------------------------------------------------
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog; preparing it is what starts
	 * the metadata task, and showTrackInfo removes it before opening DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//----------------------------------------------------------------------------------------------
	// Variables for track info dialog layout
	//----------------------------------------------------------------------------------------------

	private View trackInfoView;
	/**
	 * The track info fields are filled by showTrackInfo, read by onPrepareDialog and written to
	 * the saved state, so an open track info dialog keeps its text and scroll position across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched, or null when no fetch is pending; it is saved as
	 * a parcelable so that onCreate can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelling the progress dialog or destroying the activity cancels
	 * it, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a track uri by hasNewHtml; volatile, so a write from any thread is seen by
	 * the next read on another.
	 */
	volatile String lastBadHtml;

	//----------------------------------------------------------------------------------------------
	// Variables for the list activity
	//----------------------------------------------------------------------------------------------
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle; it is saved and restored, and compared with the
	 * no_track string before the title is cleared on stop.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track resources describe a playlist that the manager service loads or expands;
	 * it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears the
	 * flag; onCreate sets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu picks it up once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; the dialog's OK button and its cancel listener
	 * clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask dialogTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Stays -1 until onCreate resolves the app name resource; the share paths pass it to
	 * ResourceUtils.getAppName for the fallback text.
	 */
	int listeningIconId = -1;
	/**
	 * Together with pendingRequestType this holds a sound choice across a permission dialog: the
	 * code is the menu group (1 to 3) and the type is the list position; -1 in both means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the one on screen instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors, first from onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = 0xDFFFFFFF; // color of the music control icons and texts
	private int inactiveColor = 0xDFFFFFFF; // color of the repeat and shuffle icons when off
	/**
	 * serviceBound is true from onServiceConnected to onServiceDisconnected; serviceBindRequested
	 * is true from the bindService call, so onStart does not bind twice and onStop unbinds even if
	 * the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the menu and is pinned to the
	 * toolbar.
	 */
	private boolean shareMenuShown = false;
	/**
	 * The display rotation read at the end of onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	//----------------------------------------------------------------------------------------------
	// Methods and classes for the progress bar
	//----------------------------------------------------------------------------------------------
	private boolean blinkVisible = false;
	/**
	 * startBlinking runs this through the Blinker while playback is paused: each run shows the
	 * time if blinkVisible is set, otherwise hides it, then flips the flag, so successive runs
	 * alternate; stopBlinking leaves the view visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Toggle visibility of the current time view
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the main thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and current time from the service once a second and posts itself again
	 * only while the service reports playing; once playback stops the chain ends, and setupSeekBar
	 * starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				final int position = audioService.getPosition();
				String timeString;
				// A position of -1 means the service has none; setProgress(-1) is clamped by the
				// progress bar to 0, and the time reads "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					timeString = "0:00";
				}
				setCurrentTime(timeString);
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio320425.this.progressUpdater, 1000);
				return;
			}
			debugSeekBar();
		}
	};

	// Constant flags consulted at several points
	private static boolean debugSeekBar() {
		return false;
	}

	private static boolean debugPlaylist() {
		return false;
	}

	private static boolean debugPlayback() {
		return true;
	}

	private static boolean debugNowPlaying() {
		return true;
	}

	/**
	 * Builds the "listening to" text for a track. With a title, any of album, artist and year are
	 * added in brackets in that order, for example title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; a shareable item then has a space and its uri appended.
	 * Without a title the uri alone is used, and with neither the empty string is formatted into
	 * the listening_to resource.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String playingString = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					} else if (hasArtist) {
						details += artist;
						if (hasYear)
							details += ", " + year;
					} else if (hasYear)
						details += year;
					title = details + ")";
				}
				if (audioItem.isShareable())
					playingString = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					playingString = title;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					playingString = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, playingString);
	}

	/**
	 * Stores the menu group and list position first, so that the rationale dialog and
	 * onRequestPermissionsResult can resume the same choice. Without storage permission it asks
	 * for it, using the menu group as the request code; with permission it sets the sound at once
	 * and clears the pending pair.
	 */
	private void checkPermissionAndSet(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingRequestType = position;

		// Check for required permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The WRITE_EXTERNAL_STORAGE permission hasn't been granted; should we show a dialog
			// box explaining why we need it?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button carries on with the request; the
								// negative button and any other value drop the pending choice.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read back from the field, so
									// onRequestPermissionsResult receives the same menu group that
									// was stored on entry.
									ActivityCompat.requestPermissions(Audio320425.this,
											new String[] {
													Manifest.permission
															.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// A permission needed to set the ringtone has already been granted
			switch (ringtoneType) {
			// Maps each menu group to its RingtoneManager type; any other value sets nothing but
			// still clears the pending pair below.
			case MENU_GROUP_SET_AS_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_SET_AS_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * it may have; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Load the playlist, expanding it if it is older than the maximum allowed age
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.LOAD",
				null, this, Audio320425_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio320425_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Called by the track info listeners with the fetched metadata. infoTask and pendingItem are
	 * cleared first, so the progress dialog's cancel handler and the saved state no longer see a
	 * pending fetch; the dialog work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastLabel;
					// The == test compares references, so only the very object returned by
					// TrackMetadata.empty() counts as no metadata; any other object, even an empty
					// one, takes the branch below.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						shoutcastLabel = "";
						trackInfoTitle = audioItem.title;
					} else {
						final String descriptionLabel = metadata.getSongTitle();
						String titleLabel;
						final String separator = System.getProperty("line.separator");
						// For example a song title "Live set" gives the item title, two line
						// separators and then "Live set"; an empty song title leaves the item
						// title alone.
						if (descriptionLabel.length() > 0)
							titleLabel = audioItem.title + separator + separator + descriptionLabel;
						else
							titleLabel = audioItem.title;
						trackInfoTitle = titleLabel;
						// An online value of 0 picks the offline status; the status and the four
						// listener and bitrate lines are joined with the platform line separator.
						shoutcastLabel = getString(metadata.online == 0 ? R.string
								.metadata_status_offline : R.string.metadata_status_online)
								+ separator + getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ separator + getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ separator + getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ separator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastLabel;
					// Artist, album and year are set empty, so onPrepareDialog hides those three
					// sections for every track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
	}

	/**
	 * Applies the mode to the local playlist, the playback service's playlist, the shuffle
	 * indicator and the saved preferences, then shows the toast. The local list is shuffled first;
	 * the service's list is shuffled only when hasSameOrder reports that its order differs from
	 * the local one, or when there is no local list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
		Playlist audioServicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist)
						: true)
					audioServicePlaylist.shuffle();
		}
		updateShuffleIndicator(playlistMode);
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum constant's name; getSavedShuffleMode reads it back with
				// valueOf, which throws IllegalArgumentException for a name that no longer exists,
				// so renaming a constant breaks stored values.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so a following getSavedShuffleMode already sees the
				// new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
	 * other mode reset the shuffle icon and tint it with the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter and the local playlist through its field; the
	 * value is saved under REPEAT_MODE as the constant's name, with the same valueOf rule as the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode playlistMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(playlistMode);
		if (playlist != null)
			playlist.repeatMode = playlistMode;

		updateRepeatIndicator(playlistMode);
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS, OFF and any other mode use the plain
	 * repeat icon, tinted active for ALL_TRACKS and inactive otherwise.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (playlistMode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Shows a message with confirm and cancel buttons that share one click listener
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Dismissing the dialog with back or a tap outside calls cancelListener rather than
		// listener, so callers clear their pending state in both.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), listener)
				.setNegativeButton(getString(android.R.string.cancel), listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing a playlist that matches this
		// one; otherwise the play button shows. Exactly one of the two is visible whenever both
		// views exist.
		final boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	private static boolean isCachedFile(Audio320425 activity, String uri) {
		// Static and given the activity so that CacheSyncTask can call it from its worker thread.
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// path the cache service gives for that uri.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	// True if the given value differs from the last bad one
	private boolean hasNewHtml(String html) {
		// A null value gives false; while lastBadHtml is null any non-null value gives true.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		// Stores the pending choice as checkPermissionAndSet does, because the system settings
		// screen is a separate activity whose result returns to onActivityResult.
		pendingRequestCode = ringtoneType;
		pendingRequestType = position;

		// Request system permission to change settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen that lets this package change system
							// settings; request code 50 is the one onActivityResult checks before
							// resuming the choice, and the pending pair is kept for it.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	// Brings the given playlist in line with the one the audio service is playing, then hands it
	// to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist. When the service has no
		// playlist yet, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// Called before the service's playlist is compared with the new one.
				Playlist.prepare();
				// If the service already holds the new playlist object itself, the index sync is
				// skipped. Otherwise the new playlist is handed over only when the
				// service's playlist is the same as the new one; if not, the method returns and
				// the service keeps its own.
				if (audioServicePlaylist != newPlaylist) {
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					// Sync-up current track index
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// A stored index of -1, or one whose item is no longer the service's current
					// item, triggers a search: first for an equal item, then for an item with the
					// same uri. For example, if the service's current track is no longer at its
					// stored position, the new list's index of that track is used; if it is not
					// found, -1 fails isValidIndex and the new list's own index stays.
					if (currentIndex == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						// Have to find a match; compare items, then files
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Copies the service's playback state so the list rows show the state the service
				// is actually in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every handoff of a playlist to the service in this activity also resets startIndex
			// to 0.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Applies the given color (or the toolbar theme's color if -1) to the music controls
	private void applyThemeColors(int color) {
		// -1 means take the primary colour of the toolbar theme; any other value is used as is. -1
		// is also opaque white (0xFFFFFFFF), so a white swatch colour is treated as "use the
		// theme". When the theme attribute resolves to 0, activeColor keeps its previous value.
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemedContext(this, toolbarTheme));
		} else
			activeColor = color;
		// The inactive colour starts equal to the active one and is replaced by a theme-derived
		// shade only when a toolbar theme exists.
		inactiveColor = activeColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), activeColor);
		// If possible, apply the appropriate colors to the ImageButtons and
		// ImageView widgets
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(activeColor);
		final ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView shuffleIndicatorView = (ImageView)
				findViewById(R.id.indicator_shuffle);
		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator later re-tint them for the saved modes.
		if (shuffleIndicatorView != null)
			shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeatIndicatorView = (ImageView)
				findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null)
			repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		final TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(activeColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and the device can make calls unless the type is not a
	 * ringtone; each failure shows its own long toast. On success SetRingtoneService does the work
	 * and reports through broadcasts handled by SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// A device without phone capability may still set notification and alarm
						// sounds; only the ringtone is refused.
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up once and then cached; onStop does not clear this one.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Marks the track as current in the local playlist, hands the playlist to the service with
	 * autoplay off, and starts the service with a play action carrying TRACK_INDEX, so playback
	 * does not depend on the binding alone. Needs recyclerView, which onCreate sets.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioItem audioItem = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			audioItem = adapter.getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next setupSeekBar set the title from the
			// service's now-playing text, since it sets it only when this view is null.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// sets up the seek bar; otherwise it is set up now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				setupSeekBar();
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types;
	 * every caller in this activity passes one of them.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the text is still saved and
		// restored with the instance state.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Update the list with tracks contained in a string array resource
	private void expandPlaylist() {
		// Sends EXPAND with the application context, so the request does not hold the activity. A
		// new playlist carrying the saved shuffle and repeat modes is stored as the manager's
		// current playlist before the service starts; the extras name the four track resource
		// arrays and the file to save to after expanding. PLAYLIST_EXPANDED, or an ERROR_EXPANDING
		// status, later hides the progress shown at the end.
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio320425_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320425/playlist_800052_703316_320425";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		Audio320425_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio320425_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio320425_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio320425_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio320425_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio320425_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	// Show the playlist in the list, creating the adapter if needed
	private void refreshList() {
		// Without the list view there is nothing to show, so the call does nothing.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap in the current playlist.
			final PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio320425);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is private to this activity and holds the list position; the shuffle and
		// repeat modes live in the separate file from getPrefs.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (refreshPending && playlist != null && audioService != null) {
			boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
			// Reads as stopped OR (paused AND a different playlist): a stopped service, or one
			// paused on another list, starts track 0 of this one, while one paused on this list is
			// left alone.
			if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				playTrackAt(0);
			refreshPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, so any activity using the same name shares the saved shuffle
		// and repeat modes.
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. valueOf either returns a constant or throws, so the
	 * fallbacks below, to the playlist's mode, then the service's, then OFF, run only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode playlistMode = null;
		if (preferences != null)
			playlistMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		if (playlistMode == null)
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		else
			return playlistMode;
	}

	/**
	 * Same pattern as getSavedRepeatMode with SEQUENTIAL as the default; a stored name with no
	 * matching constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode playlistMode = null;
		if (preferences != null)
			playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (playlistMode == null)
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		else
			return playlistMode;
	}

	/**
	 * Runs from onPause and before a refresh. The first fully visible row is stored, or 0 when
	 * none is fully visible, and refreshList scrolls back to it; the playback state name and
	 * current track index are added when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save information about the player state and the last place in the list the user
			// visited
			// so we can restore state when we come back
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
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

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist matching this one, whether it is playing,
		// paused or stopped; the playback state is not checked.
		return audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// The time view is made visible after stopping, so a blink can never leave it hidden.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// On API 23 and later the app needs the user's grant to change system settings; earlier
		// releases give true.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean isPhoneCapable() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only a phone type of NONE, as on a
		// Wi-Fi-only device, gives false, which hides the ringtone option and refuses the ringtone
		// type.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		// Expands the refresh item's action view to show progress; with no menu yet the request
		// waits in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			// The menu isn't ready yet; show the progress once it is
			startProgressWhenReady = true;
	}

	/**
	 * Puts the seek bar and current time back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void hideRefreshProgress() {
		// Also clears any queued request, so a menu built later does not start the progress again.
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void setupSeekBar() {
		// Looked up afresh on each call because onStop drops the cached seek bar. The bar is
		// enabled only while the service holds a matching playlist; it is filled in only once the
		// track is prepared, and the per-second updater starts only while playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					final int position = audioService.getPosition();
					String timeString;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					final int duration = audioService.getDuration();
					// A duration of -1 means the service has none and is shown as "0:00".
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags are acted on, so the progress updater's own setProgress
						// calls do not loop back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Refreshes the buttons on each successful setup.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// The bar is disabled when there is no service or the service is on another playlist.
			seekBar.setEnabled(false);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. The seek bar is set up, and the time
			// blinks if the service is paused.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			setupSeekBar();
			debugSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty matching service playlist replaces the local one, so the activity
				// and the service share one object and its current index; an empty or missing
				// service playlist receives the local one instead; a non-empty service playlist
				// that does not match is left as it is.
				if (audioServicePlaylist != null && audioServicePlaylist
						.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						// Use the audio service's version of the playlist
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						debugPlaylist();
						final PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				debugPlaylist();
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The indicators follow the saved preferences rather than either playlist.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, the cache state file is queued and a CacheSyncTask starts; the activity
			// reference is set before execute because doInBackground reads its fields.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueFile("Audio320425_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320425.this;
			cacheSyncTask.execute();
			debugPlaylist();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears dialogTask along with the bound flag.
			dialogTask = null;
			debugPlaylist();
		}
	};

	/**
	 * The current playlist is stored in the manager before the SAVE request starts, so the service
	 * saves this object; PLAYLIST_SAVED brings no change here.
	 */
	private void savePlaylist() {
		// Save the playlist to disk
		Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.action.SAVE",
				null, this, Audio320425_PlaylistManager.class);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME",
				"Audio320425_playlist.json");
		Audio320425_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (progressBlinker != null)
			progressBlinker.start();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each menu item's id is the list position, which onContextItemSelected reads back. The
		// four enabled flags start false in this class, and the ringtone entry also needs phone
		// capability.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			// Only cacheable tracks that are not live streams, with the cache service bound, get a
			// cache entry: cancel while downloading, delete once saved, otherwise download.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound
					&& audioCacheService != null) {
				final CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheItem.saved)
					menu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
				else
					menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320425_activity_title);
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
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the system settings screen. If the grant was given and a
		// choice is pending, checkPermissionAndSet resumes it, which next checks the storage
		// permission; without the grant the choice is dropped.
		if (requestCode == 50)
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					checkPermissionAndSet(pendingRequestCode, pendingRequestType);
			} else {
				// User did NOT grant system permission to change settings
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override // implements View.OnClickListener
	public void onClick(View view) {
		if (view != null)
			switch (view.getId()) {
			// Hands the playlist to the service and asks it to play the playlist's current index,
			// or 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					final int trackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				break;
			case R.id.prev:
				// When the service is on this playlist it moves to the previous track itself;
				// otherwise only the local current index moves and the list redraws, without
				// starting playback.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// Mirrors the previous button: the service advances when it is on this playlist,
				// otherwise the local list advances as a manual step.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two modes, starting from the saved mode rather than the
				// playlist's field.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// Rotate through the three repeat modes
				final Playlist.RepeatMode currentMode = getSavedRepeatMode();
				// For example OFF goes to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
				switch (currentMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position set in onCreateContextMenu; -1 and unknown groups
		// go to the superclass, and every handled group returns true.
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
			case MENU_GROUP_STOP:
				// Stop and pause act only when the service holds this playlist and the chosen row
				// is its current track.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_SILENTLY:
				// Play and play-silently both go through playTrackAt.
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Uses the bound cache service when there is one; otherwise a DOWNLOAD intent
					// with autoplay false starts the cache service.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type
							.isLiveStream())
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, false);
						else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
							startService(intent);
						}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Same as download, but with autoplay true, so the track plays once
					// downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type
							.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true);
						else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_GROUP_SET_BOOKMARK:
				if (audioService != null && playlist != null) {
					// Resets the stored progress to zero: for the current track the service also
					// seeks to 0, and any other track is reset only when the cache service is
					// bound. The list redraws only when something changed.
					boolean playbackStateChanged = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						playbackStateChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						playbackStateChanged = true;
					}
					if (playbackStateChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else {
							intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Get and show track info; a task will start when the dialog box opens
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					// The settings grant is checked before the storage permission; when the
					// settings screen is needed, onActivityResult continues the choice.
					if (canWriteSettings())
						checkPermissionAndSet(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND,
								position);
					return true;
				}
				break;

			case MENU_GROUP_SET_AS_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings())
						checkPermissionAndSet(MENU_GROUP_SET_AS_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM_SOUND, position);
					return true;
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// If the formatted text came back empty the app name is shared
							// instead. On an error a toast shows, no intent is built, and the
							// group still returns true after the switch.
							String audioItemText = formatNowPlaying(audioItem);
							if (audioItemText.length() == 0)
								audioItemText = getString(R.string.listening_to,
										ResourceUtils.getAppName(this, listeningIconId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, audioItemText);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case MENU_GROUP_SET_AS_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						checkPermissionAndSet(MENU_GROUP_SET_AS_RINGTONE, position);
					else
						requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, position);
					return true;
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override // overrides activity lifecycle
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the music controls stub, wires the buttons and list, restores saved state, then
		// chooses where the playlist comes from, and finally applies volume, ad, rotation and
		// colours.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio320425_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id the music_controls layout gives it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (listeningIconId == -1)
			listeningIconId = ResourceUtils.getAppNameResId(this);
		boolean isGettingtPendingItem = false; // True if track info is still being downloaded
		if (savedInstanceState != null) {
			boolean hasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasShowingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				isGettingtPendingItem = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle restores both the title view and statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Neither path below starts playback on its own; only the service connection or a refresh
		// with this flag set would.
		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise it is built straight from the resources and shown at once.
		if (!Audio320425_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array
					.Audio320425_track_types,
					R.array.Audio320425_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A track info dialog that was open
				// or being fetched lowers the maximum age to 0.
				long refreshThreshold = 86400000; // A day
				if (showingTrackInfo || isGettingtPendingItem)
					refreshThreshold = 0;
				loadPlaylist(refreshThreshold);
			} else {
				// Build the playlist straight from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio320425/playlist_800052_703316_320425";
				expander = expander.fromResources(this, R.array.Audio320425_track_files,
						R.array.Audio320425_track_titles,
						R.array.Audio320425_track_descriptions,
						R.array.Audio320425_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else { // Loading the playlist
			// While the manager is still busy, only a fresh start recomputes the flags; a
			// recreated activity keeps the restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio320425_track_types, R.array.Audio320425_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Playlist is being expanded; show the refresh progress
			if (Audio320425_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 means use the toolbar theme's colour until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads the scroll position from.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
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
			}
		case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task, drops the pending item and removes
						// the dialog, so the next showDialog rebuilds it and onPrepareDialog
						// starts a new fetch; with no task running nothing is cleared.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is kept and pinned to the toolbar only when shareMenuShown is set;
		// otherwise it is removed.
		if (shareMenuShown) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists, and capturing it here lets a
		// progress request queued before the menu existed start now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override // overrides activity lifecycle
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blinker, cancels any track info fetch and drops the service reference once the
		// activity is destroyed.
		progressBlinker.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before expanding, so refreshList can scroll back to it
			// once the new playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String shareText = "";
			// A prepared service supplies the now-playing text, unless it equals the no_track
			// string, plus the uri of a shareable current item; otherwise the playlist's current
			// item is formatted, and an empty result falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0)
					if (!nowPlayingText.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to,
								nowPlayingText);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = formatNowPlaying(playlist.getCurrentItem());
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
						ResourceUtils.getAppName(this, listeningIconId));
			// Send possibly text or a URI
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			// The two shuffle items leave handled false, so the item is also passed to the
			// superclass and its result is returned.
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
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

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			// Only shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		if (!handled)
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		else
			return true;
	}

	@Override // overrides activity lifecycle
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the track info dialog, each of five sections shows its heading, divider and text
		// only when its text is non-empty, and a missing title falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleTextView = (TextView)trackInfoView.findViewById(
						R.id.title_text);
				if (titleTextView != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() <= 0)
						titleText = getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}
				final View artistHeadingView = trackInfoView.findViewById(
						R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView)trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id
						.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				final View shoutcastHeadingView = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				final View descriptionHeadingView = trackInfoView.findViewById(
						R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(
						R.id.description_line);
				final TextView descriptionTextView = (TextView)trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The metadata task starts here, each time the progress dialog is shown, not when the
			// menu item is picked. With no pending item, the progress dialog is removed through a
			// posted Audio320425TrackInfoErrorTask.
			final AudioItem pendingItem = this.pendingItem;
			// A live stream whose uri differs from lastBadHtml is queried for stream metadata;
			// otherwise the dialog opens at once with empty metadata, which hides the listener
			// section.
			if (pendingItem != null)
				if (pendingItem.type.isLiveStream()) {
					if (hasNewHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						TrackInfoListener callback =
								new Audio320425MetadataListener(this, pendingItem);
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { pendingItem.uri });
					} else
						showTrackInfo(pendingItem, TrackMetadata.empty());
				} else {
					this.pendingItem = pendingItem;
					TrackInfoListener infoCallback =
							new Audio320425TrackInfoListener(this, pendingItem);
					// An asset is opened under the playlist folder when one is set, for example
					// folder "music" and uri "a.mp3" give "music/a.mp3"; any other uri is read as
					// a stream.
					if (pendingItem.isAsset()) {
						// Retrieve the metadata from the asset file
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						infoTask = assetTask;
						try {
							String assetPath = pendingItem.uri;
							final String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !"".equals(folderPath))
								assetPath = folderPath + "/" + assetPath;
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and a
							// task is posted with the item the method began with, since the field
							// is already null.
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (handler != null)
								handler.post(new Audio320425ShowTrackInfoTask(this, pendingItem));
						}
					} else {
						// Retrieve the metadata from the stream
						StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
						infoTask = streamTask;
						streamTask.execute(new String[] { pendingItem.uri });
					}
				}
			else if (handler != null)
				handler.post(new Audio320425TrackInfoErrorTask(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes; a repeat mode with no entry of
		// its own checks the off entry.
		final MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			final SubMenu playlistModeSubMenu = playlistModeItem.getSubMenu();
			if (playlistModeSubMenu != null) {
				MenuItem checkedPlaylistModeItem = null;
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					checkedPlaylistModeItem = playlistModeSubMenu.findItem(R.id
							.shuffle_mode_off);
				else
					checkedPlaylistModeItem = playlistModeSubMenu.findItem(R.id.shuffle_mode_on);
				if (checkedPlaylistModeItem != null)
					checkedPlaylistModeItem.setChecked(true);
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				MenuItem checkedRepeatModeItem = null;
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					checkedRepeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					checkedRepeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					checkedRepeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
					break;

				default:
					checkedRepeatModeItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (checkedRepeatModeItem != null)
					checkedRepeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group from checkPermissionAndSet. A cancelled request has
		// empty result arrays and counts as denied. The position comes from pendingRequestType,
		// which is not in the saved state, so after recreation it is -1 and setAsSound shows the
		// could-not-get-item toast.
		boolean granted;
		int position;
		switch (requestCode) {
		case MENU_GROUP_SET_AS_RINGTONE: {
				// If request is cancelled, result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					granted = true;
				else
					granted = false;

				position = pendingRequestType;

				if (granted)
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
			// If request is cancelled, result arrays are empty
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				granted = true;
			else
				granted = false;

			position = pendingRequestType;

			if (granted)
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
		} break;
		case MENU_GROUP_SET_AS_ALARM_SOUND: {
			// If request is cancelled, result arrays are empty
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				granted = true;
			else
				granted = false;

			position = pendingRequestType;

			if (granted)
				setAsSound(position, RingtoneManager.TYPE_ALARM);
		} break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override // overrides activity lifecycle
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: EXPANDED expands again, SAVED loads the file
		// with a day's maximum age, and other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio320425_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	@Override // overrides activity lifecycle
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override // overrides activity lifecycle
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override // overrides activity lifecycle
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Each key written here is read back in onCreate. The track info scroll position is
		// captured only while the dialog is showing; otherwise the key is absent and onCreate
		// restores 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override // overrides activity lifecycle
	protected void onStart() {
		super.onStart();
		// Binds the playback service at most once per start, using a START intent; the cache
		// service is bound when not bound, and the bindService result is kept as cacheBound, so a
		// failed bind is tried again on the next start. Each receiver is registered only if its
		// field is null, and onStop nulls it again.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Before the first connection audioService is still null, so this disables the bar; the
		// connection sets it up again.
		setupSeekBar();
	}

	@Override // overrides activity lifecycle
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio320425_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even if onServiceConnected never ran.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// The cached title view and seek bar are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int lightMutedColor) {
		// -1 is the colour value taken to mean "no swatch"; only another dark muted colour paints
		// the music controls background, while the light muted colour always goes to
		// applyThemeColors, where -1 again means use the theme.
		final int primaryColor = -1;
		if (darkMutedColor != primaryColor) {
			toolbarColor = darkMutedColor;
			final LinearLayout musicControlsView = (LinearLayout)findViewById(
					R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(lightMutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//----------------------------------------------------------------------------------------------
	// This custom BroadcastReceiver responds to broadcasts from the SetRingtoneService
	//----------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both of SetRingtoneService's actions are matched, and neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// This custom BroadcastReceiver responds to broadcasts from the playlist manager
	//----------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
		 * one, a missing one triggers an expand, and an error status may end the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				//----------------------------------------------------------------------------------
				// The playlist manager has loaded a playlist.
				//----------------------------------------------------------------------------------
				boolean isSamePlaylist = false;
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or one matching the old list, which also guarantees audioService
				// is non-null below.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.matches(playlist)))
					isSamePlaylist = true;
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio320425_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved preferences override the modes stored in the playlist file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded playlist is saved back, so the modes just applied are written to
					// the file.
					savePlaylist();
					if (isSamePlaylist) {
						// Update the audio service so it uses the loaded version
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					debugPlayback();
					setupSeekBar();
					debugSeekBar();
					// A service already paused on this playlist makes the time blink straight
					// away.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
					debugPlaylist();
				}
			}
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				//------------------------------------------------------------------------------
				// The playlist manager has not found a playlist to load.
				//------------------------------------------------------------------------------
				expandPlaylist();
			else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				//------------------------------------------------------------------------------
				// The playlist manager has expanded a playlist.
				//------------------------------------------------------------------------------
				boolean isSamePlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.matches(playlist)))
					isSamePlaylist = true;
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio320425_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Same as the loaded case, but the list is not saved again here, since the
					// expand request asked the manager to save after expanding.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (isSamePlaylist) {
						// Update the audio service so it uses the loaded version
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					debugPlaylist();
				}
				// The progress ends even when no expanded playlist was available.
				hideRefreshProgress();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				//------------------------------------------------------------------------------
				// The playlist manager has saved a playlist.
				//------------------------------------------------------------------------------
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320425.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	//----------------------------------------------------------------------------------------------
	// This custom BroadcastReceiver responds to broadcasts from the audio cache service
	//----------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			debugPlaylist();
		}
	}

	//----------------------------------------------------------------------------------------------
	// This custom BroadcastReceiver responds to broadcasts from the audio service
	//----------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds a playlist matching this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateString = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state string.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
						playbackStateString);
				switch (playbackState) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					// Preparing already shows the pause button and zeroes the time before playback
					// begins.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is cleared unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					debugPlayback();
					// setupSeekBar restarts the per-second updater, which stopped when playback
					// last paused or stopped.
					setupSeekBar();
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
				// The list redraws after every state change, so row icons follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int seekPosition = intent.getIntExtra(
							"com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTime(timeString);
				} else
					debugSeekBar();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				debugNowPlaying();
				String trackTitle = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped a non-empty text is
				// blanked, unless the current title is no_track, so a stopped player does not keep
				// showing an old track.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null)
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								trackTitle = "";
				setTrackTitle(trackTitle);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				// Error messages replace the track title; a missing message leaves it unchanged.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// This task brings the states in the cache repository in line with the playlist
	//----------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the task reads the playlist and both services
		 * through it once, at the start of doInBackground.
		 */
		Audio320425 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean isDataChanged = false;
			// Runs off the main thread and reads the activity's fields once. It returns
			// whether any cache state changed, and only then does onPostExecute redraw the list.
			if (playlist != null && cache != null) {
				boolean isPlayableLocally = NetworkUtils.isCacheAvailable();
				// Used to determine whether to queue downloads
				boolean canBackgroundDownload = NetworkUtils.isDownloadAllowed();

				boolean isPlayingThisPlaylist;
				AudioItem audioItem;
				if (player != null) {
					isPlayingThisPlaylist = playlist.matches(player.getPlaylist());
					audioItem = (isPlayingThisPlaylist ? player
                            .getCurrentItem() : AudioItem.empty());
					// For example, a row whose cache state is PLAYING while the service plays
					// another track is set to STOPPED; the current track becomes STREAMING or
					// PLAYING while playing, or PAUSED while paused, and in any other state it is
					// skipped. QUEUED rows download only when background downloads are allowed.
					for (int i = 0, playlistSize = playlist.size(); i < playlistSize; i++) {
						// Cancellation is checked before each row, so onStop's cancel ends the
						// loop early.
						if (isCancelled())
							break;
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.matches(audioItem);
							if (cache.containsItem(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								// The saved flag is cleared only when the cache is available and
								// the cached file is gone.
								if (cacheItem.saved) {
									if (isPlayableLocally && !Audio320425.isCachedFile(
											activity, uri)) {
										cache.setSaved(uri, false);
										isDataChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (canBackgroundDownload && cacheState == CacheItem.CacheState
										.QUEUED) {
									if (playlistItem.isCacheable() && !playlistItem.type
											.isLiveStream())
										cache
												.download(playlistItem.uri, false, false);
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentTrack) {
										cache.setStatus(uri, CacheItem.CacheState
												.STOPPED);
										isDataChanged = true;
									}
								}
							}
							if (isPlayingThisPlaylist && isCurrentTrack) {
								CacheItem.CacheState cacheState;
								if (player.isPlaying())
									if (player.isStreaming())
										cacheState = CacheItem.CacheState.STREAMING;
									else
										cacheState = CacheItem.CacheState.PLAYING;
								else if (player.isPaused())
									cacheState = CacheItem.CacheState.PAUSED;
								else
									continue;
								cache.setStatus(uri, cacheState);
								isDataChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the saved flags are checked against the
					// files on disk.
					for (int i = 0, playlistSize = playlist.size(); i < playlistSize; i++) {
						if (isCancelled())
							break;

						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							if (cache.containsItem(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.saved) {
									if (isPlayableLocally && !Audio320425.isCachedFile(activity,
											uri)) {
										cache.setSaved(uri, false);
										isDataChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(isDataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list redraws on the main thread only when some cache state changed and the task
			// was not cancelled.
			final boolean isDataChanged = ((Boolean)result).booleanValue();
			if (!isCancelled())
				if (isDataChanged)
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
		}
	}

}
