/*
 * Shows a list of audio tracks with transport controls (play, pause, previous, next, shuffle,
 * repeat and a seek bar), and hands playback to a bound AudioService and downloads to a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio320347_PlaylistManager service to load a saved JSON copy. The result comes back as a
 * broadcast to PlaylistManagerReceiver, which adopts the shared playlist, syncs it into the player
 * service and redraws the list. onStart binds both services and registers three receivers, and
 * onStop undoes each of these, so the two methods must stay paired. Player state broadcasts drive
 * the buttons, the seek bar and the blinking time label, and CacheSyncTask reconciles cache
 * entries with the playlist on a background thread.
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
import android.content.res.Resources;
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

import com.fenmeTia.qrbdgfhxhzfdg.AudioService.PlaybackState;
import com.fenmeTia.qrbdgfhxhzfdg.CacheItem.CacheState;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Is the click target for the transport buttons and for the adapter's row-click and context-menu
 * callbacks, so every user action on this screen arrives in one of this class's handlers.
 */
public class Audio320347 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Its onReceive ignores every broadcast, and onStart registers only the other three receivers.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			return;
		}
	}
	
	
/**
 * Holds -1 until onCreate looks up the app-name resource id. The share actions use it as fallback
 * text when there is no track to describe.
 */
int				appLabelId = -1;
private AudioServiceReceiver	audioServiceReceiver;
private SetRingtoneReceiver	ringtoneReceiver;
private PlaylistManagerReceiver	playlistReceiver;
	
/**
 * This field and pendingTrackIndex carry the chosen sound type (1 ringtone, 2 notification, 3
 * alarm) and the row position across the confirm dialog, the system settings screen and the
 * permission prompt. -1 in either means nothing is pending, and every path that ends the flow,
 * whether it is granted, denied or cancelled, resets both.
 */
private int			pendingRequestCode = -1;
private int			pendingTrackIndex = -1;

/**
 * The vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
 * onPrepareDialog reapplies it, so a rotation keeps the reader's place in a long description.
 */
int			trackInfoScrollY;
	
protected RecyclerView			trackList;
protected LinearLayoutManager	trackLayout;

private ImageButton	pauseButton;
private ImageButton	playButton;
private TextView		trackTitleView;
private SeekBar 		seekBar;
private TextView		currentTimeView;
private TextView		totalTimeView;
	
/**
 * The playlist this screen shows. It is replaced by the service's own instance when the two match
 * on connect, and by the manager's shared playlist on the LOADED and EXPANDED broadcasts.
 */
private Playlist		playlist;
private AudioService	audioService;
	
private AudioCacheService	cacheService;
private boolean				cacheBound;

/**
 * isNewBadHtml compares a stream URI against this value. When they are equal, the info dialog
 * skips the metadata fetch and shows empty metadata. The value is saved to and restored from the
 * instance state.
 */
volatile String		lastBadHtml;

private PlayerType					playerType = PlayerType.STREAM;
private MenuItem					refreshItem;
/**
 * refreshNeeded decides whether the options menu keeps its refresh item. refreshSpinning records a
 * spin request made before that item existed, so onCreateOptionsMenu can replay it.
 */
private boolean						refreshNeeded;
private boolean						refreshSpinning;
private Toast						toast = null;
private View						trackInfoView;
private CacheSyncTask				cacheSyncTask;
private String						statusText;
private CacheSyncTask				pendingServiceTask;

	

/**
 * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
 * whether onCreate loads the saved JSON, whether onStop saves it, and whether onRestart reloads or
 * re-expands.
 */
private boolean playlistExpandable;

/**
 * Both colors start as the same translucent white until applyToolbarTheme derives them from the
 * theme or the toolbar swatch. The shuffle and repeat icons switch between them to show on and
 * off.
 */
private int activeColor = 0xDFFFFFFF;
private int inactiveColor = 0xDFFFFFFF;
/**
 * On connect it reconciles the two playlists. If the service holds a non-empty matching list, the
 * activity adopts that instance so the service's index changes show in this list. If the service
 * holds no list or an empty one, it is given ours with autoplay off. A non-matching service list
 * is left alone. The seek bar and blinker are updated first, so a paused track blinks as soon as
 * the screen binds.
 */
private ServiceConnection playbackConnection = new ServiceConnection() {
	public final void onServiceConnected(final ComponentName component, final IBinder binder) {
		ServiceBinder serviceBinder = (ServiceBinder) binder;
		audioService = (AudioService) serviceBinder.serviceRef.get();
		playbackBound = true;
		
		updateSeekBar();
		if (audioService.getPlaybackState() == PlaybackState.Paused) {
			if (blinker != null) {
				blinker.start();
			}
		}
		if (playlist != null && audioService != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null && serviceList.size() != 0) {
				// After this assignment the activity and the service hold the same Playlist
				// object. Later changes to the index or the shuffle order made by either side are
				// then seen by the other without copying.
				if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
							
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceList);
					}
				}
			} else {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			}
			if (pendingPlayFirst) {
				playTrack(0);
				pendingPlayFirst = false;
			}
		}
				
		// Both icons read the persisted preferences, so they show the saved modes even when no
		// playlist has arrived yet.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	// Only the flag is cleared. audioService keeps its reference, and the null checks elsewhere do
	// not guard against a disconnected service.
	public final void onServiceDisconnected(final ComponentName component) {
		playbackBound = false;
	}
};

private boolean pendingPlayFirst;

/**
 * On connect it queues the cache data file on the service, then starts CacheSyncTask with a
 * back-reference to this activity. The task reads playlist, cacheService and audioService from
 * there on its background thread. The task reference is kept so onStop can cancel it.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
	public final void onServiceConnected(final ComponentName component, final IBinder binder) {
		ServiceBinder serviceBinder = (ServiceBinder) binder;
		cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
		cacheBound = true;
		cacheService.queueFile("Audio320347_cache.dat");
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio320347.this;
		cacheSyncTask.execute();
	}
	
	public final void onServiceDisconnected(final ComponentName component) {
		cacheBound = false;
		if (pendingServiceTask != null) {
			pendingServiceTask = null;
		}
	}
};

private int					toolbarColor;
	
/**
 * These flags gate which context-menu entries are added. onContextItemSelected checks the same
 * flag again, so a menu item can't run an action that is switched off.
 */
private			boolean		ringtoneAllowed = false;
private			boolean		notificationAllowed = false;
private			boolean		alarmAllowed = false;
private			boolean		shareAllowed = false;
	
/**
 * When true, the options menu pins the share item to the toolbar with an icon. Otherwise the item
 * is removed.
 */
private			boolean		shareVisible = false;

/**
 * Each blinker tick applies the current flag and then flips it. Starting from false, the first
 * tick hides the time and the next one shows it. Code that stops the blinker forces the label
 * visible, because it may have stopped on a hidden tick.
 */
private			boolean		blinkVisible = false;
private Blinker	blinker = new Blinker(new Runnable() { public final void run() {
	if (currentTimeView != null) {
		if (blinkVisible) {
			currentTimeView.setVisibility(View.VISIBLE);
		} else {
			currentTimeView.setVisibility(View.INVISIBLE);
		}
		blinkVisible = !blinkVisible;
	}
}});

/**
 * Created when the activity is constructed, on the main thread. Info-task callbacks post their
 * dialog work through it so the work runs on the UI thread.
 */
private final Handler	uiHandler = new Handler();

/**
 * Builds the share text from the item's metadata, taking each part only if it is non-empty. For
 * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and with only
 * an album "X" the result is "Song (X)". A shareable item also gets its URI appended after a
 * space. Without a title the URI alone is used, and with neither an empty string goes into the
 * listening_to format.
 */
private String describeTrack(final AudioItem audioItem) {
	String text = "";
	if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
		String title = audioItem.title;
		String artist = audioItem.artist;
		String album = audioItem.album;
		String year = audioItem.year;

		text = title;
		boolean hasArtist = (artist != null && artist.length() > 0);
		boolean hasAlbum = (album != null && album.length() > 0);
		boolean hasYear = (year != null && year.length() > 0);
		if (hasArtist || hasAlbum || hasYear) {
			text = title + " (";
			if (hasArtist) {
				text += artist;
				if (hasAlbum) {
					text += ", " + album;
				}
				if (hasYear) {
					text += ", " + year;
				}
			} else if (hasAlbum) {
				text += album;
				if (hasYear) {
					text += ", " + year;
				}
			} else if (hasYear) {
				text += year;
			}
			text += ")";
		}
		if (audioItem.isShareable()) {
			if (text.length() > 0) {
				text += " ";
			}
			text += audioItem.uri;
		}
	} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
		text = audioItem.uri;
	}
	return getString(R.string.listening_to, text);
}
	
/**
 * The pending fields are set first because the dialog buttons and onRequestPermissionsResult run
 * later and read them. Without storage permission, the method either explains and then asks, or
 * asks directly; the answer lands in onRequestPermissionsResult under the same code. With
 * permission it maps codes 1–3 to a RingtoneManager type and starts the service at once. Any other
 * code starts nothing but still clears the pending values.
 */
private void setSoundWithPermission(final int requestCode, final int trackIndex) {
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingRequestCode is used instead of the method argument
								// because this runs later, when the dialog is answered. It holds
								// the same value unless another request overwrote it in the
								// meantime.
								ActivityCompat.requestPermissions(Audio320347.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
		} else {
			ActivityCompat.requestPermissions(Audio320347.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		}
	} else {
		switch (requestCode) {
			case 1: {
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
}
	
/**
 * Asks the manager service to load the saved JSON playlist and passes the maximum age through
 * unchanged. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
 * PlaylistManagerReceiver.
 */
private void loadPlaylist(final long maxAgeMillisecs) {
	Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.LOAD", null, this, Audio320347_PlaylistManager.class);
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320347_playlist.json");
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	startService(intent);
}

AudioItem	trackInfoItem;
TrackInfoTask	infoTask;
String	trackInfoTitle;
String	trackInfoAlbum;
String	trackInfoArtist;
String	trackInfoYear;
String	trackInfoShoutcast;
String	trackInfoDescription;

boolean showingTrackInfo;
/**
 * Info listeners may call this off the UI thread, so the dialog work is posted to uiHandler.
 * infoTask and trackInfoItem are cleared at once, so a progress-dialog cancel or an instance save
 * no longer treats a fetch as running. The metadata is compared by reference with
 * TrackMetadata.empty(). Only a real result adds the song title below the item title after two
 * line separators, and adds the five-line listener and bitrate block.
 */
void showTrackInfo(final AudioItem assetItem, final TrackMetadata metadata) {
	infoTask = null;
	trackInfoItem = null;
	if (uiHandler != null) {
		Runnable r = new Runnable() { public final void run() {
			Audio320347.this.removeDialog(DIALOG_PROGRESS);
			String shoutcast = "";
			if (metadata != null && metadata != TrackMetadata.empty()) {
				String lineSep = System.getProperty("line.separator");
				Audio320347.this.trackInfoTitle = (metadata.getSongTitle().length() > 0 ? (assetItem.title + lineSep + lineSep + metadata.getSongTitle()) : assetItem.title);
				shoutcast = Audio320347.this.getString((metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSep +
						Audio320347.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
						Audio320347.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
						Audio320347.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
						Audio320347.this.getString(R.string.metadata_bitrate, metadata.bitrate);
			} else {
				// Artist, album and year are always blanked here, so onPrepareDialog hides those
				// three sections whatever the item holds.
				Audio320347.this.trackInfoTitle = assetItem.title;
			}
			Audio320347.this.trackInfoShoutcast = shoutcast;
			Audio320347.this.trackInfoArtist = "";
			Audio320347.this.trackInfoAlbum = "";
			Audio320347.this.trackInfoYear = "";
			Audio320347.this.trackInfoDescription = assetItem.description;
			
			Audio320347.this.trackInfoScrollY = 0;
			// The flag must be set before showDialog, because onPrepareDialog fills the views only
			// while showingTrackInfo is true.
			Audio320347.this.showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
			Audio320347.this.isNewBadHtml(assetItem.uri);
		}};
		uiHandler.post(r);
	}
}

/**
 * The same click listener serves both buttons, so each caller's listener switches on `which`. The
 * cancel listener handles the back key and touches outside the dialog.
 */
private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
	new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(getString(android.R.string.ok), onClickListener)
		.setNegativeButton(getString(android.R.string.cancel), onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
}
	
/**
 * Exactly one of play and pause is visible. Pause shows only when the service is playing and its
 * playlist matches ours, so while the service plays another list this screen offers play. Both
 * views are looked up lazily because onStop and playTrack may have dropped the cached references.
 */
private void updatePlayPauseButtons(final boolean isPlaying) {
	boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
		if (isPlayingThisPlaylist) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (isPlayingThisPlaylist) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}

/**
 * Returns false for a null link and for the link already stored in lastBadHtml, and true
 * otherwise.
 */
private boolean isNewBadHtml(final String link) {
	return (link != null && !link.equals(lastBadHtml));
}

/**
 * One Toast is reused, so rapid shuffle or repeat toggles replace the text instead of queuing
 * several toasts. Null and empty messages are ignored.
 */
private void showToast(final String message) {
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
	
/**
 * OK opens the system write-settings screen for this package. Its result comes back to
 * onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which resumes the flow from the
 * pending fields. Cancel and back clear them.
 */
private void requestWriteSettingsForSound(final int requestCode, final int trackIndex) {
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
}
	
/**
 * Set when bindService has been called but no connection has been reported yet. onStart then does
 * not bind twice, and onStop still unbinds a binding that never connected.
 */
private			boolean	bindRequested = false;
/**
 * Caches the view lookup in totalTimeView. A missing view makes the call do nothing.
 */
private void setTotalTime(final String totalTime) {
	if (totalTimeView == null) {
		totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(totalTime);
	}
}
	
/**
 * A textColor of -1 means the caller has no swatch color, so the toolbar theme's primary color is
 * used if that theme attribute resolves. The inactive color is derived from the active one and
 * stays equal to it when the theme can't be resolved. Controls and labels get the active color.
 * Shuffle and repeat start at the inactive color, and updateShuffleIcon and updateRepeatIcon
 * brighten them when their modes are on.
 */
private void applyToolbarTheme(final int textColor) {
	if (textColor == -1) {
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
		}
	} else {
		activeColor = textColor;
	}
	inactiveColor = activeColor;
	final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (themeId != 0) {
		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
	}
	ImageView playView = (ImageView) findViewById(R.id.play);
	if (playView != null) {
		playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseView = (ImageView) findViewById(R.id.pause);
	if (pauseView != null) {
		pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	TextView trackTitleView = (TextView) findViewById(R.id.track_title);
	if (trackTitleView != null) {
		trackTitleView.setTextColor(activeColor);
	}
	TextView currentTimeView = (TextView) findViewById(R.id.time_current);
	if (currentTimeView != null) {
		currentTimeView.setTextColor(activeColor);
	}
	ImageView prevView = (ImageView) findViewById(R.id.prev);
	if (prevView != null) {
		prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextView = (ImageView) findViewById(R.id.next);
	if (nextView != null) {
		nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
	if (shuffleView != null) {
		shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeatView != null) {
		repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	TextView totalTimeView = (TextView) findViewById(R.id.time_total);
	if (totalTimeView != null) {
		totalTimeView.setTextColor(activeColor);
	}
}

/**
 * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
 * valid, that the track is not a live stream, and that a ringtone is set only on a device with
 * telephony. Each failure shows a long toast instead of starting the service. The three extras are
 * all SetRingtoneService gets, so the folder must accompany the item.
 */
private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
}

private void setCurrentTime(final String currentTime) {
	if (currentTimeView == null) {
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(currentTime);
	}
}
	
/**
 * The current index is set before anything else, so the adapter highlights the row even when no
 * service is connected yet. Our playlist is handed to the service, and a play intent carries the
 * row index. trackTitleView is dropped so the next updateSeekBar, which sets the title only when
 * that reference is null, pulls the now-playing text from the service. If not bound yet, the same
 * intent is used to bind.
 */
private void playTrack(final int trackIndex) {
	if (playlist != null) {
		playlist.setCurrentIndex(trackIndex);
	}
			
	PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
	AudioItem selectedItem = null;
	// If the adapter has no item at this index, or the service is null, nothing is sent, but the
	// playlist index has already moved.
	if (playlistAdapter != null) {
		selectedItem = playlistAdapter.getItem(trackIndex);
	}
	if (selectedItem != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		// Send the intent to start playback
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", trackIndex);
		startService(intent);
				
		trackTitleView = null;
		if (!playbackBound) {
			bindRequested = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
}
	
/**
 * Always returns "audio_event". Every caller discards the value.
 */
private static String getEventName() {
	return "Audio".toLowerCase() + "_event";
}

/**
 * Maps a RingtoneManager type to its display label for toasts. Any other type throws
 * IllegalArgumentException.
 */
private String getTypeName(final int ringtoneType) {
	int messageIdRes;
	switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			messageIdRes = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			messageIdRes = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			messageIdRes = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	return getString(messageIdRes);
}
	
/**
 * statusText keeps the text so it can be saved across rotation and so the Stopped and now-playing
 * handlers can compare it with the no_track string.
 */
private void setTrackTitle(final String trackTitle) {
	statusText = trackTitle;
	if (trackTitleView == null) {
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
		trackTitleView.setText(trackTitle);
	}
}

/**
 * Builds an empty expander carrying the playlist id, the current modes and this class name, and
 * places it in the manager's static shared slot before starting the EXPAND service. The service
 * reads it from there, so the order matters. The resource-array extras tell the service which
 * tracks to expand, and SAVE_AFTER_EXPANDING asks it to write the JSON file afterwards. The
 * refresh spin started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
 */
private void expandPlaylist() {
	Intent intent = new Intent(
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(),
			Audio320347_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.playlistId = "Audio320347/playlist_800052_703316_320347";
	builder.source = PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.className = getClass().getName();
	Audio320347_PlaylistManager.setSharedPlaylist(builder.build());
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320347_track_files);
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320347_track_titles);
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320347_track_descriptions);
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320347_track_types);
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320347_playlist.json");
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
			
	startRefreshSpin();
}

/**
 * Creates the adapter on the first call and afterwards only swaps its playlist, so the
 * RecyclerView keeps the same adapter. It scrolls back to the row saved by saveScrollPosition.
 * pendingPlayFirst plays the first track only when the service is stopped, or paused on a
 * different list. The flag is cleared only once both the playlist and the service exist, so a call
 * made before binding leaves it for a later call.
 */
private void refreshTrackList() {
	if (trackList == null) { return; }
	if (trackList.getAdapter() == null) {
		trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320347));
	} else {
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setPlaylist(playlist);
		}
	}
	SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	if (settings != null) {
		int lastIndex = settings.getInt("listIndex", 0);
		if (trackLayout != null) {
			trackLayout.scrollToPosition(lastIndex);
		}
	}
	if (pendingPlayFirst) {
		if (playlist != null && audioService != null) {
			boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(0);
			}
			pendingPlayFirst = false;
		}
	}
}

/**
 * A named preferences file for the shuffle and repeat modes, separate from the per-activity
 * getPreferences file that holds the scroll position and player state.
 */
private SharedPreferences getAppPreferences() {
	final String PREFS_NAME = "com.fenmeTia.qrbdgfhxhzfdg.AudioActivity";
	return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
}
	
/**
 * Because getString gets OFF as its default, the mode is non-null whenever the preferences object
 * exists. The playlist and service fallbacks are reached only when the preferences are null. An
 * unknown stored name makes valueOf throw IllegalArgumentException.
 */
private RepeatMode getRepeatMode() {
	RepeatMode repeatMode = null;
	SharedPreferences appPrefs = getAppPreferences();
	if (appPrefs != null) {
		repeatMode = RepeatMode.valueOf(
				appPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	if (repeatMode == null) {
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		repeatMode = RepeatMode.OFF;
	}
	return repeatMode;
}
	
/**
 * Follows the same rules as getRepeatMode, with SEQUENTIAL as the stored default and the final
 * fallback.
 */
private ShuffleMode getShuffleMode() {
	ShuffleMode shuffleMode = null;
	SharedPreferences appPrefs = getAppPreferences();
	if (appPrefs != null) {
		shuffleMode = ShuffleMode.valueOf(
				appPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	}
	if (shuffleMode == null) {
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		shuffleMode = ShuffleMode.SEQUENTIAL;
	}
	return shuffleMode;
}

/**
 * Stores the first fully visible row, using 0 when there is none, for example when the list is
 * empty or one row is taller than the screen. It also stores the playlist's playback state name
 * and current index. commit writes synchronously, so the values are on disk before onPause
 * returns.
 */
private void saveScrollPosition() {
	if (trackLayout != null) {
		int firstPosition = trackLayout.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == RecyclerView.NO_POSITION) {
			firstPosition = 0;
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}

private boolean playbackBound = false;

/**
 * True means only that the service's playlist matches ours, not that audio is playing. Callers
 * combine it with isPlaying or the playback state.
 */
private boolean isPlayingThisPlaylist() {
	return (audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist()));
}
	
/**
 * From Android 6.0 (API 23) writing system settings needs the user's grant, checked with
 * Settings.System.canWrite. Earlier versions report true.
 */
private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	} else {
		return true;
	}
}
	
/**
 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, which hides
 * the ringtone entry and rejects ringtone requests on such devices.
 */
private boolean isPhone() {
	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

/**
 * With the menu item present, its action view is expanded now. Otherwise the request is remembered
 * in refreshSpinning for onCreateOptionsMenu to replay once the menu is built.
 */
private void startRefreshSpin() {
	if (refreshItem != null) {
		MenuItemCompat.expandActionView(refreshItem);
		refreshSpinning = false;
	} else {
		refreshSpinning = true;
	}
}
/**
 * Also clears refreshSpinning when the menu item is absent, so a later menu build does not restart
 * a spin that was already cancelled.
 */
void stopRefreshSpin() {
	if (refreshItem != null) {
		MenuItemCompat.collapseActionView(refreshItem);
	}
	refreshSpinning = false;
}

/**
 * Reschedules itself on the seek bar every 1000 ms while the service is playing. The loop ends on
 * the first tick after playback stops. A position of -1 means unknown and shows "0:00".
 */
private Runnable progressUpdater = new Runnable() { public final void run() {
	if (audioService != null) {
		if (seekBar != null) {
			final int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}
}};

/**
 * The seek bar is looked up again on every call because onStop drops the reference. It is enabled
 * only while the service plays this playlist. When the track is prepared, the bar's maximum is the
 * duration, and both labels show "0:00" for an unknown -1 value. The title comes from the service
 * only when trackTitleView is null. The progress loop starts only while playing.
 */
private void updateSeekBar() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null) {
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int currentPosition = audioService.getPosition();
				String currentPositionString = "0:00";
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentPositionString = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentPositionString);
				final int duration = audioService.getDuration();
				String durationString = "0:00";
				if (duration != -1) {
					durationString = TimeFormatter.format(duration);
				}
				setTotalTime(durationString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags seek, and only when the service is on this playlist. The
					// time label follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				public final void onStartTrackingTouch(final SeekBar seekBar) {}
				public final void onStopTrackingTouch(final SeekBar seekBar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}
}

/**
 * The playlist is placed in the shared slot before the SAVE intent starts, because the service
 * reads it from there. PLAYLIST_SAVED is the broadcast that answers.
 */
private void savePlaylist() {
	Intent intent = new Intent(
			"com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.action.SAVE",
			null, this,
			Audio320347_PlaylistManager.class);
	intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320347_playlist.json");
	Audio320347_PlaylistManager.setSharedPlaylist(playlist);
	startService(intent);
}
	
/**
 * SHUFFLE only recolors the existing drawable. SEQUENTIAL and every other value reset the drawable
 * and use the inactive color.
 */
private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
	ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffleView != null) {
		switch (shuffleMode) {
			case SHUFFLE: {
				shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL: {
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
}

/**
 * Our list is reshuffled when switching to SHUFFLE. The service's list is reshuffled only when it
 * is absent from ours or its order differs, so a service list already in the same order is not
 * shuffled a second time. The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads on
 * the next launch.
 */
private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}
	Playlist serviceList = null;
	if (audioService != null) {
		serviceList = audioService.getPlaylist();
	}
	if (serviceList != null) {
		serviceList.shuffleMode = shuffleMode;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
				serviceList.shuffle();
			}
		}
	}
	updateShuffleIcon(shuffleMode);
	SharedPreferences appPrefs = getAppPreferences();
	if (appPrefs != null) {
		SharedPreferences.Editor edit = appPrefs.edit();
		if (edit != null) {
			edit.putString("PLAYLIST_MODE", shuffleMode.name());
			edit.commit();
		}
	}
	if (message != null && message.length() > 0) {
		showToast(message);
	}
}
	
/**
 * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable and
 * differ only in color, so the color is the only visual difference between them.
 */
private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
	ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
	if (repeatView != null) {
		switch (repeatMode) {
			case ONE_TRACK: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case OFF: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
}

/**
 * The service is updated first so the next track change uses the new mode. The mode is then
 * persisted under REPEAT_MODE for getRepeatMode.
 */
private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}
	updateRepeatIcon(repeatMode);
	SharedPreferences appPrefs = getAppPreferences();
	if (appPrefs != null) {
		SharedPreferences.Editor edit = appPrefs.edit();
		if (edit != null) {
			edit.putString("REPEAT_MODE", repeatMode.name());
			edit.commit();
		}
	}
	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

/**
 * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
 * different, non-matching list, the method returns without changing anything. Otherwise the
 * current track is carried over. The service list's index is trusted only if it points at the item
 * the service is playing; if not, that item is looked up in the new list by identity, then by URI.
 * For example, if the service is playing the item that sits at position 5 in the new list, the new
 * index becomes 5.
 */
private void syncServicePlaylist(final Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			if (serviceList != newPlaylist) {
				// Attempt to merge the current service playlist with the new one
				if (!serviceList.matches(newPlaylist)) {
					return;
				}
				// Transplant the current track
				int currentTrack = serviceList.getCurrentIndex();
				// Get current track based on service in case track index doesn't match item
				if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack),
						audioService.getCurrentItem())) {
					AudioItem currentServiceItem = audioService.getCurrentItem();
					if (currentServiceItem != null) {
						currentTrack = newPlaylist.indexOf(currentServiceItem);
						if (currentTrack == -1) {
							// New track may have different ID but same URL
							currentTrack = newPlaylist.indexOfUri(currentServiceItem.uri);
						}
					} else {
						currentTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// Copying the state keeps the list's row markers in step with what the service is
			// actually doing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// Runs also when the service had no playlist, so a service that was empty simply receives
		// the new one.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}
}

/**
 * Codes 1–3 are matched both by the switch in setSoundWithPermission and by
 * onRequestPermissionsResult, so they must keep these values.
 */
private static final int REQUEST_CODE_RING_PERMISSION = 1;
private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
private static final int REQUEST_CODE_ALARM_PERMISSION = 3;

private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

/**
 * Used as menu group ids, while each item's id carries the row position. onContextItemSelected
 * depends on that split.
 */
private static final int CONTEXT_MENU_RINGTONE = 1;
private static final int CONTEXT_MENU_NOTIFICATION = 2;
private static final int CONTEXT_MENU_ALARM = 3;
private static final int CONTEXT_MENU_SHARE = 4;
private static final int CONTEXT_MENU_INFO = 6;
private static final int CONTEXT_MENU_DOWNLOAD = 11;
private static final int CONTEXT_MENU_PLAY_LATER = 12;
private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
private static final int CONTEXT_MENU_SELECT_TRACK = 14;
private static final int CONTEXT_MENU_PLAY_TRACK = 15;
private static final int CONTEXT_MENU_PAUSE = 16;
private static final int CONTEXT_MENU_STOP = 17;
private static final int CONTEXT_MENU_RESTART_TRACK = 18;
private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

/**
 * Ids for the showDialog, onCreateDialog and onPrepareDialog lifecycle.
 */
private static final int DIALOG_TRACK_INFO = 2;
private			static final int DIALOG_PROGRESS = 3;

private static boolean initialized = true;
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
/**
 * Negative positions, such as an unattached adapter position, are ignored.
 */
@Override
public final void onItemClick(final int position) {
	if (position < 0) {
		return;
	}
	playTrack(position);
	getEventName();
	getActivityTitleForAnalytics();
}

/**
 * Every entry uses the action as its group and the row position as its item id. The cache entries
 * appear only for cacheable, non-live items while the cache service is bound. Which one appears
 * depends on the cached state: cancel while downloading, delete when saved, otherwise download.
 */
@Override
public final void onCreateContextMenu(final ContextMenu menu, final int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
		final AudioItem assetItem = playlist.getItem(position);
		if (assetItem != null) {
			menu.setHeaderTitle(assetItem.title);
			menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (isPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		if (assetItem != null && assetItem.isCacheable() && !assetItem.type.isLiveStream() && cacheBound && cacheService != null) {
			CacheItem cacheItem = cacheService.getItem(assetItem.uri);
			if (cacheItem.state == CacheState.DOWNLOADING) {
				menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.saved) {
				menu.add(CONTEXT_MENU_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(CONTEXT_MENU_PLAY_LATER, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio320347_activity_title);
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
	final Resources res = getResources();
	final String[] nameIds = res.getStringArray(R.array.activity_000_classes);
	return nameIds;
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

/**
 * When the user returns from the write-settings screen, a grant resumes setSoundWithPermission
 * with the remembered values, which then checks the storage permission. A refusal clears them.
 */
@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
	switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
	}
	super.onActivityResult(requestCode, resultCode, intent);
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

/**
 * Play hands our playlist to the service and starts it at our current index, or 0 without a list.
 * Prev and next go to the service when it is on this list, and otherwise move only our local index
 * and redraw the rows. Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK,
 * ALL_TRACKS and back to OFF.
 */
@Override
public void onClick(final View view) {
	if (view != null) {
		final int viewId = view.getId();
		Intent intent = null;
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Tell our service to play the current track
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
						
				// Send the intent to start playback
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(intent);
						
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
}

/**
 * The item id is the row position, and -1 is passed to the superclass. For info, the item is
 * stored and only the progress dialog is shown; onPrepareDialog starts the fetch. Download and
 * play-later differ only in the autoplay flag, and they fall back to an intent when the cache
 * service is unbound. Restart seeks to 0 only for the service's current track, and always resets
 * the cached progress when a cache service exists. Pause and stop act only on the service's
 * current track of this list.
 */
@Override
public boolean onContextItemSelected(final MenuItem item) {
	final int position = item.getItemId();
	AudioItem assetItem = null;
	if (position != -1) {
		Intent intent = null;
		int messageIdRes = 0;
		switch (item.getGroupId()) {
			case CONTEXT_MENU_INFO: {
				if (playlist != null) {
					assetItem = playlist.getItem(position);
					if (assetItem != null) {
						assetItem.type.isLiveStream();
						trackInfoItem = assetItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			case CONTEXT_MENU_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_RING_PERMISSION, position);
					} else {
						requestWriteSettingsForSound(REQUEST_CODE_RING_PERMISSION, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettingsForSound(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_ALARM_PERMISSION, position);
					} else {
						requestWriteSettingsForSound(REQUEST_CODE_ALARM_PERMISSION, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_SHARE: {
				if (shareAllowed) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String selectedItem = describeTrack(audioItem);
							if (selectedItem.length() == 0) {
								// Use the app name for sharing if there is no current track to share
								selectedItem = getString(R.string.listening_to, ResourceUtils.getAppName(this, appLabelId));
							}
							// The text/plain ACTION_SEND intent lets the system offer every app
							// that accepts shared text.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/" + "plain");
							intent.putExtra(Intent.EXTRA_TEXT, selectedItem);
						} else {
							messageIdRes = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageIdRes, Toast.LENGTH_LONG).show();
						}
					} else {
						messageIdRes = R.string.error_no_playlist;
						Toast.makeText(this, messageIdRes, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					assetItem = playlist.getItem(position);
				}
				if (assetItem != null) {
					// Indicate this item is next in a queue of items to download and play
					if (assetItem.isCacheable()) {
						if (!assetItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(assetItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
										assetItem.uri);
								downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_PLAY_LATER: {
				if (playlist != null) {
					assetItem = playlist.getItem(position);
				}
				if (assetItem != null) {
					// Indicate this item will be downloaded for playing later
					if (assetItem.isCacheable()) {
						if (!assetItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(assetItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
										assetItem.uri);
								downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					assetItem = playlist.getItem(position);
					if (assetItem != null) {
						cacheService.cancelDownload(assetItem.uri);
					}
				}
				break;
			}
			case CONTEXT_MENU_REMOVE_FROM_CACHE: {
				if (playlist != null) {
					assetItem = playlist.getItem(position);
				}
				if (assetItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(assetItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI",
								assetItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}
			// refresh is set only when something changed, so the rows are redrawn only after a
			// seek or a progress reset.
			case CONTEXT_MENU_RESTART_TRACK: {
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_SELECT_TRACK:
			case CONTEXT_MENU_PLAY_TRACK: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	} else {
		return super.onContextItemSelected(item);
	}
	return true;
}
	
/**
 * Inflates the transport controls from a ViewStub, wires the buttons, sets up the list and
 * restores the saved fields. When the manager is not already loading, an expandable playlist is
 * loaded from the saved JSON, and any other playlist is built directly from the resource arrays.
 * When the manager is busy, its pending broadcast will deliver the list, so only flags are set and
 * the spin resumes if it is expanding.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Audio320347_activity_title);
	final ViewStub vc = (ViewStub) findViewById(R.id.music_controls);
	if (vc != null) {
		vc.setLayoutResource(R.layout.music_controls);
		// View.NO_ID lets the inflated root keep the id given in its own layout.
		vc.setInflatedId(View.NO_ID);
		if (vc.inflate() == null) {
			vc.setVisibility(View.GONE);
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
	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		shuffleIndicator.setOnClickListener(this);
	}
	ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		repeatIndicator.setOnClickListener(this);
	}
	trackList = (RecyclerView) findViewById(R.id.recycler);
	// Row changes do not resize the RecyclerView itself, so it can skip a full layout pass when
	// items change.
	trackList.setHasFixedSize(true);
	trackLayout = new LinearLayoutManager(this);
	trackList.setLayoutManager(trackLayout);
	if (appLabelId == -1) {
		appLabelId = ResourceUtils.getAppNameResId(this);
	}
	// True when the track-info dialog was open, or a fetch was pending, at the moment the state
	// was saved.
	boolean restoringTrackInfo = false;
	if (savedInstanceState != null) {
		restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = restoringTrackInfo;
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if (trackInfoItem != null) {
			restoringTrackInfo = true;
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
		refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	pendingPlayFirst = false;
	boolean needLoad = !Audio320347_PlaylistManager.isLoading(this);
	if (needLoad) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio320347_track_types, R.array.Audio320347_track_files);
		if (playlistExpandable) {
			refreshNeeded = true;
			// The usual maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When the
			// track-info dialog is being restored, 0 is passed instead.
			loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000) : 0);
		} else {
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			builder.playlistId = "Audio320347/playlist_800052_703316_320347";
			builder = builder.fromResources(this, R.array.Audio320347_track_files,
					R.array.Audio320347_track_titles,
					R.array.Audio320347_track_descriptions,
					R.array.Audio320347_track_types);
			builder.source = PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.className = getClass().getName();
			playlist = builder.build();
			refreshTrackList();
		}
	} else {
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320347_track_types, R.array.Audio320347_track_files);
			// With no saved state, refreshNeeded follows whether the list is expandable, so the
			// refresh menu item exists only for expandable lists.
			refreshNeeded = playlistExpandable;
		}
		if (Audio320347_PlaylistManager.isExpanding(this)) {
			startRefreshSpin();
		}
	}
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, adLayout);
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		// Only stored in lastRotation.
		lastRotation = display.getRotation();
	}
	// -1 means no swatch color yet. onToolbarSwatchReady applies the real colors later.
	applyToolbarTheme(-1);
}

/**
 * The track-info view is kept in trackInfoView, which onPrepareDialog fills and
 * onSaveInstanceState reads. OK and cancel both clear showingTrackInfo, so the dialog is not
 * reopened after a rotation. The progress dialog's cancel stops a running info task and removes
 * the dialog, so the next showDialog builds it again and onPrepareDialog starts a new fetch.
 */
@Override
protected Dialog onCreateDialog(final int dialogId) {
	Dialog dialog = null;
	switch (dialogId) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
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
			break;
		}
		case DIALOG_PROGRESS: {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						Audio320347.this.removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(dialogId);
			break;
		}
	}
	return dialog;
}


/**
 * The share item is pinned to the toolbar or removed according to shareVisible. The refresh item
 * is kept only when refreshNeeded, and a spin requested before the menu existed is replayed here.
 */
@Override
public boolean onCreateOptionsMenu(final Menu menu) {
	final MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	if (shareVisible) {
		MenuItem menuItem = menu.findItem(R.id.share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}
	if (refreshNeeded) {
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshSpinning) {
			startRefreshSpin();
		}
	} else {
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, adLayout);
}

/**
 * Stops the blinker and cancels any info fetch so no callback reaches a destroyed activity. The
 * service reference is dropped as well.
 */
@Override
protected void onDestroy() {
	super.onDestroy();
	blinker.stop();
	if (infoTask != null) {
		infoTask.cancel(true);
		infoTask = null;
	}
	trackInfoItem = null;
	audioService = null;
}

/**
 * goto_current_track always reports that there is no current track. Share uses the service's
 * now-playing text when it is prepared, skipping the no_track placeholder and adding the URI if
 * shareable. Otherwise it describes our current item, and otherwise it falls back to the app name.
 * The shuffle items report unhandled, so the superclass still sees them. The repeat items act only
 * when a playlist exists.
 */
@Override
public boolean onOptionsItemSelected(final MenuItem item) {
	boolean handled = false;
	int messageIdRes = 0;
	switch (item.getItemId()) {
		case R.id.goto_current_track: {
			messageIdRes = R.string.no_current_track;
			Toast.makeText(this, messageIdRes, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.share: {
			String selectedItem = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null) {
					if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						selectedItem = getString(R.string.listening_to, title);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (selectedItem.length() > 0) {
						selectedItem += " ";
					}
					selectedItem += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				selectedItem = describeTrack(playlist.getCurrentItem());
			}
			if (selectedItem.length() == 0) {
				// Use the app name for sharing if there is no current track to share
				selectedItem = getString(R.string.listening_to, ResourceUtils.getAppName(this, appLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/" + "plain");
			intent.putExtra(Intent.EXTRA_TEXT, selectedItem);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				// Tell our service to stop
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		default: {
			handled = false;
		}
	}
	if (handled == false) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	return true;
}

private int lastRotation = -1;
/**
 * Saving here lets refreshTrackList scroll back after the activity is recreated.
 */
@Override
protected void onPause() {
	super.onPause();
	saveScrollPosition();
	retainingInstance = false;
}

/**
 * For track info, each section (artist, album, year, shoutcast, description) is shown with its
 * heading and divider only when its text is non-empty. The description scroll is applied in a
 * posted runnable so the text is laid out before scrollTo runs. For progress, the fetch matching
 * the item's kind is started. Each result reaches showTrackInfo through a listener, and a missing
 * item goes to the error task instead.
 */
@Override
protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
	super.onPrepareDialog(dialogId, dialog);
	switch (dialogId) {
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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

			}
			break;
		}
		case DIALOG_PROGRESS: {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml skips the network fetch and shows the
					// dialog at once with empty metadata.
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackInfoListener callback = new Audio320347MetadataListener(this, audioItem);
						infoTask = new StreamMetadataTask(callback);
						infoTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoListener callback = new Audio320347TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						infoTask = new AssetInfoTask(callback);
						try {
							String fileName = audioItem.uri;
							// Assets are opened relative to the playlist folder, so folder "audio"
							// and URI "a.mp3" open "audio/a.mp3". An empty or null folder uses the
							// URI as it is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								fileName = playlist.folder + "/" + fileName;
							}
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (final IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio320347ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						infoTask = new StreamInfoTask(callback);
						infoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Audio320347TrackInfoErrorTask(this));
				}
			}
			break;
		}
		default: {
			break;
		}
	}
}

/**
 * Ticks the submenu entries that match the persisted modes. Repeat falls back to the off entry for
 * any mode not listed.
 */
@Override
public boolean onPrepareOptionsMenu(final Menu menu) {
	final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleItem != null) {
		SubMenu subMenu = shuffleItem.getSubMenu();
		if (subMenu != null) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			int idRes = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			MenuItem item = subMenu.findItem(idRes);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
	final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	if (repeatItem != null) {
		SubMenu subMenu = repeatItem.getSubMenu();
		if (subMenu != null) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			int idRes = R.id.repeat_mode_off;
			switch (repeatMode) {
				case ONE_TRACK: {
					idRes = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					idRes = R.id.repeat_mode_all;
					break;
				}
			}
			MenuItem item = subMenu.findItem(idRes);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Each granted code starts the service for pendingTrackIndex. The pending values are cleared
 * afterwards in every case, including a denial and an unrelated code.
 */
@Override
public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	switch (requestCode) {
		case REQUEST_CODE_RING_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_CODE_NOTIFICATION_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_CODE_ALARM_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
}

/**
 * Runs only for expandable lists. If the manager's stored status is EXPANDED, the list is expanded
 * again; if it is SAVED, it is reloaded with a one-day maximum age. Other statuses do nothing.
 */
@Override
protected void onRestart() {
	super.onRestart();
	if (playlistExpandable) {
		AdManager.refresh();
		PlaylistStatus pStatus = Audio320347_PlaylistManager.readStatus(this);
		if (pStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (pStatus == PlaylistStatus.SAVED) {
			loadPlaylist(24 * 60 * 60 * 1000);
		}
	}
}

private boolean retainingInstance;
@Override
protected void onResume() {
	super.onResume();
	
}

@Override
protected void onRestoreInstanceState(final Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Sets retainingInstance before delegating. onPause resets it to false.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
	Object instance = null;
	retainingInstance = true;
	instance = super.onRetainCustomNonConfigurationInstance();
	return instance;
}
	
/**
 * trackInfoItem is saved only while a fetch is pending, which lets onCreate treat the dialog as
 * being restored. The scroll offset is read live from the open dialog.
 */
@Override
public void onSaveInstanceState(final Bundle outState) {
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

	outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
	outState.putBoolean("NeedRefreshAction", refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

/**
 * The player is bound with a START intent, and bindRequested prevents a second bind before the
 * connection callback. The return value of the cache bind is stored, so a failed bind is not
 * unbound in onStop. Each receiver is registered only when its field is null, and onStop nulls it
 * again.
 */
@Override
protected void onStart() {
	super.onStart();
	playerType = PodcastPreferences.getPlayerType(this);
			
	if (!playbackBound && !bindRequested) {
		// Connect to the playback service
		bindRequested = true;
		final Intent startPlaybackIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START",
				null, this, AudioService.class);
		startPlaybackIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
		bindService(startPlaybackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	}
	if (!cacheBound) {
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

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
	if (ringtoneReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null) {
			registerReceiver(ringtoneReceiver, intentFilter);
		}
	}
	if (playlistReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null) {
			registerReceiver(playlistReceiver, intentFilter);
		}
	}
	updateSeekBar();
}

/**
 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds and
 * unregisters everything onStart set up, and drops the cached views so the next onStart finds them
 * again. The spin is stopped because the EXPANDED broadcast that would end it can't arrive while
 * the receiver is unregistered.
 */
@Override
protected void onStop() {
	super.onStop();
	if (playlistExpandable && !Audio320347_PlaylistManager.isSaving(this)) {
		savePlaylist();
	}
	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	if (playbackBound || bindRequested) {
		unbindService(playbackConnection);
		playbackBound = false;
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
	stopRefreshSpin();
}

/**
 * -1 means no window color, so only the text colors are reapplied. Otherwise the controls bar gets
 * the toolbar color first.
 */
@Override
protected void onToolbarSwatchReady(int windowColor, int textColor) {
	if (windowColor != -1) {
		toolbarColor = windowColor;

		LinearLayout transportControls = (LinearLayout) findViewById(R.id.music_controls);
		if (transportControls != null) {
			transportControls.setBackgroundColor(toolbarColor);
		}
	}
	applyToolbarTheme(textColor);
}

@Override
protected void onUserLeaveHint() {
	
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

/**
 * Broadcasts are ignored unless the service's playlist matches ours, so another screen's playback
 * never changes these controls. The state name is parsed with valueOf, which throws on an unknown
 * name. Stopped clears the title unless it is already the no_track text. After every state change
 * the rows are redrawn so the current-track marker follows.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (!isPlayingThisPlaylist()) {
			return;
		}
		if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
			intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			PlaybackState playbackState = PlaybackState.valueOf(stateName);
			switch (playbackState) {
				case Preparing: {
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
					setCurrentTime("0:00");
					break;
				}
				case Playing: {
					// updateSeekBar also starts the once-a-second progress loop, which is needed
					// because the loop ends whenever playback stops.
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
			}
			RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.notifyDataSetChanged();
			}
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar != null) {
				final int currentPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlayingText = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
			// An empty text becomes the no_track string. While the service is stopped and a real
			// title is showing, the incoming text is blanked, matching what the Stopped case does.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.no_track);
			} else if (audioService != null &&
					audioService.getPlaybackState() == PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
				nowPlayingText = "";
			}
			setTrackTitle(nowPlayingText);
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
			// Do nothing
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				setTrackTitle(errorMessage);
			}
		}
	}
}
	
public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Do nothing
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
			// Do nothing
		}
	}
}
	
/**
 * For LOADED and EXPANDED, needRestart is computed against the old playlist before it is replaced.
 * The loaded list then gets the persisted modes, which override whatever the file held, and is
 * synced into the service. LOADED also saves again to update the stored status; EXPANDED does not,
 * because its intent asked the service to save. NOT_LOADED falls back to expanding from the
 * resource arrays. Among errors, only ERROR_EXPANDING stops the spin.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		boolean needRestart = false;
		if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Example: a service holding no playlist, or one that matched the list we had before,
			// gets the new list handed over and its start index reset.
			needRestart = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
			RepeatMode repeatMode = getRepeatMode();
			ShuffleMode shuffleMode = getShuffleMode();
			Playlist loadedPlaylist = Audio320347_PlaylistManager.getSharedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshTrackList();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				savePlaylist(); // Update the saved status
				if (needRestart) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				updateSeekBar();
				if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			expandPlaylist();
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			needRestart = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
			RepeatMode repeatMode = getRepeatMode();
			ShuffleMode shuffleMode = getShuffleMode();
			Playlist loadedPlaylist = Audio320347_PlaylistManager.getSharedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshTrackList();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				if (needRestart) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
			}
			stopRefreshSpin();
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing
		} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320347.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus pStatus = PlaylistStatus.valueOf(statusString);
				switch (pStatus) {
					case ERROR_EXPANDING: {
						stopRefreshSpin();
						break;
					}
					case ERROR_LOADING: {
						break;
					}
					case ERROR_SAVING: {
						break;
					}
				}
			}
		}
	}
}
	
	/**
	 * Reads the activity's fields directly on a background thread and returns whether any cache
	 * entry changed. With a player, each playlist item with a cache entry is checked in four ways.
	 * A saved file is confirmed on disk while the network is available. A queued download starts
	 * when downloads are allowed. A PLAYING or STREAMING entry that is no longer current becomes
	 * STOPPED. The current track of this list gets STREAMING, PLAYING or PAUSED. Without a player,
	 * only the saved-file check runs. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio320347 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (playlist != null && cache != null) {

				final boolean isNetworkConnected = NetworkUtils.isCacheAvailable();
				final boolean orPreferWifi = NetworkUtils.isDownloadAllowed();
				AudioItem currentItem = null;
				boolean isPlaylist = false;
				if (player != null) {
					isPlaylist = playlist.matches(player.getPlaylist());
					currentItem = (isPlaylist ?
							player.getCurrentItem() : AudioItem.empty());
					final int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.saved) {
									boolean fileExists = false;
									// The check runs only when the network is available. Offline,
									// a saved flag is left as it is even if its file is gone.
									if (isNetworkConnected) {
										// A previously saved URL, confirm that the local file exists
										if (cache != null) {
											if (url != null && url.length() > 0) {
												File localFile = new File(
														cache.getPath(url));
												if (localFile.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (isNetworkConnected && fileExists == false) {
										cache.setSaved(url, false);
										changed = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								if (orPreferWifi == true && cacheState ==
										CacheState.QUEUED) {
									// Can download now - start downloading
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											cache.download(audioItem.uri, false, false);
										}
									}
								} else if (cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING) {
									// When the service plays another list, every PLAYING or
									// STREAMING entry in ours is set to STOPPED.
									if (isPlaylist == false || isCurrent == false) {
										// This track has stopped playing
										cache.setStatus(url,
												CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs even for items with no cache entry, so the current track's
							// status is written whether or not it was cached before.
							if (isPlaylist == true && isCurrent == true) {
								// This track is playing or paused
								if (player.isPlaying() == true) {
									// Playing
									if (player.isStreaming() == true) {
										cache.setStatus(url,
												CacheState.STREAMING);
									} else {
										cache.setStatus(url,
												CacheState.PLAYING);
									}
									changed = true;
								} else if (player.isPaused() == true) {
									// Paused
									cache.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // audioService == null (playlist != null)
					final int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.saved) {
									boolean fileExists = false;
									if (isNetworkConnected) {
										// A previously saved URL, confirm that the local file exists
										if (cache != null) {
											if (url != null && url.length() > 0) {
												File localFile = new File(
														cache.getPath(url));
												if (localFile.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (isNetworkConnected && fileExists == false) {
										cache.setSaved(url, false);
										changed = true;
									}
								}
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

		/**
		 * The rows are redrawn only if the pass changed something and was not cancelled, so a task
		 * cancelled in onStop never touches the list.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				if (changed) {
					if (activity.trackList != null) {
						RecyclerView.Adapter playlistAdapter = activity.trackList.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		
		}
	}
	}
