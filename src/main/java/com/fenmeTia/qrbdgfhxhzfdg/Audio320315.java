/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. onStart binds both services and registers three broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so UI updates from the
 * services only arrive between those two calls. Loading and expanding the playlist run in
 * Audio320315_PlaylistManager, whose broadcasts replace the playlist field and resynchronise the
 * service's copy. Shuffle and repeat modes persist in SharedPreferences and are pushed into both
 * playlists, and setting a track as a sound passes through a write-settings check and then a
 * storage-permission check, tracked by two pending-request fields.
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
import android.content.res.Resources;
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
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.AdvanceReason;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.PlaylistSource;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.RepeatMode;
import com.fenmeTia.qrbdgfhxhzfdg.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own control bar and as item-click and context-menu listener for
 * the PlaylistAdapter it creates in refreshList, so taps on buttons and rows all reach methods of
 * this class.
 */
public class Audio320315 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * stored sound request once that screen returns.
	 */
	private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Codes 1 to 3 serve both as storage-permission request codes and as selectors that
	 * requestStorageAndSet and onRequestPermissionsResult turn into setAsRingtone types 1, 2 and
	 * 4.
	 */
	private static final int REQ_WRITE_RINGTONE = 1;
	private static final int REQ_WRITE_NOTIFICATION = 2;
	private static final int REQ_WRITE_ALARM = 3;

	private static boolean sFirstRun = true;
	private int toolbarColor;
	/**
	 * -1 means the resource id of the app name, used as fallback share text, has not been resolved
	 * yet; onCreate fills it in.
	 */
	int shareTextResId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Pending sound request, made of a REQ_WRITE_* code and a playlist position. It stays set
	 * while permission dialogs or the settings screen are open, and -1 in both fields means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Tint for enabled controls and the active shuffle or repeat state; applyToolbarColor
	 * recomputes both colours from the theme or the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private CacheUpdateTask pendingLoader;
	/**
	 * Reconciliation task started each time the cache service connects; onStop cancels it so it
	 * does not outlive the binding it reads from.
	 */
	private CacheUpdateTask cacheSyncTask;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarting is true from
	 * bindService until onStop, so onStop can unbind a connection that has not delivered its
	 * callback yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Holds the result of bindService and is set again on connection; a failed bind leaves it
	 * false, so the next onStart tries again.
	 */
	private boolean cacheBound;

	/**
	 * Non-null only while the refresh action is in the menu; refreshAnimating remembers that an
	 * expansion started before the menu existed, so onCreateOptionsMenu can expand the action view
	 * later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshEnabled;
	/**
	 * With these flags false, onCreateContextMenu adds none of the ringtone, notification, alarm
	 * or share entries, and onCreateOptionsMenu removes the share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuShown = false;


	/**
	 * Shared static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	private boolean playlistExpandable;
	private Playlist playlist;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * When true, refreshList or the player connection starts track 0 and then clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean startPlaybackPending;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, so quick shuffle or repeat toggles replace the text on screen instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Text shown by track-info dialog 2. showTrackInfo fills these fields, onPrepareDialog shows
	 * them, and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose details are being fetched. It is non-null only while a lookup is running, and it
	 * is saved so a recreated activity knows a lookup was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelling the spinner dialog or onDestroy cancels it and clears
	 * the field.
	 */
	TrackInfoTask infoLoader;
	/**
	 * URI compared by isNewBadHtml. When a live stream's URI equals it, onPrepareDialog skips the
	 * metadata fetch and shows empty metadata at once. It is volatile because lookup code may read
	 * it off the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is up. It is saved so the dialog contents and scroll position can be
	 * restored, and both the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Visibility phase that the blink runnable flips on each tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Handles only the return from the write-settings screen. If the permission is now granted, a
	 * stored request continues into the storage-permission step; if not, the pending request is
	 * dropped so a later permission result cannot act on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Both pending fields must be set, because returning from the settings screen
				// without a stored request has nothing to resume.
				if (pendingRequestCode != -1 && pendingRequestType != -1) requestStorageAndSet(pendingRequestCode, pendingRequestType);
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control-bar taps. Play, pause and stop do nothing until the player service is bound.
	 * Previous and next fall back to moving only the local playlist cursor when the service is
	 * busy with another playlist or with none.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {

			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent so TRACK_INDEX refers
					// to this list; startIndex is reset to 0, as before every play request in this
					// class.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the index defaults to 0, and the service then plays its
					// newly set (null) playlist at index 0.
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			} else {
				if (id == R.id.prev) {
					// When the service holds this playlist, the service itself steps back.
					// Otherwise only the local cursor moves and the list is redrawn so the
					// highlighted row follows the cursor.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				} else if (id == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
					return;
				} else if (id == R.id.indicator_shuffle) {
					// Two-state toggle: SEQUENTIAL turns into SHUFFLE and any other mode turns
					// into SEQUENTIAL, each with a confirming toast.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					return;
				} else if (id == R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
					// each time.
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						break;
					}

					return;
				}
			}
		}
	}

	/**
	 * The item id carries the playlist position and the group id selects the action, the pair that
	 * onCreateContextMenu encodes. Known groups whose condition fails fall through to the final
	 * return true, so they still consume the click; only an id of -1 or an unknown group reaches
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case 1: {
				// With WRITE_SETTINGS already granted the request goes straight to the storage
				// check. Otherwise the settings prompt stores it, and onActivityResult resumes it
				// when the user comes back.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQ_WRITE_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_RINGTONE, itemId);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQ_WRITE_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_NOTIFICATION, itemId);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQ_WRITE_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(REQ_WRITE_ALARM, itemId);
					}
					return true;
				}
				break;
			}
			case 4: {
				// Share text comes from the item's title, album, artist, year and, for shareable
				// items, its URI; empty text falls back to listening_to with the app name. No
				// intent is started when the item or playlist is missing, and the toast explains
				// why.
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								String app = ResourceUtils.getAppName(this, shareTextResId);
								text = getString(R.string.listening_to, app); 
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					// Both item types store the item and open the progress dialog. The lookup
					// itself starts in onPrepareDialog case 3, which chooses the task by item
					// type.
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							trackInfoItem = audioItem;
							showDialog(3);
						} else {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				return true;
			}
			// Download-and-play uses the bound cache service directly when it is connected.
			// Otherwise it sends a DOWNLOAD intent with AUTOPLAY true, which starts the cache
			// service to do the same work. Live streams and non-cacheable items are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", true);
								startService(queueIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}				
				return true;
			}
			// Same as group 11 but without autoplay: the direct call passes false as its last
			// argument, and the intent fallback sets AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.AUTOPLAY", false);
								startService(queueIntent);
							}
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service because no intent fallback exists here;
			// without it the click is consumed and nothing happens.
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				return true;
			}
			// Deletes the cached copy of the row's URI, sending a DELETE intent to the cache
			// service when it is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent queueIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.FROM_URI", audioItem.uri);
							startService(queueIntent);
						}
					}
				}
				return true;
			}
			case 14:
			// Both groups start playback at the row's position through playTrack.
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause and stop act only when the row is the service's current track of this same
				// playlist; for any other row the case breaks and the click is still consumed.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					// Clearing autoplay before pausing keeps the service from resuming the track
					// on its own.
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}
			case 18: {
				// Restart from the beginning. For the service's current track it seeks to 0 and
				// clears the stored cache progress. For any other row it only clears the stored
				// progress, which needs the cache service. The list is redrawn only when something
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, restores track-info and refresh state, then obtains the playlist in one
	 * of three ways. An expandable list is loaded in the background by the playlist manager; a
	 * plain list is built at once from resource arrays; and while the manager is already busy
	 * nothing is started, because its broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320315_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in music_controls.
            stub.setInflatedId(View.NO_ID);
            View originalView = stub.inflate();
            if (originalView == null) stub.setVisibility(View.GONE);
        }

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);					


		ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);

		ImageButton next = (ImageButton) this.findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change, which suits
		// the notifyDataSetChanged calls used throughout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; getNowPlayingText and both share paths use it as the fallback app
		// name.
		if (shareTextResId == -1) shareTextResId = ResourceUtils.getAppNameResId(this);

		// Set when a lookup was running at save time; together with showingTrackInfo it forces the
		// reload below to use a max age of 0.
		boolean hasRunningTask = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key string differs from the field name; onSaveInstanceState writes this same
			// key, so the two must stay in step.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) hasRunningTask = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the control-bar title before the service reconnects, so the last text stays
			// visible during recreation.
			if (statusText != null) this.setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startPlaybackPending = false;

		// Start loading only when the manager is idle; otherwise a load or expansion is already
		// under way, and PlaylistManagerReceiver will pick up its result.
		if (!Audio320315_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320315_track_types, R.array.Audio320315_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;
				// Accepts a saved playlist file up to 86400000 ms (24 hours) old. While the info
				// dialog is showing or a lookup was interrupted, a limit of 0 is passed instead.
				long maxAge = showingTrackInfo || hasRunningTask ? 0L : 86400000L;
				loadPlaylist(maxAge);				
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id string that expandPlaylist uses, so both ways of building produce
				// the same playlist id.
				expander.playlistId = "Audio320315/playlist_800052_703316_320315";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio320315_track_files, R.array.Audio320315_track_titles, R.array.Audio320315_track_descriptions, R.array.Audio320315_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.className = this.getClass().getName();
				// The list is built on the UI thread from the four string arrays and the stored
				// modes, and refreshList shows it right away.
				playlist = tracks.build();
				refreshList();
			}	
		} else {
			// Only a fresh start recomputes these flags; after recreation the values restored from
			// the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320315_track_types, R.array.Audio320315_track_files);
				refreshEnabled = playlistExpandable;
			}
			// An expansion already under way is shown as in progress by the refresh action, or by
			// a flag that onCreateOptionsMenu applies later.
			if (Audio320315_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing 0xffffffff makes applyToolbarColor take the colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Dialog 2 shows track details in an inflated view that onPrepareDialog fills each time the
	 * dialog is shown. Dialog 3 is the indeterminate spinner shown while a lookup runs. Other ids
	 * go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text views
			// and the scroll view inside it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);			
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView
					).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
		}
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner aborts the running lookup and removes dialog 3, so
					// the next showDialog(3) rebuilds it. With no loader, cancel only dismisses
					// the dialog.
					if (infoLoader != null) {
						infoLoader.cancel(true);
						infoLoader = null;
						trackInfoItem = null;
						Audio320315.this.removeDialog(3);						
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}


	/**
	 * The share action stays only when shareMenuShown is set, and the refresh action only when
	 * refreshEnabled is set. If an expansion was requested before the menu existed,
	 * refreshAnimating triggers the expanded action view now that the item is there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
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
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshAction();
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
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh, go-to-current, share and stop are consumed here. The shuffle items break out, so
	 * the return value comes from super. The repeat items return true only when a playlist exists
	 * and otherwise also fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh: {
			// Saves the scroll position first so refreshList can scroll back to it after the
			// expanded list replaces the old one.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case R.id.goto_current_track: {
			// This item only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				return true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		}
		// Prefers the service's now-playing text while a track is prepared, skipping the no_track
		// placeholder, and appends the current item's URI when shareable. For example, title Song
		// and a shareable URI give listening_to(Song) followed by a space and the URI. Otherwise
		// it uses the playlist's current item, and the app name as a last resort.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (text.length() > 0) text += " ";
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = getNowPlayingText(audioItem);
			}
			if (text.length() == 0) {
				String app = ResourceUtils.getAppName(this, shareTextResId);
				text = getString(R.string.listening_to, app); 
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			return true;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		}
		if (!super.onOptionsItemSelected(item)) {
			return false;
		}
		return true;
	}

	/**
	 * Records the list scroll position and playback cursor whenever the screen leaves the
	 * foreground, and clears the configuration-change flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedForConfigChange = false;
	}

	/**
	 * Case 2 fills the info view. Case 3 starts a lookup every time the spinner is shown, which
	 * happens through onContextItemSelected group 6.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title placeholder instead
					// of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field's heading, divider line and text are shown together when the
				// value is non-empty and hidden together otherwise; artist, album, year, stream
				// details and description all follow this rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling before layout could not reach an offset beyond
							// the old content height.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}				
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				// Live streams fetch stream metadata by URI unless the URI equals lastBadHtml; in
				// that case details are shown at once with empty metadata.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						trackInfoItem = trackItem;
						TrackInfoListener shoutcastReceiver = new Audio320315MetadataListener(this, trackItem);
						StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastReceiver);
						infoLoader = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = trackItem;
					TrackInfoListener trackInfoReceiver = new Audio320315TrackInfoListener(this, trackItem);
					// Asset items are read through an AssetFileDescriptor. Other items go to
					// StreamInfoTask with their URI. Both report to the same track-info listener.
					if (trackItem.isAsset()) {
						AssetInfoTask trackInfoTask = new AssetInfoTask(trackInfoReceiver);
						infoLoader = trackInfoTask;
						try {
							String uri = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets inside a playlist folder open as folder/uri; for example
							// folder audio and uri a.mp3 give audio/a.mp3. A null or empty folder
							// uses the bare uri.
							if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
							AssetFileDescriptor descriptor = getAssets().openFd(uri);
							trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and a
							// posted Audio320315ShowTrackInfoTask for the item takes over, so the
							// spinner is not left waiting for a task that never started.
							e.printStackTrace();
							infoLoader = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio320315ShowTrackInfoTask(this, trackItem));
							}
						}
					} else {
						StreamInfoTask trackInfoTask = new StreamInfoTask(trackInfoReceiver);
						infoLoader = trackInfoTask;
						trackInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// With no item to look up, the spinner is dismissed with an error toast.
				if (uiHandler != null) {
					uiHandler.post(new Audio320315TrackInfoErrorTask(this));
				}
			}
			break;
		}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored mode. For example, repeat mode ONE_TRACK
	 * checks repeat_mode_single, while OFF keeps the default repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				MenuItem item;
				if (mode == ShuffleMode.SEQUENTIAL) {
					item = submenu.findItem(R.id.shuffle_mode_off);		
				} else {
					item = submenu.findItem(R.id.shuffle_mode_on);				
				}
				if (item != null) item.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				RepeatMode rmode = getRepeatMode();
				MenuItem item;
				int resId = R.id.repeat_mode_off;
				switch (rmode) {
				case OFF:
					break;
				case ONE_TRACK: {
					resId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					resId = R.id.repeat_mode_all;
					break;
				}
				}
				item = submenu.findItem(resId);		
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For the three sound codes, a granted storage permission carries out the stored position with
	 * type 1, 2 or 4, and a denial does nothing. The pending fields are cleared afterwards in
	 * every case, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQ_WRITE_RINGTONE:
		case REQ_WRITE_NOTIFICATION:
		case REQ_WRITE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
				case REQ_WRITE_RINGTONE:
					setAsRingtone(pendingRequestType, 1);
					break;
				case REQ_WRITE_NOTIFICATION:
					setAsRingtone(pendingRequestType, 2);
					break;
				case REQ_WRITE_ALARM:
					setAsRingtone(pendingRequestType, 4);
					break;
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Runs when returning from the stopped state, for expandable lists only. The manager's saved
	 * status decides what happens: EXPANDED starts a fresh expansion, SAVED reloads the file with
	 * the one-day limit, and any other status leaves the current list in place.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio320315_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The lookup item is written only while a lookup is running, which is how onCreate detects an
	 * interrupted lookup. The scroll offset is read from the live view only while the info dialog
	 * is showing; otherwise the key is absent and a restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The player service is bound only when it is neither bound nor mid-bind, which prevents a
	 * second binding on the same connection. Receivers are created only when absent because onStop
	 * nulls them. setupSeekBar runs at once and runs again when the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// The binding intent carries the START action and player type 0.
			Intent intent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}		
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) this.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) this.registerReceiver(playlistReceiver, filter);
		}
		setupSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding it, then undoes what
	 * onStart set up. Nulling trackTitleView makes the next setupSeekBar write the service's
	 * now-playing text into the title again, and nulling seekBar makes broadcast handlers skip
	 * seek-bar updates until it is found again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy keeps its own write to the playlist file
		// from being overlapped.
		if (playlistExpandable && !Audio320315_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceStarting also covers a bind whose connection has not arrived yet, and that
		// binding still has to be released.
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
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// playerConnection starts the blink again when it connects to a paused player.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh action and clears refreshAnimating, so a later menu rebuild does
		// not restart it.
		stopRefreshAnimation();
	}

	/**
	 * A primary colour other than 0xffffffff recolours the music control bar. The accent then
	 * re-tints the controls through applyToolbarColor, where 0xffffffff again means the theme
	 * colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != 0xffffffff) {			
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = this.getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320315_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
			return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Negative positions, such as the -1 RecyclerView reports for a detached row, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Adds entries whose group id encodes the action and whose item id is the row position, the
     * pair onContextItemSelected decodes. The ringtone entry also requires telephony. The cache
     * entry is cancel while downloading, delete once saved, and download otherwise, based on the
     * cache service's record for the URI.
     */
    @Override 
    public final void onCreateContextMenu(ContextMenu menu, int position) { 
    	if (playlist == null) return;
    	if (!playlist.isValidIndex(position)) return;
    	AudioItem audioItem = playlist.getItem(position);
    	if (audioItem != null) {
    		menu.setHeaderTitle(audioItem.title);
    		menu.add(6, position, 0, R.string.audio_context_menu_track_info); 
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);    		
    	}
    	if (ringtoneEnabled) {
    		if (hasTelephony()) {
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone); 
    		}
    	}
    	if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); 
    	if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    	if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);    	
    	if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() && cacheBound && cacheService != null) {
    		CacheItem cacheItem = cacheService.getItem(audioItem.uri);
    		if (cacheItem.state == CacheState.DOWNLOADING) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    		else if (cacheItem.saved) menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    		else menu.add(12, position, 0, R.string.audio_context_menu_download);
    	}
    } 

	private static String getEventName() {
		// Evaluates to audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * On connect, the service is taken from the binder's serviceRef, the seek bar is set up, and
	 * the time display blinks if the player is paused. A non-empty service playlist that matches
	 * this one replaces the activity's instance, so both share one cursor; a missing or empty one
	 * is replaced by the activity's list; a non-matching one is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio320315.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio320315.this.serviceBound = true;

			Audio320315.this.setupSeekBar();
			if (Audio320315.this.audioService.getPlaybackState() == PlaybackState.Paused) {
				if (Audio320315.this.blinkController != null) Audio320315.this.blinkController.start();
			}
			
			if (Audio320315.this.playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio320315.this.playlist.matches(servicePlaylist)) {
						Audio320315.this.playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the service's instance so the rows reflect the
						// cursor the service moves.
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(Audio320315.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A deferred start waits until here because playTrack needs the bound service.
				if (Audio320315.this.startPlaybackPending) {
					Audio320315.this.playTrack(0);
					Audio320315.this.startPlaybackPending = false;
				}
			}
			// The indicators are refreshed last, after the playlist exchange above, and show the
			// stored modes.
			Audio320315.this.updateShuffleIndicator(getShuffleMode());
			Audio320315.this.updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio320315.this.serviceBound = false;
		}
	};

	/**
	 * On connect, passes the cache data file name to the cache service and starts a
	 * CacheUpdateTask that reconciles cache records with the playlist. On disconnect,
	 * pendingLoader is dropped along with the flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio320315.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio320315.this.cacheBound = true;

			Audio320315.this.cacheService.queueFile("Audio320315_cache.dat");
			cacheSyncTask = new CacheUpdateTask();
			cacheSyncTask.activity = Audio320315.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio320315.this.cacheBound = false;
			Audio320315.this.pendingLoader = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
	 * blink while paused. Code that stops the blinker also forces the view visible, so it never
	 * stays hidden.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runs in the background over the activity's playlist, cache and player. For each item with a
	 * cache record it clears the saved flag when the cache is unavailable or the file is missing,
	 * and starts queued downloads when downloading is allowed. It marks PLAYING or STREAMING
	 * records STOPPED unless they belong to the service's current track. The result tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio320315 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean hasChanges = false;

			// With no playlist or no cache service there is nothing to reconcile, so no redraw
			// follows.
			if (playlist == null || cache == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return new Boolean(false);
			}

			boolean allowStreaming = NetworkUtils.isCacheAvailable();
			boolean autoDownload = NetworkUtils.isDownloadAllowed();

			if (player != null) {
				boolean playlistIsService = playlist.matches(player.getPlaylist());				

				// When the service plays another list, the current item is a placeholder, and
				// every use of isCurrent below is paired with playlistIsService.
				AudioItem currentItem = playlistIsService ? player.getCurrentItem() : AudioItem.empty();

				int size = playlist.size();
				// The loop checks cancellation on each item, so onStop's cancel ends the scan
				// early.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.matches(currentItem);
						if (cache.containsItem(uri)) {	
							CacheItem cacheItem = cache.getItem(uri);
							boolean isSaved = cacheItem.saved;
							// A saved flag survives only when the cache is available and the
							// cached file exists on disk; otherwise it is cleared.
							if (isSaved && !(allowStreaming && activity.isCachedUri(uri))) {
								cache.setSaved(uri, false);
								hasChanges = true;
							}
							CacheState cacheState = cacheItem.state;
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									cache.download(audioItem.uri, false, false);
								}
							} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
								if (!playlistIsService || !isCurrent) {
									cache.setStatus(uri, CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}
						// The service's current track then takes its status from the player:
						// STREAMING or PLAYING while playing, PAUSED while paused, unchanged
						// otherwise.
						if (playlistIsService && isCurrent) {
							if (player.isPlaying()) {
								if (player.isStreaming()) {
									cache.setStatus(uri, CacheState.STREAMING);
								} else {
									cache.setStatus(uri, CacheState.PLAYING);
								}
								hasChanges = true;
							} else if (player.isPaused()) {
								cache.setStatus(uri, CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
				}
			} else {
				// Without a bound player only the saved flags are reconciled, and no play status
				// is changed.
				int size = playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (cache.containsItem(uri)) {	
							CacheItem cacheItem = cache.getItem(uri);
							boolean isSaved = cacheItem.saved;
							if (isSaved && !(allowStreaming && activity.isCachedUri(uri))) {
								cache.setSaved(uri, false);
								hasChanges = true;
							}
						}
					}
				}
			}
			return new Boolean(hasChanges);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean hasChanges = (Boolean) result;

			// A cancelled task or an unchanged cache skips the redraw.
			if (isCancelled() || !hasChanges) return;

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Polls the position once a second and re-posts itself only while the service is playing, so a
	 * pause ends the loop until setupSeekBar starts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");				
			}
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Reads the mode name stored under PLAYLIST_MODE, default SEQUENTIAL; the stored text must be
	 * a ShuffleMode name for valueOf. The playlist, service and SEQUENTIAL fallbacks apply only
	 * when no preferences object is available.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode under REPEAT_MODE, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Seeds the manager with a playlist built from an expander that holds only id, source, modes
	 * and class name. The intent then names the four resource arrays and the file, with saving
	 * after expansion switched on. The PLAYLIST_EXPANDED broadcast delivers the result, and the
	 * refresh indicator starts now.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320315_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio320315/playlist_800052_703316_320315";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		// The playlist travels to the manager through a static slot rather than the intent, so it
		// must be set before startService.
		Audio320315_PlaylistManager.setPlaylist(expander.build());
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320315_track_files);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320315_track_titles);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320315_track_descriptions);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320315_track_types);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320315_playlist.json");
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		updateRefreshAction();
	}

	/**
	 * Asks the manager to load the saved file, passing the age limit as an extra. The outcome
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent managerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.LOAD", null, this, Audio320315_PlaylistManager.class);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320315_playlist.json");
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(managerIntent);
	}

	private void savePlaylistState() {
		Intent managerIntent = new Intent("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.action.SAVE", null, this, Audio320315_PlaylistManager.class);
		managerIntent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.FILENAME", "Audio320315_playlist.json");
		// The current playlist is placed in the manager's static slot before the SAVE intent, so
		// the manager saves this instance.
		Audio320315_PlaylistManager.setPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * With 0xffffffff and a toolbar theme, activeColor becomes the theme's primary colour; without
	 * a theme it keeps its previous value. inactiveColor is derived from activeColor through the
	 * theme, or equals it. The transport buttons and the time and title texts use activeColor,
	 * while shuffle and repeat start with inactiveColor until their indicators update.
	 */
	private void applyToolbarColor(int normalColor) {
		if (normalColor == 0xffffffff) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = normalColor;
			}
		} else {
			activeColor = normalColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView track_title = (TextView) this.findViewById(R.id.track_title);
		if (track_title != null) track_title.setTextColor(activeColor);
		TextView time_current = (TextView) this.findViewById(R.id.time_current);
		if (time_current != null) time_current.setTextColor(activeColor);
		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView time_total = (TextView) this.findViewById(R.id.time_total);
		if (time_total != null) time_total.setTextColor(activeColor);
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, while savePosition and refreshList use
		// the activity's own getPreferences file.
		return getSharedPreferences("com.fenmeTia.qrbdgfhxhzfdg.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. When a track is
	 * prepared, max becomes the duration and progress the current position, and the once-a-second
	 * updater starts if playing. The listener is replaced on every call, and the play/pause
	 * buttons are updated last.
	 */
	private void setupSeekBar() {	
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				return;
			} 
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when no title view is cached, which
				// onStop and playTrack arrange by clearing it.
				if (trackTitleView == null) {
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				// A duration of -1 shows 0:00 as the total.
				setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							// A drag seeks the service only while it plays this list, but the time
							// label follows the thumb in both cases.
							if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));							
						}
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
		}
	}

	/**
	 * Sets the mode on the activity's playlist, reshuffling it when shuffle turns on, and on the
	 * service's playlist. The service's list is reshuffled only when its order differs from the
	 * activity's list or there is no activity list, so a shared instance is not shuffled twice.
	 * commit writes the preference synchronously before the toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the repeat icon with inactiveColor, ONE_TRACK the repeat-one icon with
	 * activeColor, and ALL_TRACKS the repeat icon with activeColor as the final tint; an unknown
	 * mode is shown like OFF.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, updates the indicator and stores
	 * the name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				// SHUFFLE only changes the tint and keeps whatever drawable the button already
				// has.
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Stores the request first so an asynchronous answer can resume it. Without
	 * WRITE_EXTERNAL_STORAGE it shows a rationale dialog whose OK requests the permission, or
	 * requests it directly; the answer arrives in onRequestPermissionsResult. With the permission
	 * granted it acts at once, so REQ_WRITE_ALARM for position 5 becomes setAsRingtone(5, 4), and
	 * then clears the pending state.
	 */
	private void requestStorageAndSet(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingRequestType = pos;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read when OK is tapped, so it still
									// holds the code stored above.
									ActivityCompat.requestPermissions(Audio320315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									return;
								default:
									pendingRequestCode = -1;
									pendingRequestType = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}	
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		switch (requestCode) {
		case REQ_WRITE_RINGTONE:
			setAsRingtone(pos, 1);
			break;
		case REQ_WRITE_NOTIFICATION:
			setAsRingtone(pos, 2);
			break;
		case REQ_WRITE_ALARM:
			setAsRingtone(pos, 4);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Stores the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package, with its result returning to onActivityResult as
	 * REQ_WRITE_SETTINGS_PERMISSION; any other button or cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingRequestType = pos;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.fenmeTia.qrbdgfhxhzfdg"));
							startActivityForResult(writeSettingsIntent, REQ_WRITE_SETTINGS_PERMISSION);
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}	
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, so only
	 * BUTTON_POSITIVE continues.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(getString(android.R.string.ok), listener)
		.setNegativeButton(getString(android.R.string.cancel), listener)
		.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state and cursor, in the activity's own preferences.
	 */
	private void savePosition() {
		if (layoutManager == null) return;
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) position = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * scrolls to the row savePosition stored (default 0). A pending start plays track 0 only when
	 * the service is stopped, or paused on another list, so a track that is already running is not
	 * interrupted; the flag clears either way.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320315));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);				
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex",0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		if (startPlaybackPending && playlist != null && audioService != null) {
			boolean playlistIsService = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistIsService)) {
				playTrack(0);
			}			
			startPlaybackPending = false;
		}
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that position and
	 * the service is known. The service receives this playlist and the TRACK_INDEX. When not
	 * bound, the same play intent is used to bind, and onServiceConnected sets up the seek bar;
	 * otherwise setupSeekBar runs now.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes setupSeekBar refresh the title for the new
			// track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * statusText keeps the last title so onSaveInstanceState can restore it and the Stopped
	 * handling can compare it with no_track.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(titleText);
	}
	
    /**
     * Exactly one of play and pause is visible: pause only while playing this same playlist, play
     * in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }
	
	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Maps 1 to ringtone, 2 to notification_sound and 4 to alarm_sound; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case 1: 
			resId = R.string.ringtone; 
			break;
		case 2: 
			resId = R.string.notification_sound; 
			break;
		case 4: 
			resId = R.string.alarm_sound; 
			break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid position. Live streams are refused
	 * with a toast naming the sound type, and type 1 is refused on devices without telephony.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenmeTia.qrbdgfhxhzfdg.SetRingtoneService.AUDIO_ITEM", audioItem);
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
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means a
		// device without it.
		boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the single reused toast is retexted and shown
	 * again.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds title (details) [uri] inside listening_to. For example, title Song with album LP and
	 * year 1999 but no artist gives Song (LP, 1999). A shareable item then gets a space and its
	 * URI. An item without a title uses its URI alone, and a null item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					} else {
						if (hasYear) title += year;
					}
					title += ")";					
				}
	            if (audioItem.isShareable()) {
	            	if (title.length() > 0) title += " ";
	            	title += audioItem.uri;
	            }
	            text = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * refreshAnimating so onCreateOptionsMenu expands the view once the menu is built.
	 */
	private void updateRefreshAction() {
        boolean needAnimation = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needAnimation = false;
		}
		refreshAnimating = needAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCachedUri(String uri) {
		// True only when the cache service is bound and the file path it maps this URI to exists
		// on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
	private boolean isNewBadHtml(String uri) {
		// A null URI counts as not new; otherwise any URI other than lastBadHtml counts as new.
		if (uri == null) return false;
		return !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state at once, then on the UI thread removes the spinner, fills the dialog
	 * fields and shows dialog 2. With metadata, the title gains the song title after a blank line,
	 * and the stream section lists status, listeners, peak, maximum and bitrate on separate lines.
	 * Artist, album and year are emptied so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem newItem, final TrackMetadata info) {
		infoLoader = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

						@Override
						public void run() {
							Audio320315.this.removeDialog(3);
							String listeners;
							if (info != null && info != TrackMetadata.empty()) {
								
								String sep = System.getProperty("line.separator");
								trackInfoTitle = info.getSongTitle().length() > 0 ? newItem.title + sep + sep + info.getSongTitle() : newItem.title;
								listeners = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
										+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
										+ getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
										+ getString(R.string.metadata_max_listeners, info.maxListeners) + sep
										+ getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackInfoTitle = newItem.title;
								listeners = "";
							}
							trackInfoShoutcast = listeners;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							// The description always comes from the playlist item, whichever kind
							// of metadata was fetched.
							trackInfoDescription = newItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewBadHtml(newItem.uri);
						}
					});
		}
	}

	/**
	 * Hands the new playlist to the service while keeping its place. When the service holds a
	 * different instance that matches, the new cursor is set to the service list's index if that
	 * index still holds the service's current item, and otherwise to where that item, or its URI,
	 * is found in the new list. For example, if the item is found at 7, the cursor moves to 7. A
	 * non-matching service list returns early and leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				boolean playlistDataSame = servicePlaylist == newPlaylist;
				if (!playlistDataSame) {
					if (!servicePlaylist.matches(newPlaylist)) return;
					// Find the service's current track in the new playlist, whose order may differ.
					int servicePlaylistPos = servicePlaylist.getCurrentIndex();
					if (servicePlaylistPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPos), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							servicePlaylistPos = newPlaylist.indexOf(serviceItem);
							if (servicePlaylistPos == -1) servicePlaylistPos = newPlaylist.indexOfUri(serviceItem.uri);
						} else {
							servicePlaylistPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlaylistPos)) {
						newPlaylist.setCurrentIndex(servicePlaylistPos);
					}
				}
				// The new list takes the service's playback state, so rows and savePosition
				// reflect what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
	 * controls per state and then redraws the list. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR puts the message in the title slot.
	 * TRACK_CHANGED takes no action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;
			
			if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.STATE");
				intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, because valueOf rejects any other
				// text.
				PlaybackState playbackState = PlaybackState.valueOf(stateString);
				switch (playbackState) {
				case Playing: {
					// setupSeekBar reads the new duration and restarts the once-a-second position
					// updater.
					setupSeekBar();
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
						
					break;
				}
				case Preparing: {
					if (audioService != null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Preparing resets the position to 0:00 before the new track reports its time.
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkController != null) blinkController.start();
					break;
				}
				case Stopped: {
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					String title = statusText;
					// When stopped, a real title is blanked, while the no_track placeholder is
					// left in place.
					boolean stopShowingCurrentTitle = title != null && !title.equals(getString(R.string.no_track));
					if (stopShowingCurrentTitle) {
						setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));							
				}  
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.NOW_PLAYING_TEXT");
				// Empty text is shown as no_track. Text that arrives while the player is stopped
				// is blanked, unless the current title is already the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
					boolean stopShowingCurrentTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
					if (stopShowingCurrentTitle) text = "";
				}
				setTrackTitle(text);
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Registered for both outcomes of SetRingtoneService; neither action triggers any work here.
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
	 * LOADED and EXPANDED both replace the activity's playlist with the manager's, reapply the
	 * stored modes, sync the service, redraw and refresh the indicators. LOADED also saves the
	 * state and restores the seek bar and blink; EXPANDED stops the refresh animation even when no
	 * list arrived. NOT_LOADED falls back to expansion, and only ERROR_EXPANDING stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old list before it is replaced: false without a service,
				// true when the service has no playlist, and otherwise whether the service's list
				// matches the old one.
				boolean playlistIsService = audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true : false;
				RepeatMode rmode = getRepeatMode();
				ShuffleMode smode = getShuffleMode();

				Playlist newPlaylist = Audio320315_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistState();
					// When the service was following the old list it is pointed at the new
					// instance; syncServicePlaylist above may already have done so.
					if (playlistIsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					setupSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								if (blinkController != null) blinkController.start();
							}
						}
					}

				}
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsService = audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true : false;
				RepeatMode rmode = getRepeatMode();
				ShuffleMode smode = getShuffleMode();

				Playlist newPlaylist = Audio320315_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistIsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenmeTia.qrbdgfhxhzfdg.Audio320315.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenmeTia.qrbdgfhxhzfdg.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name; a missing extra skips the
					// switch entirely.
					switch (PlaylistStatus.valueOf(status)) {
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
}
