/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next, seek,
 * shuffle and repeat controls, backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. onStart binds both services and registers receivers for
 * playback, ringtone and playlist-manager broadcasts, and onStop undoes all of it, so the two must
 * stay paired. The playlist is either built directly from resource arrays in onCreate or loaded
 * and expanded by Audio320449_PlaylistManager, whose broadcasts replace the activity's playlist
 * and sync it into the service. Shuffle and repeat modes live in shared preferences and are pushed
 * to both playlists and to the indicators. Context menu actions cover track info (a background
 * fetch behind managed dialogs 3 and 2), sharing, downloads, and setting a sound as ringtone,
 * notification or alarm through a permission flow that parks its request in pendingRequestCode and
 * pendingRingtoneType.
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
 * Implements the adapter's click and context-menu callbacks itself, so the PlaylistAdapter created
 * in refreshPlaylistView gets this activity for both, and the single onClick handles every
 * music-control button wired up in onCreate.
 */
public class Audio320449 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set up in onCreate; layoutManager also lets savePlaylistState record which row is at the
	 * top, so refreshPlaylistView can scroll back to it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The activity's playlist. It can be replaced by the service's own instance when the two match
	 * on connect, or by the playlist the playlist manager hands back after loading or expanding,
	 * so references to an earlier instance can go stale.
	 */
	private Playlist playlist;
	
	private AudioService audioService;
	/**
	 * serviceBindRequested is raised before bindService so onStart and playTrackAt do not bind
	 * twice before onServiceConnected sets serviceBound; onStop unbinds when either flag is set
	 * and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService from onStart and is set again when the connection arrives;
	 * onStop only unbinds while it is true.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheCheckTask;
	
	/**
	 * Started each time the cache service connects and cancelled in onStop, so the latest sync is
	 * the one that can be stopped when the activity leaves the screen.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, which keeps it registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private View trackInfoView;
	
	/**
	 * Vertical scroll offset of the track info dialog, taken from its scroll view in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
	 * share paths use it for their fallback text.
	 */
	int defaultLabelId = -1;
	
	/**
	 * Text for the track info dialog sections, filled by fillTrackInfo, kept across recreation
	 * through the saved state bundle and read by onPrepareDialog, which hides any section whose
	 * text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	AudioItem pendingTrackItem;		// Audio item we're getting track info for
	/**
	 * The running fetch for the track info dialog, kept so the progress dialog's cancel listener
	 * and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Restored from the saved bundle; shouldLoadMetadata refuses a URL equal to this value, so a
	 * live stream with that URL has its info shown without a metadata fetch. Being volatile, a
	 * write from one thread is seen at once by readers on another.
	 */
	volatile String lastBad7Html;

	/**
	 * True when refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu sees it and starts the progress then. Saved under
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for a playlist that goes
	 * through the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes through the playlist manager (loaded from its JSON file or
	 * expanded from resources) rather than being built directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	
	/**
	 * True while the track info dialog is meant to be shown; set in showTrackInfo, cleared by the
	 * dialog's OK button or cancel, and read by onPrepareDialog and onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	private boolean shouldRefreshOnConnect;

	/**
	 * -1 in both means nothing is pending. pendingRequestCode is 1, 2 or 3 for ringtone,
	 * notification or alarm, and pendingRingtoneType holds the playlist index of the chosen item
	 * while a permission dialog or the system settings screen is open.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * A single Toast reused by showToast, which only replaces its text before showing it again.
	 */
	private Toast toast = null;
    
	/**
	 * Looked up lazily by the setters below; onStop nulls trackTitleView and seekBar, and
	 * playTrackAt nulls trackTitleView, so refreshSeekBar fetches the title from the service
	 * again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Last text passed to setTrackTitleText; saved in the bundle and compared with the no-track
	 * string by AudioServiceReceiver.
	 */
	private String statusText;
	
	private static boolean firstRun = true;
	
	private int defaultIconColor = 0xDFFFFFFF;	// Default color of icons and text; changed
												// if app has custom color scheme (e.g., from image).
	private int accentColor = 0xDFFFFFFF;		// Used for text and icons that are in the "off" 
												// state (e.g., repeat and shuffle icons).
	private int toolbarColor;					// Background color of the music controls
	
	/**
	 * Each flag gates one context menu entry in onCreateContextMenu and is checked again in
	 * onContextItemSelected before acting; all start false here.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionVisible = false;
	
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Visibility to apply on the next Blinker tick; the Runnable flips it after each use so the
	 * label alternates.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so it posts to the main thread's looper; showTrackInfo and
	 * onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
		
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Blinks the current time label while playback is paused.
	 */
	private Blinker indicatorBlinker = new Blinker(new Runnable() {
		// Runs on each Blinker tick. Example: blinkVisible false sets INVISIBLE and the flag
		// becomes true, so the next tick sets VISIBLE. Does nothing while the label has not been
		// looked up.
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
		
	/**
	 * Get text displayed when sharing the specified item.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" leaving out empty parts, appends the URI for
		// shareable items, and wraps the whole in the listening_to string. Example: title "Song",
		// no album, artist "Band", year "1999", not shareable gives "Song (Band, 1999)".
		String text = "";
		String title, album, artist, year, url, label;
		boolean hasAlbum, hasArtist, hasYear;
		
		if (item != null) {
			title = item.title;
			if ( (title != null) && (title.length() > 0) ) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; with only a year the label is "Song (1999)", with none it stays
				// "Song".
				if (hasAlbum || hasArtist || hasYear) {
					label = title + " (";
					if (hasAlbum) {
						label = label + album;
						if (hasArtist)
							label = label + ", " + artist;
						if (hasYear)
							label = label + ", " + year;
					} else {
						if (hasArtist) {
							label = label + artist;
							if (hasYear)
								label = label + ", " + year;
						} else if (hasYear)
							label = label + year;
					}
					title = label + ")";
				}
				text = title;

				// A separating space is added only when there is a title, so a shareable item
				// reads "Song (Band) " followed by its URI.
				if (item.isShareable()) {
					if (title.length() > 0)
						text = text + " ";
					url = item.uri;
					text = text + url;
				}
			} else {
				url = item.uri;
				if ( (url != null) && (url.length() > 0) )
					text = item.uri;
			}
		}

		// The item text, possibly empty, becomes the argument of the listening_to format string; a
		// null item also ends up here with empty text.
		return getString(R.string.listening_to, text);
	}	// getNowPlayingText()
	
	/**
	 * Handle permission to write to external storage in order to save ringtone. Called
	 * from onContextItemSelected() and onActivityResult().
	 */
	private void handleRingtonePermission(int requestCode, int which) {
		// Stores the request first so the dialog listeners, onRequestPermissionsResult and
		// onActivityResult can finish the job later with the same code and item index.
		pendingRequestCode = requestCode;
		pendingRingtoneType = which;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write to external storage.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale is due, the request is made only after the user
				// confirms; Cancel, any other button or cancelling the dialog clears the pending
				// values.
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// DialogInterface.BUTTON_POSITIVE = OK
							// DialogInterface.BUTTON_NEGATIVE = Cancel

							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio320449.this, 
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				// The answer arrives in onRequestPermissionsResult under the same request code,
				// which maps it to the sound type.
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						requestCode);
			}
		} else {
			// We already have permission to write to external storage.
			switch (requestCode) {
				// With permission already held, the action runs now. The literals 1, 2 and 4 equal
				// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the values
				// getRingtoneTypeName accepts. An unknown request code does nothing but still
				// clears the pending values.
				case 1:
					setItemAsRingtone(which, 1);	// Ringtone
					break;

				case 2:
					setItemAsRingtone(which, 2);	// Notification sound
					break;

				case 3:
					setItemAsRingtone(which, 4);	// Alarm sound
					break;
			}
			
			// Reset
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}	// handleRingtonePermission()

	/**
	 * Ask SetRingtoneService to use the playlist item at the specified index
	 * as ringtone, notification sound or alarm sound.
	 */
	private void setItemAsRingtone(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, not a
		// live stream and, for a ringtone, a phone radio; the first failure shows a toast and
		// nothing is sent.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only TYPE_RINGTONE is refused on a device without a phone radio;
					// notification and alarm sounds still go ahead.
					if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type travel as extras;
					// SetRingtoneReceiver listens for the RINGTONE_SET and ERROR broadcasts of the
					// same service name.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", 
							playlist.folder);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", 
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
	}	// setItemAsRingtone()

	/**
	 * Asks the playlist manager service to load the playlist saved as Audio320449_playlist.json,
	 * passing maxAgeMillis through; callers pass one day (24*60*60*1000 = 86,400,000 ms) or 0.
	 * PlaylistManagerReceiver handles the manager's broadcasts, including PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startLoadingPlaylist(long maxAgeMillis) {
		Intent intent = 
				new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.LOAD", 
						null, this, Audio320449_PlaylistManager.class);
		intent.putExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
				"Audio320449_playlist.json");
		intent.putExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(intent);
	}	// startLoadingPlaylist()
	
	/**
	 * Fill in the track information shown in the track info dialog.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		
		// Compared by identity with TrackMetadata.empty(), the value onPrepareDialog passes when
		// no fetch is made. Example: item title "Radio" and song title "Hit" give "Radio", two
		// line separators, then "Hit".
		if ( (metadata != null) && (metadata != TrackMetadata.empty()) ) {
			String newline = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline 
					+ metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, joined with the platform line separator.
			shoutcastInfo = 
					getString(metadata.online != 0 
						? R.string.metadata_status_online 
						: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, 
							metadata.currentListeners, 
							metadata.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, 
							metadata.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, 
							metadata.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, 
							metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// and the dialog shows title, stream details and description only.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}	// fillTrackInfo()
	
	/**
	 * Show track information in a dialog box.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the fetch state at once, then posts the dialog switch to the handler so the
		// dialogs change on the main thread whichever thread calls this. removeDialog(3) drops the
		// progress dialog so the next showDialog(3) builds it afresh.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable () {
				public void run() {
					Audio320449.this.removeDialog(3);	// Getting track info dialog
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);						// Track info dialog
					shouldLoadMetadata(item.uri);
				}
			});
	}	// showTrackInfo()

	/**
	 * Update Shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and tints it with defaultIconColor; SEQUENTIAL and
		// any other mode restore the shuffle drawable in the dimmer accentColor.
		ImageButton shuffleButton;
		
		shuffleButton = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, 
							PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(defaultIconColor, 
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, 
							PorterDuff.Mode.SRC_IN);
			}		
	}	// updateShuffleIndicator()

	/**
	 * Set shuffle mode (Sequential or Shuffle) and save in preferences. Show
	 * a toast with specified message if one is specified (non-null, non-empty).
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist is shuffled first; the service's playlist is shuffled only when there
		// is no local playlist or its order differs from the local one as hasSameOrder reports.
		// The mode is then stored under PLAYLIST_MODE, which getSavedShuffleMode reads back.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// Now update playlist in Audio Service
		Playlist servicePlaylist;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null)
					servicePlaylist.shuffle();
				else if (!servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", 
						shuffleMode.name());
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) )
			showToast(message);
	}	// setShuffleMode()

	/**
	 * Show toast with specified text.
	 */
	private void showToast(String text) {
		// Does nothing for null or empty text; otherwise the toast is made once and afterwards
		// only has its text replaced.
		if ( (text != null) && (text.length() > 0) ) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Update indicator showing current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ALL_TRACKS and ONE_TRACK are drawn in defaultIconColor with their own drawables; OFF and
		// any other value use the plain repeat drawable in accentColor.
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) 
			switch (repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, 
							R.attr.colorPrimary));
					imageView.setColorFilter(defaultIconColor, 
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(defaultIconColor, 
							PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, 
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, 
							PorterDuff.Mode.SRC_IN);
			}
	}	// updateRepeatIndicator()
	
	/**
	 * Set Repeat mode and save in preferences. Show a toast with specified
	 * message if one is specified (non-null, non-empty).
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the local playlist, each only if present, then
		// updates the indicator and stores the mode under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", 
						repeatMode.name());
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) )
			showToast(message);
	}	// setRepeatMode()

	/**
	 * Show confirmation dialog.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// The one click listener serves both buttons and tells them apart by the id it receives,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers a dialog cancelled rather
		// than answered.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setPositiveButton(getString(android.R.string.ok), clickListener)
		       .setNegativeButton(getString(android.R.string.cancel), clickListener)
		       .setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}	// showConfirmDialog()

	/**
	 * Update Pause and Play buttons based on specified value.
	 */
	private void updatePlayPauseButtons(boolean isActive) {
		boolean show;
		
		// Pause replaces Play only when playback is active and the service is playing this
		// activity's playlist; if another playlist is playing, Play stays visible. Each button is
		// looked up on first use.
		show = (isActive && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else
				pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Check to see whether we should load metadata for the specified URL.
	 */
	private boolean shouldLoadMetadata(String url) {
		// False for a null URL and for the URL recorded in lastBad7Html; any other URL may be
		// fetched.
		return (url != null) && (!url.equals(lastBad7Html));
	}	// shouldLoadMetadata()
	
	/**
	 * Check whether the cached file for the specified URL exists.
	 */
	private boolean isCachedFileAvailable(String url) {
		// Needs the bound cache service to map the URL to a path, then checks that a file exists
		// there; with no service, or a null or empty URL, it reports false.
		return cacheService != null && url != null && url.length() > 0 
				&& new File(cacheService.getPath(url)).exists();
	}	// isCachedFileAvailable()
	
	/**
	 * Ask user for permission to modify system settings.
	 */
	private void handleWriteSettingsPermission(int requestCode, int which) {
		// Asks first in a confirm dialog; OK opens the system screen for this package's
		// write-settings access with request code 50, and onActivityResult continues with the
		// stored values.
		pendingRequestCode = requestCode;
		pendingRingtoneType = which;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// DialogInterface.BUTTON_POSITIVE = OK
						// DialogInterface.BUTTON_NEGATIVE = Cancel

						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
			);
	}

	/**
	 * Check whether the app may modify system settings.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions report true here.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}	// canWriteSettings()

	/**
	 * Check whether the device has a phone radio.
	 */
	private boolean isCellularDevice() {
		// A missing TelephonyManager is treated as cellular; only PHONE_TYPE_NONE counts as having
		// no phone radio.
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null 
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	// isCellularDevice()

	/**
	 * Apply color scheme, using specified color if a custom color is specified.
	 */
	private void applyThemeColors(int primaryColor) {
		// -1 means take the icon color from the toolbar theme; any other value is used directly.
		// accentColor starts equal to it and becomes the theme's inactive variant when a toolbar
		// theme exists. The local view lookups below shadow the cached view fields and leave them
		// unchanged.
		int themeResId;
		
		if (primaryColor == -1) {
			// Use default from theme
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				defaultIconColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, themeResId));
		} else 
			defaultIconColor = primaryColor;
		accentColor = defaultIconColor;
		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			accentColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeResId), 
					defaultIconColor);
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(defaultIconColor);
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(defaultIconColor);
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(defaultIconColor);
	}	// applyThemeColors()
	
	/**
	 * Play selected item.
	 * 
	 * @param index Index into playlist of selected item.
	 */
	private void playTrackAt(int index) {
		// Sets the playlist's current index, then takes the item from the adapter, so nothing
		// plays until the adapter exists and the service is connected.
		PlaylistAdapter adapter;
		Intent intent;
		
		if (playlist != null)
			playlist.setCurrentIndex(index);
		adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = adapter != null ? 
				adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);	// Tell AudioService what files
									// to play
			audioService.startIndex = 0;		// Force playback to start
									// at top of list
			audioService.setAutoPlay(false);

			// Sends the play action with TRACK_INDEX, then nulls trackTitleView so the next
			// refreshSeekBar reads the title from the service. If not bound yet, it binds with the
			// same intent and onServiceConnected refreshes the seek bar; otherwise the seek bar
			// refreshes now.
			intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
							// Start/play specified track
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, 
						playlistServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshSeekBar();
		}
	}	// playTrackAt()
	
	/**
	 * Check whether the audio service is using this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and Playlist.matches says the service's playlist is this one;
		// most controls use it to decide between talking to the service and just moving the local
		// cursor.
		return audioService != null && playlist != null 
			&& playlist.matches(audioService.getPlaylist());
	}	// isPlayingCurrentPlaylist()
	
	/**
	 * Start refresh progress indicator, if it's present in app bar.
	 */
	private void startRefreshProgress() {
		// When the refresh item is not yet in the menu, only the flag is raised, and
		// onCreateOptionsMenu calls this again once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else		// Set flag to start showing progress as soon as refresh item
			refreshInProgress = true;	// moves into the app bar
	}	// startRefreshProgress()

	/**
	 * Stop refresh progress indicator, if it's present in app bar.
	 */
	private void stopRefreshProgress() {
		// Collapses the item if present and clears the deferred flag in any case, so a later menu
		// creation does not start progress.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}	// stopRefreshProgress()
	
	/**
	 * Start blinking the current time label.
	 */
	private void startIndicatorBlink() {
		// Both blink helpers only relay to the Blinker; stopping also forces the label visible so
		// it is not left hidden mid-blink.
		if (indicatorBlinker != null)
			indicatorBlinker.start();
	}	// startIndicatorBlink()
	
	/**
	 * Stop blinking the current time label and leave it visible.
	 */
	private void stopIndicatorBlink() {
		if (indicatorBlinker != null && currentTimeView != null) {
			indicatorBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}	// stopIndicatorBlink()
	
	/**
	 * Set label displayed for current track.
	 */
	private void setTrackTitleText(String title) {
		// statusText is stored even when the view is not found, so it can be saved and restored
		// with the activity.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = 
					(TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}	// setTrackTitleText()

	/**
	 * Set label displayed for current time position.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = 
					(TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}	// setCurrentTimeText()
	
	/**
	 * Set label displayed for length of current track.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = 
					(TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}	// setTotalTimeText()
	
	/**
	 * Update seek bar position and label showing current time,
	 * based on current track's play time.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		// Runs on the seek bar's message queue and posts itself again after 1000 ms while the
		// service reports playing, so it stops on its own when playback pauses or stops. A
		// position of -1 shows 0:00.
		public void run() {
			int position;
			String formattedPosition;
			
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				formattedPosition = TimeFormatter.format(position);
				setCurrentTimeText(formattedPosition);
			} else {
				seekBar.setProgress(position);
				formattedPosition = "0:00";
				setCurrentTimeText(formattedPosition);
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};	// seekBarUpdater
	
	/**
	 * Reset seek bar and current time label to the start of the track.
	 */
	private void resetSeekBar() {
		// Looks the seek bar up on first use and sets the label to 0:00 even when the bar is
		// missing.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}	// resetSeekBar()
	
	/**
	 * Refresh seek bar for current track.
	 */
	private void refreshSeekBar() {

		// Always looks the bar up again, since onStop nulls it. The bar is enabled only while the
		// service is playing this playlist; otherwise it is disabled and no listener is set.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			// Position and duration are read only once the service is prepared; before that the
			// bar sits at 0. A duration of -1 shows 0:00 as the total.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is read from the service only when the cached title view is null,
				// which playTrackAt and onStop arrange.
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());

				int playerPosition = audioService.getPosition();
				String formattedPosition;
				if (playerPosition != -1) {
					seekBar.setProgress(playerPosition);
					formattedPosition = TimeFormatter.format(playerPosition);
				} else {
					seekBar.setProgress(0);
					formattedPosition = "0:00";
				}
				setCurrentTimeText(formattedPosition);

				int playerTotalTime = audioService.getDuration();
				String totalTime;

				if (playerTotalTime != -1)
					totalTime = TimeFormatter.format(playerTotalTime);
				else
					totalTime = "0:00";
				setTotalTimeText(totalTime);

				// Starts the once-a-second updater only while playing; the Playing broadcast calls
				// this method again after a resume.
				if (audioService.isPlaying())
					seekBar.postDelayed(seekBarUpdater, 1000);
			} else
				seekBar.setProgress(0);

			// Forward user adjustments on to service; do this whether or not
			// player is in playing state
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						// Only user drags are forwarded; progress set by code, from the updater or
						// broadcasts, has fromUser false and is ignored. The seek reaches the
						// service only while it plays this playlist, but the time label follows
						// the drag either way.
						public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
							String formattedPosition;

							if ( (fromUser) && (audioService != null) ) {
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								formattedPosition = TimeFormatter.format(progress);
								setCurrentTimeText(formattedPosition);
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch (SeekBar seekBar) {
						}
					}
			);
			// Pause shows only if the service is playing this playlist, per
			// updatePlayPauseButtons.
			updatePlayPauseButtons(audioService.isPlaying());
			
		} else
			seekBar.setEnabled(false);
	}	// refreshSeekBar()
	
	/**
	 * Get application's shared preferences.
	 */
	private SharedPreferences getPrefs() {
		// A named preferences file for shuffle and repeat modes, separate from getPreferences,
		// which savePlaylistState and refreshPlaylistView use for this activity's list position.
		return getSharedPreferences(
				"com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", Context.MODE_PRIVATE);
	}	// getPrefs()
	
	/**
	 * Get saved Repeat Mode from app's preferences.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// A missing key gives OFF. The fallbacks to the playlist or service apply only when no
		// preferences object is returned. valueOf throws IllegalArgumentException for a stored
		// string that names no RepeatMode.
		SharedPreferences prefs;
		String mode;
		Playlist.RepeatMode repeatMode;
		
		prefs = getPrefs();
		if (prefs != null)
			mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		else 
			mode = null;
		if (mode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		else
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		
		return repeatMode;
	}	// getSavedRepeatMode()
	
	/**
	 * Get saved Shuffle Mode from app's preferences.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Same lookup as getSavedRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
		SharedPreferences prefs;
		String mode;
		Playlist.ShuffleMode shuffleMode;
		
		prefs = getPrefs();
		if (prefs != null)
			mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.
					name());
		else 
			mode = null;
		if (mode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		else
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		
		return shuffleMode;
	} // getSavedShuffleMode()
	
	/**
	 * Update shuffle and repeat indicators from saved modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}	// updateModeIndicators()
		
	/**
	 * Save state of current playlist in app's preferences. 
	 */
	private void savePlaylistState() {
		// Does nothing before onCreate has made the layout manager.
		if (layoutManager == null)
			return;
		
		int firstItemIndex = 
				layoutManager.
					findFirstCompletelyVisibleItemPosition();
		
		// -1 comes back when no row is fully visible, for example with an empty list, and is
		// stored as 0.
		if (firstItemIndex == -1)
			firstItemIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstItemIndex);
				// Playback state name and current index are stored only when a playlist exists;
				// listIndex always is.
				if (playlist != null) {
					editor.putString("playerState", 
							playlist.playbackState.name());
					editor.putInt("currentTrack", 
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}		
	}	// savePlaylistState()

	/**
	 * The playlist is handed over through a static setter on the manager, not through the intent,
	 * then the SAVE action names the JSON file; onStop calls this only when the manager is not
	 * already saving.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.SAVE", 
				null, this, Audio320449_PlaylistManager.class);
		intent.putExtra(
				"com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
				"Audio320449_playlist.json");
		Audio320449_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}	// savePlaylist()

	// Implement ItemClickListener to play selected track.
	@Override
	public void onItemClick(int position) {
		
		// Negative positions, such as -1, are dropped before playTrackAt is reached.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Implement ContextMenuListener to create context menu for specified position.
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		
		// Group id encodes the action and item id carries the playlist position, which
		// onContextItemSelected reads back. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share, 12 download, 13 cancel download, 19 delete download.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
			
		item = playlist.getItem(position);
		if (item != null) {
			// Track info is offered only for a real item; a null item falls back to a generic
			// header.
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else 
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a phone radio, matching the check in setItemAsRingtone.
		if (ringtoneEnabled)
			if (isCellularDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) 
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		// Download entries need a cacheable, non-live item and a bound cache service; exactly one
		// of cancel, delete or download is added, depending on whether the file is downloading,
		// saved, or neither.
		if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound && cacheService != null) {
			CacheItem cacheItem = cacheService.getItem(item.uri);
			if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else if (cacheItem.saved)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			else
				menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
	}	// onCreateContextMenu()
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320449_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Delegates to the shared static checker with the "material" argument.
	 */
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
		// Only request code 50, the write-settings screen, is handled here. If access was granted
		// and a request is pending, the flow moves on to the storage permission step; otherwise
		// the pending values are cleared. Every code still reaches the superclass.
		switch (requestCode) {
			case 50:	// Manage write settings
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
						handleRingtonePermission(pendingRequestCode, pendingRingtoneType);
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}	// onActivityResult()

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// Implement OnClickListener to handle clicks on player control buttons.
	@Override
	public void onClick(View view) {
		int id;

		if (view == null)
			return;
		
		id = view.getId();
		// Play hands this playlist to the service and asks it to play the playlist's current index
		// (0 with no playlist) with PLAYER_TYPE 0. Without a bound service the button does
		// nothing.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", 
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), 
					null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, Prev and Next go to the service;
			// otherwise only the local cursor moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), 
					null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), 
					null, this, audioService.getClass());
									// Start next track in playlist
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather
			// than the playlist's field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
			}
		}
	}	// onClick()
	
	/**
	 * Handle selection of item in context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		Intent intent;
		Intent shareIntent = null;
		String text;
		boolean rewound = false;
		
		// An item id of -1 carries no playlist position, as for a submenu header, so the
		// superclass handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);		// must have just clicked on a submenu
		}
		
		AudioItem audioItem;
		
		switch (item.getGroupId()) {
			// Opens the progress dialog; onPrepareDialog then starts the fetch for
			// pendingTrackItem.
			case 6:		// Track information
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
				
			case 1:		// Ringtone
				// Each sound type goes through the write-settings check first; with that access it
				// moves on to the storage permission step, without it the user is asked to grant
				// it.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						handleRingtonePermission(1, index);
					else
						handleWriteSettingsPermission(1, index);
				}
				return true;

			case 2:		// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings())
						handleRingtonePermission(2, index);
					else
						handleWriteSettingsPermission(2, index);
				}
				return true;

			case 3:		// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings())
						handleRingtonePermission(3, index);
					else
						handleWriteSettingsPermission(3, index);
				}
				return true;

			// Shares the text getNowPlayingText builds through an ACTION_SEND plain-text intent. A
			// missing playlist or item shows a toast and sends nothing.
			case 4:		// Share
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							text = getNowPlayingText(audioItem);

							if (text.length() == 0) {
								// Use default template
								text = getString(R.string.listening_to, 
										ResourceUtils.getAppName(this, defaultLabelId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
				
			// Group 11 downloads with autoplay; when the cache service is not bound, the request
			// goes as a DOWNLOAD intent with FROM_URI and AUTOPLAY instead.
			case 11:	// Download and play
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, true);
						else {
							intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", 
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
				return true;
				
			// Same as group 11 but with autoplay false on both paths.
			case 12:	// Download
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, false);
						else {
							intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
									audioItem.uri);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
				
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				return true;
				
			// Groups 14 and 15 both just play the item at the index.
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
				
			// Pause and Stop act only when the selected row is the current track of the playlist
			// the service is playing.
			case 16:	// Pause
				if (audioService != null && playlist != null 
						&& playlist.matches(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
				
			case 17:	// Stop
				if (audioService != null && playlist != null 
						&& playlist.matches(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
				
			// For the track the service is playing, rewinding seeks to 0 and resets the cached
			// progress; for any other track only the cached progress is reset, which needs the
			// cache service. The list is redrawn only when something was reset.
			case 18:	// Rewind
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) 
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
				
			// Deletes through the bound service, or else sends a DELETE intent with the URI to
			// start AudioCacheService.
			case 19:	// Delete cached file
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else {
							intent = new Intent(
									"com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", 
									audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
	}	// onContextItemSelected()
		
	/**
	 * Builds the controls and the list, restores dialog and menu state from the bundle, then
	 * chooses how to get the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewStub controlsStub;
		
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio320449_activity_title);
		
		// The controls come from a ViewStub; if inflating yields no view the stub is hidden.
		controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its layout file.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		// This activity is the listener for every control; any control missing from the layout is
		// skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// setHasFixedSize tells RecyclerView its own size does not depend on the adapter's
		// contents, so item changes need no full relayout of the list view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultLabelId == -1)
			defaultLabelId = ResourceUtils.getAppNameResId(this);
		
		boolean showDialogSpinner = false;
		// Restores what onSaveInstanceState wrote. A non-null pendingTrackItem means the progress
		// dialog was up, which counts like an open info dialog when choosing the playlist's max
		// age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.
					getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = 
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showDialogSpinner = true;
			trackInfoTitle = 
					savedInstanceState.getString("TrackInfoTitle");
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
			trackInfoScrollY = 
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			refreshInProgress = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		shouldRefreshOnConnect = false;

		// When the manager is not already loading: an expandable playlist is loaded from its JSON
		// file, accepting one day of age (86,400,000 ms) normally and 0 while a track-info dialog
		// is being restored; otherwise the playlist is built at once from resource arrays with the
		// saved modes and shown.
		if (!Audio320449_PlaylistManager.isLoading(this)) {
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio320449_track_types, 
								R.array.Audio320449_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startLoadingPlaylist(
						!(showingTrackInfo || showDialogSpinner) ? 
								24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = 
					new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio320449/playlist_800052_703316_320449";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.
					fromResources(this, R.array.Audio320449_track_files, 
						R.array.Audio320449_track_titles, R.array.Audio320449_track_descriptions, 
						R.array.Audio320449_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getSavedShuffleMode();
				tracksExpander.repeatMode = getSavedRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
				
				refreshPlaylistView();
			}
		} else {
			// While the manager is loading, the expandable flags are recomputed only on a fresh
			// start, since a restored bundle already carries them; progress is shown if it is
			// expanding.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = 
						Playlist.isExpandable(this, R.array.Audio320449_track_types, 
								R.array.Audio320449_track_files);
			if (Audio320449_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = 
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
			
		// -1 takes colors from the theme; onToolbarSwatchReady may apply a custom color later.
		applyThemeColors(-1);	// Use default from theme
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		AlertDialog.Builder builder;
		ProgressDialog dialog;
		
		// Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown while the info
		// is fetched. onCreateDialog runs only when a dialog is first made, so trackInfoView keeps
		// the inflated view that onPrepareDialog fills on each showing.
		switch (dialogId) {
			case 2:		// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
    						showingTrackInfo = false;
    					}
				 	}).
				 	setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
    						showingTrackInfo = false;
    					}
					});
				return builder.create();
				
			case 3:		// Getting track info dialog
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops it and removes the dialog so it is rebuilt
				// next time; with no task running, the dialog just closes.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
				
			default:
				return super.onCreateDialog(dialogId);
		}
	}	// onCreateDialog()
	
	/**
	 * Create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the app bar when shareActionVisible is true, and removed
		// otherwise.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when needRefreshAction is set; a refresh asked for before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again into the same layout when the base class signals a delayed ad
		// load.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
		
	@Override
	protected void onDestroy() {
		// Stops blinking, cancels any track info fetch and drops the service reference; unbinding
		// is done in onStop.
		super.onDestroy();
		indicatorBlinker.stop();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		boolean success = false;

		switch (menuItem.getItemId()) {
			// Refresh saves the list position first, then asks the manager to expand the playlist
			// again.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
				
			case R.id.share:
				String text = "";
				String title = "";
				
				// Share text prefers the service's now-playing text unless it is the no-track
				// string, then adds the current item's URI if shareable. Without a prepared
				// service it uses the local playlist's current item; if the text is still empty,
				// the app-name template is used.
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
				
					if ( (title != null) && (title.length() > 0) && 
							!title.equals(getString(R.string.no_track)) )
						text = getString(R.string.listening_to, title);
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null) {
						if (audioItem.isShareable()) {
							if (text.length() > 0)
								text = text + " ";
							text = text + audioItem.uri;
						}
					}
				} else if (playlist != null)
					if (playlist.getCurrentIndex() != -1) {
						text = getNowPlayingText(playlist.getCurrentItem());
					}

				if (text.length() == 0) {
					// Use default template
					text = getString(R.string.listening_to, 
							ResourceUtils.getAppName(this, defaultLabelId));
				}
				
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				success = true;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
				
			// The shuffle items leave success false, so the superclass also receives them; the
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
									// Stop playing
					startService(intent);
				}
				success = true;
				break;
		}
		if (!success) {
			success = super.onOptionsItemSelected(menuItem);
		}
		
		return success;
	}	// onOptionsItemSelected()
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int dialogId, Dialog dialog) {
		String text;
		TextView titleView, infoView;
		View headingView, lineView;
		
		// Runs on every showing of a managed dialog, including when the framework shows it again
		// after recreation, so the fetch restarts from the restored pendingTrackItem.
		super.onPrepareDialog(dialogId, dialog);
		
		// Each section (artist, album, year, stream details, description) has a heading, a line
		// and a text view; all three are hidden when its text is null or empty.
		if (dialogId == 2) {		// Track info dialog
			if (showingTrackInfo && (trackInfoView != null)) {
				titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ( (trackInfoTitle == null) || (trackInfoTitle.length() == 0) )
						text = getString(R.string.track_has_no_title);
					else
						text = trackInfoTitle;
					titleView.setText(text);
				}
				
				headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
				lineView = (View)trackInfoView.findViewById(R.id.artist_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ( (trackInfoArtist == null) || (trackInfoArtist.length() == 0) ) {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				} else {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				
				headingView = (View)trackInfoView.findViewById(R.id.album_heading);
				lineView = (View)trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( (trackInfoAlbum == null) || (trackInfoAlbum.length() == 0) ) {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				} else {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				
				headingView = (View)trackInfoView.findViewById(R.id.year_heading);
				lineView = (View)trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if ( (trackInfoYear == null) || (trackInfoYear.length() == 0) ) {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				} else {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0) ) {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				} else {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				
				headingView = (View)trackInfoView.findViewById(R.id.description_heading);
				lineView = (View)trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( (trackInfoDescription == null) || (trackInfoDescription.length() == 0) ) {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				} else {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog's views are laid out.
						// It is restored only in this branch, so a dialog without a description
						// opens at the top.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
					            @Override
					            public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
						}						
					}
				}
			}
		} else if (dialogId == 3) {		// Getting track info dialog
			// For a live stream, metadata is fetched unless shouldLoadMetadata refuses the URL, in
			// which case the info shows at once with empty metadata. With no pending item, an
			// Audio320449TrackInfoErrorTask is posted to the handler instead.
			if (pendingTrackItem != null) {
				final AudioItem audioItem = pendingTrackItem;
				
				// Get the metadata for this URL
				if (audioItem.type.isLiveStream()) {
					if (shouldLoadMetadata(audioItem.uri)) {
						pendingTrackItem = audioItem;
						final Audio320449MetadataListener downloadListener = 
								new Audio320449MetadataListener(this, audioItem);
						StreamMetadataTask metadataTask = 
								new StreamMetadataTask(downloadListener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
					} else
						showTrackInfo(audioItem, TrackMetadata.empty());
				} else {
					pendingTrackItem = audioItem;
					final Audio320449TrackInfoListener trackInfoContinuation = 
							new Audio320449TrackInfoListener(this, audioItem);
	
					// Asset items are read from the app's assets through a file descriptor; any
					// other item goes to StreamInfoTask with its URI. Both report through the same
					// Audio320449TrackInfoListener.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = 
								new AssetInfoTask(trackInfoContinuation);
	
						trackInfoTask = assetInfoTask;
						try {
							// Asset items are opened relative to the playlist folder when one is
							// set. For example, folder "audio" and URL "a.mp3" give "audio/a.mp3".
							String assetFolder = audioItem.uri;
			
							if (playlist != null && playlist.folder != null)
								if (!"".equals(playlist.folder))
									assetFolder = playlist.folder + "/" + assetFolder;
							assetInfoTask.
								execute(new AssetFileDescriptor[] { getAssets().openFd(assetFolder) });	
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and an
							// Audio320449ShowTrackInfoTask for the item is posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Audio320449ShowTrackInfoTask(this, audioItem));
						}
					} else {
						StreamInfoTask streamInfoTask = 
								new StreamInfoTask(trackInfoContinuation);

						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else
				if (handler != null)
					handler.post(new Audio320449TrackInfoErrorTask(this));
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		MenuItem menuItem;
		
		// Checks the radio entry matching the saved shuffle mode; the ids come from the submenus
		// of audio_list_options_menu.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = null;
				shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = null;
				repeatMode = getSavedRepeatMode();
				// OFF is preselected so itemId holds a valid entry even if the switch matches no
				// case.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		
		// Codes 1, 2 and 3 are the request codes sent by handleRingtonePermission;
		// pendingRingtoneType holds the playlist index, passed as setItemAsRingtone's index. The
		// pending values are cleared afterwards for every code, including those the superclass
		// handles.
		switch (requestCode) {
			case 1:		// Ringtone
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
					setItemAsRingtone(pendingRingtoneType, 
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:		// Notification sound
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
					setItemAsRingtone(pendingRingtoneType, 
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:		// Alarm sound
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
					setItemAsRingtone(pendingRingtoneType, 
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Reset
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}	// onRequestPermissionsResult()
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only playlists run through the manager are refreshed on restart: an EXPANDED status
		// triggers a fresh expansion, a SAVED one a reload from the file with a one-day limit.
		// 24*60*60*1000 is 86,400,000, computed in int and widened to long.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = 
					Audio320449_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if ( (status == PlaylistStatus.SAVED) ) {
				startLoadingPlaylist(24 * 60 * 60 * 1000);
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
		// Records that the instance is kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		View scrollView;

		super.onSaveInstanceState(outState);
		
		// pendingTrackItem is written only when a fetch is pending, so onCreate reads null
		// otherwise. The scroll offset is written only while the info dialog is shown; otherwise
		// onCreate reads its default 0.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", 
					pendingTrackItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", 
				showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			scrollView = 
					(View)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", 
				trackInfoTitle);
		outState.putString("TrackInfoAlbum", 
				trackInfoAlbum);
		outState.putString("TrackInfoArtist", 
				trackInfoArtist);
		outState.putString("TrackInfoYear", 
				trackInfoYear);
		outState.putString("TrackInfoShoutcast", 
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription", 
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", 
				refreshInProgress);
		outState.putBoolean("NeedRefreshAction", 
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", 
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binds to AudioService with the START action unless bound or already asked for, binds the
		// cache service, and registers the three receivers, each only if not registered.
		// refreshSeekBar runs now and again from onServiceConnected once the service arrives.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound) {
		    if (!serviceBindRequested) {
		    	serviceBindRequested = true;
		    	Intent intent = new Intent(
		    			"com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", 
		    			null, this, AudioService.class);
		    	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
		    	bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		    }
	    }
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = 
					new IntentFilter(
							"com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		refreshSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Undoes what onStart set up: saves the playlist for manager-backed lists, cancels the
		// cache sync, unbinds both services, unregisters the receivers and drops the cached seek
		// bar and title views.
		if ( (playlistExpandable) && (!Audio320449_PlaylistManager.isSaving(this)) )
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		
		stopRefreshProgress();
	}
	
	/**
	 * Respond to swatch color passed in from parent activity's toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		LinearLayout layout;
		
		// -1 means no swatch color; the theme colors are applied either way, with primaryColor -1
		// meaning theme defaults.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(primaryColor);
	}	// onToolbarSwatchReady()
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		// Takes the service from the binder. If the service has no playlist or an empty one, it
		// gets this activity's; if it already holds a matching playlist, the activity adopts that
		// instance so both share one object, and the adapter follows. The mode indicators are then
		// refreshed from preferences.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			// Paused playback brings back the blinking time label after reconnecting.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startIndicatorBlink();
			if (playlist != null)
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
					if (shouldRefreshOnConnect) {
						playTrackAt(0);
						shouldRefreshOnConnect = false;
					}
				}
			updateModeIndicators();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only clears the flag; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Hands the cache service the Audio320449_cache.dat file, then starts a CacheSyncTask to
		// line cache states up with the playlist.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Audio320449_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio320449.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheCheckTask = null;
		}
	}; 

	/**
	 * Cache service receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}	// AudioCacheServiceReceiver

	/**
	 * Receive broadcasts from Audio Service indicating that something changed.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's playback does not move these controls.
			String action = intent.getAction();

			if (!Audio320449.this.isPlayingCurrentPlaylist())
				return;
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = 
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if the STATE extra is null or names no PlaybackState. Preparing
				// shows the new title and Pause with the time at 0:00; Stopped resets the bar and
				// clears the title unless it is the no-track text; Playing refreshes the bar;
				// Paused shows Play and blinks the time.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					case Preparing:
						if (Audio320449.this.audioService != null)
							setTrackTitleText(Audio320449.this.audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopIndicatorBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopIndicatorBlink();
						if (Audio320449.this.statusText != null) {
							if (!Audio320449.this.statusText.equals(
									Audio320449.this.getString(R.string.no_track))) {
								setTrackTitleText("");
							}
						}
						break;
						
					case Playing:
						Audio320449.this.refreshSeekBar();
						updatePlayPauseButtons(true);
						stopIndicatorBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						startIndicatorBlink();
						break;
						
					default:
						break;
				}
				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0.
					int seekPosition = 
							intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					String formattedPosition;
					seekBar.setProgress(seekPosition);
					formattedPosition = TimeFormatter.format(seekPosition);
					setCurrentTimeText(formattedPosition);
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action)) {
				String nowPlayingText = 
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track string. While the service is stopped and the
				// title shows something other than no-track, the new text is blanked instead.
				if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
					nowPlayingText = Audio320449.this.getString(R.string.no_track);
				else
					if (Audio320449.this.audioService != null)
						if (Audio320449.this.audioService.getPlaybackState() == 
								AudioService.PlaybackState.Stopped) 
							if (Audio320449.this.statusText != null)
								if (!Audio320449.this.statusText.equals(
										Audio320449.this.getString(R.string.no_track))) 
									nowPlayingText = "";
				setTrackTitleText(nowPlayingText);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String message = 
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				
				if (message != null)
					setTrackTitleText(message);					
			}
		}
	}
	
	/**
	 * Set Ringtone receiver. Handle messages broadcast by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Bring the audio service's playlist in line with the specified playlist.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// With no service or no playlist, nothing changes. When the service holds a different but
		// matching playlist, the new one takes over the service's current position; a non-matching
		// one is not handed to the service at all.
		if (audioService == null || playlist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			Playlist.prepare();

			if (servicePlaylist != playlist) {
				if (!servicePlaylist.matches(playlist))
					return;
				// Find the service's current item in the new playlist,
				// first by item, then by URL
				AudioItem currentItem;
				int index = servicePlaylist.getCurrentIndex();
				
				// The service's index is kept if the item there is the one playing; otherwise the
				// playing item is looked up in the new playlist, first as an item, then by URI.
				// Example: if the playing track moved from index 4 to 2 after a reload, the lookup
				// finds 2.
				if ( (index == -1) || 
						!AudioItem.areSame(servicePlaylist.getItem(index), 
								audioService.getCurrentItem()) ) {
					currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = playlist.indexOf(currentItem);
						if (index == -1)
							index = playlist.indexOfUri(currentItem.uri);
					} else
						index = -1;
				}
				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}
			// The playback state is copied whenever the service has a playlist, even when it is
			// this same object.
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}	// syncServicePlaylist()

	/**
	 * Broadcast receiver for receiving playlist manager messages.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {	// Playlist was loaded
				boolean playlistInUse;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				
				// playlistInUse is worked out against the old playlist before it is replaced: true
				// when the service is bound and holds no playlist or a matching one.
				playlistInUse = audioService != null &&
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().matches(Audio320449.this.playlist));
				// Saved modes override what the stored playlist carried; then the service is
				// synced, the list redrawn, and the playlist saved back through the manager.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				Playlist playlist = Audio320449_PlaylistManager.getPlaylist();

				if (playlist != null) {
					Audio320449.this.playlist = playlist;
					Audio320449.this.playlist.repeatMode = repeatMode;
					Audio320449.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio320449.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (playlistInUse) {
						audioService.setPlaylist(Audio320449.this.playlist);
						audioService.startIndex = 0;
					}
					Audio320449.this.refreshSeekBar();
					if (Audio320449.this.audioService != null)
						if (Audio320449.this.isPlayingCurrentPlaylist())
							if (Audio320449.this.audioService.getPlaybackState() == 
									AudioService.PlaybackState.Paused)
								startIndicatorBlink();
				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// First need to load playlist from resources
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Playlist was expanded
				boolean playlistInUse;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				
				// Same handling as PLAYLIST_LOADED except there is no save, since expandPlaylist
				// asks the manager to save after expanding, and no seek bar refresh; the refresh
				// progress stops at the end.
				playlistInUse = audioService != null &&
									(audioService.getPlaylist() == null || 
									audioService.getPlaylist().matches(Audio320449.this.playlist));
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				Playlist playlist = Audio320449_PlaylistManager.getPlaylist();

				if (playlist != null) {
					Audio320449.this.playlist = playlist;
					Audio320449.this.playlist.repeatMode = repeatMode;
					Audio320449.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio320449.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playlistInUse) {
						audioService.setPlaylist(Audio320449.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Playlist was saved
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only an expansion error needs action, stopping the refresh progress; load and
				// save errors are ignored. A missing STATUS extra ends handling.
				final String statusValue = 
						intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				
				if (statusValue == null)
					return;
				final PlaylistStatus status = 
						PlaylistStatus.valueOf(statusValue);
				switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
						
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
						
					default:
						break;
				}
			}
		}
	}	// PlaylistManagerReceiver
	
	/**
	 * Refresh playlist view.
	 */
	private void refreshPlaylistView() {
		// Creates the adapter the first time and otherwise swaps its playlist, then scrolls to the
		// saved listIndex, 0 if none.
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320449));
		else {
			PlaylistAdapter adapter = 
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);				
		}
		if (shouldRefreshOnConnect) {
			if (playlist != null)
				if (audioService != null) {
					boolean isSamePlaylist = 
							playlist.matches(audioService.getPlaylist());
					// && binds tighter than ||, so this plays track 0 when the service is
					// stopped, or when it is paused on a different playlist.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
						playTrackAt(0);
					shouldRefreshOnConnect = false;
				}
		}
	}	// refreshPlaylistView()
	
	/**
	 * Ask the playlist manager to expand the playlist from resources and
	 * show progress via the refresh icon.
	 */
	private void expandPlaylist() {
		// Builds a playlist with this activity's id, saved modes and class name, hands it to the
		// manager through its static setter, and sends the resource array ids to expand from,
		// asking it to save to the JSON file afterwards. Progress starts now and stops on
		// PLAYLIST_EXPANDED or an expansion error.
		Intent intent = 
				new Intent(
						"com.fenmeTia.qrbdgfhxhzfdg.Audio320449.PlaylistManager.action.EXPAND", 
						null, getApplicationContext(), Audio320449_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = 
				new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio320449/playlist_800052_703316_320449";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio320449_PlaylistManager.setPlaylist(playlistExpander.build());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio320449_track_files);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio320449_track_titles);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio320449_track_descriptions);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio320449_track_types);
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", 
				"Audio320449_playlist.json");
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}	// expandPlaylist()

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Get string describing type of ringtone (ringtone, notification, or alarm).
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE to their display
		// strings and throws IllegalArgumentException for any other value.
		int resourceId;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
				
			default:
				throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
		}
		
		return getString(resourceId);
	}
	
	/**
	 * Bring the cache service's item states in line with the playlist and
	 * the audio service's current playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Background pass over the playlist that reads the playlist and both services through the
		 * activity field, which must be set before execute. Returns whether any cache entry
		 * changed, so onPostExecute can redraw the list.
		 */
		Audio320449 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean changed = false;
			
			if (playlist != null && cache != null) {
				// Both storage and download checks are made once per run and apply to every item.
				boolean storageReady = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				
				if (player != null) {
					boolean isCurrentPlaylist = 
							playlist.matches(player.getPlaylist());
					// Against a playlist the service is not playing, items are compared with
					// AudioItem.empty() instead of the playing item.
					AudioItem currentItem = isCurrentPlaylist 
							? player.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					
					changed = false;
					// isCancelled is checked before each item, so cancelling in onStop ends the
					// loop between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								
								// A downloaded flag is cleared when storage is ready and the
								// cached file is gone.
								if (cacheItem.saved 
										&& storageReady && !activity.isCachedFileAvailable(url)) {
									cache.setSaved(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is cacheable and not live; a PLAYING or
								// STREAMING entry that is not the current item of the playing
								// playlist is set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										cache.download(item.uri, false, false);
								} else if ( (state == CacheItem.CacheState.PLAYING 
										|| state == CacheItem.CacheState.STREAMING) 
										&& (!isCurrentPlaylist || !isCurrentItem) ) {
									cache.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing, PAUSED
							// while paused, and is skipped otherwise. Example: a playing item for
							// which the player reports isStreaming becomes STREAMING.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								
								if (player.isPlaying()) {
									if (player.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else {
									if (!player.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								cache.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only stale saved flags are cleared.
					int size = playlist.size();
					
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String url = item.uri;
							
							if (cache.containsItem(url) 
									&& cache.getItem(url).saved 
									&& storageReady && !activity.isCachedFileAvailable(url)) {
								cache.setSaved(url, false);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for an uncancelled run that changed something, and only
			// while the list view exists.
			Boolean changed = (Boolean)result;
			
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}	// CacheSyncTask

}
