/*
 * Shows a fixed audio playlist, built from resource arrays, as a RecyclerView list and controls
 * playback by sending action intents to a bound AudioService, while a bound AudioCacheService
 * handles downloads and cached files. onStart binds both services and registers three broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the service and receiver fields
 * are only non-null between those two calls. When the playlist is expandable, the
 * Audio320359_PlaylistManager service loads, expands and saves it; its broadcasts replace the
 * activity's playlist and hand it to the player. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local playlist and the service's playlist. Each row's
 * context menu covers track info dialogs, downloads, playback, sharing and setting a track as a
 * system sound after a settings-permission step and a storage-permission step.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for every control button and as the row click and context menu
 * listener for the PlaylistAdapter, so all user actions on the screen end up in this class.
 */
public class Audio320359 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by all instances of this activity and only consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
	 * saved in instance state and compared with the no_track string to decide whether a stopped
	 * player should blank the title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so at most one sync
	 * pass is tracked at a time.
	 */
	private CacheSyncTask syncTask;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Inflated when dialog 2 is first created and kept so onPrepareDialog can fill its child views
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved while the dialog shows and reapplied after the
	 * dialog is refilled.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is set before
	 * showDialog(3), cleared when the fetch finishes or is cancelled, and saved as a parcelable so
	 * the fetch is started again by onPrepareDialog after the activity is recreated.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value skips the metadata fetch and shows empty metadata;
	 * see isNewHtml. Marked volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * picks the load, expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found. Saved in instance state.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until the user presses OK or cancels it.
	 * It is saved so that a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 marks the value as unset; onCreate fills it once, and it is passed to
	 * ResourceUtils.getAppName when building share text.
	 */
	int themeColor = -1;
	private Playlist playlist;
	private TrackInfoTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * The pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) and the row it
	 * applies to, held while the settings or storage permission steps run. -1 in both means
	 * nothing is pending; every refusal or result path resets them. They are not saved in instance
	 * state.
	 */
	private int pendingRequestType = -1, pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so each new message updates this one toast object instead of creating
	 * another.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyTheme runs: colorNormal tints active controls and colorAccent tints
	 * inactive shuffle and repeat indicators.
	 */
	private int colorNormal = 0xdfffffff, colorAccent = 0xdfffffff;
	/**
	 * bindRequested becomes true when bindService is called and serviceBound becomes true once the
	 * connection arrives. onStart checks both so it does not bind twice, and onStop unbinds if
	 * either is set, even before the connection has been delivered.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each of these flags starts false, which keeps the matching context or options menu entry out
	 * and makes its action do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuAllowed = false;
	/**
	 * Flipped on each tick of the blinker to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so it posts to the UI thread; task callbacks use
	 * it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Lowercases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320359_activity_title);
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
		// Delegates to the shared checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestSettingsPermission uses when it opens the system
		// screen for modifying settings.
		switch(requestCode) {
			// returning from the system "modify system settings" screen
			case 50:
				// If the user granted the settings right, the stored request moves on to the
				// storage permission step; otherwise the pending request is dropped.
				if(canWriteSettings()) {
					// Both values must still be set; a recreated activity starts with -1 in both,
					// so nothing continues then.
					if(pendingRequestType != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingRequestType, pendingItemIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; clicks on views with other ids are ignored.
		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				// Play hands the current playlist to the service, then sends the play action with
				// the playlist's current index, or 0 when there is no playlist, and player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// When the service holds a playlist matching this one, the service moves to the
			// previous track. Otherwise only the local index moves and the list is redrawn, so the
			// highlight changes without any playback.
			if(isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// Toggles between the two modes and shows a toast naming the new one.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch(mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				} break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateContextMenu adds every entry with the row position as item id and the action
		// code as group id, so the item id is read back here as the row position.
		int position = menuItem.getItemId();
		if(position != RecyclerView.NO_POSITION) {
			int groupId = menuItem.getGroupId();
			// Group codes: 6 track info, 11 to 19 download and playback actions, 1 to 3 set as
			// ringtone, notification or alarm sound, 4 share. Unknown groups go to the superclass.
			switch(groupId) {
				// track info
				case 6: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							boolean isLive = selectedItem.type.isLiveStream();
							// showDialog(3) puts up the progress dialog; onPrepareDialog then
							// starts the fetch for the item stored here.
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
				} break;
				// download and play
				case 11: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							// Only cacheable items that are not live streams can be downloaded.
							// The bound service is called directly when connected; otherwise a
							// DOWNLOAD intent starts it. The last argument of the direct call
							// mirrors the AUTOPLAY extra: true here, false for plain download.
							if(selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				} break;
				// download
				case 12: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							if(selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				} break;
				// cancel download
				case 13: {
					// Cancelling needs the bound cache service; without it the action does
					// nothing.
					if(playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				} break;
				// play
				case 14:
				// Both codes play the row.
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				} break;
				// pause
				case 16: {
					// Pause and stop only act when the row is the current track of the playlist
					// the service holds; for any other row they do nothing.
					boolean itemIsCurrent = false;
					if(audioService != null
							&& playlist != null
							&& playlist.matches(audioService.getPlaylist())) {
						itemIsCurrent = playlist.isCurrentIndex(position);
					}
					if(itemIsCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				} break;
				// stop
				case 17: {
					boolean itemIsCurrent = false;
					if(audioService != null
							&& playlist != null
							&& playlist.matches(audioService.getPlaylist())) {
						itemIsCurrent = playlist.isCurrentIndex(position);
					}
					if(itemIsCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				} break;
				// rewind
				case 18: {
					// Rewind seeks the service to 0 when the row is the current track. In both
					// cases the cached progress for the row's URI is reset to 0 and the list
					// redrawn, but only when the cache service is bound.
					boolean itemStartedPlaying = false;
					if(audioService != null && playlist != null) {
						boolean itemIsCurrent = false;
						if(playlist.matches(audioService.getPlaylist())) {
							itemIsCurrent = playlist.isCurrentIndex(position);
						}
						if(itemIsCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								itemStartedPlaying = true;
							}
						} else {
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								itemStartedPlaying = true;
							}
						}
						if(itemStartedPlaying) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				// delete cached file
				case 19: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
				} break;
				// set as ringtone
				case 1: {
					// On Android M and later, the write-settings right is needed first; before M
					// canWriteSettings is always true, so the storage step runs at once. True is
					// returned while the permission steps are still running.
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestSettingsPermission(1, position);
						}
						return true;
					}
				} break;
				// set as notification sound
				case 2: {
					if(notificationAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestSettingsPermission(2, position);
						}
						return true;
					}
				} break;
				// set as alarm sound
				case 3: {
					if(alarmAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestSettingsPermission(3, position);
						}
						return true;
					}
				} break;
				// share
				case 4: {
					if(shareAllowed) {
						Intent shareIntent = null;
						String shareText = "";
						if(playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if(selectedItem != null) {
								// describeTrack supplies the text; the app-name message is the
								// fallback when it is empty.
								shareText = describeTrack(selectedItem);
								if(shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
				} break;
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			// Any recognised group returns true, even when its guard failed and nothing was done.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * is set up before any playlist is shown, and saved state is restored before choosing how to
	 * get the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio320359_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one, which lets onToolbarSwatchReady find it as R.id.music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if(stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Stored in fields so updatePlayPauseButtons can reuse them without looking them up again.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) {
			themeColor = ResourceUtils.getAppNameResId(this);
		}

		// True when the info dialog was showing or a fetch was pending before recreation; the
		// playlist load then uses a max age of 0 instead of one day.
		boolean showedTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showedTrackInfo = showingTrackInfo;
			// The keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				showedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title text back into the title view.
			if(statusText != null) setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// If the manager is already loading, for example a load started before a rotation, no new
		// load is started. Expandability is recomputed only on a fresh start, and the spinner
		// resumes if an expansion is running.
		if(Audio320359_PlaylistManager.isLoading(this)) {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320359_track_types, R.array.Audio320359_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio320359_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320359_track_types, R.array.Audio320359_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start and 0 when
				// the track info dialog was showing or pending.
				loadPlaylist(!showingTrackInfo && !showedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A playlist that needs no expansion is built here from the four resource arrays
				// and shown at once, without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id string that expandPlaylist uses.
				expander.playlistId = "Audio320359/playlist_800052_703316_320359";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
					R.array.Audio320359_track_files,
					R.array.Audio320359_track_titles,
					R.array.Audio320359_track_descriptions,
					R.array.Audio320359_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.className = getClass().getName();
				playlist = filledExpander.build();
				refreshAdapter();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyTheme to derive the colors from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 3 is the progress dialog shown while track info is fetched, id 2 the track info
		// dialog; other ids go to the superclass.
		switch(id) {
            // progress dialog while the track info is being fetched
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog, so a later showDialog(3) builds a fresh one and onPrepareDialog
                        // starts a new fetch.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio320359.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            } break;
            // track info dialog
            case 2: {
                LayoutInflater mInflater = LayoutInflater.from(this);
                // The view is kept in a field because a managed dialog is created once and then
                // reused; onPrepareDialog refills it before each showing.
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the flag stops a recreated activity from treating the
							// dialog as still open.
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
                    .create();
            }
            default: {
                dialog = super.onCreateDialog(id);
            } break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with an icon only when shareMenuAllowed;
		// otherwise it is removed.
		if(shareMenuAllowed) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction. A spinner deferred through
		// progressActive starts now that the item exists.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressActive) {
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback binding and receivers were already released in onStop; here only the blinker,
		// the fetch task and the service reference are cleared.
		blinker.stop();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Marks that this method handled the item; anything not marked goes to the superclass.
		boolean userWasNotified = false;
		int itemId = item.getItemId();
		switch(itemId) {
			case R.id.stop: {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				userWasNotified = true;
			} break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = itemId == R.id.shuffle_mode_off
						? Playlist.ShuffleMode.SEQUENTIAL
						: Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			} break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch(itemId) {
					case R.id.repeat_mode_single: repeatMode = Playlist.RepeatMode.ONE_TRACK;
					break;
					case R.id.repeat_mode_all: repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					break;
				}
				// Without a playlist the repeat choice is not applied and the item falls through
				// to the superclass.
				if(playlist != null) {
					setRepeatMode(repeatMode, null);
					userWasNotified = true;
				}
			} break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				userWasNotified = true;
			} break;
			case R.id.refresh: {
				// Saves the scroll position and playback state first, then asks the manager to
				// expand the playlist again and starts the spinner.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				userWasNotified = true;
			} break;
			case R.id.share: {
				String shareText = "";
				// Share text comes from the service's now-playing text when the service is
				// prepared, with the item URI appended if it is shareable. Otherwise it describes
				// the local current item, and if it is still empty the app-name message is used.
				if(audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if(trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(currentItem.isShareable()) {
							if(shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if(playlist != null) {
					if(playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				userWasNotified = true;
			} break;
		}
		if(!userWasNotified) {
			return super.onOptionsItemSelected(item)
					? true
					: false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the playback state each time the screen leaves the
		// foreground.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo
					&& trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					// An empty or null title shows the track_has_no_title string.
					String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) has a
				// heading, a divider line and a text view. All three are shown with the text when
				// it is non-empty and hidden with GONE otherwise.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if(artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null) artistLineView.setVisibility(View.GONE);
					if(artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if(albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if(albumLineView != null) albumLineView.setVisibility(View.GONE);
					if(albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if(yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if(yearLineView != null) yearLineView.setVisibility(View.GONE);
					if(yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if(shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if(descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			final AudioItem selectedItem = pendingTrackInfoItem;
			if(selectedItem != null) {
				// Live streams get a metadata task unless their URI equals lastBadHtml, in which
				// case the dialog opens at once with empty metadata.
				if(selectedItem.type.isLiveStream()) {
					if(isNewHtml(selectedItem.uri)) {
						pendingTrackInfoItem = selectedItem;
						StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio320359MetadataListener(this, selectedItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{selectedItem.uri});
					} else {
						showTrackInfo(selectedItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = selectedItem;
					TrackInfoListener listener = new Audio320359TrackInfoListener(this, selectedItem);
                    // Bundled assets are read through a file descriptor from the asset manager;
                    // other items are fetched by URI with a stream task.
                    if(selectedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = selectedItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if(audioFolder != null && !"".equals(audioFolder)) {
								// Example: folder "audio" and URI "a.mp3" give the asset path
								// "audio/a.mp3".
								path = audioFolder + "/" + selectedItem.uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException ex) {
							// When the asset cannot be opened, the pending state is cleared and
							// Audio320359ShowTrackInfoTask is posted for the item instead of a
							// fetch.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Audio320359ShowTrackInfoTask(this, selectedItem));
                            }
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{selectedItem.uri});
					}
				}
			} else {
				// With no pending item, for example after a restore without one, the progress dialog
				// is removed and the failure shown instead of fetching.
				if(handler != null) {
					handler.post(new Audio320359TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if(shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleModeMenu.findItem(menuItemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if(repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all;
					break;
					default:
					break;
				}
				MenuItem menuItem = repeatModeMenu.findItem(menuItemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Request codes 1 to 3 are the request types passed to requestPermissions, so a granted
		// result continues with the stored row and the matching RingtoneManager type.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not, and for other request
		// codes too.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced on restart. An expanded status triggers a new
		// expansion; a saved status reloads the file with a one-day max age.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio320359_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate. The pending item is only written when
		// non-null.
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written and onCreate restores 0.
		if(showingTrackInfo
				&& trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Order: read the player type, bind the player with a START intent, bind the cache
		// service, register the receivers, then sync the controls. On a first start audioService
		// is still null, so bindPlaybackState only disables the seek bar until the connection
		// arrives.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// onStop will not try to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		bindPlaybackState();
	}

	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving. Then the sync task
		// is cancelled, both services unbound and all receivers unregistered.
		super.onStop();
		if(playlistExpandable) {
			if(!Audio320359_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if(syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if(serviceBound || bindRequested) {
			// Unbinds even if the connection has not arrived yet, because bindService was already
			// called.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these cached views makes bindPlaybackState look them up again and reset the
		// title from the service on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int desiredColor, int titleTextColor) {
		// -1 means no swatch color; the controls bar background only changes for a real color,
		// while the theme is reapplied either way with the title text color.
		if(desiredColor != -1) {
			toolbarColor = desiredColor;
			LinearLayout powerLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(powerLinearLayout != null) {
				powerLinearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if(position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if(playlist == null
				|| !playlist.isValidIndex(position)) return;
		AudioItem selectedItem = playlist.getItem(position);
		if(selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() && cacheBound && audioCacheService != null) {
			CacheItem cacheItem = audioCacheService.getItem(selectedItem.uri);
			// Only one cache entry is offered: cancel while downloading, delete once saved,
			// download otherwise.
			if(cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if(cacheItem.saved) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Runs in the background and reconciles the cache service's records with the files on disk and
	 * with the player's state. It returns whether any record changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio320359 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean itemChanged = false;
			if(playlist != null && cache != null) {
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				boolean downloadQueued = NetworkUtils.isDownloadAllowed();
				if(player != null) {
					// When the service holds another playlist, an empty item is used, so no row
					// matches the service's current item.
					boolean playlistMatchesService = playlist.matches(player.getPlaylist());
					AudioItem audioServiceItem = playlistMatchesService
							? player.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean audioItemMatchesService = item.matches(audioServiceItem);
							if(cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								// With caching on, the saved flag is cleared when the cached file
								// is gone. The list then stops showing the item as saved.
								if(cacheItem.saved) {
									boolean cacheInfo = cacheEnabled && activity.isFileCached(url);
									if(cacheEnabled && !cacheInfo) {
										cache.setSaved(url, false);
										itemChanged = true;
									}
								}
								CacheItem.CacheState curState = cacheItem.state;
								// Items queued earlier are downloaded once downloads are allowed.
								if(downloadQueued && curState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								} else if(curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is no longer
									// the service's current item is set to STOPPED.
									if(!playlistMatchesService || !audioItemMatchesService) {
										cache.setStatus(url, CacheItem.CacheState.STOPPED);
										itemChanged = true;
									}
								}
							}
							// The service's current row then gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused; this runs whether or not the cache
							// already held the URI.
							if(playlistMatchesService && audioItemMatchesService) {
								if(player.isPlaying()) {
									CacheItem.CacheState newState = player.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									cache.setStatus(url, newState);
									itemChanged = true;
								} else if(player.isPaused()) {
									CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
									cache.setStatus(url, newState);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the saved-file check runs.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							if(cache.containsItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if(cacheItem.saved) {
									boolean cacheInfo = cacheEnabled && activity.isFileCached(url);
									if(cacheEnabled && !cacheInfo) {
										cache.setSaved(url, false);
										itemChanged = true;
									}
								}
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(itemChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean itemChanged) {
			// Nothing is redrawn for a cancelled task, such as one cancelled by onStop.
			if(!isCancelled() && itemChanged) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * -1 derives colorNormal from the toolbar theme's primary color; if the theme attribute does
	 * not resolve, colorNormal keeps its earlier value. colorAccent becomes the theme's inactive
	 * variant of colorNormal, or colorNormal itself when there is no theme.
	 */
	private void applyTheme(int desiredColor) {
		if(desiredColor == -1) {
			int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(style != 0) {
				desiredColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
				colorNormal = desiredColor;
			}
		} else {
			colorNormal = desiredColor;
		}
		colorAccent = colorNormal;
		int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(style != 0) {
			colorAccent = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, style), colorNormal);
		}
		// Transport buttons and time texts get colorNormal, while the shuffle and repeat
		// indicators start with colorAccent until the update methods recolor them.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if(titleTextView != null) {
			titleTextView.setTextColor(colorNormal);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(colorNormal);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(colorNormal);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void addPlaylistToService(Playlist playlist) {
		if(audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// Only a service playlist other than the argument itself has its current track
				// carried over. A different playlist that does not match is left
				// in the service untouched, and the method returns early.
				if(servicePlaylist != playlist) {
					if(!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's index is trusted only if its item equals the service's current
					// item; otherwise the current item is looked up in the new playlist, first as
					// an item and then by URI. No current item gives -1, and an invalid index
					// leaves the new playlist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = playlist.indexOf(currentItem);
							if(index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * cache path for it.
	 */
	private boolean isFileCached(String url) {
		return audioCacheService != null
				&& url != null
				&& url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * False for null or for the URL stored in lastBadHtml, true for any other URL.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Before Android M no settings permission is needed, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		boolean retVal = true;
		TelephonyManager tm = null;
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Example: title "Song", album "A", artist "B", no year gives "Song (A, B)"; a shareable item
	 * then gets a space and its URI appended. Without a title the URI is used. The result is
	 * always wrapped in the listening_to string, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if(item != null) {
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0) {
				String albumTitle = item.album;
				String artistTitle = item.artist;
				String yearText = item.year;
				boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtist = artistTitle != null && artistTitle.length() > 0;
				boolean haveYear = yearText != null && yearText.length() > 0;
				if(haveAlbum || haveArtist || haveYear) {
					String extraText = " (";
					if(haveAlbum) {
						extraText += albumTitle;
						if(haveArtist) {
							extraText += ", " + artistTitle;
						}
						if(haveYear) {
							extraText += ", " + yearText;
						}
					} else if(haveArtist) {
						extraText += artistTitle;
						if(haveYear) {
							extraText += ", " + yearText;
						}
					} else if(haveYear) {
						extraText += yearText;
					}
					extraText += ")";
					itemTitle += extraText;
				}
				if(!item.isShareable()) {
					trackTitle = itemTitle;
				} else {
					if(itemTitle.length() > 0) {
						itemTitle += " ";
					}
					trackTitle = itemTitle + item.uri;
				}
			} else {
				itemTitle = item.uri;
				if(itemTitle != null && itemTitle.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. When the player is
	 * prepared, the bar's maximum is the duration, position and times are shown (-1 shows 0:00),
	 * and a one-second ticker starts if audio is playing.
	 */
	private void bindPlaybackState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only reset from the service when the title view has not been
					// looked up yet, as after onStop or playTrack.
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek only while this playlist is in the service; the time
						// text follows the drag either way.
						if(fromUser && audioService != null) {
							if(isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connection the UI is synced and the clock blinks if playback is paused. An empty
			// service playlist is replaced with this one without autoplay; a matching one is
			// adopted here, so the activity and the service share one instance and the adapter
			// shows it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			bindPlaybackState();
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				onPlaybackPaused();
			}
			if(playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if(audioPlaylist == null
						|| audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.matches(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if(pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// The indicators are refreshed from the stored modes after the playlists are
			// reconciled.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connection the cache state file is queued and a fresh sync pass starts for the
			// current playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueFile("Audio320359_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio320359.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * These setters look up their view on first use and silently skip when the view is missing.
	 */
	private void setCurrentTime(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text survives in instance
		// state.
		statusText = title;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	private void onPlaybackActive() {
		// The clock stops blinking once its view has been found. It is forced visible so it never
		// stays hidden mid-blink.
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * While playback is paused, the current-time view blinks until onPlaybackActive stops it.
	 */
	private void onPlaybackPaused() {
		if(blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Builds an empty playlist holding only the id and the current modes, stores it as the
	 * manager's current playlist, and sends EXPAND with the four resource array ids. The manager
	 * saves the result to the JSON file afterwards, and the spinner runs until EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio320359_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320359/playlist_800052_703316_320359";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio320359_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320359_track_files);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320359_track_titles);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320359_track_descriptions);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320359_track_types);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320359_playlist.json");
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent managerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.SAVE",
			null,
			this,
			Audio320359_PlaylistManager.class);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320359_playlist.json");
		// The playlist is stored in the manager's shared slot before the SAVE intent is sent,
		// since the intent carries only the file name.
		Audio320359_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
	 * makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.action.LOAD",
			null,
			this,
			Audio320359_PlaylistManager.class);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320359_playlist.json");
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	private void refreshAdapter() {
		if(recyclerView == null) return;
		// The adapter is created once with this activity as context and both listeners; later
		// calls only swap its playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio320359));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences audioPref = getPreferences(MODE_PRIVATE);
		if(audioPref != null) {
			// Scrolls back to the row saved by savePreferences, or to 0 when none was saved.
			int index = audioPref.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if(pendingRefresh
				&& playlist != null
				&& audioService != null) {
			boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||, so this reads stopped, or paused with another playlist in
			// the service; a paused service holding this playlist is left alone.
			if(audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * May be called off the UI thread by the fetch listeners, so it clears the fetch state at once
	 * and posts the dialog work to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio320359.this.removeDialog(3);
					// TrackMetadata.empty() is compared by identity. Example: song title "X" makes
					// the title the item title, two line separators, then "X"; online 0 picks the
					// offline status string.
					if(result == null || result == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0
								? item.title + lineSep + lineSep + result.getSongTitle()
								: item.title;
						String shoutcastStatus = getString(result.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackInfoShoutcast = shoutcastStatus + lineSep
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Artist, album and year are cleared, so only title, stream status and
					// description sections can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void playTrack(int position) {
		if(playlist != null) {
			// The local index moves even when the service is not bound and nothing plays.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if(selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Dropping the title view makes bindPlaybackState refresh the title for the new track.
			titleView = null;
			// If the service is not bound yet, the same play intent is used to bind; otherwise the
			// controls resync at once.
			if(!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				bindPlaybackState();
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * switching to SHUFFLE, then stores the mode name and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when
				// servicePlaylist.hasSameOrder(playlist) is false.
				boolean servicePlaylistContainsCurrentPlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if(!servicePlaylistContainsCurrentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPref = getPrefs();
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the stored preference all get the new
	 * repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void startRefreshAnimation() {
		// without a menu item yet, remember to start once the menu is created
		boolean startWhenReady;
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		// progressActive is true only when the spinner is deferred, and is cleared once it has
		// started.
		progressActive = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button value it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), onClickListener)
				.setNegativeButton(getString(android.R.string.cancel), onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request, then asks the user. Confirming opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles; declining or
	 * cancelling clears the request.
	 */
	private void requestSettingsPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
						startActivityForResult(intent, 50);
					} break;
					default: {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					} break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * If storage is already granted, the sound is set at once. Otherwise the request type is used
	 * as the permission request code, optionally after a rationale dialog, so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private void requestStoragePermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		boolean requestPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		if(requestPermission) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio320359.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
							} break;
							default: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch(requestType) {
				case 1: {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				} break;
				case 2: {
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case 3: {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				} break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) plus the playlist's
	 * playback state name and current index into the activity's own preferences.
	 */
	private void savePreferences() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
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
	 * Broadcasts are ignored unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlaylistPlaying()) return;
			if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold an exact PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				RecyclerView.Adapter adapter = null;
				switch(playbackState) {
					case Preparing: {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						onPlaybackActive();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					} break;
					case Playing: {
						bindPlaybackState();
						updatePlayPauseButtons(true);
						onPlaybackActive();
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						onPlaybackPaused();
					} break;
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						onPlaybackActive();
						// A stopped player blanks a real title but leaves the no_track
						// placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the player.
				adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; new text arriving while the service
				// is stopped and a real title is shown becomes blank.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old one; a service without a playlist also counts as matching.
				boolean playlistMatchesService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's playlist takes the stored modes, is handed to the service and the
				// adapter, and is saved again; a matching service then gets it directly.
				Playlist managerPlaylist = Audio320359_PlaylistManager.getCurrentPlaylist();
				if(managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					addPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if(playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlaybackState();
					if(audioService != null && isPlaylistPlaying()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if(playbackState == AudioService.PlaybackState.Paused) {
							onPlaybackPaused();
						}
					}
				}
			} else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving, since the expand request asks the
				// manager to save afterwards; the spinner stops here.
				boolean playlistMatchesService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio320359_PlaylistManager.getCurrentPlaylist();
				if(managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					addPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.fenmeTia.qrbdgfhxhzfdg.Audio320359.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf needs the extra to hold an exact PlaylistStatus name; only an expansion
				// error stops the spinner.
				String statusName = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							;
						} break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						} break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause when the argument is true and the service
	 * holds this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean isPlaylistPlaying = visible && isPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the icon with colorNormal and SEQUENTIAL with colorAccent, so the active mode
	 * stands out.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicatorView != null) {
			int color = colorAccent;
			switch(shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = colorAccent;
				} break;
				case SHUFFLE: {
					color = colorNormal;
				} break;
				default: {
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. Both active modes end tinted with colorNormal by
	 * the final filter, and OFF uses colorAccent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicatorView != null) {
			int color = colorAccent;
			switch(repeatMode) {
				case OFF: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorAccent;
				} break;
				case ONE_TRACK: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = colorNormal;
				} break;
				case ALL_TRACKS: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicatorView.setColorFilter(primaryColor);
					color = colorNormal;
				} break;
				default: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid row and a non-live item; a ringtone also
	 * needs telephony. The item, the playlist folder and the type go to SetRingtoneService, and
	 * each failed check shows a toast instead.
	 */
	private void setRingtone(int index, int type) {
		Intent intent;
		String externalStorageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index)
						? playlist.getItem(index)
						: null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
						if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		int typeId = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM: typeId = R.string.alarm_sound;
			break;
			case RingtoneManager.TYPE_NOTIFICATION: typeId = R.string.notification_sound;
			break;
			case RingtoneManager.TYPE_RINGTONE: typeId = R.string.ringtone;
			break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		typeName = getString(typeId);
		return typeName;
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the activity
	 * preferences that savePreferences writes.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// A missing key yields SEQUENTIAL; valueOf throws on a stored name that is not a
			// ShuffleMode. The later fallbacks apply only when no preferences object is returned.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean retVal = (audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist()));
		return retVal;
	}

	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// A missing key yields OFF; valueOf throws on a stored name that is not a RepeatMode.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Updates the seek bar and clock, then reschedules itself every second while the service
	 * plays. It stops when playback stops or when onStop clears seekBar.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if(audioService == null || seekBar == null) return;
			int position = audioService.getPosition();
			if(position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	/**
	 * Each tick shows or hides the current-time view in turn.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView == null) return;
			currentTimeView.setVisibility(blinkOn == true
					? View.VISIBLE
					: View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	});

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}
}
